/*
 * Runs a bonus bubble that first blinks as a stone at the bottom of the field, then flies upward,
 * bouncing off the side bounds and pulsing in size. If it leaves the top without being attached,
 * it tells the scene to advance a level. launch resets the state, update and draw switch between
 * the blink phase and the flight phase on the settling flag, and fall or deactivate end it. Most
 * timing and animation fields are static, so every instance shares one blink timer, one pulse
 * frame and one active flag.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class FlyingBubble {
   static boolean animating;
   public static boolean active;
   /**
    * Shared timer fed by timeStep; both the blink phase and the pulse phase tick once it passes
    * 0.05, then reset it.
    */
   static float blinkTimer;
   public static Bitmap bitmap;
   static int blinkCount;
   static int counter;
   public static int halfWidth;
   public static int halfHeight;
   static int frame;
   static boolean growing;
   BubbleShooterScene listener;
   /**
    * Extra pixels added to bubbleSize per pulse frame: with bubbleSize 100 the frames are 0, 2, 4,
    * 8 and 16, giving half sizes 50, 51, 52, 54 and 58.
    */
   static int[] sizes = new int[5];
   int dx;
   int dy;
   int colorIndex;
   public int x;
   public int y;
   Rect rect;
   public static int shape;
   static boolean visible;
   /**
    * True during the blink phase; while it is set, hitTest returns false and update does not move
    * the bubble.
    */
   static boolean settling;
   /**
    * Once set, the bubble is neither drawn in flight nor moved, and leaving the top no longer
    * calls advanceLevel.
    */
   boolean attached;

   public FlyingBubble() {
      rect = new Rect();
   }

   public static void loadResources() {
      bitmap = ScreenLayout.loadKScaledBitmap(R.drawable.bubble_stone);
      // The stone image is enlarged by half again; halfWidth and halfHeight then center it on x
      // and y in drawBlink.
      bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*1.5D), (int)(bitmap.getHeight()*1.5D), true);
      halfWidth = bitmap.getWidth()/2;
      halfHeight = bitmap.getHeight()/2;
      sizes[0] = 0;
      sizes[1] = (int)(((double)ScreenLayout.bubbleSize)*0.02D);
      sizes[2] = (int)(0.04D * (double)ScreenLayout.bubbleSize);
      sizes[3] = (int)((double)ScreenLayout.bubbleSize*0.08D);
      sizes[4] = (int)(0.16D * (double)ScreenLayout.bubbleSize);
   }

   void drawBlink(Canvas canvas) {
      if(visible) {
         canvas.drawBitmap(bitmap, this.x - halfWidth, this.y - halfHeight, null);
      }

   }

   public void setListener(BubbleShooterScene listener) {
      this.listener = listener;
   }

   /**
    * A touch only counts after the blink phase, tested with BubbleGame.withinRadius against the
    * bubble's center.
    */
   public boolean hitTest(int touchX, int touchY) {
      boolean hit;
      if(!settling && BubbleGame.withinRadius(touchX, touchY, this.x, this.y)) {
         hit = true;
      } else {
         hit = false;
      }

      return hit;
   }

   void updateBlink() {
      blinkTimer += ScreenLayout.timeStep;
      // Visibility toggles on each tick; when blinkCount passes 10, after eleven toggles, the
      // flight phase begins.
      if(blinkTimer > 0.05F) {
         visible = !visible;
         blinkTimer = 0.0F;
         ++blinkCount;
         if(blinkCount > 10) {
            settling = false;
         }
      }

   }

   /**
    * Starts the blink phase at x = leftBound plus randomInt of the bound span and y = fieldHeight,
    * and fixes the flight velocity. The angle in degrees depends on screen shape: 28 plus
    * randomInt()%5 on screens that aren't tall, 23 plus randomInt()%4 on tall ones, and 21 plus
    * randomInt()%3 on tall screens that are also square. Speed grows with shapeIndex; past 3, each
    * step adds 3% of bubbleSize, so bubbleSize 100 and shapeIndex 5 on a non-tall screen give 29 +
    * 6 = 35.
    */
   public void launch(int color, int shapeIndex) {
      SoundManager.playSound(SoundManager.thunderSound);
      this.attached = false;
      settling = true;
      frame = 0;
      blinkTimer = 0.0F;
      blinkCount = 0;
      visible = true;
      growing = true;
      counter = 0;
      animating = true;
      shape = shapeIndex;
      this.colorIndex = color;
      active = true;
      this.x = ScreenLayout.leftBound + BitmapUtils.randomInt(ScreenLayout.rightBound - ScreenLayout.leftBound);
      this.y = ScreenLayout.fieldHeight;
      int halfSize = (ScreenLayout.bubbleSize + sizes[frame]) / 2;
      this.rect.set(this.x - halfSize, this.y - halfSize, this.x + halfSize, this.y + halfSize);
      float angle;
      int speed;
      switch(shapeIndex) {
      case 0:
         if(!ScreenLayout.isTallScreen) {
            angle = (float)((double)(28 + BitmapUtils.randomInt()%5) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.15D);
         } else if(!ScreenLayout.isSquareScreen) {
            angle = (float)((double)(23 + BitmapUtils.randomInt()%4) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.15D);
         } else {
            angle = (float)((double)(BitmapUtils.randomInt()%3 + 21) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.14D);
         }
         break;
      case 1:
         if(!ScreenLayout.isTallScreen) {
            angle = (float)((double)(BitmapUtils.randomInt()%5 + 28) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.21D);
         } else if(!ScreenLayout.isSquareScreen) {
            angle = (float)((double)(23 + BitmapUtils.randomInt()%4) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.2D);
         } else {
            angle = (float)((double)(BitmapUtils.randomInt()%3 + 21) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.19D);
         }
         break;
      case 2:
         if(!ScreenLayout.isTallScreen) {
            angle = (float)((double)(28 + BitmapUtils.randomInt()%5) * Math.PI / 180.0D);
            speed = (int)(0.25D * (double)ScreenLayout.bubbleSize);
         } else if(!ScreenLayout.isSquareScreen) {
            angle = (float)((double)(23 + BitmapUtils.randomInt()%4) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.23D);
         } else {
            angle = (float)((double)(BitmapUtils.randomInt()%3 + 21) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.22D);
         }
         break;
      case 3:
         if(!ScreenLayout.isTallScreen) {
            angle = (float)((double)(28 + BitmapUtils.randomInt()%5) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.29D);
         } else if(!ScreenLayout.isSquareScreen) {
            angle = (float)((double)(23 + BitmapUtils.randomInt()%4) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.26D);
         } else {
            angle = (float)((double)(BitmapUtils.randomInt()%3 + 21) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.25D);
         }
         break;
      default:
         if(!ScreenLayout.isTallScreen) {
            angle = (float)((double)(BitmapUtils.randomInt()%5 + 28) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.29D) + (int)(0.03D * (double)ScreenLayout.bubbleSize * (double)(shapeIndex - 3));
         } else if(!ScreenLayout.isSquareScreen) {
            angle = (float)((double)(23 + BitmapUtils.randomInt()%4) * Math.PI / 180.0D);
            speed = (int)((double)ScreenLayout.bubbleSize * 0.29D) + (int)(0.03D * (double)ScreenLayout.bubbleSize * (double)(shapeIndex - 3));
         } else {
            angle = (float)((double)(BitmapUtils.randomInt()%3 + 21) * Math.PI / 180.0D);
            speed = (int)(0.26D * (double)ScreenLayout.bubbleSize) + (int)(0.03D * (double)ScreenLayout.bubbleSize * (double)(shapeIndex - 3));
         }
      }

      // dy is negated because screen y grows downward, so the bubble moves up; at speed 29 and 30
      // degrees, dx is 25 and dy is -14.
      this.dx = (int)((double)speed * Math.cos(angle));
      this.dy = -((int)(Math.sin(angle) * (double)speed));
   }

   void drawFlying(Canvas canvas) {
      if(!this.attached) {
         canvas.drawBitmap(ScreenLayout.bubbleBitmaps[this.colorIndex], null, this.rect, null);
      }

   }

   void updatePosition() {
      this.x += this.dx;
      this.y += this.dy;
      // A crossing is mirrored back inside: with rightBound 700 and x 705, x becomes 695 and dx
      // flips sign.
      if(this.x > ScreenLayout.rightBound) {
         this.x = ScreenLayout.rightBound + ScreenLayout.rightBound - this.x;
         this.dx = -this.dx;
      } else if(this.x < ScreenLayout.leftBound) {
         this.x = ScreenLayout.leftBound + ScreenLayout.leftBound - this.x;
         this.dx = -this.dx;
      }

      // The drawn rect follows x and y every frame, at the current pulse size.
      int drawHalfSize = (ScreenLayout.bubbleSize + sizes[frame]) / 2;
      this.rect.set(this.x - drawHalfSize, this.y - drawHalfSize, drawHalfSize + this.x, drawHalfSize + this.y);

      // Four bubble spacings above the top the flight ends: active is cleared for all instances,
      // and the scene is told to advance unless the bubble was attached.
      if(this.y < -4 * ScreenLayout.bubbleSpacing) {
         active = false;
         if(!this.attached) {
            this.listener.advanceLevel();
         }
      }

      blinkTimer += ScreenLayout.timeStep;
      if(blinkTimer > 0.05F) {
         ++counter;
         // Every 15 ticks a new pulse begins. Frames step up from 0 to 4, with the new-gem sound
         // at frame 0, then step back down to 0, where animating clears.
         if(counter % 15 == 0) {
            animating = true;
            growing = true;
            frame = 0;
         }

         blinkTimer = 0.0F;
         int halfSize;
         if(growing) {
            halfSize = (ScreenLayout.bubbleSize + sizes[frame]) / 2;
            this.rect.set(this.x - halfSize, this.y - halfSize, halfSize + this.x, halfSize + this.y);
            if(frame == 0) {
               SoundManager.playSound(SoundManager.newGemSound);
            }

            if(frame == 4) {
               growing = false;
            } else {
               ++frame;
            }
         } else {
            halfSize = (ScreenLayout.bubbleSize + sizes[frame]) / 2;
            this.rect.set(this.x - halfSize, this.y - halfSize, halfSize + this.x, halfSize + this.y);
            if(frame == 0) {
               animating = false;
            } else {
               --frame;
            }
         }

         if(frame > 4) {
            frame = 0;
         }
      }

   }

   public void draw(Canvas canvas) {
      if(settling) {
         this.drawBlink(canvas);
      } else {
         this.drawFlying(canvas);
      }

   }

   public void update() {
      if(settling) {
         this.updateBlink();
      } else if(!this.attached) {
         this.updatePosition();
      }

   }

   /**
    * Ends the flight and marks the bubble attached, which stops drawFlying and updatePosition and
    * keeps advanceLevel from being called.
    */
   public void fall() {
      active = false;
      this.attached = true;
      this.dy = -((int)(0.8D * (double)ScreenLayout.bubbleSpacing));
      this.dx = 0;
   }

   /**
    * Clears only the shared active flag; motion and drawing still follow settling and attached.
    */
   public void deactivate() {
      active = false;
   }
}
