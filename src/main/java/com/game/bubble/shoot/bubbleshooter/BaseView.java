/*
 * Base screen whose hooks all do nothing: subclasses override update, the two draw passes and
 * onEvent, which SaveManager.click calls with the clicked sprite's id.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

/**
 * A screen drawn on a Canvas: it holds the touchable sprites, the one the finger is on, and
 * whether the screen has finished.
 */
public class BaseView {
    public SaveManager[] sprites;
    public SaveManager activeButton;
    public boolean buttonHeld;
    public boolean finished;

    public void update() {
    }

    public void drawBackground(Canvas canvas) {
    }

    public void drawOverlays(Canvas canvas) {
    }

    /**
     * Called with the listener id of a sprite that was clicked.
     */
    public void onEvent(int id) {
    }
}
