/*
 * Keeps count of the gems of seven levels the player may put on tower slots, and draws a vertical
 * tray of the gems still available. load takes the caps and level counters from the selected
 * profile. place and remove keep placed in step with TowerGrid's per-slot levels. After load,
 * createSprites builds one slot sprite, icon and label canvas per gem; layout positions and
 * renders the visible slots, hideSlots draws them, and hitSlot then hitSelected resolve touches
 * against them. A single floating gem sprite either follows a selected sprite (select, update) or,
 * after place, flies from the tray to a tower and fades.
 */
package game.mythdefense;

import android.graphics.Paint;
import game.engine.TextureMath;
import game.engine.OffscreenCanvas;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;
import game.engine.TextRenderer;

public class GemTray
{
	/**
	 * Single shared tray set by create(); WaveManager.cheapestGem reads levelCounts through it.
	 */
	public static GemTray instance = null;
	
	// 7 values per gem level
	public static final int[] gemData = {
		30101, 1500, 30, 0, 0, 0, 0,
		10301, 1500, 0, 30, 0, 0, 0,
		10202, 1500, 0, 0, 20, 0, 0,
		50002, 2000, 0, 0, 0, 100, 0,
		403, 2000, 0, 0, 0, 0, 20,
		101010, 5000, 50, 50, 25, 0, 0,
		80910, 4000, 0, 0, 0, 0, 0
	};
	
	/**
	 * After load() this is the profile's own counters array, so writes here change the profile
	 * too.
	 */
	public int[] levelCounts = new int[3];
	/**
	 * Per-gem cap, also the profile's own array after load(); the char values widen to int in the
	 * arithmetic below.
	 */
	public char[] maxPerGem = new char[7];
	/**
	 * Gems of each level now on towers; place() keeps each entry at or below its cap.
	 */
	public int[] placed = new int[7];
	/**
	 * Sum of all caps, set by reset(); placing gems does not lower it.
	 */
	public int total = 0;
	
	private int[] gemTree = null;
	/**
	 * Indices 0-6 are the per-gem slot backgrounds; index 7 is the add slot, which is gemTree[2]
	 * itself rather than a SpritePool copy, so destroySprites leaves it alone.
	 */
	private int[] slotSprites = new int[7 + 1];
	private int[] gemSpriteIds = new int[7];
	/**
	 * Floating gem sprite that either follows a selected sprite or plays the placement flight.
	 */
	private int treeSprite = -1;
	/**
	 * SpritePool id that treeSprite follows in update(), or -1.
	 */
	private int selectedIndex = -1;
	
	private OffscreenCanvas[] gemSprites = new OffscreenCanvas[7];
	private TextRenderer[] labels = new TextRenderer[2];
	private static final int[] colors = {
		0xFFFF4425,
		0xFFFFED25,
		0xFF63FF25,
		0xFFF54EFF,
		0xFF21BEFF,
		0xFFFFFFFF,
		0xFFFFFFFF,
	};
	
	/**
	 * Unscaled x, y pairs: label 0 (remaining count) at 36,27 and label 1 (name) at 131,24,
	 * multiplied by RenderContext.scale in drawSlot.
	 */
	private static final int[] labelOffsets = {
		36, 27, 131, 24, // x, y
	};
	
	private static final float[] textSizes = {
		26, 20
	};
	
	/**
	 * Number of slots shown by the last layout call.
	 */
	private int pendingCount = -1;
	
	/**
	 * Last slot hit by hitSlot, where 7 means the add slot; hitSelected tests only this slot.
	 */
	private int hoverIndex = -1;
	
	public static void create() {
		instance = new GemTray();
		// load() reads GameController.profile, so the profile must exist before create().
		instance.load();
	}
	
	public void load()
	{
		// Both arrays are assigned by reference, so reset() has to come after them to sum the
		// right caps.
		maxPerGem = GameController.profile.getSelectedProfile().charBuffer;
		levelCounts = GameController.profile.getSelectedProfile().counters;
		
		reset();
		
		// gemTree must be loaded before createSprites, which copies its entries.
		loadTree();
	}
	
	public void reset()
	{
		total = 0;
		
		for(int i=0; i < 7; i++)
		{
			placed[i] = 0;
			total += maxPerGem[i];
		}
	}
	
	public boolean place(int slot, int gem, boolean animate)
	{
		// Rejects an unknown level or one whose cap is used up; this runs before the slot's
		// current gem is counted back, so re-placing the same capped level on its own slot fails.
		if(gem >= 7 || placed[gem] >= maxPerGem[gem]) return false;
		
		// Returns the slot's previous gem to the tray before counting the new one, so placed
		// matches the number of towers per level.
		if(TowerGrid.instance.level[slot] != -1) placed[TowerGrid.instance.level[slot]]--;
		placed[gem]++;
		TowerGrid.instance.setLevel(slot, gem);
		
		// Without animation the floating sprite is hidden at once, so no stale flight shows.
		SpritePool.visible[treeSprite] = animate;
		
		if(animate)
		{
			SpritePool.setFrame(treeSprite, gem);
			
			// fly from the tray gem to the tower slot
			SpritePool.startTween(treeSprite, 0, 0, 0, SpritePool.posX[gemSpriteIds[gem]], SpritePool.posY[gemSpriteIds[gem]], 0, 0, false); // start position
			// Tower positions are in map units; zoom and offset turn them into the screen point
			// where the flight ends.
			float tx = TowerGrid.instance.posX[slot] * GameMap.zoom + GameMap.offsetX, ty = TowerGrid.instance.posY[slot] * GameMap.zoom + GameMap.offsetY;
			SpritePool.startTween(treeSprite, 0, 0.3f, 1, tx, ty, 0, 0, false); //end position
			
			// fade out animation
			SpritePool.startTween(treeSprite, 3, 0, 0, 1, 1, 1, 1, false);
			SpritePool.startTween(treeSprite, 3, 0.3f, 2, 1, 1, 1, 0, false); 
			
			TowerGrid.instance.playPlacementEffect(slot);
		}
		
		return true;
	}
	
	public void remove(int slot)
	{
		// -1 marks an empty slot, so removing twice leaves the counts unchanged.
		if(TowerGrid.instance.level[slot] != -1)
		{
			placed[TowerGrid.instance.level[slot]]--;
			TowerGrid.instance.setLevel(slot, -1);
		}
	}
	
	private void loadTree()
	{
		gemTree = SpriteLayer.loadIndexTable("xml/levels/gems.tree");
		// The floating sprite is its own SpritePool copy of gemTree[0], the same template later
		// copied for each tray icon.
		treeSprite = SpritePool.copy(gemTree[0]);
	}
	
	public void createSprites()
	{
		for(int i=0; i < 7; i++)
		{
			gemSprites[i] = new OffscreenCanvas();
			gemSprites[i].resize(TextureMath.nextPowerOfTwo(192f * RenderContext.scale), TextureMath.nextPowerOfTwo(32f * RenderContext.scale), true, 1);
			SpritePool.renderMode[gemSprites[i].getSpriteId()] = 0;
			slotSprites[i] = SpritePool.copy(gemTree[1]);
			gemSpriteIds[i] = SpritePool.copy(gemTree[0]);
		}
		
		for(int i=0; i < 2; i++)
		{
			labels[i] = new TextRenderer();
			labels[i].loadTypeface(Localization.localize("fonts/mainfont.ttf"), GameController.activity.getAssets());
			labels[i].setShadow(0xa0000000, (int)(3f * RenderContext.scale), 0);
			labels[i].setTextSize(textSizes[i] * RenderContext.scale);
			labels[i].getPaint().setTextAlign(Paint.Align.CENTER);
			
		}
		
		// The add slot uses the template sprite directly; layout positions it and hideSlots draws
		// it.
		slotSprites[7] = gemTree[2];
	}
	
	public void destroySprites()
	{
		for(int i=0; i < 7; i++)
		{
			gemSprites[i].release();
			gemSprites[i] = null;
			SpritePool.free(slotSprites[i]);
			SpritePool.free(gemSpriteIds[i]);
			slotSprites[i] = -1;
		}
		
		for(int i=0; i < 2; i++)
		{
			labels[i] = null;
		}
	}
	
	public void update(float dt)
	{
		if(selectedIndex != -1) // selected so keep on top of selection
		{
			// Copies position and scale each frame so the floating gem stays over the selected
			// sprite; updateVertices applies the change.
			SpritePool.posX[treeSprite] = SpritePool.posX[selectedIndex];
			SpritePool.posY[treeSprite] = SpritePool.posY[selectedIndex];
			SpritePool.scaleX[treeSprite] = SpritePool.scaleX[selectedIndex];
			SpritePool.scaleY[treeSprite] = SpritePool.scaleY[selectedIndex];
			SpritePool.updateVertices(treeSprite);
		}
		else // else do animation
		{
			if(SpritePool.visible[treeSprite])
			{
				// Plays the placement flight, hiding the sprite once its position tween (channel
				// 0) has ended.
				SpritePool.advanceTween(treeSprite, dt);
				if(!SpritePool.isTweening(treeSprite, 0)) SpritePool.visible[treeSprite] = false;
			}
		}
	}
	
	public void hide() {
		// Submits the floating gem sprite for drawing.
		SpritePool.draw(treeSprite);
	}
	
	public void select(int index, int level)
	{
		selectedIndex = index;
		
		// Dropping pending tweens keeps update's animation branch from resuming an old flight;
		// alpha is reset because the fade may have left it near 0.
		SpritePool.cancelTweens(treeSprite); // no animation, dont need
		SpritePool.alpha[treeSprite] = 1;
		// An index of -1 clears the selection and hides the sprite.
		SpritePool.visible[treeSprite] = (index != -1);
		SpritePool.setFrame(treeSprite, level);
	}
	
	public void drawSlot(int index)
	{
		labels[0].setDefaultColor(colors[index]); // remaining
		// Remaining count in the gem's colour, e.g. a cap of 3 with 1 placed shows *2.
		labels[0].setText("*" + (maxPerGem[index] - placed[index]));
		labels[1].setDefaultColor(0xffe0e0e0);
		// Gem names are consecutive localized strings starting at id 122.
		labels[1].setText(Localization.getString(122 + index));
		
		gemSprites[index].clearCanvas();
		for(int i=0; i < 2; i++)
		{
			labels[i].setTarget(gemSprites[index]);
			labels[i].offsetX2 = Math.round(labelOffsets[i*2+0] * RenderContext.scale);
			labels[i].offsetY2 = Math.round(labelOffsets[i*2+1] * RenderContext.scale);
			labels[i].draw();
		}
		
		// The gem icon sits at a scaled 34,32 offset from its slot, so the slot must already be
		// positioned, as layout does before calling this.
		SpritePool.setFrame(gemSpriteIds[index], index);
		SpritePool.posX[gemSpriteIds[index]] = Math.round(SpritePool.posX[slotSprites[index]] + 34f*RenderContext.scale);
		SpritePool.posY[gemSpriteIds[index]] = Math.round(SpritePool.posY[slotSprites[index]] + 32f*RenderContext.scale);
		
		// Uploads only after both labels are drawn, so the texture holds the finished text.
		gemSprites[index].uploadTexture();
	}
	
	public void layout(float x, float y, boolean addSlot, float scale)
	{
		
		// first count how many sprites have remaining count
		int count = 0;
		for(int i=0; i < 7; i++)
		{
			SpritePool.visible[slotSprites[i]] = (maxPerGem[i] - placed[i]) > 0; // show if there are some left to place
			count = (SpritePool.visible[slotSprites[i]]) ? count + 1 : count; // add if visible (and number left to draw)
		}
		
		// ensure slot sprite is positions within the screen
		float w = SpritePool.getWidth(slotSprites[0]);
		// Row pitch is the slot height minus 4 scaled pixels, so adjacent slots overlap slightly.
		float h = Math.round(SpritePool.getHeight(slotSprites[0]) - 4f * RenderContext.scale);
		
		float invRemain = RenderContext.screenHeight - count * h - y;
		// Shifts the stack up by its overflow: with screen height 720, 5 rows of 100 and y 300,
		// invRemain is -80, so y becomes 220.
		if(invRemain < 0) y = y + invRemain;
		
		// Flips the tray to the left of x when a slot would pass the right edge.
		if(x+w > RenderContext.screenWidth && count > 0) x = x - w;
		
		// add slot
		SpritePool.posX[slotSprites[7]] = Math.round(x - SpritePool.width[slotSprites[7]]);
		SpritePool.posY[slotSprites[7]] = y;
		SpritePool.visible[slotSprites[7]] = addSlot;
		
		count = 0; // reset so we can increment again as we add to list
		
		for(int i=0; i < 7; i++)
		{
			if(!SpritePool.visible[slotSprites[i]]) continue; // none remain
			
			int id = slotSprites[i];
			int gemId = gemSprites[i].getSpriteId();
			// Visible slots stack without gaps, so a gem with none left leaves no hole.
			float _y = count * h + y;
			
			SpritePool.posX[id] = x;
			SpritePool.posY[id] = _y;
			
			// The label canvas goes at a scaled 60,15 offset inside the slot.
			SpritePool.posX[gemId] = Math.round(60 * RenderContext.scale + x);
			SpritePool.posY[gemId] = Math.round(_y + 15 * RenderContext.scale);
			
			drawSlot(i);
			
			SpritePool.alpha[slotSprites[i]] = 1;
			
			count++;
		}
		
		pendingCount = count;
	}
	
	public void hideSlots()
	{
		for(int i=0; i < 7; i++)
		{
			// Same test as the visibility set in layout, so exhausted gems are skipped.
			if((maxPerGem[i] - placed[i]) <= 0) continue;
			
			SpritePool.draw(slotSprites[i]);
			SpritePool.draw(gemSpriteIds[i]);
			gemSprites[i].flush();
		}
		
		SpritePool.draw(slotSprites[7]);
	}
	
	// returns level that was hit by touch
	public int hitSlot(float x, float y)
	{
		// first fade out all others slots
		for(int i=0; i < 7; i++) SpritePool.alpha[slotSprites[i]] = 0.75f;
		
		// All seven gem slots were just dimmed to 0.75 (the add slot is not); the first visible
		// slot containing the point, tested from 0 to 7, is brightened, saved in hoverIndex and
		// returned.
		for(int i=0; i < 7 + 1; i++) // include add slot
		{
			if(SpritePool.visible[slotSprites[i]])
			{
				if(SpritePool.containsPoint(slotSprites[i], x, y))
				{
					SpritePool.alpha[slotSprites[i]] = 1;
					
					return (hoverIndex = i);
				}
			}
		}
		
		// On a miss, hoverIndex keeps its previous value.
		return -1;
	}
	
	/**	after a gem tray level slot has been selected to place a gem, find out which gem level is hit 
	 * */
	public int hitSelected(float x, float y)
	{
		int hit = -1;
		
		// Only the slot chosen by hitSlot counts; leaving it dims the slot but keeps hoverIndex,
		// so moving back onto it hits again.
		if(hoverIndex != -1)
		{
			if(SpritePool.containsPoint(slotSprites[hoverIndex], x, y)) hit = hoverIndex;
			else SpritePool.alpha[slotSprites[hoverIndex]] = 0.75f;
		}
		
		return hit;
	}
}
