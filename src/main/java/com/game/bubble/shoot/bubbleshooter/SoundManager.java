/*
 * Loads the game's sound effects into one shared SoundPool and plays them when sound is enabled.
 * load must run first; it sets enabled from BitmapUtils.isSoundOn and fills the static sound IDs.
 * Any sound not loaded keeps the ID -1, and the play methods skip it. Only playLooping records a
 * stream ID, and stop or stopCurrent end that stream alone.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class SoundManager {
    public static int bonusSound = -1;
    public static int bubbleSound = -1;
    public static int ceilDownSound = -1;
    public static int changeShapeSound = -1;
    public static int gemBreakSound = -1;
    public static int gemLandSound = -1;
    public static int messageSound = -1;
    public static int pushupSound = -1;
    public static int selectButtonSound = -1;
    public static int shootSound = -1;
    public static int stoneDropSound = -1;
    public static int thunderSound = -1;
    public static int winSound = -1;
    public static int gameoverWarningSound = -1;
    public static int newGemSound = -1;
    public static int puzzleAlertSound = -1;
    public static boolean enabled = false;
    /**
     * Stream ID from the last playLooping call, or -1 when none is tracked; one-shot sounds are
     * not recorded here.
     */
    public static int currentStreamId = -1;
    public static int spareSoundA = -1;
    public static int spareSoundB = -1;
    static SoundPool soundPool;

    public static void stopCurrent() {
        // Resetting to -1 makes a second stop call do nothing.
        if (currentStreamId != -1) {
            soundPool.stop(currentStreamId);
            currentStreamId = -1;
        }

    }

    public static void playSound(int soundId) {
        if (enabled && soundId != -1) {
            // Full volume on both channels, priority 0, no loop and normal rate.
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }

    }

    public static void load(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AssetManager assets = activity.getAssets();
        // A pool left from an earlier load is released before it is replaced, which frees its
        // loaded sounds.
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to 10 streams play at once on the music stream, which the line above ties to the
        // hardware volume keys.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        enabled = BitmapUtils.isSoundOn();

        // Each file is opened and loaded, then its descriptor is closed, in turn. An IOException
        // skips every later file in the list, and their IDs keep their previous values.
        try {
            AssetFileDescriptor bonusFd = assets.openFd("sound_bonus.wav");
            bonusSound = soundPool.load(bonusFd, 1);
            bonusFd.close();
            AssetFileDescriptor bubbleFd = assets.openFd("sound_bubble.wav");
            bubbleSound = soundPool.load(bubbleFd, 1);
            bubbleFd.close();
            AssetFileDescriptor ceilDownFd = assets.openFd("sound_ceil_down.wav");
            ceilDownSound = soundPool.load(ceilDownFd, 1);
            ceilDownFd.close();
            AssetFileDescriptor changeShapeFd = assets.openFd("sound_change_shape.wav");
            changeShapeSound = soundPool.load(changeShapeFd, 1);
            changeShapeFd.close();
            AssetFileDescriptor gemBreakFd = assets.openFd("sound_gem_break.wav");
            gemBreakSound = soundPool.load(gemBreakFd, 1);
            gemBreakFd.close();
            AssetFileDescriptor gemLandFd = assets.openFd("sound_gem_land.wav");
            gemLandSound = soundPool.load(gemLandFd, 1);
            gemLandFd.close();
            AssetFileDescriptor messageFd = assets.openFd("sound_message.wav");
            messageSound = soundPool.load(messageFd, 1);
            messageFd.close();
            AssetFileDescriptor pushupFd = assets.openFd("sound_pushup.wav");
            pushupSound = soundPool.load(pushupFd, 1);
            pushupFd.close();
            AssetFileDescriptor selectButtonFd = assets.openFd("sound_select_button.wav");
            selectButtonSound = soundPool.load(selectButtonFd, 1);
            selectButtonFd.close();
            AssetFileDescriptor shootFd = assets.openFd("sound_shoot.wav");
            shootSound = soundPool.load(shootFd, 1);
            shootFd.close();
            AssetFileDescriptor stoneDropFd = assets.openFd("sound_stone_drop.wav");
            stoneDropSound = soundPool.load(stoneDropFd, 1);
            stoneDropFd.close();
            AssetFileDescriptor thunderFd = assets.openFd("sound_thunder.wav");
            thunderSound = soundPool.load(thunderFd, 1);
            thunderFd.close();
            AssetFileDescriptor winFd = assets.openFd("sound_win.wav");
            winSound = soundPool.load(winFd, 1);
            winFd.close();
            AssetFileDescriptor gameoverWarningFd = assets.openFd("sound_gameover_warning.wav");
            gameoverWarningSound = soundPool.load(gameoverWarningFd, 1);
            gameoverWarningFd.close();
            AssetFileDescriptor newGemFd = assets.openFd("sound_new_gem.wav");
            newGemSound = soundPool.load(newGemFd, 1);
            newGemFd.close();
            AssetFileDescriptor puzzleAlertFd = assets.openFd("sound_puzzle_alert.wav");
            puzzleAlertSound = soundPool.load(puzzleAlertFd, 1);
            puzzleAlertFd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void stop() {
        stopCurrent();
    }

    /**
     * loopCount goes straight to SoundPool as its loop count, where 0 plays once and -1 repeats
     * until stopped. The stream ID is kept so stopCurrent can end it; a new call overwrites the ID
     * of any stream still playing.
     */
    public static void playLooping(int loopCount) {
        if (enabled) {
            int soundId = bubbleSound;
            if (soundId != -1) {
                currentStreamId = soundPool.play(soundId, 1.0F, 1.0F, 0, loopCount, 1.0F);
            }
        }

    }

    public static void playPushup() {
        if (enabled) {
            int soundId = pushupSound;
            if (soundId != -1) {
                // Plays at rate 1.4, which SoundPool renders faster and higher than recorded.
                soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.4F);
            }
        }

    }

    /**
     * Graded by level: each step plays the break sound a little louder and lower, from half volume
     * at level 0 up to full volume at level 5.
     */
    public static void playExplosion(int level) {
        if (enabled && gemBreakSound != -1) {
            float volume = Math.min(1.0F, 0.5F + 0.1F * level);
            // Example: level 2 plays at volume 0.7 and rate 0.8; from level 5 on, the rate stays
            // at 0.5.
            soundPool.play(gemBreakSound, volume, volume, 0, 0, Math.max(0.5F, 1.0F - 0.1F * level));
        }

    }
}
