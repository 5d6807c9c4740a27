package game.mythdefense;

import android.os.Environment;
import app.input.InputEvent;
import app.input.InputQueue;
import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;
import game.engine.TextureMath;

import java.io.File;

/**
 * Main menu (scene 1, menu.tree). Each page shows some of the layout's buttons; a button click
 * (event 10) runs performAction with the button index. Sprite 0 is the background, sprite 1 the
 * award mark (frame 1 = unlocked). Texts: 0 title, 1 description, 2 player status, 3 price or
 * counts, 4 news title.
 */
public class MainMenuScreen extends SpriteLayer {
	public static MainMenuScreen instance = null;

	private static final int PAGE_MAIN = 0, PAGE_MAPS = 1, PAGE_CITADEL = 2, PAGE_SHOP = 3, PAGE_ALCHEMY = 4,
			PAGE_AWARDS = 5, PAGE_SETTINGS = 6;

	/**
	 * Buttons shown on each page. 0 play, 1 citadel, 2 help, 3 settings, 4 continue, 5 exit, 6 news,
	 * 7 player name, 8 previous, 9 next, 10 hardness down, 11 hardness up, 12 start, 13 back, 14
	 * shop, 15 alchemy lab, 16 hall of fame, 17 buy, 18 create, 19 split, 20 sound, 21 music, 22
	 * drawing mode, 23 simple animation, 24 language, 25 difficulty profile.
	 */
	private static final int[][] PAGE_BUTTONS = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{8, 9, 10, 11, 12, 13},
		{14, 15, 16, 13},
		{8, 9, 17, 13},
		{8, 9, 18, 19, 13},
		{8, 9, 13},
		{20, 21, 22, 23, 24, 25, 13}
	};

	/**
	 * Shop items holding the recipes of runes 3 to 6; runes 0 to 2 need none.
	 */
	private static final int[] RECIPES = {15, 16, 17, 22};

	boolean nameDialogPending = false;
	boolean resultPending = false;

	private int page = PAGE_MAIN;
	/** The chosen entry of each list page: stage (the last one is the random map), item, rune, award. */
	private int[] choice = new int[7];
	private boolean started = false;

	public MainMenuScreen() {
		instance = this;
	}

	@Override
	public void onCreate() {
		Settings settings = GameController.profile.getState();
		SpellQueue.instance.setActive(settings.soundOn, settings.musicOn);
		SpellQueue.instance.cast(R.raw.smus_t1, true);
	}

	@Override
	public void onReady() {
		NewsBanner news = GameController.state.getTimer();
		if(news.getTextureId() == -1) {
			news.load();
		}
		if(news.getTextureId() != -1) {
			news.incrementViewCount();
		}

		// The first entry after the start loads the saved profiles, shows the notice, asks for a
		// profile when none was loaded, shows the ad of the free edition and starts the id upload
		// when its file is there.
		if(!started) {
			started = true;
			GameController.profile.load(false);
			GameController.controller.schedule(this, new NoticeTask(this), 0.5f);
			if(GameController.profile.getSelectedProfile().name.length() == 0) {
				resultPending = true;
				// Leaves the server's verify time to answer, which decides whether a restore is offered.
				GameController.controller.schedule(this, new ProfileRestoreTask(this), 1.0f);
			}
			if(!GameController.isSupported()) {
				GameController.controller.schedule(this, new MenuAdTask(this), 0.5f);
			}
			if(new File(Environment.getExternalStorageDirectory(), "Download/alllvlids.txt").exists()) {
				new LevelIdsSendTask(this).execute(new Void[0]);
			}
		}

		performAction(-1);
	}

	@Override
	public void onTick(float delta) {
		updateSprites(delta);
		InformerScreen.instance.onTick(delta);

		// Waits until a profile is there, whether named, restored from the server or loaded.
		if(resultPending && GameController.profile.getSelectedProfile().name.length() != 0) {
			resultPending = false;
			GameController.profile.updateHud(GameController.profile.getState().profileSlot);
			UpgradeData.recalcTotals();
			refresh();
		}
	}

	@Override
	public boolean dispatchEvent(InputEvent event) {
		// While the advisor shows a panel, touches only close it; keys and dialog answers go on.
		if(event.type >= 1 && event.type <= 3 && InformerScreen.instance.isBusy()) {
			return InformerScreen.instance.onEvent(event);
		}
		return super.dispatchEvent(event);
	}

	@Override
	public boolean onEvent(InputEvent event) {
		if(event.type == 10) {
			SpellQueue.instance.playEffect(R.raw.btn_press);
			performAction(event.pointerId);
		}

		// The back key acts as the back button on the inner pages.
		if(event.type == 8 && event.pointerId == 4 && page != PAGE_MAIN) {
			performAction(13);
		}

		// Dialog answers: the profile switch was confirmed, the name was typed, or no profile is
		// restored from the server, so the player is asked for a name.
		if(event.type == 14 && event.pointerId == 404) {
			GameController.profile.setSlot(1 - GameController.profile.getState().profileSlot);
			GameController.profile.saveCurrent();
			UpgradeData.recalcTotals();
			resetEvents();
			refresh();
		}
		if(event.type == 14 && event.pointerId == 19 && nameDialogPending) {
			nameDialogPending = false;
			storeName(InputQueue.instance.takeCommittedText());
		}
		if(event.type == 14 && event.pointerId == 5000 && resultPending) {
			nameDialogPending = true;
			showNoNameDialog();
		}
		return false;
	}

	@Override
	public void runCommands() {
		SpritePool.draw(sprites[0]);
		for(int i = 0; i < buttons.length; i++) {
			buttons[i].deactivate();
		}
		if(page == PAGE_AWARDS) {
			SpritePool.setFrame(sprites[1], UpgradeData.unlocked[choice[page]]);
			SpritePool.draw(sprites[1]);
		}
		int news = GameController.state.getTimer().getTextureId();
		if(page == PAGE_MAIN && news != -1) {
			SpritePool.draw(news);
		}
		for(int i = 0; i < rasterTexts.length; i++) {
			rasterTexts[i].show();
		}
		InformerScreen.instance.runCommands();

		throttle(40);
	}

	/**
	 * Writes the screen position of a tutorial anchor into out: 2 citadel button, 3 the citadel's
	 * first building, 4 create button, 9 continue button, 10 and 11 the counts text (GP gain on
	 * the awards page, artifacts and GP in the lab), 12 the recipe title.
	 */
	public void getAnchor(int id, float[] out) {
		if(id == 10 || id == 11 || id == 12) {
			out[0] = rasterTexts[id == 12 ? 0 : 3].getX();
			out[1] = rasterTexts[id == 12 ? 0 : 3].getY();
		} else {
			int sprite = buttons[id == 2 ? 1 : id == 3 ? 14 : id == 4 ? 18 : 4].getIndex();
			out[0] = SpritePool.posX[sprite];
			out[1] = SpritePool.posY[sprite];
		}
	}

	/**
	 * Asks for the player's name (text entry, kind 2); the answer comes back as event 14 with
	 * code 19.
	 */
	public void showNoNameDialog() {
		String name = GameController.profile.getSelectedProfile().name;
		EngineUtils.postDialog(2, 19, 0, 1, Localization.getString(19), name.length() != 0 ? name : Localization.getString(17));
	}

	/**
	 * Both profiles take the typed name. An empty answer changes nothing, so a profile without a
	 * name is asked again.
	 */
	private void storeName(String name) {
		if(name.length() == 0) {
			if(GameController.profile.getSelectedProfile().name.length() == 0) {
				nameDialogPending = true;
				showNoNameDialog();
			}
			return;
		}
		for(int i = 0; i < 2; i++) {
			CipherContext profile = GameController.profile.getProfile(i);
			if(profile.name.length() == 0) {
				GameController.profile.initProfile(profile, name, i);
			} else {
				profile.name = name;
			}
			GameController.profile.saveSlot(i);
		}
		GemTray.instance.reset();
		refreshStats();
	}

	/**
	 * Player name, rank, GP and GP gain.
	 */
	public void refreshStats() {
		CipherContext profile = GameController.profile.getSelectedProfile();
		rasterTexts[2].setText(profile.name + "  " + Localization.getString(25 + Math.min(profile.words[8], 5)) + "\n"
				+ profile.words[2] + " " + Localization.getString(14) + "   " + String.format(Localization.getString(15), profile.words[4]));
	}

	/**
	 * Shows the buttons of the current page and puts the news image on the news button.
	 */
	public void updateLayout() {
		for(int i = 0; i < buttons.length; i++) {
			buttons[i].visible = false;
		}
		for(int i = 0; i < PAGE_BUTTONS[page].length; i++) {
			buttons[PAGE_BUTTONS[page][i]].visible = true;
		}
		int news = GameController.state.getTimer().getTextureId();
		if(news != -1) {
			SpritePool.posX[news] = SpritePool.posX[buttons[6].getIndex()];
			SpritePool.posY[news] = SpritePool.posY[buttons[6].getIndex()];
			SpritePool.updateVertices(news);
		}
	}

	/**
	 * Starts every list from its first entry.
	 */
	public void resetEvents() {
		for(int i = 0; i < choice.length; i++) {
			choice[i] = 0;
		}
	}

	/**
	 * Fills the title, description and counts texts for the entry chosen on the current page.
	 */
	public void refreshCounters() {
		String title = "", text = "", counts = "";
		int n = choice[page];
		Settings settings = GameController.profile.getState();
		int hardness = Math.max(GameController.profile.getSelectedProfile().words[1], 1);

		switch(page) {
		case PAGE_MAIN:
			text = GameController.isSupported() ? "" : Localization.getString(401);
			break;
		case PAGE_MAPS:
			boolean random = n == StageConfigTable.stages.length;
			title = Localization.getString(random ? 292 : 304 + n);
			text = random ? Localization.getString(293) : "";
			counts = Localization.getString(12) + " " + hardness + "   " + String.format(Localization.getString(13), WaveManager.costForLevel(hardness));
			break;
		case PAGE_SHOP:
			int max = UpgradeData.upgradeTable[n * 5 + 0], level = UpgradeData.stats[n];
			title = Localization.getString(136 + n * 2);
			// The description gives the effect the next level brings.
			text = String.format(Localization.getString(137 + n * 2), UpgradeData.upgradeTable[n * 5 + 1] * Math.min(level + 1, max));
			counts = level + "/" + max + (level < max ? "   " + UpgradeData.upgradeCost(n, level) + " " + Localization.getString(14) : "");
			break;
		case PAGE_ALCHEMY:
			title = Localization.getString(115 + n) + "  (" + (int) GemTray.instance.maxPerGem[n] + ")";
			text = Localization.getString(129 + n);
			for(int i = 0; i < 3; i++) {
				counts += Localization.getString(112 + i) + "  " + artifactsFor(n, i) + " / " + GemTray.instance.levelCounts[i] + "\n";
			}
			counts += String.format(Localization.getString(322), GemTray.gemData[n * 7 + 1]);
			break;
		case PAGE_AWARDS:
			title = Localization.getString(182 + n * 2);
			text = UnlockChecker.formatProgress(Localization.getString(183 + n * 2), n);
			counts = String.format(Localization.getString(15), UpgradeData.priceTable[n * 3 + 1]);
			break;
		case PAGE_SETTINGS:
			text = Localization.getString(4) + ": " + Localization.getString(settings.soundOn ? 336 : 337) + "\n"
					+ Localization.getString(6) + ": " + Localization.getString(settings.musicOn ? 336 : 337) + "\n"
					+ Localization.getString(settings.renderMode == RenderContext.MODE_ANDROID_CANVAS ? 3 : 2) + "\n"
					+ Localization.getString(5) + ": " + Localization.getString(settings.simpleAnimation ? 336 : 337) + "\n"
					+ Localization.getLanguageCode() + "\n"
					+ Localization.getString(413) + ": " + Localization.getString(settings.profileSlot == 1 ? 406 : 405);
			break;
		}

		rasterTexts[0].setText(title);
		rasterTexts[1].setText(text);
		rasterTexts[3].setText(counts);
		rasterTexts[4].setText(page == PAGE_MAIN ? GameController.state.getTimer().getTitle() : "");
	}

	/**
	 * Runs the job of button action; -1 returns to the main page.
	 */
	public void performAction(int action) {
		Settings settings = GameController.profile.getState();
		CipherContext profile = GameController.profile.getSelectedProfile();
		int n = choice[page];

		switch(action) {
		case -1:
			page = PAGE_MAIN;
			InformerScreen.instance.selectNode(5);
			break;
		case 0:
			page = PAGE_MAPS;
			break;
		case 1:
			page = PAGE_CITADEL;
			InformerScreen.instance.selectNode(9);
			break;
		case 2:
			AnalyticsTracker.trackHelp();
			GameController.state.transitionTo((byte) 3);
			return;
		case 3:
			page = PAGE_SETTINGS;
			break;
		case 4:
			startBattle(true);
			return;
		case 5:
			new ShutdownTask(this).run();
			return;
		case 6:
			GameController.state.getTimer().openLink();
			return;
		case 7:
			nameDialogPending = true;
			showNoNameDialog();
			return;
		case 8:
		case 9:
			int count = page == PAGE_MAPS ? StageConfigTable.stages.length + 1 : page == PAGE_SHOP ? UpgradeData.upgradeTable.length / 5
					: page == PAGE_ALCHEMY ? GemTray.gemData.length / 7 : UpgradeData.priceTable.length / 3;
			choice[page] = (n + (action == 8 ? count - 1 : 1)) % count;
			break;
		case 10:
		case 11:
			// the hardness of the next battle is kept in the profile
			profile.words[1] = Math.max(Math.max(profile.words[1], 1) + (action == 10 ? -1 : 1), 1);
			break;
		case 12:
			startBattle(false);
			return;
		case 13:
			page = page == PAGE_SHOP || page == PAGE_ALCHEMY || page == PAGE_AWARDS ? PAGE_CITADEL : PAGE_MAIN;
			break;
		case 14:
			page = PAGE_SHOP;
			InformerScreen.instance.selectNode(8);
			break;
		case 15:
			page = PAGE_ALCHEMY;
			InformerScreen.instance.selectNode(7);
			break;
		case 16:
			page = PAGE_AWARDS;
			InformerScreen.instance.selectNode(10);
			break;
		case 17:
			// buy the next level of the shop item with GP
			if(UpgradeData.stats[n] >= UpgradeData.upgradeTable[n * 5 + 0]) {
				break;
			}
			// the free edition's save keeps only the levels that SaveManager.clearBadValues allows
			CipherContext next = new CipherContext();
			next.keyBuffer[n] = (byte) (UpgradeData.stats[n] + 1);
			if(!GameController.isSupported() && GameController.profile.clearBadValues(next)) {
				showMessage(23);
				break;
			}
			int price = UpgradeData.upgradeCost(n, UpgradeData.stats[n]);
			if(profile.words[2] < price) {
				showMessage(323);
				break;
			}
			profile.words[2] -= price;
			UpgradeData.stats[n]++;
			UpgradeData.recalcTotals();
			AnalyticsTracker.trackPurchase(n, profile.words[8]);
			GameController.profile.saveSelected();
			break;
		case 18:
		case 19:
			// create a rune from artifacts and GP, or split one back into its artifacts
			boolean create = action == 18;
			if(create && n >= 3 && UpgradeData.stats[RECIPES[n - 3]] == 0) {
				showMessage(325);
				break;
			}
			if(!create && GemTray.instance.maxPerGem[n] == 0) {
				showMessage(324);
				break;
			}
			boolean enough = profile.words[2] >= GemTray.gemData[n * 7 + 1];
			for(int i = 0; i < 3 && create; i++) {
				enough = enough && GemTray.instance.levelCounts[i] >= artifactsFor(n, i);
			}
			if(!enough) {
				showMessage(323);
				break;
			}
			profile.words[2] -= GemTray.gemData[n * 7 + 1];
			for(int i = 0; i < 3; i++) {
				GemTray.instance.levelCounts[i] += create ? -artifactsFor(n, i) : artifactsFor(n, i);
			}
			GemTray.instance.maxPerGem[n] += create ? 1 : -1;
			GemTray.instance.reset();
			if(create) {
				AnalyticsTracker.trackRuneCreated(n, profile.words[8]);
				UnlockChecker.checkUnlock(0, true);
			}
			GameController.profile.saveSelected();
			break;
		case 20:
			settings.soundOn = !settings.soundOn;
			SpellQueue.instance.setActive(settings.soundOn, settings.musicOn);
			break;
		case 21:
			settings.musicOn = !settings.musicOn;
			SpellQueue.instance.setActive(settings.soundOn, settings.musicOn);
			break;
		case 22:
			// main reads the drawing mode at the next start: the game saves and closes
			settings.renderMode = settings.renderMode == RenderContext.MODE_ANDROID_CANVAS ? RenderContext.MODE_OPENGL : RenderContext.MODE_ANDROID_CANVAS;
			EngineUtils.showMessage(11, true);
			break;
		case 23:
			settings.simpleAnimation = !settings.simpleAnimation;
			break;
		case 24:
			settings.language = (settings.language + 1) % 6;
			Localization.setLanguage(settings.language);
			break;
		case 25:
			// asks first; the answer comes back as event 14
			EngineUtils.postDialog(0, 404, -1, 2, Localization.getString(404), "");
			return;
		}

		if(action >= 20) {
			GameController.profile.saveCurrent();
		}
		refresh();
	}

	private void refresh() {
		refreshStats();
		updateLayout();
		refreshCounters();
		updateButtons();
	}

	/**
	 * Continue is shown only while a battle is saved, news only with a news image.
	 */
	public void updateButtons() {
		if(page == PAGE_MAIN) {
			buttons[4].visible = GameController.profile.getState().active;
			buttons[6].visible = GameController.state.getTimer().getTextureId() != -1;
			if(buttons[4].visible) {
				InformerScreen.instance.selectNode(16);
			}
		}
	}

	/**
	 * Artifacts of kind i in the recipe of rune n: two decimal digits each, kind 0 first.
	 */
	private static int artifactsFor(int n, int i) {
		return GemTray.gemData[n * 7 + 0] / (i == 0 ? 10000 : i == 1 ? 100 : 1) % 100;
	}

	private void showMessage(int text) {
		InformerScreen.instance.showMessageById(text, RenderContext.screenWidth / 2, RenderContext.screenHeight / 2, 1);
	}

	/**
	 * The battle plays stage GameController.stage (stages.length is the generated map) at the
	 * hardness in words[1]; it goes on with the saved battle while the active flag is set.
	 */
	private void startBattle(boolean resume) {
		if(!resume) {
			if(choice[PAGE_MAPS] == StageConfigTable.stages.length) {
				// a random map needs the Sphere of Creation (shop item 2)
				if(UpgradeData.stats[2] == 0) {
					showMessage(24);
					return;
				}
				MapGenerator.generate(TextureMath.randomInt(3) + 1, TextureMath.randomInt(3) + 1, 20, 20);
			}
			GameController.stage = choice[PAGE_MAPS];
			GameController.profile.getSelectedProfile().words[1] = Math.max(GameController.profile.getSelectedProfile().words[1], 1);
			GameController.profile.getState().active = false;
		}
		GameController.state.transitionTo((byte) 2);
	}
}
