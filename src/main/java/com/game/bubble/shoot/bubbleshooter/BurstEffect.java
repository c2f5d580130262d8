/*
 * Precomputes shared tables of fragment paths for a popped bubble and draws eight fragments of one
 * colour along them. initTrajectories fills four static table pairs with ten random ballistic
 * paths of 100 integer points each, and it must run before any draw reads them. setup places the
 * effect and gives each fragment a random path. setFrame picks which point along those paths is
 * drawn. draw mirrors paths horizontally by subtracting the x offset, so four table pairs give
 * fragments flying both left and right.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

public class BurstEffect extends BaseScene {
    /**
     * Each index selects one of the trajectoryCount rows of a table; setup reduces each draw
     * modulo 10 to match the ten rows.
     */
    int indexA;
    int indexB;
    int indexC;
    int indexD;
    int indexE;
    int indexF;
    int indexG;
    int indexH;
    /**
     * The tables below are sized from these two values when the class loads, so changing them
     * afterwards does not resize the arrays.
     */
    public static int trajectoryCount = 10;
    /**
     * Point index into every table; draw reads it directly, so it must stay below
     * pointsPerTrajectory.
     */
    int frame;
    public static int pointsPerTrajectory = 100;
    /**
     * Tables are indexed [trajectory][frame] and hold pixel offsets from the effect's top-left
     * corner, truncated to int.
     */
    public static int[][] offsetX0 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetY0 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetX1 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetY1 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetX2 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetY2 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetX3 = new int[trajectoryCount][pointsPerTrajectory];
    public static int[][] offsetY3 = new int[trajectoryCount][pointsPerTrajectory];
    int color;

    // Precomputes the ballistic offsets of the fragments for the four burst directions.
    public static void initTrajectories() {
        for (int traj = 0; traj < trajectoryCount; traj++) {
            // The constant converts degrees to radians; with a non-negative random value the angle
            // falls in 20 to 69 degrees, so every path starts upward and sideways.
            float angle = (float) (0.017453292519943295 * (BitmapUtils.randomInt() % 50 + 20));
            // accel lies between 1.00 and 1.04, and force is (10..15)/10 * 6, so 6.0 to 9.0; for
            // example a remainder of 2 gives 1.2 * 6 = 7.2 before scaling.
            float accel = 1.0F + BitmapUtils.randomInt() % 5 / 100.0F;
            float force = (BitmapUtils.randomInt() % 6 + 10) / 10.0F * 6.0F;
            float ay = BitmapUtils.scale(accel);
            float wx = BitmapUtils.scale(force);
            for (int i = 0; i < pointsPerTrajectory; i++) {
                float dx = (float) (1.2D * wx * Math.cos(angle) * i);
                // Screen y grows downward, so the negative linear term lifts the fragment and the
                // quadratic term pulls it back down; horizontal speed is stretched by 1.2.
                float dy = (float) (-wx * Math.sin(angle) * i + 0.5D * ay * i * i);
                offsetX0[traj][i] = (int) dx;
                offsetY0[traj][i] = (int) dy;
            }
        }
        for (int traj = 0; traj < trajectoryCount; traj++) {
            // Angles of 320 to 379 degrees wrap past 360, so these paths start either slightly
            // downward or up to 19 degrees upward.
            float angle = (float) (0.017453292519943295 * (BitmapUtils.randomInt() % 60 + 320));
            float accel = 1.0F + BitmapUtils.randomInt() % 5 / 100.0F;
            float force = (BitmapUtils.randomInt() % 6 + 10) / 10.0F * 6.0F;
            float ay = BitmapUtils.scale(accel);
            float wx = BitmapUtils.scale(force);
            for (int i = 0; i < pointsPerTrajectory; i++) {
                float dx = (float) (1.2D * wx * Math.cos(angle) * i);
                float dy = (float) (-wx * Math.sin(angle) * i + 0.5D * ay * i * i);
                offsetX1[traj][i] = (int) dx;
                offsetY1[traj][i] = (int) dy;
            }
        }
        for (int traj = 0; traj < trajectoryCount; traj++) {
            float angle = (float) (0.017453292519943295 * (BitmapUtils.randomInt() % 50 + 30));
            float accel = 1.0F + BitmapUtils.randomInt() % 5 / 100.0F;
            float force = (BitmapUtils.randomInt() % 6 + 10) / 10.0F * 6.0F;
            float ay = BitmapUtils.scale(accel);
            float wx = BitmapUtils.scale(force);
            for (int i = 0; i < pointsPerTrajectory; i++) {
                float dx = (float) (1.2D * wx * Math.cos(angle) * i);
                float dy = (float) (-wx * Math.sin(angle) * i + 0.5D * ay * i * i);
                offsetX2[traj][i] = (int) dx;
                offsetY2[traj][i] = (int) dy;
            }
        }
        for (int traj = 0; traj < trajectoryCount; traj++) {
            float angle = (float) (0.017453292519943295 * (BitmapUtils.randomInt() % 60 + 320));
            float accel = 1.0F + BitmapUtils.randomInt() % 5 / 100.0F;
            float force = (BitmapUtils.randomInt() % 6 + 10) / 10.0F * 6.0F;
            float ay = BitmapUtils.scale(accel);
            float wx = BitmapUtils.scale(force);
            for (int i = 0; i < pointsPerTrajectory; i++) {
                float dx = (float) (1.2D * wx * Math.cos(angle) * i);
                float dy = (float) (-wx * Math.sin(angle) * i + 0.5D * ay * i * i);
                offsetX3[traj][i] = (int) dx;
                offsetY3[traj][i] = (int) dy;
            }
        }
    }

    @Override
    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Stores the top-left corner of a bubble centred at the given point, so offsets are relative
     * to that corner, and restarts at point 0.
     */
    public void setup(int color, int centerX, int centerY) {
        this.color = color;
        x = centerX - ScreenLayout.bubbleHalfWidth;
        y = centerY - ScreenLayout.bubbleHalfWidth;
        finished = false;
        frame = 0;
        indexA = BitmapUtils.randomInt() % 10;
        indexB = BitmapUtils.randomInt() % 10;
        indexC = BitmapUtils.randomInt() % 10;
        indexD = BitmapUtils.randomInt() % 10;
        indexE = BitmapUtils.randomInt() % 10;
        indexF = BitmapUtils.randomInt() % 10;
        indexG = BitmapUtils.randomInt() % 10;
        indexH = BitmapUtils.randomInt() % 10;
    }

    @Override
    public void draw(Canvas canvas) {
        // Slots 0 and 3 fly right and slots 1 and 2 fly left; the four overlay fragments reuse
        // tables 2 and 3 in both directions.
        canvas.drawBitmap(ScreenLayout.blendedBitmaps[color][0], x + offsetX0[indexA][frame], y + offsetY0[indexA][frame], null);
        canvas.drawBitmap(ScreenLayout.blendedBitmaps[color][3], x + offsetX1[indexB][frame], y + offsetY1[indexB][frame], null);
        canvas.drawBitmap(ScreenLayout.blendedBitmaps[color][1], x - offsetX0[indexC][frame], y + offsetY0[indexC][frame], null);
        canvas.drawBitmap(ScreenLayout.blendedBitmaps[color][2], x - offsetX1[indexD][frame], y + offsetY1[indexD][frame], null);
        canvas.drawBitmap(ScreenLayout.overlayBitmaps[color], x + offsetX2[indexE][frame], y + offsetY2[indexE][frame], null);
        canvas.drawBitmap(ScreenLayout.overlayBitmaps[color], x + offsetX3[indexF][frame], y + offsetY3[indexF][frame], null);
        canvas.drawBitmap(ScreenLayout.overlayBitmaps[color], x - offsetX2[indexG][frame], y + offsetY2[indexG][frame], null);
        canvas.drawBitmap(ScreenLayout.overlayBitmaps[color], x - offsetX3[indexH][frame], y + offsetY3[indexH][frame], null);
    }
}
