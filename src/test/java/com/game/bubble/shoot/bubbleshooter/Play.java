/*
 * Builds MA through Robolectric and steps into a mode the way a user would, by clicking the menu
 * views. From then on it drives the game only through its view: frames by drawing gameView onto an
 * offscreen canvas of screen size, touches by dispatching MotionEvents to it. Tests reach the
 * running game through game() and move game time forward only through frames.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;

/**
 * Test helper: starts MA as Android would and plays it through its own screens, frames and
 * touches. Frames are drawn by the game view, each one timeStep seconds long.
 */
class Play {
    final MA ma;
    final Canvas canvas;

    Play() {
        // Robolectric's setup() runs create, start and resume, so the layout and gameView exist
        // when it returns.
        ma = Robolectric.buildActivity(MA.class).setup().get();
        canvas = new Canvas(Bitmap.createBitmap(ScreenLayout.screenWidth, ScreenLayout.screenHeight, Bitmap.Config.ARGB_8888));
    }

    /** Starts mode 0 or 2 from the main menu, or mode 1 at the given level index. */
    static Play start(int mode, int level) {
        Play play = new Play();
        play.click(mode == 0 ? R.id.mode_endless : mode == 1 ? R.id.mode_levels : R.id.mode_time);
        if (mode == 1) {
            ((ListView) play.ma.findViewById(R.id.level_list)).performItemClick(null, level, level);
        }
        // The view is laid out at full screen size by hand, so draws and touches land on a view
        // with real bounds.
        play.ma.gameView.layout(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        return play;
    }

    void click(int id) {
        ma.findViewById(id).performClick();
    }

    <T extends BubbleGame> T game() {
        @SuppressWarnings("unchecked")
        T game = (T) ma.game;
        return game;
    }

    /** Runs count frames of seconds each through the game view. */
    void frames(int count, float seconds) {
        for (int i = 0; i < count; i++) {
            // Setting timestamp seconds in the past just before each draw makes that draw see
            // about that much time since the last frame.
            ScreenLayout.timestamp = System.nanoTime() - (long) (seconds * 1e9);
            ma.gameView.draw(canvas);
        }
    }

    void frames(int count) {
        frames(count, 0.02F);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ma.gameView.dispatchTouchEvent(event);
        // recycle hands the obtained event back to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** A tap at (x, y): down, a frame, up, a frame. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A frame runs between down and up, so the game sees the press before the release.
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    /** Taps the centre of a button sprite. */
    void tap(SaveManager button) {
        tap(button.left + button.image.getWidth() / 2, button.top + button.image.getHeight() / 2);
    }
}
