/*
 * Task that runs a Runnable once when its countdown ends, keeping a target object that
 * TaskQueue.cancel matches against.
 */
package game.engine;

class RunnableTask extends Task {

  final TaskQueue queue;
  public Runnable callback = null;
  public Object target = null;

  public RunnableTask(TaskQueue owner, Object data, Runnable callback, float time) {
    super(owner);

    queue = owner;

    // With a null callback or null data nothing is stored, so remaining keeps Task's tiny start
    // value and the task finishes on its first tick without running anything.
    if (callback != null && data != null) {
      this.target = data;
      this.remaining = time;
      this.callback = callback;
    }
  }

  @Override
  public void onFinish() {
    if (callback != null) {
      callback.run();
      callback = null;
    }
  }
}
