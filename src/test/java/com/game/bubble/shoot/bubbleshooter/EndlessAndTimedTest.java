/*
 * Plays whole turns of the endless (0) and timed (2) modes through touches and frames. settled
 * starts a mode with a seeded Random and runs 70 frames so the board is in place. Helpers then
 * rewrite grid cells and the loaded bubble directly, fire a tap, and let until step the game until
 * a condition holds. The tests check where a shot lands and how rows wrap, pop and drop scoring
 * with its effects, row flow and the flying stone bubble, game over and the score screen, the
 * timed clock and badge, power-D ghosts, and the cleared-board ending.
 */
package com.game.bubble.shoot.bubbleshooter;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EndlessAndTimedTest {

    /** Starts the mode from the menu with a fixed random and lets the board slide into place. */
    static Play settled(int mode) {
        // A fixed seed makes the generated board and colours repeat from run to run.
        BitmapUtils.random = new Random(7);
        ScoreScreen.fromGame = false;
        Play play = Play.start(mode, 0);
        play.frames(70, 0.05F);
        return play;
    }

    static void until(Play play, BooleanSupplier done) {
        // The loop is capped at 300 frames so a condition that never holds fails the test instead
        // of hanging it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            play.frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    static void set(int row, int col, int color) {
        Bubble2 cell = BubbleGame.grid[row][col];
        // The cell is cleared first so it keeps nothing from the generated board but the given
        // colour.
        cell.clear();
        cell.setColor(color);
        cell.setActive(true);
    }

    static void load(int color) {
        BubbleGame.bottomShot.setType(color);
        BubbleGame.bottomShot.setFrame(7);
    }

    /** Taps (x, y) and runs frames until the shot has gone. */
    static void fire(Play play, int x, int y) {
        play.tap(x, y);
        until(play, BubbleGame.shots::isEmpty);
    }

    @Test
    public void tapAimsTheArrowAndFiresOneShotThatLandsInTheGrid() {
        Play play = settled(0);
        BubbleGame game = play.game();
        // Rows 0 to 8 get a colour one away from the loaded one, so the shot cannot match
        // anything.
        int color = BubbleGame.bottomShot.type;
        for (int r = 0; r <= 8; r++) {
            for (int c = 1; c <= game.rowLength(r); c++) {
                set(r, c, (color + 1) % 4);
            }
        }
        play.touch(ACTION_DOWN, 200, 700);
        play.frames(1);
        play.touch(ACTION_MOVE, 250, 650);
        play.frames(1);
        assertEquals(250, BubbleGame.targetX);
        assertEquals(650, BubbleGame.targetY);
        assertEquals(250, BubbleGame.lastTargetX);
        // Touches in the top bar do not move the arrow.
        play.touch(ACTION_MOVE, 300, 150);
        play.frames(1);
        assertEquals(650, BubbleGame.targetY);
        assertTrue(BubbleGame.shots.isEmpty());

        // Releasing fires along the line from the launcher, which the test takes as (360, 1212),
        // to (250, 650), so velX / velY equals that line's dx / dy.
        play.touch(ACTION_UP, 250, 650);
        play.frames(1);
        assertEquals(1, BubbleGame.shots.size());
        Bubble shot = (Bubble) BubbleGame.shots.get(0);
        assertEquals(color, shot.type);
        assertEquals((250 - 360) / (650.0 - 1212), shot.velX / shot.velY, 0.01);
        until(play, BubbleGame.shots::isEmpty);

        // The full lowest row was hit from below: a new top row holds the one landed bubble.
        assertEquals(35, BubbleGame.topRow);
        // The new row 35 sits one spacing below row 0, and its single bubble lies within
        // bubbleSize of where the aim line crosses that row.
        assertEquals(game.rowY[0] + ScreenLayout.bubbleSpacing, game.rowY[35]);
        int landed = 0;
        for (int c = 1; c <= game.rowLength(35); c++) {
            Bubble2 cell = BubbleGame.grid[35][c];
            if (cell.active) {
                landed++;
                assertEquals(color, cell.color);
                double lineX = 360 + (250 - 360) * (1212.0 - game.rowY[35]) / (1212 - 650);
                assertEquals(lineX, game.oddRowX[c], ScreenLayout.bubbleSize);
            }
        }
        assertEquals(1, landed);
    }

    @Test
    public void aShotMakingThreePopsThemDropsTheHangingOnesAndScores() {
        Play play = settled(0);
        BubbleGame game = play.game();
        for (int r = 0; r <= 8; r++) {
            for (int c = 1; c <= game.rowLength(r); c++) {
                set(r, c, 0);
                if (r < 2) {
                    BubbleGame.grid[r][c].clear();
                }
            }
        }
        set(1, 4, 1);
        set(1, 5, 1);
        set(0, 3, 2);
        set(0, 4, 2);
        load(1);
        game.missCount = Integer.MAX_VALUE;
        // The tap aims at (1,6), next to the two colour-1 cells, to make a line of three; the
        // colour-2 cells at (0,3) and (0,4) hang from them.
        fire(play, game.oddRowX[6], game.rowY[1]);

        int[][] gone = {{1, 4}, {1, 5}, {1, 6}, {0, 3}, {0, 4}};
        for (int[] cell : gone) {
            assertFalse(BubbleGame.grid[cell[0]][cell[1]].active);
        }
        assertTrue(BubbleGame.grid[2][5].active);
        // 3 popped at 20 and 2 dropped at 30.
        assertEquals(120, BubbleGame.score);
        // One effect group holds everything: a burst per popped cell, a spark per dropped cell,
        // and one popup with the 120.
        assertEquals(1, BubbleGame.popups.size());
        EffectGroup group = (EffectGroup) BubbleGame.popups.get(0);
        assertEquals(3, group.burstEffects.size());
        assertEquals(2, group.sparks.size());
        assertEquals(120, ((ScorePopup) group.scorePopups.get(0)).value);
    }

    @Test
    public void endlessRowsFlowAfterTheFirstShotAndTheStoneBubbleIsHitOrEscapes() {
        Play play = settled(0);
        BubbleShooterScene game = play.game();
        int y = game.rowY[0];
        play.frames(20, 0.05F);
        // Before the first shot the rows stay still; after it, the top row's y grows frame by
        // frame.
        assertEquals(y, game.rowY[0]);
        fire(play, 360, 700);
        int top = BubbleGame.topRow;
        y = game.rowY[top];
        play.frames(20, 0.05F);
        assertTrue(game.rowY[top] > y);

        FlyingBubble stone = game.flyingBubble;
        // elapsed is set just short of a minute so the stone launches within a few frames; once it
        // stops settling, its rect is centred on its x and y.
        game.elapsed = 59.99F;
        until(play, () -> FlyingBubble.active && !FlyingBubble.settling);
        assertEquals(4, stone.colorIndex);
        FlyingBubble.blinkTimer = 0;
        play.frames(1);
        assertEquals(stone.x, stone.rect.centerX());
        assertEquals(stone.y, stone.rect.centerY());
        stone.x = 360;
        stone.y = 800;
        stone.dx = 0;
        stone.dy = 0;
        // A stone parked still at (360, 800) and hit raises the streak from 2 to 3, pays 3000, and
        // leaves colorIndex at 4.
        game.hitStreak = 2;
        fire(play, 360, 800);
        assertFalse(FlyingBubble.active);
        assertEquals(3, game.hitStreak);
        EffectGroup group = (EffectGroup) BubbleGame.popups.get(BubbleGame.popups.size() - 1);
        assertEquals(3000, ((ScorePopup) group.scorePopups.get(0)).value);
        assertEquals(4, BubbleGame.colorIndex);

        game.elapsed = 119.99F;
        until(play, () -> FlyingBubble.active && !FlyingBubble.settling);
        // Pushed above the top, the stone escapes instead: colorIndex rises to 5 and the streak
        // goes back to 0.
        stone.y = -4 * ScreenLayout.bubbleSpacing;
        until(play, () -> !FlyingBubble.active);
        assertEquals(5, BubbleGame.colorIndex);
        assertEquals(0, game.hitStreak);
    }

    @Test
    public void endlessRowPastTheDangerLineEndsTheGameOnTheScoreScreen() {
        Play play = settled(0);
        BubbleShooterScene game = play.game();
        fire(play, 360, 700);
        // A stored best of 100 is lower than the score of 4321, so the score screen must replace
        // it.
        BitmapUtils.setBestScore(0, 100);
        BubbleGame.score = 4321;
        // Shifting by this amount puts the top row exactly at warningY, and within eight frames
        // the game is marked finished and ending.
        game.shiftRows(ScreenLayout.warningY - game.rowY[BubbleGame.topRow]);
        play.frames(8, 0.05F);
        assertTrue(game.finished);
        assertTrue(game.ending);
        assertTrue(game.frameSprite.locked);
        until(play, () -> play.ma.screen == 3);
        assertEquals(3, ScreenLayout.playState);
        assertEquals("Score: 4321", ((TextView) play.ma.findViewById(R.id.score_last)).getText().toString());
        assertEquals("Best: 4321", ((TextView) play.ma.findViewById(R.id.score_best)).getText().toString());
        assertEquals(4321, BitmapUtils.getBestScore(0));
        // The back button on the score screen returns to screen 0.
        play.click(R.id.score_back);
        assertEquals(0, play.ma.screen);
    }

    @Test
    public void timedClockRunsOnlyInPlayAndTheBadgeCountsRowsLeft() {
        Play play = settled(2);
        GameScene game = play.game();
        assertEquals(0, GameScene.elapsedTime, 0);
        // The badge starts at 20. Rows 16 to 35 are filled with colours from 1 to 6, and row 16 is
        // emptied except for two colour-0 cells.
        assertEquals(20, ScoreBadge.level);
        for (int r = 16; r <= 35; r++) {
            for (int c = 1; c <= game.rowLength(r); c++) {
                set(r, c, 1 + (r + c) % 6);
                if (r == 16) {
                    BubbleGame.grid[r][c].clear();
                }
            }
        }
        set(16, 5, 0);
        set(16, 6, 0);
        load(0);
        // The colour-0 shot at (16,7) makes three and empties row 16, so topRow moves to 17 and
        // the badge to 19.
        fire(play, game.evenRowX[7], game.rowY[16]);
        assertFalse(BubbleGame.grid[16][7].active);
        assertEquals(17, BubbleGame.topRow);
        assertEquals(19, ScoreBadge.level);

        double start = GameScene.elapsedTime;
        play.frames(20, 0.05F);
        // Twenty frames of 0.05 s add 1.0 s, and the board shows the clock in whole seconds.
        assertEquals(start + 1.0, GameScene.elapsedTime, 0.01);
        assertEquals((int) GameScene.elapsedTime, game.scoreBoard.time);
        // Back pauses the game, and the clock stays frozen through further frames.
        play.ma.onBackPressed();
        double paused = GameScene.elapsedTime;
        play.frames(20, 0.05F);
        assertEquals(paused, GameScene.elapsedTime, 0);
    }

    @Test
    public void timedPowerDShotLeavesFadingGhostsThatGoBackToThePool() {
        Play play = settled(2);
        GameScene game = play.game();
        game.hasPowerD = true;
        play.tap(360, 600);
        Bubble shot = (Bubble) BubbleGame.shots.get(0);
        assertEquals(4 * Bubble.speedUnit, Math.hypot(shot.velX, shot.velY), 8);
        play.frames(1);
        // After one frame the power-D shot has left three ghosts. Each drifts at the shot's velY /
        // 35 and starts at alpha 160, less 400 per second of the frame.
        assertEquals(3, BubbleGame.flyers.size());
        BubbleGrid ghost = (BubbleGrid) BubbleGame.flyers.get(0);
        assertEquals(shot.velY / 35.0F, ghost.vy, 0.01);
        assertEquals(160 - 400 * ScreenLayout.timeStep, ghost.alpha, 0.01);
        Set<Object> ghosts = new HashSet<>();
        until(play, () -> {
            ghosts.addAll(BubbleGame.flyers);
            return BubbleGame.shots.isEmpty() && BubbleGame.flyers.isEmpty();
        });
        // Every ghost goes back to flyerPool when it fades, so the next acquire returns one of
        // them.
        assertTrue(ghosts.contains(BubbleGame.flyerPool.acquire()));
    }

    @Test
    public void timedEmptyBoardFadesToTheScoreScreen() {
        Play play = settled(2);
        GameScene game = play.game();
        BubbleGame.resetGrid();
        set(35, 5, 0);
        set(35, 6, 0);
        load(0);
        // At y 600 this x lies on the line from the launcher at (360, 1209) to cell (35,7), so the
        // shot completes three with (35,5) and (35,6).
        int x = 360 + (game.oddRowX[7] - 360) * 609 / (1209 - game.rowY[35]);
        fire(play, x, 600);
        assertTrue(game.isBoardEmpty());
        assertTrue(game.levelCleared);
        assertTrue(game.fadingOut);
        assertEquals(0, ScoreBadge.level);
        double clock = GameScene.elapsedTime;
        until(play, () -> play.ma.screen == 3);
        assertEquals(clock, GameScene.elapsedTime, 0);
        // The clock stops when the board empties, and in timed mode the best score is that time in
        // whole seconds, shown as 0:ss.
        assertEquals((int) clock, BitmapUtils.getBestScore(2));
        assertEquals(String.format("Time: 0:%02d", (int) clock), ((TextView) play.ma.findViewById(R.id.score_last)).getText().toString());
    }
}
