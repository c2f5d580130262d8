/*
 * Robolectric checks of the whole app through the Play helper: the menu and sounds at start, the
 * board and shooter that a new endless or timed game sets up, and the pause menu's resume, mute,
 * restart, scores, rate and home buttons. Much of the game state is static, so each check sets
 * what it reads instead of trusting values left by another.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give a 360 × 640 dp screen at xhdpi, 720 × 1280 pixels, so values derived from
 * the layout are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppJobsTest {

    static String text(Play play, int id) {
        return ((TextView) play.ma.findViewById(id)).getText().toString();
    }

    static Play start(int mode) {
        // Cleared first because an earlier check may have left it set, which would change where
        // back goes from the scores.
        ScoreScreen.fromGame = false;
        Play play = Play.start(mode, 0);
        play.frames(5);
        return play;
    }

    @Test
    public void appStartsOnTheMainMenuWithItsSoundsLoaded() {
        // Set to -1 first so the assertNotEquals checks below prove that loading wrote new ids.
        SoundManager.bonusSound = SoundManager.shootSound = SoundManager.puzzleAlertSound = -1;
        Play play = new Play();
        assertEquals(0, play.ma.screen);
        assertEquals("Endless", text(play, R.id.mode_endless));
        assertEquals("Levels", text(play, R.id.mode_levels));
        assertEquals("Time attack", text(play, R.id.mode_time));
        assertNotEquals(-1, SoundManager.bonusSound);
        assertNotEquals(-1, SoundManager.shootSound);
        assertNotEquals(-1, SoundManager.puzzleAlertSound);
        assertTrue(SoundManager.enabled);
    }

    @Test
    public void endlessAndTimedModesStartFromTheMenuButtons() {
        for (int mode : new int[] {0, 2}) {
            Play play = Play.start(mode, 0);
            BubbleGame game = play.game();
            assertEquals(mode == 0 ? BubbleShooterScene.class : GameScene.class, game.getClass());
            assertEquals(2, play.ma.screen);
            assertEquals(mode, MA.gameMode);
            int rows = 0;
            // Rows are walked with nextIndex from topRow until bottomRow is reached, and columns
            // start at 1, so every filled cell is visited once.
            for (int r = BubbleGame.topRow; ; r = BubbleGame.nextIndex(r)) {
                rows++;
                for (int c = 1; c <= game.rowLength(r); c++) {
                    assertTrue(BubbleGame.grid[r][c].active);
                    assertTrue(BubbleGame.grid[r][c].color < BubbleGame.colorIndex);
                }
                if (r == BubbleGame.bottomRow) {
                    break;
                }
            }
            assertEquals(mode == 0 ? 9 : 20, rows);
            assertTrue(game.readyToShoot);
            assertEquals(ScreenLayout.centerX, BubbleGame.bottomShot.posX, 0);
            assertEquals(ScreenLayout.shooterBaseY, BubbleGame.bottomShot.posY, 0);
            assertTrue(BubbleGame.bottomShot.type < BubbleGame.colorIndex);
            assertEquals(0, ScreenLayout.playState);
        }
    }

    @Test
    public void endlessPauseMenuOpensByBackKeyAndResumesMutesAndRestarts() {
        Play play = start(0);
        BubbleShooterScene game = play.game();
        // With playState 1, the first back opens the pause menu and the second is ignored because
        // the game is already paused.
        ScreenLayout.playState = 1;
        play.ma.onBackPressed();
        play.ma.onBackPressed();
        assertTrue(ScreenLayout.isPaused);
        assertEquals(2, ScreenLayout.playState);
        assertFalse(game.sprite1.disabled);
        play.frames(20);
        play.tap(game.sprite1);
        play.frames(20);
        assertFalse(ScreenLayout.isPaused);
        assertEquals(1, ScreenLayout.playState);
        assertTrue(game.sprite1.disabled);
        assertFalse(game.frameSprite.locked);

        play.tap(game.frameSprite);
        assertTrue(ScreenLayout.isPaused);
        // The SoundPool shadow records every play call, so the list's size counts the sounds
        // played.
        List<?> played = ReflectionHelpers.getField(shadowOf(SoundManager.soundPool), "playedSounds");
        int sounds = played.size();
        play.tap(game.sprite3);
        assertFalse(SoundManager.enabled);
        assertSame(BubbleGame.soundOffImage, game.sprite3.image);
        // The mute tap is still heard because the click sound plays before onEvent; the unmute tap
        // adds nothing, since its click plays while sound is off.
        assertEquals(sounds + 1, played.size());
        play.tap(game.sprite3);
        assertEquals(sounds + 1, played.size());
        assertTrue(SoundManager.enabled);
        assertSame(BubbleGame.soundOnImage, game.sprite3.image);

        // Score, clock and one cell are changed so the restart visibly resets all three.
        BubbleGame.score = 700;
        game.elapsed = 30;
        BubbleGame.grid[0][1].clear();
        play.tap(game.sprite2);
        play.frames(20);
        assertEquals(0, BubbleGame.score);
        assertEquals(0, game.elapsed, 0);
        assertFalse(ScreenLayout.isPaused);
        assertEquals(0, ScreenLayout.playState);
        assertTrue(BubbleGame.grid[0][1].active);
    }

    @Test
    public void timedPauseMenuOpensScoresAndReturnsRatesAndGoesHome() {
        Play play = start(2);
        GameScene game = play.game();
        BitmapUtils.setBestScore(2, 90);
        // 75.4 truncates to 75 seconds, shown as 1:15; the stored 90 shows as 1:30 and stays,
        // since a fresh board is not cleared.
        GameScene.elapsedTime = 75.4;
        play.tap(game.frameSprite);
        play.tap(game.sprite4);
        assertEquals(3, play.ma.screen);
        assertTrue(ScoreScreen.fromGame);
        assertEquals("Time: 1:15", text(play, R.id.score_last));
        assertEquals("Best time: 1:30", text(play, R.id.score_best));
        assertEquals(90, BitmapUtils.getBestScore(2));
        play.click(R.id.score_back);
        assertEquals(2, play.ma.screen);
        // Back from the scores must reattach the same game view and game, still paused, not start
        // a new game.
        assertSame(play.ma.gameView, ((ViewGroup) play.ma.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(game, play.ma.game);
        assertTrue(ScreenLayout.isPaused);

        play.tap(game.sprite6);
        // The rate button starts an ACTION_VIEW intent for this app's own package in the market
        // scheme.
        Intent intent = shadowOf(play.ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.game.bubble.shoot.bubbleshooter", intent.getDataString());
        play.tap(game.sprite5);
        // The home button leaves the game for the main menu.
        assertEquals(0, play.ma.screen);
        assertEquals("Endless", text(play, R.id.mode_endless));
    }
}
