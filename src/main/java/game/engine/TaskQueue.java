/*
 * Holds up to 30 timed callbacks. schedule adds them, update advances every task and then removes
 * those that finished, and cancel removes tasks whose target matches the given object before they
 * fire.
 */
package game.engine;

import game.mythdefense.GameController;
import java.util.LinkedList;
import java.util.List;

public class TaskQueue {

  private List<Task> tasks = null;

  public TaskQueue() {
    tasks = new LinkedList<Task>();
  }

  public boolean schedule(Object data, Runnable callback, float time) {
    boolean doIt = false;

    // A zero time would make remaining zero, which tick skips and update treats as finished, so
    // the callback would be dropped without running; 0.0001 makes it fire on the next update.
    if (time == 0.0f) {
      time = 0.0001f;
    }
    if (callback != null) {
      // At 30 queued tasks, the oldest is discarded without running its callback.
      if (tasks.size() >= 10 * 3) {
        tasks.remove(0);
      }
      tasks.add(new RunnableTask(this, data, callback, time));
      doIt = true;
    }
    return doIt;
  }

  public void cancel(Object data) {
    boolean done = false;
    // A Byte argument is looked up as a screen through GameController, and nothing is removed if
    // that lookup gives null; matching still compares each task's target with the argument itself,
    // by reference.
    Object resolved = data instanceof Byte
        ? GameController.state.getScreen(((Byte) data).byteValue()) : data;

    if (resolved != null) {
      // 每次移除一个匹配的任务后从头重新扫描
      do {
        done = true;
        for (int i = 0; i < tasks.size(); i++) {
          if (tasks.get(i) instanceof RunnableTask) {
            if (((RunnableTask) tasks.get(i)).target == data) {
              tasks.remove(tasks.get(i));
              done = false;
              break;
            }
          }
        }
      } while (done == false);
    }
  }

  public void clear() {
    tasks.clear();
  }

  public void update(float delta) {
    boolean done = false;

    if (tasks.size() != 0) {
      // Callbacks run inside tick; because size is re-read on every pass, a task scheduled from a
      // callback is also ticked in this same update.
      for (int i = 0; i < tasks.size(); i++) {
        tasks.get(i).tick(delta);
      }
      // 移除所有已完成的任务
      do {
        done = true;
        for (int i = 0; i < tasks.size(); i++) {
          // Finished tasks are exactly those that tick clamped to 0.
          if (tasks.get(i).remaining == 0.0f) {
            tasks.remove(tasks.get(i));
            done = false;
            break;
          }
        }
      } while (done == false);
    }
  }
}
