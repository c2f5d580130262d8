/*
 * A bubble sprite that keeps a float screen position and velocity plus its current and previous
 * grid cell. advance moves it by velocity times ScreenLayout.timeStep and bounces it off
 * ScreenLayout.leftBound and rightBound. setVelocity and launch aim it at speedUnit pixels per
 * unit time, which ScreenLayout.init computes from screen height. draw paints the type bitmap and,
 * unless frame is 7, a frame bitmap on top.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Canvas;

public class Bubble extends Sprite {
	public int gridX;
	public int gridY;
	public int prevGridX;
	public int prevGridY;
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public static int speedUnit;

	public static void copyBallState(Bubble source, Bubble target) {
		target.setType(source.type);
		target.setFrame(source.frame);
	}

	public static void applyBallState(Bubble source, Bubble2 target) {
		target.setColor(source.type);
		target.setPower(source.frame);
	}

	public void advance() {
		this.posX += this.velX * ScreenLayout.timeStep;
		this.posY += this.velY * ScreenLayout.timeStep;
		// Mirrors the overshoot back inside and flips direction: rightBound 500 and posX 510 give
		// posX 490.
		if (this.posX > ScreenLayout.rightBound) {
			this.posX = ScreenLayout.rightBound * 2 - this.posX;
			this.velX = -this.velX;
		} else if (this.posX < ScreenLayout.leftBound) {
			this.posX = ScreenLayout.leftBound * 2 - this.posX;
			this.velX = -this.velX;
		}
	}

	public void setVelocity(int deltaX, int deltaY) {
		// Normalises the delta to length speedUnit and truncates it: delta (3,4) with speedUnit
		// 1000 gives speed 5 and velocity (600,800). A zero delta gives 0/0 = NaN, which the int
		// cast turns into 0.
		float speed = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		this.velX = (int) (deltaX / (speed / speedUnit));
		this.velY = (int) (deltaY / (speed / speedUnit));
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(ScreenLayout.bubbleBitmaps[this.type], this.posX - ScreenLayout.bubbleHalfWidth, this.posY - ScreenLayout.bubbleHalfHeight, null);
		if (this.frame != 7) {
			canvas.drawBitmap(ScreenLayout.frameBitmaps[this.frame], this.posX - ScreenLayout.ballHalfWidth, this.posY - ScreenLayout.ballHalfHeight, null);
		}
	}

	public void deactivate() {
		// Frame 7 makes draw skip the frame overlay.
		this.active = false;
		this.frame = 7;
	}

	public void launch(int deltaX, int deltaY) {
		float speed = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		this.velX = (int) (deltaX / (speed / speedUnit));
		this.velY = (int) (deltaY / (speed / speedUnit));
		// Same aim as setVelocity, but four times faster.
		this.velX *= 4;
		this.velY *= 4;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public void setGridCell(int col, int row) {
		// The previous cell changes only on a real move, so repeated calls with the same cell keep
		// the older previous cell.
		if (this.gridX != col || this.gridY != row) {
			this.prevGridX = this.gridX;
			this.prevGridY = this.gridY;
			this.gridX = col;
			this.gridY = row;
		}
	}
}
