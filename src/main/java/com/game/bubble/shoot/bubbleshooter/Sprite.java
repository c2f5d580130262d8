/*
 * Bare data: the setters just store values, and a new Sprite starts inactive with no overlay.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * A drawn piece of the board: type picks the bubble colour and frame the power overlay, where 7
 * means none.
 */
public class Sprite {
    public int type;
    public int frame = 7;
    public boolean active;

    public void setType(int type) {
        this.type = type;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
