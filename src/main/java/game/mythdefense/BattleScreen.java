package game.mythdefense;

import app.input.InputEvent;
import game.engine.ArrayUtils;
import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.ResourceCodec;
import game.engine.SceneRenderer;
import game.engine.SpriteLayer;
import game.engine.SpritePool;
import game.engine.Widget;

/**
 * The battle (scene 2, cardinal.tree). It plays the map of stage GameController.stage (an index of
 * StageConfigTable.stages; stages.length is the map MapGenerator made last) at the hardness in the
 * profile's words[1]. While the settings' active flag is set, the battle kept in ms.dat goes on
 * instead. Layout: sprites 0 build panel, 1 heart, 2 coin, 3 sell, 4 rune, 5 map marker, 6 victory,
 * 7 defeat, 8 artifact (a frame per kind), 9 rune (a frame per rune); buttons 0 pause, 1 zoom;
 * raster texts 0 money, 1 hearts, 2 wave, 3 status.
 */
public class BattleScreen extends SpriteLayer {
	public static BattleScreen instance = null;

	int hearts = 0, money = 0, gp = 0;
	private boolean running = false, ended = false, paused = false, moved = false, menuOpen = false, runeMode = false;
	private float endTime = 0, step = 1, panelTop = 0, barLeft = 0, lastX, lastY, touchX, touchY, menuX, menuY, baseX, baseY;
	private int dragType = -1, dragCell = -1, towerCell = -1;
	/** Tower types with no parent, the icons of the build menu. */
	private int[] buildTypes = new int[0], upgrades = new int[0];
	private String shownHud = null;

	// The debug start registers only this screen, and the advisor reaches it from the menu too.
	public BattleScreen() {
		instance = this;
	}

	@Override
	public void onCreate() {
		float s = RenderContext.scale;
		// The build panel spans the bottom edge, and pause and zoom sit at the top right corner.
		panelTop = RenderContext.screenHeight - SpritePool.height[sprites[0]];
		SpritePool.scaleX[sprites[0]] = RenderContext.screenWidth / SpritePool.width[sprites[0]];
		place(sprites[0], 0, panelTop);
		// The build icons start 200 units in: the advisor's first panel stands that far left of
		// the first icon.
		barLeft = 200 * s;
		int pause = buttons[0].getIndex();
		place(pause, RenderContext.screenWidth - SpritePool.width[pause] - 8 * s, 8 * s);
		place(buttons[1].getIndex(), SpritePool.posX[pause], SpritePool.height[pause] + 16 * s);
		// y is the baseline: the wave stands on the line of the hearts.
		rasterTexts[2].setPosition(RenderContext.screenWidth / 2, 34 * s);
		rasterTexts[3].setPosition(RenderContext.screenWidth / 2, RenderContext.screenHeight / 2 + 60 * s);
		for(int i = 3; i < 10; i++) {
			SpritePool.centerPivot(sprites[i]);
			// The banners and the rewards show at the end; $4 makes the rewards visible.
			SpritePool.visible[sprites[i]] = i < 6;
		}
		place(sprites[6], RenderContext.screenWidth / 2, RenderContext.screenHeight / 2 - 40 * s);
		place(sprites[7], RenderContext.screenWidth / 2, RenderContext.screenHeight / 2 - 40 * s);
		place(sprites[8], RenderContext.screenWidth / 2 - 40 * s, RenderContext.screenHeight / 2 + 30 * s);
		place(sprites[9], RenderContext.screenWidth / 2 + 40 * s, RenderContext.screenHeight / 2 + 30 * s);
	}

	@Override
	public void onReady() {
		CipherContext profile = GameController.profile.getSelectedProfile();
		WaveState wave = WaveManager.instance.level;
		byte[] saved = GameController.profile.getState().active ? EngineUtils.readFile("ms.dat") : null;
		int hardness = profile.words[1];
		if(saved != null) {
			GameController.stage = ResourceCodec.readInt(saved, 0);
			hardness = ResourceCodec.readInt(saved, 4);
		}
		ended = paused = menuOpen = runeMode = false;
		endTime = 0;
		shownHud = null;
		// Sprites come before anything places a tower, spawns a monster or lays out runes.
		TowerGrid.instance.loadSprites();
		MonsterManager.instance.refresh();
		GemTray.instance.createSprites();
		GemTray.instance.reset();
		int[] map = GameController.stage < StageConfigTable.stages.length ? StageConfigTable.stages[GameController.stage] : MapGenerator.getMapData();
		GameMap.instance.loadLevel(map[1]);
		GameMap.instance.resetView();
		WaveManager.instance.setupWave(hardness);
		// bonusLimit and bonusCap are the base lives and cash with the shop's upgrades.
		hearts = UpgradeData.bonusLimit;
		money = UpgradeData.bonusCap;
		gp = 0;
		int pos = 32;
		if(saved == null) {
			GameMap.instance.applyEffects();
			// games played
			profile.words[20]++;
		} else {
			hearts = ResourceCodec.readInt(saved, 8);
			money = ResourceCodec.readInt(saved, 12);
			gp = ResourceCodec.readInt(saved, 16);
			wave.currentWave = ResourceCodec.readInt(saved, 20);
			wave.waveTimer = ResourceCodec.readFloat(saved, 24);
			wave.bonus = ResourceCodec.readFloat(saved, 28);
			pos += TowerGrid.instance.load(saved, pos);
		}
		// Monsters are spawned onto the paths, so these must be known before the monsters load.
		GameMap.instance.computePaths();
		if(saved != null) {
			pos += MonsterManager.instance.load(saved, pos);
			GameMap.instance.readThreat(saved, pos);
			GameMap.instance.drawSurfaces();
		}
		clampView();
		buildTypes = towerTypes(-1);
		step = Math.min(SpritePool.height[sprites[0]], (RenderContext.screenWidth - barLeft) / buildTypes.length);
		SpellQueue.instance.cast(R.raw.smus_t2, true);
		AnalyticsTracker.trackGameStart(GameController.stage);
		InformerScreen.instance.unlockFlags();
		InformerScreen.instance.selectNode(6);
		InformerScreen.instance.showBottomPanel();
		GameController.profile.getState().active = running = true;
	}

	@Override
	public void onTick(float deltaTime) {
		// The battle stands still while it is paused, over, or under the options dialog.
		if(running && !paused && !GameController.inventory.isVisible()) {
			int result = WaveManager.instance.tick(deltaTime);
			// The zoom tip comes with the second wave.
			if(result == 1 && WaveManager.instance.level.currentWave == 2) {
				InformerScreen.instance.selectNode(15);
			}
			if(result == 2) {
				finish(true);
			}
			MonsterManager.instance.update(deltaTime);
			TowerGrid.instance.update(deltaTime);
			GameMap.instance.update(deltaTime);
			ParticleSystem.instance.update(deltaTime);
		}
		if(ended) {
			endTime += deltaTime;
		}
		SpellQueue.instance.update(deltaTime);
		GemTray.instance.update(deltaTime);
		InformerScreen.instance.onTick(deltaTime);
		updateSprites(deltaTime);
		WaveState wave = WaveManager.instance.level;
		// The texts are made here, on the render thread, the pause text too: setPaused comes from
		// the UI thread.
		String hud = money + " " + hearts + " " + wave.currentWave + " " + paused;
		if(!hud.equals(shownHud)) {
			shownHud = hud;
			rasterTexts[0].setText("" + money);
			rasterTexts[1].setText("" + hearts);
			rasterTexts[2].setText(String.format(Localization.getString(285), wave.currentWave, wave.totalWaves));
			if(paused) {
				rasterTexts[3].setText(Localization.getString(286));
			}
		}
	}

	@Override
	public void runCommands() {
		SceneRenderer renderer = RenderContext.renderer;
		renderer.clearScreen(0);
		// The part of the map on screen, in map units.
		GameMap.clipLeft = -GameMap.offsetX / GameMap.zoom;
		GameMap.clipTop = -GameMap.offsetY / GameMap.zoom;
		GameMap.clipRight = GameMap.clipLeft + RenderContext.screenWidth / GameMap.zoom;
		GameMap.clipBottom = GameMap.clipTop + RenderContext.screenHeight / GameMap.zoom;
		MonsterManager.instance.updateVisibility();
		renderer.saveTransform();
		renderer.offsetX = GameMap.offsetX;
		renderer.offsetY = GameMap.offsetY;
		renderer.scaleX = renderer.scaleY = GameMap.zoom;
		renderer.refreshProjection();
		GameMap.instance.hitTestSurfaces();
		if(dragCell != -1) {
			GameMap.instance.positionMarkers(dragCell, true);
		}
		TowerGrid.instance.render(false);
		GameMap.instance.updateTraps();
		TowerGrid.instance.render(true);
		TowerGrid.instance.tickFrame();
		MonsterManager.instance.drawHealthBars();
		ParticleSystem.instance.resetAll();
		// The dragged tower stands on its cell, red where it cannot be built.
		if(dragCell != -1) {
			float c = canBuild(dragType, dragCell) ? 1 : 0.3f;
			TowerGrid.instance.layoutSprites(dragType, dragCell % 23 * 52, dragCell / 23 * 52, 1, 1, c, c);
		}
		if(SpritePool.isTweening(sprites[5], 3)) {
			SpritePool.draw(sprites[5]);
		}
		renderer.restoreTransform();

		SpritePool.draw(sprites[0]);
		// Icons the money does not cover are dimmed.
		for(int i = 0; i < buildTypes.length; i++) {
			float c = money >= DataTable.values[buildTypes[i] * 39 + 10] ? 1 : 0.5f;
			TowerGrid.instance.layoutSprites(buildTypes[i], barLeft + i * step, panelTop, step / 52, c, c, c);
		}
		SpritePool.draw(sprites[1]);
		SpritePool.draw(sprites[2]);
		for(int i = 0; i < 3; i++) {
			rasterTexts[i].show();
		}
		if(paused || ended) {
			rasterTexts[3].show();
		}
		buttons[0].deactivate();
		buttons[1].deactivate();
		// The tower menu: upgrades above the tower, sell on its left, rune on its right.
		if(menuShown()) {
			float b = 40 * RenderContext.scale;
			menuX = TowerGrid.instance.posX[towerCell] * GameMap.zoom + GameMap.offsetX;
			menuY = TowerGrid.instance.posY[towerCell] * GameMap.zoom + GameMap.offsetY;
			for(int k = 0; k < upgrades.length; k++) {
				float c = money >= DataTable.values[upgrades[k] * 39 + 10] ? 1 : 0.5f;
				TowerGrid.instance.layoutSprites(upgrades[k], menuX + (k - upgrades.length / 2f) * b, menuY - 1.5f * b, b / 52, c, c, c);
			}
			place(sprites[3], menuX - b, menuY);
			place(sprites[4], menuX + b, menuY);
			SpritePool.draw(sprites[3]);
			SpritePool.draw(sprites[4]);
			if(runeMode) {
				GemTray.instance.hideSlots();
			}
		}
		GemTray.instance.hide();
		if(dragType != -1 && dragCell == -1) {
			TowerGrid.instance.layoutSprites(dragType, lastX - step / 2, lastY - step / 2, step / 52, 1, 1, 1);
		}
		for(int i = 6; i < 10; i++) {
			SpritePool.draw(sprites[i]);
		}
		InformerScreen.instance.runCommands();

		throttle(34);
	}

	@Override
	public boolean onEvent(InputEvent event) {
		// The back key and the pause button open the options dialog.
		if((event.type == 8 && event.pointerId == 4) || (event.type == 10 && event.pointerId == 0)) {
			SpellQueue.instance.playEffect(R.raw.btn_press);
			GameController.inventory.show(1);
		}

		// Option 0 leaves for the menu, and the battle stays saved to be continued.
		if(event.type == 12 && event.pointerId == 0) {
			GameController.profile.saveIfNeeded();
			GameController.state.transitionTo((byte) 1);
		}

		if(event.type == 12 && event.pointerId == 1) {
			GameController.tickGame();
			EngineUtils.refreshDisplay();
		}

		if(event.type == 10 && event.pointerId == 1) {
			SpellQueue.instance.playEffect(R.raw.btn_press);
			zoomTo(GameMap.zoom != 1 ? 1 : Math.min(RenderContext.screenWidth / 1196f, RenderContext.screenHeight / 780f));
		}

		if(event.type < 1 || event.type > 3 || GameController.inventory.isVisible()) {
			return false;
		}

		// A press taken by the advisor or a button is no tap on the map.
		if(event.type == 1 && InformerScreen.instance.isBusy()) {
			moved = true;
			return InformerScreen.instance.onEvent(event);
		}
		boolean onButton = false;
		for(Widget button : buttons) {
			onButton |= SpritePool.containsPoint(button.getIndex(), event.x, event.y);
		}
		if(event.type == 1 && onButton) {
			moved = true;
			return false;
		}

		if(ended) {
			if(event.type == 2 && endTime > 2.5f) {
				GameController.state.transitionTo((byte) 1);
			}
			return false;
		}

		// A press ends the pause, and is no tap.
		if(paused) {
			paused = event.type != 1;
			moved = true;
			return false;
		}

		switch(event.type) {
		case 1:
			touchX = lastX = event.x;
			touchY = lastY = event.y;
			moved = false;
			int icon = (int) ((event.x - barLeft) / step);
			if(event.y >= panelTop && event.x >= barLeft && icon < buildTypes.length) {
				dragType = buildTypes[icon];
			}
			break;
		case 3:
			if(dragType != -1) {
				dragCell = event.y < panelTop ? GameMap.instance.tileAt(event.x, event.y) : -1;
			} else {
				GameMap.offsetX += event.x - lastX;
				GameMap.offsetY += event.y - lastY;
				clampView();
			}
			lastX = event.x;
			lastY = event.y;
			moved |= Math.abs(event.x - touchX) + Math.abs(event.y - touchY) > 10 * RenderContext.scale;
			break;
		case 2:
			if(dragCell != -1) {
				build(dragType, dragCell);
			} else if(!moved && dragType == -1) {
				tap(event.x, event.y);
			}
			dragType = dragCell = -1;
			break;
		}
		return false;
	}

	/**
	 * The app's pause stops the battle until the next touch; onTick shows the pause text.
	 */
	@Override
	public void setPaused(boolean paused) {
		if(running) {
			this.paused = paused;
		}
	}

	@Override
	public void unload() {
		running = false;
		TowerGrid.instance.clearAll();
		TowerGrid.instance.releaseSprites();
		MonsterManager.instance.removeAll();
		MonsterManager.instance.releaseSprites();
		GemTray.instance.destroySprites();
		GameMap.instance.reset();
		super.unload();
	}

	/**
	 * A monster reached the base: one heart is lost, and the last one ends the battle.
	 */
	public void loseLife(int monsterSlot) {
		baseX = MonsterManager.instance.posX[monsterSlot];
		baseY = MonsterManager.instance.posY[monsterSlot];
		SpellQueue.instance.playEffect(R.raw.seff_base);
		InformerScreen.instance.selectNode(12);
		if(running && --hearts == 0) {
			finish(false);
		}
	}

	/**
	 * The bounty pays coins and GP. Its thousands are the Dark Lord's GP bonus, a critical kill
	 * multiplies the coins by the critical strike rate, and the awards' GP gain raises the GP.
	 * Earned coins (words[12]) and kills (words[13]) count toward the awards.
	 */
	public void onEnemyKilled(int monsterSlot) {
		CipherContext profile = GameController.profile.getSelectedProfile();
		int bounty = MonsterManager.instance.bountyValue[monsterSlot], coins = bounty % 1000;
		if(MonsterManager.instance.pendingEvent[monsterSlot] == 1000) {
			coins *= UpgradeData.stats[18] + 2;
		}
		int points = (int) (coins * (1 + profile.words[4] * 0.01f)) + bounty - bounty % 1000;
		money += coins;
		gp += points;
		profile.words[2] += points;
		profile.words[12] += coins;
		profile.words[13]++;
		UnlockChecker.checkUnlock(1, true);
	}

	/**
	 * Shows the marker that floats up from map point (x, y); kind -3 is the doubled damage on a
	 * layer-4 tile.
	 */
	public void spawnEnemy(int kind, int x, float y) {
		int marker = sprites[5];
		SpritePool.alpha[marker] = 1;
		place(marker, x, y);
		SpritePool.startTween(marker, 0, 0.8f, 0, x, y - 30, 0, 0, true);
		SpritePool.startTween(marker, 3, 0.8f, 0, 1, 1, 1, 0, true);
	}

	/**
	 * The mine in the slot blew up and is gone, so its menu closes.
	 */
	public void onTowerDetonated(int slot) {
		if(slot == towerCell) {
			menuOpen = runeMode = false;
		}
	}

	/**
	 * Screen position of an advisor anchor: 0 build menu, 1 tower, 5 where the enemy reached the
	 * base, 6 hearts, 7 zoom button. Others give -1, which the advisor centres.
	 */
	public void getAnchor(int id, float[] out) {
		out[0] = out[1] = -1;
		switch(id) {
		case 0:
			out[0] = barLeft + step / 2;
			out[1] = panelTop + step / 2;
			break;
		case 1:
			out[0] = TowerGrid.instance.posX[towerCell] * GameMap.zoom + GameMap.offsetX;
			out[1] = TowerGrid.instance.posY[towerCell] * GameMap.zoom + GameMap.offsetY;
			break;
		case 5:
			out[0] = baseX * GameMap.zoom + GameMap.offsetX;
			out[1] = baseY * GameMap.zoom + GameMap.offsetY;
			break;
		case 6:
			out[0] = SpritePool.posX[sprites[1]] + SpritePool.width[sprites[1]] / 2;
			out[1] = SpritePool.posY[sprites[1]] + SpritePool.height[sprites[1]] / 2;
			break;
		case 7:
			out[0] = buttons[1].getX() + buttons[1].getWidth() / 2;
			out[1] = buttons[1].getY() + buttons[1].getHeight() / 2;
			break;
		}
	}

	/**
	 * Scrolls the map so screen point (x, y) comes to the centre, as far as the map allows, and
	 * gives its new screen position.
	 */
	public void centerOn(float x, float y, float[] out) {
		float mapX = (x - GameMap.offsetX) / GameMap.zoom, mapY = (y - GameMap.offsetY) / GameMap.zoom;
		GameMap.offsetX = RenderContext.screenWidth / 2 - mapX * GameMap.zoom;
		GameMap.offsetY = RenderContext.screenHeight / 2 - mapY * GameMap.zoom;
		clampView();
		out[0] = mapX * GameMap.zoom + GameMap.offsetX;
		out[1] = mapY * GameMap.zoom + GameMap.offsetY;
	}

	/**
	 * Saves the battle in progress to ms.dat: stage, hardness, hearts, money, GP, the wave, then
	 * towers, monsters and threat.
	 */
	public void resetEvents() {
		if(!running) {
			return;
		}
		WaveState wave = WaveManager.instance.level;
		byte[] data = new byte[32 + TowerGrid.instance.getSaveSize() + MonsterManager.instance.getSaveSize() + GameMap.instance.getThreatCount()];
		int pos = 0;
		for(int value : new int[] { GameController.stage, wave.level, hearts, money, gp, wave.currentWave }) {
			pos += ResourceCodec.writeInt(value, data, pos);
		}
		pos += ResourceCodec.writeFloat(wave.waveTimer, data, pos);
		pos += ResourceCodec.writeFloat(wave.bonus, data, pos);
		pos += TowerGrid.instance.save(data, pos);
		pos += MonsterManager.instance.save(data, pos);
		GameMap.instance.writeThreat(data, pos);
		EngineUtils.writeFile("ms.dat", data, 0, data.length);
	}

	/**
	 * Victory brings artifacts of the scarcest kind, by chance a rune (its chance is a percent) and
	 * a finished map (words[11], random maps also words[14]); then the awards are checked and the
	 * state is posted. Either end is tracked, may show the ad, and clears the saved battle.
	 */
	private void finish(boolean won) {
		CipherContext profile = GameController.profile.getSelectedProfile();
		int level = WaveManager.instance.level.level, waves = WaveManager.instance.level.currentWave;
		running = false;
		ended = true;
		SpritePool.visible[sprites[won ? 6 : 7]] = true;
		SpellQueue.instance.playEffect(won ? R.raw.seff_win : R.raw.seff_loss);
		AnalyticsTracker.trackLevelEnd(GameController.stage, won, gp, profile.words[8], waves);
		String reward = "";
		if(won) {
			int kind = WaveManager.cheapestGem(), count = WaveManager.capacityFor(level, waves), rune = WaveManager.encodeWave(waves);
			GemTray.instance.levelCounts[kind] += count;
			SpritePool.setFrame(sprites[8], kind);
			GameController.controller.schedule(this, new IconPopTask(this, sprites[8]), 0.5f);
			if(Math.random() * 100 < rune / 1000) {
				GemTray.instance.maxPerGem[rune % 1000]++;
				SpritePool.setFrame(sprites[9], rune % 1000);
				GameController.controller.schedule(this, new IconPopTask(this, sprites[9]), 0.8f);
			}
			reward = "+" + count;
			profile.words[11]++;
			if(GameController.stage >= StageConfigTable.stages.length) {
				profile.words[14]++;
			}
			GameController.controller.schedule(this, new UnlockCheckTask(this, hearts == UpgradeData.bonusLimit ? 1 : 0), 1.0f);
			GameController.controller.schedule(this, new AdvisorTipTask(this), 1.5f);
		}
		rasterTexts[3].setText(reward);
		if(!GameController.isSupported()) {
			GameController.controller.schedule(this, new TurnCompleteAdTask(this), 2.0f);
		}
		GameController.profile.getState().active = false;
		GameController.profile.saveIfNeeded();
	}

	private void tap(float x, float y) {
		if(menuShown()) {
			float b = 40 * RenderContext.scale;
			if(runeMode) {
				runeMode = false;
				int gem = GemTray.instance.hitSlot(x, y);
				// The rune's label is baked into the map with the tower.
				if(gem >= 0 && gem < 7 && GemTray.instance.place(towerCell, gem, true)) {
					GameMap.instance.drawSurfaces();
					AnalyticsTracker.trackRuneApply(gem);
				}
				if(gem != -1) {
					return;
				}
			}
			int k = (int) Math.floor((x - menuX) / b + upgrades.length / 2f);
			if(k >= 0 && k < upgrades.length && Math.abs(y - menuY + b) < b / 2) {
				if(pay(upgrades[k])) {
					TowerGrid.instance.moveTower(towerCell, upgrades[k]);
					changed(towerCell);
				}
				return;
			}
			if(SpritePool.containsPoint(sprites[3], x, y)) {
				money += (int) TowerGrid.instance.value[towerCell];
				TowerGrid.instance.removeTower(towerCell);
				GameMap.instance.drawSurfaces();
				GameMap.instance.computePaths();
				SpellQueue.instance.playEffect(R.raw.btn_press);
				menuOpen = false;
				return;
			}
			if(SpritePool.containsPoint(sprites[4], x, y)) {
				runeMode = true;
				GemTray.instance.layout(x, y, false, 1);
				return;
			}
		}
		int cell = GameMap.instance.tileAt(x, y);
		menuOpen = cell != -1 && TowerGrid.instance.type[cell] != -1;
		if(menuOpen) {
			towerCell = cell;
			upgrades = towerTypes(TowerGrid.instance.type[cell]);
			InformerScreen.instance.selectNode(2);
		}
	}

	private boolean menuShown() {
		return menuOpen && TowerGrid.instance.type[towerCell] != -1;
	}

	/**
	 * A free cell of the map that leaves every lane a path; towers that do not block (entry 38
	 * not 0, like traps) need no path check.
	 */
	private boolean canBuild(int type, int cell) {
		return GameMap.instance.tileType[cell] != 0 && TowerGrid.instance.type[cell] == -1
				&& (DataTable.values[type * 39 + 38] != 0 || GameMap.instance.canPlaceAt(cell));
	}

	private void build(int type, int cell) {
		if(canBuild(type, cell) && pay(type)) {
			TowerGrid.instance.placeTower(type, cell);
			menuOpen = false;
			changed(cell);
			InformerScreen.instance.addEvent(3, cell);
		}
	}

	/**
	 * Towers of the Elves (entry 19 is 0) and Dwarves (1) need their alliance from the shop
	 * (upgrades 0 and 1); the cost is entry 10.
	 */
	private boolean pay(int type) {
		int race = DataTable.values[type * 39 + 19], cost = DataTable.values[type * 39 + 10];
		int text = (race == 0 || race == 1) && UpgradeData.stats[race] == 0 ? 283 + race : money < cost ? 282 : -1;
		if(text != -1) {
			InformerScreen.instance.showMessageById(text, RenderContext.screenWidth / 2, RenderContext.screenHeight / 2, 1);
			return false;
		}
		money -= cost;
		return true;
	}

	// Tower bodies are baked into the map surfaces, and the paths go round the towers.
	private void changed(int cell) {
		towerCell = cell;
		upgrades = towerTypes(TowerGrid.instance.type[cell]);
		GameMap.instance.drawSurfaces();
		GameMap.instance.computePaths();
		TowerGrid.instance.playPlacementEffect(cell);
		SpellQueue.instance.playEffect(R.raw.seff_build);
	}

	/**
	 * Tower types whose parent (entry 21) is the given type; -1 gives the ones built from scratch.
	 */
	private static int[] towerTypes(int parent) {
		int[] types = new int[DataTable.values.length / 39];
		int count = 0;
		for(int t = 0; t < types.length; t++) {
			if(DataTable.values[t * 39 + 21] == parent) {
				types[count++] = t;
			}
		}
		return ArrayUtils.truncateArray(types, count);
	}

	// Keeps the map over the screen, or centred where it is smaller than the screen.
	private static void clampView() {
		float w = 1196 * GameMap.zoom - RenderContext.screenWidth, h = 780 * GameMap.zoom - RenderContext.screenHeight;
		GameMap.offsetX = w > 0 ? Math.max(-w, Math.min(0, GameMap.offsetX)) : -w / 2;
		GameMap.offsetY = h > 0 ? Math.max(-h, Math.min(0, GameMap.offsetY)) : -h / 2;
	}

	// The map point at the screen centre stays there.
	private static void zoomTo(float zoom) {
		GameMap.offsetX = RenderContext.screenWidth / 2 - (RenderContext.screenWidth / 2 - GameMap.offsetX) * zoom / GameMap.zoom;
		GameMap.offsetY = RenderContext.screenHeight / 2 - (RenderContext.screenHeight / 2 - GameMap.offsetY) * zoom / GameMap.zoom;
		GameMap.zoom = zoom;
		clampView();
	}

	private static void place(int id, float x, float y) {
		SpritePool.posX[id] = x;
		SpritePool.posY[id] = y;
		SpritePool.updateVertices(id);
	}
}
