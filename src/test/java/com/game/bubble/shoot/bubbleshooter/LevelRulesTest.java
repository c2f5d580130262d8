/*
 * Drives BubbleShooterScreen's level rules one at a time on a game started through Play. Each case
 * is set up by writing straight into the static state of BubbleGame, ScreenLayout, NA and
 * BitmapUtils. Header checks alias NA.params onto the loaded file bytes, so the length word that
 * loadLevel writes lands on header bytes. Scoring, stars, shot counting, flood fill and colour
 * dealing are called directly. The win and lose sequences are stepped one update at a time through
 * advance until each phase counter moves on. Grid row indices grow toward CEIL, the ceiling row.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the level game rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelRulesTest {
    /**
     * The highest row index; level rows are laid from here downward in index, so a one-row board
     * has topRow equal to CEIL.
     */
    static final int CEIL = BubbleGame.ringSize - 1;

    /**
     * Fills one grid cell directly; colour 10 is the stone colour that mapBubbleType gives code
     * 15.
     */
    static void put(int row, int col, int colour) {
        BubbleGame.grid[row][col].setColor(colour);
        BubbleGame.grid[row][col].setActive(true);
    }

    /**
     * loadLevel puts the length word at NA.params[lengthIndex] after copying the file into
     * NA.inputBuffer; aliased onto bytes at.. of that buffer, it becomes the header (48 for level 0).
     */
    static boolean loadWithHeaderWord(BubbleShooterScreen g, int at, ByteOrder order) {
        // slice(at, 8) shares content with inputBuffer, so with lengthIndex 0 the word written
        // through params covers bytes at to at + 3; big-endian at offset 1 puts 0, 0, 0, 48 into
        // bytes 1 to 4, which leaves the second header byte at 0.
        NA.params = NA.inputBuffer.slice(at, 8).order(order).asIntBuffer();
        return g.loadLevel();
    }

    @Test
    public void loadLevelRejectsBadHeadersAndReturnsToTheList() {
        Play p = Play.start(1, 0);
        BubbleShooterScreen g = p.game();
        assertFalse(loadWithHeaderWord(g, 1, ByteOrder.BIG_ENDIAN)); // 4 rows, 0 cells
        assertFalse(loadWithHeaderWord(g, 1, ByteOrder.LITTLE_ENDIAN)); // 4 rows, 48 cells
        assertFalse(loadWithHeaderWord(g, 0, ByteOrder.BIG_ENDIAN)); // 0 rows
        assertFalse(loadWithHeaderWord(g, 0, ByteOrder.LITTLE_ENDIAN)); // 48 rows
        assertEquals(CEIL, BubbleGame.topRow);
        // The length word now lands at bytes 100 to 103, beyond the level file, so the header
        // stays as read and level 0's four rows load, giving topRow CEIL - 3.
        NA.params = NA.inputBuffer.slice(100, 8).asIntBuffer(); // past the file: harmless
        assertTrue(g.loadLevel());
        assertEquals(CEIL - 3, BubbleGame.topRow);
        // slice keeps the default big-endian order, so this is the 0-rows case again; restartLevel
        // meets the refused header and sends the activity back to screen 1, the level list.
        NA.params = NA.inputBuffer.slice(0, 8).asIntBuffer();
        g.restartLevel();
        assertEquals(1, p.ma.screen);
        // A missing file is swallowed: an empty one-row board.
        p = Play.start(1, 0);
        g = p.game();
        // levelOrder is changed after the game has started, so only this loadLevel asks for the
        // file named for entry 1.
        BubbleShooterScreen.levelOrder[0] = 1;
        assertTrue(g.loadLevel());
        assertEquals(CEIL, BubbleGame.topRow);
        for (int c = 1; c <= g.rowLength(CEIL); c++) {
            assertFalse(BubbleGame.grid[CEIL][c].active);
        }
    }

    @Test
    public void mapBubbleTypeGivesEachCodeItsOwnColourAndStoneTen() {
        // initRandom resets the code-to-colour assignment, so colours depend only on the order in
        // which codes are first asked for below.
        BubbleShooterScreen.initRandom();
        assertEquals(10, BubbleShooterScreen.mapBubbleType(15));
        Set<Integer> colours = new HashSet<>();
        for (int code = 0; code < 10; code++) {
            int colour = BubbleShooterScreen.mapBubbleType(code);
            assertTrue(colour >= 0 && colour <= 9);
            assertEquals(colour, BubbleShooterScreen.mapBubbleType(code));
            colours.add(colour);
        }
        assertEquals(10, colours.size());
        // After codes 0 to 9 have taken all ten colours, code 12 gets the same colour as code 0.
        assertEquals(BubbleShooterScreen.mapBubbleType(0), BubbleShooterScreen.mapBubbleType(12));
        // After a fresh initRandom the first code asked for, 12, receives randomTable[0], and the
        // next new code, 0, receives randomTable[1].
        BubbleShooterScreen.initRandom();
        assertEquals(BubbleShooterScreen.randomTable[0], BubbleShooterScreen.mapBubbleType(12));
        assertEquals(BubbleShooterScreen.randomTable[1], BubbleShooterScreen.mapBubbleType(0));
    }

    @Test
    public void starsForThresholdsAndComputeScore() {
        // Thresholds are inclusive: 4999 earns 1 star and 5000 earns 2; any score above 0 earns at
        // least 1 star, and 0 earns none.
        BubbleShooterScreen.twoStarScore = 5000;
        BubbleShooterScreen.threeStarScore = 8000;
        int[] scores = {0, 1, 4999, 5000, 7999, 8000, 20000};
        int[] stars = {0, 1, 1, 2, 2, 3, 3};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(stars[i], BubbleShooterScreen.starsFor(scores[i]));
        }
        BubbleShooterScreen g = new BubbleShooterScreen();
        // Each case is {matchCount, dropCount, score}, and the two parts add independently: 150
        // for six matches plus 140 for four drops gives 290.
        int[][] cases = {{6, 0, 150}, {8, 0, 220}, {0, 2, 60}, {0, 4, 140}, {6, 4, 290}, {0, 0, 0}};
        for (int[] c : cases) {
            g.matchCount = c[0];
            g.dropCount = c[1];
            assertEquals(c[2], g.computeScore());
        }
    }

    @Test
    public void countShotWarnsThenSlidesAndResetsOnlyInPlay() {
        BubbleShooterScreen g = Play.start(1, 0).game();
        // playState 4, the state onLevelWon sets, ignores shots, so the counter stays at 0.
        ScreenLayout.playState = 4;
        g.countShot();
        assertEquals(0, g.shotCounter);
        ScreenLayout.playState = 1;
        // The counter and the bar follow shot % 10, so shot 10 wraps both to 0 and starts the
        // ceiling slide, while shots 8 and 9 raise the warning.
        for (int shot = 1; shot <= 10; shot++) {
            g.countShot();
            assertEquals(shot % 10, g.shotCounter);
            assertEquals(shot % 10, g.bonusBar.value);
            assertEquals(shot == 8 || shot == 9, g.bonusBar.warning);
            assertEquals(shot == 10, g.sliding);
            if (shot == 9) {
                // the last warned shot fills the bar, and the blink still shows over it
                Bitmap bar = Bitmap.createBitmap(ScreenLayout.screenWidth, ScreenLayout.bottomBarHeight, Bitmap.Config.ARGB_8888);
                g.bonusBar.draw(new Canvas(bar));
                assertEquals(MenuScreen.warningPaint.getColor(), bar.getPixel(MenuScreen.left + MenuScreen.width / 2, MenuScreen.top));
            }
        }
        // The slide starts with exactly one bubbleSpacing left to cover.
        assertEquals(ScreenLayout.bubbleSpacing, g.slideRemaining, 0);
    }

    @Test
    public void floodFillTellsHeldFromFloatingGroups() {
        BubbleShooterScreen g = Play.start(1, 0).game();
        // resetGrid empties the board, so only the cells placed below exist.
        BubbleGame.resetGrid();
        // Two vertical pairs of stones: the column 3 pair reaches row CEIL, while the column 8
        // pair sits two rows lower with nothing connecting it upward.
        put(CEIL, 3, 10);
        put(CEIL - 1, 3, 10);
        put(CEIL - 2, 8, 10);
        put(CEIL - 3, 8, 10);
        // With currentRow at 0, the group reaching row CEIL counts as held (false) and the
        // detached group as floating (true).
        g.currentRow = 0;
        g.fillStartIndex = 0;
        g.clearVisited();
        assertFalse(g.floodFill(CEIL - 1, 3));
        g.clearVisited();
        assertTrue(g.floodFill(CEIL - 2, 8));
        assertEquals(4, g.removeCount);
        // A lone stone on row CEIL is held as well.
        put(CEIL, 10, 10);
        g.clearVisited();
        assertFalse(g.floodFill(CEIL, 10));
        // Moving currentRow to CEIL makes the ceiling group read as floating too.
        g.currentRow = CEIL;
        g.clearVisited();
        assertTrue(g.floodFill(CEIL, 3));
        assertEquals(4, g.removeCount);
    }

    @Test
    public void pickNextBubbleTypeDealsOnlyBoardColoursNeverStone() {
        BubbleShooterScreen g = Play.start(1, 0).game();
        // The fixed seed makes the 60 draws below repeat on every run.
        BitmapUtils.random = new Random(3);
        BubbleGame.resetGrid();
        // With no colour on the board, and again with only a stone, the pick falls back to 0.
        assertEquals(0, g.pickNextBubbleType());
        put(CEIL - 2, 1, 10);
        assertEquals(0, g.pickNextBubbleType());
        put(CEIL, 1, 2);
        put(CEIL - 1, 2, 5);
        // Row topRow - 5 lies outside topRow to CEIL, and its 7 is never dealt; only 2 and 5 come
        // out, and 60 seeded draws reach both.
        put(BubbleGame.topRow - 5, 1, 7);
        Set<Integer> dealt = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            dealt.add(g.pickNextBubbleType());
        }
        assertEquals(Set.of(2, 5), dealt);
    }

    /** Calls step until phase() leaves from; returns the number of calls. */
    static int advance(Runnable step, IntSupplier phase, int from) {
        int calls = 0;
        // The 500-call cap keeps a phase that never ends from hanging the test; the assert after
        // the loop then fails unless the phase moved exactly one step, to from + 1.
        while (phase.getAsInt() == from && calls < 500) {
            step.run();
            calls++;
        }
        assertEquals(from + 1, phase.getAsInt());
        return calls;
    }

    @Test
    public void winSequencePhasesEndInSetWinAndNeverLowerSavedRecords() {
        // Level index 2 starts with high records preset and progress 5 already past it, so a win
        // must leave all three untouched.
        BubbleShooterScreen g = Play.start(1, 2).game();
        int level = BubbleShooterScreen.levelOrder[2];
        BitmapUtils.setBestScore(level, 999999);
        BitmapUtils.setStars(level, 3);
        BitmapUtils.setLevelProgress(5);
        g.onLevelWon();
        assertEquals(5, BitmapUtils.getLevelProgress());
        assertEquals(4, ScreenLayout.playState);
        // With threeStarScore out of reach, the stars shown by the end of phase 4 stop at 2.
        BubbleShooterScreen.threeStarScore = Integer.MAX_VALUE;
        // Every update then advances 0.05 s, which fixes the call counts asserted for phases 2 and
        // 3.
        ScreenLayout.timeStep = 0.05F;
        IntSupplier phase = () -> g.introPhase;
        advance(g::updateIntro, phase, 0);
        int popups = BubbleGame.popups.size();
        // Phase 0 ends with scrollY no more than one bubbleSpacing past pendingY.
        assertTrue(g.pendingY < g.scrollY && g.pendingY + ScreenLayout.bubbleSpacing >= g.scrollY);
        // Popups score 1000, 1100, 1200 and so on in turn: 3 popups total 3000 + 300 = 3300.
        assertEquals(popups * 1000 + 100 * popups * (popups - 1) / 2, BubbleGame.score);
        advance(g::updateIntro, phase, 1);
        // Phase 1 scrolls the top row more than two spacings above the screen, and the preset best
        // score and stars are still in place afterwards.
        assertTrue(g.topRowY() < -2 * ScreenLayout.bubbleSpacing);
        assertEquals(999999, BitmapUtils.getBestScore(level));
        assertEquals(3, BitmapUtils.getStars(level));
        assertEquals(ScreenLayout.leftArrowBitmap, g.starBitmap);
        assertEquals(26, advance(g::updateIntro, phase, 2));
        assertEquals(9, advance(g::updateIntro, phase, 3));
        advance(g::updateIntro, phase, 4);
        assertEquals(2, BubbleShooterScreen.shownStars);
        // won stays false through phase 4 and is set only as phase 5 ends, with the win sprite
        // enabled.
        assertFalse(g.won);
        advance(g::updateIntro, phase, 5);
        assertTrue(g.won && !g.winSprite.disabled);
    }

    @Test
    public void loseSequenceSweepsRowsFadesAndCallsSetWinOnce() {
        BubbleShooterScreen g = Play.start(1, 0).game();
        // The two extra stones mark the lowest row, CEIL - 3, and the ceiling row, so the order of
        // the sweep can be watched.
        put(CEIL - 3, 5, 10);
        put(CEIL, 1, 10);
        g.onDropTimeout();
        assertTrue(g.resultActive);
        ScreenLayout.timeStep = 0.05F;
        IntSupplier phase = () -> g.resultPhase;
        // The sweep runs from the lowest row toward the ceiling: the first call leaves the CEIL -
        // 3 stone, the second clears it, and the ceiling stone lasts until phase 0 ends two calls
        // later with the whole grid empty.
        g.updateResult();
        assertTrue(BubbleGame.grid[CEIL - 3][5].active);
        g.updateResult();
        assertFalse(BubbleGame.grid[CEIL - 3][5].active);
        assertTrue(BubbleGame.grid[CEIL][1].active);
        assertEquals(2, advance(g::updateResult, phase, 0));
        for (int r = 0; r <= CEIL; r++) {
            for (int c = 1; c <= g.rowLength(r); c++) {
                assertFalse(BubbleGame.grid[r][c].active);
            }
        }
        // Phases 1 and 2 each take 26 calls of 0.05 s; the overlay is off after phase 1 and fully
        // opaque, alpha 255, after phase 2.
        assertEquals(26, advance(g::updateResult, phase, 1));
        assertFalse(BubbleGame.showOverlay);
        assertEquals(26, advance(g::updateResult, phase, 2));
        assertEquals(255, g.overlayAlpha);
        assertFalse(g.fading);
        advance(g::updateResult, phase, 3);
        assertTrue(g.fading && !g.won && !g.loseSprite.disabled);
        // Clearing fading and updating once more shows that phase 4 is final and does not start
        // the fade a second time.
        g.fading = false;
        g.updateResult();
        assertEquals(4, g.resultPhase);
        assertFalse(g.fading);
    }
}
