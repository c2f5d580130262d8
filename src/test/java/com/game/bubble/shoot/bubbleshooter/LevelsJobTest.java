/*
 * Plays level mode end to end through Play, with real frames and taps on the game view, and checks
 * the level list, the loaded grid, the ceiling slide, winning, losing and the result buttons.
 * Helpers build the starting situations: settled gives a level 2 seconds of play, won leaves one
 * matchable group and shoots it, danger shifts the board onto the warning line, and lost waits
 * there. assertLevel reads the level asset itself and compares it cell by cell with the grid,
 * which pins down the file format that loadLevel decodes.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mode 1 through MA: level list, ceiling drop, win, lose and the result popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelsJobTest {
    static final int CEIL = BubbleGame.ringSize - 1;

    static Play settled(int level) {
        Play p = Play.start(1, level);
        // 40 frames of 0.05 s give the level 2 seconds of play time before the test acts.
        p.frames(40, 0.05F);
        return p;
    }

    /** Only a group of three at the ceiling is left; the next shot, straight up, matches it. */
    static Play won() {
        Play p = settled(0);
        BubbleGame.resetGrid();
        for (int c = 5; c <= 7; c++) {
            BubbleGame.grid[CEIL][c].setColor(4);
            BubbleGame.grid[CEIL][c].setActive(true);
        }
        BubbleGame.bottomShot.setType(4);
        p.tap(ScreenLayout.centerX, 600);
        // 150 frames of 0.05 s, 7.5 s in all, cover the shot's flight and the whole win sequence,
        // which the win test finds at introPhase 6.
        p.frames(150, 0.05F);
        return p;
    }

    /** The lowest row sits on the danger line. */
    static Play danger() {
        Play p = settled(0);
        BubbleShooterScreen g = p.game();
        // The offset is warningY minus the lowest row's y, so after the shift that row's y equals
        // warningY.
        g.shiftRows(ScreenLayout.warningY - g.rowY[BubbleGame.topRow]);
        return p;
    }

    static Play lost() {
        Play p = danger();
        // 100 more frames, 5 s, carry the board past the drop timeout and through the lose
        // sequence to its last phase.
        p.frames(100, 0.05F);
        return p;
    }

    /** The grid holds the level file of levelOrder[index], decoded as loadLevel describes. */
    static void assertLevel(Play p, int index) throws IOException {
        byte[] b = new byte[500];
        try (InputStream in = p.ma.getAssets().open("m_gs" + BubbleShooterScreen.levelOrder[index])) {
            in.read(b);
        }
        BubbleShooterScreen g = p.game();
        assertEquals(2, p.ma.screen);
        assertEquals(index, BubbleShooterScreen.levelIndex);
        // b[0] is the row count: a level of 4 rows gives topRow CEIL - 3.
        assertEquals(CEIL - b[0] + 1, BubbleGame.topRow);
        assertEquals(CEIL, BubbleGame.bottomRow);
        assertEquals(1, ScreenLayout.playState);
        Map<Integer, Integer> colours = new HashMap<>();
        for (int r = 0; r < b[0]; r++) {
            for (int c = 1; c <= g.rowLength(CEIL - r); c++) {
                // File row r fills grid row CEIL - r; cells start at b[3] and each row takes b[1]
                // bytes, so b[2] is not read here. The & 0xFF keeps the byte within 0 to 255, so
                // the top bits come out as a power of 0 to 7.
                int data = b[3 + r * b[1] + c - 1] & 0xFF;
                Bubble2 cell = BubbleGame.grid[CEIL - r][c];
                // The low five bits give the kind: 31 is an empty cell, 15 a stone of colour 10,
                // and anything else a colour fixed per kind; the top three bits are the power. A
                // byte of 79 is kind 15 with power 2.
                assertEquals(data % 32 != 31, cell.active);
                if (cell.active) {
                    assertEquals(data >> 5, cell.power);
                    int want = data % 32 == 15 ? 10 : colours.computeIfAbsent(data % 32, k -> cell.color);
                    assertEquals(want, cell.color);
                }
            }
        }
        // Distinct kinds must map to distinct colours, all within 0 to 9.
        assertEquals(colours.size(), new HashSet<>(colours.values()).size());
        assertTrue(colours.values().stream().allMatch(c -> c >= 0 && c <= 9));
        // The two bytes after the cells are the star thresholds in thousands, so a byte of 5 means
        // 5000.
        assertEquals(b[3 + b[0] * b[1]] * 1000, BubbleShooterScreen.twoStarScore);
        assertEquals(b[4 + b[0] * b[1]] * 1000, BubbleShooterScreen.threeStarScore);
    }

    @Test
    public void levelListOpensLevelsUpToProgressWithStarsAndStartsThePick() throws IOException {
        Play p = new Play();
        BitmapUtils.setLevelProgress(30);
        BitmapUtils.setStars(BubbleShooterScreen.levelOrder[29], 2);
        p.click(R.id.mode_levels);
        ListView list = p.ma.findViewById(R.id.level_list);
        ListAdapter items = list.getAdapter();
        // With progress 30, items 0 to 30 are open and item 31 is locked.
        assertTrue(items.isEnabled(0) && items.isEnabled(30));
        assertFalse(items.isEnabled(31));
        // Stars show as filled (U+2605) and empty (U+2606) marks out of three: no stars gives
        // three empty marks, and 2 stars give two filled and one empty.
        assertTrue(items.getItem(0).toString().contains("\u2606\u2606\u2606"));
        assertTrue(items.getItem(29).toString().contains("\u2605\u2605\u2606"));
        assertTrue(items.getItem(31).toString().contains("locked"));
        // Clicking item 30 starts the level at index 30.
        list.performItemClick(null, 30, 30);
        assertTrue(p.ma.game instanceof BubbleShooterScreen);
        // Level 30 holds stones (code 15), a power kind and empty cells.
        assertLevel(p, 30);
    }

    @Test
    public void ceilingSlidesOneSpacingAfterShotLimitPlusOneShots() {
        Play p = settled(0);
        BubbleShooterScreen g = p.game();
        // onBoard is indexed by colours 0 to 10, 10 being stone; spare then collects the n colours
        // that no active cell has.
        boolean[] onBoard = new boolean[11];
        for (int r = BubbleGame.topRow; r <= CEIL; r++) {
            for (int c = 1; c <= g.rowLength(r); c++) {
                onBoard[BubbleGame.grid[r][c].color] |= BubbleGame.grid[r][c].active;
            }
        }
        int[] spare = new int[10];
        int n = 0;
        for (int colour = 0; colour < 10; colour++) {
            if (!onBoard[colour]) {
                spare[n++] = colour;
            }
        }
        int ceilY = g.rowY[CEIL];
        float scroll = g.scrollY;
        // y is one spacing below the lowest row, and x steps 63 pixels per shot from 44, so each
        // shot aims at a different spot along that line.
        int y = g.rowY[BubbleGame.topRow] + ScreenLayout.bubbleSpacing;
        // No colour twice among neighbours and none from the board: no shot matches.
        for (int shot = 1; shot <= g.shotLimit + 1; shot++) {
            BubbleGame.bottomShot.setType(spare[shot % n]);
            p.tap(44 + 63 * (shot - 1), y);
            // Frames of 0.02 s run until the shot is gone from the shot list, at most 60 of them.
            for (int i = 0; i < 60 && !BubbleGame.shots.isEmpty(); i++) {
                p.frames(1);
            }
            // The counter wraps to 0 on shot shotLimit + 1; for level 0 the warnings fall on shots
            // 8 and 9.
            assertEquals(shot % (g.shotLimit + 1), g.shotCounter);
            assertEquals(shot == 8 || shot == 9, g.bonusBar.warning);
            // Until the wrapping shot the ceiling row's y stays put, and 10 more frames pass
            // before the next tap.
            if (shot <= g.shotLimit) {
                assertEquals(ceilY, g.rowY[CEIL]);
                p.frames(10);
            }
        }
        // One frame after the wrapping shot the ceiling is partway down; ten more frames complete
        // exactly one bubbleSpacing, and scrollY moves by the same amount.
        p.frames(1);
        assertTrue(g.rowY[CEIL] > ceilY && g.rowY[CEIL] < ceilY + ScreenLayout.bubbleSpacing);
        p.frames(10);
        assertEquals(ceilY + ScreenLayout.bubbleSpacing, g.rowY[CEIL]);
        assertEquals(scroll + ScreenLayout.bubbleSpacing, g.scrollY, 0);
        assertFalse(g.sliding);
    }

    @Test
    public void clearingTheBoardWinsAndSavesBestStarsAndProgress() {
        Play p = won();
        BubbleShooterScreen g = p.game();
        int level = BubbleShooterScreen.levelOrder[0];
        assertEquals(6, g.introPhase);
        assertTrue(g.won && ScreenLayout.isPaused);
        assertFalse(g.winSprite.disabled || g.sprite7.disabled || g.sprite8.disabled);
        assertTrue(g.loseSprite.disabled);
        // Clearing the board scores at least the three-star threshold, so 3 stars, this score as
        // the best and progress 1 are saved.
        assertTrue(BubbleGame.score >= BubbleShooterScreen.threeStarScore);
        assertEquals(BubbleGame.score, BitmapUtils.getBestScore(level));
        assertEquals(3, BitmapUtils.getStars(level));
        assertEquals(1, BitmapUtils.getLevelProgress());
    }

    @Test
    public void boardOnTheDangerLineForMaxSpeedSecondsLoses() {
        Play p = danger();
        BubbleShooterScreen g = p.game();
        // 5 frames of 0.05 s start the drop while play goes on; 3 more end play in playState 4
        // with the result sequence running.
        p.frames(5, 0.05F);
        assertTrue(g.dropping);
        assertEquals(1, ScreenLayout.playState);
        p.frames(3, 0.05F);
        assertEquals(4, ScreenLayout.playState);
        assertTrue(g.resultActive);
        // 100 frames run the lose sequence to phase 4: the grid is swept empty and nothing is
        // saved.
        p.frames(100, 0.05F);
        assertEquals(4, g.resultPhase);
        assertFalse(g.won);
        assertFalse(g.loseSprite.disabled || g.sprite7.disabled);
        assertTrue(g.winSprite.disabled);
        for (int r = 0; r <= CEIL; r++) {
            for (int c = 1; c <= g.rowLength(r); c++) {
                assertFalse(BubbleGame.grid[r][c].active);
            }
        }
        assertEquals(0, BitmapUtils.getLevelProgress());
        assertEquals(0, BitmapUtils.getBestScore(BubbleShooterScreen.levelOrder[0]));
    }

    /** Taps a result button; it acts once the popup has flown out. */
    static void press(Play p, SaveManager button, boolean screenKept) {
        int level = BubbleShooterScreen.levelIndex;
        // The tap only pauses at first and levelIndex is unchanged; 10 frames of 0.05 s let the
        // popup fly out, after which the game resumes on screen 2 or returns to the list, screen
        // 1.
        p.tap(button);
        assertTrue(ScreenLayout.isPaused);
        assertEquals(level, BubbleShooterScreen.levelIndex);
        p.frames(10, 0.05F);
        assertFalse(ScreenLayout.isPaused);
        assertEquals(screenKept ? 2 : 1, p.ma.screen);
    }

    @Test
    public void resultButtonsRetryListNextAndSkip() throws IOException {
        Play p = lost();
        // sprite7 retries, so level 0 loads again.
        press(p, p.game().sprite7, true);
        assertLevel(p, 0);
        p = lost();
        // sprite8 goes back to the list without raising progress.
        press(p, p.game().sprite8, false);
        assertEquals(0, BitmapUtils.getLevelProgress());
        p = lost();
        // After a loss, loseSprite skips ahead: level 1 loads and progress rises to 1.
        press(p, p.game().loseSprite, true);
        assertLevel(p, 1);
        assertEquals(1, BitmapUtils.getLevelProgress());
        p = won();
        // After a win, winSprite moves on to level 1.
        press(p, p.game().winSprite, true);
        assertLevel(p, 1);
    }
}
