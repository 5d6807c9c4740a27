package game.mythdefense;

class BattleScreen$3 implements Runnable
{
    final BattleScreen screen;
    private final int level;

    BattleScreen$3(BattleScreen screen, int level)
    {
        this.screen = screen;
        this.level = level;
    }

    @Override
    public void run()
    {
        // The unlock check runs before getState(), so the posted state reflects it.
        UnlockChecker.checkUnlock(0, true, level);
        // The state is posted only when GameContext.isSupported() is true.
        if (GameContext.isSupported()) GameContext.worker.post(GameContext.GameInstance.getState());
    }
}
