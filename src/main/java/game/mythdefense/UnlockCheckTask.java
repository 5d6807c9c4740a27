package game.mythdefense;

class UnlockCheckTask implements Runnable
{
    final BattleScreen screen;
    private final int level;

    UnlockCheckTask(BattleScreen screen, int level)
    {
        this.screen = screen;
        this.level = level;
    }

    @Override
    public void run()
    {
        // The unlock check runs before getSelectedProfile(), so the posted state reflects it.
        UnlockChecker.checkUnlock(0, true, level);
        // The state is posted only when GameController.isSupported() is true.
        if (GameController.isSupported()) GameController.worker.queueRequest(GameController.profile.getSelectedProfile());
    }
}
