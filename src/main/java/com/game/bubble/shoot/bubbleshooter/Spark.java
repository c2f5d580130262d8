/*
 * Pooled falling-bubble effect: setup resets position, colour, rise and alpha for reuse, update
 * looks up the fall and the fade for the group's clock, and draw moves the bubble down by rise.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A dropped bubble: it falls by EffectGroup.fallOffsets from where it hung and fades out.
 */
public class Spark extends BaseScene {
    /**
     * The alpha for each tick of the group's clock, from opaque down to clear at sparkDuration.
     */
    static int[] fadeAlphas = new int[100];
    Paint fadePaint = new Paint();
    int color;

    /**
     * Needs EffectGroup.sparkDuration.
     */
    public static void initResources() {
        for (int i = 0; i < fadeAlphas.length; i++) {
            // Example with sparkDuration 50: tick 25 gives 255 - 127 = 128, and every tick from 50
            // on gives 0; sparkDuration must be above 0.
            fadeAlphas[i] = Math.max(0, 255 - 255 * i / EffectGroup.sparkDuration);
        }
    }

    public void setup(int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
        rise = 0;
        finished = false;
        fadePaint.setAlpha(255);
    }

    /**
     * elapsed stays below EffectGroup.sparkDuration, which is under the 100 fall offsets.
     */
    @Override
    public void update(int elapsed) {
        rise = EffectGroup.fallOffsets[elapsed];
        fadePaint.setAlpha(fadeAlphas[elapsed]);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.bubbleBitmaps[color], x - ScreenLayout.bubbleHalfWidth, y + rise - ScreenLayout.bubbleHalfHeight, fadePaint);
    }
}
