/*
 * Groups the bursts, sparks, dots and score popups of one event, taking them from four shared
 * static pools; initPools must run before any add call. update advances one shared elapsed clock
 * by timeStep*100 and passes it to each member whose kind is still within its duration, and draw
 * uses the same limits. When elapsed reaches totalDuration the group marks itself finished and
 * releaseAll hands every member back to its pool. reset rearms a group for reuse.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

import java.util.ArrayList;

public class EffectGroup extends BaseScene {
    /**
     * All durations stay -1 until initPools, so with the clock starting at 0 no kind updates or
     * draws before then.
     */
    public static int totalDuration = -1;
    public static int burstDuration = -1;
    public static int sparkDuration = -1;
    public static int dotDuration = -1;
    public static int popupDuration = -1;
    ArrayList burstEffects;
    ArrayList sparks;
    ArrayList dots;
    ArrayList scorePopups;
    /**
     * Precomputed drop distances, 0.5*accel*i*i; with accel 2, index 10 is 100.
     */
    public static int[] fallOffsets = new int[100];
    /**
     * Effect clock shared by every member of the group.
     */
    int elapsed;
  static ObjectPool sparkPool;
  static ObjectPool burstPool;
  static ObjectPool dotPool;
  static ObjectPool scorePopupPool;

    public EffectGroup() {
    this.burstEffects = new ArrayList();
    this.sparks = new ArrayList();
    this.dots = new ArrayList();
    this.scorePopups = new ArrayList();
  }

  public static void initPools() {
    // Durations are in hundredths of a second. screenWidth 800 gives sqrt(1600) = 40, then 60, with
    // a total of 61.
    int maxTime = (int) ((int) Math.sqrt(ScreenLayout.screenWidth * 2) * 1.5D);
    totalDuration = maxTime + 1;
    burstDuration = maxTime;
    sparkDuration = maxTime;
    dotDuration = maxTime;
    popupDuration = maxTime;
    // accel is 1 scaled by BitmapUtils.scale for the screen.
    float accel = BitmapUtils.scale(1.0F);

    for(int index = 0; index < 100; ++index) {
      fallOffsets[index] = (int)(0.5D * accel * index * index);
    }

    SparkPoolFactory burstFactory = new SparkPoolFactory();
    // burstPool holds BurstEffect, sparkPool holds Spark and scorePopupPool holds ScorePopup.
    // Acquire and release must keep this pairing.
    burstPool = new ObjectPool(burstFactory, 100);
    BurstEffect.initTrajectories();
    BurstPoolFactory sparkFactory = new BurstPoolFactory();
    sparkPool = new ObjectPool(sparkFactory, 50);
    Spark.initResources();
    DotPoolFactory dotFactory = new DotPoolFactory();
    dotPool = new ObjectPool(dotFactory, 5);
    RingPoolFactory scorePopupFactory = new RingPoolFactory();
    scorePopupPool = new ObjectPool(scorePopupFactory, 15);
    ScorePopup.loadResources();
  }

  /**
   * Each add method takes an object from its kind's pool, sets it up and appends it, so releaseAll
   * can return it to the same pool.
   */
  public void addSpark(int x, int y, int color) {
    Spark newSpark = (Spark)sparkPool.acquire();
    newSpark.setup(x, y, color);
    this.sparks.add(newSpark);
  }

  public void addPopup(int scoreAmount, int streak, int color, int x, int y) {
    ScorePopup popup = (ScorePopup)scorePopupPool.acquire();
    popup.setup(scoreAmount, streak, color, x, y);
    this.scorePopups.add(popup);
  }

  @Override
  public void draw(Canvas canvas) {
      int index;
      // Each kind draws only while elapsed is under its duration.
      if(this.elapsed < burstDuration) {
          for(index = 0; index < this.burstEffects.size(); ++index) {
              ((BurstEffect) this.burstEffects.get(index)).draw(canvas);
          }
      }

      if(this.elapsed < sparkDuration) {
          for(index = 0; index < this.sparks.size(); ++index) {
              ((Spark) this.sparks.get(index)).draw(canvas);
          }
      }

      if(this.elapsed < sparkDuration) {
          for(index = 0; index < this.dots.size(); ++index) {
              ((Dot) this.dots.get(index)).draw(canvas);
          }
      }

      if(this.elapsed >= popupDuration) {
          return;
      }

      for(index = 0; index < this.scorePopups.size(); ++index) {
          ((ScorePopup) this.scorePopups.get(index)).draw(canvas);
      }

  }

  /**
   * Clears the clock and finished flag; members added afterward are timed from zero.
   */
  public void reset() {
    this.elapsed = 0;
    this.finished = false;
  }

  public void addDot(int x, int y, int color) {
    Dot newDot = (Dot)dotPool.acquire();
    newDot.setup(x, y, color);
    this.dots.add(newDot);
  }

  public void update() {
      int index;
      // The step is truncated; timeStep 0.016 adds 1, and a step under 0.01 adds nothing.
      this.elapsed += (int)(ScreenLayout.timeStep * 100.0F);
      if(this.elapsed < totalDuration) {
          if(this.elapsed < burstDuration) {
              for(index = 0; index < this.burstEffects.size(); ++index) {
                  ((BurstEffect) this.burstEffects.get(index)).update(this.elapsed);
              }
          }

          if(this.elapsed < sparkDuration) {
              for(index = 0; index < this.sparks.size(); ++index) {
                  ((Spark) this.sparks.get(index)).update(this.elapsed);
              }
          }

          if(this.elapsed < sparkDuration) {
              for(index = 0; index < this.dots.size(); ++index) {
                  ((Dot) this.dots.get(index)).update(this.elapsed);
              }
          }

          // Popups come last, so returning here skips only them.
          if(this.elapsed >= popupDuration) {
              return;
          }

          for(index = 0; index < this.scorePopups.size(); ++index) {
              ((ScorePopup) this.scorePopups.get(index)).update(this.elapsed);
          }
      } else {
          // At totalDuration the group is marked finished and its members go back to their pools.
          this.finished = true;
          this.releaseAll();
      }

  }

  public void addBurst(int color, int x, int y) {
    BurstEffect burst = (BurstEffect)burstPool.acquire();
    burst.setup(color, x, y);
    this.burstEffects.add(burst);
  }

  public void releaseAll() {
      // Each list drains into the pool its members came from.
      while(this.burstEffects.size() > 0) {
          burstPool.release((BurstEffect) this.burstEffects.remove(0));
      }

      while(this.sparks.size() > 0) {
          sparkPool.release((Spark) this.sparks.remove(0));
      }

      while(this.scorePopups.size() > 0) {
          scorePopupPool.release((ScorePopup) this.scorePopups.remove(0));
      }

      while(this.dots.size() > 0) {
          dotPool.release((Dot) this.dots.remove(0));
      }

  }
}
