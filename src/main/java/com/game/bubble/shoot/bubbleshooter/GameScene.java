/*
 * Runs one game mode on top of BubbleGame. Each frame, updateFrame advances the clock, scrolls the
 * rows and moves shots in sub-steps. Shots land in the grid, tryMatchAlt flood-fills same-coloured
 * neighbours, and settleShot turns the matches into burst popups. restart fills twenty rows at the
 * top of the ring of rows, resets the clock and timers, and leaves playState at 0 until the first
 * aim. The level counts as cleared when ring row ringSize - 1 empties; that starts a fade which
 * ends by showing screen 3. State shared across methods includes the static ScreenLayout.playState
 * and boardFrozen, the static elapsedTime, and the match, edge and drop lists that tryMatchAlt
 * fills and settleShot consumes and zeroes.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;
import android.graphics.Paint;

public class GameScene extends BubbleGame {

    ScoreBadge shooter;
    TimerDisplay scoreBoard;

    /**
     * Seconds over which slideRows moves the shooter from homeX to slideTargetX, after its
     * three-second wait.
     */
    static float slideDuration = 2.0F;
    /**
     * Scales timeStep into fade units per frame; with a step of 0.02, (int)(0.02 * 200) = 4 units,
     * so the 500-unit fade lasts 125 frames.
     */
    static int fadeSpeed = 200;
    static Paint fadePaint = new Paint();
    /**
     * Scroll speeds for updateDrop2, in pixels per second: the fast one moves rows up, the slow
     * one moves them down.
     */
    static float dropSpeedFast = 600.0F;
    static float dropSpeedSlow = 200.0F;

    int shooterX;
    int shooterY;
    int homeX;
    int homeY;
    int slideTargetX;
    int restY;

    boolean sliding;
    boolean falling;
    float slideElapsed;
    float fallElapsed;
    boolean levelCleared;
    boolean speedBoost;
    /**
     * Play time in seconds; scoreBoard shows it truncated to int, and being static it is shared by
     * every instance.
     */
    public static double elapsedTime;
    double scoreAccumulator;

    /**
     * onShotAdded gives a new bubble power 4 only when randomInt(dropCounter) returns 0, so larger
     * values make that rarer; restart sets it to 50 to 100.
     */
    int dropCounter;
    boolean fadingOut;
    static float fadeTimer;
    int boardBottom;
    /**
     * Both carry fractional pixels from frame to frame, so slow speeds still move the rows; each
     * is zeroed when a scroll reaches its limit.
     */
    float dropRemainder;
    float dropRemainderSlow;

    /**
     * Holds the colours that pickNextColor collects from up to seven rows, so those rows must
     * together hold no more than 84 active cells.
     */
    int[] recentColors = new int[84];

    boolean guideHidden;

    boolean[] hitFlags = new boolean[guideMarginX];
    int[] hitCounts = new int[guideMarginX];

    public GameScene() {
        this.shooter = new ScoreBadge();
        this.scoreBoard = new TimerDisplay();
    }

    @Override
    public void updateShots() {
        // Each shot's motion for this frame, timeStep * velocity, is probed at 16 evenly spaced
        // points so a fast shot cannot pass over a bubble between frames.
        for (int t = 0; t < this.shots.size(); t++) {
            Bubble shot = (Bubble) shots.get(t);
            float startX = shot.posX;
            float startY = shot.posY;
            float velX = shot.velX;
            float velY = shot.velY;
            float afx = ScreenLayout.timeStep * velX;
            float afy = ScreenLayout.timeStep * velY;
            int hit = 0;
            for (int i = 0; i < 16; i++) {
                float px = startX + i * afx / 16.0F;
                float py = startY + i * afy / 16.0F;
                // Only the probe is mirrored at the side walls, for example rightBound + 5 becomes
                // rightBound - 5; the shot's own position changes only in advance.
                if (px > ScreenLayout.rightBound) px = 2 * ScreenLayout.rightBound - px;
                else if (px < ScreenLayout.leftBound) px = 2 * ScreenLayout.leftBound - px;

                // Landing is tested only while playState is 1. Otherwise the shot keeps flying
                // until it passes y -100.
                if (ScreenLayout.playState == 1) {
                    boolean ceiling = false;
                    // rowY[bottomRow] is the smallest row y, because resetRowY stacks rows upward
                    // from topRow. A probe more than half a spacing above it counts as touching
                    // the ceiling and is pulled onto that row so it maps to a cell there.
                    if (py < rowY[bottomRow] - ScreenLayout.bubbleSpacing / 2) {
                        ceiling = true;
                        py = rowY[bottomRow];
                    }
                    mapTouchToCell(px, py, tmpPoint);
                    int cellX = tmpPoint.x;
                    int cellY = tmpPoint.y;
                    shot.setGridCell(cellX, cellY);
                    if (this.isHit(px, py) || ceiling) {
                        SoundManager.playSound(SoundManager.gemLandSound);
                        int fi;
                        int fj;
                        // When the mapped cell is taken, the last different cell the shot passed
                        // is used instead, and the mapped cell only if either index is -1.
                        if (this.grid[cellX][cellY].active) {
                            fi = shot.prevGridX;
                            fj = shot.prevGridY;
                            if (fi == -1 || fj == -1) {
                                fi = cellX;
                                fj = cellY;
                            }
                        } else {
                            fi = cellX;
                            fj = cellY;
                        }
                        // If the landing row comes just before topRow in the ring, pushTopRow runs
                        // first and the ball is stored in the new topRow instead.
                        if (this.nextIndex(fi) == this.topRow) {
                            this.pushTopRow();
                            fi = this.topRow;
                        }
                        // The ball's state is copied into the cell before activation, because
                        // tryMatchAlt reads the colour from the grid cell.
                        Bubble.applyBallState(shot, this.grid[fi][fj]);
                        this.grid[fi][fj].setActive(true);
                        // settleShot clears the matched and dropped cells before skipEmptyDown and
                        // isBoardEmpty look at the grid.
                        if (this.tryMatchAlt(fi, fj)) {
                            this.settleShot();
                            this.advanceCombo();
                            this.skipEmptyDown();
                            // Setting playState to 4 stops both the clock and further landing
                            // tests.
                            if (this.isBoardEmpty()) {
                                this.levelCleared = true;
                                ScreenLayout.playState = 4;
                                this.startLevelClear();
                            }
                        } else {
                            this.resetCombo();
                        }
                        hit = 1;
                        this.updateRowCount();
                        break;
                    }
                }
            }
            // Decrementing t after removal keeps the next shot, which slides into index t, from
            // being skipped.
            if (hit == 1) {
                shot.deactivate();
                this.shots.remove(shot);
                shotPool.release(shot);
                t--;
            } else {
                float prevX = shot.posX;
                float prevY = shot.posY;
                float prevVx = shot.velX;
                float prevVy = shot.velY;
                shot.advance();
                // With power D, each frame adds three flyers at 0, 1/3 and 2/3 of the shot's
                // motion, moving at 1/35 of its previous velocity. A flyer past gridLeft or
                // gridRight is mirrored and its x velocity flipped.
                if (this.hasPowerD) {
                    for (int ghostIdx = 0; ghostIdx < 3; ghostIdx++) {
                        BubbleGrid ghost = (BubbleGrid) flyerPool.acquire();
                        float gx = prevX + ghostIdx * (shot.posX - prevX) / 3;
                        float gy = prevY + ghostIdx * (shot.posY - prevY) / 3;
                        float gvx = prevVx / 35.0F;
                        float gvy = prevVy / 35.0F;
                        if (gx > ScreenLayout.gridRight) {
                            gx = 2 * ScreenLayout.gridRight - gx;
                            gvx = -gvx;
                        } else if (gx < ScreenLayout.gridLeft) {
                            gx = 2 * ScreenLayout.gridLeft - gx;
                            gvx = -gvx;
                        }
                        ghost.setPosition(gx, gy);
                        ghost.setMotion(shot.type, gvx, gvy);
                        this.flyers.add(ghost);
                    }
                }
                if (ScreenLayout.playState != 1 && shot.posY < -100.0F) {
                    shot.deactivate();
                    shots.remove(shot);
                    shotPool.release(shot);
                    t--;
                }
            }
        }
    }

    @Override
    public void settleShot() {
        SoundManager.playSound(SoundManager.gemBreakSound);
        EffectGroup cluster = (EffectGroup) popupPool.acquire();
        cluster.reset();
        this.popups.add(cluster);
        // Both lists hold row, column pairs, so counts are in ints: a matchCount of 6 means three
        // bubbles.
        for (int u = 0; u < matchCount; u += 2) {
            int row = matchList[u];
            int col = matchList[u + 1];
            Bubble2 gb = this.grid[row][col];
            int px;
            if (this.isOddRow(row)) {
                px = this.oddRowX[col];
            } else {
                px = this.evenRowX[col];
            }
            int py = rowY[row];
            cluster.addBurst(gb.color, px, py);
            // Each matched cell whose power is not 7 fires triggerPower; dropped cells below only
            // get a dot popup for their power.
            if (gb.power != 7) {
                this.triggerPower(gb.power);
            }
            if (gb.special) {
                SoundManager.playSound(SoundManager.bubbleSound);
                this.spawnSparks(gb.color, px, py);
            }
            gb.clear();
        }
        if (this.dropCount > 0) {
            for (int u = 0; u < dropCount; u += 2) {
                int row = this.dropList[u];
                int col = this.dropList[u + 1];
                Bubble2 gb = this.grid[row][col];
                int px;
                if (this.isOddRow(row)) {
                    px = this.oddRowX[col];
                } else {
                    px = this.evenRowX[col];
                }
                int py = rowY[row];
                cluster.addSpark(px, py, gb.color);
                if (gb.power != 7) {
                    cluster.addDot(px, py, gb.power);
                }
                gb.clear();
            }
        }
        // Zeroing the counts leaves the lists empty for the next landing.
        this.matchCount = 0;
        this.dropCount = 0;
    }

    /**
     * Per-frame update. The clock runs only while playState is 1; speed boost counts 90 %, so a
     * step of 0.02 adds 0.018.
     */
    @Override
    public void updateFrame() {
        this.updateDelta();
        if (ScreenLayout.playState == 1) {
            if (this.speedBoost) {
                GameScene.elapsedTime += 0.9 * ScreenLayout.timeStep;
            } else {
                GameScene.elapsedTime += ScreenLayout.timeStep;
            }
        }
        // The display is refreshed every frame, even while the clock is stopped.
        this.scoreBoard.setTime((int) GameScene.elapsedTime);
        this.update();
        // With boardFrozen set, the clock still advances but nothing on the board moves or fires.
        if (ScreenLayout.boardFrozen)
            return;
        // Rows are scrolled before shots move, so landing tests use this frame's row y values.
        this.moveRows();
        this.updatePowers();
        this.updatePopups();
        this.updateShots();
        this.updateFlyers();
        this.updateGuide();
        this.stepAim();
        // The gameOver flag is consumed here once the next bubble is in the launcher. It gives the
        // bottom shot power 4 once and is then cleared.
        if (this.gameOver && this.readyToShoot) {
            this.bottomShot.setFrame(4);
            this.gameOver = false;
        }
        if (this.fadingOut) {
            this.updateFade();
        }
        if (this.sliding) {
            this.slideRows();
        }
        // restart leaves playState at 0. The first accepted aim switches it to 1 before firing.
        // aimAccepted stays set until a shot fires while playState is 1.
        if (this.aimAccepted) {
            if (this.initialized) {
                this.initialized = false;
                ScreenLayout.playState = 1;
            }
            if (ScreenLayout.playState == 1) {
                this.fireShot();
                this.aimAccepted = false;
            }
        }
    }

    @Override
    public void resetRowY() {
        // Rows stack upward from one spacing above boardBottom; for example boardBottom 400 and
        // spacing 20 put topRow at y 380 and the next row at 360.
        int baseY = this.boardBottom - ScreenLayout.bubbleSpacing;
        for (int i = topRow; i <= bottomRow; i++) {
            this.rowY[i] = baseY - (i - topRow) * ScreenLayout.bubbleSpacing;
        }
    }

    @Override
    public void fireShot() {
        // Firing needs a ready bubble, a playState other than 3 and a target at least two spacings
        // down the screen.
        if (ScreenLayout.playState == 3) return;
        if (readyToShoot != true ||  targetY < 2 * ScreenLayout.bubbleSpacing) return;
        // The target is clamped to at least one bubbleSize above the launcher, so the shot always
        // leaves upward.
        if ( targetY > this.launchCenter.y - ScreenLayout.bubbleSize) {
           targetY = this.launchCenter.y - ScreenLayout.bubbleSize;
        }
        Bubble shot = (Bubble) shotPool.acquire();
        shot.setPosition(this.launchCenter.x, this.launchCenter.y);
        int dx =  targetX;
        int dy =  targetY;
        if ( targetY > this.launchCenter.y) {
            dx = 2 * this.launchCenter.x -  targetX;
            dy = 2 * this.launchCenter.y -  targetY;
        }
        // Without power D the velocity is the raw vector from the launcher to the target point;
        // its length is not normalised here.
        if (!this.hasPowerD) {
            int velX = dx - this.launchCenter.x;
            int velY = dy - this.launchCenter.y;
            shot.setVelocity(velX, velY);
        } else {
            shot.launch(dx - this.launchCenter.x, dy - this.launchCenter.y);
        }
        // The bottom bubble's state goes to the flying ball, the top bubble's state moves into the
        // middle slot, and onShotAdded then gives topShot a fresh colour.
        Bubble.copyBallState(this.bottomShot, shot);
        this.shots.add(shot);
        this.readyToShoot = false;
        Bubble.copyBallState(this.topShot, this.midShot);
        this.aiming = true;
        this.aimStep = 0;
        this.showGuide = false;
        this.onShotAdded(this.topShot);
    }

    @Override
    public void onComboReward() {
        super.onComboReward();
        // gameOver is set in both branches, so updateFrame later also gives bottomShot power 4.
        this.gameOver = true;
        if (this.readyToShoot) {
            this.bottomShot.setFrame(4);
        } else {
            this.gameOver = true;
        }
    }

    @Override
    public void advanceCombo() {
        // The bonus bar tracks the number of consecutive matching landings; initGame sets its
        // maximum to frameCount, 7.
        this.comboCount++;
        this.bonusBar.setValue(this.comboCount);
    }

    @Override
    public void resetCombo() {
        this.comboCount = 0;
        this.bonusBar.setValue(this.comboCount);
    }

    @Override
    public void onShotAdded(Bubble shot) {
        shot.deactivate();
        shot.setType(this.pickNextColor());
        int roll = BitmapUtils.randomInt(this.dropCounter);
        if (roll == 0) {
            shot.setFrame(4);
        }
    }

    @Override
    void loadCursor() {
        super.loadCursor();
        // drawOverlays draws sprites[0], which is frameSprite.
        this.sprites = new SaveManager[]{
            this.frameSprite, this.sprite1, this.sprite2, this.sprite3,
            this.sprite4, this.sprite5, this.sprite6
        };
        ScreenLayout.boardFrozen = false;
    }

    void resetShooter() {
        this.shooterX = this.homeX;
        this.shooterY = this.homeY;
        this.shooter.setPosition(this.shooterX, this.shooterY);
        this.sliding = true;
        this.falling = true;
        this.slideElapsed = 0.0F;
        this.fallElapsed = 0.0F;
    }

    /**
     * For the first three seconds only fallElapsed advances. After that the shooter slides
     * linearly: with homeX 100, slideTargetX 40 and 1.0 s of a 2.0 s slide, dt is 0.5 and shooterX
     * is 100 - 30 = 70. Once the slide ends, sliding is cleared and updateFrame stops calling
     * this; shooterY never changes.
     */
    void slideRows() {
        float dt;
        if (this.falling) {
            this.fallElapsed += ScreenLayout.timeStep;
            if (this.fallElapsed > 3.0F) this.falling = false;
        } else {
            this.slideElapsed += ScreenLayout.timeStep;
            if (this.slideElapsed < this.slideDuration) {
                dt = this.slideElapsed / this.slideDuration;
            } else {
                dt = 1.0F;
                this.sliding = false;
            }
            this.shooterX = this.homeX - (int) (dt * (this.homeX - this.slideTargetX));
            this.shooter.setPosition(this.shooterX, this.shooterY);
        }
    }

    public void updateRowCount() {
        if (!this.levelCleared) {
            // The count is the span from topRow to bottomRow, which is 20 right after restart; it
            // is shown as 0 once the level is cleared.
            int level = bottomRow - topRow + 1;
            this.shooter.setLevel(level);
        } else {
            this.shooter.setLevel(0);
        }
    }

    public void initShooter() {
        this.homeX = ScreenLayout.gridLeft;
        // homeY reads ScreenLayout.shotCount, so computeBoardBottom must run first, as it does in
        // initGame.
        this.homeY = ScreenLayout.shotCount;
        int slideDist;
        if (ScreenLayout.screenWidth != 240) {
            // The shooter slides left by 61% of its bitmap width, or by 62% on a 240-pixel-wide
            // screen.
            slideDist = (int) ((double) this.shooter.getBitmapWidth() * 0.61D);
        } else {
            slideDist = (int) ((double) this.shooter.getBitmapWidth() * 0.62D);
        }
        this.slideTargetX = this.homeX - slideDist;
        this.restY = this.homeY;
        this.shooterX = this.homeX;
        this.shooterY = this.homeY;
        this.shooter.setPosition(this.homeX, this.homeY);
    }

    void computeBoardBottom() {
        this.boardBottom = ScreenLayout.scaleUnit(0.12F) + ScreenLayout.bottomBarHeight;
        // shotCount becomes the resting y for the bottom edge of the lowest row, 8.5 spacings
        // below boardBottom; with a spacing of 20 that is 170 pixels lower.
        ScreenLayout.shotCount = this.boardBottom + (int) (ScreenLayout.bubbleSpacing * 8.5D);
    }

    public void resetBoard() {
        this.restart();
    }

    public void fillRows() {
        for (int row = topRow; row <= bottomRow; row++) {
            int cellCount = this.rowLength(row);
            // Columns are 1-based up to rowLength; colorIndex, which initGame sets to 7, is passed
            // as the limit for the random colour.
            for (int col = 1; col <= cellCount; col++) {
                this.grid[row][col].setColor(BitmapUtils.randomColor(colorIndex));
                this.grid[row][col].setActive(true);
            }
        }
    }

    void startLevelClear() {
        AdManager.noop();
        SoundManager.playSound(SoundManager.winSound);
        this.fadingOut = true;
        this.fadeTimer = 0.0F;
        this.frameSprite.setActive(true);
    }

    void stopFade() {
        this.fadingOut = false;
        this.fadeTimer = 0.0F;
    }

    void updateFade() {
        // The increment is truncated to int before it is added. alpha rises with the timer up to
        // 255 and stays at 255 until 500, when the fade stops and screen 3 is shown.
        this.fadeTimer += ((int) (ScreenLayout.timeStep * this.fadeSpeed));
        if (this.fadeTimer >= 500.0F) {
            this.stopFade();
            this.onReset();
            ScreenLayout.playState = 3;
            ScreenLayout.gameActivity.showScreen(3);
        }
        int alpha = 255;
        if (this.fadeTimer <= 255.0F) alpha = (int) this.fadeTimer;
        this.fadePaint.setAlpha(alpha);
    }

    public boolean isBoardEmpty() {
        boolean empty = true;
        // Only row ringSize - 1 is checked, which restart makes bottomRow.
        int lastRow = ringSize - 1;
        int lastRowLen = rowLength(lastRow);
        for (int col = 1; col <= lastRowLen; col++) {
            if (grid[lastRow][col].active) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    // Scrolls the rows toward their resting position, fast upward and slowly downward.
    void updateDrop2() {
        // rowY[topRow] is the largest row y, so this is the bottom edge of the lowest row,
        // compared with its resting line shotCount.
        int firstRowYVal = rowY[topRow] + ScreenLayout.bubbleHalfHeight;
        if (firstRowYVal == ScreenLayout.shotCount) return;
        int amount;
        if (firstRowYVal > ScreenLayout.shotCount) {
            this.dropRemainder += ScreenLayout.timeStep * this.dropSpeedFast;
            int step = (int) this.dropRemainder;
            if (step <= 0) return;
            amount = step;
            // The step is clamped so the rows stop exactly on shotCount. For example, a remainder
            // of 12.3 gives a step of 12, but a gap of 5 moves only 5 and zeroes both remainders.
            if (step > firstRowYVal - ScreenLayout.shotCount) {
                amount = firstRowYVal - ScreenLayout.shotCount;
                this.dropRemainder = 0.0F;
                this.dropRemainderSlow = 0.0F;
            } else {
                this.dropRemainder -= step;
            }
            this.shiftRows(-amount);
            return;
        }
        // startDelay is a pause in seconds (1.0 or 0.5 from restart) before the downward scroll
        // starts.
        if (this.startDelay > 0.0F) {
            this.startDelay -= ScreenLayout.timeStep;
            return;
        }
        // This is the top edge of the highest row; downward scrolling stops once no space is left
        // between it and boardBottom.
        int lastRowYVal = rowY[bottomRow] - ScreenLayout.bubbleHalfHeight;
        if (lastRowYVal >= this.boardBottom) return;
        this.dropRemainderSlow += ScreenLayout.timeStep * this.dropSpeedSlow;
        amount = (int) this.dropRemainderSlow;
        // The slow step is limited both by the space above the rows and by how far the lowest row
        // may still move before reaching shotCount.
        int gap = this.boardBottom - lastRowYVal;
        int topGap = ScreenLayout.shotCount - firstRowYVal;
        if (gap > topGap) gap = topGap;
        if (amount > 0) {
            if (amount > gap) {
                amount = gap;
                this.dropRemainderSlow = 0.0F;
                this.dropRemainder = 0.0F;
            } else {
                this.dropRemainderSlow -= amount;
            }
        }
        this.shiftRows(amount);
    }

    public int pickNextColor() {
        // Only topRow through topRow + 6, capped at bottomRow, are scanned, which are the seven
        // lowest rows on screen. Colours are weighted by how often they occur: with three red and
        // one blue cell, red is picked 3 times in 4. The method returns 0 when none of those cells
        // is active.
        int startRow = topRow + 6;
        int endRow = startRow > bottomRow ? bottomRow : startRow;
        int count = 0;
        for (int row = topRow; row <= endRow; row++) {
            int cellCount = this.rowLength(row);
            for (int col = 1; col <= cellCount; col++) {
                Bubble2 gb = this.grid[row][col];
                if (gb.active) {
                    this.recentColors[count] = gb.color;
                    count++;
                }
            }
        }
        if (count > 0) {
            return this.recentColors[BitmapUtils.randomInt(count)];
        }
        return 0;
    }

    @Override
    public void drawRows(Canvas canvas) {
        // Rows are walked from bottomRow back to topRow through previousIndex. The walk ends after
        // topRow, or early at the first danger row while flashing is set.
        int row = bottomRow;
        while (this.nextIndex(row) != topRow && (!this.isRowDanger(row) || !this.flashing)) {
            int[] offsets;
            if (this.isOddRow(row)) {
                offsets = this.oddRowX;
            } else {
                offsets = this.evenRowX;
            }
            int py = rowY[row];
            // Rows at or above 1.3 times the bottom-bar height are skipped.
            if (py > (int) (ScreenLayout.bottomBarHeight * 1.3D)) {
                int cellCount = this.rowLength(row);
                for (int col = 1; col <= cellCount; col++) {
                    Bubble2 gb = this.grid[row][col];
                    if (gb.active) {
                        // Special cells add their shake offsets. Cells with power 7 are drawn as a
                        // plain bitmap centred on the cell, and all others draw themselves.
                        if (gb.special) {
                            gb.updateShake();
                            int offX = gb.offsetX;
                            int offY = gb.offsetY;
                            if (gb.power == 7) {
                                canvas.drawBitmap(ScreenLayout.bubbleBitmaps[gb.color], offX + offsets[col] - ScreenLayout.bubbleHalfWidth, offY + py - ScreenLayout.bubbleHalfHeight, null);
                            } else {
                                gb.draw(canvas, offX + offsets[col], offY + py);
                            }
                        } else if (gb.power == 7) {
                            canvas.drawBitmap(ScreenLayout.bubbleBitmaps[gb.color], offsets[col] - ScreenLayout.bubbleHalfWidth, py - ScreenLayout.bubbleHalfHeight, null);
                        } else {
                            gb.draw(canvas, offsets[col], py);
                        }
                    }
                }
            }
            row = this.previousIndex(row);
        }
    }

    @Override
    public boolean tryMatchAlt(int srcRow, int srcCol) {
        // A breadth-first search runs over the hex neighbours, with row and column pushed as a
        // pair. Cells of the same colour are queued and recorded as matched; each differently
        // coloured cell is recorded once as an edge.
        int color = grid[srcRow][srcCol].color;
        clearVisited();
        clearQueue();
        pushQueue(srcRow);
        pushQueue(srcCol);
        visitState[srcRow][srcCol] = stateMatched;
        matchCount = 0;
        matchList[matchCount] = srcRow;
        matchList[matchCount + 1] = srcCol;
        matchCount += 2;
        edgeCount = 0;
        while (!this.queueEmpty()) {
            int row = pollQueue();
            int col = pollQueue();
            int[] cellOffsets;
            // Neighbour column offsets depend on row parity, because odd and even rows are shifted
            // against each other.
            if (row % 2 == 0) {
                cellOffsets = neighbourDyEven;
            } else {
                cellOffsets = neighbourDyOdd;
            }
            for (int i = 0; i < neighbourCount; i++) {
                int nr = row + neighbourDx[i];
                int nc = col + cellOffsets[i];
                if (nr >= 0 && nr < ringSize) {
                    Bubble2 gb = this.grid[nr][nc];
                    if (gb.active && this.visitState[nr][nc] == this.stateEmpty) {
                        if (gb.color == color) {
                            this.pushQueue(nr);
                            this.pushQueue(nc);
                            this.matchList[matchCount] = nr;
                            this.matchList[matchCount + 1] = nc;
                            matchCount += 2;
                            this.visitState[nr][nc] = stateMatched;
                        } else {
                            this.visitState[nr][nc] = stateEdge;
                            this.edgeList[edgeCount] = nr;
                            edgeCount++;
                            this.edgeList[edgeCount] = nc;
                            edgeCount++;
                        }
                    }
                }
            }
        }
        // Six ints means at least three bubbles. Each edge cell is then run through floodCheck: if
        // it returns true, its removeList cells are marked removed and added to dropList;
        // otherwise they are marked done.
        if (matchCount >= 6) {
            this.fillStartIndex = this.findFillStart();
            this.dropCount = 0;
            for (int i = 0; i < edgeCount; i += 2) {
                int er = this.edgeList[i];
                int ec = this.edgeList[i + 1];
                if (this.floodCheck(er, ec)) {
                    for (int j = 0; j < removeCount; j += 2) {
                        this.dropList[dropCount] = this.removeList[j];
                        this.dropList[dropCount + 1] = this.removeList[j + 1];
                        dropCount += 2;
                        this.visitState[this.removeList[j]][this.removeList[j + 1]] = this.stateRemoved;
                    }
                } else {
                    for (int j = 0; j < removeCount; j += 2) {
                        this.visitState[this.removeList[j]][this.removeList[j + 1]] = this.stateDone;
                    }
                }
            }
            return true;
        }
        // A shot landing in ring row 0 with no match still returns true, leaving only the shot in
        // matchList, so settleShot pops it alone.
        if (srcRow == 0) {
            matchList[0] = srcRow;
            matchList[1] = srcCol;
            matchCount = 2;
            this.visitState[srcRow][srcCol] = stateMatched;
            return true;
        }
        return false;
    }

    @Override
    public void closeMenu() {
        super.closeMenu();
        // Reads the menuEvent stored by onEvent; event 9 returns to screen 0 when the menu closes.
        switch (menuEvent) {
            case 9:
                ScreenLayout.gameActivity.showScreen(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        this.drawBackground(canvas);
        this.drawRows(canvas);
        this.drawOverlayImage(canvas);
        this.drawPopups(canvas);
        this.drawAims(canvas);
        // The aim path is hidden while guideHidden is set, during the level clear (4), in
        // playState 3 and while the board is frozen.
        if (!this.guideHidden && ScreenLayout.playState != 4 && ScreenLayout.playState != 3 && !ScreenLayout.boardFrozen) {
            this.drawAimPath(canvas);
        }
        this.drawGuide(canvas);
        this.drawFlyers(canvas);
        this.shooter.draw(canvas);
        this.drawTop(canvas);
        this.drawPowers(canvas);
        this.scoreBoard.draw(canvas);
        if (this.fadingOut) {
            this.drawFade(canvas);
        }
        this.drawOverlays(canvas);
    }

    @Override
    public void onEvent(int eventId) {
        // Event 0 opens the menu without recording an event. Every other event is stored in
        // menuEvent so closeMenu can act on it later.
        if (eventId == 0) {
            this.openMenuInstantly();
        } else {
            this.menuEvent = eventId;
            switch (eventId) {
                case 5:
                    this.hide();
                    break;
                case 6:
                    this.hide();
                    this.restart();
                    break;
                case 7:
                    this.toggleSound();
                    break;
                case 8:
                    ScoreScreen.fromGame = true;
                    ScreenLayout.gameActivity.showScreen(3);
                    break;
                case 9:
                    ScreenLayout.gameActivity.showScreen(0);
                    ScreenLayout.boardFrozen = false;
                    break;
                case 10:
                    ScreenLayout.openMarketPage();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void drawTop(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.titleBitmap, 0.0F, 0.0F, null);
        canvas.drawBitmap(ScreenLayout.frameBitmap, 0.0F, ScreenLayout.bottomBarHeight, null);
        // rowSpacing and colSpacing hold the banner's position, which initGame sets so the banner
        // is centred on leftShooterX, shooterY.
        canvas.drawBitmap(ScreenLayout.bannerBitmap, this.rowSpacing, this.colSpacing, null);
    }

    @Override
    public void drawOverlays(Canvas canvas) {
        this.sprites[0].draw(canvas);
        this.draw(canvas);
    }

    void drawFade(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.soundButtonBitmap, ScreenLayout.soundButtonX, ScreenLayout.soundButtonY, this.fadePaint);
    }

    @Override
    public void initGame() {
        super.initGame();
        // computeBoardBottom sets shotCount, which initShooter needs later in this method.
        this.computeBoardBottom();
        this.setLevel(11);
        this.loadCursor();
        this.colorIndex = 7;
        this.powerButtons = new PowerButton[1];
        this.powerButtons[0] = this.powerD;
        this.frameCount = 7;
        this.bonusBar.setVisible(true);
        this.bonusBar.setMax(this.frameCount);
        TimerDisplay.loadResources();
        this.initShooter();
        // Offsets by half the bitmap size to centre the banner on the shooter point.
        this.rowSpacing = ScreenLayout.leftShooterX - ScreenLayout.bannerBitmap.getWidth() / 2;
        this.colSpacing = ScreenLayout.shooterY - ScreenLayout.bannerBitmap.getHeight() / 2;
    }

    @Override
    public void newGame() {
        this.resetBoard();
    }

    @Override
    public void onReset() {
        super.onReset();
        this.powerD.reset();
        this.bonusBar.reset();
    }

    @Override
    public void restart() {
        super.restart();
        this.guideHidden = false;
        this.levelCleared = false;
        this.fadeTimer = 0.0F;
        GameScene.elapsedTime = 0.0D;
        this.scoreAccumulator = 0.0D;
        this.scoreBoard.setTime((int) GameScene.elapsedTime);
        this.fadingOut = false;
        // randomInt(10) adds 0, 10, 20, 20, 30, 30, 30, 40, 40 or 50, so the counter ends between
        // 50 and 100, most often 80.
        this.dropCounter = 50;
        int r = BitmapUtils.randomInt(10);
        switch (r) {
            case 0:
                this.dropCounter += 0;
                break;
            case 1:
                this.dropCounter += 10;
                break;
            case 2:
                this.dropCounter += 20;
                break;
            case 3:
                this.dropCounter += 20;
                break;
            case 4:
                this.dropCounter += 30;
                break;
            case 5:
                this.dropCounter += 30;
                break;
            case 6:
                this.dropCounter += 30;
                break;
            case 7:
                this.dropCounter += 40;
                break;
            case 8:
                this.dropCounter += 40;
                break;
            case 9:
                this.dropCounter += 50;
                break;
            default:
                this.dropCounter += 60;
                break;
        }
        // The grid is reset before the rows are refilled below.
        this.layoutSprites();
        this.resetGrid();
        // Twenty rows are filled. topRow and bottomRow must be set before resetRowY lays out
        // row y and before fillRows reads them.
        bottomRow = ringSize - 1;
        topRow = ringSize - 20;
        this.resetRowY();
        this.fillRows();
        this.showOverlay = true;
        ScreenLayout.playState = 0;
        this.frameSprite.setActive(false);
        this.updateRowCount();
        this.resetShooter();
        this.frameSprite.setActive(false);
        if (AdManager.isInterstitialAllowed(300)) {
            this.startDelay = 1.0F;
            AdManager.sendAdMessage();
        } else {
            this.startDelay = 0.5F;
        }
    }

    @Override
    public void moveRows() {
        // Row scrolling in this mode is done entirely by updateDrop2.
        this.updateDrop2();
    }
}
