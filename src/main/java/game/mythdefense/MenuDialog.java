/*
 * Runs a centered pop-up menu dialog built from pooled sprites, with up to four option buttons
 * whose availability depends on the mode passed to show(). load() allocates the sprites and
 * computes the centered origin that every later position is offset from, so it must run before
 * show(), update() or touch handling, and release() frees the same sprites. show() lays out the
 * sprites and starts their tweens. Touches go through handleTouch and hitTestButtons to press().
 * update() then returns the pressed index once the press flash has run out, and -1 on every other
 * frame.
 */
package game.mythdefense;

import app.input.InputEvent;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class MenuDialog {
	private int bgSprite = -1, buttonsSprite = -1, pressedSprite = -1;
	private boolean visible = false;
	/** Dialog mode; decides which options are hidden and which can be pressed */
	private int selected = 0;
	private int pendingResult = -1;
	private int[] optionSprites = null;
	private float pressTimer = 0, fadeTimer = 0;
	
	/**
	 * Pairs of x,y offsets in unscaled dialog pixels, one pair per option index; indexes 2 and 3
	 * share the same place.
	 */
	private int[] pressPositions = {20,26,20,97,20,168,20,168};
	private int[] optionPositions = {38,45,38,116,38,187,38,187};
	private int originX = 0, originY = 0;
	
	/**
	 * Groups of four (x, y, width, height) in unscaled pixels, one per option; the last two boxes
	 * are identical, so the mode check in hitTestButtons decides which index answers there.
	 */
	private int[] hitBoxes = {
		18,24,158,64,
		18,96,158,64,
		18,167,158,64,
		18,167,158,64};
	
	public void load() {
		optionSprites = new int[4];
		bgSprite = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,0,192,248},false,1,-1,0,0,"img/common/dlg_op.jpg");
		buttonsSprite = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,0,158,64},false,1,-1,0,0,"img/common/dlg_buts_op.jpg");
		optionSprites[0] = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,0,117,27},false,1,-1,0,0,"img/common/dlg_texts_op.jpg");
		optionSprites[1] = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,30,117,27},false,1,-1,0,0,"img/common/dlg_texts_op.jpg");
		optionSprites[2] = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,60,117,27},false,1,-1,0,0,"img/common/dlg_texts_op.jpg");
		optionSprites[3] = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{0,90,117,27},false,1,-1,0,0,"img/common/dlg_texts_op.jpg");
		pressedSprite = SpriteLayer.addSprite(0,0,0,0,1,1,1,1,-1,-1,0,false,RenderContext.scale,new int[]{162,0,76,30},false,1,-1,1,0,"img/common/dlg_buts_op.jpg");
		SpritePool.scaleX[pressedSprite] = 2;
		SpritePool.scaleY[pressedSprite] = 2;
		// Centers the background; for example a 480-wide screen and a 384-wide background give
		// originX 48.
		originX = (int)(((float)RenderContext.screenWidth-SpritePool.width[bgSprite])/2);
		originY = (int)(((float)RenderContext.screenHeight-SpritePool.height[bgSprite])/2);
	}
	
	public void release() {
		SpritePool.free(bgSprite);
		SpritePool.free(buttonsSprite);
		SpritePool.freeAll(optionSprites);
		SpritePool.free(pressedSprite);
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Returns at once when the dialog is not visible; otherwise it passes every dialog sprite to
	 * SpritePool.draw.
	 */
	public void hide() {
		if(!visible)
			return;
		SpritePool.draw(bgSprite);
		SpritePool.draw(buttonsSprite);
		for(int i=0; i<4; i++)
			SpritePool.draw(optionSprites[i]);
		SpritePool.draw(pressedSprite);
	}
	
	public void show(int option) {
		visible = true;
		selected = option;
		// The press highlight starts hidden and appears only after press(). Option sprite 1 is not
		// touched here.
		SpritePool.visible[pressedSprite] = false;
		if(selected==0) {
			SpritePool.visible[buttonsSprite] = false;
			SpritePool.visible[optionSprites[0]] = false;
			SpritePool.visible[optionSprites[2]] = true;
			SpritePool.visible[optionSprites[3]] = false;
		} else {
			SpritePool.visible[buttonsSprite] = true;
			SpritePool.visible[optionSprites[0]] = true;
			if(selected==2) {
				SpritePool.visible[optionSprites[2]] = false;
				SpritePool.visible[optionSprites[3]] = true;
			} else {
				SpritePool.visible[optionSprites[2]] = true;
				SpritePool.visible[optionSprites[3]] = false;
			}
		}
		SpritePool.posX[bgSprite] = originX;
		SpritePool.posY[bgSprite] = originY;
		SpritePool.posX[buttonsSprite] = originX+18*RenderContext.scale;
		SpritePool.posY[buttonsSprite] = originY+24*RenderContext.scale;
		for(int i=0; i<4; i++) {
			SpritePool.posX[optionSprites[i]] = originX+optionPositions[i*2]*RenderContext.scale;
			SpritePool.posY[optionSprites[i]] = originY+optionPositions[i*2+1]*RenderContext.scale;
		}
		SpritePool.updateVertices(bgSprite);
		SpritePool.updateVertices(buttonsSprite);
		SpritePool.updateVertices(optionSprites[0]);
		SpritePool.updateVertices(optionSprites[1]);
		SpritePool.updateVertices(optionSprites[2]);
		SpritePool.updateVertices(optionSprites[3]);
		SpritePool.updateVertices(pressedSprite);
		// Each sprite gets the same pair of tweens, so the whole dialog animates in together.
		SpritePool.startTween(bgSprite,3,0,0,1,1,1,0,true);
		SpritePool.startTween(bgSprite,3,0.2f,2,1,1,1,1,true);
		SpritePool.startTween(buttonsSprite,3,0,0,1,1,1,0,true);
		SpritePool.startTween(buttonsSprite,3,0.2f,2,1,1,1,1,true);
		SpritePool.startTween(pressedSprite,3,0,0,1,1,1,0,true);
		SpritePool.startTween(pressedSprite,3,0.2f,2,1,1,1,1,true);
		for(int i=0; i<4; i++) {
			SpritePool.startTween(optionSprites[i],3,0,0,1,1,1,0,true);
			SpritePool.startTween(optionSprites[i],3,0.2f,2,1,1,1,1,true);
		}
		// While this counts down, handleTouch swallows touches without acting on them.
		fadeTimer = 0.2f;
	}
	
	public int update(float dt) {
		int r = -1;
		if(!visible)
			return r;
		if(fadeTimer>0) {
			fadeTimer -= dt;
			if(fadeTimer<=0)
				fadeTimer = 0;
		}
		// After a press, the highlight fades linearly over 0.3. For example, 0.15 left gives alpha
		// 0.5. When the timer runs out, the pending index is returned once, cleared, and the
		// dialog stops being visible.
		if(pressTimer!=0) {
			pressTimer -= dt;
			if(pressTimer<=0) {
				pressTimer = 0;
				SpritePool.visible[pressedSprite] = false;
				r = pendingResult;
				pendingResult = -1;
				visible = false;
			} else {
				SpritePool.alpha[pressedSprite] = pressTimer/0.3f;
			}
		}
		SpritePool.advanceTween(bgSprite,dt);
		SpritePool.advanceTween(buttonsSprite,dt);
		SpritePool.advanceTween(pressedSprite,dt);
		for(int i=0; i<4; i++)
			SpritePool.advanceTween(optionSprites[i],dt);
		return r;
	}
	
	/**
	 * Shows the highlight at the option's pressPositions entry, for example (20,97) times scale
	 * for index 1. The result is only stored here and reaches the caller later through update().
	 */
	public void press(int n) {
		pressTimer = 0.3f;
		SpellQueue.instance.playEffect(R.raw.btn_press);
		SpritePool.visible[pressedSprite] = true;
		SpritePool.alpha[pressedSprite] = 1;
		SpritePool.posX[pressedSprite] = originX+pressPositions[n*2]*RenderContext.scale;
		SpritePool.posY[pressedSprite] = originY+pressPositions[n*2+1]*RenderContext.scale;
		SpritePool.updateVertices(pressedSprite);
		pendingResult = n;
	}
	
	public void close() {
		visible = false;
	}
	
	public boolean handleTouch(InputEvent evt) {
		if(!visible)
			return false;
		// Touches during the fade-in are consumed, so they do not fall through to whatever lies
		// under the dialog.
		if(fadeTimer>0)
			return true;
		if(hitTestButtons(evt))
			return true;
		return false;
	}

	public boolean hitTestButtons(InputEvent evt) {
		// Ignores input while a press is still animating, so a second tap cannot replace the
		// pending result. Only events of type 1 are tested.
		if(pressTimer!=0)
			return false;
		if(evt.type!=1)
			return false;
		// Mode 0 skips index 0, mode 1 skips 3, and mode 2 skips 2. In mode 0, index 2 is tested
		// before 3 in the shared box and wins. The comparisons are strict, so a touch exactly on
		// an edge misses.
		for(int j=0; j<4; j++) {
			if((selected==0 && j==0) || 
				(selected==1 && j==3) ||
				(selected==2 && j==2))
				continue;
			if(evt.x>originX+hitBoxes[j*4]*RenderContext.scale &&
				evt.x<originX+hitBoxes[j*4]*RenderContext.scale+hitBoxes[j*4+2]*RenderContext.scale &&
				evt.y>originY+hitBoxes[j*4+1]*RenderContext.scale &&
				evt.y<originY+hitBoxes[j*4+1]*RenderContext.scale+hitBoxes[j*4+3]*RenderContext.scale) {
				press(j);
				return true;
			}
		}
		return false;
	}
}
