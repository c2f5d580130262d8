/*
 * Lays out and draws integers as digit bitmaps with per-digit advance widths. loadDigits or
 * setWidths fills the widths. layoutDigits splits a number into caller arrays and computes x
 * positions measured from the number's left edge, plus the total width. drawDigits paints the
 * result at a given y.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DigitLayout {
   int[] widths = new int[10];
   int total;

   public static void drawDigits(Canvas canvas, int[] digits, Bitmap[] images, int[] positions, Paint paint, int drawY, int count) {
      for(int index = 0; index < count; ++index) {
         canvas.drawBitmap(images[digits[index]], positions[index], drawY, paint);
      }

   }

   public int getTotal() {
      return this.total;
   }

   /**
    * Digits come out least significant first, while positions start at 0 at the most significant
    * digit. With all widths 40, 305 gives digits 5, 0, 3, positions 80, 40, 0 and total 120. Zero
    * yields count 0 and total 0, so nothing is drawn.
    */
   public int layoutDigits(int number, int[] positions, int[] digits) {
      long remaining = number;
      int count = 0;

      while(remaining != 0L) {
         digits[count] = (int)(remaining%10L);
         remaining /= 10L;
         ++count;
      }

      this.total = 0;

      for(int index = count - 1; index >= 0; --index) {
         positions[index] = this.total;
         this.total += this.widths[digits[index]];
      }

      return count;
   }

   /**
    * Every digit gets the same advance, the scaled frame width, and the height comes from
    * ScreenLayout.scaleBitmapHeight for that width. widths holds 10 entries, so count must not
    * exceed 10.
    */
   public void loadDigits(Bitmap sheet, Bitmap[] images, int count) {
      BitmapUtils.splitFrames(sheet, images, count);
      int width = (int)(images[0].getWidth()*ScreenLayout.widthScale);
      int height = ScreenLayout.scaleBitmapHeight(images[0], width);

      for(int index = 0; index < count; ++index) {
         images[index] = Bitmap.createScaledBitmap(images[index], width, height, true);
      }

      for(int index = 0; index < count; ++index) {
         this.widths[index] = width;
      }

   }

   /**
    * Overrides the uniform advances; only the first count entries change.
    */
   public void setWidths(int[] newWidths, int count) {
      for(int index = 0; index < count; ++index) {
         this.widths[index] = newWidths[index];
      }

   }
}
