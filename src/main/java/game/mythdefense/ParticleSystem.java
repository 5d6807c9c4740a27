/*
 * Manages pooled particle emitters in four sprite groups of 32 slots each, where every slot owns a
 * fixed run of cells in its group's sprite. A caller takes a slot with allocSlot, sets its spawn
 * point and direction, calls activateSlot, and later calls markFading. Each update call advances
 * groups 2 and 3, spawning at most one cell per active slot and releasing a fading slot once none
 * of its cells is alive. Slot numbers are global, so slot 70 is local slot 6 of group 2.
 */
package game.mythdefense;

import game.engine.ExtendedSprite;
import game.engine.RenderContext;

public class ParticleSystem {
  public static final int GROUP_SIZE  = 32;
  public static final int GROUP_COUNT = 4;

  public static ParticleSystem instance = null;

  /**
   * Cells per slot and frame-grid size per group; group 3 gives each slot 8 cells, so its sprite
   * holds 32 × 8 = 256 entries.
   */
  private static final int[] cellCounts = { 1, 6, 8, 8 };
  private static final int[] cellSizes  = { 2, 6, 2, 8 };

  private ExtendedSprite[] emitters = new ExtendedSprite[GROUP_COUNT];

  // Slot state: 0=free, 1=active, 2=allocated, 3=fading out
  private int[] slotStates = new int[GROUP_SIZE * GROUP_COUNT];
  /**
   * Two floats per global slot: index slot*2 holds x and slot*2+1 holds y; spawnDir uses the same
   * layout.
   */
  private float[] spawnPos = new float[GROUP_SIZE * 2 * GROUP_COUNT];
  private float[] spawnDir = new float[GROUP_SIZE * 2 * GROUP_COUNT];

  public static void init() {
    instance = new ParticleSystem();
    instance.createEmitters();
  }

  public void createEmitters() {
    for (int group = 0; group < GROUP_COUNT; group++) {
      int texture = RenderContext.resources.loadTexture(String.format("img/psys/ps%02d.png", group), true, 1, 1.0f, null);
      emitters[group] = new ExtendedSprite();
      emitters[group].allocate(GROUP_SIZE * cellCounts[group]);
      emitters[group].setTexture(texture, cellSizes[group], cellSizes[group], 0, 0);
      emitters[group].setOffset(RenderContext.resources.getWidth(texture) / cellSizes[group] / 2, RenderContext.resources.getHeight(texture) / 2);

      for (int offset = 0; offset < emitters[group].getCount(); offset++) {
        emitters[group].alive[offset] = false;
        emitters[group].colors[offset * 4 + 0] = emitters[group].colors[offset * 4 + 1] = emitters[group].colors[offset * 4 + 2] = emitters[group].colors[offset * 4 + 3] = 1.0f;
      }

      for (int slot = 0; slot < GROUP_SIZE; slot++) {
        slotStates[slot] = 0;
      }

      emitters[group].applyTransform();
      emitters[group].setRenderMode(0);
    }
  }

  /**
   * Scans only the type's block, so type 2 searches slots 64 to 95 and claims the first free one
   * as state 2, or returns -1 when all 32 are taken; an allocated slot cannot spawn until
   * activateSlot sets state 1.
   */
  public int allocSlot(int type) {
    int start = type * GROUP_SIZE;
    for (int slot = start; slot < start + GROUP_SIZE; slot++) {
      if (slotStates[slot] == 0) {
        slotStates[slot] = 2;
        return slot;
      }
    }
    return -1;
  }

  public void setSpawn(int slot, float x, float y) {
    spawnPos[slot * 2 + 0] = x;
    spawnPos[slot * 2 + 1] = y;
  }

  public void setDirection(int slot, float dx, float dy) {
    spawnDir[slot * 2 + 0] = dx;
    spawnDir[slot * 2 + 1] = dy;
  }

  public void activateSlot(int slot) {
    int group = slot / GROUP_SIZE;
    int cells = cellCounts[group];
    // Start of the slot's cell run: slot 70 gives group 2, eight cells, base (70 - 64) × 8 = 48.
    int base = (slot - group * GROUP_SIZE) * cells;

    // Stagger the start of each cell so particles do not spawn all at once
    switch (group) {
    case 2:
      for (int offset = 0; offset < cells; offset++) {
        // Group 2 leaves live cells alone so a reactivated slot keeps its particles, while group 3
        // hides all of them; the delay k / 8 is counted down before cell k may spawn.
        if (!emitters[group].alive[base + offset]) {
          emitters[group].tints[base + offset] = (float) offset / cells;
          emitters[group].xsExt[base + offset] = 0f;
        }
      }
      break;

    case 3:
      for (int offset = 0; offset < cells; offset++) {
        emitters[group].alive[base + offset] = false;
        emitters[group].tints[base + offset] = (float) offset / cells;
        emitters[group].xsExt[base + offset] = 0f;
      }
      break;

    default:
      break;
    }

    slotStates[slot] = 1;
  }

  /**
   * Returns the slot to free and hides its cells with life zeroed, so a later activation starts
   * from empty cells.
   */
  public void releaseSlot(int slot) {
    slotStates[slot] = 0;
    int type = slot / GROUP_SIZE;
    int index = slot % GROUP_SIZE;
    int base = cellCounts[type] * index;
    for (int offset = 0; offset < cellCounts[type]; offset++) {
      emitters[type].alive[base + offset] = false;
      emitters[type].xsExt[base + offset] = 0f;
    }
  }

  public boolean isActive(int slot) {
    return slotStates[slot] == 1;
  }

  public void markFading(int slot) {
    // Free slots stay free; any other state stops spawning, since spawning needs state 1, while
    // existing cells keep ageing until updateSparks or updateSmoke finds nothing left.
    if (slotStates[slot] != 0) {
      slotStates[slot] = 3;
    }
  }

  public void update(float dt) {
    updateSparks(dt);
    updateSmoke(dt);
  }

  public void updateSparks(float dt) {
    ExtendedSprite emitter = emitters[2];
    int cells = cellCounts[2];
    // xsExt holds a cell's remaining life from 1 down to 0, so a spark lasts 1 / 3.1 ≈ 0.32 units
    // of dt; tints counts a start delay down at the same rate.
    float lifeStep = 3.1f * dt;

    for (int slot = 0; slot < GROUP_SIZE; slot++) {
      int type = slot + 2 * GROUP_SIZE;
      if (slotStates[type] == 0) {
        continue;
      }

      int base = cells * slot;
      boolean spawned = false;
      boolean active = false;

      // Walks the slot's order run from the newest end; a spawned cell moves to the end by
      // shifting only later positions, which this pass already visited, so no cell is processed
      // twice.
      for (int k = base + cells - 1; k >= base; k--) {
        int offset = emitter.order[k];

        // A delayed cell stays hidden but counts as active, so a fading slot is released only
        // after every delay has run out.
        if (emitter.tints[offset] > 0f) {
          emitter.tints[offset] -= lifeStep;
          emitter.alive[offset] = false;
          active = true;
          continue;
        }

        emitter.xsExt[offset] -= lifeStep;
        if (emitter.xsExt[offset] < 0f) {
          emitter.xsExt[offset] = 0f;
        }

        if (emitter.xsExt[offset] <= 0f && slotStates[type] == 1) {
          if (!spawned) {
            for (int j = k - base; j < cells - 1; j++) {
              emitter.order[base + j] = emitter.order[base + j + 1];
            }
            emitter.order[base + cells - 1] = offset;
            emitter.xs[offset] = spawnPos[type * 2 + 0];
            emitter.ys[offset] = spawnPos[type * 2 + 1];
            emitter.xsExt[offset] = 1f;
            emitter.widths[offset] = 0.4f;
            emitter.heights[offset] = emitter.widths[offset];
            emitter.colors[offset * 4 + 3] = 1f;
            emitter.alive[offset] = true;
            // Velocity is a direction component plus random jitter of ±0.15, scaled by 180, and is
            // added to the position on each update.
            emitter.zsExt[offset] = ((float)Math.random() * 0.3f - 0.15f + spawnDir[type * 2 + 1]) * 180f;
            emitter.alphas[offset] = ((float)Math.random() * 0.3f - 0.15f + spawnDir[type * 2 + 0]) * 180f;
            emitter.frames[offset] = offset % 2;
            spawned = true;
          } else {
            emitter.alive[offset] = false;
          }
        } else {
          emitter.widths[offset] += lifeStep * 1.6f * (8f * dt * (dt - 1f) + 1f);
          emitter.heights[offset] = emitter.widths[offset];

          // Fades in over the first quarter of life and out over the last half: at life 0.9 alpha
          // is 0.4 × 1.8 = 0.72, and at life 0.3 it is 1 × 0.6 = 0.6.
          float alpha = (1f - emitter.xsExt[offset]) * 4f;
          if (alpha > 1f) {
            alpha = 1f;
          }
          alpha *= emitter.xsExt[offset] * 2f;
          if (alpha > 1f) {
            alpha = 1f;
          }

          emitter.colors[offset * 4 + 3] = alpha;
          emitter.xs[offset] += emitter.zsExt[offset] * dt;
          emitter.ys[offset] += emitter.alphas[offset] * dt;

          // Damps velocity by 1 / (2dt + 1), so dt = 0.5 halves it.
          float decay = 1f / (2f * dt + 1f);
          emitter.zsExt[offset] *= decay;
          emitter.alphas[offset] *= decay;
          emitter.alive[offset] = emitter.xsExt[offset] > 0f;
        }

        active |= emitter.alive[offset];
      }

      // Releases only slots marked fading whose cells are all dead and past their delays.
      if (!active && slotStates[slot + 2 * GROUP_SIZE] == 3) {
        releaseSlot(slot + 2 * GROUP_SIZE);
      }
    }

    // Draws only when the sprite's render mode is 1; createEmitters sets mode 0.
    switch (emitter.getRenderMode()) {
      case 1:
        emitter.draw(true, true, true);
        return;
    }
  }

  public void updateSmoke(float dt) {
    ExtendedSprite emitter = emitters[3];
    int cells = cellCounts[3];
    // Same life, delay and spawn scheme as sparks, but without any movement.
    float lifeStep = 3.2f * dt;

    for (int slot = 0; slot < GROUP_SIZE; slot++) {
      int type = slot + 3 * GROUP_SIZE;
      if (slotStates[type] == 0) {
        continue;
      }

      int base = cells * slot;
      boolean spawned = false;
      boolean active = false;

      for (int k = base + cells - 1; k >= base; k--) {
        int offset = emitter.order[k];

        if (emitter.tints[offset] > 0f) {
          emitter.tints[offset] -= lifeStep;
          emitter.alive[offset] = false;
          active = true;
          continue;
        }

        emitter.xsExt[offset] -= lifeStep;
        if (emitter.xsExt[offset] < 0f) {
          emitter.xsExt[offset] = 0f;
        }

        if (emitter.xsExt[offset] <= 0f && slotStates[type] == 1) {
          if (!spawned) {
            for (int j = k - base; j < cells - 1; j++) {
              emitter.order[base + j] = emitter.order[base + j + 1];
            }
            emitter.order[base + cells - 1] = offset;
            emitter.xs[offset] = spawnPos[type * 2 + 0];
            emitter.ys[offset] = spawnPos[type * 2 + 1];
            emitter.xsExt[offset] = 1f;
            emitter.widths[offset] = 0.7f;
            emitter.heights[offset] = emitter.widths[offset];
            emitter.colors[offset * 4 + 3] = 1f;
            emitter.alive[offset] = true;
            spawned = true;
          } else {
            emitter.alive[offset] = false;
          }
        } else {
          emitter.widths[offset] += lifeStep * 1.4f;
          emitter.heights[offset] = emitter.widths[offset];
          // Steps through the 8 frames as the puff ages: life 0.5 gives frame 8 × 0.5 = 4.
          emitter.frames[offset] = (int)((float)cells * (1f - emitter.xsExt[offset]));

          float alpha = (1f - emitter.xsExt[offset]) * 4f;
          if (alpha > 1f) {
            alpha = 1f;
          }
          alpha *= emitter.xsExt[offset] * 2f;
          if (alpha > 1f) {
            alpha = 1f;
          }

          emitter.colors[offset * 4 + 3] = alpha;
          emitter.alive[offset] = emitter.xsExt[offset] > 0f;
        }

        active |= emitter.alive[offset];
      }

      if (!active && slotStates[slot + 3 * GROUP_SIZE] == 3) {
        releaseSlot(slot + 3 * GROUP_SIZE);
      }
    }

    switch (emitter.getRenderMode()) {
      case 1:
        emitter.draw(true, true, true);
        return;
    }
  }

  /**
   * Calls render on all four group sprites, including groups 0 and 1, which update never advances.
   */
  public void resetAll() {
    for (int group = 0; group < emitters.length; group++) {
      emitters[group].render();
    }
  }
}
