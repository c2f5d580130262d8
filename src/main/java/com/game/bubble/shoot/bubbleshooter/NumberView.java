/*
 * Shows an int as digit bitmaps anchored to a point with left, right or center alignment.
 * loadDigits fills the images and a uniform advance, and setPosition sets the anchor. setValue
 * splits the value, lays the digits out from 0 and then shifts them through alignDigits. draw only
 * paints what setValue prepared, so a new position takes effect at the next setValue.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NumberView {
   public static int digitCount = 10;
   public static int maxShown = 8;
   int x;
   int y;
   int align;
   Bitmap[] digitBitmaps = new Bitmap[digitCount];
   int[] digitWidths = new int[digitCount];
   int[] digitIndex = new int[maxShown];
   int totalWidth;
   int shownCount;
   int[] digitX = new int[maxShown];
   int value;

   public NumberView() {
   }

   /**
    * Adds an anchor offset to positions that setValue has just reset from 0, so it must run once
    * per layout; a second call would shift them twice. align 0 puts the left edge at x, 1 the
    * right edge and 2 the center, and any other value leaves positions unshifted.
    */
   public void alignDigits() {
      int offset;
      switch(this.align) {
      case 0:
         offset = this.x;
         break;
      case 1:
         offset = this.x - this.totalWidth;
         break;
      case 2:
         offset = this.x - this.totalWidth/2;
         break;
      default:
         offset = 0;
      }

      for(int index = 0; index < this.shownCount; ++index) {
         this.digitX[index] += offset;
      }

   }

   public void loadDigits(int resId) {
      Bitmap sheet = ScreenLayout.loadKScaledBitmap(resId);
      BitmapUtils.splitFrames(sheet, this.digitBitmaps, digitCount);
      int width = this.digitBitmaps[0].getWidth();
      int height = this.digitBitmaps[0].getHeight();

      for(int index = 0; index < digitCount; ++index) {
         this.digitBitmaps[index] = Bitmap.createScaledBitmap(this.digitBitmaps[index], width, height, true);
      }

      // Digits advance by 80% of the frame width, so neighbouring images overlap slightly.
      int spacing = (int)(0.8D * width);

      for(int index = 0; index < digitCount; ++index) {
         this.digitWidths[index] = spacing;
      }

   }

   public void setPosition(int x, int y, int align) {
      this.x = x;
      this.y = y;
      this.align = align;
   }

   public void draw(Canvas canvas) {
      for(int index = 0; index < this.shownCount; ++index) {
         canvas.drawBitmap(this.digitBitmaps[this.digitIndex[index]], this.digitX[index], this.y, null);
      }

   }

   /**
    * Example: value 42 with advance 20, align 1 and x 300 gives digitIndex 2, 4, raw positions 20
    * and 0 and total width 40. After the offset of 260, the 4 sits at 260 and the 2 at 280. Zero
    * and negatives show a single 0.
    */
   public void setValue(int value) {
      this.value = value;
      long number = this.value;
      if(number > 0L) {
         int count = 0;

         long remaining;
         for(remaining = number; remaining != 0L; remaining /= 10L) {
            int digit = (int)(remaining%10L);
            this.digitIndex[count] = digit;
            ++count;
            this.shownCount = count;
         }
      } else {
         this.digitIndex[0] = 0;
         this.shownCount = 1;
      }

      this.totalWidth = 0;

      for(int index = this.shownCount - 1; index >= 0; --index) {
         this.digitX[index] = this.totalWidth;
         this.totalWidth += this.digitWidths[this.digitIndex[index]];
      }

      this.alignDigits();
   }
}
