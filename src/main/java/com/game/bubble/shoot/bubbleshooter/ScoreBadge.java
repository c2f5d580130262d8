/*
 * Draws a badge image with the current level number right-aligned inside it. All state is static,
 * so every instance shares one badge, one position and one number. loadResources must run before
 * setPosition, which needs the badge width to anchor the number 93% of the way across. draw lays
 * the number out again every frame.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ScoreBadge {
   public static Bitmap bitmap;
   public static float posX;
   public static float posY;
   static NumberView scoreDisplay = new NumberView();
   public static int level;

   public static void loadResources() {
      bitmap = ScreenLayout.loadKScaledBitmap(R.drawable.white_rect);
      scoreDisplay.loadDigits(R.drawable.puzzle_number);
   }

   public void setLevel(int level) {
      ScoreBadge.level = level;
   }

   public void setPosition(int x, int y) {
      posX = x;
      posY = y;
      int numberX = x + (int)(0.93D * bitmap.getWidth());
      scoreDisplay.setPosition(numberX, y, 1);
   }

   public void draw(Canvas canvas) {
      canvas.drawBitmap(bitmap, posX, posY, null);
      scoreDisplay.setValue(level);
      scoreDisplay.draw(canvas);
   }

   public int getBitmapWidth() {
      return bitmap.getWidth();
   }
}
