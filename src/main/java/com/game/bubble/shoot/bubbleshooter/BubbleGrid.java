/*
 * Pooled ghost effect: init scales one smaller bitmap per colour once, setPosition and setMotion
 * restart a reused instance, update moves and fades it each frame until done, and draw centres the
 * scaled bitmap at its current alpha.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A ghost left behind a power-D shot: a smaller copy of the bubble that drifts on slowly and
 * fades out.
 */
public class BubbleGrid {
    static Bitmap[] ghostBitmaps = new Bitmap[ScreenLayout.colorCount];
    static int ghostHalfSize;
    static float fadeSpeed = 400.0F;
    public boolean done;
    Paint paint = new Paint();
    int color;
    float x;
    float y;
    float vx;
    float vy;
    float alpha;

    /**
     * Needs bubbleBitmaps and bubbleSize: ghosts are 70 % of a bubble.
     */
    public static void init() {
        // Example: bubbleSize 60 gives 42-pixel ghosts with a half size of 21.
        int size = (int) (ScreenLayout.bubbleSize * 0.7F);
        ghostHalfSize = size / 2;
        for (int i = 0; i < ScreenLayout.colorCount; i++) {
            ghostBitmaps[i] = Bitmap.createScaledBitmap(ScreenLayout.bubbleBitmaps[i], size, size, true);
        }
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts the ghost with colour color, moving (vx, vy) pixels per second, at 160 of 255 alpha.
     */
    public void setMotion(int color, float vx, float vy) {
        this.color = color;
        this.vx = vx;
        this.vy = vy;
        alpha = 160.0F;
        done = false;
    }

    public void update() {
        x += vx * ScreenLayout.timeStep;
        y += vy * ScreenLayout.timeStep;
        // At 400 alpha per second from 160 the ghost lasts 0.4 s, about 24 frames if timeStep is a
        // sixtieth of a second.
        alpha -= fadeSpeed * ScreenLayout.timeStep;
        if (alpha <= 0.0F) {
            done = true;
        }
    }

    public void draw(Canvas canvas) {
        // The last update can take alpha below zero, so it is clamped before the int cast for
        // setAlpha.
        paint.setAlpha((int) Math.max(alpha, 0.0F));
        canvas.drawBitmap(ghostBitmaps[color], x - ghostHalfSize, y - ghostHalfSize, paint);
    }
}
