/*
 * Static helpers shared by the game: one Random feeds both plain draws and the
 * draw-without-repeats bag, the bitmap helpers cut, merge and scale images to the field,
 * projectLine does the aim geometry, and the preference accessors read and write one private
 * SharedPreferences file. init must run before any saved value is read or written, since
 * preferences stays null until then. Writes use apply, which updates the in-memory values at once
 * and stores them to disk in the background.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * Random numbers, bitmap helpers, the aim geometry and the saved data (sound setting, level
 * progress, best score and stars per level).
 */
public class BitmapUtils {
    static Random random = new Random();
    /**
     * The bag of resetRandom, seedRandom and nextRandom: values drawn without repeats.
     */
    static ArrayList<Integer> bag = new ArrayList<>();
    static SharedPreferences preferences;

    /**
     * Opens the saved data. Needs ScreenLayout.gameActivity.
     */
    public static void init() {
        preferences = ScreenLayout.gameActivity.getSharedPreferences("bubble_shooter", Context.MODE_PRIVATE);
    }

    /**
     * Never negative.
     */
    public static int randomInt() {
        // nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1, so MAX_VALUE itself never comes.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * 0 to n - 1, and 0 when n is 0 or less.
     */
    public static int randomInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * One of the first n colours.
     */
    public static int randomColor(int n) {
        return randomInt(n);
    }

    public static void resetRandom() {
        bag.clear();
    }

    public static void seedRandom(int value) {
        bag.add(value);
    }

    /**
     * Takes one value out of the bag, so no value comes twice until the bag is filled again.
     */
    public static int nextRandom() {
        // remove gets an int, so the list's remove-by-index overload runs and returns the taken
        // value: with bag [3, 5, 8] and a draw of 1 it returns 5 and leaves [3, 8]. On an empty
        // bag randomInt(0) gives 0 and remove(0) throws, so fill the bag with seedRandom first.
        return bag.remove(randomInt(bag.size()));
    }

    public static float scale(float value) {
        return value * ScreenLayout.scaleFactor;
    }

    /**
     * How far the difficulty rows sit above their line: the given pixels, as they are.
     */
    public static int rowOffset(int pixels) {
        return pixels;
    }

    /**
     * Cuts count equal frames, laid side by side, out of sheet into frames.
     */
    public static void splitFrames(Bitmap sheet, Bitmap[] frames, int count) {
        // Integer division: a 250-pixel sheet cut into 3 gives 83-pixel frames at 0, 83 and 166,
        // and the last pixel column is left out. frames needs at least count slots.
        int width = sheet.getWidth() / count;
        for (int i = 0; i < count; i++) {
            frames[i] = Bitmap.createBitmap(sheet, i * width, 0, width, sheet.getHeight());
        }
    }

    /**
     * A new bitmap: top drawn over base.
     */
    public static Bitmap combine(Bitmap base, Bitmap top) {
        // Copying to a mutable ARGB_8888 bitmap leaves base untouched and lets the Canvas draw on
        // the copy; top goes at the corner, unscaled.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(top, 0.0F, 0.0F, null);
        return result;
    }

    public static Bitmap prepareBackground(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, ScreenLayout.fieldWidth, ScreenLayout.fieldHeight, true);
    }

    /**
     * Finds the two points length away from (x, y) along (dx, dy), one each way. xSmall, xBig,
     * ySmall and yBig keep the one with the smaller or bigger x or y in (x1, y1); both keeps the
     * one ahead in (x1, y1) and the one behind in (x2, y2).
     */
    public static void projectLine(LineRequest request, LineResult result) {
        // scale turns (dx, dy) into a step of length pixels, so the direction need not be unit
        // length but must not be zero. Example: (100, 200), direction (3, -4) and length 50 give
        // scale 10, ahead (130, 160) and behind (70, 240); ySmall keeps (130, 160). The int casts
        // truncate toward zero.
        double scale = request.length / Math.sqrt((double) request.dx * request.dx + (double) request.dy * request.dy);
        int aheadX = (int) (request.x + request.dx * scale);
        int aheadY = (int) (request.y + request.dy * scale);
        int behindX = (int) (request.x - request.dx * scale);
        int behindY = (int) (request.y - request.dy * scale);
        boolean ahead;
        switch (request.mode) {
            case xSmall:
                ahead = aheadX < behindX;
                break;
            case xBig:
                ahead = aheadX > behindX;
                break;
            case ySmall:
                ahead = aheadY < behindY;
                break;
            case yBig:
                ahead = aheadY > behindY;
                break;
            // Any mode not listed above, both among them, fills both points; in the four single
            // modes x2 and y2 keep whatever they held. A tie, as with a vertical direction under
            // xSmall, keeps the behind point.
            default:
                ahead = true;
                result.x2 = behindX;
                result.y2 = behindY;
                break;
        }
        result.x1 = ahead ? aheadX : behindX;
        result.y1 = ahead ? aheadY : behindY;
    }

    public static boolean isSoundOn() {
        return preferences.getBoolean("sound", true);
    }

    /**
     * The furthest level index that is open; 0 before any win.
     */
    public static int getLevelProgress() {
        return preferences.getInt("progress", 0);
    }

    public static void setLevelProgress(int progress) {
        preferences.edit().putInt("progress", progress).apply();
    }

    public static int getBestScore(int level) {
        return preferences.getInt("best" + level, 0);
    }

    public static void setBestScore(int level, int score) {
        preferences.edit().putInt("best" + level, score).apply();
    }

    public static int getStars(int level) {
        return preferences.getInt("stars" + level, 0);
    }

    public static void setStars(int level, int stars) {
        preferences.edit().putInt("stars" + level, stars).apply();
    }
}
