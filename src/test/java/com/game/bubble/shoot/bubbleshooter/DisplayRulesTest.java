/*
 * Checks the number and time displays, the centred score popup, the object pool, the random
 * helpers, bitmap cutting and layering, and line projection. Most expected positions are worked by
 * hand from WIDTHS, which fixes each digit's width. Tests that replace shared statics,
 * ScorePopup.digitWidths and BitmapUtils.random, save the old value and put it back as their last
 * step.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayRulesTest {

    /**
     * Digit d is 10 + d pixels wide, and slot 10, the popup's multiplier sign, is 20.
     */
    static final int[] WIDTHS = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    @Test
    public void timerShowsMinutesAndTwoSecondDigitsOfTheGameClock() {
        Play p = Play.start(2, 0);
        GameScene g = p.game();
        // Each case holds seconds, minuteCount, first minute digit, both second digits and
        // secondCount. Second digits are units first, so 83 s reads 1:23 as {3, 2}, and 125 s
        // reads 2:05 as {5, 0}.
        int[][] cases = {{83, 1, 1, 3, 2}, {125, 1, 2, 5, 0}, {120, 1, 2, 0, 0}, {5, 1, 0, 5, 0}};
        for (int[] c : cases) {
            GameScene.elapsedTime = c[0];
            p.frames(1);
            TimerDisplay t = g.scoreBoard;
            assertArrayEquals(new int[] {c[1], c[2], c[3], c[4], 2},
                    new int[] {t.minuteCount, t.minuteDigits[0], t.secondDigits[0], t.secondDigits[1], t.secondCount});
        }
        // 725 s is 12:05, so there are two minute digits, again units first: {2, 1}.
        g.scoreBoard.setTime(725);
        assertEquals(2, g.scoreBoard.minuteCount);
        assertArrayEquals(new int[] {2, 1}, Arrays.copyOf(g.scoreBoard.minuteDigits, 2));
    }

    @Test
    public void scoreViewKeepsUnitsDigitInSlotZero() {
        Play p = Play.start(0, 0);
        BubbleGame g = p.game();
        BubbleGame.score = 1203;
        p.frames(1);
        assertEquals(4, g.scoreView.length);
        // 1203 is stored units first as 3, 0, 2, 1; a negative value shows as a single 0.
        assertArrayEquals(new int[] {3, 0, 2, 1}, Arrays.copyOf(g.scoreView.digitIndex, 4));
        g.scoreView.setValue(-5);
        assertEquals(1, g.scoreView.length);
        assertEquals(0, g.scoreView.digitIndex[0]);
    }

    @Test
    public void numberViewAlignsLeftRightAndCentre() {
        NumberView v = new NumberView();
        v.digitWidths = WIDTHS;
        // 1234 is 11 + 12 + 13 + 14 = 50 wide, with digitX units first. Left alignment starts the
        // 1 at 500, right alignment ends the 4 at 500, and centring starts at 475.
        int[][] expected = {{536, 523, 511, 500}, {486, 473, 461, 450}, {511, 498, 486, 475}};
        for (int align = 0; align < 3; align++) {
            v.setPosition(500, 0, align);
            v.setValue(1234);
            assertEquals(50, v.totalWidth);
            assertArrayEquals(expected[align], Arrays.copyOf(v.digitX, 4));
        }
        v.setValue(0);
        assertEquals(1, v.shownCount);
        // Unlike DigitLayout, NumberView shows 0 as one digit: 10 wide, centred on 500 at x 495.
        assertArrayEquals(new int[] {0, 495}, new int[] {v.digitIndex[0], v.digitX[0]});
    }

    @Test
    public void digitLayoutPlacesMostSignificantFirst() {
        DigitLayout d = new DigitLayout();
        d.setWidths(WIDTHS, 10);
        int[] pos = new int[10];
        int[] digits = new int[10];
        assertEquals(3, d.layoutDigits(305, pos, digits));
        assertArrayEquals(new int[] {5, 0, 3}, Arrays.copyOf(digits, 3));
        // 305 is laid out most significant first: 3 at 0 (13 wide), 0 at 13 (10 wide), 5 at 23 (15
        // wide), for a total of 38. Zero lays out no digits at all.
        assertArrayEquals(new int[] {23, 13, 0}, Arrays.copyOf(pos, 3));
        assertEquals(38, d.getTotal());
        assertEquals(0, d.layoutDigits(0, pos, digits));
        assertEquals(0, d.getTotal());
    }

    @Test
    public void scorePopupCentresValueWithMultiplier() {
        Play.start(0, 0);
        int[] saved = ScorePopup.digitWidths.clone();
        System.arraycopy(WIDTHS, 0, ScorePopup.digitWidths, 0, 11);
        ScorePopup.digitWidth = 60;
        ScorePopup s = new ScorePopup();
        // 3,0,5 = 13+10+15, sign 20, 1,2 = 11+12: total 81, left 360 - 40
        s.setup(305, 12, 0, 360, 500);
        // Digits take 38, ending at 358, and the sign sits 10 in, at its centre; the multiplier 12
        // follows, with 1 at 378 and 2 at 389.
        assertArrayEquals(new int[] {343, 333, 320}, Arrays.copyOf(s.digitX, 3));
        assertEquals(358 + 10, s.multiplierX);
        assertArrayEquals(new int[] {389, 378}, s.multiplierDigitX);
        // For ×3 the total is 38 + 20 + 13 = 71, so the left edge is 325; with a multiplier of 1
        // no sign is shown, and 38 centred starts at 341.
        s.setup(305, 3, 0, 360, 500);
        assertArrayEquals(new int[] {348, 338, 325}, Arrays.copyOf(s.digitX, 3));
        assertEquals(383, s.multiplierDigitX[0]);
        s.setup(305, 1, 0, 360, 500);
        assertEquals(341, s.digitX[2]);
        System.arraycopy(saved, 0, ScorePopup.digitWidths, 0, 11);
    }

    @Test
    public void objectPoolIsLifoCreatesWhenEmptyAndCapsReleases() {
        List<Object> made = new ArrayList<>();
        ObjectPool pool = new ObjectPool(() -> {
            Object o = new Object();
            made.add(o);
            return o;
        }, 2);
        // The constructor fills the pool with two objects. acquire is LIFO, and once the pool is
        // empty it makes a new object.
        assertEquals(2, made.size());
        assertSame(made.get(1), pool.acquire());
        assertSame(made.get(0), pool.acquire());
        Object a = pool.acquire();
        assertSame(made.get(2), a);
        Object b = new Object();
        pool.release(a);
        pool.release(b);
        // The pool holds at most two, so the third release is dropped, and the acquire after the
        // two kept ones makes a fourth object.
        pool.release(new Object());
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        Object c = pool.acquire();
        assertEquals(4, made.size());
        assertSame(made.get(3), c);
    }

    @Test
    public void randomNumbersStayInRangeAndTheBagNeverRepeats() {
        Random saved = BitmapUtils.random;
        BitmapUtils.random = new Random(7) {
            @Override
            public int nextInt() {
                return Integer.MIN_VALUE;
            }
        };
        assertTrue(BitmapUtils.randomInt() >= 0);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            seen.add(BitmapUtils.randomInt(3));
            assertTrue(BitmapUtils.randomInt() >= 0);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        // A bound of 0 gives 0 rather than throwing.
        assertEquals(0, BitmapUtils.randomInt(0));
        BitmapUtils.seedRandom(42);
        // The 42 seeded before the reset is gone; after seeding 0 to 9, ten draws return each
        // number exactly once.
        BitmapUtils.resetRandom();
        for (int i = 0; i < 10; i++) {
            BitmapUtils.seedRandom(i);
        }
        int[] drawn = new int[10];
        for (int i = 0; i < 10; i++) {
            drawn[i] = BitmapUtils.nextRandom();
        }
        Arrays.sort(drawn);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, drawn);
        BitmapUtils.random = saved;
    }

    static void fill(Bitmap b, int left, int color) {
        for (int x = left; x < left + 10; x++) {
            for (int y = 0; y < 10; y++) {
                b.setPixel(x, y, color);
            }
        }
    }

    @Test
    public void splitFramesAndCombineCutAndLayerBitmaps() {
        Bitmap sheet = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            fill(sheet, i * 10, colors[i]);
        }
        Bitmap[] frames = new Bitmap[3];
        BitmapUtils.splitFrames(sheet, frames, 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(10, frames[i].getWidth());
            // Frame i is cut from x = i × 10, so opposite corners of each frame hold its stripe's
            // colour.
            assertEquals(colors[i], frames[i].getPixel(0, 9));
            assertEquals(colors[i], frames[i].getPixel(9, 0));
        }
        Bitmap top = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        fill(top, 20, Color.WHITE);
        Bitmap both = BitmapUtils.combine(sheet, top);
        assertNotSame(sheet, both);
        assertEquals(Color.RED, both.getPixel(5, 5));
        // combine returns a new bitmap with top drawn over sheet: its transparent parts show the
        // red, its white stripe covers the blue, and sheet itself keeps blue.
        assertEquals(Color.WHITE, both.getPixel(25, 5));
        assertEquals(Color.BLUE, sheet.getPixel(25, 5));
    }

    @Test
    public void projectLineKeepsThePointTheModeAsksFor() {
        LineRequest in = new LineRequest();
        LineResult out = new LineResult();
        in.x = 100;
        in.y = 100;
        in.dx = 3;
        in.dy = -4;
        in.length = 50;
        // From (100, 100) along (3, -4) for length 50 the offset is (30, -40), giving ends (130,
        // 60) and (70, 140); kept lists, by mode ordinal, the end each single-end mode must
        // report.
        int[][] kept = {{70, 140}, {130, 60}, {130, 60}, {70, 140}};
        for (ResizeMode mode : ResizeMode.values()) {
            in.mode = mode;
            BitmapUtils.projectLine(in, out);
            int[] expected = mode == ResizeMode.both ? new int[] {130, 60, 70, 140} : kept[mode.ordinal()];
            int[] got = mode == ResizeMode.both ? new int[] {out.x1, out.y1, out.x2, out.y2} : new int[] {out.x1, out.y1};
            assertArrayEquals(mode.name(), expected, got);
        }
    }
}
