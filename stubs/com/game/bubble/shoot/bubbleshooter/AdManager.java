/*
 * Every ad check returns false, and the other calls do nothing.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Stand-in for the ad service: no ad is ever allowed or shown.
 */
public class AdManager {

    public static boolean isInterstitialAllowed(int seconds) {
        return false;
    }

    public static void sendAdMessage() {
    }

    public static void noop() {
    }
}
