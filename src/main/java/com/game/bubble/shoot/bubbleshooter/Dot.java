/*
 * Reuses Spark's setup, fall and fade; only draw differs, putting the power overlay, centred with
 * the ball half sizes, where the bubble would be.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

/**
 * A dropped power: its overlay falls with the bubble that carried it. color is the power, 0 to 4.
 */
public class Dot extends Spark {

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.frameBitmaps[color], x - ScreenLayout.ballHalfWidth, y + rise - ScreenLayout.ballHalfHeight, fadePaint);
    }
}
