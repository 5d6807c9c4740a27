/*
 * Shows the start-up splash and the loading artwork, then hands over to screen 1. onReady centres
 * and shows sprite 0 and schedules a task on GameController.controller with delay 0.6, which
 * builds the loading image and two text labels with tweens ending at 0. That task then schedules a
 * reveal with delay 0.2 and the change to screen 1 with delay 0.6. runCommands and onTick draw and
 * animate whichever of these exist, checking for -1 and null, and unload frees them.
 */
package game.mythdefense;

import com.chartboost.sdk.Chartboost;
import app.input.InputEvent;
import game.engine.GameSurface;
import game.engine.RasterText;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class LoadingScene extends SpriteLayer {
	public static int resetIdA = -1;
	public static int resetIdB = -1;
	public static int resetIdC = -1;

	int loadingImageId = -1;
	RasterText titleText = null;
	RasterText labelText = null;

	@Override
	public void onCreate() {
		resetIdA = -1;
		resetIdB = -1;
		resetIdC = -1;
	}

	@Override
	public void runCommands() {
		RenderContext.renderer.clearScreen(0);
		SpritePool.draw(sprites[0]);
		if(loadingImageId != -1) {
			SpritePool.draw(loadingImageId);
		}
		if(titleText != null) {
			titleText.show();
		}
		if(labelText != null) {
			labelText.show();
		}

		throttle(34);
	}

	@Override
	public boolean onEvent(InputEvent event) {
		// Returns false for every event, leaving input unhandled by this scene.
		return false;
	}

	@Override
	public void onTick(float delta) {
		updateSprites(delta);
		if(loadingImageId != -1) {
			SpritePool.advanceTween(loadingImageId, delta);
		}
		if(titleText != null) {
			SpritePool.advanceTween(titleText.getTextureId(), delta);
		}
		if(labelText != null) {
			SpritePool.advanceTween(labelText.getTextureId(), delta);
		}
	}

	@Override
	public void onReady() {
		SpritePool.centerPivot(sprites[0]);
		setSpritePosition(0, RenderContext.screenWidth / 2, RenderContext.screenHeight / 2);
		setSpriteTransform(0, 1.0f, 1.0f, 1.0f, 0.0f);
		setSpriteVisible(0, true);
		transformSprite(0, 1.0f, 1.0f, 1.0f, 1.0f, 0.3f);

		// The interstitial is cached under "Main Menu", the same location MenuAdTask shows, and
		// only when GameController.isSupported is false.
		if(!GameController.isSupported()) {
			Chartboost.cacheInterstitial("Main Menu");
		}

		GameController.controller.schedule(this, new Runnable() {

			@Override
			public void run() {
				// scale stays 1.0 if the image fails to load, so text size and offsets then use
				// 1.0, measured from the screen's top-left corner.
				float scale = 1.0f;
				loadingImageId = SpritePool.loadSprite("img/loading/noa.jpg", 1, false, 1f);
				if(loadingImageId != -1) {
					SpritePool.blendParam[loadingImageId] = 2;
					SpritePool.renderMode[loadingImageId] = 0;

					// fit the loading image into the screen without upscaling
					scale = (RenderContext.screenWidth) / SpritePool.width[loadingImageId];
					if(SpritePool.height[loadingImageId] * scale > RenderContext.screenHeight) {
						scale = (RenderContext.screenHeight) / SpritePool.height[loadingImageId];
					}

					if(scale > 1.0f) {
						scale = 1.0f;
					}

					SpritePool.scaleX[loadingImageId] = scale;
					SpritePool.scaleY[loadingImageId] = scale;

					// Centring example: an 800x480 image at scale 1.0 on a 1280x720 screen lands
					// at posX 240 and posY 120.
					SpritePool.posX[loadingImageId] = (int) ((RenderContext.screenWidth - SpritePool.width[loadingImageId] * scale) / 2.0f);
					SpritePool.posY[loadingImageId] = (int) ((RenderContext.screenHeight - SpritePool.height[loadingImageId] * scale) / 2.0f);

					// The image gets a tween ending at 0.0 and stays invisible until the reveal
					// task restarts the tween ending at 1.0.
					SpritePool.startTween(loadingImageId, 3, 0.0f, 0, 1.0f, 1.0f, 1.0f, 0.0f, true);

					SpritePool.visible[loadingImageId] = false;
					SpritePool.updateVertices(loadingImageId);
					transformSprite(0, 1.0f, 1.0f, 1.0f, 0.0f, 0.2f);
				}

				titleText = new RasterText();
				labelText = new RasterText();
				titleText.load(Localization.localize("fonts/mainfont.ttf"), null);
				// Text size and the value passed to setStyle scale with the image, e.g. 45 and 6
				// at scale 1.0.
				titleText.setLayout(scale * 45, -1, 2);
				int[] fontColors = new int[] { 0xff82BBF7, 0xffffffff };
				float[] stops = new float[] { 0.0f, 1.0f };
				titleText.setStyle(0xff6D7BA8, (int) (scale * 6), 0, fontColors, stops);

				labelText.load(Localization.localize("fonts/mainfont.ttf"), null);
				labelText.setLayout(scale * 45, -1, 0);
				labelText.setStyle(0xff6D7BA8, (int) (scale * 6), 0, fontColors, stops);
				titleText.setText(Localization.getString(375));
				labelText.setText(Localization.getString(376));

				int offX = 0;
				int offY = 0;
				if(loadingImageId != -1) {
					offX = (int) SpritePool.posX[loadingImageId];
					offY = (int) SpritePool.posY[loadingImageId];
				}
				// Texts are placed relative to the image's corner and truncated to whole pixels.
				// With the 240,120 example the title sits at 525,417 and the label at 650,417.
				titleText.setPosition((float) (int) (offX + 285 * scale), (float) (int) (offY + 297 * scale));
				labelText.setPosition((float) (int) (offX + 410 * scale), (float) (int) (offY + 297 * scale));
				SpritePool.startTween(titleText.getTextureId(), 3, 0.0f, 0, 1.0f, 1.0f, 1.0f, 0.0f, true);
				SpritePool.startTween(labelText.getTextureId(), 3, 0.0f, 0, 1.0f, 1.0f, 1.0f, 0.0f, true);

				GameController.controller.schedule(this, new Runnable() {
					@Override
					public void run() {
						setSpriteVisible(0, false);
						// If the image failed, only sprite 0 is hidden, and the texts keep their
						// first tween without a restart.
						if(loadingImageId != -1) {
							SpritePool.visible[loadingImageId] = true;
							SpritePool.startTween(loadingImageId, 3, 0.2f, 0, 1.0f, 1.0f, 1.0f, 1.0f, true);
							SpritePool.startTween(titleText.getTextureId(), 3, 0.2f, 0, 1.0f, 1.0f, 1.0f, 1.0f, true);
							SpritePool.startTween(labelText.getTextureId(), 3, 0.2f, 0, 1.0f, 1.0f, 1.0f, 1.0f, true);
						}
					}
				}, 0.2f);

				GameController.controller.schedule(this, new Runnable() {
					@Override
					public void run() {
						// Screen 1 is registered by GameInitializer as MainMenuScreen.
						GameController.state.changeScreen((byte) 1);
					}
				}, 0.6f);

			}
		}, 0.6f);
	}

	@Override
	public void unload() {
		GameSurface.writeStartRep((byte) 2);
		// The game has loaded: the start-up loader closes, and the launch and the screen size are
		// reported under the user id known since the start.
		GameController.world.handler.obtainMessage(0, 3000, 0).sendToTarget();
		AnalyticsTracker.trackLaunch();
		AnalyticsTracker.trackScreen();
		// Frees loadingImageId and unloads both fonts. Nulling the texts makes runCommands and
		// onTick skip them if they are called again.
		SpritePool.free(loadingImageId);
		titleText.unloadFont();
		labelText.unloadFont();
		titleText = null;
		labelText = null;
		super.unload();
	}
}
