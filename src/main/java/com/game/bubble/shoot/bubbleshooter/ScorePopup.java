/*
 * Shows a floating score, with or without a multiplier, centered on a point in one of several
 * colour fonts and fading out as it is drawn. Shared static tables hold 11 frames per colour,
 * digits 0 to 9 plus frame 10, which is drawn as the multiplier sign; loadResources fills them
 * once. setup lays out one popup's digits and resets its fade. Each draw lowers the alpha and
 * paints the text raised by rise times lineHeight.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ScorePopup extends BaseScene {
   public static float lineHeight;
   public static int digitCount = 10;
   public static int maxDigits = 8;
   public static int multiplierDigits = 2;
   public static Bitmap[][] digitBitmaps;
   public static int[] digitWidths;
   public static int digitWidth;
   public static int digitHeight;
   public int multiplierX;
   int value;
   int multiplier;
   int valueDigitCount;
   int totalWidth;
   int colorIndex;
   public int[] valueDigits;
   public int[] digitX;
   public int[] multiplierDigitValues;
   public int[] multiplierDigitX;
   Paint paint;
   float alpha;

   static {
      digitBitmaps = new Bitmap[ScreenLayout.colorCount][digitCount + 1];
      digitWidths = new int[digitCount + 1];
   }

   public static void loadResources() {
      Bitmap[] sheets = new Bitmap[ScreenLayout.colorCount];
      sheets[0] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_red);
      sheets[1] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_green);
      sheets[2] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_orange);
      sheets[3] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_purple);
      sheets[4] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_yellow);
      sheets[5] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_purple_blue);
      sheets[6] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_purple_orange);
      sheets[7] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_green_blue);
      sheets[8] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_purple_yellow_line);
      sheets[9] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_purple_green_line);
      sheets[10] = ScreenLayout.loadAssetBitmap(R.drawable.combo_font_across);

      // Each colour slot takes the sheet chosen by ScreenLayout.frameOrder, so the mapping from
      // colour index to font lives in that table.
      for(int color = 0; color < ScreenLayout.colorCount; ++color) {
         int order = ScreenLayout.frameOrder[color];
         BitmapUtils.splitFrames(sheets[order], digitBitmaps[color], 11);
      }

      int width = (int)(digitBitmaps[0][0].getWidth()*ScreenLayout.scaleFactor);
      int height = (int)(digitBitmaps[0][0].getHeight()*ScreenLayout.scaleFactor);

      for(int color = 0; color < ScreenLayout.colorCount; ++color) {
         for(int frame = 0; frame < 11; ++frame) {
            digitBitmaps[color][frame] = Bitmap.createScaledBitmap(digitBitmaps[color][frame], width, height, true);
         }
      }

      digitWidth = width;
      digitHeight = height;

      // Each glyph advances by 80% of its width, so neighbours overlap; all 11 advances are equal.
      for(int index = 0; index < digitCount + 1; ++index) {
         digitWidths[index] = digitWidth - (int)(0.2F * digitWidth);
      }

      lineHeight = 0.03448276F * ScreenLayout.bubbleSpacing;
   }

   public ScorePopup() {
      this.valueDigits = new int[maxDigits];
      this.digitX = new int[maxDigits];
      this.multiplierDigitValues = new int[multiplierDigits];
      this.multiplierDigitX = new int[multiplierDigits];
      this.paint = new Paint();
   }

   /**
    * Positions are built from 0 in digit order, then shifted so the whole string is centered on
    * centerX. Example with advance 40, digitWidth 50, value 120, multiplier 3 and centerX 500:
    * total width is 200, the value digits sit at 400, 440 and 480, the sign at 528 and the 3 at
    * 560. A multiplier of 1 hides the sign and multiplier digits, a tens digit of 0 is skipped,
    * and value 0 yields no value digits.
    */
   public void setup(int value, int multiplier, int color, int centerX, int baseY) {
      this.colorIndex = color;
      this.x = centerX;
      this.y = baseY;
      this.rise = 0;
      this.finished = false;
      this.value = value;
      this.multiplier = multiplier;
      this.finished = false;
      int remaining = this.value;
      int count = 0;

      while(remaining != 0) {
         int digit = remaining%10;
         this.valueDigits[count] = digit;
         remaining /= 10;
         ++count;
      }

      this.valueDigitCount = count;
      // Only two multiplier digits are kept: the ones digit in slot 0 and the tens digit in slot
      // 1.
      this.multiplierDigitValues[0] = this.multiplier%10;
      this.multiplierDigitValues[1] = this.multiplier/10;
      this.totalWidth = 0;

      for(int index = this.valueDigitCount - 1; index >= 0; --index) {
         this.digitX[index] = this.totalWidth;
         this.totalWidth += digitWidths[this.valueDigits[index]];
      }

      if(this.multiplier != 1) {
         this.multiplierX = this.totalWidth;
         this.totalWidth += digitWidths[10];
         if(this.multiplierDigitValues[1] != 0) {
            this.multiplierDigitX[1] = this.totalWidth;
            this.totalWidth += digitWidths[this.multiplierDigitValues[1]];
         }

         this.multiplierDigitX[0] = this.totalWidth;
         this.totalWidth += digitWidths[this.multiplierDigitValues[0]];
      }

      int left = this.x - this.totalWidth/2;

      for(int index = this.valueDigitCount - 1; index >= 0; --index) {
         this.digitX[index] = left + this.digitX[index];
      }

      if(this.multiplier != 1) {
         this.multiplierX += left;
         if(this.multiplierDigitValues[1] != 0) {
            this.multiplierDigitX[1] += left;
         }

         this.multiplierDigitX[0] += left;
         // Nudges the sign right by a sixth of a glyph width, after the centering shift.
         this.multiplierX += digitWidth/6;
      }

      // Starting above 255 keeps the popup fully opaque for a while before it fades.
      this.alpha = 750.0F;
   }

   @Override
   public void draw(Canvas canvas) {
      int drawY = (int)(this.y - this.rise * lineHeight);
      // The fade runs inside draw, so its pace follows draw calls times timeStep. From 750 the
      // alpha stays clamped at 255 until 495 has been removed, then falls to 0 over the next 255.
      this.alpha -= 550.0F * ScreenLayout.timeStep;
      if(this.alpha > 0.0F) {
         int alphaValue;
         if(this.alpha > 255.0F) {
            alphaValue = 255;
         } else {
            alphaValue = (int)this.alpha;
         }

         this.paint.setAlpha(alphaValue);

         for(int index = this.valueDigitCount - 1; index >= 0; --index) {
            canvas.drawBitmap(digitBitmaps[this.colorIndex][this.valueDigits[index]], this.digitX[index], drawY, this.paint);
         }

         if(this.multiplier != 1) {
            canvas.drawBitmap(digitBitmaps[this.colorIndex][10], this.multiplierX, drawY, this.paint);
            if(this.multiplierDigitValues[1] != 0) {
               canvas.drawBitmap(digitBitmaps[this.colorIndex][this.multiplierDigitValues[1]], this.multiplierDigitX[1], drawY, this.paint);
            }

            canvas.drawBitmap(digitBitmaps[this.colorIndex][this.multiplierDigitValues[0]], this.multiplierDigitX[0], drawY, this.paint);
         }
      } else {
         // Once spent, alpha is held at 0 and nothing more is drawn.
         this.alpha = 0.0F;
      }

   }
}
