/*
 * Input of BitmapUtils.projectLine; length is in the same pixels as x and y, and (dx, dy) needs no
 * unit length.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * A point (x, y), a direction (dx, dy), how far to go along it, and which of the two points
 * BitmapUtils.projectLine keeps.
 */
public class LineRequest {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int length;
    public ResizeMode mode;
}
