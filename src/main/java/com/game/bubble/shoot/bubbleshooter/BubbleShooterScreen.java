/*
 * Runs one level of the bubble shooter, from loading the board to the win or loss sequence.
 * restart calls loadLevel, which reads the asset named by levelOrder[levelIndex], maps the file's
 * bubble types through a per-level random table and fills the ring grid; computeLayout and
 * resetRowY then place the board, and moveRows drops it into view. Each updateFrame moves rows,
 * sparks and shots: updateShots lands balls, countShot lowers the ceiling every shotLimit + 1
 * shots, and a cleared board or an expired drop timer sets playState to 4. In that state the win
 * sequence (updateIntro, drawIntroOverlay) or the loss sequence (updateResult, drawResultOverlay)
 * is stepped each frame. Much of the shared state is static and is read across these methods,
 * above all playState, scrollY, levelIndex and the phase timers.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;

import java.io.InputStream;

/**
 * Level game screen: loads levels from the assets, lowers the ceiling after a
 * number of shots and runs the win and lose sequences.
 */
public class BubbleShooterScreen extends BubbleGame {
    /**
     * Row that the loss sequence clears next. resetResult starts it at topRow and updateResult
     * moves it on with nextIndex once per tick; floodFill reads it to tell when the sweep has
     * reached bottomRow.
     */
    int currentRow;
    /**
     * Y of the cannon bar; drawRows draws it at scrollY - cannonHalfHeight. It moves by the same
     * whole pixels passed to shiftRows, so the bar and the rows stay together.
     */
    float scrollY;
    boolean dropping2;
    /**
     * Sub-pixel carry for the entry drop. Only its whole part is applied each frame.
     */
    float dropAccum;
    /**
     * scrollY value at which the entry drop stops. computeLayout sets it.
     */
    int targetScroll;

    boolean sliding;
    /**
     * Fraction carried between frames while the ceiling slides down.
     */
    float slideAccum;
    /**
     * Pixels of the current ceiling slide still to move. startSlide sets it to one bubbleSpacing.
     */
    float slideRemaining;

    /**
     * Shots landed since the last ceiling slide. countShot counts only in playState 1.
     */
    int shotCounter;
    /**
     * initGame sets this to 9. The ceiling slides on the shot after the counter passes this value.
     */
    int shotLimit;
    /**
     * Set by startTimer. moveRows then lifts the rows back up by one spacing.
     */
    boolean slidingBack;
    float slideBackAccum;
    float slideBackRemaining;

    boolean introActive;
    /**
     * Step of the win sequence in updateIntro: 0 bonus popups, 1 scroll up, 2 and 3 fades, 4
     * stars, 5 notify, 6 idle.
     */
    int introPhase;
    /**
     * Y of the next bonus popup. It rises one spacing per popup until it passes scrollY.
     */
    int pendingY;
    /**
     * Alternates the bonus popups between the left and right of the screen centre.
     */
    boolean leftSide;
    /**
     * Bonus of the next popup. It starts at 1000 and grows by 100 per popup.
     */
    int introScore;
    /**
     * Sub-pixel carry for the upward scroll in intro phase 1.
     */
    float scrollRemainder;

    boolean resultActive;
    /**
     * Step of the loss sequence in updateResult: 0 row sweep, 1 fade out, 2 fade in, 3
     * setWin(false), 4 idle.
     */
    int resultPhase;

    /**
     * Alpha of the share button in result phases 2 to 4, clamped to 255.
     */
    int overlayAlpha;
    /**
     * Paint for the cannon bar. setFadeAlpha changes its alpha, so the result fade also fades the
     * bar.
     */
    Paint paint2;
    /**
     * Number of entries of scoreDigits and scoreDigitX that layoutDigits filled.
     */
    int scoreDigitCount;

    int savedLevel;
    int levelRowCount;
    int levelRowLength;

    NumberView bestScoreView = new NumberView();
    /**
     * True only when a stored best score above 0 exists for the level. drawOverlay draws
     * bestScoreBitmap and bestScoreView only then.
     */
    boolean hasBestScore;
    Bitmap bestScoreBitmap;
    int bestScoreX;
    int bestScoreY;
    int[] slotValues = new int[16];
    boolean[] resetFlags = new boolean[16];

    boolean[] typeFlags = new boolean[7];

    /**
     * Both arrays have maxBubbleTypes (8) slots, so layoutDigits has room for at most 8 score
     * digits.
     */
    int[] scoreDigits = new int[maxBubbleTypes];
    int[] scoreDigitX = new int[maxBubbleTypes];

    /**
     * Clears resetFlags and typeFlags. loadLevel calls it first, before anything else is loaded.
     */
    public void clearFlags() {
        // reset both flag arrays
        for (int i = 0; i < resetFlags.length; i++) {
            resetFlags[i] = false;
        }
        for (int i = 0; i < typeFlags.length; i++) {
            typeFlags[i] = false;
        }
    }

    /**
     * Speeds in pixels per second, multiplied by ScreenLayout.timeStep each frame.
     */
    static float dropSpeed = 300.0F;
    static float slideSpeed = 600.0F;
    /**
     * startTimer overwrites this with bubbleSpacing, so the lift back covers one spacing in about
     * one second.
     */
    static float slideBackSpeed = 100.0F;
    /**
     * Alpha units per second. A fade from 255 down to 0 takes 255 / 200 = 1.275 s.
     */
    static int fadeSpeed = 200;
    static float phaseStart = 0.0F;
    static int fadeInSpeed = 200;
    static int maxAlpha = 255;
    /**
     * Seconds between bonus popups in intro phase 0.
     */
    static float dropInterval = 0.1F;
    static float gaugeSpeed = 300.0F;
    static int introAlphaSpeed = 200;
    static Paint overlayPaint = new Paint();
    /**
     * At 600 per second the banner reaches full alpha in about 0.43 s.
     */
    static int bannerAlphaSpeed = 600;
    static Paint bannerPaint = new Paint();
    public static boolean musicEnabled;
    Bitmap starBitmap;
    static float introTimer;
    static int introAlpha = 0;
    static int bannerAlpha = 0;
    /**
     * Stars earned this round (set by updateStars) and stars revealed so far in intro phase 4.
     */
    static int starCount = 0;
    static int shownStars = 0;
    static int resultStep = 0;
    /**
     * Star thresholds of the current level, read by loadLevel as whole thousands from the level
     * file.
     */
    static int twoStarScore;
    static int threeStarScore;
    static int fadeAlpha2 = 0;
    /**
     * Position in levelOrder of the level being played. hideAll advances it and wraps it to 0
     * after ScreenLayout.levelCount.
     */
    public static int levelIndex = 0;
    /**
     * Maps a level index to the number in its asset name "m_gs" + number. initLevelOrder fills all
     * 180 slots.
     */
    public static int[] levelOrder = new int[180];
    static float phaseTimer = 0.0F;
    static int bubbleSize = 0;
    static int levelDataLength;
    static int alignedLength;
    static int randomIndex = 0;
    /**
     * bubbleLayout, bubbleBitmaps and bubbleSizes lay out the score digits shown in the win
     * banner.
     */
    static int maxBubbleRows = 5;
    static DigitLayout bubbleLayout = new DigitLayout();
    static Bitmap[] bubbleBitmaps = new Bitmap[10];
    static int[] bubbleSizes = new int[10];
    public static int maxBubbleTypes = 8;
    /**
     * Holds one level file. A single read fills at most these 500 bytes.
     */
    static byte[] levelBuffer = new byte[500];
    /**
     * Per-level mapping from file bubble types (0 to 15) to colours. usedFlags marks each file
     * type already given a colour.
     */
    static boolean[] usedFlags = new boolean[16];
    static int[] mappedValues = new int[16];
    /**
     * Random colours handed out in order by mapBubbleType. initRandom fills its first 10 entries.
     */
    static int[] randomTable = new int[ScreenLayout.colorCount];

    /**
     * Clears the type mapping and refills randomTable for a new level. loadLevel calls it before
     * any mapBubbleType call, since the mapping depends on randomIndex starting at 0.
     */
    static public void initRandom() {
        for (int i = 0; i < 16; i++) {
            usedFlags[i] = false;
        }
        randomIndex = 0;
        // Resets BitmapUtils' random source and seeds it with 0 to 9. The 10 values drawn next
        // depend on that sequence.
        BitmapUtils.resetRandom();
        for (int i = 0; i < 10; i++) {
            BitmapUtils.seedRandom(i);
        }
        for (int i = 0; i < 10; i++) {
            randomTable[i] = BitmapUtils.nextRandom();
        }
    }

    /**
     * Slices ScreenLayout.comboBitmap into 10 digit bitmaps. Every digit gets a width of 80% of
     * the first bitmap's width, so a 50 px wide digit is laid out every 40 px.
     */
    static public void initBubbleImages() {
        bubbleLayout = new DigitLayout();
        bubbleLayout.loadDigits(ScreenLayout.comboBitmap, bubbleBitmaps, 10);
        bubbleSize = (int) (bubbleBitmaps[0].getWidth() * 0.8);
        for (int i = 0; i < 10; i++) {
            bubbleSizes[i] = bubbleSize;
        }
        bubbleLayout.setWidths(bubbleSizes, 10);
    }

    /**
     * Fills the table that maps level indices to asset numbers. Entries 165 to 179 map to their
     * own index.
     */
    static public void initLevelOrder() {
        levelOrder[0] = 243;
        levelOrder[1] = 201;
        levelOrder[2] = 210;
        levelOrder[3] = 261;
        levelOrder[4] = 203;
        levelOrder[5] = 208;
        levelOrder[6] = 221;
        levelOrder[7] = 211;
        levelOrder[8] = 214;
        levelOrder[9] = 207;
        levelOrder[10] = 209;
        levelOrder[11] = 220;
        levelOrder[12] = 257;
        levelOrder[13] = 215;
        levelOrder[14] = 281;
        levelOrder[15] = 241;
        levelOrder[16] = 236;
        levelOrder[17] = 228;
        levelOrder[18] = 240;
        levelOrder[19] = 284;
        levelOrder[20] = 219;
        levelOrder[21] = 237;
        levelOrder[22] = 233;
        levelOrder[23] = 238;
        levelOrder[24] = 234;
        levelOrder[25] = 218;
        levelOrder[26] = 310;
        levelOrder[27] = 411;
        levelOrder[28] = 251;
        levelOrder[29] = 235;
        levelOrder[30] = 285;
        levelOrder[31] = 202;
        levelOrder[32] = 224;
        levelOrder[33] = 252;
        levelOrder[34] = 269;
        levelOrder[35] = 205;
        levelOrder[36] = 272;
        levelOrder[37] = 229;
        levelOrder[38] = 246;
        levelOrder[39] = 414;
        levelOrder[40] = 280;
        levelOrder[41] = 247;
        levelOrder[42] = 263;
        levelOrder[43] = 276;
        levelOrder[44] = 244;
        levelOrder[45] = 270;
        levelOrder[46] = 259;
        levelOrder[47] = 223;
        levelOrder[48] = 408;
        levelOrder[49] = 253;
        levelOrder[50] = 287;
        levelOrder[51] = 217;
        levelOrder[52] = 231;
        levelOrder[53] = 212;
        levelOrder[54] = 245;
        levelOrder[55] = 262;
        levelOrder[56] = 286;
        levelOrder[57] = 265;
        levelOrder[58] = 400;
        levelOrder[59] = 337;
        levelOrder[60] = 206;
        levelOrder[61] = 264;
        levelOrder[62] = 267;
        levelOrder[63] = 274;
        levelOrder[64] = 275;
        levelOrder[65] = 256;
        levelOrder[66] = 413;
        levelOrder[67] = 293;
        levelOrder[68] = 288;
        levelOrder[69] = 268;
        levelOrder[70] = 258;
        levelOrder[71] = 277;
        levelOrder[72] = 297;
        levelOrder[73] = 271;
        levelOrder[74] = 239;
        levelOrder[75] = 266;
        levelOrder[76] = 254;
        levelOrder[77] = 255;
        levelOrder[78] = 300;
        levelOrder[79] = 351;
        levelOrder[80] = 204;
        levelOrder[81] = 248;
        levelOrder[82] = 362;
        levelOrder[83] = 260;
        levelOrder[84] = 255;
        levelOrder[85] = 273;
        levelOrder[86] = 296;
        levelOrder[87] = 358;
        levelOrder[88] = 348;
        levelOrder[89] = 292;
        levelOrder[90] = 346;
        levelOrder[91] = 242;
        levelOrder[92] = 402;
        levelOrder[93] = 416;
        levelOrder[94] = 406;
        levelOrder[95] = 282;
        levelOrder[96] = 289;
        levelOrder[97] = 250;
        levelOrder[98] = 226;
        levelOrder[99] = 249;
        levelOrder[100] = 401;
        levelOrder[101] = 403;
        levelOrder[102] = 404;
        levelOrder[103] = 279;
        levelOrder[104] = 299;
        levelOrder[105] = 232;
        levelOrder[106] = 364;
        levelOrder[107] = 407;
        levelOrder[108] = 405;
        levelOrder[109] = 290;
        levelOrder[110] = 322;
        levelOrder[111] = 410;
        levelOrder[112] = 227;
        levelOrder[113] = 230;
        levelOrder[114] = 216;
        levelOrder[115] = 294;
        levelOrder[116] = 409;
        levelOrder[117] = 417;
        levelOrder[118] = 415;
        levelOrder[119] = 412;
        levelOrder[120] = 521;
        levelOrder[121] = 532;
        levelOrder[122] = 557;
        levelOrder[123] = 594;
        levelOrder[124] = 593;
        levelOrder[125] = 555;
        levelOrder[126] = 558;
        levelOrder[127] = 560;
        levelOrder[128] = 567;
        levelOrder[129] = 559;
        levelOrder[130] = 570;
        levelOrder[131] = 540;
        levelOrder[132] = 563;
        levelOrder[133] = 592;
        levelOrder[134] = 565;
        levelOrder[135] = 564;
        levelOrder[136] = 568;
        levelOrder[137] = 566;
        levelOrder[138] = 569;
        levelOrder[139] = 598;
        levelOrder[140] = 536;
        levelOrder[141] = 597;
        levelOrder[142] = 511;
        levelOrder[143] = 554;
        levelOrder[144] = 551;
        levelOrder[145] = 561;
        levelOrder[146] = 542;
        levelOrder[147] = 596;
        levelOrder[148] = 595;
        levelOrder[149] = 562;
        levelOrder[150] = 600;
        levelOrder[151] = 607;
        levelOrder[152] = 602;
        levelOrder[153] = 601;
        levelOrder[154] = 604;
        levelOrder[155] = 609;
        levelOrder[156] = 606;
        levelOrder[157] = 605;
        levelOrder[158] = 614;
        levelOrder[159] = 603;
        levelOrder[160] = 610;
        levelOrder[161] = 608;
        levelOrder[162] = 613;
        levelOrder[163] = 612;
        levelOrder[164] = 611;
        for (int i = 165; i < 180; i++) {
            levelOrder[i] = i;
        }
    }

    /**
     * Returns the colour for a file bubble type, which must be below 16 (the size of usedFlags).
     * Type 15 always gives 10. Any other type takes the next randomTable entry the first time it
     * is seen and keeps it for the level, so file types 3, 7, 3 give randomTable[0],
     * randomTable[1], randomTable[0].
     */
    public static int mapBubbleType(int index) {
        int value;
        if (index == 15) {
            value = 10;
        } else if (!usedFlags[index]) {
            // Once randomIndex reaches colorCount - 1, no more fresh colours are handed out and a
            // new type reuses the colour of type 0.
            if (randomIndex < ScreenLayout.colorCount - 1) {
                usedFlags[index] = true;
                mappedValues[index] = randomTable[randomIndex];
                value = mappedValues[index];
                randomIndex++;
            } else {
                value = mappedValues[0];
            }
        } else {
            value = mappedValues[index];
        }
        return value;
    }

    /**
     * Stars for a score, testing the three-star threshold first. With thresholds 5000 and 8000,
     * 9000 gives 3, 6000 gives 2, 300 gives 1 and 0 gives 0.
     */
    public static int starsFor(int score) {
        int stars;
        if (score >= threeStarScore) {
            stars = 3;
        } else if (score >= twoStarScore) {
            stars = 2;
        } else {
            stars = score > 0 ? 1 : 0;
        }
        return stars;
    }

    /**
     * Moves each flying ball and lands it. The frame's displacement is split into 16 probe points,
     * so a fast ball cannot skip over a cell. A ball lands at the first point that hits a bubble
     * or is above the top row.
     */
    @Override
    public void updateShots() {
        for (int shotIndex = 0; shotIndex < shots.size(); shotIndex++) {
            Bubble ball = (Bubble) shots.get(shotIndex);
            float px = ball.posX;
            float py = ball.posY;
            float vx = ball.velX;
            // Velocity in pixels per second times timeStep gives this frame's displacement.
            float vy = ball.velY * ScreenLayout.timeStep;
            vx *= ScreenLayout.timeStep;
            boolean placed = false;
            int step = 0;
            while (true) {
                if (step >= 16) break;
                // Step 0 probes the ball's current position. Step 15 stops one sixteenth short of
                // the full displacement, which advance() then applies.
                float tx = px + step * vx / 16.0F;
                float ty = py + step * vy / 16.0F;
                // Mirrors a probe that passes a side wall, so the ball bounces. With rightBound
                // 700, tx 720 becomes 680.
                if (tx > ScreenLayout.rightBound) {
                    tx = ScreenLayout.rightBound + ScreenLayout.rightBound - tx;
                } else if (tx < (float) ScreenLayout.leftBound) {
                    tx = ScreenLayout.leftBound + ScreenLayout.leftBound - tx;
                }
                if (ScreenLayout.playState == 1) {
                    boolean forced = false;
                    // A probe more than half a spacing above rowY[bottomRow] is snapped onto that
                    // row and forced to land, so a ball cannot leave through the top.
                    if (ty < rowY[bottomRow] - (float) (ScreenLayout.bubbleSpacing / 2)) {
                        forced = true;
                        ty = rowY[bottomRow];
                    }
                    mapTouchToCell(tx, ty, tmpPoint);
                    int cellX = tmpPoint.x;
                    int cellY = tmpPoint.y;
                    ball.setGridCell(cellX, cellY);
                    if (isHit(tx, ty) || forced) {
                        SoundManager.playSound(SoundManager.gemLandSound);
                        int placeX;
                        int placeY;
                        // When the cell is taken, the ball's prevGridX/prevGridY is used instead.
                        // A -1 in either means none is recorded, so the probed cell is kept.
                        if (grid[cellX][cellY].active) {
                            placeX = ball.prevGridX;
                            placeY = ball.prevGridY;
                            if (placeX == -1 || placeY == -1) {
                                placeX = cellX;
                                placeY = cellY;
                            }
                        } else {
                            placeX = cellX;
                            placeY = cellY;
                        }
                        // Landing on the row just before topRow makes pushTopRow add a row, and
                        // the ball goes into topRow instead.
                        if (nextIndex(placeX) == topRow) {
                            pushTopRow();
                            placeX = topRow;
                        }
                        // The ball's state is copied into the grid cell before the cell is
                        // activated and matched, so tryMatchAlt sees the new colour.
                        Bubble.applyBallState(ball, grid[placeX][placeY]);
                        countShot();
                        grid[placeX][placeY].setActive(true);
                        // On a match the board settles, the combo grows and the rows are checked.
                        // Only a board with no non-type-10 cells left wins.
                        if (tryMatchAlt(placeX, placeY)) {
                            settleShot();
                            advanceCombo();
                            skipEmptyDown();
                            if (isBoardCleared()) {
                                onLevelWon();
                            }
                        } else {
                            resetCombo();
                        }
                        placed = true;
                        break;
                    }
                }
                step++;
            }
            // Removing from shots shifts later balls down by one, so shotIndex is stepped back to
            // avoid skipping the next ball.
            if (placed) {
                ball.deactivate();
                shots.remove(ball);
                shotPool.release(ball);
                shotIndex--;
            } else {
                ball.advance();
                // Outside play state (playState 1) a ball never lands and is dropped once it is
                // 100 px above the screen.
                if (ScreenLayout.playState != 1
                        && ball.posY < -100.0F) {
                    ball.deactivate();
                    shots.remove(ball);
                    shotPool.release(ball);
                    shotIndex--;
                }
            }
        }
    }

    /**
     * Both counters are halved (dropList holds a row and a column per bubble) and scored as
     * growing series. matchCount 6 gives 3 bubbles: (10*2+80)*3/2 = 150. dropCount 4 gives 2
     * bubbles: (20*1+120)*2/2 = 140. The total is 290.
     */
    @Override
    int computeScore() {
        int matchBonus = (10 * (matchCount / 2 - 1) + 80) * (matchCount / 2) / 2;
        int dropBonus = ((dropCount / 2 - 1) * 20 + 120) * (dropCount / 2) / 2;
        return matchBonus + dropBonus;
    }

    /**
     * Per-frame step. While the drop timer runs in play state and reaches maxSpeed, the round ends
     * through onDropTimeout and the rest of the frame is skipped.
     */
    @Override
    public void updateFrame() {
        updateDelta();
        update();
        if (dropping && ScreenLayout.playState == 1) {
            dropTimer += ScreenLayout.timeStep;
            if (dropTimer >= maxSpeed) {
                finished = true;
                onDropTimeout();
                return;
            }
        }
        moveRows();
        updateSparks();
        // While ScreenLayout.boardFrozen is set, only the layout and sparks advance. Shots, aim and
        // the win and lose sequences freeze.
        if (!ScreenLayout.boardFrozen) {
            updatePowers();
            updatePopups();
            updateShots();
            updateGuide();
            stepAim();
            if (ScreenLayout.playState == 4) {
                if (resultActive) {
                    updateResult();
                }
                if (introActive) {
                    updateIntro();
                }
            }
            if (aimAccepted) {
                fireShot();
                aimAccepted = false;
            }
        }
    }

    /**
     * topRow sits at y 100 and each following row one spacing higher. With spacing 60 and three
     * rows that is 100, 40, -20. scrollY starts just above rowY[bottomRow], and the entry drop in
     * moveRows brings it down to targetScroll.
     */
    @Override
    public void resetRowY() {
        for (int i = topRow; i <= bottomRow; i++) {
            rowY[i] = 100 - (i - topRow) * ScreenLayout.bubbleSpacing;
        }
        scrollY = rowY[bottomRow] - ScreenLayout.bubbleHalfHeight - ScreenLayout.cannonHalfHeight;
    }

    /**
     * Shots can only be fired in playState 1. In the win or loss state the aim is ignored.
     */
    @Override
    public void fireShot() {
        if (ScreenLayout.playState != 1) {
            return;
        } else {
            super.fireShot();
        }
    }

    /**
     * Only counts up. resetCombo is called instead when a landing makes no match.
     */
    @Override
    public void advanceCombo() {
        comboCount++;
    }

    /**
     * Each new shot starts inactive and takes a colour that is still on the board.
     */
    @Override
    public void onShotAdded(Bubble shot) {
        shot.deactivate();
        shot.setType(pickNextBubbleType());
    }

    /**
     * Loss sequence, stepped once per frame in playState 4 while resultActive is set. phaseTimer
     * accumulates timeStep and is zeroed on each phase change.
     */
    void updateResult() {
        if (!resultActive) {
            return;
        } else {
            phaseTimer += ScreenLayout.timeStep;
            switch (resultPhase) {
                case 0:
                    // Each tick clears one row: its cells other than type 10 become sparks.
                    // Type-10 cells of the row before it that flood-fill as detached are then
                    // dropped together under one popup.
                    if (phaseTimer > phaseStart) {
                        int cellIdx;
                        if (currentRow != 0) {
                            for (cellIdx = 1; cellIdx <= rowLength(currentRow); cellIdx++) {
                                Bubble2 cell = grid[currentRow][cellIdx];
                                if (cell.active && cell.color != 10) {
                                    spawnLightSparks(cell.color, isOddRow(currentRow) ? oddRowX[cellIdx] : evenRowX[cellIdx], rowY[currentRow]);
                                    cell.active = false;
                                }
                            }
                            clearVisited();
                            int prevRow = BubbleGame.previousIndex(currentRow);
                            for (cellIdx = 1; cellIdx <= rowLength(prevRow); cellIdx++) {
                                if (grid[prevRow][cellIdx].active && grid[prevRow][cellIdx].color == 10) {
                                    if (floodFill(prevRow, cellIdx)) {
                                        // removeList holds row, col pairs. m is stepped twice per
                                        // cell, and each cell is marked stateRemoved so later
                                        // fills pass over it.
                                        for (int m = 0; m < removeCount; m++) {
                                            dropList[dropCount] = removeList[m];
                                            dropCount++;
                                            m++;
                                            dropList[dropCount] = removeList[m];
                                            dropCount++;
                                            visitState[removeList[m - 1]][removeList[m]] = stateRemoved;
                                        }
                                    } else {
                                        // A fill that reached an anchor leaves its cells
                                        // stateDone, so later fills from them return false at
                                        // once.
                                        for (int m = 0; m < removeCount; m++) {
                                            visitState[removeList[m++]][removeList[m]] = stateDone;
                                        }
                                    }
                                }
                            }
                            if (dropCount > 0) {
                                EffectGroup popup = (EffectGroup) popupPool.acquire();
                                popup.reset();
                                popups.add(popup);

                                for (int m = 0; m < dropCount; m++) {
                                    int gridRow = dropList[m];
                                    m++;
                                    int gridCol = dropList[m];
                                    Bubble2 cell = grid[gridRow][gridCol];
                                    cell.active = false;
                                    popup.addSpark(isOddRow(gridRow) ? oddRowX[gridCol] : evenRowX[gridCol], rowY[gridRow], cell.color);
                                }
                            }
                            // dropCount is reset after every row, so drops from one row do not
                            // carry into the next.
                            dropCount = 0;
                        }
                        // When the sweep reaches bottomRow, detached type-10 cells on that row are
                        // dropped the same way. Sound stops and the fade-out phase begins.
                        if (currentRow == bottomRow) {
                            for (cellIdx = 1; cellIdx <= rowLength(currentRow); cellIdx++) {
                                Bubble2 cell = grid[currentRow][cellIdx];
                                if (cell.active && cell.color == 10) {
                                    if (floodFill(currentRow, cellIdx)) {
                                        for (int m = 0; m < removeCount; m++) {
                                            dropList[dropCount] = removeList[m];
                                            dropCount++;
                                            m++;
                                            dropList[dropCount] = removeList[m];
                                            dropCount++;
                                            visitState[removeList[m - 1]][removeList[m]] = stateRemoved;
                                        }
                                    } else {
                                        for (int m = 0; m < removeCount; m++) {
                                            visitState[removeList[m++]][removeList[m]] = stateDone;
                                        }
                                    }
                                }
                            }
                            if (dropCount > 0) {
                                EffectGroup popup = (EffectGroup) popupPool.acquire();
                                popup.reset();
                                popups.add(popup);

                                for (int m = 0; m < dropCount; m++) {
                                    int gridRow = dropList[m];
                                    m++;
                                    int gridCol = dropList[m];
                                    Bubble2 cell = grid[gridRow][gridCol];
                                    cell.active = false;
                                    popup.addSpark(isOddRow(gridRow) ? oddRowX[gridCol] : evenRowX[gridCol], rowY[gridRow], cell.color);
                                }
                            }
                            dropCount = 0;
                            resultPhase = 1;
                            phaseTimer = 0.0F;
                            SoundManager.stopCurrent();
                        }
                        currentRow = nextIndex(currentRow);
                    }
                    break;
                case 1:
                    // Fades the cannon bar from 255 to 0 at fadeSpeed, which takes about 1.275 s.
                    // When it reaches 0, the share overlay phase starts.
                    fadeAlpha2 = 255 - (int) (phaseTimer * fadeSpeed);
                    if (fadeAlpha2 < 0) {
                        fadeAlpha2 = 0;
                    }
                    setFadeAlpha(fadeAlpha2);
                    if (fadeAlpha2 <= 0) {
                        phaseTimer = 0.0F;
                        resultPhase = 2;
                        showOverlay = false;
                    }
                    break;
                case 2:
                    // Fades the share button in. The phase moves on once the alpha passes
                    // maxAlpha, and the clamp keeps the drawn alpha at 255.
                    overlayAlpha = (int) (phaseTimer * fadeInSpeed);
                    if (overlayAlpha > maxAlpha) {
                        phaseTimer = 0.0F;
                        resultPhase = 3;
                    }
                    if (overlayAlpha > 255) {
                        overlayAlpha = 255;
                    }
                    break;
                // Reports the loss once. Phase 4 has no case, so the sequence then stays idle.
                case 3:
                    setWin(false);
                    resultPhase = 4;
                    break;
            }
        }
    }

    /**
     * Win entry point, called from updateShots when the board is cleared. Stored progress advances
     * only when the level played is the furthest reached: with progress 5, level 5 stores 6 and
     * level 3 changes nothing.
     */
    public void onLevelWon() {
        AdManager.noop();
        frameSprite.setVisible(true);
        ScreenLayout.playState = 4;
        onStart(true);
        resetIntro();
        int progress = BitmapUtils.getLevelProgress();
        if (levelIndex >= progress) {
            BitmapUtils.setLevelProgress(progress + 1);
        }
        frameSprite.setVisible(true);
    }

    /**
     * Starts the win sequence. pendingY starts one spacing above shotCount, and the first popup is
     * worth 1000.
     */
    void resetIntro() {
        dropping2 = false;
        introActive = true;
        introPhase = 0;
        introTimer = 0.0F;
        pendingY = ScreenLayout.shotCount - ScreenLayout.bubbleSpacing;
        leftSide = true;
        introScore = 1000;
        scrollRemainder = 0.0F;
        introAlpha = 0;
        bannerAlpha = 0;
        shownStars = 0;
        resultStep = 0;
        onReset2();
    }

    /**
     * updateStars must run first, because it picks starBitmap and that width is part of the
     * centring. E.g. screen 720, star 100 and digits 200 give panelX 210 and digits from x 310.
     */
    void layoutIntroBubbles() {
        updateStars();
        // layoutDigits fills the digits and their x offsets from 0. The loop below shifts every
        // offset past the star bitmap.
        scoreDigitCount = bubbleLayout.layoutDigits(score, scoreDigitX, scoreDigits);
        int total = starBitmap.getWidth() + bubbleLayout.getTotal();
        ScreenLayout.panelX = (ScreenLayout.screenWidth - total) / 2;
        int x = ScreenLayout.panelX + starBitmap.getWidth();
        for (int i = 0; i < scoreDigitCount; i++) {
            scoreDigitX[i] += x;
        }
    }

    /**
     * Only a score strictly above the stored best replaces it and shows rightArrowBitmap; an equal
     * or lower score shows leftArrowBitmap. Stored stars are only ever raised, never lowered.
     */
    void updateStars() {
        if (BitmapUtils.getBestScore(levelOrder[levelIndex]) < score) {
            BitmapUtils.setBestScore(levelOrder[levelIndex], score);
            starBitmap = ScreenLayout.rightArrowBitmap;
        } else {
            starBitmap = ScreenLayout.leftArrowBitmap;
        }
        starCount = starsFor(score);
        if (starCount > BitmapUtils.getStars(levelOrder[levelIndex])) {
            BitmapUtils.setStars(levelOrder[levelIndex], starCount);
        }
    }

    /**
     * Win sequence, stepped once per frame in playState 4 while introActive is set.
     */
    void updateIntro() {
        if (!introActive) {
            return;
        } else {
            introTimer += ScreenLayout.timeStep;
            switch (introPhase) {
                case 0:
                    // Every dropInterval a bonus popup appears three bubble widths left or right
                    // of centre, one spacing higher than the last, and its value is added to the
                    // score. Three popups add 1000 + 1100 + 1200 = 3300.
                    if (introTimer > dropInterval) {
                        int center = ScreenLayout.screenWidth / 2;
                        int side;
                        if (leftSide) {
                            side = center - ScreenLayout.bubbleSize * 3;
                        } else {
                            side = center + ScreenLayout.bubbleSize * 3;
                        }
                        leftSide = !leftSide;
                        EffectGroup popup = (EffectGroup) popupPool.acquire();
                        popup.reset();
                        popup.addPopup(introScore, 1, 1, side, pendingY);
                        popups.add(popup);
                        SoundManager.playSound(SoundManager.messageSound);
                        pendingY -= ScreenLayout.bubbleSpacing;
                        score += introScore;
                        introScore += 100;
                        // Subtracting the interval instead of zeroing keeps the leftover time, so
                        // popups keep a steady 0.1 s rhythm.
                        introTimer -= dropInterval;
                        // The phase ends once popups pass the cannon bar. The check follows at
                        // least one popup, so score is above 0 and starsFor gives at least 1 star.
                        if (pendingY < scrollY) {
                            introPhase = 1;
                            SoundManager.playSound(SoundManager.messageSound);
                            introTimer = 0.0F;
                        }
                    }
                    break;
                case 1:
                    // Whole pixels at 300 px/s with the fraction carried, the same way moveRows
                    // moves rows.
                    scrollRemainder += ScreenLayout.timeStep * gaugeSpeed;
                    if ((int) scrollRemainder > 0) {
                        scrollY -= (int) scrollRemainder;
                        shiftRows(-(int) scrollRemainder);
                        scrollRemainder -= (int) scrollRemainder;
                        // Scrolls the board up until the top row is more than two spacings above
                        // the screen edge. Then the score banner is laid out.
                        if (topRowY() < -(ScreenLayout.bubbleSpacing * 2)) {
                            layoutIntroBubbles();
                            introPhase = 2;
                            SoundManager.playSound(SoundManager.winSound);
                            introTimer = 0.0F;
                            showOverlay = false;
                        }
                    }
                    break;
                case 2:
                    // Fades in the panel over 255 / 200 = 1.275 s, then the star banner over about
                    // 0.43 s at bannerAlphaSpeed.
                    introAlpha = (int) (introTimer * introAlphaSpeed);
                    if (introAlpha >= 255) {
                        introAlpha = 255;
                        introPhase = 3;
                        introTimer = 0.0F;
                    }
                    break;
                case 3:
                    bannerAlpha = (int) (introTimer * bannerAlphaSpeed);
                    if (bannerAlpha >= 255) {
                        bannerAlpha = 255;
                        introPhase = 4;
                        introTimer = 0.0F;
                    }
                    break;
                case 4:
                    // Reveals one star every 0.5 s with a sound, until shownStars reaches
                    // starCount.
                    if (introTimer > 0.5F) {
                        introTimer -= 0.5F;
                        shownStars++;
                        SoundManager.playSound(SoundManager.messageSound);
                        if (shownStars >= starCount) {
                            introPhase = 5;
                            introTimer = 0.0F;
                        }
                    }
                    break;
                // Reports the win and posts a message with what 860 to the activity handler.
                // Moving to phase 6, which has no case, makes this run only once.
                case 5:
                    setWin(true);
                    introPhase = 6;
                    Message msg = Message.obtain();
                    msg.what = 860;
                    ScreenLayout.gameActivity.handler.sendMessage(msg);
                    break;
            }
        }
    }

    /**
     * Empty hook, called from restart, resetIntro and resetResult.
     */
    public void onReset2() {
    }

    @Override
    void loadCursor() {
        super.loadCursor();
        // The order matters: drawOverlays always draws sprites[0] (frameSprite) and draws indices
        // 7 to 10 only while a win or loss sequence runs.
        sprites = new SaveManager[] {
                frameSprite, sprite1, sprite2, sprite3, sprite4,
                sprite5, sprite6, sprite7, sprite8,
                winSprite, loseSprite
        };
        sprite4.setVisible(true);
        ScreenLayout.boardFrozen = false;
    }

    /**
     * Loss entry point, called from updateFrame when the drop timer runs out. It stops the drop,
     * sets playState 4 and starts the result sequence.
     */
    @Override
    public void onDropTimeout() {
        frameSprite.setVisible(true);
        AdManager.noop();
        stopDrop();
        ScreenLayout.playState = 4;
        onStart(false);
        resetResult();
        frameSprite.setVisible(true);
    }

    /**
     * Lifts the rows back up by one spacing at one spacing per second. moveRows applies this.
     */
    @Override
    public void startTimer() {
        SoundManager.playPushup();
        slidingBack = true;
        slideBackSpeed = ScreenLayout.bubbleSpacing;
        slideBackRemaining = ScreenLayout.bubbleSpacing;
    }

    public void onBackPressed() {
        hide();
    }

    /**
     * Loads the stored best for the current level. A stored value of 0 or less hides the
     * best-score display.
     */
    public void updateBestScore() {
        int bestScore = BitmapUtils.getBestScore(levelOrder[levelIndex]);
        if (bestScore > 0) {
            hasBestScore = true;
            bestScoreView.setValue(bestScore);
        } else {
            hasBestScore = false;
        }
    }

    public void restartLevel() {
        restart();
    }

    /**
     * Places the launcher and the board. usable is ScreenLayout.warningY and spare is the room the
     * launcher needs. With usable 900, boardHeight 200 and spare 500, targetScroll is 200 and
     * shotCount 700 (900 for level indices 9, 30, 48 and 73). With spare 800 the sum passes 900,
     * so shotCount is 900 and targetScroll 100.
     */
    void computeLayout() {
        boolean special = false;
        switch (levelIndex) {
            case 9:
            case 30:
            case 48:
            case 73:
                special = true;
                break;
        }
        int usable = ScreenLayout.warningY;
        int boardHeight = ScreenLayout.bottomBarHeight + ScreenLayout.scaleUnit(0.12F);
        int spare = ScreenLayout.launcherHalfHeight + (int) (ScreenLayout.baseSpeed * ScreenLayout.bubbleSpacing);
        if (boardHeight + spare > usable) {
            ScreenLayout.shotCount = usable;
            targetScroll = ScreenLayout.shotCount - spare;
        } else {
            targetScroll = boardHeight;
            if (!special) {
                ScreenLayout.shotCount = boardHeight + spare;
            } else {
                ScreenLayout.shotCount = usable;
            }
        }
    }

    /**
     * Builds the grid for levelOrder[levelIndex]. It returns false when the header's row count or
     * row length is out of range, and restart then leaves for screen 1.
     */
    public boolean loadLevel() {
        boolean ok = true;
        clearFlags();
        bottomRow = BubbleGame.ringSize - 1;
        topRow = bottomRow - 1 + 1;
        initRandom();

        for (int i = 1; i <= rowLength(bottomRow) - 7; i++) {
            grid[bottomRow][i].setColor(0);
            grid[bottomRow][i].setActive(true);
        }

        // resetGrid runs after the bottom row is filled above and before the file's rows are
        // placed.
        resetGrid();
        try {
            InputStream stream = ScreenLayout.gameActivity.getAssets().open("m_gs" + levelOrder[levelIndex]);
            levelDataLength = stream.read(levelBuffer);
            stream.close();
            // Only whole 16-byte blocks are used, so a 123-byte read keeps 112 bytes. Header,
            // cells and star bytes must fall inside them.
            alignedLength = levelDataLength / 16 * 16;

            // The aligned bytes are copied into NA.inputBuffer, its length is set at
            // NA.lengthIndex, NA.n2() is called, and the bytes read back from NA.outputBuffer
            // replace the level data parsed below.
            for (int i = 0; i < alignedLength; i++) {
                NA.inputBuffer.put(i, levelBuffer[i]);
            }

            NA.params.put(NA.lengthIndex, alignedLength);
            NA.n2();

            for (int i = 0; i < alignedLength; i++) {
                levelBuffer[i] = NA.outputBuffer.get(i);
            }

            // the first two bytes give the grid size, cells start at byte 3,
            // followed by the two- and three-star scores in thousands
            levelRowCount = levelBuffer[0];
            levelRowLength = levelBuffer[1];
            // The bounds keep every index inside levelBuffer: at most 14 * 12 + 3 = 171 for the
            // two-star byte and 172 for the three-star byte, well under 500.
            if (levelRowCount > 0 && levelRowCount <= 14 && levelRowLength > 0 && levelRowLength <= 12) {
                // Cells fill levelRowCount * levelRowLength bytes from byte 3, so the two star
                // scores follow directly. With 10 and 11 they sit at bytes 113 and 114, e.g. 5 and 8
                // give 5000 and 8000.
                int scoreOffset = levelRowCount * levelRowLength + 3;
                twoStarScore = levelBuffer[scoreOffset] * 1000;
                threeStarScore = levelBuffer[scoreOffset + 1] * 1000;
                bottomRow = BubbleGame.ringSize - 1;
                // The level occupies the top levelRowCount rows of the ring, ending at ringSize -
                // 1.
                topRow = bottomRow - levelRowCount + 1;
                int position = 3;

                // The file lists rows from bottomRow up to topRow. Each row always takes levelRowLength
                // bytes, because position advances even when col is past rowLength(row) and that
                // byte is skipped.
                for (int row = bottomRow; row >= topRow; row--) {
                    for (int col = 1; col <= levelRowLength; col++) {
                        if (col <= rowLength(row)) {
                            // low five bits: bubble type (31 = empty), high three bits: kind
                            int data = levelBuffer[position] & 0xFF;
                            int type = data & 0x1F;
                            if (type != 31) {
                                int mappedType = mapBubbleType(type);
                                grid[row][col].setColor(mappedType);
                                // The kind comes from the top three bits, 0 to 7. drawRows draws
                                // kind 7 from the plain ScreenLayout.bubbleBitmaps.
                                grid[row][col].setPower((byte) (data >> 5));
                                grid[row][col].setActive(true);
                            } else {
                                grid[row][col].clear();
                            }
                        }
                        position++;
                    }
                }
            } else {
                ok = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Sets dropping2, which lets moveRows run the entry drop once startDelay has passed.
     */
    public void startDropping() {
        dropping2 = true;
    }

    /**
     * With shotLimit 9, shots 8 and 9 turn on the bar's warning. The 10th shot clears it, zeroes
     * the counter and slides the ceiling down one spacing, so the bar then shows 0.
     */
    public void countShot() {
        if (ScreenLayout.playState == 1) {
            shotCounter++;
            if (shotCounter >= shotLimit - 1) {
                bonusBar.setWarning(true);
            }
            if (shotCounter > shotLimit) {
                bonusBar.setWarning(false);
                shotCounter = 0;
                startSlide();
            }
            bonusBar.setValue(shotCounter);
        }
    }

    /**
     * moveRows moves the ceiling down one spacing at slideSpeed, unless the drop timer is running.
     */
    public void startSlide() {
        SoundManager.playSound(SoundManager.ceilDownSound);
        sliding = true;
        slideRemaining = ScreenLayout.bubbleSpacing;
    }

    /**
     * Type-10 cells do not count, so a board holding only those is cleared. The break leaves only
     * the inner loop; later rows are still scanned without changing the result.
     */
    public boolean isBoardCleared() {
        boolean cleared = true;

        for (int row = topRow; row <= bottomRow; row++) {
            for (int col = 1; col <= rowLength(row); col++) {
                Bubble2 cell = grid[row][col];
                if (cell.active && cell.color != 10) {
                    cleared = false;
                    break;
                }
            }
        }

        return cleared;
    }

    /**
     * Scratch arrays for pickNextBubbleType, sized to colorCount and reused on every call.
     */
    boolean[] seenTypes = new boolean[ScreenLayout.colorCount];
    int[] typeList = new int[ScreenLayout.colorCount];
    int availableCount;
    /**
     * Deals only colours still on the board, never type 10. An empty board, or one with only type
     * 10, gives type 0. Every active cell.color must be below ScreenLayout.colorCount.
     */
    public int pickNextBubbleType() {
        int chosen = 0;

        for (int i = 0; i < ScreenLayout.colorCount; i++) {
            seenTypes[i] = false;
        }

        for (int row = topRow; row <= bottomRow; row++) {
            int len = rowLength(row);
            for (int col = 1; col <= len; col++) {
                Bubble2 cell = grid[row][col];
                if (cell.active && !seenTypes[cell.color]) {
                    seenTypes[cell.color] = true;
                }
            }
        }

        availableCount = 0;
        for (int i = 0; i < ScreenLayout.colorCount; i++) {
            if (seenTypes[i] && i != 10) {
                typeList[availableCount] = i;
                availableCount++;
            }
        }

        if (availableCount > 0) {
            // Picks one present colour at random. With colours 2 and 5 on the board and randomInt
            // 7, 7 % 2 = 1 gives 5.
            chosen = typeList[BitmapUtils.randomInt() % availableCount];
        }

        return chosen;
    }

    /**
     * Starts the loss sequence at topRow with the share overlay transparent. It also calls
     * SoundManager.playLooping(-1).
     */
    void resetResult() {
        bonusBar.reset();
        resultActive = true;
        resultPhase = 0;
        currentRow = topRow;
        overlayAlpha = 0;
        resultStep = 0;
        onReset2();
        SoundManager.playLooping(-1);
    }

    /**
     * Draws the cannon bar, then rows from bottomRow back to topRow through previousIndex. While
     * flashing, the walk stops at the first danger row, so that row and the rows after it blink.
     * Rows at or above bottomBarHeight are skipped.
     */
    @Override
    public void drawRows(Canvas canvas) {
        int[] offsets;
        canvas.drawBitmap(ScreenLayout.cannonBitmap, 0.0F, scrollY - ScreenLayout.cannonHalfHeight, paint2);
        int row = bottomRow;

        while (nextIndex(row) != topRow
                && (!isRowDanger(row) || !flashing)) {
            offsets = isOddRow(row) ? oddRowX : evenRowX;
            int y = rowY[row];
            if (y > ScreenLayout.bottomBarHeight) {
                int len = rowLength(row);
                for (int col = 1; col <= len; col++) {
                    Bubble2 cell = grid[row][col];
                    if (cell.active) {
                        if (!cell.special) {
                            if (cell.power == 7) {
                                canvas.drawBitmap(ScreenLayout.bubbleBitmaps[cell.color], offsets[col] - ScreenLayout.bubbleHalfWidth, y - ScreenLayout.bubbleHalfHeight, null);
                            } else {
                                cell.draw(canvas, offsets[col], y);
                            }
                        } else {
                            // Special cells shake: updateShake produces offsetX and offsetY, which
                            // are added to the drawn position.
                            cell.updateShake();
                            int dx = cell.offsetX;
                            int dy = cell.offsetY;
                            if (cell.power == 7) {
                                canvas.drawBitmap(ScreenLayout.bubbleBitmaps[cell.color], dx + (offsets[col] - ScreenLayout.bubbleHalfWidth), dy + (y - ScreenLayout.bubbleHalfHeight), null);
                            } else {
                                cell.draw(canvas, offsets[col] + dx, y + dy);
                            }
                        }
                    }
                }
            }

            row = previousIndex(row);
        }
    }

    /**
     * Empty hook. onLevelWon passes true and onDropTimeout passes false.
     */
    public void onStart(boolean fresh) {
    }

    /**
     * Breadth-first fill from a cell, queueing row, col pairs and listing each reached cell in
     * removeList. It returns true only when the group is detached. It returns false if the start
     * was already settled, or if the fill touches a stateDone cell, fillStartIndex or ringSize - 1
     * before the sweep reaches bottomRow.
     */
    public boolean floodFill(int startRow, int startCol) {
        removeCount = 0;
        if (visitState[startRow][startCol] == stateDone
                || visitState[startRow][startCol] == stateRemoved) {
            return false;
        } else {
            clearQueue();
            pushQueue(startRow);
            pushQueue(startCol);
            removeList[removeCount++] = startRow;
            removeList[removeCount++] = startCol;
            visitState[startRow][startCol] = stateFloating;

            // Until currentRow reaches bottomRow, a fill starting on bottomRow counts as attached
            // and returns false.
            if (startRow != bottomRow || currentRow == bottomRow) {
                while (!queueEmpty()) {
                    int row = pollQueue();
                    int col = pollQueue();
                    // Neighbour columns depend on row parity, because odd and even rows are offset
                    // in the hex layout.
                    int[] rowOffsets = row % 2 == 0 ? neighbourDyEven : neighbourDyOdd;

                    for (int n = 0; n < neighbourCount; n++) {
                        int checkRow = neighbourDx[n] + row;
                        int checkCol = rowOffsets[n] + col;
                        // Inactive cells and cells in stateMatched are passed over. Only
                        // stateEmpty and stateEdge cells are queued, so each cell enters the queue
                        // at most once.
                        if (checkRow >= 0 && checkRow < ringSize
                                && grid[checkRow][checkCol].active
                                && visitState[checkRow][checkCol] != stateMatched) {
                            if ((checkRow != fillStartIndex || currentRow == bottomRow)
                                    && visitState[checkRow][checkCol] != stateDone
                                    && (checkRow != BubbleGame.ringSize - 1 || currentRow == bottomRow)) {
                                if (visitState[checkRow][checkCol] == stateEmpty
                                        || visitState[checkRow][checkCol] == stateEdge) {
                                    removeList[removeCount++] = checkRow;
                                    removeList[removeCount++] = checkCol;
                                    pushQueue(checkRow);
                                    pushQueue(checkCol);
                                    visitState[checkRow][checkCol] = stateFloating;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                }

                return true;
            }

            return false;
        }
    }

    /**
     * After the menu closes, menuEvent 6 opens screen 1 and 9 opens screen 0.
     */
    @Override
    public void closeMenu() {
        super.closeMenu();
        switch (menuEvent) {
            case 6:
                ScreenLayout.gameActivity.showScreen(1);
                break;
            case 9:
                ScreenLayout.gameActivity.showScreen(0);
                break;
        }

    }

    /**
     * Draw order runs from back to front: board, effects and overlays, then aim, HUD and the
     * sequence overlays. The aim path is hidden while either sequence runs.
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        drawBackground(canvas);
        drawRows(canvas);
        drawSparks(canvas);
        drawOverlayImage(canvas);
        drawResultOverlay(canvas);
        drawPopups(canvas);
        drawAims(canvas);
        if (!introActive && !resultActive) {
            drawAimPath(canvas);
        }
        drawGuide(canvas);
        drawTop(canvas);
        drawPowers(canvas);
        scoreView.draw(canvas, score);
        if (hasBestScore) {
            canvas.drawBitmap(bestScoreBitmap, bestScoreX, bestScoreY, null);
            bestScoreView.draw(canvas);
        }
        if (ScreenLayout.playState == 4) {
            if (resultActive) {
                drawResultOverlay(canvas);
            }
            if (introActive) {
                drawIntroOverlay(canvas);
            }
        }
        drawOverlays(canvas);
    }

    /**
     * Acts on menuEvent as the menu hides: 1 replays the level, 2 opens screen 1, 3 and 4 start
     * the next level.
     */
    @Override
    public void hideAll() {
        super.hideAll();
        switch (menuEvent) {
            case 1:
                restartLevel();
                break;
            case 2:
                ScreenLayout.gameActivity.showScreen(1);
                break;
            case 3:
                levelIndex++;
                // Past ScreenLayout.levelCount levels play wraps back to index 0. Case 4 also stores
                // the new index as progress.
                if (levelIndex < ScreenLayout.levelCount) {
                    restartLevel();
                } else {
                    levelIndex = 0;
                    restartLevel();
                }
                break;
            case 4:
                levelIndex++;
                if (levelIndex < ScreenLayout.levelCount) {
                    BitmapUtils.setLevelProgress(levelIndex);
                    restartLevel();
                } else {
                    levelIndex = 0;
                    restartLevel();
                }
                break;
        }

    }

    /**
     * Event 0 opens the menu at once. Any other event is stored in menuEvent first, so hideAll and
     * closeMenu act on it later.
     */
    @Override
    public void onEvent(int event) {
        if (event == 0) {
            openMenuInstantly();
        } else {
            menuEvent = event;
            // hideAll and closeMenu switch on the same stored menuEvent. When ScreenLayout.isMenuShown
            // is false, events 1 to 4 here only call reset().
            if (ScreenLayout.isMenuShown) {
                switch (menuEvent) {
                    case 5:
                        hide();
                        break;
                    case 6:
                        ScreenLayout.gameActivity.showScreen(1);
                        break;
                    case 7:
                        toggleSound();
                        break;
                    case 9:
                        ScreenLayout.gameActivity.showScreen(0);
                        ScreenLayout.boardFrozen = false;
                        break;
                    case 10:
                        ScreenLayout.openMarketPage();
                        break;
                }
            } else {
                switch (event) {
                    case 1:
                        reset();
                        break;
                    case 2:
                        reset();
                        break;
                    case 3:
                        reset();
                        break;
                    case 4:
                        reset();
                        break;
                }
            }

        }
    }

    /**
     * bannerBitmap is drawn at rowSpacing and colSpacing, which initGame set to centre it on the
     * left shooter.
     */
    @Override
    public void drawTop(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.titleBitmap, 0.0F, 0.0F, null);
        canvas.drawBitmap(ScreenLayout.frameBitmap, 0.0F, ScreenLayout.bottomBarHeight, null);
        canvas.drawBitmap(ScreenLayout.bannerBitmap, rowSpacing, colSpacing, null);
    }

    /**
     * The stored alpha also drives paint2, so the cannon bar fades with it.
     */
    public void setFadeAlpha(int alpha) {
        fadeAlpha2 = alpha;
        paint2.setAlpha(fadeAlpha2);
    }

    @Override
    public void drawOverlays(Canvas canvas) {
        sprites[0].draw(canvas);
        if (introActive || resultActive) {
            for (int i = 7; i < sprites.length; i++) {
                sprites[i].draw(canvas);
            }
        }

        draw(canvas);
    }

    /**
     * Draws the share button at overlayAlpha, only in result phases 2 to 4.
     */
    void drawResultOverlay(Canvas canvas) {
        if (!resultActive) {
            return;
        } else {
            switch (resultPhase) {
                case 2:
                case 3:
                case 4:
                    paint.setAlpha(overlayAlpha);
                    canvas.drawBitmap(ScreenLayout.shareButtonBitmap, ScreenLayout.shareButtonX, ScreenLayout.shareButtonY, paint);
                    drawOverlays(canvas);
                    break;
            }
        }
    }

    /**
     * In intro phases 2 to 6 this draws the panel, the arrow bitmap and score digits, three empty
     * star slots, and then shownStars filled stars over them.
     */
    void drawIntroOverlay(Canvas canvas) {
        if (!introActive) {
            return;
        } else {
            switch (introPhase) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    overlayPaint.setAlpha(introAlpha);
                    canvas.drawBitmap(ScreenLayout.soundButtonBitmap, ScreenLayout.soundButtonX, ScreenLayout.soundButtonY, overlayPaint);
                    bannerPaint.setAlpha(bannerAlpha);
                    canvas.drawBitmap(starBitmap, ScreenLayout.panelX, ScreenLayout.panelBaseY, bannerPaint);
                    DigitLayout.drawDigits(canvas, scoreDigits, bubbleBitmaps, scoreDigitX, bannerPaint, ScreenLayout.panelY, scoreDigitCount);

                    int i;
                    for (i = 0; i < 3; i++) {
                        canvas.drawBitmap(ScreenLayout.buttonBitmaps[0], ScreenLayout.buttonXs[i], ScreenLayout.aboveArrowY, bannerPaint);
                    }

                    for (i = 0; i < shownStars; i++) {
                        canvas.drawBitmap(ScreenLayout.buttonBitmaps[1], ScreenLayout.buttonXs[i], ScreenLayout.aboveArrowY, bannerPaint);
                    }

                    drawOverlays(canvas);
                    break;
            }
        }
    }

    /**
     * One-time setup. It must run before restart, because restart calls setFadeAlpha on paint2,
     * which is created here.
     */
    @Override
    public void initGame() {
        super.initGame();
        setLevel(11);
        loadCursor();
        bestScoreBitmap = ScreenLayout.loadKScaledBitmap(R.drawable.best_bg);
        bestScoreX = ScreenLayout.centerOnScreenX(bestScoreBitmap);
        bestScoreY = ScreenLayout.bottomBarHeight;
        bestScoreView.loadDigits(R.drawable.best_number);
        int numberY = bestScoreY + ScreenLayout.scaleUnit(0.05F);
        bestScoreView.setPosition(ScreenLayout.screenWidth / 2, numberY, 2);
        // The three power buttons are collected in a fixed order, 0 to 2.
        powerButtons = new PowerButton[3];
        powerButtons[0] = powerA;
        powerButtons[1] = powerB;
        powerButtons[2] = powerC;
        bonusBar.setEnabled(false);
        shotLimit = 9;
        bonusBar.setMax(shotLimit);
        rowSpacing = ScreenLayout.leftShooterX - ScreenLayout.bannerBitmap.getWidth() / 2;
        colSpacing = ScreenLayout.shooterY - ScreenLayout.bannerBitmap.getHeight() / 2;
        paint2 = new Paint();
        savedLevel = BitmapUtils.getLevelProgress();
    }

    @Override
    public void newGame() {
        restartLevel();
    }

    @Override
    public void onReset() {
        super.onReset();
        powerA.reset();
        powerB.reset();
        powerC.reset();
        bonusBar.reset();
    }

    /**
     * Reloads the level. On success it lays out the board, starts the entry drop in playState 1
     * and refreshes the best score. The later resets run even when loading fails.
     */
    @Override
    public void restart() {
        super.restart();
        if (loadLevel()) {
            computeLayout();
            resultActive = false;
            introActive = false;
            resetRowY();
            layoutSprites();
            startDropping();
            ScreenLayout.playState = 1;
            resultStep = 0;
            onReset2();
            setFadeAlpha(255);
            shotCounter = 0;
            updateBestScore();
        } else {
            ScreenLayout.gameActivity.showScreen(1);
        }
        showOverlay = true;
        resultStep = 0;
        onReset2();
        frameSprite.setVisible(false);
        bonusBar.reset();
        // startDelay holds back the entry drop in moveRows: 1.0 s when an interstitial is allowed
        // and requested, otherwise 0.5 s.
        if (AdManager.isInterstitialAllowed(300)) {
            startDelay = 1.0F;
            AdManager.sendAdMessage();
        } else {
            startDelay = 0.5F;
        }
    }

    /**
     * Applies the row movements in whole pixels and carries the fractions. While the drop timer
     * runs, ceiling slides wait, and popTimer toggles flashing every fadeTime.
     */
    @Override
    public void moveRows() {
        if (!dropping) {
            if (sliding) {
                slideAccum += ScreenLayout.timeStep * slideSpeed;
                if ((int) slideAccum > 0) {
                    // The last step is cut to what remains. At 600 px/s and 1/60 s frames, a 64 px
                    // slide moves 10 px six times and then 4.
                    if (slideAccum >= slideRemaining) {
                        slideAccum = slideRemaining;
                        sliding = false;
                    }
                    slideRemaining -= (int) slideAccum;
                    shiftRows((int) slideAccum);
                    scrollY += (int) slideAccum;
                    slideAccum -= (int) slideAccum;
                }
            }
        } else {
            popTimer += ScreenLayout.timeStep;
            if (popTimer >= fadeTime) {
                flashing = !flashing;
                popTimer = 0.0F;
            }
        }

        // Lifts the rows and scrollY together by the whole-pixel part of slideBackAccum, and stops
        // after exactly one spacing.
        if (slidingBack) {
            slideBackAccum += ScreenLayout.timeStep * slideBackSpeed;
            if ((int) slideBackAccum > 0) {
                if (slideBackAccum >= slideBackRemaining) {
                    slideBackAccum = slideBackRemaining;
                    slidingBack = false;
                }
                slideBackRemaining -= (int) slideBackAccum;
                shiftRows(-(int) slideBackAccum);
                scrollY += -(int) slideBackAccum;
                slideBackAccum -= (int) slideBackAccum;
            }
        }

        if (dropping2) {
            // Waits startDelay seconds (1.0 after an interstitial, otherwise 0.5) before the
            // board drops in at dropSpeed. The final step is cut so scrollY stops exactly at
            // targetScroll.
            if (startDelay > 0.0F) {
                startDelay -= ScreenLayout.timeStep;
            } else {
                dropAccum += ScreenLayout.timeStep * dropSpeed;
                if ((int) dropAccum > 0) {
                    if (scrollY + (int) dropAccum >= targetScroll) {
                        dropAccum = targetScroll - scrollY;
                        dropping2 = false;
                    }
                    shiftRows((int) dropAccum);
                    scrollY += (int) dropAccum;
                    dropAccum -= (int) dropAccum;
                }
            }
        }

        // updateDrop runs only in play state, so it stops once a win or loss sets playState to
        // 4.
        if (ScreenLayout.playState == 1) {
            updateDrop();
        }

    }
}
