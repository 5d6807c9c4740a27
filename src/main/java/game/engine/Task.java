/*
 * Countdown base class: tick subtracts elapsed time from remaining and calls onFinish when it
 * reaches zero, after which tick does nothing. A remaining of exactly zero marks a finished task,
 * so the constructor starts slightly above zero.
 */
package game.engine;

abstract class Task {

  final TaskQueue owner;
  public float remaining;

  Task(TaskQueue queue) {
    owner = queue;
    remaining = 0.0001f;
  }

  public boolean tick(float delta) {
    boolean complete = false;

    if (remaining != 0) {
      remaining -= delta;
      if (remaining <= 0) {
        remaining = 0;
        onFinish();
        complete = true;
      }
    }
    return complete;
  }

  public abstract void onFinish();
}
