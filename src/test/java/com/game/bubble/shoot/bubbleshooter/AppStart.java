/*
 * Renders the app's screens off-device as PNG files. Robolectric builds MA through its full
 * lifecycle, and the decor view is drawn to a bitmap for the menu. The system properties level or
 * mode then choose which buttons and list items to press before the game view is drawn frame by
 * frame. The level path stops early, with a message, when the level list reports that row as
 * disabled; with neither property set, only the menu is captured. snap measures and lays out a
 * view at the ScreenLayout size before drawing it, and save writes any bitmap under
 * target/screens.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric creates MA as Android would, and each screen shown is written as a PNG
 * to target/screens. Run with -Dtest=AppStart, and -Dmode=0|1|2 or -Dlevel=N (1-based) to play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        // setup() runs create, start and resume, so the views exist and can be clicked before
        // anything is drawn.
        MA ma = Robolectric.buildActivity(MA.class).setup().get();
        snap(ma.getWindow().getDecorView(), "screen0.png");
        String mode = System.getProperty("mode");
        String level = System.getProperty("level");
        if (level != null) {
            ma.findViewById(R.id.mode_levels).performClick();
            snap(ma.getWindow().getDecorView(), "screen1.png");
            ListView list = ma.findViewById(R.id.level_list);
            // The property is 1-based and the list is 0-based: -Dlevel=3 checks and clicks list
            // index 2.
            int index = Integer.parseInt(level) - 1;
            if (!list.getAdapter().isEnabled(index)) {
                System.out.println("Level " + level + " is locked.");
                return;
            }
            list.performItemClick(null, index, index);
        } else if (mode != null) {
            int[] buttons = {R.id.mode_endless, R.id.mode_levels, R.id.mode_time};
            // mode indexes this array: 0 presses mode_endless, 1 mode_levels and 2 mode_time; any
            // other number throws ArrayIndexOutOfBoundsException.
            ma.findViewById(buttons[Integer.parseInt(mode)]).performClick();
            // The levels button only opens the list, so its first item is clicked to get a running
            // game.
            if (MA.gameMode == 1) {
                ((ListView) ma.findViewById(R.id.level_list)).performItemClick(null, 0, 0);
            }
        } else {
            return;
        }
        View view = ma.gameView;
        // gameView is only laid out, not measured as in snap, because it is drawn straight onto
        // this canvas.
        view.layout(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        Bitmap bitmap = Bitmap.createBitmap(ScreenLayout.screenWidth, ScreenLayout.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Forty frames of 0.05 s: the board slides or drops into place.
        for (int frame = 0; frame < 40; frame++) {
            // timestamp is set back before every draw rather than waiting, so each frame sees the
            // same step however fast draw returns.
            ScreenLayout.timestamp = System.nanoTime() - 50_000_000L;
            view.draw(canvas);
        }
        save(bitmap, "game_mode" + MA.gameMode + ".png");
    }

    static void snap(View view, String name) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(ScreenLayout.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ScreenLayout.screenHeight, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        Bitmap bitmap = Bitmap.createBitmap(ScreenLayout.screenWidth, ScreenLayout.screenHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/screens", name);
        // mkdirs creates target/screens on first use; if it still fails, the stream below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath());
    }
}
