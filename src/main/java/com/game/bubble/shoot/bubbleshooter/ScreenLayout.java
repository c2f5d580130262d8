/*
 * Holds the game's global layout state and bitmaps as statics, all derived from the screen size.
 * init must run first: it stores the activity and resources, measures the display and sets the
 * scale factors, and then loads the shared backgrounds and buttons. initLayout runs afterwards for
 * the current game mode. It picks the column count, sizes and slices the bubble art, places the
 * shooter and baseY, and then starts the other game components. Most layout values scale against a
 * 640-wide design, so the order of these calls matters.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ScreenLayout {

	public static int colorCount = 11;
	public static int lastFrameIndex = 4;
	public static int pointerFrameCount = 4;
	public static int nodeCount = 10;
	public static int rowSlotCount = 10;
	public static int bonusCount = 3;
	public static int levelCount = 180;
	public static int ballTypeZero = 0;
	public static int ballTypeOne = 1;
	public static int ballTypeTwo = 2;
	public static int ballTypeThree = 3;
	public static int ballTypeFour = 4;
	public static int ballTypeFive = 5;
	public static int ballTypeSix = 6;
	public static int ballTypeSeven = 7;
	public static int ballTypeEight = 8;
	public static int ballTypeNine = 9;
	public static int ballTypeTen = 10;
	public static boolean isPaused;
	public static int screenWidth;
	public static int screenHeight;
	public static int fieldWidth;
	public static int fieldHeight;
	public static int bottomBarHeight;
	public static int warningY;
	public static int baseY;
	public static MA gameActivity;
	public static boolean isWidthLimited;
	public static float scaleFactor;
	public static float widthScale;
	public static boolean isTallScreen;
	public static boolean isSquareScreen;
	public static int baseUnit;
	public static int bubbleSize;
	public static int bubbleDiameter;
	public static int bubbleHalfWidth;
	public static int bubbleHalfHeight;
	public static int bubbleSpacing;
	public static int bubbleHalfSpacing;
	public static float collisionRadiusSq;
	public static int row0Y;
	public static int row1Y;
	public static int row2Y;
	public static int row3Y;
	public static int row4Y;
	public static int row5Y;
	public static int row6Y;
	public static int row7Y;
	public static int leftShooterX;
	public static int shooterBaseY;
	public static int centerX;
	public static int shooterY;
	public static int columnCount;
	public static int gridLeft;
	public static int gridRight;
	public static int leftBound;
	public static int rightBound;
	public static int screenDiagonal;
	public static int[] frameOrder = new int[colorCount];
	public static float baseSpeed = 12.8f;
	public static float speedMultiplier = 1.2f;
	public static float timeStep;
	public static Bitmap[] bubbleBitmaps = new Bitmap[colorCount];
	/**
	 * Five frame bitmaps, indices 0 to 4, loaded from bubble_1 to bubble_5.
	 */
	public static Bitmap[] frameBitmaps = new Bitmap[lastFrameIndex + 1];
	public static Bitmap[] secondaryFrames = new Bitmap[lastFrameIndex + 1];
	public static Bitmap[] pointerBitmaps = new Bitmap[pointerFrameCount];
	/**
	 * One bitmap per colour for each of the four pointer images, built in initBubbleSizes.
	 */
	public static Bitmap[][] blendedBitmaps = new Bitmap[colorCount][pointerFrameCount];
	public static Bitmap[] overlayBitmaps = new Bitmap[colorCount];
	public static Bitmap overlayBitmap;
	public static Bitmap[] slotBitmaps = new Bitmap[nodeCount];
	public static Bitmap[] rowBitmaps = new Bitmap[rowSlotCount];
	public static Bitmap[] bonusBitmaps = new Bitmap[bonusCount];
	public static Bitmap fieldBitmap;
	public static Bitmap launcherBitmap;
	public static Bitmap cannonBitmap;
	public static int launcherHalfHeight;
	public static int cannonHalfHeight;
	private static int ballScaledHeight;
	private static int ballScaledWidth;
	public static int ballHalfHeight;
	public static int ballHalfWidth;
	public static Bitmap menuButtonBitmap;
	public static int menuButtonX;
	public static int menuButtonY;
	public static Bitmap leftArrowBitmap;
	public static Bitmap rightArrowBitmap;
	public static int panelY;
	public static int panelX;
	public static int panelBaseY;
	public static Bitmap[] buttonBitmaps = new Bitmap[2];
	public static int[] buttonXs = new int[3];
	public static Bitmap[] arrowBitmaps = new Bitmap[2];
	public static int aboveArrowY;
	public static Bitmap soundButtonBitmap;
	public static int soundButtonX;
	public static int soundButtonY;
	public static Bitmap scoreBarBitmap;
	public static int playState;
	public static int previousState;
	public static Bitmap effectBitmapOne;
	public static Bitmap effectBitmapTwo;
	public static Bitmap comboBitmap;
	public static Bitmap shareButtonBitmap;
	public static int shareButtonX;
	public static int shareButtonY;
	public static int loadState = 1;
	/**
	 * Single shared scratch buffer that every loadAssetBitmap call reads into and decodes from, so
	 * loads must not run at the same time.
	 */
	public static byte[] readBuffer = new byte[500000];
	/**
	 * Shared result object reused by scaledSize and fullWidthSize; read its x and y before the
	 * next call overwrites them.
	 */
	public static Point scratchPoint = new Point();
	public static int shotCount;
	public static long timestamp;
	public static int bestScore;
	public static Bitmap titleBitmap;
	public static boolean isMenuShown;
	public static boolean boardFrozen;
	public static boolean isLoaded;
	public static Point[] cornerPoints = new Point[4];
	public static Bitmap bannerBitmap;
	public static Bitmap headerBitmap;
	public static Resources res;
	public static Bitmap frameBitmap;

	public static float scaleToScreenHeight(float value) {
		// Maps a value on a 1280-high design to this screen: 2860 on a 1920-high screen gives
		// 4290.
		return value / 1280 * screenHeight;
	}

	public static int scaleToWidth(int value) {
		return (int)(widthScale * value);
	}

	public static int ratioWidth(int width, int height) {
		// Height that keeps the aspect ratio when width is stretched to screenWidth: 640x100 on a
		// 1080-wide screen gives 168.
		return (int)((float) screenWidth / width * height);
	}

	public static int scaleBitmapHeight(Bitmap bitmap, int width) {
		// Height that keeps the aspect ratio of bitmap at the given width.
		return (int)((float) width / bitmap.getWidth() * bitmap.getHeight()); 
	}

	public static int scaleFieldHeight(float ratio) {
		return (int)(fieldHeight * ratio);
	}

	public static int scaleUnit(float value) {
		return (int)(baseUnit * value);
	}

	// Loads an asset bitmap whose leading bytes (at most 160, rounded down to 16-byte blocks for short files) are transformed through NA before decoding.
	public static Bitmap loadAssetBitmap(int id) {
		// Asset file name is the drawable's entry name prefixed with "b_".
		String key = "b_" + res.getResourceEntryName(id);
		int bytesRead = 0;
		int size = 160;
		try {
			InputStream stream = gameActivity.getAssets().open(key);
			bytesRead = stream.read(readBuffer);
			stream.close();
			// A file larger than 160 bytes keeps size 160, and a 150-byte file gives 144.
			if (bytesRead <= 160) {
				size = (bytesRead / 16) * 16;
			}
			for (int i = 0; i < size; i++) {
				NA.inputBuffer.put(i, readBuffer[i]);
			}
			// The length is stored after the input buffer is filled, both before n4 runs.
			NA.params.put(NA.lengthIndex, size);
		} catch (IOException e) {
			// After a failure nothing is copied back below, but n4 still runs because it sits
			// outside the try.
			size = 0;
			e.printStackTrace();
		}
		NA.n4();
	    for (int i = 0; i < size; i++) {
	        readBuffer[i] = NA.outputBuffer.get(i);
	    }
	    // Decodes all bytesRead bytes, so bytes past the first size are decoded exactly as read.
	    // If open failed, bytesRead is 0.
	    return BitmapFactory.decodeByteArray(readBuffer, 0, bytesRead);
	}

	public static Point scaledSize(Bitmap bitmap) {
		// Both axes use widthScale (screenWidth / 640), so the aspect ratio is kept.
		scratchPoint.x = scaleToWidth(bitmap.getWidth());
		scratchPoint.y = scaleToWidth(bitmap.getHeight());
		return scratchPoint;
	}

	public static Point fullWidthSize(Bitmap bitmap) {
		scratchPoint.x = screenWidth;
		scratchPoint.y = ratioWidth(bitmap.getWidth(), bitmap.getHeight());
		return scratchPoint;
	}

	public static int centerOnScreenX(Bitmap bitmap) {
		return (screenWidth - bitmap.getWidth()) / 2;
	}

	public static int centerHorizontally(Bitmap bitmap) {
		return (screenWidth - bitmap.getWidth()) / 2;
	}

	public static int rightAlignX(Bitmap bitmap, int offset) {
		return screenWidth - bitmap.getWidth() - offset;
	}

	public static int alignTop(Bitmap bitmap, int y) {
		return y;
	}

	public static int bottomAlignY(Bitmap bitmap, int offset) {
		return screenHeight - bitmap.getHeight() - offset;
	}

	public static Bitmap loadBitmapStretched(int id, float scaleX, float scaleY) {
		Bitmap bmp = loadAssetBitmap(id);
		scaledSize(bmp);
		// Final size is the natural size times scaleFactor times the per-axis factor.
		return Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scaleFactor * scaleX), (int)(bmp.getHeight() * scaleFactor * scaleY), true);
	}

	public static Bitmap loadBitmapScaled(int id) {
		Bitmap bmp = loadAssetBitmap(id);
		return Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scaleFactor), (int)(bmp.getHeight() * scaleFactor), true);
	}

	public static Bitmap loadBitmapFitted(int id) {
		Bitmap bmp = loadAssetBitmap(id);
		// Full screen width, with the height keeping the bitmap's aspect ratio.
		Point size = fullWidthSize(bmp);
		return Bitmap.createScaledBitmap(bmp, size.x, size.y, true);
	}

	public static Bitmap loadKScaledBitmap(int id) {
		Bitmap bmp = loadAssetBitmap(id);
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		return Bitmap.createScaledBitmap(bmp, (int)(width * scaleFactor), (int)(height * scaleFactor), true);
	}

	public static void openMarketPage() {
		Uri uri = Uri.parse(String.format("market://details?id=%s", gameActivity.getPackageName()));
		// On Android, startActivity throws ActivityNotFoundException when no installed app handles
		// a market URI.
		Intent intent = new Intent("android.intent.action.VIEW").setData(uri);
		gameActivity.startActivity(intent);
	}

	public static void computeScale() {
		// Design field is 640x860, and the smaller ratio wins so the whole design fits. A
		// 1080x1794 field gives scaleX 1.6875 and scaleY about 2.086, so the layout is width
		// limited with scaleFactor 1.6875 and baseUnit 1080.
		float scaleX = fieldWidth / 640.0f;
		float scaleY = fieldHeight / 860.0f;
		if (scaleX < scaleY) {
			isWidthLimited = true;
			scaleFactor = scaleX;
		} else {
			isWidthLimited = false;
			scaleFactor = scaleY;
		}
		baseUnit = (int)(scaleFactor * 640);
	}

	public static void init(MA activity) {
		gameActivity = activity;
		NA.activity = activity;
		res = gameActivity.getResources();
		BitmapUtils.init();
		NA.init();
		BubbleShooterScreen.initLevelOrder();
		BitmapUtils.init();
		// Screen metrics are set before the corner, background and button setup, which read
		// screenWidth, fieldHeight and scaleFactor.
		initScreenMetrics();
		initCornerPoints();
		initBackground();
		initButtons();
		BitmapUtils.init();
		BubbleShooterScreen.initBubbleImages();
		BubbleShooterScreen.initLevelOrder();
		// Needs screenHeight, so it runs after initScreenMetrics. A 1920-high screen gives
		// speedUnit 4290.
		Bubble.speedUnit = (int)(scaleToScreenHeight(2860) * 1.0f);
	}

	public static void initScreenMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		// Tall is true when height is at most 1.56 times the width. 1080x1920 gives a limit of
		// 1684, so the screen is not tall. Any screen that counts as square, at 1.4 times or less,
		// is also tall.
		if (screenHeight <= (int)(screenWidth * 1.56f)) {
			isTallScreen = true;
		} else {
			isTallScreen = false;
		}
		if (screenHeight <= (int)(screenWidth * 1.4f)) {
			isSquareScreen = true;
		} else {
			isSquareScreen = false;
		}
		widthScale = screenWidth / 640.0f;
		switch (metrics.densityDpi) {
		// Unlisted densities scale 50 by scaledDensity. The fixed cases keep the same
		// 50-at-160-dpi proportion.
		default:
			bottomBarHeight = (int)(50 * metrics.scaledDensity);
			break;
		case 120:
			bottomBarHeight = 37;
			break;
		case 160:
			bottomBarHeight = 50;
			break;
		case 240:
			bottomBarHeight = 75;
			break;
		case 320:
			bottomBarHeight = 100;
			break;
		}
		fieldWidth = screenWidth;
		// The playing field is the screen minus the bottom bar, and computeScale below depends on
		// it.
		fieldHeight = screenHeight - bottomBarHeight;
		screenDiagonal = (int) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
		computeScale();
	}

	public static void initBackground() {
		backgroundBitmap = loadAssetBitmap(R.drawable.game_bg);
		// Stretched to the full screen without keeping aspect ratio.
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, screenWidth, screenHeight, true);
	}

	public static void initButtons() {
		fieldBitmap = loadAssetBitmap(R.drawable.game_screen);
		fieldBitmap = Bitmap.createScaledBitmap(fieldBitmap, fieldWidth, fieldHeight, true);
		launcherBitmap = loadBitmapFitted(R.drawable.bar_top);
		launcherHalfHeight = launcherBitmap.getHeight() / 2;
		cannonBitmap = loadBitmapFitted(R.drawable.cannon);
		menuButtonBitmap = loadBitmapScaled(R.drawable.btn_menu);
		menuButtonX = centerOnScreenX(menuButtonBitmap);
		// Vertical positions are fractions of fieldHeight, shifted down by the bottom bar height.
		menuButtonY = scaleFieldHeight(0.15f) + bottomBarHeight;
		arrowBitmaps[0] = loadBitmapScaled(R.drawable.tutorial_right_arrow);
		arrowBitmaps[1] = loadBitmapScaled(R.drawable.tutorial_left_arrow);
		soundButtonBitmap = loadBitmapScaled(R.drawable.sound_btn);
		soundButtonX = centerOnScreenX(soundButtonBitmap);
		soundButtonY = scaleFieldHeight(0.15f) + bottomBarHeight;
		panelY = scaleFieldHeight(0.3f) + bottomBarHeight;
		panelBaseY = panelY;
		leftArrowBitmap = loadBitmapScaled(R.drawable.left_arrow_btn);
		rightArrowBitmap = loadBitmapScaled(R.drawable.right_arrow_btn);
		buttonBitmaps[0] = loadBitmapScaled(R.drawable.help);
		buttonBitmaps[1] = loadBitmapScaled(R.drawable.play);
		aboveArrowY = scaleFieldHeight(0.35f) + bottomBarHeight;
		int buttonWidth = buttonBitmaps[0].getWidth();
		// Three slots one button width apart around the centred middle slot. A 1080-wide screen
		// with 200-wide buttons gives x values 240, 440 and 640. All slots use the width of
		// buttonBitmaps[0].
		buttonXs[1] = centerOnScreenX(buttonBitmaps[0]);
		buttonXs[0] = buttonXs[1] - buttonWidth;
		buttonXs[2] = buttonXs[1] + buttonWidth;
		shareButtonBitmap = loadBitmapScaled(R.drawable.share_btn);
		shareButtonX = centerOnScreenX(shareButtonBitmap);
		shareButtonY = scaleFieldHeight(0.25f) + bottomBarHeight;
		scoreBarBitmap = loadBitmapScaled(R.drawable.gameover_pnl);
		effectBitmapOne = loadAssetBitmap(R.drawable.three_bubble_combo);
		effectBitmapTwo = loadAssetBitmap(R.drawable.three_in_a_row);
		comboBitmap = loadAssetBitmap(R.drawable.three_line_combo);
		cannonHalfHeight = cannonBitmap.getHeight() / 2;
	}

	public static void initBubbleSizes() {
		if (MA.gameMode == 0) {
			// Mode 0 uses 68 design pixels and other modes use 56. With scaleFactor 1.6875, mode 0
			// gives 114.
			bubbleSize = (int)(68 * scaleFactor);
		} else {
			bubbleSize = (int)(56 * scaleFactor);
		}
		bubbleDiameter = bubbleSize;
		bubbleHalfWidth = bubbleSize / 2;
		bubbleHalfHeight = bubbleDiameter / 2;
		// Rows sit 0.88 of a diameter apart, so 114 gives 100.
		bubbleSpacing = (int) (0.88 * bubbleDiameter);
		bubbleHalfSpacing = bubbleSpacing / 2;
		// Squared distance at 0.8 of the bubble size. 114 gives 91.2 squared, which is 8317.44.
		collisionRadiusSq = 0.80f * bubbleSize;
		collisionRadiusSq *= collisionRadiusSq;
		Bitmap gemBitmap = loadGemBitmap(bubbleSize);
		Bitmap[] tiles = new Bitmap[colorCount];
		// The sheet is cut into 11 tiles, one per colour.
		BitmapUtils.splitFrames(gemBitmap, tiles, 11);
		frameOrder[0] = 0;
		frameOrder[1] = 1;
		frameOrder[2] = 2;
		frameOrder[3] = 3;
		// Colours 4, 5 and 6 take tiles 5, 6 and 4, and every other colour keeps its own tile.
		frameOrder[4] = 5;
		frameOrder[5] = 6;
		frameOrder[6] = 4;
		frameOrder[7] = 7;
		frameOrder[8] = 8;
		frameOrder[9] = 9;
		frameOrder[10] = 10;
		for (int i = 0; i < colorCount; i ++) {
			bubbleBitmaps[i] = Bitmap.createScaledBitmap(tiles[frameOrder[i]], bubbleSize, bubbleDiameter, true);
		}
		Bitmap bitmap = loadAssetBitmap(R.drawable.pointer1);
		pointerBitmaps[0] = Bitmap.createScaledBitmap(bitmap, bubbleSize, bubbleDiameter, true);
		bitmap = loadAssetBitmap(R.drawable.pointer2);
		pointerBitmaps[1] = Bitmap.createScaledBitmap(bitmap, bubbleSize, bubbleDiameter, true);
		bitmap = loadAssetBitmap(R.drawable.pointer3);
		pointerBitmaps[2] = Bitmap.createScaledBitmap(bitmap, bubbleSize, bubbleDiameter, true);
		bitmap = loadAssetBitmap(R.drawable.pointer4);
		pointerBitmaps[3] = Bitmap.createScaledBitmap(bitmap, bubbleSize, bubbleDiameter, true);
		overlayBitmap = loadAssetBitmap(R.drawable.overlay);
		overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, bubbleSize, bubbleSize, true);
		for (int i = 0; i < colorCount; i ++) {
			for (int j = 0; j < 4; j ++) {
				// Precomposes each colour with each pointer image and with the overlay, so those
				// combinations can be drawn from ready-made bitmaps.
				blendedBitmaps[i][j] = BitmapUtils.combine(bubbleBitmaps[i], pointerBitmaps[j]);
			}
			overlayBitmaps[i] = BitmapUtils.combine(bubbleBitmaps[i], overlayBitmap);
		}
		bitmap = loadAssetBitmap(R.drawable.bubble_1);
		// Frame size comes from bubble_1's natural size and is shared by all five frame bitmaps.
		ballScaledHeight = (int)(scaleFactor * bitmap.getHeight());
		ballScaledWidth = (int)(scaleFactor * bitmap.getWidth());
		if (MA.gameMode == 1 || MA.gameMode == 2) {
			// Modes 1 and 2 shrink the frames to match their smaller bubbles.
			ballScaledWidth = (int)(0.93333334f * ballScaledWidth);
			ballScaledHeight = (int)(0.93333334f * ballScaledHeight);
		}
		ballHalfHeight = ballScaledHeight / 2;
		ballHalfWidth = ballScaledWidth / 2;
		frameBitmaps[0] = Bitmap.createScaledBitmap(bitmap, ballScaledWidth, ballScaledHeight, true);
		bitmap = loadAssetBitmap(R.drawable.bubble_2);
		frameBitmaps[1] = Bitmap. createScaledBitmap(bitmap, ballScaledWidth, ballScaledHeight, true);
		bitmap = loadAssetBitmap(R.drawable.bubble_3);
		frameBitmaps[2] = Bitmap.createScaledBitmap(bitmap, ballScaledWidth, ballScaledHeight, true);
		bitmap = loadAssetBitmap(R.drawable.bubble_4);
		frameBitmaps[3] = Bitmap.createScaledBitmap(bitmap, ballScaledWidth, ballScaledHeight, true);
		bitmap = loadAssetBitmap(R.drawable.bubble_5);
		frameBitmaps[4] = Bitmap.createScaledBitmap(bitmap, ballScaledWidth, ballScaledHeight, true);
		// Runs after every size and bitmap above is set.
		BubbleGrid.init();
	}

	public static void initCornerPoints() {
		int offsetY = screenHeight;
		for (int i = 0; i < 4; i ++) {
			cornerPoints[i] = new Point();
		}
		// Four points near the bottom-right corner, placed by fractions of the width. A 1080x1920
		// screen puts the first point at (982, 1812).
		cornerPoints[0].x = (int)(screenWidth * 0.91);
		cornerPoints[0].y = offsetY - (int)(screenWidth * 0.1);
		cornerPoints[1].x = (int)(screenWidth * 0.78);
		cornerPoints[1].y = offsetY - (int)(screenWidth * 0.074);
		cornerPoints[2].x = (int)(screenWidth * 0.685);
		cornerPoints[2].y = offsetY - (int)(screenWidth * 0.058);
		cornerPoints[3].x = (int)(screenWidth * 0.61);
		cornerPoints[3].y = offsetY - (int)(screenWidth * 0.05);
	}

	public static void initGridBounds() {
		// Centres columnCount bubbles across the screen, so columnCount and bubbleSize must
		// already be set. Nine 114-pixel columns on a 1080-wide screen give gridLeft 27 and
		// gridRight 1053.
		gridLeft = (screenWidth - columnCount * bubbleSize) / 2;
		gridRight = screenWidth - gridLeft;
		// Limits for a bubble's centre, which Bubble.advance bounces at: 84 and 996 in that
		// example.
		leftBound = gridLeft + bubbleSize / 2;
		rightBound = gridRight - bubbleSize / 2;
	}
	/**
	 * Set by initBackground to a full-screen stretched image.
	 */
	public static Bitmap backgroundBitmap;

	public static void layoutRows() {
		int duration = 10000;
		if (screenHeight <= 320) {
			duration = 16000;
		} else if (screenHeight > 480 && screenHeight > 854) {
			duration = 6000;
		}
		// Integer division: 6000 / 1920 gives 3.
		int sweepDistance = (int)(duration / screenHeight);
		int spacing = (int)(bubbleSpacing * 0.25);
		// Each screen class places the eight rows at its own multiples of bubbleSpacing above
		// baseY, so baseY must be set first. From row 3 onward, the rows are also raised by part
		// of sweepDistance.
		if (!isTallScreen) {
			row0Y = baseY - 12 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
			row1Y = baseY - (int)(10.5 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
			row2Y = baseY - 9 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
			row3Y = baseY - (int)(7.5 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
			row4Y = baseY - 6 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
			row5Y = baseY - (int)(4.5 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
			row6Y = baseY - 2 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 2 - (int)(sweepDistance / 1.5);
			row7Y = baseY - (int)(0.36 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 3 - sweepDistance / 2;
		} else {
			if (!isSquareScreen) {
				row0Y = baseY - (int)(12.6 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row1Y = baseY - (int)(11.2 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row2Y = baseY - (int)(9.6 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row3Y = baseY - (int)(8.0 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
				row4Y = baseY - (int)(6.4 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
				row5Y = baseY - (int)(4.8 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
				row6Y = baseY - (int)(2.4 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 2 - (int)(sweepDistance / 1.5);
				row7Y = baseY - (int)(0.66 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 3 - sweepDistance / 2;
			} else {
				row0Y = baseY - 18 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row1Y = baseY - 15 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row2Y = baseY - 12 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing);
				row3Y = baseY - 9 * bubbleSpacing - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
				row4Y = baseY - (int)(6.6 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) - sweepDistance / 2;
				row5Y = baseY - (int)(5.1 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) -sweepDistance / 2;
				row6Y = baseY - (int)(2.8 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 2 - (int)(sweepDistance / 1.5);
				row7Y = baseY - (int)(1.1 * bubbleSpacing) - bubbleDiameter / 2 - BitmapUtils.rowOffset(spacing) / 3 - sweepDistance / 2;
			}
		}
	}

	// Picks the gem sheet whose size is closest to the requested one.
	public static Bitmap loadGemBitmap(float size) {
		int[] sizes = {21, 25, 28, 34, 42, 51, 56, 63, 68, 76, 124};
		float halfSize = 0;
		// The loop's first comparison always beats 10000, so this start value is always replaced.
		// On a tie the earlier, smaller size wins because the test is strict.
		int closestSize = 120;
		float minDiff = 10000.0f;
		for (int i = 0; i < sizes.length; i++) {
			// A size of 114.75 is 9.25 from 124 and 38.75 from 76, so it picks gems_124. A size of
			// 94.5 picks gems_76.
			halfSize = Math.abs(size - sizes[i]);
			if (halfSize < minDiff) {
				minDiff = halfSize;
				closestSize = sizes[i];
			}
		}
		String sizeString = "gems_" + closestSize;
		Log.e(sizeString, sizeString);
		return loadAssetBitmap(gameActivity.getResources().getIdentifier(sizeString, "drawable", gameActivity.getPackageName()));
	}

	public static void initLayout() {
		float spacingFactor;
		switch (MA.gameMode) {
		case 0:
			frameBitmap = loadAssetBitmap(R.drawable.bg_bubbles_shoot);
			frameBitmap = BitmapUtils.prepareBackground(frameBitmap);
			headerBitmap = loadKScaledBitmap(R.drawable.title_bubbles_shoot);
			// Nine columns here and eleven in modes 1 and 2. initBubbleSizes reads the mode for
			// its own sizing.
			columnCount = 9;
			initBubbleSizes();
			centerX = screenWidth / 2;
			// A 1920-high screen with baseUnit 1080 gives shooterBaseY 1818, shooterY 1812 and
			// leftShooterX 118.
			shooterBaseY = screenHeight - (int)(baseUnit * 0.095);
			leftShooterX = centerX - (int)(baseUnit * 0.391);
			shooterY = screenHeight - (int)(baseUnit * 0.1);
			BubbleGame.initGuide();
			break;
		case 1:
		case 2:
			frameBitmap = loadAssetBitmap(R.drawable.bg_bubble_poper);
			frameBitmap = BitmapUtils.prepareBackground(frameBitmap);
			bannerBitmap = loadKScaledBitmap(R.drawable.title_bubble_bop);
			columnCount = 11;
			initBubbleSizes();
			centerX = screenWidth / 2;
			// Modes 1 and 2 place the shooter from bubbleSize instead of baseUnit.
			shooterBaseY = screenHeight - (int)(bubbleSize * 0.65) - bubbleSize / 2;
			leftShooterX = centerX - (int)(baseUnit * 0.391);
			shooterY = screenHeight - (int)(bubbleSize * 0.7) - bubbleSize / 2;
			BubbleGame.initGuide();
			break;
		// Any other mode leaves the art, columnCount and shooter positions unchanged.
		default:
			break;
		}
		if (MA.gameMode == 2) {
			ScoreBadge.loadResources();
		}
		if (!isTallScreen) {
			spacingFactor = 3.2f;
		} else {
			if (!isSquareScreen) {
				spacingFactor = 1.6f;
			} else {
				spacingFactor = 1.2f;
			}
		}
		// A non-tall screen uses 3.2 diameters, so shooterBaseY 1818 with diameter 114 gives 1454.
		// warningY gets the same value.
		baseY = shooterBaseY - (int)(spacingFactor * bubbleDiameter);
		warningY = shooterBaseY - (int)(spacingFactor * bubbleDiameter);
		if (MA.gameMode == 0) {
			// Only mode 0 lays out the eight rows, and it does so after baseY is known.
			layoutRows();
		}
		// Runs after every size, shooter position and baseY above is set.
		GameBoard.init();
		EffectGroup.initPools();
		FlyingBubble.loadResources();
		MenuScreen.init();
		Bubble2.init();
		// Decoded straight from resources rather than through loadAssetBitmap, then stretched to
		// the screen width by the bottom bar height.
		titleBitmap = BitmapFactory.decodeResource(res, R.drawable.title_bg);
		titleBitmap = Bitmap.createScaledBitmap(titleBitmap, screenWidth, bottomBarHeight, true);
	}

}
