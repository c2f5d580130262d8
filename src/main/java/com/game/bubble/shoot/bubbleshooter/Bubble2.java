/*
 * Per-cell state that the board draws: clear turns a cell back into a plain inactive bubble but
 * keeps its colour, updateShake jitters a cell, and draw places the bubble bitmap and, unless
 * power is 7, its overlay around a centre point the caller supplies.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

/**
 * One cell of the board. color indexes ScreenLayout.bubbleBitmaps and power
 * ScreenLayout.frameBitmaps, with 7 for a plain bubble. A special cell is a bonus bubble that
 * shakes in place by offsetX and offsetY.
 */
public class Bubble2 {
    static int shakeRange;
    public boolean active;
    public int color;
    public int power = 7;
    public boolean special;
    public int offsetX;
    public int offsetY;

    /**
     * Needs bubbleSize. A shake moves a cell by at most a twelfth of a bubble each way.
     */
    public static void init() {
        // Example: bubbleSize 60 gives 6, so offsets run from -6 to 6; the + 1 keeps a small
        // bubble shaking, since 11 / 12 would be 0.
        shakeRange = ScreenLayout.bubbleSize / 12 + 1;
    }

    public void clear() {
        active = false;
        power = 7;
        special = false;
        offsetX = 0;
        offsetY = 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void makeSpecial() {
        special = true;
    }

    /**
     * Picks new offsets in -shakeRange..shakeRange, once per drawn frame.
     */
    public void updateShake() {
        // randomInt(2r + 1) gives 0 to 2r, and subtracting r centres that range on 0.
        offsetX = BitmapUtils.randomInt(shakeRange * 2 + 1) - shakeRange;
        offsetY = BitmapUtils.randomInt(shakeRange * 2 + 1) - shakeRange;
    }

    /**
     * Draws the bubble centred on (cx, cy) with its power overlay, as Bubble.draw does.
     */
    public void draw(Canvas canvas, int cx, int cy) {
        canvas.drawBitmap(ScreenLayout.bubbleBitmaps[color], cx - ScreenLayout.bubbleHalfWidth, cy - ScreenLayout.bubbleHalfHeight, null);
        if (power != 7) {
            canvas.drawBitmap(ScreenLayout.frameBitmaps[power], cx - ScreenLayout.ballHalfWidth, cy - ScreenLayout.ballHalfHeight, null);
        }
    }
}
