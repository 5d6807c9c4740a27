/*
 * Animates up to 10240 tweens, each a group of four floats in values starting at idx*4. allocate
 * and free hand out ids, and setTween sets a target and a duration. update, called per id with the
 * elapsed time, moves values from startValues toward endValues along the chosen easing curve. When
 * a tween ends, its values become the new startValues, so the next setTween continues from there.
 */
package game.engine;

/**
 * 补间管理器
 * 补间数组高速缓存区内 每个 4个浮点数排布
 */
public class TweenManager {

  private final static int TWEENS = 2560 * 4;

  // 4个浮点数  x y z w
  public float values[] = new float[TWEENS * 4];

  private int count = 0;
  /**
   * One past the highest id allocated; free lowers it by one only when the freed id is the
   * topmost, so gaps below it are not tracked.
   */
  private int highWater = 0;

  private boolean active[] = new boolean[TWEENS];

  private boolean running[] = new boolean[TWEENS];

  // 插值
  private int easingTypes[] = new int[TWEENS];

  // 时长
  private float durations[] = new float[TWEENS];

  // 剩余时间
  private float remainingTimes[] = new float[TWEENS];

  // 缓存
  private float startValues[] = new float[TWEENS * 4];
  private float endValues[] = new float[TWEENS * 4];
  private float deltaScratch[] = new float[4];


  public TweenManager() {
    for (int i = 0; i < (values.length / 4); i++) {
      active[i] = false;
    }
  }

  /**
   * Linear scan for the first inactive id. startValues are not reset, so a reused id's first timed
   * tween starts from whatever its previous user left; a zero-duration setTween first sets a known
   * start.
   */
  public int allocate() {
    int tweenId = 0;

    while (tweenId < active.length && active[tweenId] == true) {
      tweenId++;
    }
    if (tweenId + 1 > highWater) {
      highWater = tweenId + 1;
    }
    count++;

    durations[tweenId] = 0;
    running[tweenId] = false;

    // 激活
    active[tweenId] = true;

    return tweenId;
  }

  public void free(int idx) {
    if (active[idx] == true) {
      active[idx] = false;

      if (highWater == idx + 1) {
        highWater--;
      }
      count--;

      durations[idx] = 0;
    }
  }

  public void setEasing(int idx, int ease) {
    easingTypes[idx] = ease;
  }

  public boolean isRunning(int idx) {
    return running[idx];
  }

  public void stop(int idx) {
    running[idx] = false;
  }

  public void setTween(int idx, float seconds, float startX, float startY, float endY, float endX) {
    durations[idx] = seconds;
    remainingTimes[idx] = seconds;
    values[idx * 4 + 0] = startX;
    values[idx * 4 + 1] = startY;
    values[idx * 4 + 2] = endY;
    values[idx * 4 + 3] = endX;

    running[idx] = true;

    // A zero or negative duration jumps straight to the target and records it as the start of the
    // next tween; otherwise the target moves into endValues and values restart from startValues.
    if (durations[idx] <= 0) {
      // 无补间(立即赋值)
      int p = idx * 4;
      for (int i = p; i < p + 4; i++) {
        startValues[i] = values[i];
      }
    } else {
      int p = idx * 4;
      for (int i = p; i < p + 4; i++) {
        endValues[i] = values[i];
        values[i] = startValues[i];
      }
    }
  }

  public void update(int idx, float delta) {
    // A tween whose duration is not positive stops here, so the division below never divides by
    // zero.
    running[idx] = this.durations[idx] > 0 & this.running[idx];

    if (this.running[idx]) {
      float progress = 0.0f;
      int p = 0;

      // 剩余时间
      this.remainingTimes[idx] -= delta;
      if (this.remainingTimes[idx] < 0) {
        this.remainingTimes[idx] = 0;
      }
      // Fraction of the duration elapsed; e.g. a duration of 2 with 0.5 left gives 0.75.
      progress = 1 - this.remainingTimes[idx] / durations[idx];

      // 初始缓存
      p = idx * 4;
      for (int i = 0; i < 4; i++) {
        deltaScratch[i] = endValues[p + i] - startValues[p + i];
      }

      switch (easingTypes[idx]) {
        case 0:
          // 默认 线性
          break;
        case 1:
          // 正弦
          progress = 0.5f - (float) Math.cos(progress * Math.PI) * 0.5f;
          break;
        case 2:
          // 二次缓入
          progress = progress * progress;
          break;
        case 3:
          // 二次缓出
          progress = progress * (2.0f - progress);
          break;
        case 4:
          // 抛物线
          progress = (progress - 0.5f) * (-4 * (progress - 0.5f)) + 1;
          break;
        case 5:
          // 回弹
          progress = progress
              + 1.2f
              * (float) (0.5 - 0.5 * Math.cos(4 * Math.PI * progress)) * (1f - progress);
          break;
        default:
          // Unknown easing codes hold the values at the start.
          progress = 0;
          break;
      }

      // delta * progress + start
      for (int i = 0; i < 4; i++) {
        values[p + i] = deltaScratch[i] * progress + startValues[p + i];
      }

      // remainingTimes was clamped to 0 above, so this exact test catches the last step.
      if (remainingTimes[idx] == 0) {
        running[idx] = false;

        // 将位置记录
        for (int i = 0; i < 4; i++) {
          startValues[p + i] = values[p + i];
        }
      }
    }
  }
}
