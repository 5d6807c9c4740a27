/*
 * Keeps up to 2048 sprites as plain int ids into parallel static arrays, with flat arrays holding
 * fixed-size per-sprite blocks at id times their stride. allocate takes the lowest free id, resets
 * its fields and reserves four tween channels from RenderContext.stage. setRegion then binds a
 * texture region and a sprite-sheet grid and precomputes UV data. Each frame, advanceTween copies
 * running tween values into the fields, rebuilds the model matrix and steps the frame animation.
 * draw renders through one of three paths: an OpenGL matrix quad, the OpenGL crop-rectangle
 * extension, or an Android Canvas. Texture ownership is counted through retain and release on
 * RenderContext.resources, one reference per sprite that holds a texture.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * All state is static, so every caller shares one pool and an id stays meaningful only until it is
 * freed and handed out again by allocate.
 */
public class SpritePool {
   /**
    * Public per-sprite fields that callers write directly; on the OpenGL matrix path, changes to
    * position, pivot, scale or rotation reach the screen only after updateVertices rebuilds the
    * model matrix.
    */
   public static float[] posX = new float[2048];
   public static float[] posY = new float[2048];
   public static float[] width = new float[2048];
   public static float[] height = new float[2048];
   /**
    * Pivot is in unscaled frame pixels, measured from the frame's top-left corner, and is the
    * point placed at posX/posY.
    */
   public static float[] pivotX = new float[2048];
   public static float[] pivotY = new float[2048];
   public static float[] scaleX = new float[2048];
   /**
    * allocate resets scale to 1; a negative scale mirrors the sprite in drawNative and takes
    * drawCanvas off its fast path.
    */
   public static float[] scaleY = new float[2048];
   public static float[] rotation = new float[2048];
   /**
    * Color and alpha are stored as fractions; setColorArgb writes values in 0..1, and drawCanvas
    * clamps alpha above 1.
    */
   public static float[] colorR = new float[2048];
   public static float[] colorG = new float[2048];
   public static float[] colorB = new float[2048];
   public static float[] alpha = new float[2048];
   /**
    * drawGl and drawCanvas return without drawing anything when this is false.
    */
   public static boolean[] visible = new boolean[2048];
   /**
    * Chooses TextureMath.loadTransformScaled, which takes scale and size separately, over
    * loadTransform, which takes their product.
    */
   public static boolean[] fixedSize = new boolean[2048];
   /**
    * Values 1, 2 and 3 change how drawGl premultiplies color and what it passes to setBlend; value
    * 1 also changes the paint in drawCanvas.
    */
   public static int[] blendMode = new int[2048];
   /**
    * 0 together with RenderContext.glExtended selects drawNative and skips matrix upkeep; allocate
    * sets 1, which keeps the matrix path.
    */
   public static int[] renderMode = new int[2048];
   public static int[] blendParam = new int[2048];
   /**
    * Written by setPickable for a range of ids.
    */
   public static boolean[] pickable = new boolean[2048];
   /**
    * Marks a sprite that still has a running tween or animation; advanceTween does nothing for
    * sprites where this is false.
    */
   public static boolean[] dirty = new boolean[2048];
   public static int[] layer = new int[2048];
   /**
    * Number of sprites in use, incremented by allocate and decremented by free.
    */
   private static int count = 0;
   /**
    * Raised by allocate to one past the highest id handed out; free lowers it by one only when the
    * top id is freed.
    */
   private static int highWater = 0;
   private static boolean[] inUse = new boolean[2048];
   /**
    * Sixteen floats per sprite at id * 16, filled by updateVertices and loaded by drawGl.
    */
   private static float[] modelMatrices = new float[2048 * 16];
   /**
    * Sixteen floats per sprite, filled by updateTexMatrix to select the current frame's cell.
    */
   private static float[] texMatrices = new float[2048 * 16];
   /**
    * Current sheet frame, counted row-major: column is frame % columns and row is frame / columns.
    */
   private static int[] frame = new int[2048];
   /**
    * -1 for none; the parent's position, and only its position, is added to the child's in
    * updateVertices, containsPoint, drawNative and drawCanvas.
    */
   private static int[] parent = new int[2048];
   // Four tween channels per sprite: position, scale, rotation, color.
   private static int[] slots = new int[2048 * 4];
   // Per sprite: x, y, width, height; x == -1 means no clipping.
   private static int[] clipRect = new int[2048 * 4];
   // Per sprite: texture, region x, region y, region width, region height, frame count, columns.
   private static int[] frameData = new int[2048 * 7];
   // Per sprite: u, v, frame u-size, frame v-size, frame width, frame height.
   private static float[] uvData = new float[2048 * 6];
   /**
    * Shared unit-square mesh for every sprite, built lazily by initMesh on the first allocate in
    * OpenGL mode.
    */
   private static VertexBuffer quadBatch = null;
   // Per sprite: first frame, last frame, mode, repeats left, step direction.
   private static int[] animData = new int[2048 * 5];
   // Per sprite: frames per time unit, accumulated fraction.
   private static float[] animSpeed = new float[2048 * 2];
   /**
    * Index into animQueue of the animation to start when the current one finishes its repeats, or
    * -1.
    */
   private static int[] queuedAnim = new int[2048];
   // Per entry: first frame, last frame, mode, repeats, next queued entry.
   private static int[] animQueue = new int[2048 * 5];
   /**
    * Per queue entry: speed at offset 0, with a stride of 2.
    */
   private static float[] animQueueSpeed = new float[2048 * 2];
   /**
    * Scratch array overwritten by each updateTexMatrix call; only entries 0 and 1 feed the texture
    * matrix.
    */
   private static final float[] UNIT_QUAD = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
   /**
    * Crop rectangle handed to glTexParameteriv by drawNative: x, y, width and height in texels.
    */
   private static int[] rectBuf = new int[4];
   /**
    * These three scratch objects are reused by every drawCanvas call instead of being allocated
    * per draw.
    */
   private static Rect tmpRect = new Rect();
   private static RectF tmpRectF = new RectF();
   private static Matrix tmpMatrix = new Matrix();

   /**
    * Marks every id free and clears parent links and queued animations, with the queue entries
    * marked empty by first frame -1.
    */
   public static void reset() {
      for(int i = 0; i < 2048; ++i) {
         inUse[i] = false;
         parent[i] = -1;
      }

      for(int i = 0; i < 2048; ++i) {
         queuedAnim[i] = -1;
         animQueue[i * 5 + 0] = -1;
      }

   }

   /**
    * In OpenGL mode, builds a four-vertex batch whose positions and texture coordinates are both
    * the unit square. The per-sprite model and texture matrices stretch that square. Other modes
    * leave quadBatch null, so allocate calls this on each allocation and nothing happens.
    */
   public static void initMesh() {
      switch(RenderContext.renderMode) {
      case RenderContext.MODE_OPENGL:
         quadBatch = new VertexBuffer();
         quadBatch.allocate(4, 4, 6, 0, true);
         // The same array feeds both vertex positions and texture coordinates, with corners (0,0),
         // (1,0), (0,1) and (1,1).
         float[] uvData = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
         quadBatch.updateVertices(uvData, 0, 4, 0);
         quadBatch.updateTexCoords(uvData, 0, 4, 0);
      // The OpenGL case falls through into these empty cases.
      case RenderContext.MODE_ANDROID_CANVAS:
      default:
      }
   }

   public static int getCount() {
      return count;
   }

   /**
    * Linear scan, so freed ids are reused lowest-first; returns -1 when all 2048 ids are in use,
    * after calling syncTextures.
    */
   public static int allocate() {
      if (quadBatch == null) {
         initMesh();
      }

      int id;
      for(id = 0; id < 2048 && inUse[id]; ++id) {
         ;
      }

      if (id >= 2048) {
         syncTextures();
         return -1;
      } else {
         // Example: with ids 0 to 4 in use and id 5 handed out, highWater becomes 6.
         if (id + 1 > highWater) {
            highWater = id + 1;
         }

         ++count;
         inUse[id] = true;
         posX[id] = 0.0F;
         posY[id] = 0.0F;
         width[id] = 0.0F;
         height[id] = 0.0F;
         pivotX[id] = 0.0F;
         pivotY[id] = 0.0F;
         scaleX[id] = 1.0F;
         scaleY[id] = 1.0F;
         rotation[id] = 0.0F;
         colorR[id] = 1.0F;
         colorG[id] = 1.0F;
         colorB[id] = 1.0F;
         alpha[id] = 1.0F;
         // -1 in the first clip slot means no clipping, and -1 as the texture means none, so
         // getTexture returns -1 until setRegion runs.
         clipRect[id * 4 + 0] = -1;
         visible[id] = true;
         fixedSize[id] = false;
         renderMode[id] = 1;
         blendParam[id] = 0;
         layer[id] = 0;
         parent[id] = -1;
         dirty[id] = false;
         frameData[id * 7 + 0] = -1;

         int i;
         // Each sprite owns four stage channels indexed by tween mode: 0 position, 1 scale, 2
         // rotation, 3 color, as read back in updateTween.
         for(i = 0; i < 4; ++i) {
            slots[id * 4 + i] = RenderContext.stage.allocate();
         }

         // Builds the initial model matrix from the reset fields.
         updateVertices(id);
         return id;
      }
   }

   /**
    * Builds one key per id from the texture name hash and the region origin, or -1 for free ids
    * and ids without a texture. All 2048 keys go to EngineUtils.releaseKeys. Example: region
    * origin (32, 64) gives 32 * 2048 + 64 plus the hash times 2048 * 2048, computed in int
    * arithmetic.
    */
   private static void syncTextures() {
      int[] usedTex = new int[2048];

      for(int i = 0; i < 2048; ++i) {
         // Key built from the texture and the region origin; -1 for free slots and sprites with no texture.
         int key = -1;
         if (inUse[i] && frameData[i * 7 + 0] != -1) {
            key = frameData[i * 7 + 1] * 2048 + frameData[i * 7 + 2] + TextureManager.hashName(RenderContext.resources.getName(frameData[i * 7 + 0])) * 2048 * 2048;
         }

         usedTex[i] = key;
      }

      EngineUtils.releaseKeys(usedTex);
   }

   /**
    * Loads a texture and wraps it in a new single-frame sprite covering the whole image. setRegion
    * retains the texture itself, so the reference from loading is released afterwards on success,
    * and also when no id is free.
    */
   public static int loadSprite(String name, int mask, boolean alpha, float scale) {
      int[] size = new int[2];
      // size receives the loaded width and height, which become the region size.
      int file = RenderContext.resources.loadTexture(name, alpha, mask, scale, size);
      if (file == -1) {
         return -1;
      } else {
         int spr = allocate();
         if (spr == -1) {
            RenderContext.resources.release(file);
            return -1;
         } else {
            setRegion(spr, file, 0, 0, size[0], size[1], 1, 1, 1.0F);
            RenderContext.resources.release(file);
            return spr;
         }
      }
   }

   /**
    * Allocates a new id and copies transform, color, clip, blend, layer, parent, frame and sheet
    * data. The copy gets its own tween channels, and allocate's defaults for fixedSize, dirty and
    * animation state. Returns -1 for id -1 or when the pool is full.
    */
   public static int copy(int id) {
      if (id == -1) {
         return -1;
      } else {
         int copy = allocate();
         if (copy == -1) {
            return -1;
         }

         posX[copy] = posX[id];
         posY[copy] = posY[id];
         width[copy] = width[id];
         height[copy] = height[id];
         pivotX[copy] = pivotX[id];
         pivotY[copy] = pivotY[id];
         scaleX[copy] = scaleX[id];
         scaleY[copy] = scaleY[id];
         rotation[copy] = rotation[id];
         colorR[copy] = colorR[id];
         colorG[copy] = colorG[id];
         colorB[copy] = colorB[id];
         alpha[copy] = alpha[id];

         int i;
         for(i = 0; i < 4; ++i) {
            clipRect[copy * 4 + i] = clipRect[id * 4 + i];
         }

         visible[copy] = visible[id];
         renderMode[copy] = renderMode[id];
         blendMode[copy] = blendMode[id];
         blendParam[copy] = blendParam[id];
         layer[copy] = layer[id];
         parent[copy] = parent[id];
         frame[copy] = frame[id];

         for(i = 0; i < 7; ++i) {
            frameData[copy * 7 + i] = frameData[id * 7 + i];
         }

         // Each sprite holds its own reference because free releases the texture once per sprite.
         RenderContext.resources.retain(frameData[copy * 7 + 0]);

         for(i = 0; i < 6; ++i) {
            uvData[copy * 6 + i] = uvData[id * 6 + i];
         }

         // Rebuilds both matrices, since allocate built them from default fields before the copy.
         updateVertices(copy);
         refresh(copy);
         return copy;
      }
   }

   /**
    * Example: a 64 by 32 frame gets pivot (32, 16), so posX/posY then marks the sprite's center.
    */
   public static void centerPivot(int id) {
      pivotX[id] = width[id] / 2.0F;
      pivotY[id] = height[id] / 2.0F;
   }

   /**
    * Negative ids and ids already free are ignored, so a repeated free does nothing. Freeing stops
    * the animation, returns the four tween channels and releases the texture. The other fields
    * keep their values until allocate resets them.
    */
   public static void free(int id) {
      if (id >= 0 && inUse[id]) {
         inUse[id] = false;
         if (highWater == id + 1) {
            --highWater;
         }

         --count;
         animData[id * 5 + 2] = 0;

         for(int i = 0; i < 4; ++i) {
            RenderContext.stage.free(slots[id * 4 + i]);
         }

         RenderContext.resources.release(frameData[id * 7 + 0]);
      }
   }

   public static int getFrameCount(int spr) {
      return frameData[spr * 7 + 5];
   }

   public static float getWidth(int spr) {
      return width[spr];
   }

   public static float getHeight(int spr) {
      return height[spr];
   }

   /**
    * Wraps by the frame count: with 10 frames, setFrame(12) shows frame 2.
    */
   public static void setFrame(int spr, int frameNum) {
      frame[spr] = frameNum % frameData[spr * 7 + 5];
      refresh(spr);
   }

   public static int getFrame(int index) {
      return frame[index];
   }

   public static void setParent(int child, int parentId) {
      parent[child] = parentId;
   }

   /**
    * Negative ids, such as -1 entries from createGrid, give -1 instead of indexing the array.
    */
   public static int getTexture(int spr) {
      return spr < 0 ? -1 : frameData[spr * 7 + 0];
   }

   /**
    * Re-slices the current texture, keeping frame count and columns at scale 1. setRegion retains
    * and then releases this same texture as the old one; the outer pair holds an extra reference
    * across the whole call.
    */
   public static void setRegionBounds(int spr, int x, int y, int width, int height) {
      if (frameData[spr * 7 + 0] != -1) {
         RenderContext.resources.retain(frameData[spr * 7 + 0]);
         setRegion(spr, frameData[spr * 7 + 0], x, y, width, height, frameData[spr * 7 + 5], frameData[spr * 7 + 6], 1.0F);
         RenderContext.resources.release(frameData[spr * 7 + 0]);
      }
   }

   /**
    * Coordinates are frame pixels relative to the frame's top-left corner; x = -1 turns clipping
    * off. drawGl, drawNative and drawCanvas read this rectangle.
    */
   public static void setClipRect(int id, int x, int y, int width, int height) {
      clipRect[id * 4 + 0] = x;
      clipRect[id * 4 + 1] = y;
      clipRect[id * 4 + 2] = width;
      clipRect[id * 4 + 3] = height;
   }

   /**
    * A width or height of zero or less falls back to the full texture size. All four region values
    * are multiplied by scale and truncated, and a size that truncates to 0 becomes 1. Example: a
    * 256 by 128 texture, region (0, 0, 256, 128), 8 frames and 4 columns give 2 rows, frame UV
    * size 0.25 by 0.5, and sprite size 64 by 64.
    */
   public static void setRegion(int id, int file, int x, int y, int width, int height, int frames, int columns, float scale) {
      if (width <= 0) {
         width = RenderContext.resources.getWidth(file);
      }

      if (height <= 0) {
         height = RenderContext.resources.getHeight(file);
      }

      x = (int)((float)x * scale);
      y = (int)((float)y * scale);
      width = (int)((float)width * scale);
      height = (int)((float)height * scale);
      if (width == 0) {
         width = 1;
      }

      if (height == 0) {
         height = 1;
      }

      // Starts at the first frame so the frame stays within the new grid.
      frame[id] = 0;
      int oldTex = frameData[id * 7 + 0];
      frameData[id * 7 + 0] = file;
      frameData[id * 7 + 1] = x;
      frameData[id * 7 + 2] = y;
      frameData[id * 7 + 3] = width;
      frameData[id * 7 + 4] = height;
      frameData[id * 7 + 5] = frames;
      frameData[id * 7 + 6] = columns;
      // Rows is frames divided by columns, rounded up: 8 frames in 3 columns gives (7 / 3) + 1 = 3
      // rows.
      int rows = (frameData[id * 7 + 5] - 1) / frameData[id * 7 + 6] + 1;
      float uScale = (float)width / (float)RenderContext.resources.getWidth(file);
      float vScale = (float)height / (float)RenderContext.resources.getHeight(file);
      uvData[id * 6 + 2] = uScale / (float)frameData[id * 7 + 6];
      uvData[id * 6 + 3] = vScale / (float)rows;
      uvData[id * 6 + 0] = (float)x / (float)RenderContext.resources.getWidth(file);
      uvData[id * 6 + 1] = (float)y / (float)RenderContext.resources.getHeight(file);
      // refresh reads only the region and frame UV values set above, so it can run before the
      // sprite size is updated.
      refresh(id);
      SpritePool.width[id] = (float)width / (float)columns;
      SpritePool.height[id] = (float)height / (float)rows;
      uvData[id * 6 + 4] = SpritePool.width[id];
      uvData[id * 6 + 5] = SpritePool.height[id];
      // Retain comes before release, so re-binding the same texture never drops its count to zero
      // in between.
      RenderContext.resources.retain(file);
      RenderContext.resources.release(oldTex);
      // Last, because the model matrix depends on the width and height just set.
      updateVertices(id);
   }

   /**
    * Tiles copies of id over a width by height area starting at pixel (col, row), one extra tile
    * per axis. Example: width 100 with 32-pixel tiles gives 100 / 32 + 1 = 4 columns covering 128
    * pixels; with crop, the last column is clipped to 100 - 96 = 4 pixels. Ids that could not be
    * allocated are left as -1 in the result.
    */
   public static int[] createGrid(int id, int col, int row, int width, int height, boolean crop) {
      int itemW = (int)SpritePool.width[id];
      int itemH = (int)SpritePool.height[id];
      int cols = width / itemW + 1;
      int rows = height / itemH + 1;
      int[] ids = new int[cols * rows];
      int count = 0;

      for(int j = 0; j < rows; ++j) {
         for(int i = 0; i < cols; ++i) {
            ids[count] = copy(id);
            int spr = ids[count];
            ++count;
            if (spr == -1) {
               continue;
            }

            posX[spr] = (float)(itemW * i + col);
            posY[spr] = (float)(itemH * j + row);
            if (crop) {
               int deltaW = (i + 1) * itemW - width;
               int deltaH = (j + 1) * itemH - height;
               if (deltaW > 0 || deltaH > 0) {
                  // Clips from the frame's top-left corner, keeping only the part that lies inside
                  // the requested area.
                  clipRect[spr * 4 + 1] = clipRect[spr * 4 + 0] = 0;
                  if (deltaW > 0) {
                     clipRect[spr * 4 + 2] = itemW - deltaW;
                  } else {
                     clipRect[spr * 4 + 2] = itemW;
                  }

                  if (deltaH > 0) {
                     clipRect[spr * 4 + 3] = itemH - deltaH;
                  } else {
                     clipRect[spr * 4 + 3] = itemH;
                  }
               }

               updateVertices(spr);
            }
         }
      }

      return ids;
   }

   /**
    * Like createGrid along one axis. Example: length 100 with 32-pixel tiles gives 4 tiles; with
    * crop, the last is clipped to 100 - 96 = 4 pixels along the row and keeps full size across it.
    */
   public static int[] createRow(int id, int col, int row, int length, boolean vertical, boolean crop) {
      int size;
      if (vertical) {
         size = (int)height[id];
      } else {
         size = (int)width[id];
      }

      int num = length / size + 1;
      int[] ids = new int[num];
      int count = 0;

      for(int i = 0; i < num; ++i) {
         ids[count] = copy(id);
         int spr = ids[count];
         ++count;
         if (spr == -1) {
            continue;
         }

         if (vertical) {
            posX[spr] = (float)col;
            posY[spr] = (float)(size * i + row);
         } else {
            posX[spr] = (float)(size * i + col);
            posY[spr] = (float)row;
         }

         if (crop) {
            int delta = (i + 1) * size - length;
            if (delta > 0) {
               clipRect[spr * 4 + 1] = clipRect[spr * 4 + 0] = 0;
               if (vertical) {
                  clipRect[spr * 4 + 2] = (int)width[spr];
                  clipRect[spr * 4 + 3] = size - delta;
               } else {
                  clipRect[spr * 4 + 2] = size - delta;
                  clipRect[spr * 4 + 3] = (int)height[spr];
               }
            }

            updateVertices(spr);
         }
      }

      return ids;
   }

   /**
    * Writes -1 over each entry so the array no longer names ids that allocate may hand out again;
    * -1 entries are skipped by free, and a null array does nothing.
    */
   public static void freeAll(int[] sprites) {
      if (sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            free(sprites[i]);
            sprites[i] = -1;
         }
      }

   }

   /**
    * from and to are both inclusive indices into sprites.
    */
   public static void setPickable(int[] sprites, boolean flag, int from, int to) {
      for(int i = from; i <= to; ++i) {
         pickable[sprites[i]] = flag;
      }

   }

   /**
    * Example: 0x80FF0000 gives alpha 128 / 255, about 0.502, red 1, and green and blue 0; the &
    * 255 mask discards the sign bits that >> 24 carries in.
    */
   public static void setColorArgb(int id, int color) {
      alpha[id] = (float)(color >> 24 & 255) / 255.0F;
      colorR[id] = (float)(color >> 16 & 255) / 255.0F;
      colorG[id] = (float)(color >> 8 & 255) / 255.0F;
      colorB[id] = (float)(color & 255) / 255.0F;
   }

   /**
    * mode selects the channel: 0 reads p1/p2 as x/y, 1 as scale x/y, 2 reads p1 as rotation, and 3
    * reads p1..p4 as r, g, b, a. With resetInitial, a zero-time setTween first loads the current
    * field values before the target set with duration time. dirty puts the sprite into
    * advanceTween's work.
    */
   public static void startTween(int id, int mode, float time, int func, float p1, float p2, float p3, float p4, boolean resetInitial) {
      int channelId = slots[id * 4 + mode];
      RenderContext.stage.setEasing(channelId, func);
      if (resetInitial) {
         switch(mode) {
         case 0:
            RenderContext.stage.setTween(channelId, 0.0F, posX[id], posY[id], 0.0F, 0.0F);
            break;
         case 1:
            RenderContext.stage.setTween(channelId, 0.0F, scaleX[id], scaleY[id], 0.0F, 0.0F);
            break;
         case 2:
            RenderContext.stage.setTween(channelId, 0.0F, rotation[id], 0.0F, 0.0F, 0.0F);
            break;
         case 3:
            RenderContext.stage.setTween(channelId, 0.0F, colorR[id], colorG[id], colorB[id], alpha[id]);
         }
      }

      RenderContext.stage.setTween(channelId, time, p1, p2, p3, p4);
      dirty[id] = true;
      // With zero duration, updateTween runs at once with zero elapsed time, so the fields are
      // copied from the channel in this call rather than on the next advanceTween.
      if (time == 0.0F) {
         updateTween(id, 0.0F, false);
      }

   }

   public static boolean isTweening(int id, int mode) {
      int channelId = slots[id * 4 + mode];
      return RenderContext.stage.isRunning(channelId);
   }

   /**
    * Fields keep whatever values the last update wrote; dirty clears on the next updateTween that
    * finds no channel running and no animation playing.
    */
   public static void cancelTweens(int id) {
      for(int i = 0; i < 4; ++i) {
         RenderContext.stage.stop(slots[id * 4 + i]);
      }

   }

   /**
    * Does work only in OpenGL mode and only for sprites on the matrix path, since drawNative
    * computes placement at draw time. The pivot becomes a fraction of the size: a 64-wide sprite
    * with pivot 32 shifts the unit quad by -0.5.
    */
   public static void updateVertices(int id) {
      switch(RenderContext.renderMode) {
      case RenderContext.MODE_OPENGL:
         if (renderMode[id] != 0 || !RenderContext.glExtended) {
            float posOffsetX = 0.0F;
            float posOffsetY = 0.0F;
            int par = parent[id];
            if (par != -1) {
               posOffsetX = posX[par];
               posOffsetY = posY[par];
            }

            float x = posX[id] + posOffsetX;
            float y = posY[id] + posOffsetY;
            if (fixedSize[id]) {
               TextureMath.loadTransformScaled(modelMatrices, id * 16, -pivotX[id] / width[id], -pivotY[id] / height[id], scaleX[id], scaleY[id], width[id], height[id], rotation[id], x, y);
            } else {
               TextureMath.loadTransform(modelMatrices, id * 16, -pivotX[id] / width[id], -pivotY[id] / height[id], scaleX[id] * width[id], scaleY[id] * height[id], rotation[id], x, y);
            }
         }
         break;
      case RenderContext.MODE_ANDROID_CANVAS:
      default:
      }

   }

   /**
    * In Canvas mode nothing is cached, because drawCanvas derives the source rectangle from the
    * frame at draw time.
    */
   public static void refresh(int id) {
      switch(RenderContext.renderMode) {
      case RenderContext.MODE_OPENGL:
         updateTexMatrix(id);
         break;
      case RenderContext.MODE_ANDROID_CANVAS:
         updateTexMatrixUnused(id);
      }

   }

   public static void advanceTween(int id, float deltaTime) {
      if (dirty[id]) {
         updateTween(id, deltaTime, false);
      }

   }

   /**
    * Clears dirty, then sets it again if any channel is still running; advanceAnim can also set
    * it, so a sprite leaves the per-frame work once everything settles. Each channel exposes four
    * floats at channelId * 4 in stage.values. Color needs no matrix rebuild because it is applied
    * at draw time. force rebuilds the matrix anyway.
    */
   public static void updateTween(int id, float deltaTime, boolean force) {
      if (dirty[id]) {
         int vertChange = 0;
         dirty[id] = false;

         for(int i = 0; i < 4; ++i) {
            int channelId = slots[id * 4 + i];
            if (RenderContext.stage.isRunning(channelId)) {
               dirty[id] = true;
               RenderContext.stage.update(channelId, deltaTime);
               switch(i) {
               case 0:
                  posX[id] = RenderContext.stage.values[channelId * 4];
                  posY[id] = RenderContext.stage.values[channelId * 4 + 1];
                  vertChange |= 1;
                  break;
               case 1:
                  scaleX[id] = RenderContext.stage.values[channelId * 4];
                  scaleY[id] = RenderContext.stage.values[channelId * 4 + 1];
                  vertChange |= 1;
                  break;
               case 2:
                  rotation[id] = RenderContext.stage.values[channelId * 4];
                  vertChange |= 1;
                  break;
               case 3:
                  colorR[id] = RenderContext.stage.values[channelId * 4 + 0];
                  colorG[id] = RenderContext.stage.values[channelId * 4 + 1];
                  colorB[id] = RenderContext.stage.values[channelId * 4 + 2];
                  alpha[id] = RenderContext.stage.values[channelId * 4 + 3];
                  break;
               default:
                  break;
               }
            }
         }

         if ((vertChange & 1) != 0 || force) {
            updateVertices(id);
         }

         // Animation advances only here, so playAnim sets dirty to make sure this point is
         // reached.
         advanceAnim(id, deltaTime);
      }

   }

   public static void draw(int id) {
      // createGrid and createRow leave -1 where the pool was full.
      if (id == -1) {
         return;
      }

      switch(RenderContext.renderMode) {
      case RenderContext.MODE_OPENGL:
         drawGl(id);
         break;
      case RenderContext.MODE_ANDROID_CANVAS:
         drawCanvas(id, RenderContext.canvas);
      }

   }

   /**
    * Plays entry q, moves the sprite's queue head to the entry's next link at offset 4, and marks
    * q empty by setting its first frame to -1.
    */
   private static void startQueuedAnim(int id) {
      int q = queuedAnim[id];
      if (q != -1 && animQueue[q * 5 + 0] != -1) {
         playAnim(id, animQueue[q * 5 + 2], animQueue[q * 5 + 3], animQueueSpeed[q * 2 + 0], animQueue[q * 5 + 0], animQueue[q * 5 + 1]);
         queuedAnim[id] = animQueue[q * 5 + 4];
         animQueue[q * 5 + 0] = -1;
      }

   }

   /**
    * Mode 0, or a sprite with zero frames, stops animation. to = -1 means the last frame. Modes 1,
    * 3 and 4 start at from and step forward; any other mode starts at to and steps backward. speed
    * is in frames per unit of deltaTime. repeat counts finished cycles, and 0 never stops, because
    * advanceAnim decrements only a nonzero count.
    */
   public static void playAnim(int id, int mode, int repeat, float speed, int from, int to) {
      if (frameData[id * 7 + 5] != 0 && mode != 0) {
         dirty[id] = true;
         if (to == -1) {
            to = frameData[id * 7 + 5] - 1;
         }

         animData[id * 5 + 2] = mode;
         animData[id * 5 + 0] = from;
         animData[id * 5 + 1] = to;
         animSpeed[id * 2 + 0] = speed;
         animSpeed[id * 2 + 1] = 0.0F;
         if (animData[id * 5 + 2] != 1 && animData[id * 5 + 2] != 4 && animData[id * 5 + 2] != 3) {
            frame[id] = animData[id * 5 + 1];
            animData[id * 5 + 4] = -1;
         } else {
            frame[id] = animData[id * 5 + 0];
            animData[id * 5 + 4] = 1;
         }

         animData[id * 5 + 3] = repeat;
         refresh(id);
      } else {
         animData[id * 5 + 2] = 0;
      }

   }

   public static void stopAnim(int id) {
      animData[id * 5 + 2] = 0;
   }

   public static boolean isAnimStopped(int id) {
      return animData[id * 5 + 2] == 0;
   }

   /**
    * Adds speed times deltaTime to a fraction and moves by its whole part, keeping the rest.
    * Example: speed 10 and deltaTime 0.25 give 2.5, so the animation advances 2 frames and keeps
    * 0.5. A range of a single frame never advances.
    */
   private static void advanceAnim(int id, float deltaTime) {
      if (animData[id * 5 + 2] != 0) {
         int range = animData[id * 5 + 1] - animData[id * 5 + 0] + 1;
         if (range > 1) {
            dirty[id] = true;
            animSpeed[id * 2 + 1] += animSpeed[id * 2 + 0] * deltaTime;
            if (animSpeed[id * 2 + 1] >= 1.0F) {
               boolean cycleOver = false;
               int delta = (int)animSpeed[id * 2 + 1];
               frame[id] += delta * animData[id * 5 + 4];
               animSpeed[id * 2 + 1] -= (float)delta;
               int relFrame = frame[id] - animData[id * 5 + 0];
               switch(animData[id * 5 + 2]) {
               case 1:
               case 4:
                  // Forward modes wrap: range 4 and relative frame 5 give 5 % 4 = 1. On the last
                  // repeat, mode 1 holds the last frame and mode 4 returns to the first.
                  if (relFrame >= range) {
                     if (animData[id * 5 + 3] == 1) {
                        relFrame = range - 1;
                        if (animData[id * 5 + 2] == 4) {
                           relFrame = 0;
                        }
                     } else {
                        relFrame %= range;
                     }

                     cycleOver = true;
                  }
                  break;
               case 2:
                  // Backward mode wraps from the end: range 4 and relative frame -2 give (-2 + 4)
                  // % 4 = 2; on the last repeat it holds the first frame.
                  if (relFrame < 0) {
                     if (animData[id * 5 + 3] == 1) {
                        relFrame = 0;
                     } else {
                        relFrame = (relFrame + range) % range;
                     }

                     cycleOver = true;
                  }
                  break;
               case 3:
                  // Ping-pong: reverse direction at either end.
                  if (relFrame < 0 && animData[id * 5 + 4] < 0) {
                     // With range 4 the sequence runs 0, 1, 2, 3, 2, 1, 0, 1 and so on; only the
                     // turn at the bottom counts as a finished cycle.
                     animData[id * 5 + 4] = 1;
                     relFrame = 1;
                     cycleOver = true;
                  }

                  if (relFrame >= range && animData[id * 5 + 4] > 0) {
                     // Stepping past the top turns back to range - 2 without ending a cycle.
                     relFrame = range - 2;
                     animData[id * 5 + 4] = -1;
                  }
               }

               frame[id] = relFrame + animData[id * 5 + 0];
               refresh(id);
               // When the repeat count reaches zero, the animation stops and any queued animation
               // starts within the same step.
               if (cycleOver && animData[id * 5 + 3] != 0) {
                  --animData[id * 5 + 3];
                  if (animData[id * 5 + 3] == 0) {
                     stopAnim(id);
                     if (queuedAnim[id] != -1) {
                        startQueuedAnim(id);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Tests an axis-aligned box built from position, parent offset, pivot and scale, ignoring
    * rotation; left and top are inclusive, right and bottom exclusive. Example: posX 100, pivot
    * 16, scale 2 and width 32 give x in [68, 132).
    */
   public static boolean containsPoint(int id, float x, float y) {
      float offsetX = 0.0F;
      float offsetY = 0.0F;
      int parent = SpritePool.parent[id];
      if (parent != -1) {
         offsetX = posX[parent];
         offsetY = posY[parent];
      }

      float x1 = posX[id] + offsetX;
      float y1 = posY[id] + offsetY;
      return x1 - pivotX[id] * scaleX[id] <= x && x1 + (width[id] - pivotX[id]) * scaleX[id] > x && y1 - pivotY[id] * scaleY[id] <= y && y1 + height[id] * scaleY[id] - pivotY[id] * scaleY[id] > y;
   }

   public static int getParent(int id) {
      return parent[id];
   }

   // Returns the first index in [from, to] whose sprite contains the point, or -1.
   public static int findAt(float x, float y, int[] sprites, int from, int to) {
      for(int i = from; i <= to; ++i) {
         if (containsPoint(sprites[i], x, y)) {
            return i;
         }
      }

      return -1;
   }

   // Returns the last index in [from, to] whose sprite position lies within the radius, or -1.
   public static int findNear(float x, float y, int[] sprites, int from, int to, float radius) {
      // Compares squared distances, so no square root is taken; the distance is from the sprite
      // position without any parent offset, and a sprite exactly at the radius does not count.
      float radiusSq = radius * radius;
      int found = -1;

      for(int i = from; i <= to; ++i) {
         float dx = posX[sprites[i]] - x;
         float dy = posY[sprites[i]] - y;
         if (dx * dx + dy * dy < radiusSq) {
            found = i;
         }
      }

      return found;
   }

   /**
    * Maps the sprite's box into screen pixels with the renderer's scale and offset, then orders
    * each axis so current holds the larger edge and desired the smaller. The result is true when
    * the box overlaps the screen at all. Example: on a 480-wide screen, a box spanning -20 to 40
    * passes, because 40 >= 0 and -20 <= 480.
    */
   public static boolean isOnScreen(int input) {
      float desiredX = 0.0F;
      float desiredY = 0.0F;
      float currentX = 0.0F;
      float currentY = 0.0F;
      boolean result = false;
      currentX = (posX[input] - pivotX[input] * scaleX[input]) * RenderContext.renderer.scaleX + RenderContext.renderer.offsetX;
      desiredX = currentX + width[input] * scaleX[input] * RenderContext.renderer.scaleX;
      currentY = (posY[input] - pivotY[input] * scaleY[input]) * RenderContext.renderer.scaleY + RenderContext.renderer.offsetY;
      desiredY = (posY[input] + (height[input] - pivotY[input]) * scaleY[input]) * RenderContext.renderer.scaleY + RenderContext.renderer.offsetY;
      if (!(currentX > desiredX)) {
         float tempX = desiredX;
         desiredX = currentX;
         currentX = tempX;
      }

      if (!(currentY > desiredY)) {
         float tempY = desiredY;
         desiredY = currentY;
         currentY = tempY;
      }

      if (!(currentX < 0.0F) && !(desiredX > (float)RenderContext.screenWidth) && !(currentY < 0.0F) && !(desiredY > (float)RenderContext.screenHeight)) {
         result = true;
      }

      return result;
   }

   /**
    * Canvas mode keeps no texture matrix.
    */
   private static void updateTexMatrixUnused(int id) {
   }

   /**
    * Picks the frame's cell and writes it into an identity matrix: scale in entries 0 and 5,
    * translation in entries 12 and 13, as in OpenGL's column-major layout. Example: with 4
    * columns, u-size 0.25 and v-size 0.5, frame 5 is column 1, row 1, giving offset (0.25, 0.5).
    */
   public static void updateTexMatrix(int id) {
      if (renderMode[id] != 0 || !RenderContext.glExtended) {
         float framesPerRow = (float)frame[id] % (float)frameData[id * 7 + 6];
         float framesPerColumn = (float)(frame[id] / frameData[id * 7 + 6]);
         UNIT_QUAD[0] = framesPerRow * uvData[id * 6 + 2] + uvData[id * 6 + 0];
         UNIT_QUAD[1] = framesPerColumn * uvData[id * 6 + 3] + uvData[id * 6 + 1];
         UNIT_QUAD[6] = UNIT_QUAD[0] + uvData[id * 6 + 2];
         UNIT_QUAD[7] = UNIT_QUAD[1] + uvData[id * 6 + 3];
         TextureMath.loadIdentity(texMatrices, id * 16);
         texMatrices[id * 16 + 12] = UNIT_QUAD[0];
         texMatrices[id * 16 + 13] = UNIT_QUAD[1];
         texMatrices[id * 16 + 0] = uvData[id * 6 + 2];
         texMatrices[id * 16 + 5] = uvData[id * 6 + 3];
      }

   }

   /**
    * Sets color and blending, then draws through drawNative or through the shared quad with this
    * sprite's matrices.
    */
   public static void drawGl(int id) {
      if (visible[id]) {
         RenderContext.gl.glEnable(3553);
         int tex = frameData[id * 7 + 0];
         RenderContext.resources.selectTexture(tex);
         float opacity = alpha[id];
         boolean opaque = RenderContext.resources.isOpaque(tex);
         // Blend modes 1 and 2, and mode 3 on an opaque texture (drawn with GL_ONE by setBlend),
         // get color premultiplied by opacity.
         if (blendMode[id] != 1 && (blendMode[id] != 3 || !opaque)) {
            if (blendMode[id] == 2) {
               RenderContext.gl.glColor4f(colorR[id] * opacity, colorG[id] * opacity, colorB[id] * opacity, opacity);
            } else {
               RenderContext.gl.glColor4f(colorR[id], colorG[id], colorB[id], opacity);
            }
         } else {
            RenderContext.gl.glColor4f(colorR[id] * opacity, colorG[id] * opacity, colorB[id] * opacity, opacity);
         }

         if (blendMode[id] == 3) {
            RenderContext.renderer.setBlend(blendMode[id], opaque, blendParam[id]);
         } else {
            // For mode 3 the second argument is the texture's opacity; otherwise it is whether
            // alpha exceeds 0.995.
            RenderContext.renderer.setBlend(blendMode[id], alpha[id] > 0.995F, blendParam[id]);
         }

         if (renderMode[id] == 0 && RenderContext.glExtended) {
            drawNative(id);
         } else {
            // Loads this sprite's texture-matrix slot and then its model-matrix slot, each under
            // the mode selected just before; identity is loaded instead when
            // RenderContext.useGlMatrix is false.
            RenderContext.gl.glMatrixMode(5890);
            if (RenderContext.useGlMatrix) {
               RenderContext.gl.glLoadMatrixf(texMatrices, id * 16);
            } else {
               RenderContext.gl.glLoadIdentity();
            }

            RenderContext.gl.glMatrixMode(5888);
            if (RenderContext.useGlMatrix) {
               RenderContext.gl.glLoadMatrixf(modelMatrices, id * 16);
            } else {
               RenderContext.gl.glLoadIdentity();
            }

            if (clipRect[id * 4 + 0] != -1) {
               RenderContext.gl.glEnable(3089);
               // Converts the top-down clip position to the scissor's bottom-up origin: viewHeight
               // 480, posY 100, clip y 0 and height 64 give 480 - 100 - 64 = 316.
               RenderContext.gl.glScissor(clipRect[id * 4 + 0] + (int)posX[id], RenderContext.viewHeight - (clipRect[id * 4 + 1] + (int)posY[id]) - ((int)height[id]), clipRect[id * 4 + 2], clipRect[id * 4 + 3]);
               quadBatch.draw(0, 0, 2);
               RenderContext.gl.glDisable(3089);
            } else {
               quadBatch.draw(0, 0, 2);
            }
         }
      }

   }

   /**
    * Draws a screen-aligned rectangle through the crop-rectangle extension, so rotation has no
    * effect and negative scales only mirror. With no flip, the crop origin sits on the cell's far
    * row (offsetY 1) with a negative crop height. A negative scaleY moves it to the near row with
    * a positive height, and a negative scaleX moves it to the right edge with a negative width.
    */
   private static void drawNative(int id) {
      float framesPerRow = (float)frame[id] % (float)frameData[id * 7 + 6];
      float framesPerColumn = (float)(frame[id] / frameData[id * 7 + 6]);
      float invertX = 1.0F;
      float invertY = 1.0F;
      float offsetX = 0.0F;
      float offsetY = 1.0F;
      if (scaleX[id] < 0.0F) {
         invertX = -1.0F;
         offsetX = 1.0F;
      }

      if (scaleY[id] < 0.0F) {
         invertY = -1.0F;
         offsetY = 0.0F;
      }

      float deviceX = RenderContext.renderer.scaleX;
      float deviceY = RenderContext.renderer.scaleY;
      float posOffsetX = 0.0F;
      float posOffsetY = 0.0F;
      float x = posX[id];
      float y = posY[id];
      float subWidth = uvData[id * 6 + 4];
      float subHeight = uvData[id * 6 + 5];
      rectBuf[0] = (int)((framesPerRow + offsetX) * subWidth + (float)frameData[id * 7 + 1]);
      rectBuf[1] = (int)((framesPerColumn + offsetY) * subHeight + (float)frameData[id * 7 + 2]);
      if (clipRect[id * 4 + 0] != -1) {
         rectBuf[0] += clipRect[id * 4 + 0];
         // Clipping moves the crop origin by clip y plus the rows cut below the clip. The
         // destination y moves by the same rows. Example: cell height 64 and clip height 40 give
         // 24. The compound assignment casts the float back to int.
         rectBuf[1] -= (float)clipRect[id * 4 + 1] + (subHeight - (float)clipRect[id * 4 + 3]);
         subWidth = (float)clipRect[id * 4 + 2];
         y -= subHeight - (float)clipRect[id * 4 + 3];
         subHeight = (float)clipRect[id * 4 + 3];
      }

      rectBuf[2] = (int)(subWidth * invertX);
      rectBuf[3] = (int)(-subHeight * invertY);
      int par = parent[id];
      if (par != -1) {
         posOffsetX = posX[par];
         posOffsetY = posY[par];
      }

      x += posOffsetX;
      y += posOffsetY;
      // RenderContext.skipFrames and RenderContext.lastMode are added as x and y offsets in game
      // units before device scaling.
      float finalX = (offsetX * width[id] - pivotX[id]) * scaleX[id] + x + (float)RenderContext.skipFrames;
      float finalY = (offsetY * height[id] - pivotY[id]) * scaleY[id] + y + (float)RenderContext.lastMode;
      if (clipRect[id * 4 + 0] == -1) {
         subWidth = width[id];
         subHeight = height[id];
      }

      float finalWidth = invertX * (subWidth * scaleX[id]);
      float finalHeight = invertY * (subHeight * scaleY[id]);
      float finalScaleX = finalWidth * deviceX;
      float finalScaleY = finalHeight * deviceY;
      float screenX = finalX * deviceX + RenderContext.renderer.offsetX;
      // glDrawTexfOES takes window coordinates that count from the bottom, hence viewHeight -
      // screenY in the call below.
      float screenY = finalY * deviceY + RenderContext.renderer.offsetY;
      // Keep sub-pixel sizes at least one pixel so the sprite does not vanish.
      if (finalScaleX > 0.0F && finalScaleX < 1.0F) {
         finalScaleX = 1.0F;
      } else if (finalScaleX < 0.0F && finalScaleX > -1.0F) {
         finalScaleX = -1.0F;
      }

      if (finalScaleY > 0.0F && finalScaleY < 1.0F) {
         finalScaleY = 1.0F;
      } else if (finalScaleY < 0.0F && finalScaleY > -1.0F) {
         finalScaleY = -1.0F;
      }

      if (finalScaleX != 0.0F && finalScaleY != 0.0F) {
         try {
            // 35741 is GL_TEXTURE_CROP_RECT_OES.
            ((GL11)RenderContext.gl).glTexParameteriv(3553, 35741, rectBuf, 0);
            ((GL11Ext)RenderContext.gl).glDrawTexfOES(screenX, (float)RenderContext.viewHeight - screenY, 0.0F, finalScaleX, finalScaleY);
         } catch (Exception e) {
            e.printStackTrace();
            RenderContext.glExtended = false;
         }
      }

   }

   public static void drawTo(int id, Canvas canvas) {
      drawCanvas(id, canvas);
   }

   /**
    * Computes the source rectangle in texels from the frame grid and draws it scaled into screen
    * pixels. With blendMode 1, the paint is white, with alpha = opacity times the average color.
    * Example: opacity 1 and color (1, 0.5, 0) give alpha 1.5 * 255 / 3 = 127.
    */
   private static void drawCanvas(int id, Canvas canvas) {
      if (visible[id]) {
         Bitmap drawbit = RenderContext.resources.getBitmap(frameData[id * 7 + 0]);
         if (drawbit != null) {
            float opacity = alpha[id];
            if (alpha[id] > 1.0F) {
               opacity = 1.0F;
            }

            if (blendMode[id] == 1) {
               RenderContext.renderer.getPaint().setARGB((int)(opacity * (colorR[id] + colorG[id] + colorB[id]) * 255.0F / 3.0F), 255, 255, 255);
            } else {
               RenderContext.renderer.getPaint().setARGB((int)(opacity * 255.0F), (int)(colorR[id] * 255.0F), (int)(colorG[id] * 255.0F), (int)(colorB[id] * 255.0F));
            }

            RenderContext.renderer.setBlend(blendMode[id], alpha[id] > 0.995F, blendParam[id]);
            // Cellsx is the row count. Example: a 256 by 128 region with 8 frames in 4 columns
            // gives 64 by 64 cells; frame 6 is column 2, row 1, so the source starts at (128, 64)
            // plus the region origin.
            int cellW = frameData[id * 7 + 3] / frameData[id * 7 + 6];
            int Cellsx = (frameData[id * 7 + 5] - 1) / frameData[id * 7 + 6] + 1;
            int cellH = frameData[id * 7 + 4] / Cellsx;
            int framesPerRow = frame[id] % frameData[id * 7 + 6];
            int framesPerColumn = frame[id] / frameData[id * 7 + 6];
            float subWidth = width[id];
            float subHeight = height[id];
            Rect srcRect = tmpRect;
            tmpRect.left = framesPerRow * cellW + frameData[id * 7 + 1];
            srcRect.top = framesPerColumn * cellH + frameData[id * 7 + 2];
            // right and bottom first hold the cell size and become absolute edges once left and
            // top are added below.
            tmpRect.right = cellW;
            tmpRect.bottom = cellH;
            if (clipRect[id * 4 + 0] != -1) {
               tmpRect.left += clipRect[id * 4 + 0];
               tmpRect.top += clipRect[id * 4 + 1];
               tmpRect.right = Math.min(cellW, clipRect[id * 4 + 2]);
               tmpRect.bottom = Math.min(cellH, clipRect[id * 4 + 3]);
               // The destination shrinks in the same proportion as the source: a 32-pixel clip of
               // a 64-pixel cell halves the width.
               subWidth = width[id] * (float)tmpRect.right / (float)cellW;
               subHeight = height[id] * (float)tmpRect.bottom / (float)cellH;
            }

            srcRect.right += srcRect.left;
            srcRect.bottom += srcRect.top;
            float posOffsetX = 0.0F;
            float posOffsetY = 0.0F;
            float x = posX[id];
            float y = posY[id];
            int par = parent[id];
            if (par != -1) {
               posOffsetX = posX[par];
               posOffsetY = posY[par];
            }

            x += posOffsetX;
            y += posOffsetY;
            // Fast path for unrotated, unmirrored sprites, using a direct destination rectangle.
            // The other path builds a matrix: pivot, scale, rotation in degrees, position, device
            // scale and offsets. setMatrix replaces the canvas matrix, so save and restore bracket
            // it.
            if (rotation[id] == 0.0F && !(scaleX[id] < 0.0F) && !(scaleY[id] < 0.0F)) {
               tmpRectF.left = (x - pivotX[id] * scaleX[id] + (float)RenderContext.skipFrames) * RenderContext.renderer.scaleX + RenderContext.renderer.offsetX;
               tmpRectF.top = (y - pivotY[id] * scaleY[id] + (float)RenderContext.lastMode) * RenderContext.renderer.scaleY + RenderContext.renderer.offsetY;
               tmpRectF.right = tmpRectF.left + subWidth * scaleX[id] * RenderContext.renderer.scaleX;
               tmpRectF.bottom = tmpRectF.top + subHeight * scaleY[id] * RenderContext.renderer.scaleY;
               canvas.drawBitmap(drawbit, tmpRect, tmpRectF, RenderContext.renderer.getPaint());
            } else {
               canvas.save();
               tmpMatrix.setTranslate(-pivotX[id], -pivotY[id]);
               tmpMatrix.postScale(scaleX[id], scaleY[id]);
               tmpMatrix.postRotate(rotation[id]);
               tmpMatrix.postTranslate(x, y);
               tmpMatrix.postScale(RenderContext.renderer.scaleX, RenderContext.renderer.scaleY);
               tmpMatrix.postTranslate((float)RenderContext.skipFrames + RenderContext.renderer.offsetX, (float)RenderContext.lastMode + RenderContext.renderer.offsetY);
               canvas.setMatrix(tmpMatrix);
               tmpRectF.left = 0.0F;
               tmpRectF.top = 0.0F;
               tmpRectF.right = subWidth + tmpRectF.left;
               tmpRectF.bottom = subHeight + tmpRectF.top;
               canvas.drawBitmap(drawbit, tmpRect, tmpRectF, RenderContext.renderer.getPaint());
               canvas.restore();
            }
         }

      }
   }

   /**
    * Multiplies pivot and position by amount and rounds to whole units. Example: pivot 15 at 1.5
    * becomes 23. Size and scale are unchanged, and the matrices are not rebuilt here.
    */
   public static void scaleBy(int id, float amount) {
      pivotX[id] = (float)Math.round(pivotX[id] * amount);
      pivotY[id] = (float)Math.round(pivotY[id] * amount);
      posX[id] = (float)Math.round(posX[id] * amount);
      posY[id] = (float)Math.round(posY[id] * amount);
   }
}
