/*
 * Base for the timed pieces of an effect: update copies the clock into rise and passes it to
 * setFrame, which does nothing here, so subclasses override either one to animate.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

/**
 * A member of an EffectGroup, placed at (x, y). update hands it the group's clock, in hundredths
 * of a second: rise and the frame follow it.
 */
public class BaseScene {
    public int x;
    public int y;
    public int rise;
    public boolean finished;

    public void setFrame(int frame) {
    }

    public void update(int elapsed) {
        rise = elapsed;
        setFrame(elapsed);
    }

    public void draw(Canvas canvas) {
    }
}
