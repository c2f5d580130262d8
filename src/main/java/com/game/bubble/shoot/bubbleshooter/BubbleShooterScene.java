/*
 * Runs an endless bubble-shooter round on top of BubbleGame. updateFrame drives each frame: it
 * moves the slide-in and the rising rows, the effects, the flying bubble and the shots.
 * updateDifficulty retunes spawn odds and row flow from play time, hit streak, colorIndex and the
 * top row's position. updateShots sweeps each shot through the grid, lands it and tries a match
 * that feeds the combo bar, while a hit on the flying bubble raises hitStreak instead. restart
 * sets playState 0 and the first accepted aim sets 1, which gates landing, timing and flow. When
 * the drop timer runs out, beginEnding sets playState 4 and updateEnding clears rows, fades an
 * overlay and shows screen 3.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BubbleShooterScene extends BubbleGame {
   /**
    * Up to two active colors from the top row, sampled by pickColors when a drop starts; nextColor
    * reads only the first pickCount entries.
    */
   int[] pickedColors = new int[2];
   /**
    * dropping as it was before updateDrop in this frame's updateShots; paired with nowDropping to
    * find the frame where a drop begins.
    */
   boolean nowDropping;
   boolean wasDropping;
   /**
    * Fractional flow carried between frames; moveRows shifts only its whole part and keeps the
    * rest.
    */
   float flowAccum;
   /**
    * Flying-bubble hits since restart or the last colorIndex rise; it scales the hit popup score
    * and adds a streak bonus to difficulty.
    */
   int hitStreak;
   /**
    * difficulty taken as a percentage of bubbleSpacing, truncated; for example, difficulty 20 with
    * spacing 50 gives 10.
    */
   int scaledDifficulty;
   /**
    * Flow speed fed to shiftRows per second of play; each retune in updateDifficulty keeps it at 1
    * or more.
    */
   int flowRate;
   /**
    * Sum of a per-minute base, a streak bonus, a colorIndex reduction and an offset chosen by the
    * top row's height; rebuilt on each retune.
    */
   int difficulty;
   /**
    * Number of valid entries in pickedColors, 0 to 2.
    */
   int pickCount;
   FlyingBubble flyingBubble;
   static float tickRate;
   static float stepInterval;
   static float stepTimer;
   boolean ending;
   /**
    * Whole second of the last flying-bubble launch, so that a minute mark such as 60 launches
    * once, not on every frame of that second; 0 after restart, so no launch at second 0.
    */
   int lastSecond;
   /**
    * Whole second of the last retune; restart sets -1, so the first frame with elapsed 0 retunes
    * at once.
    */
   int lastLevelTick;
   /**
    * Alpha of the ending overlay, stepTimer times fadeScale, capped at 255 for drawing.
    */
   int fadeAlpha;
   /**
    * 0 while the ending clears rows, 1 while the overlay fades in.
    */
   int fadePhase;
   static int fadeScale;
   /**
    * With fadeScale 100 the ending finishes once stepTimer in phase 1 passes 4.66 s, since 4.67 *
    * 100 exceeds 466.
    */
   static int fadeLimit;
   boolean slidingIn;
   float slideAccum;
   /**
    * Distance still to slide in; shiftRows consumes it in whole units.
    */
   int slideRemaining;
   /**
    * Shots left in the current bonus run; counted down on each non-bonus shot.
    */
   int bonusTimer;
   /**
    * Length added to bonusTimer by each bonus shot; re-rolled by randomCadence when a run ends.
    */
   int bonusStep;
   boolean bonusActive;
   /**
    * Chosen with 1 in 6 odds at restart; selects the lower difficulty values and tests the top row
    * 10 px higher.
    */
   boolean alternate;
   /**
    * Seconds of play in playState 1; drives launches and retunes.
    */
   float elapsed;
   /**
    * Set to opaque red in initGame.
    */
   Paint tintPaint;

   @Override
   public void updateShots() {
      // Per-frame shot movement, called from updateFrame. A shot leaves the list when it lands, hits
      // the flying bubble, or goes more than 100 px above the top.
      for (int i = 0; i < shots.size(); i++) {
         Bubble shot = (Bubble) shots.get(i);
         float bubbleX = shot.posX;
         float bubbleY = shot.posY;
         float velX = shot.velX;
         float velY = shot.velY;
         // Velocity becomes this frame's displacement.
         velX *= ScreenLayout.timeStep;
         velY *= ScreenLayout.timeStep;
         boolean bubbleRemoved = false;

         // Sweep the shot's movement for this frame in 16 sub-steps
         for (int stepIndex = 0; stepIndex < 16; stepIndex++) {
            // Sub-step k tests the point k/16 of the way along; only 0 to 15/16 is tested, and the
            // end point is tested as sub-step 0 of the next frame after advance.
            float testX = velX * (float) stepIndex / 16.0F + bubbleX;
            float testY = bubbleY + velY * (float) stepIndex / 16.0F;
            // A point past a side wall is mirrored back; with rightBound 460, testX 470 becomes
            // 450.
            if (testX > ScreenLayout.rightBound) {
               testX = ScreenLayout.rightBound + ScreenLayout.rightBound - testX;
            } else if (testX < ScreenLayout.leftBound) {
               testX = ScreenLayout.leftBound + ScreenLayout.leftBound - testX;
            }

            // mapTouchToCell writes the row into tmpPoint.x and the column into tmpPoint.y for the
            // sampled point.
            this.mapTouchToCell(testX, testY, tmpPoint);
            int cellRow = tmpPoint.x;
            int cellCol = tmpPoint.y;
            shot.setGridCell(cellRow, cellCol);
            // A flying-bubble hit consumes the shot without landing it in the grid.
            if (FlyingBubble.active && this.tryFlyingHit((int) testX, (int) testY, shot, false)) {
               bubbleRemoved = true;
               break;
            }

            // Landing is only tested while playState is 1, the state set when the first aim is
            // accepted.
            if (ScreenLayout.playState == 1 && this.isHit(testX, testY)) {
               SoundManager.playSound(SoundManager.gemLandSound);
               int landRow;
               int landCol;
               // If the cell under the shot is already filled, the shot lands in its previous
               // cell; -1 there means none is recorded, so it falls back to the current cell.
               if (grid[cellRow][cellCol].active) {
                  landRow = shot.prevGridX;
                  landCol = shot.prevGridY;
                  if (landRow == -1 || landCol == -1) {
                     landCol = cellCol;
                     landRow = cellRow;
                  }
               } else {
                  landCol = cellCol;
                  landRow = cellRow;
               }

               // When the row after landRow is topRow, pushTopRow runs first and the shot lands in
               // topRow.
               if (nextIndex(landRow) == topRow) {
                  pushTopRow();
                  landRow = topRow;
               }

               // The shot's state is copied into the grid cell before that cell is activated.
               Bubble.applyBallState(shot, grid[landRow][landCol]);
               this.grid[landRow][landCol].setActive(true);
               if (tryMatch(landRow, landCol)) {
                  this.settleShot();
                  this.advanceCombo();
                  this.skipEmptyUp();
               } else {
                  this.resetCombo();
               }

               bubbleRemoved = true;
               break;
            }
         }

         // Removed shots return to shotPool; i-- keeps the loop from skipping the shot that moved
         // into index i.
         if (bubbleRemoved) {
            shot.deactivate();
            shots.remove(shot);
            shotPool.release(shot);
            i--;
         } else {
            shot.advance();
            // Off-screen removal is checked only outside playState 1; in state 1 a shot ends by
            // landing or by hitting the flying bubble.
            if (ScreenLayout.playState != 1) {
               if (shot.posY < -100.0F) {
                  shot.deactivate();
                  shots.remove(shot);
                  shotPool.release(shot);
                  i--;
               }
            }
         }
      }

      this.wasDropping = dropping;
      this.updateDrop();
      this.nowDropping = dropping;
      // pickColors runs only on the frame where dropping turns true, so the sample is the top row
      // at the start of the drop.
      if (!this.wasDropping && this.nowDropping) {
         this.pickColors();
      }
   }

   @Override
   public void updateFrame() {
      // Per-frame tick. Play time only accumulates while playState is 1.
      this.updateDelta();
      if (ScreenLayout.playState == 1) {
         elapsed += ScreenLayout.timeStep;
      }

      this.update();
      this.updateDifficulty();
      if (!ScreenLayout.boardFrozen) {
         // When the drop timer reaches maxSpeed the round ends, and the return skips every other
         // update in that frame.
         if (dropping) {
            dropTimer += ScreenLayout.timeStep;
            if (dropTimer >= maxSpeed) {
               finished = true;
               this.onDropTimeout();
               return;
            }
         }

         // Rows move before shots are swept, so landing tests use this frame's row positions.
         moveRows();
         this.updateSparks();
         this.updatePowers();
         this.updatePopups();
         if (FlyingBubble.active) {
            this.flyingBubble.update();
         }

         this.updateShots();
         this.updateGuide();
         this.stepAim();
         // A bonus requested by onComboReward while not readyToShoot is granted here once the next
         // bubble is in the launcher.
         if (gameOver && readyToShoot) {
            SoundManager.playSound(SoundManager.bonusSound);
            bottomShot.setFrame(3);
            gameOver = false;
         }

         if (ending) {
            this.updateEnding();
         }

         // After a restart, the first accepted aim switches playState from 0 to 1, starting timing
         // and flow. The shot then fires in the same frame.
         if (aimAccepted) {
            if (initialized) {
               initialized = false;
               ScreenLayout.playState = 1;
            }

            if (ScreenLayout.playState == 1) {
               this.fireShot();
               aimAccepted = false;
            }
         }
      }
   }

   @Override
   public void updatePowers() {
      super.updatePowers();
   }

   @Override
   public void resetRowY() {
      for (int row = topRow; row <= bottomRow; row++) {
         // Row r starts at -spacing*r; with spacing 50, row 8 is at -400, and moveRows slides them
         // down.
         rowY[row] = 0 - ScreenLayout.bubbleSpacing * row;
      }
   }

   @Override
   public void onComboReward() {
      // The reward goes to the loaded bottom shot at once if it is ready; otherwise gameOver holds
      // it until updateFrame can apply it.
      if (readyToShoot) {
         SoundManager.playSound(SoundManager.bonusSound);
         bottomShot.setFrame(3);
      } else {
         gameOver = true;
      }

   }

   @Override
   public void advanceCombo() {
      // From the third match in a row the bar shows comboCount-2, so the fifth shows 3; reaching
      // frameCount (9) clears the combo, so the bar peaks at 7.
      ++comboCount;
      if (comboCount >= 3) {
         bonusBar.setValue(comboCount - 2);
         if (comboCount >= frameCount) {
            this.resetCombo();
         }
      }

   }

   @Override
   public void resetCombo() {
      comboCount = 0;
      bonusBar.setValue(0);
   }

   @Override
   public void onShotAdded(Bubble ball) {
      ball.deactivate();
      ball.setType(nextColor());
      // When randomInt() is a multiple of hintCount the shot gets a random frame 0 to 2 and
      // extends the bonus run by bonusStep.
      if (BitmapUtils.randomInt() % hintCount == 0) {
         bonusActive = true;
         bonusTimer += bonusStep;
         ball.setFrame(BitmapUtils.randomInt() % 3);
      } else {
         // Non-bonus shots count the run down; when it reaches 0 the run ends and a new length is
         // drawn.
         if (bonusTimer > 0) {
            --bonusTimer;
            if (bonusTimer <= 0) {
               bonusActive = false;
               bonusTimer = 0;
               bonusStep = randomCadence();
            }
         }

         // A separate roll, a multiple of hitCount, gives frame 3, the same frame a combo reward
         // sets.
         if (BitmapUtils.randomInt() % hitCount == 0) {
            ball.setFrame(3);
         }
      }

   }

   /**
    * Returns true only if (x, y) hits the flying bubble; a hit also makes the bubble fall, raises
    * hitStreak and queues bursts for both colors plus a score popup worth hitStreak*1000, so the
    * third hit shows 3000.
    */
   boolean tryFlyingHit(int x, int y, Bubble ball, boolean forceMatch) {
      boolean doHit = false;
      if (this.flyingBubble.hitTest(x, y)) {
         SoundManager.playSound(SoundManager.gemBreakSound);
         this.flyingBubble.fall();
         ++this.hitStreak;
         EffectGroup flyEffect = (EffectGroup) popupPool.acquire();
         flyEffect.reset();
         flyEffect.addBurst(ball.type, x, y);
         flyEffect.addBurst(this.flyingBubble.colorIndex, this.flyingBubble.x, this.flyingBubble.y);
         flyEffect.addPopup(this.hitStreak * 1000, shotMultiplier(), ball.type, x, y);
         popups.add(flyEffect);
         spawnBurst(this.flyingBubble.colorIndex, this.flyingBubble.x, this.flyingBubble.y, this.hitStreak);
         // Frame 7 triggers no power; any other frame passes to triggerPower.
         if (ball.frame != 7) {
            triggerPower(ball.frame);
         }

         doHit = true;
      }

      return doHit;
   }

   @Override
   void loadCursor() {
      super.loadCursor();
      // drawOverlays draws only sprites[0], frameSprite, which restart hides and onDropTimeout
      // shows.
      sprites = new SaveManager[7];
      sprites[0] = frameSprite;
      sprites[1] = sprite1;
      sprites[2] = sprite2;
      sprites[3] = sprite3;
      sprites[4] = sprite4;
      sprites[5] = sprite5;
      sprites[6] = sprite6;
   }

   @Override
   public void onDropTimeout() {
      AdManager.noop();
      frameSprite.setVisible(true);
      // The drop stops before the ending starts, so updateDrop does not keep acting during the
      // ending.
      this.stopDrop();
      this.beginEnding();
   }

   public BubbleShooterScene() {
      this.flowAccum = 0.0F;
      // Flow speed before the first restart; restart sets it to 0 and the first retune replaces
      // it.
      this.flowRate = 20;
      this.flyingBubble = new FlyingBubble();

      this.tintPaint = new Paint();
   }

   public void startSlideIn() {
      this.slidingIn = true;
      // Half of shotCount plus two spacings; shotCount 400 and spacing 50 give 250.
      this.slideRemaining = (ScreenLayout.shotCount + ScreenLayout.bubbleSpacing * 2) / 2;
      this.slideAccum = 0.0F;
   }

   void resetShotCount() {
      ScreenLayout.shotCount = ScreenLayout.baseY;
   }

   public int randomCadence() {
      // randomInt() % 6 + 2, so 2 to 7 for a non-negative randomInt.
      return BitmapUtils.randomInt() % 6 + 2;
   }

   public void fillRows() {
      for (int row = topRow; row <= bottomRow; row++) {
         int count = rowLength(row);

         // Columns are 1-based, up to rowLength(row) inclusive.
         for (int col = 1; col <= count; col++) {
            grid[row][col].setColor(BitmapUtils.randomColor(colorIndex));
            this.grid[row][col].setActive(true);
         }
      }

   }

   public int nextColor() {
      // Outside a drop colors are random within colorIndex; during a drop with sampled colors, a 1
      // in 3 roll reuses one of them.
      if (!dropping) {
         return BitmapUtils.randomColor(colorIndex);
      } else if (pickCount > 0) {
         if (BitmapUtils.randomInt() % 3 == 0) {
            return pickedColors[BitmapUtils.randomInt() % pickCount];
         } else {
            return BitmapUtils.randomColor(colorIndex);
         }
      } else {
         return BitmapUtils.randomColor(colorIndex);
      }
   }

   public void pickColors() {
      this.pickCount = 0;
      // pickCount 0 makes nextColor ignore the array; a top row with no active cell leaves it at
      // 0.
      pickedColors[this.pickCount] = 0;

      for (int col = 1; col <= rowLength(topRow); col++) {
         if (grid[topRow][col].active) {
            pickedColors[this.pickCount] = grid[topRow][col].color;
            ++this.pickCount;
            if (this.pickCount >= 2) {
               break;
            }
         }
      }

   }

   public void advanceLevel() {
      // colorIndex stops at colorCount-1, and hitStreak is cleared only when the index actually
      // rises.
      if (colorIndex < ScreenLayout.colorCount - 1) {
         ++colorIndex;
         this.hitStreak = 0;
      }

   }

   public void updateDifficulty() {


      int tier;
      // Launches the flying bubble at each whole minute of play, once per minute.
      if ((int) elapsed % 60 == 0 && (int) elapsed != lastSecond) {
         lastSecond = (int) elapsed;
         if (colorIndex < ScreenLayout.colorCount - 1) {
            this.flyingBubble.launch(colorIndex, this.hitStreak);
         } else {
            // At the last color index the launch color is held at colorCount-2.
            this.flyingBubble.launch(ScreenLayout.colorCount - 2, this.hitStreak);
         }
      }

      // Retuning runs at most once per whole second of elapsed.
      if (elapsed >= (float) (lastLevelTick + 1)) {
         if (elapsed < 300.0F) {
            // missCount is the spawn odds used by spawnIfDue, 1 in missCount, and it tightens at
            // 300, 480 and 720 seconds.
            missCount = 8;
         } else if (elapsed < 480.0F) {
            missCount = 6;
         } else if (elapsed < 720.0F) {
            missCount = 5;
         } else {
            missCount = 4;
         }

         // One tier per minute; tier 16 and above use the default values.
         tier = (int) elapsed / 60;
         switch (tier) {
            case 0:
               hintCount = 90;
               hitCount = 240;
               difficulty = 12;
               break;
            case 1:
               hintCount = 85;
               hitCount = 220;
               difficulty = alternate ? 13 : 14;
               break;
            case 2:
               hintCount = 80;
               hitCount = 220;
               difficulty = alternate ? 15 : 16;
               break;
            case 3:
               hintCount = 80;
               hitCount = 180;
               difficulty = alternate ? 16 : 17;
               difficulty += 0;
               break;
            case 4:
               hintCount = 80;
               hitCount = 160;
               difficulty = alternate ? 18 : 19;
               --difficulty;
               break;
            case 5:
               hintCount = 75;
               hitCount = 160;
               difficulty = 18;
               break;
            case 6:
               hintCount = 70;
               hitCount = 140;
               difficulty = alternate ? 18 : 19;
               break;
            case 7:
               hintCount = 65;
               hitCount = 100;
               difficulty = alternate ? 18 : 20;
               break;
            case 8:
               hintCount = 65;
               hitCount = 90;
               difficulty = alternate ? 20 : 21;
               break;
            case 9:
               hintCount = 60;
               hitCount = 90;
               difficulty = alternate ? 20 : 22;
               break;
            case 10:
               hintCount = 60;
               hitCount = 90;
               difficulty = alternate ? 22 : 24;
               break;
            case 11:
            case 12:
               hintCount = 55;
               hitCount = 80;
               difficulty = alternate ? 24 : 26;
               break;
            case 13:
            case 14:
            case 15:
               hintCount = 50;
               hitCount = 40;
               difficulty = 28;
               break;
            default:
               hintCount = 50;
               hitCount = 30;
               difficulty = 30;
         }

         // The streak bonus grows with hitStreak and tier; tier 3 with streak 2 gives 10 +
         // (int)1.8 = 11.
         int streakBonus;
         switch (this.hitStreak) {
            case 0:
               streakBonus = 0;
               break;
            case 1:
               streakBonus = 6 + (int) ((double) tier * 0.6D);
               break;
            case 2:
               streakBonus = 10 + (int) ((double) tier * 0.6D);
               break;
            case 3:
               streakBonus = 14 + (int) ((double) tier * 0.6D);
               break;
            case 4:
               streakBonus = 18 + (int) ((double) tier * 0.6D);
               break;
            case 5:
               streakBonus = 22 + (int) ((double) tier * 0.6D);
               break;
            case 6:
               streakBonus = 25 + (int) ((double) tier * 0.6D);
               break;
            case 7:
            default:
               streakBonus = 32 + (int) ((double) tier * 0.6D);
               break;
         }

         difficulty += streakBonus;
         // Color indices 6 to 13 lower difficulty; colorIndex 7 at tier 5 subtracts 5 + 2 = 7.
         switch (colorIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               break;
            case 6:
               difficulty -= 4;
               difficulty -= (int) ((double) tier * 0.4D);
               break;
            case 7:
               difficulty -= 5;
               difficulty -= (int) ((double) tier * 0.4D);
               break;
            case 8:
               difficulty -= 6;
               difficulty -= (int) ((double) tier * 0.4D);
               break;
            case 9:
            case 10:
            case 11:
               difficulty -= 8;
               difficulty -= (int) ((double) tier * 0.4D);
               break;
            case 12:
            case 13:
               difficulty -= 9;
               difficulty -= (int) ((double) tier * 0.4D);
         }

         // The first threshold that alignY is below sets the offset, from +60 for row0Y down to -5
         // past row7Y.
         int alignY = alternate ? rowY[topRow] - 10 : rowY[topRow];
         if (alignY < ScreenLayout.row0Y) {
            difficulty += 60;
         } else if (alignY < ScreenLayout.row1Y) {
            difficulty += 45;
         } else if (alignY < ScreenLayout.row2Y) {
            difficulty += 40;
         } else if (alignY < ScreenLayout.row3Y) {
            difficulty += 30;
         } else if (alignY < ScreenLayout.row4Y) {
            difficulty += 12;
         } else if (alignY < ScreenLayout.row5Y) {
            difficulty += 8;
         } else if (alignY < ScreenLayout.row6Y) {
            difficulty += 3;
         } else if (alignY < ScreenLayout.row7Y) {
            difficulty += 0;
         } else {
            difficulty += -5;
         }

         // For example, tier 0, alternate false, streak 0, colorIndex 4 and offset +8 give 20,
         // which is 10 with spacing 50.
         this.scaledDifficulty = (int) ((double) difficulty / 100.0D * (double) ScreenLayout.bubbleSpacing);
         flowRate = this.scaledDifficulty;
         if (flowRate <= 0) {
            flowRate = 1;
         }

         lastLevelTick = (int) elapsed;
         // During a bonus run new bonus shots become rarer until the next retune resets hintCount.
         if (bonusActive) {
            hintCount += 15;
         }
      }

      // fallSpeed is used here as a timer: every bubbleScale seconds one spawn roll is made.
      this.fallSpeed += ScreenLayout.timeStep;
      if (this.fallSpeed >= bubbleScale) {
         this.spawnIfDue();
         this.fallSpeed = 0.0F;
      }

   }

   public void spawnIfDue() {
      if (BitmapUtils.randomInt() % missCount == 0) {
         this.randomBubble();
      }

   }

   void beginEnding() {
      this.ending = true;
      this.fadePhase = 0;
      stepTimer = 0.0F;
      // playState 4 is set at the end, after the sound and fade state are reset.
      SoundManager.playLooping(-1);
      this.fadeAlpha = 0;
      // playState 4 blocks landing and hides the aim path during the ending.
      ScreenLayout.playState = 4;
   }

   void updateEnding() {
      if (this.ending) {
         stepTimer += ScreenLayout.timeStep;
         switch (this.fadePhase) {
            case 0:
               // In phase 0, each stepInterval clears the top row while its y is above 0, sparking
               // each active cell and advancing topRow.
               if (stepTimer > stepInterval) {
                  if (rowY[topRow] > 0) {
                     EffectGroup sweepEffect = (EffectGroup) popupPool.acquire();
                     sweepEffect.reset();
                     popups.add(sweepEffect);

                     for (int col = 1; col <= rowLength(topRow); col++) {
                        Bubble2 gridBall = grid[topRow][col];
                        if (gridBall.active) {
                           gridBall.active = false;
                           int bx = isOddRow(topRow) ? oddRowX[col] : evenRowX[col];
                           spawnLightSparks(gridBall.color, bx, rowY[topRow]);
                        }
                     }

                     topRow = nextIndex(topRow);
                     // Subtracting keeps the leftover time, so a long frame does not lose time
                     // toward the next clear.
                     stepTimer -= stepInterval;
                  } else {
                     // Once the top row is at or above 0, clearing ends, the sound stops and the
                     // fade starts from 0.
                     this.fadePhase = 1;
                     stepTimer = 0.0F;
                     SoundManager.stopCurrent();
                     showOverlay = false;
                  }
               }
               break;
            case 1:
               this.fadeAlpha = (int) (stepTimer * (float) fadeScale);
               // Past fadeLimit the round resets and screen 3 is shown.
               if (this.fadeAlpha > fadeLimit) {
                  ScreenLayout.playState = 3;
                  this.onReset();
                  ScreenLayout.gameActivity.showScreen(3);
               }

               if (this.fadeAlpha > 255) {
                  this.fadeAlpha = 255;
               }
         }

      }
   }

   @Override
   public void closeMenu() {
      super.closeMenu();
      // Acts on the menuEvent stored by onEvent: 6 restarts, 9 returns to screen 0.
      switch (menuEvent) {
         case 6:
            this.restart();
            break;
         case 9:
            ScreenLayout.gameActivity.showScreen(0);
            break;
      }

   }

   @Override
   public void drawAimPath(Canvas canvas) {
      // Traces a closed outline through aimEnd and the six path points, then fills it with
      // aimPaint.
      boundaryPath.reset();
      boundaryPath.moveTo(aimEnd.x, aimEnd.y);
      boundaryPath.lineTo(pathPointB.x, pathPointB.y);
      boundaryPath.lineTo(pathPointD.x, pathPointD.y);
      boundaryPath.lineTo(pathPointF.x, pathPointF.y);
      boundaryPath.lineTo(pathPointE.x, pathPointE.y);
      boundaryPath.lineTo(pathPointC.x, pathPointC.y);
      boundaryPath.lineTo(pathPointA.x, pathPointA.y);
      boundaryPath.close();
      canvas.drawPath(boundaryPath, aimPaint);
   }

   @Override
   public void drawOverlay(Canvas canvas) {
      // Layers are drawn back to front; the ending fade sits above the sparks and under popups,
      // aims and the HUD.
      drawBackground(canvas);
      drawRows(canvas);
      this.drawSparks(canvas);
      this.drawOverlayImage(canvas);
      this.drawFadeOverlay(canvas);
      this.drawPopups(canvas);
      if (FlyingBubble.active) {
         this.flyingBubble.draw(canvas);
      }

      drawAims(canvas);
      // The aim path is hidden in states 3 and 4 and while the board is frozen.
      if (ScreenLayout.playState != 4 && ScreenLayout.playState != 3) {
         if (!ScreenLayout.boardFrozen) {
            this.drawAimPath(canvas);
         }
      }

      drawGuide(canvas);
      this.drawTop(canvas);
      this.drawPowers(canvas);
      scoreView.draw(canvas, score);
      this.drawOverlays(canvas);
   }

   @Override
   public void onEvent(int event) {
      // Event 0 marks loading done and wins. Any other event is stored in menuEvent first so that
      // closeMenu can act on it later.
      if (event == 0) {
         ScreenLayout.isLoaded = true;
         openMenuInstantly();
      } else {
         menuEvent = event;
         switch (event) {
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
               // The flag is set before the switch, so the score screen sees that it came from a
               // game.
               ScoreScreen.fromGame = true;
               ScreenLayout.gameActivity.showScreen(3);
               break;
            case 9:
               ScreenLayout.gameActivity.showScreen(0);
               ScreenLayout.boardFrozen = false;
               break;
            case 10:
               ScreenLayout.openMarketPage();
         }

      }
   }

   @Override
   public void drawTop(Canvas canvas) {
      canvas.drawBitmap(ScreenLayout.titleBitmap, 0.0F, 0.0F, null);
      canvas.drawBitmap(ScreenLayout.frameBitmap, 0.0F, ScreenLayout.bottomBarHeight, null);
      // rowSpacing and colSpacing are set in initGame to centre the header bitmap on the left
      // shooter.
      canvas.drawBitmap(ScreenLayout.headerBitmap, (float) rowSpacing, (float) colSpacing, null);
   }

   @Override
   public void drawOverlays(Canvas canvas) {
      sprites[0].draw(canvas);
      this.draw(canvas);
   }

   void drawFadeOverlay(Canvas canvas) {
      if (this.ending) {
         switch (this.fadePhase) {
            case 0:
            default:
               break;
            case 1:
               // Only phase 1 draws, applying fadeAlpha to the menu button bitmap and then the
               // overlays.
               paint.setAlpha(this.fadeAlpha);
               canvas.drawBitmap(ScreenLayout.menuButtonBitmap, ScreenLayout.menuButtonX, ScreenLayout.menuButtonY, paint);
               drawOverlays(canvas);
         }
      }

   }

   @Override
   public void initGame() {
      super.initGame();
      resetShotCount();
      this.loadCursor();
      // frameCount must be set before setMaxLevel. The bar's maximum of 7 matches the highest
      // level advanceCombo shows.
      this.setLevel(9);
      this.flyingBubble.setListener(this);
      powerButtons = new PowerButton[3];
      powerButtons[0] = powerA;
      powerButtons[1] = powerB;
      powerButtons[2] = powerC;
      frameCount = 9;
      bonusBar.setVisible(true);
      bonusBar.setMax(frameCount - 2);
      this.tintPaint.setARGB(255, 255, 0, 0);
      // Offsets that centre the header bitmap on the left shooter point.
      rowSpacing = ScreenLayout.leftShooterX - ScreenLayout.headerBitmap.getWidth() / 2;
      colSpacing = ScreenLayout.shooterY - ScreenLayout.headerBitmap.getHeight() / 2;
   }

   @Override
   public void newGame() {
      super.newGame();
      // restart runs after the base newGame, so this scene's values overwrite the base values.
      this.restart();
      this.layoutSprites();
   }

   @Override
   public void onReset() {
      super.onReset();
      // The three power buttons and the bonus bar are cleared along with the base reset.
      powerA.reset();
      powerB.reset();
      powerC.reset();
      bonusBar.reset();
   }

   @Override
   public void restart() {
      super.restart();
      // The board spans rows 0 to 8 and starts at color index 4.
      this.topRow = 0;
      this.bottomRow = 8;
      this.colorIndex = 4;
      this.hitStreak = 0;
      this.elapsed = 0.0F;
      this.difficulty = 16;
      this.missCount = 6;
      this.hintCount = 90;
      this.hitCount = 240;
      this.flowRate = 0;
      // -1 forces a retune on the first frame; see lastLevelTick.
      this.lastLevelTick = -1;
      this.resetRowY();
      this.resetGrid();
      this.fillRows();
      this.startSlideIn();
      // Both waiting shots get fresh colors and bonus rolls for the new board.
      this.onShotAdded(bottomShot);
      this.onShotAdded(topShot);
      // playState 0 with initialized true waits for the first aim in updateFrame.
      ScreenLayout.playState = 0;
      initialized = true;
      this.flyingBubble.deactivate();
      this.lastSecond = 0;
      this.ending = false;
      this.bonusActive = false;
      this.bonusTimer = 0;
      this.bonusStep = this.randomCadence();
      this.alternate = BitmapUtils.randomInt() % 6 == 0;
      showOverlay = true;
      frameSprite.setVisible(false);
      // startDelay is the delay before the slide-in: 1 s when an interstitial is shown, otherwise
      // 0.5 s.
      if (AdManager.isInterstitialAllowed(300)) {
         startDelay = 1.0F;
         AdManager.sendAdMessage();
      } else {
         startDelay = 0.5F;
      }

   }

   @Override
   public void moveRows() {
      if (this.slidingIn) {
         // The slide-in waits startDelay, then shifts by whole units of timeStep*tickRate; at
         // 0.016 s that is 4.8, so 4 shift and 0.8 carries over.
         if (startDelay > 0.0F) {
            startDelay -= ScreenLayout.timeStep;
         } else {
            this.slideAccum += ScreenLayout.timeStep * tickRate;
            if ((int) this.slideAccum > 0) {
               // The last step is clamped to slideRemaining and ends the slide-in.
               if ((int) this.slideAccum > this.slideRemaining) {
                  this.slideAccum = (float) this.slideRemaining;
                  this.slidingIn = false;
               }

               this.shiftRows((int) this.slideAccum);
               this.slideRemaining -= (int) this.slideAccum;
               this.slideAccum -= (float) ((int) this.slideAccum);
            }
         }
      }

      if (ScreenLayout.playState == 1) {
         if (!dropping) {
            if (!initialized) {
               // Flow runs only in playState 1, outside a drop, and after the first aim has
               // cleared initialized.
               this.flowAccum += ScreenLayout.timeStep * (float) flowRate;
               if (this.flowAccum >= 1.0F) {
                  int rows = (int) this.flowAccum;
                  this.flowAccum -= (float) rows;
                  this.shiftRows(rows);
               }
            }
         } else {
            // While dropping, flashing toggles every fadeTime seconds.
            popTimer += ScreenLayout.timeStep;
            if (popTimer >= fadeTime) {
               flashing = !flashing;
               popTimer = 0.0F;
            }
         }

         if (timerActive) {
            // An active timer shifts the rows back at 600 per second until timeLeft is used up.
            float shift = ScreenLayout.timeStep * 600.0F;
            if (shift > timeLeft) {
               shift = timeLeft;
            }

            this.shiftRows((int) -shift);
            timeLeft -= shift;
            if (timeLeft <= 0.0F) {
               timerActive = false;
            }
         }

         this.updateDrop();
         // A new bottom row is pushed once the bottom row's y comes within four spacings of 0.
         if (rowY[bottomRow] > -4 * ScreenLayout.bubbleSpacing) {
            this.pushBottomRow();
         }
      }

   }

   static  {
      // Slide-in speed, ending step, fade rate and fade limit used above.
      tickRate = 300.0F;
      stepInterval = 0.08F;
      fadeScale = 100;
      fadeLimit = 466;
   }
}
