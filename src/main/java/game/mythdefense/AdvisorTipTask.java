/*
 * Runnable that, when run, tells the shared InformerScreen instance to select node 11.
 */
package game.mythdefense;

class AdvisorTipTask implements Runnable
{
    final BattleScreen screen;

    AdvisorTipTask(BattleScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public void run()
    {
        InformerScreen.instance.selectNode(11);
    }
}
