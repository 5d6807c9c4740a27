package game.mythdefense;

class BattleScreen$2 implements Runnable
{
    final BattleScreen screen;

    BattleScreen$2(BattleScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public void run()
    {
        // Reads InformerScreen.instance at run time, so it must be set when this runs.
        InformerScreen.instance.selectNode(11);
    }
}
