/*
 * Throttles positional spell sounds and forwards music and focus calls to GameController.listener.
 * castAt scales a sound by how far its map point lies off screen and by zoom, and skips it when
 * the shared cooldown is too high for it, with the limit shrinking for each repeat of its id in an
 * 8-slot ring. Only update lowers the cooldown and clears ring slots, so without it castAt soon
 * stops playing anything.
 */
package game.mythdefense;

import game.engine.RenderContext;

public class SpellQueue
{
  public static SpellQueue instance = null;
  private boolean enabled = true;
  private boolean active = true;

  private float cooldown = 0.0F;

  private float rate = 1F;

  private int[] recentSpells = new int[8];
  private int queueHead = 0;
  private float queueProgress = 0.0F;
  private int lastSpell = -1;

  public static float haste = 0.0F;
  public static void initialize() {
    instance = new SpellQueue();
    instance.setRate(7.0F);
  }

  public void setRate(float charges) {
    rate = charges;
  }

  /**
   * active ends up true only when both flags are true, and the last music id is replayed only when
   * that combined state changed and an id was cast earlier.
   */
  public void setActive(boolean force, boolean allow) {
    boolean prev = active && enabled;
    enabled = force;
    active = (allow) && enabled;
    if (!allow)
      GameController.listener.onFocusChanged(true);
    else if ((active != prev) && (lastSpell != -1))
      cast(lastSpell, true);
    if (!enabled) {
      GameController.listener.stopAll();
    }
  }

  public void cast(int s, boolean enabled) {
    lastSpell = s;
    if (active)
      GameController.listener.playMusic(s, enabled);
  }

  public void clearCast() {
    if (active) {
      GameController.listener.onFocusChanged(true);
      lastSpell = -1;
    }
  }

  public void update(float delta) {
    // Haste slows the drain: rate 7 with haste 1 gives 7 / 1.6 = 4.375 per unit of delta.
    float scaledRate = rate / (0.6F * haste + 1.0F);
    if (cooldown > 0.0F) {
      cooldown -= scaledRate * delta;
    }
    // queueHead is one past the newest write, i.e. the oldest slot; while it is non-zero, the slot
    // queueProgress + 1 places ahead is zeroed, with queueProgress growing by 3 per unit of delta,
    // and it resets once the head slot is empty.
    if (recentSpells[queueHead] != 0) {
      recentSpells[(int) (queueHead + queueProgress + 1.0F) % 8] = 0;
      queueProgress += 3.0F * delta;
    } else
    {
      queueProgress = 0.0F;
    }
  }

  public void playEffect(int index)
  {
    if (!enabled) {
      return;
    }
    GameController.listener.playSound(index);
  }

  public void castAt(int id, float posX, float posY) {
    if (!enabled) {
      return;
    }
    if (this.cooldown > 1.2F)
      return;
    float gcd = 1.0F;
    // Each repeat of id cuts the allowed cooldown by 20%: two repeats give gcd 0.64, a limit of
    // 0.768 here and, at zoom 1 (scale 0.897), about 0.69 at the final check.
    for (int i = 0; i < 8; i++) {
      int rcs = recentSpells[((queueHead + i) % 8)];
      if (rcs == id) {
        gcd *= 0.8F;
      }
    }
    if (cooldown > 1.2F * gcd) {
      return;
    }
    float wx = GameMap.offsetX + posX * GameMap.zoom;
    float wy = GameMap.offsetY + posY * GameMap.zoom;

    float xp = 0.5F - wx / RenderContext.screenWidth;
    float xc = wx - RenderContext.screenWidth;
    float yc = wy - RenderContext.screenHeight;
    float xp2 = xc > 0.0F ? 1.0F - xc * 2.0F / RenderContext.screenWidth : 1.0F;
    float yp2 = yc > 0.0F ? 1.0F - yc * 2.0F / RenderContext.screenHeight : 1.0F;

    if (wx <= 0.0F)
      xp2 = 1.0F + wx * 2.0F / RenderContext.screenWidth;
    if (wy <= 0.0F)
      yp2 = 1.0F + wy * 2.0F / RenderContext.screenHeight;
    if ((xp2 <= 0.0F) || (yp2 <= 0.0F)) {
      return;
    }
    xp2 *= yp2;

    xp2 *= 0.7F;
    float scale = 0.65F * (0.38F + GameMap.zoom);
    xp2 *= scale;
    if (xp2 < 0.05F) {
      return;
    }

    if (cooldown > gcd * scale * 1.2F) {
      return;
    }
    GameController.listener.playSound(id, xp2, xp, 0);
    cooldown += 1.0F;
    recentSpells[queueHead] = id;
    queueHead = ((queueHead + 1) % 8);
  }
}
