/*
 * Positions a bitmap, draws it normal or pressed, hit-tests touches and passes clicks on to a
 * BaseView. Positions are stored as the top-left corner: setImage and setPosition centre on a
 * point and need image set first, while setImages takes the corner directly.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * A button sprite. A disabled one is hidden and takes no touch; a locked one (setVisible or
 * setActive) is shown but takes no touch. click tells the listener its id.
 */
public class SaveManager {
    Bitmap image;
    Bitmap pressedImage;
    int left;
    int top;
    BaseView listener;
    int id;
    boolean disabled;
    boolean locked;
    boolean pressed;

    /**
     * Shows bitmap centred on point.
     */
    public void setImage(Bitmap bitmap, Point point) {
        image = bitmap;
        pressedImage = bitmap;
        setPosition(point.x, point.y);
    }

    /**
     * Shows normal, or pressed while held, with its top-left corner at (x, y).
     */
    public void setImages(Bitmap normal, Bitmap pressed, int x, int y) {
        image = normal;
        pressedImage = pressed;
        left = x;
        top = y;
    }

    public void setListener(BaseView listener, int id) {
        this.listener = listener;
        this.id = id;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setVisible(boolean locked) {
        this.locked = locked;
    }

    public void setActive(boolean locked) {
        this.locked = locked;
    }

    /**
     * Centres the image on (x, y).
     */
    public void setPosition(int x, int y) {
        // Example: a 100 × 60 image centred on (200, 300) gets left 150 and top 270.
        left = x - image.getWidth() / 2;
        top = y - image.getHeight() / 2;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean contains(int x, int y) {
        // Half-open bounds: x runs from left up to left + width - 1, so touches on the right or
        // bottom edge miss.
        return !disabled && !locked && x >= left && x < left + image.getWidth() && y >= top && y < top + image.getHeight();
    }

    public void draw(Canvas canvas) {
        if (!disabled) {
            canvas.drawBitmap(pressed ? pressedImage : image, left, top, null);
        }
    }

    public void click() {
        // The click sound plays before onEvent runs; setListener must have been called first.
        SoundManager.playSound(SoundManager.selectButtonSound);
        listener.onEvent(id);
    }
}
