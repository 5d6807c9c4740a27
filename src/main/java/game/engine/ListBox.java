/*
 * Scrolling list that shows many rows of data through a small ring of reused sprite slots. Columns
 * come first, as template images (addImage) and text views (addTextView). Then refresh() sizes the
 * per-row storage, addItem adds rows, setViewport sets the box, and layout() builds the slots
 * using the height of image 0 as the row height. Scrolling maps the top row firstIndex to slot
 * ringStart and repaints only rows that newly come into view. Touch hits and scroll stops are
 * reported through the public event fields.
 */
package game.engine;

import android.util.Log;

public class ListBox
{
	public int left;
	public int top;

	public boolean touchActive;
	/**
	 * eventType holds the touch type (1 to 3) of a hit, or 1000 when an auto-scroll snap ends;
	 * eventNodeId is the row, and hitType is 0 for an image column or 1 for a text column.
	 */
	public int eventType;
	public int eventNodeId;
	public int hitType;
	public int hitColumn;
	public int hitOffsetX;
	public int hitOffsetY;

	/**
	 * Maps a row index to its storage row in cellData and cellTexts; addItem stores the index
	 * itself.
	 */
	private int itemIds[];
	/**
	 * Four ints per cell at (cellCount * row + cell) * 4: ARGB color, visible flag (1 shows),
	 * frame, layer; image cells come first, then text cells.
	 */
	private int cellData[];
	private String cellTexts[];

	private int itemCount;

	private int itemWidth;
	private int itemHeight;

	Scroller scroller;

	private TextRenderer textViews[];
	/**
	 * Four ints per text column: canvas left, top, width and height relative to the row, already
	 * scaled; together with textViews this allows at most 16 text columns.
	 */
	private int textBounds[];
	private int textCount;

	private int imageIds[];
	private int imageCount;

	private int cellCount;
	private int viewHeight;
	private boolean circular;
	private boolean autoScroll;
	private int snapOffset;

	private float originY;
	private int visibleCount;
	/**
	 * One canvas per slot and text column at textCount * slot + column; cellIds likewise holds one
	 * sprite per slot and image column at imageCount * slot + column.
	 */
	private OffscreenCanvas cells[];
	private int cellIds[];
	/**
	 * The slot that shows the n-th screen row is (ringStart + n) % visibleCount; pixelOffset is
	 * zero or negative, the part of the top row scrolled above top.
	 */
	private int firstIndex;
	private float scrollPos;
	private int pixelOffset;
	private int ringStart;
	private boolean snapping;
	private float savedVelocity;

	public ListBox()
	{
		itemIds = new int[64];
		cellData = null;
		cellTexts = null;

		itemCount = 0;
		itemWidth = 0;
		itemHeight = 0;

		scroller = new Scroller();

		textViews = new TextRenderer[16];
		textBounds = new int[64];
		textCount = 0;


		imageIds = new int[16];
		imageCount = 0;

		cellCount = 0;

		top = left = 0;
		viewHeight = 0;
		circular = false;
		autoScroll = false;
		snapOffset = 0;

		originY = 0;
		visibleCount = 0;
		cells = null;
		cellIds = null;
		firstIndex = 0;
		scrollPos = 0;
		pixelOffset = 0;
		ringStart = 0;
		snapping = false;
		savedVelocity = 0;

		touchActive = false;
		eventType = 0;
		eventNodeId = 0;
		hitType = 0;
		hitColumn = 0;
		hitOffsetX = 0;
		hitOffsetY = 0;

		for(int i = 0; i < imageIds.length; ++i)
		{
			imageIds[i] = -1;
		}

		scroller.setMaxSpeed(900.0F);
	}

	public void setCircular(boolean paramBoolean)
	{
		scroller.setUnbounded(paramBoolean);
		circular = paramBoolean;
	}

	public void setAutoScroll(boolean paramBoolean, int paramInt)
	{
		autoScroll = paramBoolean;
		snapOffset = paramInt;
	}

	public void setMaxSpeed(float paramFloat)
	{
		scroller.setMaxSpeed(paramFloat);
	}

	public void setOriginY(float paramFloat)
	{
		originY = paramFloat;
	}

	/**
	 * Needs layout() to have run, since cellIds is null before it. Frees every slot sprite and
	 * canvas and drops all rows, but keeps the column templates.
	 */
	public void clearCells()
	{
		for(int i = 0; i < cellIds.length; ++i)
		{
			SpritePool.free(cellIds[i]);
		}
		for(int j = 0; j < visibleCount; ++j)
			for (int k = 0; k < textCount; ++k)
			{
				int m = k + j * textCount;
				cells[m].release();
				cells[m] = null;
			}
		cellIds = null;
		itemCount = 0;
	}

	public void dispose()
	{
		clearCells();
		for(int i = 0; i < imageCount; ++i)
		{
			SpritePool.free(imageIds[i]);
		}

		clearViews();
		cellData = null;
		cellTexts = null;
	}

	/**
	 * Needs refresh() after all columns were added, because initItem writes into cellData. When
	 * itemIds is full, storage grows by 64 rows. The new row gets white cells that are visible on
	 * frame 0 and layer 0, plus placeholder texts.
	 */
	public int addItem()
	{
		int i = itemCount++;
		if (itemCount > itemIds.length)
			growCapacity();
		itemIds[i] = i;
		initItem(i);

		return i;
	}

	/**
	 * Stores text column paramInt2 of row paramInt1 and redraws only a row that is on screen; for
	 * circular lists, refreshItem itself rejects rows out of view.
	 */
	public void setText(int paramInt1, int paramInt2, String paramString)
	{
		this.cellTexts[paramInt2 + this.itemIds[paramInt1] * this.textCount] = paramString;

		if ((!this.circular) && (paramInt1 >= this.firstIndex)
				&& (paramInt1 < this.firstIndex + this.visibleCount))
		{
			refreshItem(paramInt1, true);
			return;
		}

		if (this.circular)
			refreshItem(paramInt1, true);
	}

	/**
	 * Sets one field (0 color, 1 visible, 2 frame, 3 layer) of a cell. The refresh skips text
	 * redrawing, so a new text color shows only at the row's next text refresh.
	 */
	private void putCell(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		this.cellData[(this.cellCount * this.itemIds[paramInt1] + paramInt2) * 4 + paramInt3] = paramInt4;

		if ((!this.circular) && (paramInt1 >= this.firstIndex)
				&& (paramInt1 < this.firstIndex + this.visibleCount))
		{
			refreshItem(paramInt1, false);
			return;
		}

		if (this.circular)
			refreshItem(paramInt1, false);
	}

	public void setCell(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		putCell(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	public void setRowCell(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		// Column numbers here address the text cells, which follow a row's imageCount image cells.
		putCell(paramInt1, this.imageCount + paramInt2, paramInt3, paramInt4);
	}

	public void clearViews()
	{
		for (int i = 0; i < this.imageIds.length; ++i)
		{
			SpritePool.free(this.imageIds[i]);
			this.imageIds[i] = -1;
		}

		for (int j = 0; j < this.textViews.length; ++j)
		{
			this.textViews[j] = null;
		}

		this.textCount = 0;
		this.imageCount = 0;
	}

	public void refresh()
	{
		allocateCells();
	}

	public int addTextView(String paramString, float paramFloat1, int paramInt1, int paramInt2,
			int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7,
			float paramFloat2)
	{
		// All sizes and offsets except paramInt5 and paramInt6 are multiplied by
		// RenderContext.scale first.
		paramFloat1 *= RenderContext.scale;
		paramInt1 = (int) (paramInt1 * RenderContext.scale);
		paramInt2 = (int) (paramInt2 * RenderContext.scale);
		paramInt3 = (int)(paramInt3 * RenderContext.scale);
		paramInt4 = (int)(paramInt4 * RenderContext.scale);
		paramInt7 = (int)(paramInt7 * RenderContext.scale);
		paramFloat2 *= RenderContext.scale;

		int i = this.textCount;

		this.textViews[i] = new TextRenderer();
		this.textViews[i].loadTypeface(paramString, game.mythdefense.GameController.activity.getAssets());
		this.textViews[i].offsetX2 = paramInt1;
		this.textViews[i].offsetY2 = paramInt2;
		this.textViews[i].setShadow(paramInt6, paramInt7, paramFloat2);
		this.textViews[i].setTextSize(paramFloat1);
		this.textViews[i].setAlignment(paramInt5);

		// The canvas box starts at the position minus paramInt7, moved further by a negative
		// paramFloat2, with its top 0.75 text sizes above; alignment 1 centers it on the width and
		// 2 right-aligns it. At scale 1 with text size 20, position (10, 30), width 100, paramInt7
		// 2, paramFloat2 0 and alignment 1: l = 8 - 50 = -42 and k = 28 - 15 = 13, so the text
		// draws at (52, 17) in its canvas.
		int l = paramInt1 - paramInt7;
		int j = paramInt2 - paramInt7;
		if (paramFloat2 < 0.0F)
		{
			l = (int) (l + paramFloat2);
			j = (int) (j + paramFloat2);
		}

		int k = (int) (j - 0.75F * paramFloat1);

		switch (paramInt5) {
		case 1:
			l -= paramInt3 / 2;
			break;
		case 2:
			l -= paramInt3;
			break;
		default:
			break;
		}
		
		this.textViews[i].offsetX2 -= l;
		this.textViews[i].offsetY2 -= k;
		this.textBounds[i * 4 + 0] = l;
		this.textBounds[i * 4 + 1] = k;
		this.textBounds[i * 4 + 2] = paramInt3;
		this.textBounds[i * 4 + 3] = paramInt4;

		this.textCount += 1;
		this.cellCount = (this.textCount + this.imageCount);

		return i;
	}

	public TextRenderer getTextView(int paramInt)
	{
		if (paramInt < this.textCount)
		{
			return this.textViews[paramInt];
		}

		return null;
	}

	public int addImage(int paramInt)
	{
		this.imageIds[this.imageCount] = SpritePool.copy(paramInt);
		int j = this.imageCount;
		this.imageCount += 1;
		this.cellCount = (this.textCount + this.imageCount);

		return j;
	}

	/**
	 * paramInt2 acts as the bottom edge in screen coordinates: the visible height is viewHeight -
	 * top, and touches below it are ignored.
	 */
	public void setViewport(int paramInt1, int paramInt2)
	{
		this.top = paramInt1;
		this.viewHeight = paramInt2;
	}

	public int getViewHeight()
	{
		return this.viewHeight;
	}

	public void layout()
	{
		this.itemHeight = ((int) SpritePool.getHeight(this.imageIds[0]));
		this.itemWidth = ((int) SpritePool.getWidth(this.imageIds[0]));
		// Two extra slots cover the partly shown rows at both ends: with top 100, viewHeight 500
		// and rows 80 high, 2 + 400 / 80 = 7 slots.
		this.visibleCount = (2 + (this.viewHeight - this.top) / this.itemHeight);
		this.cells = new OffscreenCanvas[this.visibleCount * this.textCount];
		this.cellIds = new int[this.visibleCount * this.imageCount];

		for (int i = 0; i < this.visibleCount; ++i)
		{
			createItems(i);
			refreshItem(i, true);
		}

		layoutItems();

		if (!this.circular)
		{
			this.scroller.setBounds(0.0F, this.itemHeight * this.itemCount + (this.top - this.viewHeight));
		}
		else
		{
			this.scroller.setBounds(1000000.0F, 1000000.0F);
		}
	}
	
	/**
	 * Creates the sprites and canvases of slot paramInt.
	 */
	private void createItems(int paramInt)
	{
		int j = paramInt;

		if (j < 0) 
			return;

		for (int i = 0; i < this.imageCount; ++i)
		{
			this.cellIds[(i + j * this.imageCount)] = SpritePool
					.copy(this.imageIds[i]);
		}

		for (int i = 0; i < this.textCount; ++i)
		{
			this.cells[(i + j * this.textCount)] = new OffscreenCanvas();
			this.cells[(i + j * this.textCount)].resize(
					this.textBounds[(i * 4 + 2)], this.textBounds[(i * 4 + 3)], true,
					1.0F);
		}
	}

	/**
	 * Places the slot of screen row n at n row heights below top, shifted by pixelOffset; images
	 * keep their template offsets and text canvases their textBounds offsets.
	 */
	private void layoutItems()
	{
		int j = (int) SpritePool.getHeight(this.imageIds[0]);
		for (int i = 0; i < this.visibleCount; ++i)
		{
			int k = (this.ringStart + i) % this.visibleCount;
			for (int m = 0; m < this.imageCount; ++m)
			{
				int n = this.cellIds[(m + k * this.imageCount)];
				SpritePool.posX[n] = (SpritePool.posX[this.imageIds[m]] + this.left);
				SpritePool.posY[n] = (SpritePool.posY[this.imageIds[m]]
						+ j * i + this.top + this.pixelOffset);
				SpritePool.updateVertices(n);
			}
			for (int m = 0; m < this.textCount; ++m)
			{
				int n = m + this.textCount * k;
				int i1 = this.cells[n].getSpriteId();
				SpritePool.posX[i1] = (this.textBounds[(m * 4 + 0)] + this.left);
				SpritePool.posY[i1] = (this.textBounds[(m * 4 + 1)] + this.top + j
						* i + this.pixelOffset);
				SpritePool.updateVertices(i1);
			}
		}
	}

	private void refreshItem(int paramInt, boolean refreshText)
	{
		if (paramInt >= this.itemCount)
			return;

		int k = this.itemIds[paramInt];
		// j is the row's distance from firstIndex, wrapped in circular lists: with 10 rows,
		// firstIndex 8 and row 1, j = ((-7 % 10) + 10) % 10 = 3.
		int j = paramInt - this.firstIndex;

		if (this.circular)
		{
			j = (j % this.itemCount + this.itemCount) % this.itemCount;
		}

		if ((j < 0) || (j >= this.visibleCount)) 
			return;

		// Ring slot that currently shows this item
		int slot = (j + this.ringStart) % this.visibleCount;

		// Image cells only set sprite state, while text cells need a redraw and a texture upload,
		// which refreshText lets callers skip.
		for (int i = 0; i < this.imageCount; ++i)
		{
			int m = this.cellIds[(i + slot * this.imageCount)];
			int n = (i + this.cellCount * k) * 4;

			SpritePool.setColorArgb(m, this.cellData[(n + 0)]);
			SpritePool.setFrame(m, this.cellData[(n + 2)]);
			SpritePool.visible[m] = (this.cellData[(n + 1)] == 1);
			SpritePool.layer[m] = this.cellData[(n + 3)];
		}

		if(!refreshText)
			return;

		for (int i = 0; i < this.textCount; ++i)
		{
			int m = i + this.textCount * slot;
			int n = (i + this.cellCount * k + this.imageCount) * 4;

			this.textViews[i].setDefaultColor(this.cellData[(n + 0)]);
			this.textViews[i].setMaxWidth(this.textBounds[(i * 4 + 2)]);
			// The text views are shared by all slots, so each one is pointed at this slot's canvas
			// before drawing.
			this.textViews[i].setTarget(this.cells[m]);
			this.textViews[i].setText(this.cellTexts[(i + this.textCount * paramInt)]);

			this.cells[m].clearCanvas();
			this.textViews[i].draw();
			this.cells[m].uploadTexture();
		}
	}

	public void onTouchEvent(int eventType, float x, float y)
	{
		if ((x >= this.left) && (x <= this.left + this.itemWidth) && (y >= this.top)
				&& (y <= this.viewHeight))
		{
			this.scroller.onTouch(eventType, x, y);
		}

		this.touchActive = false;
		this.eventType = 0;

		// Only types 1, 2 and 3 are hit-tested; any other type leaves touchActive false and
		// eventType 0.
		switch (eventType)
		{
		case 1:
		case 2:
		case 3:
			break;
		default:
			this.touchActive = false;
			return;
		}
		this.touchActive = true;

		if ((x < this.left) || (x > this.left + this.itemWidth)
				|| (y < this.top) || (y > this.viewHeight))
		{
			this.touchActive = false;
			return;
		}

		int sprite = -1;

		
		for (int j = 0; j < this.visibleCount; ++j)
		{
			int k = j + this.firstIndex;
			if (this.circular)
			{
				k %= this.itemCount;
			}

			if (k >= this.itemCount)
				break;

			 int i1 = (j + this.ringStart) % this.visibleCount;

			// Image column 0 is skipped. A later match overwrites an earlier one, so a text column
			// under the point wins over an image column in the same row.
			for (int m = 1; m < this.imageCount; ++m)
			{
				int n = this.cellIds[(m + i1 * this.imageCount)];
				if (SpritePool.containsPoint(n, x, y))
				{
					this.hitType = 0;
					this.hitColumn = m;
					sprite = n;
				}
			}

			for (int m = 0; m < this.textCount; ++m)
			{
				int n = m + this.textCount * i1;
				int i2 = this.cells[n].getSpriteId();
				if (!SpritePool.containsPoint(i2, x, y))
					continue;
				this.hitType = 1;
				this.hitColumn = m;
				sprite = i2;
			}

			if (sprite != -1)
			{
				// Wrapped, so in circular lists this stays below itemCount.
				this.eventNodeId = k;
				break;
			}

		}

		if (sprite !=  -1)
		{
			this.eventType = eventType;
			this.hitOffsetX = ((int) (x - SpritePool.posX[sprite]));
			this.hitOffsetY = ((int) (y - SpritePool.posY[sprite]));
		}
	}

	public void updateScroll(float paramFloat) {
		float f1 = scroller.deltaY;
		scroller.update(paramFloat);

		// True when the scroller stopped this frame after moving and no snap is running, so the
		// stop is reported once.
		boolean j = (scroller.deltaY == 0.0F)
				&& ((f1 != 0.0F) && (snapping == false));

		if ((scroller.deltaY != 0.0F) || ((autoScroll) && (snapping))) {
			float f2 = scroller.posY;

			if (autoScroll) {
				snapping = true;
				float f3 = 42.0F * RenderContext.scale;

				// Once the fling slows down, ease towards the nearest item boundary
				if (scroller.getSpeed() < f3) {
					// The remaining direction is kept in savedVelocity and the fling is stopped,
					// so later frames only steer toward the snap target.
					if (scroller.getDirY() != 0.0F) {
						savedVelocity = scroller.getDirY();
						scroller.stopFling();
					}

					int k = f2 < 0.0F ? -1 : 1;

					// For positive positions, l rounds posY - snapOffset down to a row boundary
					// after adding 7/8 of a row when moving forward or 3/8 when moving back. With
					// rows 80 high, snapOffset 0 and posY 110, forward gives (70 + 110) / 80 * 80
					// = 160 and back gives (30 + 110) / 80 * 80 = 80.
					int nextOffset = (k * 2 + 5) * itemHeight / 8;
					int prevOffset = (5 - k * 2) * itemHeight / 8;
					int l = (int) (k * (savedVelocity < 0.0F ? prevOffset
							: nextOffset) + (f2 - snapOffset))
							/ itemHeight * itemHeight + snapOffset;

					float f6 = l - f2;
					// Each frame closes five times the gap per second of paramFloat; within 3
					// scaled pixels, or once past the target, it lands exactly and ends the snap.
					f2 += 5.0F * f6 * paramFloat;

					if ((Math.abs(f6) < 3.0F * RenderContext.scale)
							|| ((scroller.posY < l) && (f2 >= l))
							|| ((scroller.posY > l) && (f2 <= l))) {
						f2 = l;
						snapping = false;
						savedVelocity = 0.0F;
						j = true;
					}

					scroller.posY = f2;
				}
			}

			scrollTo(f2);

			if (j) {
				touchActive = true;
				eventType = 1000;
				// Reports the row under (left + 3, top + originY), or -1 when no row is there.
				eventNodeId = itemAt(left + 3, originY + top);
				Log.i("ListBox", "EVENT_AUTOSCROLL_STOP, eventNod\u0435Id = "
						+ eventNodeId);
			}
		}

		scroller.beginDrag();
	}

	/**
	 * Hit-tests only image column 0 of each visible slot and returns the first matching row or -1;
	 * in non-circular lists it stops at the first slot past the last row.
	 */
	private int itemAt(float paramFloat1, float paramFloat2) {
		for (int i = 0; i < this.visibleCount; ++i) {
			int j = i + this.firstIndex;
			if (this.circular) {
				j %= this.itemCount;
			}

			if (j >= this.itemCount) {
				return -1;
			}

			int k = (i + this.ringStart) % this.visibleCount;

			int m = this.cellIds[(k * this.imageCount)];
			if (SpritePool.containsPoint(m, paramFloat1, paramFloat2)) {
				return j;
			}
		}

		return -1;
	}

	public void onItemSelected() {
	}

	/**
	 * Draws each visible slot in screen-row order, images before text canvases; a non-circular
	 * list stops at the first screen row past its last item.
	 */
	public void releaseItems() {
		for (int i = 0; i < this.visibleCount; ++i) {
			if ((!this.circular) && (this.firstIndex + i >= this.itemCount)) {
				return;
			}
			int m = (i + this.ringStart) % this.visibleCount;

			int j = 0;
			for (int k = 0; j < this.imageCount; ++k) {
				int n = this.cellIds[(k + m * this.imageCount)];
				SpritePool.draw(n);
				++j;
			}

			j = 0;
			for (int k = 0; j < this.textCount; ++k) {
				int n = k + this.textCount * m;
				SpritePool.draw(this.cells[n].getSpriteId());
				++j;
			}
		}
	}

	private void allocateCells() {
		this.cellData = new int[this.itemIds.length * 4 * this.cellCount];
		this.cellTexts = new String[this.itemIds.length * this.textCount];
	}

	/**
	 * Adds room for 64 more rows in all three arrays: four ints per cell and one string per text
	 * column for each row.
	 */
	private void growCapacity() {
		this.itemIds = ArrayUtils.growArray(this.itemIds, 64);
		this.cellData = ArrayUtils.growArray(this.cellData, 256 * this.cellCount);
		this.cellTexts = ArrayUtils.growStrings(this.cellTexts, 64 * this.textCount);
	}

	private void initItem(int paramInt)
	{
		for (int i = 0; i < this.cellCount; ++i)
		{
			int j = (i + this.cellCount * this.itemIds[paramInt]) * 4;

			// -1 as ARGB is opaque white.
			this.cellData[(j + 0)] = -1;
			this.cellData[(j + 2)] = 0;
			this.cellData[(j + 1)] = 1;
			this.cellData[(j + 3)] = 0;
		}

		for (int i = 0; i < this.textCount; ++i)
		{
			int j = i + this.textCount * this.itemIds[paramInt];

			this.cellTexts[j] = ("Itemtxt " + paramInt + "#" + i);
		}
	}

	public void scrollTo(float paramFloat)
	{
		this.scrollPos = paramFloat;
		scrollBy(0.0F);
	}

	public void scrollBy(float paramFloat)
	{
		this.scrollPos += paramFloat;
		int scrollItemsCount = this.itemHeight * this.itemCount;

		if (this.circular)
		{
			// Circular lists wrap the position into [0, content height): with 10 rows 80 high, -50
			// becomes 750, and position 130 then gives firstIndex 1 and pixelOffset -50.
			this.scrollPos = (this.scrollPos % scrollItemsCount + scrollItemsCount) % scrollItemsCount;
		}
		else
		{
			if (this.scrollPos < 0.0F)
			{
				this.scrollPos = 0.0F;
			}

			// When the items are shorter than the viewport, this limit is held at zero.
			int i = Math.max(0, scrollItemsCount - (this.viewHeight - this.top));

			if (this.scrollPos > i)
			{
				this.scrollPos = i;
			}
		}

		int j = (int) this.scrollPos / this.itemHeight;
		this.pixelOffset = (-((int)this.scrollPos % this.itemHeight));

		if (j == this.firstIndex)
		{
			layoutItems();
			return;
		}

		// Moving up shifts ringStart back by the row change, so kept slots stay put and only the k
		// rows new at the top are redrawn; a jump of visibleCount rows or more resets the ring and
		// redraws every slot.
		if (this.firstIndex > j)
		{
			int k = this.firstIndex - j;
			this.firstIndex = j;
			if (k < this.visibleCount)
			{
				this.ringStart = ((this.ringStart + this.visibleCount - k) % this.visibleCount);
			}
			else
			{
				k = this.visibleCount;
				this.ringStart = 0;
			}

			for (int i = 0; i < k; ++i)
			{
				if (this.firstIndex + i < this.itemCount)
					refreshItem(this.firstIndex + i, true);
			}
		}
		else
		{
			int k = j - this.firstIndex;
			this.firstIndex = j;
			if (k < this.visibleCount)
			{
				// Moving down advances ringStart: with 7 slots, ringStart 5 and a step of 3, it
				// becomes 1, and the last 3 screen rows are redrawn.
				this.ringStart = ((this.ringStart + k) % this.visibleCount);
			}
			else
			{
				k = this.visibleCount;
				this.ringStart = 0;
			}

			int i = this.visibleCount - k;

			if (!this.circular)
			{
				for (j = i; j < this.visibleCount; ++j)
				{
					if (this.firstIndex + j < this.itemCount)
						refreshItem(this.firstIndex + j, true);
				}

			}
			else
				for (j = i; j < this.visibleCount; ++j)
					refreshItem((this.firstIndex + j) % this.itemCount, true);
		}

		layoutItems();
	}
}
