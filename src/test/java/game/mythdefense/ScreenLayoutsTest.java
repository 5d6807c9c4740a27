package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.input.FileHandles;
import app.input.InputEvent;
import game.engine.AudioPlayer;
import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.SceneRenderer;
import game.engine.SpritePool;
import game.engine.TaskQueue;

/**
 * The screens load their layouts from src/main/assets (made by AssetWriter from layouts.txt) and
 * draw with every sprite, button and text they index.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLayoutsTest {

    @Before
    public void setUp() {
        GameController.activity = Robolectric.buildActivity(main.class).get();
        RenderContext.renderMode = RenderContext.MODE_ANDROID_CANVAS;
        RenderContext.init();
        // slot 0 holds the stand-in for a missing image, as after every screen's load
        RenderContext.resources.reset();
        RenderContext.renderer = new SceneRenderer();
        RenderContext.canvas = new Canvas(Bitmap.createBitmap(RenderContext.screenWidth, RenderContext.screenHeight, Bitmap.Config.ARGB_8888));
        // GameInitializer's scale for a screen 320 high
        RenderContext.scale = RenderContext.screenHeight / 480f;
        Localization.setLanguage(0);
        SpellQueue.initialize();
        GameController.listener = new AudioPlayer();
        GameController.controller = new TaskQueue();
        FileHandles.init();
        FileHandles.setActivity(GameController.activity);
    }

    @After
    public void tearDown() {
        RenderContext.scale = 1;
    }

    /** Each sprite is there with its own image, not the stand-in. */
    static void assertImages(int... sprites) {
        for (int sprite : sprites) {
            assertTrue(SpritePool.getTexture(sprite) > 0);
        }
    }

    @Test
    public void loadingShowsItsPictureThenTheLoadingImage() {
        LoadingScene loading = new LoadingScene();
        assertTrue(loading.load("xml/levels/loading.tree"));
        int picture = loading.sprites[0];
        assertImages(picture);
        // whole, at the screen's scale
        assertEquals(RenderContext.resources.getWidth(SpritePool.getTexture(picture)), SpritePool.width[picture], 1);

        loading.onReady();
        // the image comes 0.6 s after onReady; the step after it leaves the change of screen pending
        GameController.controller.update(0.59f);
        GameController.controller.update(0.02f);
        assertImages(loading.loadingImageId);
        loading.runCommands();
    }

    @Test
    public void helpDrawsAllItsPages() {
        GameScreen help = new GameScreen();
        assertTrue(help.load("xml/levels/help.tree"));
        // 36 to 38 are not used
        assertEquals(76, help.sprites.length);
        for (int i = 0; i < help.sprites.length; i++) {
            if (i < 36 || i > 38) assertImages(help.sprites[i]);
        }
        assertEquals(3, help.buttons.length);
        for (int i = 0; i < 3; i++) assertImages(help.buttons[i].getIndex());
        assertEquals(13, help.rasterTexts.length);

        // the next-page button's click, through all pages and back to the first
        InputEvent next = new InputEvent();
        next.type = 10;
        next.pointerId = 2;
        for (int page = 0; page < 11; page++) {
            help.runCommands();
            help.onEvent(next);
        }
    }

    @Test
    public void advisorDrawsItsPanelPointerAndAward() {
        InformerScreen.init();
        InformerScreen advisor = InformerScreen.instance;
        advisor.setupPanels("fonts/mainfont.ttf", "fonts/mainfont.ttf");
        assertEquals(13, advisor.sprites.length);
        assertImages(advisor.sprites);

        // node 17: the panel with a pointer
        advisor.selectNode(13);
        assertTrue(advisor.isPanelVisible());
        advisor.showAward(0);
        advisor.runCommands();
    }

    @Test
    public void battleAndMenuLayoutsHoldWhatTheirScreensIndex() {
        BattleScreen battle = new BattleScreen();
        assertTrue(battle.load("xml/levels/cardinal.tree"));
        assertImages(battle.sprites);
        assertImages(battle.buttons[0].getIndex(), battle.buttons[1].getIndex());
        assertEquals(4, battle.rasterTexts.length);

        MainMenuScreen menu = new MainMenuScreen();
        assertTrue(menu.loadBinary("xml/levels/menu.tree"));
        assertImages(menu.sprites);
        assertEquals(26, menu.buttons.length);
        for (int i = 0; i < 26; i++) assertImages(menu.buttons[i].getIndex());
        assertEquals(5, menu.rasterTexts.length);
    }

    /** A damaged image shows the stand-in for a missing one, and the game goes on. */
    @Test
    public void damagedImageShowsTheStandIn() {
        EngineUtils.writeFile("damaged.png", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);
        assertEquals(0, RenderContext.resources.loadTexture("damaged.png", false, 1, 1f, null));
    }
}
