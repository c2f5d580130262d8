/*
 * Holds only this flag, which MA.onBackPressed reads and clears.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Screen 3, the scores. fromGame is set when the pause menu opened it, so back returns to the
 * game instead of the main menu.
 */
public class ScoreScreen {
    public static boolean fromGame;
}
