/*
 * Checks that saved records outlast a restart: a new Play builds a fresh activity, whose level
 * list and stored values must show what BitmapUtils saved before. One test wins level index 0
 * twice, the second time with a lower score; the other has endless mode reach screen 3 twice.
 */
package com.game.bubble.shoot.bubbleshooter;

import static org.junit.Assert.*;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SavedDataTest {

    static ListAdapter levels(Play p) {
        p.click(R.id.mode_levels);
        return ((ListView) p.ma.findViewById(R.id.level_list)).getAdapter();
    }

    @Test
    public void wonLevelProgressBestScoreAndStarsSurviveRestart() {
        Play p = Play.start(1, 0);
        BubbleShooterScreen g = p.game();
        int level = BubbleShooterScreen.levelOrder[0];
        BubbleGame.score = 999999;
        g.onLevelWon();
        g.updateStars();
        // A second, lower win must not lower the saved best score, stars or progress.
        BubbleGame.score = 1;
        g.updateStars();
        g.onLevelWon();
        // A fresh activity reads the saved values back.
        p = new Play();
        assertEquals(1, BitmapUtils.getLevelProgress());
        assertEquals(999999, BitmapUtils.getBestScore(level));
        assertEquals(3, BitmapUtils.getStars(level));
        ListAdapter list = levels(p);
        assertEquals("Level 1 \u2605\u2605\u2605", list.getItem(0));
        assertTrue(list.isEnabled(1));
        assertFalse(list.isEnabled(2));
    }

    @Test
    public void bestScoreOfModeIsRaisedOnlyByHigherScoreAndSurvivesRestart() {
        Play p = Play.start(0, 0);
        BubbleGame.score = 777;
        // Screen 3 raises mode 0's best from the current score; a later score of 5 leaves 777 in
        // place, and mode 2's best stays 0.
        p.ma.showScreen(3);
        p = Play.start(0, 0);
        BubbleGame.score = 5;
        p.ma.showScreen(3);
        assertEquals("Best: 777", ((TextView) p.ma.findViewById(R.id.score_best)).getText().toString());
        assertEquals(777, BitmapUtils.getBestScore(0));
        assertEquals(0, BitmapUtils.getBestScore(2));
    }
}
