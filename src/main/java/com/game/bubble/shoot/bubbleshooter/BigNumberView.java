/*
 * Draws a non-negative long as a row of digit bitmaps, right-aligned near the screen's right edge.
 * loadResources must run once before any drawing. It cuts the shared effect sheet into frames,
 * scales them and fills the static slot table that every instance shares. Each draw call splits
 * the value into digits through setValue and paints them.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BigNumberView {
   public static int digitCount = 11;
   public static int maxDigits = 8;
   public static Bitmap digitSheet;
   public static Bitmap[] digits = new Bitmap[digitCount];
   public static int[] digitSpacing = new int[digitCount];
   /**
    * Slot x positions by place value: index 0 holds the ones digit at 90% of screen width, and
    * each higher place sits 0.86 digit widths further left.
    */
   public static int[] digitX = new int[maxDigits];
   public static int digitWidth;
   public static int digitHeight;
   static int digitY;
   private static Rect rect = new Rect();
   int length;
   public int[] digitIndex = new int[maxDigits];
   long value;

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
         digitSpacing[index] = (int)(width*0.65D);
      }

      int rightX = (int)(ScreenLayout.screenWidth*0.9D);

      for(int position = 0; position < maxDigits; ++position) {
         // Example with screenWidth 1000 and digitWidth 50: rightX is 900, position 1 gives 900 -
         // 43 = 857 and position 2 gives 814.
         digitX[position] = rightX - (int)(digitWidth * position*0.86D);
      }

      digitY = (int)(0.2D * height) + ScreenLayout.bottomBarHeight;
      rect.set(0, 0, ScreenLayout.screenWidth, height);
   }

   public void setValue(long value) {
      this.value = value;
      long number = this.value;
      // Zero and negative values both take the else branch and show a single 0. Positive values
      // store digits least significant first, so 305 becomes 5, 0, 3 with length 3.
      if(number > 0L) {
         int count = 0;

         for(long remaining = number; remaining != 0L; remaining /= 10L) {
            long digit = remaining%10L;
            this.digitIndex[count] = (int)digit;
            ++count;
         }

         this.length = count;
      } else {
         this.digitIndex[0] = 0;
         this.length = 1;
      }

   }

   public void draw(Canvas canvas, long value) {
      this.setValue(value);
      int count = this.length;

      for(int index = count - 1; index >= 0; --index) {
         canvas.drawBitmap(digits[this.digitIndex[index]], digitX[index], digitY, null);
      }

   }
}
