/*
 * Draws an eleven-page information screen: a picture or scrollable area on the left, and a text
 * panel designWidth design units wide on the right. It also turns touches into page changes and
 * detail panels. onCreate must run first: it creates the border tile sprites, centers each build
 * group, lays out the map slots three per row, sets the scroller bounds and shows page 0 through
 * refreshPanel. Each frame, runCommands calls resetEvents, which draws the tiles, draws the
 * current page through drawBuildMenu and drawPanelButtons, and re-places the three buttons.
 * handleEvent changes currentMode, feeds the scroller, and calls refreshPanel, showTowerDetails or
 * showUpgradePanel, which set the positions, texts and visible flags the next frame uses; hitArea,
 * scrollOffset and panelOffsetY are shared by drawing and hit testing.
 */
package game.mythdefense;

import app.input.InputEvent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import game.engine.EngineUtils;
import game.engine.ListItem;
import game.engine.OffscreenCanvas;
import game.engine.RenderContext;
import game.engine.Scroller;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class GameScreen extends SpriteLayer {
    /**
     * Sprite ids of the tiled background and border pieces, created in onCreate and freed in
     * unload; they are null outside that span, so resetEvents needs onCreate to have run.
     */
    private int[] spriteIdsA = null;
    private int[] spriteIdsB = null;
    private int[] spriteIdsC = null;
    private int[] spriteIdsD = null;
    private int[] spriteIdsE = null;
    private int[] spriteIdsF = null;
    private int[] spriteIdsG = null;
    /**
     * Scale of the page 10 picture, copied from its fit in refreshPanel; drawBuildMenu multiplies
     * upgradeOffsets by it so the markers follow the picture's size.
     */
    private float uiScale = 1.0F;
    /**
     * Page index 0 to MODE_COUNT - 1, changed only by the type 10 events in handleEvent and reset
     * to 0 in onCreate.
     */
    private int currentMode = 0;
    /**
     * Scratch rectangle reused by every hit test; each test overwrites all four edges before it
     * reads the rectangle.
     */
    private Rect hitArea = new Rect();
    private static int lastIndex = -1;
    private OffscreenCanvas overlay = new OffscreenCanvas();
    private static int pendingIndexA = -1;
    private static int pendingIndexB = -1;
    private static int pendingIndexC = -1;
    private Paint paint = new Paint();
    /**
     * Page numbers held in currentMode; MODE_COUNT is the page total and matches the length of
     * modeSlotIndex.
     */
    private static int MODE_NONE = 0;
    private static int MODE_BUILD_FIRST = 1;
    private static int MODE_BUILD_SECOND = 2;
    private static int MODE_BUILD_THIRD = 3;
    private static int MODE_FOUR = 4;
    private static int MODE_MAP = 5;
    private static int MODE_SIX = 6;
    private static int MODE_SEVEN = 7;
    private static int MODE_EIGHT = 8;
    private static int MODE_NINE = 9;
    private static int MODE_UPGRADE = 10;
    private static int MODE_COUNT = 11;
    private Scroller scroller = new Scroller();
    /**
     * Vertical scroll of the map page in pixels, taken from scroller.posY; drawing shifts the
     * content up by it, and findUpgradeSlot shifts its hit boxes by the same amount.
     */
    private int scrollOffset = 0;
    private float scrollVelocity = 0.0F;
    /**
     * Scroll limit set in onCreate from the number of slot rows; 0 when all rows fit.
     */
    private int maxScroll = 0;
    /**
     * Y of the last press on the map page, compared on release to tell a tap from a drag.
     */
    private int touchStartY = 0;
    public boolean needsRedraw = false;
    /**
     * Vertical shift added to every panel row position; refreshPanel also takes twice this value
     * off the picture's fit height.
     */
    private int panelOffsetY = 0;
    /**
     * Width taken off the picture box in refreshPanel before fitting.
     */
    private int upgradeOffsetX = 0;
    /**
     * Panel width in design units. A position written as screenWidth - (designWidth - n) * scale
     * lies n units into the panel; at scale 2 on a 1280 wide screen the panel starts at 718, and n
     * = 142 gives 1002.
     */
    private static int designWidth = 281;
    /**
     * Sprite slot of each page's main picture, indexed by currentMode; -1 means the page has no
     * picture and none of texts 0 to 2, which is the case for pages 1, 2, 3 and 5.
     */
    private static int[] modeSlotIndex = new int[]{17, -1, -1, -1, 18, -1, 20, 16, 19, 15, 72};
    /**
     * Three string ids per page, at currentMode * 3, for rasterTexts 0, 1 and 2; -1 in the third
     * place means no extra text. For example, page 4 reads entries 12, 13 and 14, giving 238, 239
     * and 240.
     */
    private static int[] subItemIds = new int[]{232, 233, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 238, 239, 240, -1, -1, -1, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, -1, 252, 253, -1};
    /**
     * Eighteen x,y pairs in picture pixels, added to sprite 72's position after scaling by
     * uiScale.
     */
    private static final int[] upgradeOffsets = new int[]{433, 220, 356, 190, 272, 231, 204, 224, 211, 160, 135, 180, 114, 233, 35, 221, 46, 175, 39, 119, 103, 55, 184, 42, 241, 58, 310, 89, 381, 38, 384, 103, 448, 60, 462, 133};
    /**
     * Maps child index 0 to 21 to sprite slot 41 to 62; build group entries and addEvent results
     * use the child index, not the slot.
     */
    private static final int[] childIds = new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * Child index, x, y triples in design units, used as build group 2; for example, child 20 sits
     * at (89, 332).
     */
    private static final int[] buildSlotsA = new int[]{20, 89, 332, 19, 89, 206, 18, 225, 81, 17, 89, 80};
    /**
     * Child index, x, y triples used as build group 1.
     */
    private static final int[] buildSlotsB = new int[]{16, 281, 71, 13, 24, 319, 12, 109, 319, 11, 68, 207, 10, 152, 71, 9, 194, 319, 8, 280, 319, 7, 236, 207, 21, 194, 430};
    private static final int[] buildGroupA;
    private static final int[] buildGroupB;
    private static final int[] buildGroupC;
    private static final int[] buildGroupD;
    /**
     * Child layouts for the three build pages; pages 1, 2 and 3 use entries 0, 1 and 2.
     */
    private static final int[][] buildGroups;
    /**
     * Connector layouts for the same three pages, as x, y, angle triples drawn with sprite 68.
     */
    private static final int[][] buildCoords;
    /**
     * Map slot numbers 0 to 14, used both as sprite slots and as the data row passed to
     * showUpgradePanel.
     */
    private static final int[] slotIds;
    /**
     * Per-group x,y pixel offsets filled in onCreate so each group's bounding box is centered in
     * the left area; null until then.
     */
    private static int[] groupOffsets;

    /**
     * Delegates to handleEvent, whose every path returns false.
     */
    @Override
    public boolean onEvent(InputEvent event) {
        return this.handleEvent(event);
    }

    /**
     * The branches are independent ifs, so one event can trigger several of them; type and
     * pointerId codes are compared as they arrive.
     */
    public boolean handleEvent(InputEvent event) {
        // Type 8 from pointer 4 plays the press sound and shows inventory view 1.
        if (event.type == 8 && event.pointerId == 4) {
            SpellQueue.instance.playEffect(R.raw.btn_press);
            GameController.inventory.show(1);
        }

        // Type 12 from pointer 1 advances the game one tick and refreshes the display; from
        // pointer 0 it clears the pending map type before moving the state to 1.
        if (event.type == 12 && event.pointerId == 1) {
            GameController.tickGame();
            EngineUtils.refreshDisplay();
        }

        if (event.type == 12 && event.pointerId == 0) {
            MapSelection.pendingMapType = -1;
            GameController.state.transitionTo((byte)1);
        }

        if (event.type == 12 && event.pointerId == 2) {
        }

        // On type 2, the bottom 125 * scale pixels of the panel are tested against fixed x ranges,
        // which match the positions resetEvents gives buttons 1 and 2.
        if (event.type == 2) {
            // Button 2 takes x beyond screenWidth - 73 * scale; at scale 2 on a 1280 wide screen
            // that is x > 1134.
            if ((float)event.x > (float)RenderContext.screenWidth - (float)(designWidth - 208) * RenderContext.scale && (float)event.y > (float)RenderContext.screenHeight - 125.0F * RenderContext.scale) {
                ((ListItem)buttons[2]).press();
            }

            // Button 1 spans 256 to 169 design units in from the right edge; at scale 2 and width
            // 1280 that is 768 < x < 942.
            if ((float)event.x > (float)RenderContext.screenWidth - (float)(designWidth - 25) * RenderContext.scale && (float)event.x < (float)RenderContext.screenWidth - (float)(designWidth - 112) * RenderContext.scale && (float)event.y > (float)RenderContext.screenHeight - 125.0F * RenderContext.scale) {
                ((ListItem)buttons[1]).press();
            }
        }

        if (event.type == 1) {
            int slot;
            // On a build page a press is hit-tested against that page's children; addEvent returns
            // the child index or -1.
            if (this.currentMode == MODE_BUILD_FIRST || this.currentMode == MODE_BUILD_SECOND || this.currentMode == MODE_BUILD_THIRD) {
                slot = this.addEvent(event.x, event.y);
                if (slot != -1) {
                    SpellQueue.instance.playEffect(R.raw.btn_press);
                    this.showTowerDetails(slot);
                }
            }

            if (this.currentMode == MODE_MAP) {
                this.touchStartY = event.y;
            }
        }

        // On the map page every event type reaches the scroller, but only inside the left area:
        // left and top at 11 * scale, width screenWidth - 292 * scale, height screenHeight - 22 *
        // scale. refreshPanel and onCreate use the same area formula.
        if (this.currentMode == MODE_MAP) {
            int mapHeight = (int)((float)RenderContext.screenWidth - (float)(designWidth + 11) * RenderContext.scale);
            int mapWidth = (int)((float)RenderContext.screenHeight - (float)11 * RenderContext.scale * 2.0F);
            this.hitArea.left = (int)((float)11 * RenderContext.scale);
            this.hitArea.right = (int)((float)11 * RenderContext.scale + (float)mapHeight);
            this.hitArea.top = (int)((float)11 * RenderContext.scale);
            this.hitArea.bottom = mapWidth + (int)((float)11 * RenderContext.scale);
            if (this.hitArea.contains(event.x, event.y)) {
                this.scroller.onTouch(event.type, event.x, event.y);
            }
        }

        // a release close to the press point counts as a tap on a map slot
        if (event.type == 2 && this.currentMode == MODE_MAP && Math.abs(event.y - this.touchStartY) < 30) {
            int slot = this.findUpgradeSlot(event.x, event.y);
            if (slot != -1) {
                SpellQueue.instance.playEffect(R.raw.btn_press);
                this.showUpgradePanel(slot);
            }
        }

        // Type 10 is the paging control: pointer 0 leaves to state 1, and pointers 1 and 2 step
        // backward and forward with wraparound.
        if (event.type == 10) {
            SpellQueue.instance.playEffect(R.raw.btn_press);
            if (event.pointerId == 0) {
                GameController.state.transitionTo((byte)1);
            }

            if (event.pointerId == 1) {
                // Example: stepping back from page 0 lands on page 10, MODE_COUNT - 1.
                if (this.currentMode > 0) {
                    --this.currentMode;
                } else {
                    this.currentMode = MODE_COUNT - 1;
                }

                // refreshPanel must follow every page change, because the panel texts and the
                // picture fit are computed only there.
                this.refreshPanel();
                AnalyticsTracker.trackHelpPage();
            }

            if (event.pointerId == 2) {
                // Stepping forward from page 10 wraps to page 0.
                if (this.currentMode < MODE_COUNT - 1) {
                    ++this.currentMode;
                } else {
                    this.currentMode = 0;
                }

                this.refreshPanel();
                AnalyticsTracker.trackHelpPage();
            }
        }

        return false;
    }

    /**
     * Advances the scroller by deltaTime and copies its position into scrollOffset only when
     * deltaY is non-zero, so a still scroller leaves the offset unchanged.
     */
    @Override
    public void onTick(float deltaTime) {
        this.scroller.update(deltaTime);
        if (this.scroller.deltaY != 0.0F) {
            this.scrollOffset = (int)this.scroller.posY;
        }

        this.scroller.beginDrag();
    }

    /**
     * Draws one frame in a fixed back-to-front order: background tiles, page content, bottom bar,
     * panel texts, border tiles, corner pieces, then button positions.
     */
    public void resetEvents() {
        int i;
        for(i = 0; i < this.spriteIdsA.length; ++i) {
            SpritePool.draw(this.spriteIdsA[i]);
        }

        for(i = 0; i < this.spriteIdsB.length; ++i) {
            SpritePool.draw(this.spriteIdsB[i]);
        }

        this.drawBuildMenu();
        // Stretches sprite 39 horizontally to the panel width: the x scale is designWidth * scale
        // over the sprite's own width, for example 562 / 281 = 2 at scale 2 with a 281 wide
        // sprite.
        setSpriteScale(39, (float)designWidth * RenderContext.scale / SpritePool.width[this.sprites[39]], 1.0F);
        placeSprite(39, (float)RenderContext.screenWidth - (float)(designWidth - 7) * RenderContext.scale, (float)RenderContext.screenHeight - 121.0F * RenderContext.scale);
        placeSprite(35, (float)RenderContext.screenWidth - (float)(designWidth - 7) * RenderContext.scale, (float)RenderContext.screenHeight - 96.0F * RenderContext.scale);
        this.drawPanelButtons();

        for(i = 0; i < this.spriteIdsF.length; ++i) {
            SpritePool.draw(this.spriteIdsF[i]);
        }

        for(i = 0; i < this.spriteIdsC.length; ++i) {
            SpritePool.draw(this.spriteIdsC[i]);
        }

        for(i = 0; i < this.spriteIdsD.length; ++i) {
            SpritePool.draw(this.spriteIdsD[i]);
        }

        for(i = 0; i < this.spriteIdsE.length; ++i) {
            SpritePool.draw(this.spriteIdsE[i]);
        }

        for(i = 0; i < this.spriteIdsG.length; ++i) {
            SpritePool.draw(this.spriteIdsG[i]);
        }

        // Sprite 63 serves for all six corner pieces, so its frame is set before each group of
        // placements: frame 0 at x 0 and 2 units into the panel along the top, frame 1 at 233
        // units into the panel; frames 2 and 3 repeat this along the bottom.
        SpritePool.setFrame(this.sprites[63], 0);
        this.placeSprite(63, 0.0F, -2.0F * RenderContext.scale);
        this.placeSprite(63, (float)RenderContext.screenWidth - (float)(designWidth - 2) * RenderContext.scale, -2.0F * RenderContext.scale);
        SpritePool.setFrame(this.sprites[63], 1);
        this.placeSprite(63, (float)RenderContext.screenWidth - (float)(designWidth - 233) * RenderContext.scale, -2.0F * RenderContext.scale);
        SpritePool.setFrame(this.sprites[63], 2);
        this.placeSprite(63, 0.0F, (float)RenderContext.screenHeight - 24.0F * RenderContext.scale);
        this.placeSprite(63, (float)RenderContext.screenWidth - (float)(designWidth - 2) * RenderContext.scale, (float)RenderContext.screenHeight - 24.0F * RenderContext.scale);
        SpritePool.setFrame(this.sprites[63], 3);
        this.placeSprite(63, (float)RenderContext.screenWidth - (float)(designWidth - 233) * RenderContext.scale, (float)RenderContext.screenHeight - 24.0F * RenderContext.scale);
        // The buttons are repositioned every frame from the current screen size, which keeps them
        // on the strips tested in handleEvent.
        SpritePool.posX[this.buttons[1].getIndex()] = (float)RenderContext.screenWidth - (float)(designWidth - 25) * RenderContext.scale;
        SpritePool.posY[this.buttons[1].getIndex()] = (float)RenderContext.screenHeight - 79.0F * RenderContext.scale;
        SpritePool.posX[this.buttons[2].getIndex()] = (float)RenderContext.screenWidth - (float)(designWidth - 208) * RenderContext.scale;
        SpritePool.posY[this.buttons[2].getIndex()] = (float)RenderContext.screenHeight - 79.0F * RenderContext.scale;
        SpritePool.posX[this.buttons[0].getIndex()] = (float)RenderContext.screenWidth - (float)(designWidth - 112) * RenderContext.scale;
        SpritePool.posY[this.buttons[0].getIndex()] = (float)RenderContext.screenHeight - 81.0F * RenderContext.scale;
        this.buttons[0].deactivate();
        this.buttons[1].deactivate();
        this.buttons[2].deactivate();
    }

    /**
     * Draws the left-area content of the current page: its picture, then the connectors and
     * children on build pages, the scrolled slots on the map page, or the markers on page 10.
     */
    public void drawBuildMenu() {
        int i;
        int c;
        if (modeSlotIndex[this.currentMode] != -1) {
            SpritePool.draw(this.sprites[modeSlotIndex[this.currentMode]]);
        }

        int group;
        if (this.currentMode == MODE_BUILD_FIRST || this.currentMode == MODE_BUILD_SECOND || this.currentMode == MODE_BUILD_THIRD) {
            group = 0;
            if (this.currentMode == MODE_BUILD_FIRST) {
                group = 0;
            }

            if (this.currentMode == MODE_BUILD_SECOND) {
                group = 1;
            }

            if (this.currentMode == MODE_BUILD_THIRD) {
                group = 2;
            }

            // Each connector is turned by angle - 90. The two axis-aligned cases are shifted by
            // the sprite width: angle 90 moves left by the width, and angle 0 moves down by it.
            // Diagonals such as (100, 126, -45) get no shift.
            for(i = 0; i < buildCoords[group].length / 3; ++i) {
                this.setSpriteAngle(68, (float)(buildCoords[group][i * 3 + 2] - 90));
                c = 0;
                int d = 0;
                if (buildCoords[group][i * 3 + 2] == 90) {
                    c = -((int)SpritePool.width[this.sprites[68]]);
                }

                if (buildCoords[group][i * 3 + 2] == 0) {
                    d = (int)SpritePool.width[this.sprites[68]];
                }

                // The position is the scaled design coordinate plus this group's groupOffsets, the
                // same offset onCreate gave the children. Example: at scale 2 with offset (100,
                // 40), the triple (74, 146, 90) gives x = 148 + 100 - width and y = 292 + 40.
                this.setSpritePosition(68, (float)c + ((float)buildCoords[group][i * 3] * RenderContext.scale + (float)groupOffsets[group * 2]), (float)d + ((float)buildCoords[group][i * 3 + 1] * RenderContext.scale + (float)groupOffsets[group * 2 + 1]));
                SpritePool.draw(this.sprites[68]);
            }

            // Sprite 69 is drawn here before the children; showTowerDetails sets its position and
            // visible flag.
            SpritePool.draw(this.sprites[69]);

            // Sprite 40 is placed 8 * scale above and to the left of each child before the child
            // is drawn.
            for(i = 0; i < buildGroups[group].length / 3; ++i) {
                c = this.sprites[childIds[buildGroups[group][i * 3 + 0]]];
                this.placeSprite(40, (int)(SpritePool.posX[c] - 8.0F * RenderContext.scale), (int)(SpritePool.posY[c] - 8.0F * RenderContext.scale));
                SpritePool.draw(c);
            }
        }

        if (this.currentMode == MODE_MAP) {
            // The map page is drawn with the renderer's y offset set to -scrollOffset between
            // saveTransform and restoreTransform, so only this block scrolls; the panel and
            // borders drawn later do not.
            RenderContext.renderer.saveTransform();
            RenderContext.renderer.offsetY = (float)(-this.scrollOffset);
            RenderContext.renderer.refreshProjection();
            SpritePool.draw(this.sprites[70]);

            for(i = 0; i < slotIds.length; ++i) {
                c = this.sprites[slotIds[i] + 0];
                this.placeSprite(34, (int)(SpritePool.posX[c] - 16.0F * RenderContext.scale), (int)(SpritePool.posY[c] - 28.0F * RenderContext.scale));
                SpritePool.draw(c);
            }

            RenderContext.renderer.restoreTransform();
        }

        // Pair 9 takes sprite 75, pairs above 9 take sprite 74, and the rest take 73; for example,
        // pair 3 uses 73, 9 uses 75 and 12 uses 74. Positions are truncated to int after scaling.
        if (this.currentMode == MODE_UPGRADE) {
            for(i = 0; i < upgradeOffsets.length / 2; ++i) {
                group = 73;
                if (i > 9) {
                    group = 74;
                }

                if (i == 9) {
                    group = 75;
                }

                this.placeSprite(group, (int)(SpritePool.posX[this.sprites[72]] + (float)upgradeOffsets[i * 2] * this.uiScale), (int)(SpritePool.posY[this.sprites[72]] + (float)upgradeOffsets[i * 2 + 1] * this.uiScale));
            }
        }

    }

    /**
     * Shows the panel texts and draws the panel sprites the current page uses. Pages with a
     * picture use texts 0, 1 and 2, with text 2 only when subItemIds has a third id. Build pages
     * add texts 3 to 12 and sprites 22 to 33; the map page adds texts 3 to 10 and sprites 22 and
     * 26.
     */
    public void drawPanelButtons() {
        int i;
        if (modeSlotIndex[this.currentMode] != -1) {
            this.rasterTexts[0].show();
            this.rasterTexts[1].show();
            if (subItemIds[this.currentMode * 3 + 2] != -1) {
                this.rasterTexts[2].show();
            }

            SpritePool.draw(this.sprites[21]);
        }

        if (this.currentMode == MODE_BUILD_FIRST || this.currentMode == MODE_BUILD_SECOND || this.currentMode == MODE_BUILD_THIRD) {
            for(i = 22; i <= 33; ++i) {
                SpritePool.draw(this.sprites[i]);
            }

            this.rasterTexts[0].show();

            for(i = 3; i <= 12; ++i) {
                this.rasterTexts[i].show();
            }

            SpritePool.draw(this.sprites[21]);
        }

        if (this.currentMode == MODE_MAP) {
            SpritePool.draw(this.sprites[22]);
            SpritePool.draw(this.sprites[26]);
            this.rasterTexts[0].show();

            for(i = 3; i <= 10; ++i) {
                this.rasterTexts[i].show();
            }

            SpritePool.draw(this.sprites[21]);
        }

    }

    /**
     * Rebuilds the panel for one map slot, or for no selection when mapType is -1. It first hides
     * sprites 22 to 33, texts 3 to 12, sprite 21 and marker 70, then shows only what that case
     * needs.
     */
    public void showUpgradePanel(int mapType) {
        int i;
        for(i = 22; i <= 33; ++i) {
            SpritePool.visible[this.sprites[i]] = false;
        }

        this.rasterTexts[0].show();

        for(i = 3; i <= 12; ++i) {
            this.rasterTexts[i].visible = false;
        }

        this.setSpriteVisible(21, false);
        this.setSpriteVisible(70, false);
        // With -1 the panel shows string 271, with 272 appended when scale is below 1.5.
        if (mapType == -1) {
            this.rasterTexts[0].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 167.0F * RenderContext.scale);
            this.rasterTexts[0].setText(Localization.getString(271));
            if (RenderContext.scale < 1.5F) {
                this.rasterTexts[0].setText(Localization.getString(271) + Localization.getString(272));
            }
        } else {
            SpritePool.visible[this.sprites[70]] = true;
            // The slot number is also the sprite slot of its icon; marker 70 is placed 23 * scale
            // left of and 35 * scale above it.
            i = this.sprites[mapType + 0];
            this.setSpritePosition(70, (int)(SpritePool.posX[i] - 23.0F * RenderContext.scale), (int)(SpritePool.posY[i] - 35.0F * RenderContext.scale));
            this.rasterTexts[0].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 38.0F * RenderContext.scale + (float)this.panelOffsetY);
            // Strings come in pairs per slot: the title at mapType * 2 + 82 and the description
            // right after it, so slot 3 uses 88 and 89.
            this.rasterTexts[0].setText(Localization.getString(mapType * 2 + 82));
            this.rasterTexts[3].setLayout(20.0F * RenderContext.scale, -16777216, 0);
            this.rasterTexts[3].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 22) * RenderContext.scale, 80.0F * RenderContext.scale + (float)this.panelOffsetY);
            this.rasterTexts[3].visible = true;
            this.rasterTexts[3].setText(Localization.getString(mapType * 2 + 82 + 1));
            this.setSpritePosition(21, (float)RenderContext.screenWidth - (float)(designWidth - 63) * RenderContext.scale, (float)((int)((float)155 * RenderContext.scale)) + (float)this.panelOffsetY);
            this.setSpriteVisible(21, true);
            boolean melee = false;
            // Rows of MonsterManager.MONSTER_DATA are 23 ints wide. Field 6 equal to 2 sets melee,
            // which picks sprite 22 and text 275; any other value picks sprite 26 and text 276.
            if (MonsterManager.MONSTER_DATA[mapType * 23 + 6] == 2) {
                melee = true;
            }

            int defense = MonsterManager.MONSTER_DATA[mapType * 23 + 0];
            int attack = MonsterManager.MONSTER_DATA[mapType * 23 + 1];
            int speedText = melee ? 275 : 276;
            int attackSlot = melee ? 22 : 26;
            this.setSpriteVisible(22, melee);
            this.setSpriteVisible(26, !melee);
            int effectText = 279;
            // Field 1 picks the text: above 100 gives 279, 61 to 100 gives 278, and 60 or less
            // gives 277; for example, 80 gives 278. Every path overwrites the initial 279.
            if (attack > 100) {
                effectText = 279;
            } else if (attack > 60 && attack <= 100) {
                effectText = 278;
            } else if (attack <= 60) {
                effectText = 277;
            }

            this.rasterTexts[4].setLayout(20.0F * RenderContext.scale, -7468544, 0);
            this.rasterTexts[4].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 22) * RenderContext.scale, (float)((int)(198.0F * RenderContext.scale)) + (float)this.panelOffsetY);
            this.rasterTexts[4].visible = true;
            // Field 0 is formatted into string 273.
            this.rasterTexts[4].setText(String.format(Localization.getString(273), defense));
            // Text 5 gets max width 92 here and 0 in showTowerDetails, so each panel sets it
            // before use.
            this.rasterTexts[5].setMaxWidth(92);
            this.rasterTexts[5].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 22) * RenderContext.scale, (float)((int)(230.0F * RenderContext.scale)) + (float)this.panelOffsetY);
            this.rasterTexts[5].visible = true;
            this.rasterTexts[5].setText(Localization.getString(274));
            this.rasterTexts[6].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 121) * RenderContext.scale, (float)((int)(230.0F * RenderContext.scale)) + (float)this.panelOffsetY);
            this.rasterTexts[6].visible = true;
            this.rasterTexts[6].setText(Localization.getString(speedText));
            this.setSpritePosition(attackSlot, (float)RenderContext.screenWidth - (float)(designWidth - 82) * RenderContext.scale, (float)((int)(210.0F * RenderContext.scale)) + (float)this.panelOffsetY);
            this.rasterTexts[10].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 22) * RenderContext.scale, (float)((int)(262.0F * RenderContext.scale)) + (float)this.panelOffsetY);
            this.rasterTexts[10].visible = true;
            this.rasterTexts[10].setText(Localization.getString(effectText));
        }

    }

    /**
     * Rebuilds the panel for one build child index, or shows a prompt when it is -1, reading a
     * 39-int row of DataTable.values.
     */
    public void showTowerDetails(int mapType) {
        int i;
        // indices above 20 skip three entries of the data tables
        if (mapType > 20) {
            // Example: child 21 reads data row 24 and strings 80 and 81, while its sprite is still
            // found at childIds[21] below.
            mapType += 3;
        }

        for(i = 22; i <= 33; ++i) {
            SpritePool.visible[this.sprites[i]] = false;
        }

        this.rasterTexts[0].show();

        for(i = 3; i <= 12; ++i) {
            this.rasterTexts[i].visible = false;
        }

        this.setSpriteVisible(21, false);
        this.setSpriteVisible(69, false);
        if (mapType != -1) {
            SpritePool.visible[this.sprites[69]] = true;
            // Undoes the shift for the sprite lookup, because childIds has only 22 entries.
            if (mapType > 20) {
                i = this.sprites[childIds[mapType - 3]];
            } else {
                i = this.sprites[childIds[mapType]];
            }

            // Selection frame 69 is placed 15 * scale above and to the left of the chosen child.
            this.setSpritePosition(69, (int)(SpritePool.posX[i] - 15.0F * RenderContext.scale), (int)(SpritePool.posY[i] - 15.0F * RenderContext.scale));
            this.rasterTexts[0].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 38.0F * RenderContext.scale + (float)this.panelOffsetY);
            // The title is at mapType * 2 + 32 with the description next, so child 5 uses 42 and
            // 43.
            this.rasterTexts[0].setText(Localization.getString(mapType * 2 + 32));
            this.rasterTexts[3].setLayout(19.0F * RenderContext.scale, -16777216, 1);
            this.rasterTexts[3].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 62.0F * RenderContext.scale + (float)this.panelOffsetY);
            this.rasterTexts[3].visible = true;
            this.rasterTexts[3].setText(Localization.getString(mapType * 2 + 32 + 1));
            i = 112;
            // offsetY adds a 5 * scale gap to panelOffsetY; the icon column sits at 112, 142 and
            // 172 design units below it.
            int offsetY = (int)(5.0F * RenderContext.scale) + this.panelOffsetY;
            int spriteOff = 24;
            // Field 0 picks the first icon and text. A positive value uses sprite 24, color
            // -7468544 and string 255 with the value. Zero uses sprite 32 and string 256 with
            // field 4 in hundredths, so 250 shows as 2.5. A negative value keeps sprite 24 but
            // takes the zero case's color and string.
            if (DataTable.values[mapType * 39 + 0] == 0) {
                spriteOff = 32;
            }

            this.setSpritePosition(spriteOff, (float)RenderContext.screenWidth - (float)(designWidth - 26) * RenderContext.scale, (float)i * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(spriteOff, true);
            i = 142;
            this.setSpritePosition(33, (float)RenderContext.screenWidth - (float)(designWidth - 26) * RenderContext.scale, (float)i * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(33, true);
            i = 172;
            this.setSpritePosition(30, (float)RenderContext.screenWidth - (float)(designWidth - 26) * RenderContext.scale, (float)i * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(30, true);
            if (DataTable.values[mapType * 39 + 0] > 0) {
                this.rasterTexts[4].setLayout(19.0F * RenderContext.scale, -7468544, 0);
            } else {
                this.rasterTexts[4].setLayout(19.0F * RenderContext.scale, -16760946, 0);
            }

            this.rasterTexts[4].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 60) * RenderContext.scale, 133.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[4].visible = true;
            if (DataTable.values[mapType * 39 + 0] > 0) {
                this.rasterTexts[4].setText(String.format(Localization.getString(255), DataTable.values[mapType * 39 + 0]));
            } else {
                this.rasterTexts[4].setText(String.format(Localization.getString(256), (float)DataTable.values[mapType * 39 + 4] / 100.0F));
            }

            this.rasterTexts[5].setMaxWidth(0);
            this.rasterTexts[5].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 60) * RenderContext.scale, 165.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[5].visible = true;
            int mana;
            // A positive field 12 is shown as 6000 / value with integer division, so 120 gives 50;
            // otherwise string 267 is shown, and the > 0 test keeps the division from dividing by
            // zero.
            if (DataTable.values[mapType * 39 + 12] > 0) {
                mana = 6000 / DataTable.values[mapType * 39 + 12];
                this.rasterTexts[5].setText(String.format(Localization.getString(257), mana));
            } else {
                this.rasterTexts[5].setText(Localization.getString(267));
            }

            this.rasterTexts[6].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 60) * RenderContext.scale, 192.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[6].visible = true;
            // Field 1 is shown divided by 5 with integer division, so 37 gives 7.
            mana = DataTable.values[mapType * 39 + 1] / 5;
            this.rasterTexts[6].setText(String.format(Localization.getString(258), mana));
            boolean canTwo = false;
            boolean canThree = false;
            // Field 2 enables the first kind when it is 2 or 3, and the second kind when it is 1
            // or 3; 3 enables both and 0 neither. The kinds map to sprite and string pairs 22/260
            // or 28/259, and 26/262 or 29/261.
            if (DataTable.values[mapType * 39 + 2] != 2 && DataTable.values[mapType * 39 + 2] != 3) {
                canTwo = false;
            } else {
                canTwo = true;
            }

            if (DataTable.values[mapType * 39 + 2] != 1 && DataTable.values[mapType * 39 + 2] != 3) {
                canThree = false;
            } else {
                canThree = true;
            }

            String typeTwoStr = "";
            String typeThreeStr = "";
            int spriteTwo = 22;
            int spriteThree = 28;
            if (canTwo) {
                typeTwoStr = Localization.getString(260);
                spriteTwo = 22;
            } else {
                typeTwoStr = Localization.getString(259);
                spriteTwo = 28;
            }

            if (canThree) {
                typeThreeStr = Localization.getString(262);
                spriteThree = 26;
            } else {
                typeThreeStr = Localization.getString(261);
                spriteThree = 29;
            }

            this.setSpritePosition(spriteTwo, (float)RenderContext.screenWidth - (float)(designWidth - 26) * RenderContext.scale, 208.0F * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(spriteTwo, true);
            this.setSpritePosition(spriteThree, (float)RenderContext.screenWidth - (float)(designWidth - 56) * RenderContext.scale, 208.0F * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(spriteThree, true);
            this.rasterTexts[8].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 91) * RenderContext.scale, 221.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[8].visible = true;
            this.rasterTexts[8].setText(typeTwoStr);
            this.rasterTexts[9].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 91) * RenderContext.scale, 240.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[9].visible = true;
            this.rasterTexts[9].setText(typeThreeStr);
            this.setSpritePosition(21, (float)RenderContext.screenWidth - (float)(designWidth - 63) * RenderContext.scale, 253.0F * RenderContext.scale + (float)offsetY);
            this.setSpriteVisible(21, true);
            boolean haveMulti = false;
            boolean haveSlow = false;
            boolean haveAoe = false;
            boolean haveBleed = false;
            // The aoe flag needs field 7 equal to 2 and field 5 above 0; the multi, slow and bleed
            // flags need fields 3, 18 and 17 above 0.
            if (DataTable.values[mapType * 39 + 7] == 2 && DataTable.values[mapType * 39 + 5] > 0) {
                haveAoe = true;
            }

            if (DataTable.values[mapType * 39 + 3] > 0) {
                haveMulti = true;
            }

            if (DataTable.values[mapType * 39 + 18] > 0) {
                haveSlow = true;
            }

            if (DataTable.values[mapType * 39 + 17] > 0) {
                haveBleed = true;
            }

            boolean[] haveFlags = new boolean[]{haveMulti, haveSlow, haveAoe, haveBleed};
            int[] opt1Text = new int[]{263, 264, 265, 266};
            int[] opt1Slot = new int[]{31, 23, 25, 27};
            // optional feature rows use text slots 10 to 12
            int rowPos = 10;
            int yOffset = 0;

            // Flags are checked in the order multi, slow, aoe, bleed; each set flag takes the next
            // row, 30 design units lower, starting at 266. With all four set, the bleed row is
            // dropped once rowPos passes 12.
            for(int option = 0; option < haveFlags.length; ++option) {
                if (rowPos <= 12 && haveFlags[option]) {
                    this.setSpritePosition(opt1Slot[option], (float)RenderContext.screenWidth - (float)(designWidth - 26) * RenderContext.scale, (float)(yOffset + 266) * RenderContext.scale + (float)offsetY);
                    this.setSpriteVisible(opt1Slot[option], true);
                    this.rasterTexts[rowPos].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 60) * RenderContext.scale, (float)(yOffset + 266 + 22) * RenderContext.scale + (float)offsetY);
                    this.rasterTexts[rowPos].visible = true;
                    this.rasterTexts[rowPos].setText(Localization.getString(opt1Text[option]));
                    yOffset += 30;
                    ++rowPos;
                }
            }

            // Field 19 picks the text: 0 gives 270, 1 gives 268 and 2 gives 269; any other value
            // leaves string id 0.
            this.rasterTexts[7].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 22) * RenderContext.scale, 104.0F * RenderContext.scale + (float)offsetY);
            this.rasterTexts[7].visible = true;
            int targetText = 0;
            if (DataTable.values[mapType * 39 + 19] == 0) {
                targetText = 270;
            }

            if (DataTable.values[mapType * 39 + 19] == 1) {
                targetText = 268;
            }

            if (DataTable.values[mapType * 39 + 19] == 2) {
                targetText = 269;
            }

            this.rasterTexts[7].setText(Localization.getString(targetText));
        } else {
            // With -1 the prompt string 254 is shown lower in the panel, at 187 design units.
            this.rasterTexts[0].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 187.0F * RenderContext.scale);
            this.rasterTexts[0].setText(Localization.getString(254));
        }

    }

    // scale that fits the sprite into the given box, capped at 1.2 times the screen scale
    private float fitScale(int slotIdx, float maxW, float maxH) {
        float scale = maxW / SpritePool.width[this.sprites[slotIdx]];
        // Fits by width first, then by height if needed. Example: a 400x300 sprite in a 600x300
        // box gives 1.5 by width, which makes it 450 high, so the height fit gives 1.0; at scale 2
        // the cap is 2.4 and 1.0 stands.
        if (SpritePool.height[this.sprites[slotIdx]] * scale > maxH) {
            scale = maxH / SpritePool.height[this.sprites[slotIdx]];
        }

        return scale > RenderContext.scale * 1.2F ? RenderContext.scale * 1.2F : scale;
    }

    /**
     * Recomputes the panel texts and picture layout for the current page; it is called after every
     * page change and once from onCreate. Build pages then reset to the -1 prompt, and the map
     * page also scrolls back to the top.
     */
    public void refreshPanel() {
        if (modeSlotIndex[this.currentMode] != -1) {
            this.rasterTexts[0].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 142) * RenderContext.scale, 38.0F * RenderContext.scale + (float)this.panelOffsetY);
            this.rasterTexts[0].setText(Localization.getString(subItemIds[this.currentMode * 3]));
            this.rasterTexts[1].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 25) * RenderContext.scale, 75.0F * RenderContext.scale + (float)this.panelOffsetY);
            this.rasterTexts[1].setText(Localization.getString(subItemIds[this.currentMode * 3 + 1]));
            // Sprite 21 goes 10 * scale below the bottom of text 1, so its place depends on how
            // tall the body text turns out.
            int textBottom = (int)((float)((int)SpritePool.posY[this.rasterTexts[1].getTextureId()] + (int)SpritePool.height[this.rasterTexts[1].getTextureId()]) + 10.0F * RenderContext.scale);
            this.setSpriteVisible(21, true);
            this.setSpritePosition(21, (float)RenderContext.screenWidth - (float)(designWidth - 63) * RenderContext.scale, (float)textBottom);
            if (subItemIds[this.currentMode * 3 + 2] != -1) {
                int extraTop = (int)((float)textBottom + SpritePool.height[this.sprites[21]] + 6.0F * RenderContext.scale);
                this.rasterTexts[2].setText(Localization.getString(subItemIds[this.currentMode * 3 + 2]));
                // Text 2 is moved to the origin before its height is read, then placed at extraTop
                // plus that height.
                this.rasterTexts[2].setPosition(0.0F, 0.0F);
                int textHeight = this.rasterTexts[2].getTextHeight();
                this.rasterTexts[2].setPosition((float)RenderContext.screenWidth - (float)(designWidth - 25) * RenderContext.scale, (float)(extraTop + textHeight + this.panelOffsetY));
            }

            int areaWidth = (int)((float)RenderContext.screenWidth - (float)(designWidth + 11) * RenderContext.scale);
            int areaHeight = (int)((float)RenderContext.screenHeight - (float)11 * RenderContext.scale * 2.0F);
            // The picture is fitted into the left area, less upgradeOffsetX in width and twice
            // panelOffsetY in height, then centered; x adds the 11 * scale margin, while y adds 11
            // unscaled pixels.
            float fit = this.fitScale(modeSlotIndex[this.currentMode], (float)(areaWidth - this.upgradeOffsetX), (float)(areaHeight - this.panelOffsetY * 2));
            int scaledWidth = (int)(SpritePool.width[this.sprites[modeSlotIndex[this.currentMode]]] * fit);
            int scaledHeight = (int)(SpritePool.height[this.sprites[modeSlotIndex[this.currentMode]]] * fit);
            this.setSpriteScale(modeSlotIndex[this.currentMode], fit, fit);
            this.setSpritePosition(modeSlotIndex[this.currentMode], (float)((areaWidth - scaledWidth) / 2) + (float)11 * RenderContext.scale, (float)((areaHeight - scaledHeight) / 2 + 11));
            // Page 10 keeps its fit in uiScale for its markers.
            if (this.currentMode == MODE_UPGRADE) {
                this.uiScale = fit;
            }
        }

        if (this.currentMode == MODE_BUILD_FIRST || this.currentMode == MODE_BUILD_SECOND || this.currentMode == MODE_BUILD_THIRD) {
            this.showTowerDetails(-1);
        }

        if (this.currentMode == MODE_MAP) {
            // Returning to the map page starts from scroll 0 with the selection cleared.
            this.scrollOffset = 0;
            this.scroller.reset();
            this.showUpgradePanel(-1);
        }

    }

    @Override
    public void runCommands() {
        this.resetEvents();
        this.throttle(40);
    }

    /**
     * Builds all layout that depends on screen size once; resetEvents, unload and the hit tests
     * rely on what it creates. It ends by showing page 0 and starting the smus_t1 sound.
     */
    @Override
    public void onCreate() {
        // Grid A fills the left area and grid B the panel. Rows C and D run along the top and
        // bottom edges; E, F and G run screen-height lines at the left edge, at the panel's left
        // edge and 11 * scale from the right edge.
        this.spriteIdsA = SpritePool.createGrid(this.sprites[71], 0, 0, RenderContext.screenWidth - (int)((float)designWidth * RenderContext.scale), RenderContext.screenHeight, false);
        this.spriteIdsB = SpritePool.createGrid(this.sprites[67], RenderContext.screenWidth - (int)((float)designWidth * RenderContext.scale), 0, (int)((float)designWidth * RenderContext.scale), RenderContext.screenHeight, false);
        this.spriteIdsC = SpritePool.createRow(this.sprites[64], 0, (int)((float)-3 * RenderContext.scale), RenderContext.screenWidth, false, false);
        this.spriteIdsD = SpritePool.createRow(this.sprites[64], 0, RenderContext.screenHeight - (int)((float)11 * RenderContext.scale), RenderContext.screenWidth, false, false);
        this.spriteIdsE = SpritePool.createRow(this.sprites[65], (int)((float)-2 * RenderContext.scale), 0, RenderContext.screenHeight, true, false);
        this.spriteIdsF = SpritePool.createRow(this.sprites[66], RenderContext.screenWidth - (int)((float)designWidth * RenderContext.scale), 0, RenderContext.screenHeight, true, false);
        this.spriteIdsG = SpritePool.createRow(this.sprites[66], RenderContext.screenWidth - (int)((float)11 * RenderContext.scale), 0, RenderContext.screenHeight, true, false);
        this.paint.setColor(Color.GREEN);
        this.paint.setStyle(Paint.Style.STROKE);
        // Two ints per group, x then y, so group 2's x sits at index 4.
        groupOffsets = new int[buildGroups.length * 2];
        int areaWidth = (int)((float)RenderContext.screenWidth - (float)(designWidth + 11) * RenderContext.scale);
        int areaHeight = (int)((float)RenderContext.screenHeight - (float)11 * RenderContext.scale * 2.0F);

        // center every build group inside the free area
        for(int group = 0; group < buildGroups.length; ++group) {
            int minY = 10000;
            int maxY = -1;
            int minX = 10000;
            int maxX = -1;

            for(int j = 0; j < buildGroups[group].length / 3; ++j) {
                int spriteId = this.sprites[childIds[buildGroups[group][j * 3 + 0]]];
                if ((float)buildGroups[group][j * 3 + 1] * RenderContext.scale < (float)minX) {
                    minX = (int)((float)buildGroups[group][j * 3 + 1] * RenderContext.scale);
                }

                if ((float)buildGroups[group][j * 3 + 1] * RenderContext.scale + SpritePool.width[spriteId] > (float)maxX) {
                    maxX = (int)((float)buildGroups[group][j * 3 + 1] * RenderContext.scale + SpritePool.width[spriteId]);
                }

                if ((float)buildGroups[group][j * 3 + 2] * RenderContext.scale < (float)minY) {
                    minY = (int)((float)buildGroups[group][j * 3 + 2] * RenderContext.scale);
                }

                if ((float)buildGroups[group][j * 3 + 2] * RenderContext.scale + SpritePool.height[spriteId] > (float)maxY) {
                    maxY = (int)((float)buildGroups[group][j * 3 + 2] * RenderContext.scale + (float)((int)SpritePool.height[spriteId]));
                }
            }

            // Example at scale 2 with areaWidth 700, child span 400 and minX 72: left = 150 + 22 =
            // 172 and the offset is 100, so the leftmost child lands at x 172.
            int left = (areaWidth - (maxX - minX)) / 2;
            int top = (areaHeight - (maxY - minY)) / 2;
            left += (int)((float)11 * RenderContext.scale);
            top += (int)((float)11 * RenderContext.scale);
            groupOffsets[group * 2] = left - minX;
            groupOffsets[group * 2 + 1] = top - minY;

            for(int j = 0; j < buildGroups[group].length / 3; ++j) {
                this.setSpritePosition(childIds[buildGroups[group][j * 3 + 0]], (float)buildGroups[group][j * 3 + 1] * RenderContext.scale + (float)groupOffsets[group * 2], (float)buildGroups[group][j * 3 + 2] * RenderContext.scale + (float)groupOffsets[group * 2 + 1]);
            }
        }

        int iconWidth = (int)SpritePool.width[this.sprites[34]];
        int rowHeight = (int)SpritePool.height[this.sprites[70]];
        int usableWidth = (int)((float)areaWidth - (float)18 * RenderContext.scale);
        // gap is capped at 60 pixels, and margin centers the three columns. Example: with usable
        // width 600 and icon width 100, gap = min(150, 60) = 60 and margin = (600 - 420) / 2 = 90.
        int gap = Math.min((usableWidth - iconWidth * 3) / 2, 60);
        int margin = Math.max(0, (usableWidth - (3 * iconWidth + 2 * gap)) / 2);
        int startX = (int)((float)margin + (float)20 * RenderContext.scale);
        int startY = (int)((float)31 * RenderContext.scale);
        int column = 0;
        int row = -1;

        // map slots are laid out three per row
        for(int i = 0; i < slotIds.length; ++i) {
            // row starts at -1, so the first slot opens row 0. column grows by icon width plus
            // gap, which gives three columns and five rows for the 15 slots.
            if (i % 3 == 0) {
                ++row;
                column = 0;
            }

            this.setSpritePosition(slotIds[i] + 0, (float)(startX + column) + (float)16 * RenderContext.scale, (float)(row * rowHeight + startY) + (float)35 * RenderContext.scale);
            column += iconWidth + gap;
        }

        this.scrollOffset = 0;
        // maxScroll is the content height that does not fit: rows times rowHeight plus startY,
        // minus areaHeight, floored at 0. Example: 5 rows of 150 with startY 31 and areaHeight 500
        // give 281.
        this.maxScroll = (int)Math.max(((float)row + 1.0F) * (float)rowHeight + (float)startY - (float)areaHeight, 0.0F);
        this.scroller.reset();
        this.scroller.setBounds(0.0F, (float)this.maxScroll);
        this.scroller.setFriction(0.5F);
        // Page 0 is set before refreshPanel, so the first layout fits its picture, slot 17.
        this.currentMode = 0;
        this.refreshPanel();
        RenderContext.resources.releaseDecodeBuffer();
        SpellQueue.instance.cast(R.raw.smus_t1, true);
    }

    /**
     * Returns the child index of the first child of the current build page whose box, grown by 8
     * pixels on each side, holds the point; overlapping boxes resolve to the earlier entry in
     * buildGroups. Returns -1 off a build page or on a miss.
     */
    private int addEvent(int a, int b) {
        int group;
        if (this.currentMode == MODE_BUILD_FIRST) {
            group = 0;
        } else {
            group = -1;
        }

        if (this.currentMode == MODE_BUILD_SECOND) {
            group = 1;
        }

        if (this.currentMode == MODE_BUILD_THIRD) {
            group = 2;
        }

        if (group != -1) {
            for(int i = 0; i < buildGroups[group].length / 3; ++i) {
                int spriteId = this.sprites[childIds[buildGroups[group][i * 3 + 0]]];
                this.hitArea.left = (int)(SpritePool.posX[spriteId] - 8.0F);
                this.hitArea.right = (int)(SpritePool.posX[spriteId] + SpritePool.width[spriteId] + 8.0F);
                this.hitArea.top = (int)(SpritePool.posY[spriteId] - 8.0F);
                this.hitArea.bottom = (int)(SpritePool.posY[spriteId] + SpritePool.height[spriteId] + 8.0F);
                if (this.hitArea.contains(a, b)) {
                    return buildGroups[group][i * 3 + 0];
                }
            }
        }

        return -1;
    }

    /**
     * Returns the first map slot whose icon box, grown by 16 pixels sideways and 28 pixels
     * vertically, holds the point. Each box is first moved up by scrollOffset to match the
     * scrolled drawing; returns -1 on a miss.
     */
    private int findUpgradeSlot(int a, int b) {
        SpritePool.draw(this.sprites[70]);

        for(int i = 0; i < slotIds.length; ++i) {
            int spriteId = this.sprites[slotIds[i] + 0];
            this.hitArea.left = (int)(SpritePool.posX[spriteId] - 16.0F);
            this.hitArea.right = (int)(SpritePool.posX[spriteId] + SpritePool.width[spriteId] + 16.0F);
            this.hitArea.top = (int)(SpritePool.posY[spriteId] - 28.0F) - this.scrollOffset;
            this.hitArea.bottom = (int)(SpritePool.posY[spriteId] + SpritePool.height[spriteId] + 28.0F) - this.scrollOffset;
            if (this.hitArea.contains(a, b)) {
                return slotIds[i];
            }
        }

        return -1;
    }

    /**
     * Frees each tile sprite id created in onCreate and nulls the arrays before the base unload;
     * it must follow onCreate, since the arrays are null otherwise.
     */
    @Override
    public void unload() {
        int i;
        for(i = 0; i < this.spriteIdsA.length; ++i) {
            SpritePool.free(this.spriteIdsA[i]);
        }

        for(i = 0; i < this.spriteIdsB.length; ++i) {
            SpritePool.free(this.spriteIdsB[i]);
        }

        for(i = 0; i < this.spriteIdsF.length; ++i) {
            SpritePool.free(this.spriteIdsF[i]);
        }

        for(i = 0; i < this.spriteIdsC.length; ++i) {
            SpritePool.free(this.spriteIdsC[i]);
        }

        for(i = 0; i < this.spriteIdsD.length; ++i) {
            SpritePool.free(this.spriteIdsD[i]);
        }

        for(i = 0; i < this.spriteIdsE.length; ++i) {
            SpritePool.free(this.spriteIdsE[i]);
        }

        for(i = 0; i < this.spriteIdsG.length; ++i) {
            SpritePool.free(this.spriteIdsG[i]);
        }

        this.spriteIdsA = null;
        this.spriteIdsB = null;
        this.spriteIdsE = null;
        this.spriteIdsF = null;
        this.spriteIdsG = null;
        this.spriteIdsC = null;
        this.spriteIdsD = null;
        super.unload();
    }

    static {
        // Child layouts are child index, x, y triples and connector layouts are x, y, angle
        // triples, paired by position. Group 0 uses buildGroupA with buildGroupB, group 1 uses
        // buildSlotsB with buildGroupC, and group 2 uses buildSlotsA with buildGroupD.
        buildGroupA = new int[]{15, 145, 255, 14, 36, 255, 6, 145, 373, 5, 36, 373, 4, 269, 135, 3, 160, 135, 2, 269, 21, 1, 160, 21, 0, 36, 81};
        buildGroupB = new int[]{74, 146, 90, 74, 286, 90, 64, 289, 0, 64, 408, 0, 174, 55, 0, 174, 169, 0, 100, 126, -45, 84, 106, 45};
        buildGroupC = new int[]{163, 104, 0, 82, 240, 90, 130, 240, 90, 251, 240, 90, 298, 240, 90, 175, 129, 45, 180, 136, 135, 251, 350, 90};
        buildGroupD = new int[]{134, 112, 0, 128, 117, 90, 128, 239, 90};
        buildGroups = new int[][]{buildGroupA, buildSlotsB, buildSlotsA};
        buildCoords = new int[][]{buildGroupB, buildGroupC, buildGroupD};
        slotIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        groupOffsets = null;
    }
}
