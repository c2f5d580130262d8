package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MA ma = Robolectric.buildActivity(MA.class).setup().get();
        ma.findViewById(R.id.mode_endless).performClick();
        View v = ma.gameView;
        v.layout(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        Bitmap b = Bitmap.createBitmap(ScreenLayout.screenWidth, ScreenLayout.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (int i = 0; i < 60; i++) {
            ScreenLayout.timestamp = System.nanoTime() - 50_000_000L;
            v.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream("target/probe0.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("px bg " + Integer.toHexString(ScreenLayout.backgroundBitmap.getPixel(300,500)) + " frame " + Integer.toHexString(ScreenLayout.frameBitmap.getPixel(300,500)) + " bubble " + Integer.toHexString(ScreenLayout.bubbleBitmaps[0].getPixel(38,38)) + " rows " + BubbleGame.topRow + ".." + BubbleGame.bottomRow + " y " + java.util.Arrays.toString(((BubbleGame) ma.game).rowY) + " cfg " + ScreenLayout.backgroundBitmap.getConfig() + " hasAlpha " + ScreenLayout.frameBitmap.hasAlpha());
        Bitmap raw = ScreenLayout.loadAssetBitmap(R.drawable.bg_bubbles_shoot); Bitmap sc = Bitmap.createScaledBitmap(raw, 720, 1180, true); System.out.println("raw alpha " + raw.hasAlpha() + " " + raw.getConfig() + " scaled " + sc.hasAlpha() + " px " + Integer.toHexString(sc.getPixel(300,500)) + " pre " + raw.isPremultiplied());
        System.out.println("screen " + ScreenLayout.screenWidth + "x" + ScreenLayout.screenHeight + " bubble " + ScreenLayout.bubbleSize + " state " + ScreenLayout.pendingScore);
    }
}
