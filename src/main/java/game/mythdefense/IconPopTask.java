/*
 * Runnable that makes one SpritePool sprite visible, queues four tweens on it and then rebuilds
 * its vertices.
 */
package game.mythdefense;

import game.engine.SpritePool;

// pops the sprite in at a random scale, then settles it back
class IconPopTask implements java.lang.Runnable
{
    final BattleScreen screen;
    private final int icon;

    IconPopTask(BattleScreen screen, int icon)
    {
        this.screen = screen;
        this.icon = icon;
    }

    @Override
    public void run()
    {
        // Math.random() is in [0, 1), so the scale lies in [0.7, 1.5); a draw of 0.5 gives 1.1.
        float scale = (float) (0.8 * Math.random() + 0.7);
        SpritePool.visible[icon] = true;
        // On each channel, the first call passes 0.0f and the second 0.6f as its third argument.
        SpritePool.startTween(icon, 1, 0.0f, 3, 0.0f, 0.0f, 0.0f, 0.0f, false);
        SpritePool.startTween(icon, 1, 0.6f, 3, scale, scale, 0.0f, 0.0f, false);
        SpritePool.startTween(icon, 3, 0.0f, 0, 1.0f, 1.0f, 1.0f, 0.0f, false);
        SpritePool.startTween(icon, 3, 0.6f, 3, 1.0f, 1.0f, 1.0f, 1.0f, false);
        SpritePool.updateVertices(icon);
    }
}
