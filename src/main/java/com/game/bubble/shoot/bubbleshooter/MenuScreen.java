/*
 * Static init sizes one shared bar and its paints for all instances, while each instance keeps its
 * own value, limit and flags. setValue fires the reward only when the value crosses the limit,
 * update advances the warning blink, and draw paints the background bar and then the filled part.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The bonus bar in the top bar: value out of max. While enabled, the value reaching max
 * gives the game its combo reward (onComboReward). A warning makes the bar blink.
 */
public class MenuScreen {
    static float blinkPeriod = 0.15F;
    static int left;
    static int top;
    static int width;
    static int height;
    static Paint backPaint = new Paint();
    static Paint fillPaint = new Paint();
    static Paint warningPaint = new Paint();
    int value;
    int max;
    boolean visible;
    boolean enabled = true;
    boolean warning;
    boolean blinkOn;
    float blinkTimer;

    /**
     * Needs the screen size: the bar runs from 5 % to 45 % of the width, in the middle of the top
     * bar.
     */
    public static void init() {
        // Example on a 720 × 1280 screen: left 36, width 288, height max(4, 16) = 16, centred in
        // bottomBarHeight.
        left = (int) (ScreenLayout.screenWidth * 0.05F);
        width = (int) (ScreenLayout.screenWidth * 0.4F);
        height = Math.max(4, ScreenLayout.screenHeight / 80);
        top = (ScreenLayout.bottomBarHeight - height) / 2;
        backPaint.setARGB(255, 60, 60, 70);
        fillPaint.setARGB(255, 80, 220, 90);
        warningPaint.setARGB(255, 240, 50, 40);
    }

    public void setValue(int value) {
        // Computed before value is stored, so only a crossing counts: with max 10, going from 9 to
        // 10 fires, 10 to 12 does not, and after reset another rise to 10 fires again.
        boolean reached = enabled && max > 0 && this.value < max && value >= max;
        this.value = value;
        if (reached) {
            ScreenLayout.gameActivity.game.onComboReward();
        }
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
        blinkOn = warning;
        blinkTimer = 0.0F;
    }

    public void reset() {
        value = 0;
        setWarning(false);
    }

    public void update() {
        if (warning) {
            blinkTimer += ScreenLayout.timeStep;
            if (blinkTimer >= blinkPeriod) {
                blinkTimer = 0.0F;
                blinkOn = !blinkOn;
            }
        }
    }

    public void draw(Canvas canvas) {
        if (visible) {
            canvas.drawRect(left, top, left + width, top + height, blinkOn ? warningPaint : backPaint);
            // While blinkOn both rectangles use the warning paint, so the whole bar flashes.
            // Example: width 288 and value 5 of 10 fill 144 pixels; a value above max fills the
            // whole bar and max 0 fills nothing.
            int filled = max > 0 ? width * Math.min(value, max) / max : 0;
            canvas.drawRect(left, top, left + filled, top + height, blinkOn ? warningPaint : fillPaint);
        }
    }
}
