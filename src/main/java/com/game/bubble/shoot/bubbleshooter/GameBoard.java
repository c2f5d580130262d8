/*
 * Pooled spark effect: start or startPower picks the image and launch resets every field, so a
 * reused instance carries nothing over. update moves it by simple per-step physics and marks it
 * done, and draw stretches the bitmap over a square 2 × radius wide, using one Rect shared by all
 * sparks.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A spark thrown out of a popped bubble: a small piece of it that flies off, falls and shrinks
 * away. vy is upward speed, in pixels per second like vx.
 */
public class GameBoard {
    static float gravity;
    static float shrinkSpeed;
    static Rect rect = new Rect();
    public boolean done;
    Bitmap bitmap;
    float x;
    float y;
    float radius;
    float vx;
    float vy;

    /**
     * Needs bubbleSize: a spark falls at ten bubbles per second squared and loses a bubble of
     * radius per second.
     */
    public static void init() {
        gravity = ScreenLayout.bubbleSize * 10.0F;
        shrinkSpeed = ScreenLayout.bubbleSize;
    }

    public void start(int color, int x, int y, int radius, float vx, float vy) {
        launch(ScreenLayout.bubbleBitmaps[color], x, y, radius, vx, vy);
    }

    /**
     * A light spark, drawn with the highlighted bubble of that colour.
     */
    public void startPower(int color, int x, int y, int radius, float vx, float vy) {
        launch(ScreenLayout.overlayBitmaps[color], x, y, radius, vx, vy);
    }

    void launch(Bitmap bitmap, int x, int y, int radius, float vx, float vy) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.vx = vx;
        this.vy = vy;
        done = false;
    }

    public void update() {
        float step = ScreenLayout.timeStep;
        x += vx * step;
        // Screen y grows downward, so an upward vy is subtracted; position moves before vy
        // changes, so each step uses the speed from the start of the step. With bubbleSize 60
        // gravity is 600, so a vy of 300 turns to falling after half a second.
        y -= vy * step;
        vy -= gravity * step;
        radius -= shrinkSpeed * step;
        if (radius < 1.0F || y > ScreenLayout.screenHeight) {
            done = true;
        }
    }

    public void draw(Canvas canvas) {
        rect.set((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
        canvas.drawBitmap(bitmap, null, rect, null);
    }
}
