/*
 * Runnable that asks Chartboost to show an interstitial at the "Turn Complete" location.
 */
package game.mythdefense;

import com.chartboost.sdk.Chartboost;

// interstitial showing
class TurnCompleteAdTask implements Runnable
{
    final BattleScreen screen;

    TurnCompleteAdTask(BattleScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public void run()
    {
        Chartboost.showInterstitial("Turn Complete");
    }
}
