/*
 * Draws a time given in seconds as minutes, a separator and two second digits, right-aligned near
 * the screen's right edge. loadResources cuts the shared effect sheet into 11 frames, with frame
 * 10 drawn as the separator, and fixes static slot positions from right to left. setTime splits a
 * total into digit arrays, and draw paints the seconds, then the separator, then the minutes.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TimerDisplay {
   public static int digitCount = 11;
   public static int maxDigits = 8;
   public static Bitmap digitSheet;
   public static Bitmap[] digits = new Bitmap[digitCount];
   public static int[] digitWidths = new int[digitCount];
   public static int[] minuteX = new int[maxDigits];
   public static int[] secondX = new int[2];
   public static int digitWidth;
   public static int digitHeight;
   static int digitY;
   static int separatorX;
   private static Rect rect = new Rect();
   int minuteCount;
   int secondCount;
   int time;
   int seconds;
   int minutes;
   public int[] minuteDigits;
   public int[] secondDigits;

   public static int secondsOf(int totalSeconds) {
      return totalSeconds%60;
   }

   /**
    * Inverse of minutesOf and secondsOf: 2 minutes and 5 seconds give 125.
    */
   public static int combineTime(int minutes, int seconds) {
      return 60*minutes + seconds;
   }

   public static void loadResources() {
      digitSheet = ScreenLayout.effectBitmapTwo;
      BitmapUtils.splitFrames(digitSheet, digits, digitCount);
      int width = (int)(digits[0].getWidth()*ScreenLayout.scaleFactor);
      int height = (int)(digits[0].getHeight()*ScreenLayout.scaleFactor);
      digitWidth = width;
      digitHeight = height;

      int index;
      for(index = 0; index < digitCount; ++index) {
         digits[index] = Bitmap.createScaledBitmap(digits[index], width, height, true);
      }

      for(index = 0; index < digitCount; ++index) {
         digitWidths[index] = (int)(width*0.65D);
      }

      // Slots step left by 0.86 digit widths from 90% of screen width. With screenWidth 1000 and
      // digitWidth 50 the step is 43: seconds sit at 900 and 857, the separator at 814, and
      // minutes from 771 leftward.
      int nextX = (int)(ScreenLayout.screenWidth*0.9D);

      for(int position = 0; position < 2; ++position) {
         secondX[position] = nextX;
         nextX -= (int)(digitWidth*0.86D);
      }

      separatorX = nextX;
      int minuteNextX = nextX - (int)(digitWidth*0.86D);

      for(int position = 0; position < maxDigits; ++position) {
         minuteX[position] = minuteNextX;
         minuteNextX -= (int)(digitWidth*0.86D);
      }

      digitY = (int)(0.2D * height) + ScreenLayout.bottomBarHeight;
      rect.set(0, 0, ScreenLayout.screenWidth, height);
   }

   public static int minutesOf(int totalSeconds) {
      return totalSeconds/60;
   }

   public TimerDisplay() {
      this.minuteDigits = new int[maxDigits];
      this.secondDigits = new int[2];
   }

   public void draw(Canvas canvas) {
      int secondsShown = this.secondCount;

      for(int index = secondsShown - 1; index >= 0; --index) {
         canvas.drawBitmap(digits[this.secondDigits[index]], secondX[index], digitY, null);
      }

      canvas.drawBitmap(digits[10], separatorX, digitY, null);
      int minutesShown = this.minuteCount;

      for(int index = minutesShown - 1; index >= 0; --index) {
         canvas.drawBitmap(digits[this.minuteDigits[index]], minuteX[index], digitY, null);
      }

   }

   /**
    * Example: 125 seconds gives 2 minutes and 5 seconds, stored as second digits 5, 0 and minute
    * digit 2, and drawn as 2:05.
    */
   public void setTime(int totalSeconds) {
      this.time = totalSeconds;
      this.seconds = secondsOf(this.time);
      this.minutes = minutesOf(this.time);
      long secondValue = this.seconds;
      int count = 0;
      if(secondValue > 0L) {
         // a single-digit value must not keep the previous tens digit
         this.secondDigits[1] = 0;
         for(long remaining = secondValue; remaining != 0L; remaining /= 10L) {
            int digit = (int)(remaining%10L);
            this.secondDigits[count] = digit;
            ++count;
         }
      } else {
         this.secondDigits[0] = 0;
         this.secondDigits[1] = 0;
      }

      // Seconds always show two digits, so 0 appears as 00; minutes show as many digits as they
      // have, with a single 0 when there are none.
      this.secondCount = 2;
      long minuteValue = this.minutes;
      count = 0;
      if(minuteValue > 0L) {
         for(long remaining = minuteValue; remaining != 0L; remaining /= 10L) {
            int digit = (int)(remaining%10L);
            this.minuteDigits[count] = digit;
            ++count;
         }

         this.minuteCount = count;
      } else {
         this.minuteDigits[0] = 0;
         this.minuteCount = 1;
      }

   }
}
