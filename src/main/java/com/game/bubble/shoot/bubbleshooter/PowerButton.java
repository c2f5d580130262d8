/*
 * A timed power slot: the game sets type and count, activate starts the clock from them, and each
 * update counts it down until reset and releasePower hand control back to the game.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * The button of one power, at one of ScreenLayout.cornerPoints. A popped power cell activates it
 * for count times secondsPerCount seconds; it is drawn lit while active and dim otherwise, and when
 * it runs out the game's releasePower(type) ends the power.
 */
public class PowerButton {
    public static float secondsPerCount = 5.0F;
    static Paint dimPaint = new Paint();
    public boolean active;
    int type;
    int count;
    float timeLeft;

    static {
        dimPaint.setAlpha(70);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void activate() {
        active = true;
        // Example: count 3 gives 15 seconds; count 0 gives 0, which runs out on the next update.
        timeLeft = count * secondsPerCount;
    }

    public void update() {
        timeLeft -= ScreenLayout.timeStep;
        if (timeLeft <= 0.0F) {
            // reset runs before releasePower, so the button is already inactive when the game is
            // told.
            reset();
            ScreenLayout.gameActivity.game.releasePower(type);
        }
    }

    /**
     * Powers 0, 1 and 2 take the first three corner points and power 4 the last.
     */
    public void draw(Canvas canvas) {
        Point point = ScreenLayout.cornerPoints[Math.min(type, 3)];
        canvas.drawBitmap(ScreenLayout.frameBitmaps[type], point.x - ScreenLayout.ballHalfWidth, point.y - ScreenLayout.ballHalfHeight, active ? null : dimPaint);
    }

    public void reset() {
        active = false;
        timeLeft = 0.0F;
    }
}
