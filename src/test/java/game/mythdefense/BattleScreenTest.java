package game.mythdefense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import game.engine.RenderContext;
import game.engine.SpritePool;
import game.engine.Widget;

/**
 * Battles on stage 0 at hardness 1, played through the game's own frames and touches. Its spawn is
 * cell 92 (column 0, row 4): cell 93 is the only way out of it, cell 72 is open ground in reach.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Launcher.DISPLAY)
public class BattleScreenTest {
    static final int OPEN = 72, CHOKE = 93;
    private Canvas canvas;
    private BattleScreen battle;
    private CipherContext player;

    @Rule
    public TestName test = new TestName();

    /**
     * A new player starts the game and answers the menu's notice and name dialog; then, as an old
     * hand (more than 30 maps won, so the advisor keeps quiet; not for the advisor's own test),
     * starts a battle.
     */
    @Before
    public void startABattle() {
        GameControllerTest.startInSoftwareMode();
        canvas = new Canvas(Bitmap.createBitmap(RenderContext.screenWidth, RenderContext.screenHeight, Bitmap.Config.ARGB_8888));
        RenderContext.renderer.onSurfaceChanged(null, RenderContext.screenWidth, RenderContext.screenHeight);
        for (int i = 0; i < 20 && GameController.state.getCurrentIndex() != 1; i++)
            frame(0.5f);
        for (int i = 0; i < 8; i++) {
            frame(0.25f);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing() || !(dialog instanceof AlertDialog)) continue;
                EditText name = dialog.findViewById(R.id.profilename_edit);
                if (name != null) name.setText("TESTER");
                ((AlertDialog) dialog).getButton(name != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                shadowOf(getMainLooper()).idle();
            }
        }
        player = GameController.profile.getSelectedProfile();
        player.words[11] = test.getMethodName().startsWith("advisor") ? 0 : 31;
        setTowers();
        GameController.stage = 0;
        player.words[1] = 1;
        GameController.profile.getState().active = false;
        GameController.state.transitionTo((byte) 2);
        enterBattle();
        assertEquals(40, battle.money);
        assertEquals(20, battle.hearts);
    }

    /**
     * The tower table stays zero here, so the test writes it: type 0 is built from scratch (parent
     * -1), costs 30, fires every second at ground and air within 200 and blasts everything within
     * 2000 (an area of the whole map) with 100000; it blocks the path (entry 38 is 0). The other
     * types are its upgrades.
     */
    static void setTowers() {
        for (int t = 0; t < 25; t++) {
            int[] row = new int[39];
            row[0] = 100000; row[1] = 200; row[2] = 3; row[8] = 2000; row[10] = 30; row[11] = 600;
            row[12] = 100; row[19] = 2; row[21] = t == 0 ? -1 : 0; row[26] = row[28] = row[29] = -1;
            for (int c = 0; c < 39; c++) {
                DataTable.values[t * 39 + c] = row[c];
                DataTable.scaledValues[t * 39 + c] = row[c] / 100f;
            }
        }
    }

    @After
    public void stopThreads() {
        GameController.world.endGameLoop();
        GameController.waitForWorker();
    }

    void enterBattle() {
        for (int i = 0; i < 10 && (GameController.state.getCurrentIndex() != 2 || !BattleScreen.instance.isLoaded()); i++)
            frame(0.25f);
        frame(0.05f);
        battle = BattleScreen.instance;
    }

    void frame(float seconds) {
        GameController.world.getRenderer().lastFrame = System.currentTimeMillis() - (long) (seconds * 1000);
        RenderContext.renderer.drawFrame(null, canvas);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Steps of a second while the field is empty. A walker whose step passes the next cell's
     * centre starts that step again, so while monsters are out a step stays under 52 px at the
     * fastest speed, 180 px/s.
     */
    void playUntil(BooleanSupplier done, float seconds) {
        for (float t = 0; t < seconds && !done.getAsBoolean(); ) {
            float dt = MonsterManager.instance.aliveCount == 0 ? 1 : 0.25f;
            frame(dt);
            t += dt;
        }
        assertTrue(done.getAsBoolean());
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        GameController.world.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        frame(0.05f);
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame(0.4f);
    }

    void tap(Widget button) {
        tap(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    /** Drags the first icon of the build menu onto the cell. */
    void build(int cell) {
        float[] icon = new float[2];
        battle.getAnchor(0, icon);
        touch(MotionEvent.ACTION_DOWN, icon[0], icon[1]);
        float x = (cell % 23 * 52 + 26) * GameMap.zoom + GameMap.offsetX, y = (cell / 23 * 52 + 26) * GameMap.zoom + GameMap.offsetY;
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tapAfterTheBannerLeadsToTheMenu() {
        for (int i = 0; i < 6; i++) frame(0.5f);
        tap(240, 160);
        frame(0.5f);
        assertEquals(1, GameController.state.getCurrentIndex());
    }

    @Test
    public void towerIsBuiltWhereTheMoneyAllowsAndNotOnThePathsOnlyWay() {
        build(OPEN);
        assertEquals(0, TowerGrid.instance.type[OPEN]);
        assertEquals(10, battle.money);

        build(OPEN + 1);
        assertEquals(-1, TowerGrid.instance.type[OPEN + 1]);
        assertEquals(10, battle.money);

        battle.money = 100;
        build(CHOKE);
        assertEquals(-1, TowerGrid.instance.type[CHOKE]);
        assertEquals(100, battle.money);
    }

    @Test
    public void monsterAtTheBaseTakesAHeartAndTheLastHeartEndsInDefeat() {
        playUntil(() -> battle.hearts < 20, 60);
        assertEquals(19, battle.hearts);
        assertTrue(GameController.profile.getState().active);

        battle.hearts = 1;
        playUntil(() -> SpritePool.visible[battle.sprites[7]], 60);
        assertEquals(0, battle.hearts);
        assertFalse(GameController.profile.getState().active);
        tapAfterTheBannerLeadsToTheMenu();
    }

    @Test
    public void monsterKilledByATowerPaysItsBounty() {
        build(OPEN);
        int kills = player.words[13], coins = player.words[12], gp = player.words[2];
        playUntil(() -> player.words[13] > kills, 40);

        int bounty = MonsterManager.instance.bountyValue[0] % 1000;
        if (MonsterManager.instance.pendingEvent[0] == 1000) bounty *= UpgradeData.stats[18] + 2;
        assertEquals(10 + bounty, battle.money);
        assertEquals(coins + bounty, player.words[12]);
        assertTrue(player.words[2] >= gp + bounty);
    }

    @Test
    public void lastWaveDoneEndsInVictoryWithItsRewards() {
        build(OPEN);
        WaveState wave = WaveManager.instance.level;
        wave.currentWave = wave.totalWaves - 1;
        int maps = player.words[11], artifacts = player.counters[0] + player.counters[1] + player.counters[2];
        playUntil(() -> SpritePool.visible[battle.sprites[6]], 100);

        assertEquals(maps + 1, player.words[11]);
        assertEquals(artifacts + WaveManager.capacityFor(1, wave.totalWaves), player.counters[0] + player.counters[1] + player.counters[2]);
        assertFalse(GameController.profile.getState().active);
        tapAfterTheBannerLeadsToTheMenu();
    }

    /**
     * A hit of no element (-1) meets no element of the monster: type 0 has none and type 7 has no
     * second one. A DoT is paid out at a rate per second over its interval, and a ring (a tower's
     * attack with no target) casts the tower's spell round the tower.
     */
    @Test
    public void plainHitsDotsAndRingsHurtTheMonsters() {
        MonsterManager monsters = MonsterManager.instance;
        int none = monsters.spawn(0, 0), earth = monsters.spawn(7, 0), dot = monsters.spawn(11, 0);
        float noneHealth = monsters.health[none], earthHealth = monsters.health[earth];
        monsters.applyDamage(none, 1, 0, -1, 0, 0, 0, 0, false, 1);
        monsters.applyDamage(earth, 1, 0, -1, 0, 0, 0, 0, false, 1);
        assertEquals(noneHealth - 1, monsters.health[none], 0.001);
        assertEquals(earthHealth - 1, monsters.health[earth], 0.001);

        // half of 100 goes into a DoT of element 0 over 2 s: 25 a second
        monsters.applyDamage(dot, 100, 0, 0, 2, 0.5f, 0, 0, false, 1);
        assertEquals(25, monsters.dotDamage[dot * 7], 0.001);

        build(OPEN);
        DataTable.values[29] = 0;
        TowerGrid.instance.attack(OPEN, -1, 1, 1);
        assertTrue(monsters.health[none] <= 0);
    }

    /** A path steps to neighbouring cells only, not from the end of a row to the next row. */
    @Test
    public void pathDoesNotRunAcrossTheEndOfARow() {
        int[] cells = new int[345];
        cells[22] = cells[23] = cells[45] = 1;
        assertFalse(GameMap.checkPathsClear(-1, cells, new int[]{23}, new int[]{22}, 1));
        assertTrue(GameMap.checkPathsClear(-1, cells, new int[]{45}, new int[]{22}, 1));
    }

    /** Reads each panel the advisor opens (it must lie within the screen) and closes it. */
    int readPanels() {
        int panels = 0;
        for (; InformerScreen.instance.isPanelVisible(); panels++) {
            int panel = InformerScreen.instance.sprites[1];
            assertTrue(SpritePool.posX[panel] >= 0 && SpritePool.posY[panel] >= 0);
            assertTrue(SpritePool.posX[panel] + SpritePool.width[panel] <= RenderContext.screenWidth);
            assertTrue(SpritePool.posY[panel] + SpritePool.height[panel] <= RenderContext.screenHeight);
            frame(1);
            tap(240, 100);
        }
        return panels;
    }

    @Test
    public void advisorPanelsInBattleStandWholeOnTheScreen() {
        // the build menu's tip at the start
        assertEquals(1, readPanels());
        // the base's and the hearts' tips when a monster gets through, the zoom tip at wave 2
        int panels = 0;
        for (int i = 0; i < 120 && panels < 3; i++) {
            frame(0.5f);
            panels += readPanels();
        }
        assertEquals(3, panels);
        // back from the base to the top left of the map, where the first tower's tip and the
        // three of its menu come
        for (int i = 0; i < 3; i++) {
            touch(MotionEvent.ACTION_DOWN, 60, 20);
            touch(MotionEvent.ACTION_MOVE, 420, 260);
            touch(MotionEvent.ACTION_UP, 420, 260);
        }
        build(OPEN);
        assertEquals(1, readPanels());
        tap((OPEN % 23 * 52 + 26) * GameMap.zoom + GameMap.offsetX, (OPEN / 23 * 52 + 26) * GameMap.zoom + GameMap.offsetY);
        assertEquals(3, readPanels());
    }

    /** The first tower's tip hands on to the next; when that was read elsewhere, it closes. */
    @Test
    public void advisorTipHandingOnToOneAlreadyReadCloses() {
        readPanels();
        build(OPEN);
        readPanels();
        tap((OPEN % 23 * 52 + 26) * GameMap.zoom + GameMap.offsetX, (OPEN / 23 * 52 + 26) * GameMap.zoom + GameMap.offsetY);
        assertTrue(InformerScreen.instance.isPanelVisible());
        InformerScreen.instance.setAllFlags((byte) 1);
        assertEquals(1, readPanels());
    }

    @Test
    public void battleLeftAndResumedStaysPausedWithItsTextUntilATap() {
        WaveState wave = WaveManager.instance.level;
        GameControllerTest.started.pause().resume();
        frame(0.5f);
        float timer = wave.waveTimer;
        frame(0.5f);
        assertEquals(timer, wave.waveTimer, 0);
        assertTrue(SpritePool.width[battle.rasterTexts[3].getTextureId()] > 0);

        tap(240, 100);
        assertTrue(wave.waveTimer < timer);
    }

    @Test
    public void battleLeftForTheMenuAndContinuedHasItsTowersBack() {
        build(OPEN);
        tap(battle.buttons[0]);
        assertTrue(GameController.inventory.isVisible());
        // the options dialog's first option, Menu
        float s = RenderContext.scale;
        tap((RenderContext.screenWidth - 192 * s) / 2 + 97 * s, (RenderContext.screenHeight - 248 * s) / 2 + 56 * s);
        for (int i = 0; i < 4; i++) frame(0.25f);
        assertEquals(1, GameController.state.getCurrentIndex());
        assertEquals(-1, TowerGrid.instance.type[OPEN]);

        tap(MainMenuScreen.instance.buttons[4]);
        enterBattle();
        assertEquals(0, TowerGrid.instance.type[OPEN]);
        assertEquals(10, battle.money);
    }
}
