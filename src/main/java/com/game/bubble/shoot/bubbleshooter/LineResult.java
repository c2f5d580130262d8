/*
 * Filled by projectLine; x2 and y2 are written only in both mode.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * The point kept by BitmapUtils.projectLine in (x1, y1); with ResizeMode.both the other one is in
 * (x2, y2).
 */
public class LineResult {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
}
