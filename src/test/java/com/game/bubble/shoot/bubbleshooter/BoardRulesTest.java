/*
 * Tests the shooting-board rules under Robolectric on a fixed 360dp by 640dp xhdpi screen. They
 * cover firing and aiming limits, matching and hanging-cell search across the wrapped ring of
 * rows, touch-to-cell mapping and collision, and a shot landing against the ceiling. They also
 * cover scoring with combos, power multipliers and timed powers, combo-bar rewards, and the
 * endless difficulty tiers. Each test starts a mode with Play.start and then writes BubbleGame's
 * static grid, row heights, score and targets directly. Results therefore depend on that shared
 * static state, which the helpers reset with resetGrid before building a position.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardRulesTest {

    /**
     * Sets only the colour and the active flag; any other state the cell already holds is left as
     * it was.
     */
    static void put(int row, int col, int color) {
        BubbleGame.grid[row][col].setColor(color);
        BubbleGame.grid[row][col].setActive(true);
    }

    /**
     * Rows b-1 (topRow) to b+3 (bottomRow): colour 1 at (b-1,4), (b-1,5), (b,4); (b-1,6), (b-1,7)
     * hang from them only; (b+1,4) touches the full anchor row b+2.
     */
    static BubbleGame board(Play p, int b) {
        BubbleGame g = p.game();
        BubbleGame.resetGrid();
        // wrapIndex folds b - 1 onto the ring of rows, so with b = 0 the top row is 35, which is
        // why the tests' expected cells use row 35.
        int top = BubbleGame.wrapIndex(b - 1);
        BubbleGame.topRow = top;
        // bottomRow is stored without wrapping; the helper is only called with b of 0 or 20.
        BubbleGame.bottomRow = b + 3;
        for (int i = 0; i < 5; i++) {
            // Each of the five rows, counted along the ring from topRow, gets a y one
            // bubbleSpacing smaller than the last, starting at 400.
            g.rowY[BubbleGame.wrapIndex(top + i)] = 400 - i * ScreenLayout.bubbleSpacing;
        }
        // Columns are 1-based, and rowLength gives this row's last column, so the whole anchor row
        // b + 2 is filled with colour 2.
        for (int c = 1; c <= g.rowLength(b + 2); c++) {
            put(b + 2, c, 2);
        }
        put(top, 4, 1);
        put(top, 5, 1);
        put(b, 4, 1);
        put(top, 6, 3);
        put(top, 7, 3);
        put(b + 1, 4, 3);
        return g;
    }

    static int settle(BubbleGame g, int combo) {
        // comboCount is set before matching so the returned points show its effect: combo 1 gives
        // 120 and combo 2 gives 240 on the same board.
        g.comboCount = combo;
        int before = BubbleGame.score;
        // The helper always matches from (0, 4), which is the colour-1 group only when the board
        // was built with b = 0.
        assertTrue(g.tryMatch(0, 4));
        g.settleShot();
        // score is static and keeps growing, so only the points this shot added are returned.
        return BubbleGame.score - before;
    }

    static void aim(int x, int y) {
        BubbleGame.targetX = x;
        BubbleGame.targetY = y;
    }

    @Test
    public void tapOnBoardFiresShotStraightAtIt() {
        Play p = Play.start(0, 0);
        BubbleGame g = p.game();
        // The tap is straight above the launcher, so velX is exactly 0 and velY is exactly
        // -speedUnit; playState 1 marks a shot in flight.
        p.tap(ScreenLayout.centerX, 600);
        assertEquals(1, BubbleGame.shots.size());
        Bubble shot = (Bubble) BubbleGame.shots.get(0);
        assertEquals(0, shot.velX, 0);
        assertEquals(-Bubble.speedUnit, shot.velY, 0);
        assertFalse(g.readyToShoot);
        assertEquals(1, ScreenLayout.playState);
    }

    @Test
    public void tryMatchPopsThreeAcrossRingSeamAndListsHangingCells() {
        BubbleGame g = board(Play.start(0, 0), 0);
        // The counts go by two per cell, like dropList's row-and-column pairs: matchCount 6 is the
        // three colour-1 cells, and dropCount 4 is (35,6) and (35,7), which hang only from that
        // group.
        assertTrue(g.tryMatch(35, 4));
        assertTrue(g.tryMatch(0, 4));
        assertEquals(6, g.matchCount);
        assertEquals(2, g.fillStartIndex);
        assertEquals(4, g.dropCount);
        assertArrayEquals(new int[] {35, 6, 35, 7}, java.util.Arrays.copyOf(g.dropList, 4));
        // floodCheck stops at once on settled cells; a stateDone neighbour proves attachment
        assertFalse(g.floodCheck(1, 4));
        assertEquals(0, g.removeCount);
        // Marking (35,7) stateDone makes (35,6) count as attached; with both cells empty, the
        // search finds the two-cell island and removeCount becomes 4.
        g.visitState[35][6] = BubbleGame.stateEmpty;
        g.visitState[35][7] = BubbleGame.stateDone;
        assertFalse(g.floodCheck(35, 6));
        g.visitState[35][6] = BubbleGame.stateEmpty;
        g.visitState[35][7] = BubbleGame.stateEmpty;
        assertTrue(g.floodCheck(35, 6));
        assertEquals(4, g.removeCount);
        // With (35,5) gone, only (0,4) and (35,4) still match, which is too few to pop.
        BubbleGame.grid[35][5].clear();
        assertFalse(g.tryMatch(0, 4));
        assertEquals(4, g.matchCount);
    }

    @Test
    public void tryMatchAltDoesNotWrapTheRing() {
        Play p = Play.start(1, 0);
        BubbleGame g = board(p, 0);
        // tryMatchAlt does not step from row 0 to row 35, so it finds (0,4) alone; at b = 20, the
        // same layout lies in rows 19 to 23 with no seam, and the match succeeds.
        assertFalse(g.tryMatchAlt(0, 4));
        assertEquals(2, g.matchCount);
        g = board(p, 20);
        assertTrue(g.tryMatchAlt(20, 4));
        assertEquals(6, g.matchCount);
        assertArrayEquals(new int[] {19, 6, 19, 7}, java.util.Arrays.copyOf(g.dropList, g.dropCount));
    }

    @Test
    public void mapTouchToCellCountsRowsAlongRingAndClampsColumns() {
        BubbleGame g = Play.start(0, 0).game();
        // Rows are counted upward from row 34 at y 500, wrapping from 35 to 0. Columns clamp to 1
        // on the left and to the row's last column on the right, which is 9 on row 35 and 8 on row
        // 0.
        BubbleGame.topRow = 34;
        g.rowY[34] = 500;
        int[][] cases = {
            {180, 480, 34, 2}, {180, 440, 35, 3}, {180, 380, 0, 2}, {180, 300, 1, 3},
            {-100, 440, 35, 1}, {700, 440, 35, 9}, {700, 380, 0, 8}};
        Point cell = new Point();
        for (int[] c : cases) {
            g.mapTouchToCell(c[0], c[1], cell);
            assertEquals(new Point(c[2], c[3]), cell);
        }
    }

    @Test
    public void isHitNeedsActiveNeighbourInRadiusAndNotTooFarBelowTop() {
        BubbleGame g = Play.start(0, 0).game();
        BubbleGame.resetGrid();
        BubbleGame.topRow = 0;
        g.rowY[0] = 500;
        g.rowY[1] = 434;
        put(1, 5, 0);
        // The point (360, 480) is near the active cell (1,5) and hits; 20 px lower it is out of
        // reach, and clearing the cell removes the hit, so an active neighbour is required.
        assertTrue(g.isHit(360, 480));
        assertFalse(g.isHit(360, 500));
        BubbleGame.grid[1][5].clear();
        assertFalse(g.isHit(360, 480));
        put(35, 7, 0);
        // Row 35 sits below row 0 across the seam: one diameter under the top still hits, while
        // 580 counts as too far below it.
        g.rowY[35] = 500 + ScreenLayout.bubbleDiameter;
        assertTrue(g.isHit(470, g.rowY[35]));
        g.rowY[35] = 580;
        assertFalse(g.isHit(470, 580));
    }

    @Test
    public void levelAndTimedShotPinnedIntoATakenCellLandsInTheCellItPassedLast() {
        for (int mode = 1; mode <= 2; mode++) {
            BubbleGame g = Play.start(mode, 0).game();
            BubbleGame.resetGrid();
            // In modes 1 and 2 the test treats bottomRow as the ceiling, and the shot is pinned
            // with zero speed one spacing above it. updateShots must keep the ceiling cell at
            // colour 2 and place the shot in (below, 3), the cell it passed last.
            int ceiling = BubbleGame.bottomRow;
            int below = ceiling - 1;
            put(ceiling, 3, 2);
            Bubble shot = (Bubble) BubbleGame.shotPool.acquire();
            shot.setType(1);
            shot.setFrame(7);
            shot.velX = 0;
            shot.velY = 0;
            shot.setGridCell(below, 3);
            // Odd and even rows take x from different tables, so the table matching the ceiling
            // row's parity is used.
            int x = g.isOddRow(ceiling) ? g.oddRowX[3] : g.evenRowX[3];
            shot.setPosition(x, g.rowY[ceiling] - ScreenLayout.bubbleSpacing);
            BubbleGame.shots.add(shot);
            ScreenLayout.playState = 1;
            g.updateShots();
            assertEquals(2, BubbleGame.grid[ceiling][3].color);
            assertTrue(BubbleGame.grid[below][3].active);
            assertEquals(1, BubbleGame.grid[below][3].color);
        }
    }

    @Test
    public void fireShotNeedsLoadedBubbleAndTargetBelowTopAndCapsTarget() {
        BubbleGame g = Play.start(0, 0).game();
        Point l = BubbleGame.launchCenter;
        // Neither this call (nothing loaded) nor the next (target within two spacings of the top)
        // may add a shot; the single size check covers both.
        g.readyToShoot = false;
        aim(360, 600);
        g.fireShot();
        g.readyToShoot = true;
        aim(360, ScreenLayout.bubbleSpacing * 2 - 1);
        g.fireShot();
        assertEquals(0, BubbleGame.shots.size());
        BubbleGame.bottomShot.setType(2);
        aim(l.x - 60, l.y + 100);
        g.fireShot();
        // A target below the launcher is clamped to bubbleHalfWidth above its centre, so the shot
        // still rises. Its velocity points along (-60, -bubbleHalfWidth), scaled so that its
        // length is speedUnit.
        assertEquals(l.y - ScreenLayout.bubbleHalfWidth, BubbleGame.targetY);
        Bubble shot = (Bubble) BubbleGame.shots.get(0);
        assertEquals(2, shot.type);
        assertEquals(-2416, shot.velX, 1);
        assertEquals(-1530, shot.velY, 1);
        assertEquals(Bubble.speedUnit, Math.hypot(shot.velX, shot.velY), 2);
        assertFalse(g.readyToShoot);
        assertTrue(g.aiming);
    }

    @Test
    public void gameSceneFireShotCapsByBubbleSizeAndPowerDLaunchesFourTimesFaster() {
        GameScene g = Play.start(2, 0).game();
        Point l = BubbleGame.launchCenter;
        aim(l.x, l.y + 50);
        g.fireShot();
        // GameScene clamps by bubbleSize rather than bubbleHalfWidth.
        assertEquals(l.y - ScreenLayout.bubbleSize, BubbleGame.targetY);
        // The first fireShot cleared readyToShoot, so it is set back by hand before the power-D
        // shot.
        g.readyToShoot = true;
        g.hasPowerD = true;
        aim(l.x, 600);
        g.fireShot();
        assertEquals(-Bubble.speedUnit, ((Bubble) BubbleGame.shots.get(0)).velY, 0);
        assertEquals(-4 * Bubble.speedUnit, ((Bubble) BubbleGame.shots.get(1)).velY, 0);
    }

    @Test
    public void bubbleAdvanceReflectsOffSideBounds() {
        Play.start(0, 0);
        // With a step of 0.1 s, x = rightBound - 10 moving at 200 would end 10 px past the bound;
        // it reflects to rightBound - 10, velX flips to -200, and y moves by -100 × 0.1 = -10.
        // From leftBound + 5 at -200, the same reflection gives leftBound + 15.
        ScreenLayout.timeStep = 0.1F;
        Bubble b = new Bubble();
        b.posX = ScreenLayout.rightBound - 10;
        b.velX = 200;
        b.velY = -100;
        b.advance();
        assertEquals(ScreenLayout.rightBound - 10, b.posX, 0.01);
        assertEquals(-200, b.velX, 0);
        assertEquals(-10, b.posY, 0.01);
        b.posX = ScreenLayout.leftBound + 5;
        b.advance();
        assertEquals(ScreenLayout.leftBound + 15, b.posX, 0.01);
        assertEquals(200, b.velX, 0);
    }

    @Test
    public void settleShotScoresMatchesDropsCombosMultipliersAndSpecials() {
        Play p = Play.start(0, 0);
        BubbleGame g = board(p, 0);
        // Three pops and two drops give 120 at combo 1, and both cells above the hanging pair are
        // gone while (1,4), which touches the anchor row, stays.
        assertEquals(120, settle(g, 1));
        assertFalse(BubbleGame.grid[0][4].active || BubbleGame.grid[35][7].active);
        assertTrue(BubbleGame.grid[1][4].active);
        assertEquals(0, g.dropCount);
        assertEquals(240, settle(board(p, 0), 2));
        // The multipliers combine by product: A gives 2, A with B gives 6, all three give 24, and
        // C alone gives 4, so B alone is 3.
        g.hasPowerA = true;
        assertEquals(2, g.shotMultiplier());
        g.hasPowerB = true;
        assertEquals(6, g.shotMultiplier());
        g.hasPowerC = true;
        assertEquals(24, g.shotMultiplier());
        g.hasPowerA = false;
        g.hasPowerB = false;
        assertEquals(4, g.shotMultiplier());
        g.hasPowerC = false;
        g.hasPowerB = true;
        // board(p, 0) rebuilds the grid on the same game object, so the power flags set on g still
        // apply.
        board(p, 0);
        BubbleGame.grid[35][4].makeSpecial();
        // The expected value applies power B's multiplier of 3 to the shot's points and adds a
        // separate 3 × 500 term once (35,4) is made special.
        assertEquals((240 + 10) * 3 + 3 * 500, settle(g, 3));
    }

    @Test
    public void poppedPowerCellRunsItsButtonUntilItsTimeIsUp() {
        Play p = Play.start(0, 0);
        BubbleGame g = board(p, 0);
        // The power on the popped cell (0,4) turns C on; the power on the dropped cell (35,6)
        // leaves A off.
        BubbleGame.grid[0][4].setPower(2);
        BubbleGame.grid[35][6].setPower(0);
        assertEquals(120, settle(g, 0));
        assertTrue(g.hasPowerC && g.powerC.active);
        assertFalse(g.hasPowerA || g.powerA.active);
        // The frame count is the power's lifetime divided by a 0.05 s step; five frames before the
        // end C is still on, and five frames after it is off.
        int frames = (int) (g.powerC.count * PowerButton.secondsPerCount / 0.05F);
        p.frames(frames - 5, 0.05F);
        assertTrue(g.hasPowerC);
        p.frames(10, 0.05F);
        assertFalse(g.hasPowerC || g.powerC.active);
    }

    @Test
    public void endlessComboBarRewardsFrameThreeAtNinthCombo() {
        Play p = Play.start(0, 0);
        BubbleGame g = p.game();
        // Frame 7 is the baseline, so any other frame afterwards comes from the reward. In endless
        // mode, eight combos leave the frame alone with the bar at 6, and the ninth sets frame 3
        // and zeroes the bar and the combo.
        BubbleGame.bottomShot.setFrame(7);
        for (int i = 0; i < 8; i++) {
            g.advanceCombo();
        }
        assertEquals(7, BubbleGame.bottomShot.frame);
        assertEquals(6, g.bonusBar.value);
        g.advanceCombo();
        assertEquals(3, BubbleGame.bottomShot.frame);
        assertEquals(0, g.comboCount);
        assertEquals(0, g.bonusBar.value);
        // earned while the next bubble still rolls in, at 30 frames a second: granted once it is in
        assertEquals(3, rewardWhileRolling(p, 9, 1 / 30F));
    }

    /** Fires a shot, earns the reward with the next bubble on its way, and lets it roll in. */
    static int rewardWhileRolling(Play p, int matches, float seconds) {
        BubbleGame g = p.game();
        g.resetCombo();
        p.tap(ScreenLayout.centerX, 600);
        assertFalse(g.readyToShoot);
        // midShot is the bubble rolling into place; setting it to 7 means a different frame on
        // bottomShot afterwards can only be the reward.
        BubbleGame.midShot.setFrame(7);
        for (int i = 0; i < matches; i++) {
            g.advanceCombo();
        }
        // guideSegments frames at the given step must be enough for the bubble to arrive, as the
        // next assertion demands.
        p.frames(BubbleGame.guideSegments, seconds);
        assertTrue(g.readyToShoot);
        return BubbleGame.bottomShot.frame;
    }

    @Test
    public void timedComboBarRewardsFrameFourOnceAtSeven() {
        Play p = Play.start(2, 0);
        BubbleGame g = p.game();
        // In timed mode the seventh combo gives frame 4, and an eighth right after it changes
        // nothing.
        BubbleGame.bottomShot.setFrame(7);
        for (int i = 0; i < 6; i++) {
            g.advanceCombo();
        }
        assertEquals(7, BubbleGame.bottomShot.frame);
        g.advanceCombo();
        assertEquals(4, BubbleGame.bottomShot.frame);
        BubbleGame.bottomShot.setFrame(7);
        g.advanceCombo();
        assertEquals(7, BubbleGame.bottomShot.frame);
        assertEquals(4, rewardWhileRolling(p, 7, 1 / 60F));
    }

    @Test
    public void disabledBarNeverRewards() {
        // Level mode starts with the bar disabled; in endless mode, disabling it by hand stops the
        // ninth combo from paying out.
        BubbleGame g = Play.start(1, 0).game();
        assertFalse(g.bonusBar.enabled);
        g = Play.start(0, 0).game();
        g.bonusBar.setEnabled(false);
        BubbleGame.bottomShot.setFrame(7);
        for (int i = 0; i < 9; i++) {
            g.advanceCombo();
        }
        assertEquals(7, BubbleGame.bottomShot.frame);
    }

    static BubbleShooterScene tier(BubbleShooterScene g, float elapsed, int streak, int colors, int topY) {
        // Clearing alternate and bonusActive and setting lastLevelTick to -1 forces
        // updateDifficulty to recompute from these inputs alone.
        g.elapsed = elapsed;
        g.hitStreak = streak;
        BubbleGame.colorIndex = colors;
        g.rowY[BubbleGame.topRow] = topY;
        g.alternate = false;
        g.bonusActive = false;
        g.lastLevelTick = -1;
        g.updateDifficulty();
        return g;
    }

    static void assertTier(BubbleShooterScene g, int hint, int hit, int difficulty, int flow, int miss) {
        assertArrayEquals(new int[] {hint, hit, difficulty, flow, miss},
                new int[] {g.hintCount, g.hitCount, g.difficulty, g.flowRate, g.missCount});
    }

    @Test
    public void updateDifficultyFollowsMinuteTiersStreakColoursAndRowHeight() {
        BubbleShooterScene g = Play.start(0, 0).game();
        // The first case is 10 s, no streak, 4 colours and the top row at 950. The second is 330
        // s, a streak of 2 and 8 colours.
        assertTier(tier(g, 10, 0, 4, 950), 90, 240, 12 - 5, 4, 8);
        assertTier(tier(g, 330, 2, 8, 950), 75, 160, 18 + 13 - 8 - 5, 11, 6);
        // recomputed at most once a second
        g.hitStreak = 0;
        g.elapsed = 330.5F;
        g.updateDifficulty();
        // 18 + 13 - 8 - 5 is itself 18, so an unchanged 18 after the streak drops to 0 shows that
        // the call half a second later did not recompute.
        assertEquals(18, g.difficulty);
        tier(g, 1000, 0, 4, 0).bonusActive = true;
        // bonusActive is set after tier's own call, so the tick is cleared again for it to count.
        g.lastLevelTick = -1;
        g.updateDifficulty();
        assertTier(g, 50 + 15, 30, 30 + 60, 59, 4);
        // Nine colours take off the same 8 as eight did in the second case, and flowRate falls to
        // 1.
        assertTier(tier(g, 10, 0, 9, 950), 90, 240, 12 - 8 - 5, 1, 8);
    }

    @Test
    public void flyingBubbleLaunchesAtWholeMinutesOnly() {
        BubbleShooterScene g = Play.start(0, 0).game();
        // lastLevelTick is -1 on every call, so only elapsed decides: 59.9 and 60.9 do not launch,
        // while 60 and 120 do.
        tier(g, 59.9F, 0, 4, 950);
        assertFalse(FlyingBubble.active);
        tier(g, 60, 0, 4, 950);
        assertTrue(FlyingBubble.active);
        g.flyingBubble.deactivate();
        tier(g, 60.9F, 0, 4, 950);
        assertFalse(FlyingBubble.active);
        tier(g, 120, 0, 4, 950);
        assertTrue(FlyingBubble.active);
    }
}
