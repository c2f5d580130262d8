/*
 * Runs one screen of a hexagonal bubble shooter. It keeps a ring of ringSize grid rows with a y
 * position for each row, drives the launcher and its aiming guide, searches for same-colour
 * matches and detached groups, pools effect objects, and animates a pause menu and result popup
 * whose buttons fly in and out. Touch coordinates and flags sit in static fields, and update
 * either routes a press to a sprite button or, through commitAim, sets the target that updateGuide
 * and fireShot read. tryMatch fills matchList and dropList with row and column pairs using one
 * queue and visitState, and settleShot consumes both lists to score and clear cells. show, setWin,
 * hide and reset set fading, fadeProgress and fadeDone, which updateAnimation turns into sprite
 * positions and the dim alpha; initAll must run before loadCursor, because bindSprites and
 * initRandom read the bitmaps and fly points it prepares.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

/**
 * Most game state is static, so the grid, pools, touch input and aim points are shared by every
 * instance; the instance fields hold counters, flags, row layout and the popup sprites.
 */
public class BubbleGame extends BaseView {

    /**
     * Button images filled by loadBitmaps; bindSprites attaches them to the menu and result
     * sprites, and toggleSound switches between the two sound images.
     */
    public static Bitmap resumeImage;
    public static Bitmap restartImage;
    public static Bitmap soundOffImage;
    public static Bitmap soundOnImage;
    public static Bitmap scoresImage;
    public static Bitmap rateImage;
    public static Bitmap homeImage;
    public static Bitmap retryImage;
    public static Bitmap levelsImage;
    public static Bitmap nextImage;
    public static Bitmap skipImage;
    /**
     * Set by initRandom from bubbleSize together with the three guide offsets, and used to size
     * the arrow that updateGuide builds: guideLength is three bubbles, offsets A and C a third of
     * one, offset B a half.
     */
    static int guideLength;
    /**
     * Ring indices of the live rows. Every walk goes from topRow through nextIndex up to and
     * including bottomRow, so topRow is the lowest row on screen and bottomRow the highest.
     */
    public static int topRow;
    public static int bottomRow;
    /**
     * Passed to BitmapUtils.randomColor for each cell pushBottomRow fills.
     */
    public static int colorIndex;
    /**
     * Built by initPools with sizes 50, 50, 500 and 100; objects taken with acquire go into the
     * matching list below and return through release when they finish or on restart.
     */
    static ObjectPool shotPool;
    static ObjectPool popupPool;
    static ObjectPool sparkPool;
    static ObjectPool flyerPool;
    /**
     * Reset to 0 by restart and raised only by settleShot.
     */
    public static int score;
    public static Bitmap menuDimBitmap;
    /**
     * Dim alpha written by updateAnimation as fadeOffset plus fadeRange times progress; with the
     * defaults 0 and 60 it climbs from 0 to about 60 while the menu opens and falls back while it
     * closes.
     */
    public static int fadeAlpha;
    static int guideSegments;
    static int guideOffsetA;
    /**
     * Latest touch point; update reads it each frame and commitAim copies it into the target.
     */
    static int touchY;
    /**
     * Aim target for fireShot and updateGuide. updateGuide rebuilds the arrow only when the target
     * differs from lastTargetX and lastTargetY, which it then updates.
     */
    static int targetX;
    static int targetY;
    static int lastTargetX;
    static int lastTargetY;
    static int touchX;
    static int guideOffsetB;
    /**
     * Top-left of the pause button, set by loadCursor to 5% of its bitmap size in from the corner,
     * with cursorY pushed below the bottom bar.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Set by restart; while true, drawOverlayImage draws the launcher bitmap across warningY.
     */
    public static boolean showOverlay;
    /**
     * Seconds since the last danger warning sound in updateDrop.
     */
    static float idleTimer;
    /**
     * Read by closeMenu, where 6 and 9 lead to onReset.
     */
    static int menuEvent;
    static int guideOffsetC;
    static float startDelay;
    /**
     * Spark speed base and random spread, both set by initGame from bubbleSize; bubbleSize 38
     * gives 60 and 120.
     */
    static int shotSpeed;
    static int speedRange;

    /**
     * Set by initRandom to a rectangle horizontally centred on the grid width, running from below
     * the pause button down to the bottom bar.
     */
    static Rect scratchRect = new Rect();
    /**
     * Round-capped yellow stroke of width fieldWidth/25, set by initPaints.
     */
    static Paint strokePaint = new Paint();
    /**
     * Shared output of lerpPoint. Each call overwrites it, so callers copy x and y out before the
     * next call, as updateAnimation does.
     */
    static Point scratchPoint = new Point();

    /**
     * Resting positions of the popup buttons: A to F for the six menu sprites, G to J for the four
     * result sprites. loadBitmaps sets them as fractions of the area below the bottom bar.
     */
    public static Point rowPointA = new Point();
    public static Point rowPointB = new Point();
    public static Point rowPointC = new Point();
    public static Point rowPointD = new Point();
    public static Point rowPointE = new Point();
    public static Point rowPointF = new Point();
    public static Point rowPointG = new Point();
    public static Point rowPointH = new Point();
    public static Point rowPointI = new Point();
    public static Point rowPointJ = new Point();

    /**
     * Start positions the same sprites fly in from; updateAnimation interpolates between each fly
     * point and its row point.
     */
    public static Point flyPointA = new Point();
    public static Point flyPointB = new Point();
    public static Point flyPointC = new Point();
    public static Point flyPointD = new Point();
    public static Point flyPointE = new Point();
    public static Point flyPointF = new Point();
    public static Point flyPointG = new Point();
    public static Point flyPointH = new Point();
    public static Point flyPointI = new Point();
    public static Point flyPointJ = new Point();
    /**
     * Used only to draw menuDimBitmap; its alpha follows fadeAlpha.
     */
    public static Paint alphaPaint = new Paint();
    public static int fadeOffset = 0;
    public static int fadeRange = 60;
    /**
     * Hexagonal cells have six neighbours; tryMatch, tryMatchAlt and floodCheck scan all six,
     * while isHit scans only the first four.
     */
    public static int neighbourCount = 6;
    /**
     * Length of the queue and of each cell list. Every cell takes two entries, row then column, so
     * each list holds 400 cells.
     */
    public static int queueCapacity = 800;
    /**
     * Number of row slots in the ring. previousIndex, nextIndex and wrapIndex all wrap at this
     * value, and rowY and visitState have one entry per slot.
     */
    public static int ringSize = 36;
    public static int maxColumns = 11;
    public static int guideMarginX = 16;
    public static int pathDuration = 500;
    public static int guidePointCount = 10;
    /**
     * The three display bubbles: topShot is the next bubble at leftShooterX, midShot travels along
     * guidePoints after a shot, and bottomShot is the loaded bubble at the launcher. fireShot and
     * stepAim pass state between them with copyBallState.
     */
    static Bubble topShot = new Bubble();
    static Bubble midShot = new Bubble();
    static Bubble bottomShot = new Bubble();
    /**
     * Points on a half circle running from near screenWidth/8 to the launcher, set by initGuide
     * and walked by stepAim.
     */
    static Point[] guidePoints = new Point[guidePointCount];

    /**
     * The first index is the row slot in a ring of ringSize rows, walked with nextIndex from
     * topRow to bottomRow. The second index is the column, 1 to rowLength(row). Slots 0 and
     * rowLength+1 are never activated by pushBottomRow and pad the row, so lookups at col-1 and
     * col+1 stay inside the array. This requires ScreenLayout.columnCount to be at most maxColumns.
     */
    static Bubble2[][] grid = new Bubble2[ringSize][maxColumns + 2];
    /**
     * Live pooled objects: shots hold Bubble, popups EffectGroup, sparks GameBoard and flyers
     * BubbleGrid, and the update and draw loops cast on that basis.
     */
    static ArrayList shots = new ArrayList<>();
    static ArrayList popups = new ArrayList<>();
    static ArrayList sparks = new ArrayList<>();
    static ArrayList flyers = new ArrayList<>();
    public static float bubbleScale = 0.5F;

    /**
     * Launcher centre set by initGuide; the origin of every shot and of the aim arrow.
     */
    static Point launchCenter = new Point();
    static Point aimBase = new Point();
    static Point pathPointG = new Point();
    static Point pathPointE = new Point();
    static Point pathPointF = new Point();
    static Point pathPointA = new Point();
    static Point pathPointB = new Point();
    static Point pathPointC = new Point();
    static Point pathPointD = new Point();
    static Point aimEnd = new Point();
    static Point aimMid = new Point();
    /**
     * Yellow at alpha 180, filling the arrow outline drawn by drawAimPath.
     */
    static Paint aimPaint = new Paint();
    /**
     * commitAim copies touchUp into aimAccepted and touchDown into aimReleased, and openMenu and
     * restart clear both. update clears touchDown every frame and touchUp once handled, and
     * aimPending gates commitAim.
     */
    static boolean aimAccepted = false;
    static boolean aimReleased = false;
    static boolean touchUp = false;
    static boolean touchDown = false;
    static boolean aimPending = false;

    // visit states used by the flood fills
    public static int stateEmpty = 0;
    /**
     * Matched marks the target colour group, Edge an active neighbour of another colour, Floating
     * a cell reached by the current floodCheck, Removed a cell of a detached group now in
     * dropList, and Done a cell found connected to the anchor row.
     */
    public static int stateMatched = 1;
    public static int stateEdge = 2;
    public static int stateFloating = 3;
    public static int stateRemoved = 4;
    public static int stateHanging = 5;
    public static int stateDone = 6;
    public static float fallSpeed = 3.0F;
    public static float maxSpeed = 0.3F;
    /**
     * Pause button bitmap, scaled square by loadCursor; initRandom reads its height, so it must be
     * loaded first.
     */
    static Bitmap[] cursorBitmaps = new Bitmap[1];

    /**
     * Chooses between winSprite and loseSprite in draw; set by setWin.
     */
    boolean won;
    /**
     * Seconds elapsed in the current fly-in or fly-out; dividing by revealDuration gives progress.
     */
    float fadeProgress;
    /**
     * Index into guidePoints for midShot; reset by fireShot and layoutSprites.
     */
    int aimStep;
    boolean initialized;
    int comboCount;
    int bestCombo;
    /**
     * Read and write positions of the circular queue; when they are equal the queue is empty.
     */
    int queueHead;
    int queueTail;
    /**
     * Row that floodCheck treats as anchored: reaching any active cell in it proves a group is
     * still attached.
     */
    int fillStartIndex;
    /**
     * These counters count array entries, two per cell, so matchCount 6 means three bubbles.
     */
    int edgeCount;
    int removeCount;
    int matchCount;
    int dropCount;
    int shotCount;
    int shotLimit;
    float shotTimer;
    boolean timerActive;
    float timeLeft;
    float maxTime;
    boolean dropping;
    boolean dropDone;
    float dropTimer;
    float popTimer;
    int hitCount;
    int hintCount;
    int frameCount;
    float fadeTime = 0.1F;
    int rowSpacing;
    int colSpacing;
    int missCount;
    PowerButton[] powerButtons;
    MenuScreen bonusBar;
    int levelIndex;
    boolean gameOver;
    PowerButton powerA;
    PowerButton powerB;
    PowerButton powerC;
    PowerButton powerD;
    boolean hasPowerA;
    boolean hasPowerB;
    boolean hasPowerC;
    boolean hasPowerD;
    boolean fading;
    boolean fadeDone;
    /**
     * Length in seconds of each popup fly-in and fly-out.
     */
    float revealDuration = 0.3F;
    BigNumberView scoreView = new BigNumberView();
    boolean aiming = false;
    boolean readyToShoot = true;
    boolean showGuide = true;
    boolean menuLocked = false;
    /**
     * Per-column centres and left edges for the two row kinds, filled by layoutRows and indexed
     * from 1 to columnCount like the grid.
     */
    int[] oddRowX = new int[maxColumns + 2];
    int[] evenRowX = new int[maxColumns + 2];
    int[] oddRowLeft = new int[maxColumns + 2];
    int[] evenRowLeft = new int[maxColumns + 2];
    /**
     * Screen y of each ring slot's centre, kept current by pushTopRow, pushBottomRow and
     * shiftRows.
     */
    int[] rowY = new int[ringSize];
    Path boundaryPath = new Path();
    /**
     * Request and result reused for every BitmapUtils.projectLine call in updateGuide.
     */
    LineRequest rayIn = new LineRequest();
    LineResult rayOut = new LineResult();
    /**
     * neighbourDx is added to the row and the dy tables to the column. For even row 4, column 3,
     * neighbourDyEven gives row 5 columns 3 and 4, row 4 columns 2 and 4, and row 3 columns 3 and
     * 4. Odd rows use the table shifted one column left, matching evenRowX lying half a bubble
     * right of oddRowX.
     */
    int[] neighbourDx = { 1, 1, 0, 0, -1, -1 };
    int[] neighbourDyEven = { 0, 1, -1, 1, 0, 1 };
    int[] neighbourDyOdd = { -1, 0, -1, 1, -1, 0 };
    int[] queue = new int[queueCapacity];
    int[] edgeList = new int[queueCapacity];
    int[] removeList = new int[queueCapacity];
    int[] matchList = new int[queueCapacity];
    int[] dropList = new int[queueCapacity];
    /**
     * Output of mapTouchToCell for isHit, with x as the row and y as the column.
     */
    Point tmpPoint = new Point();
    /**
     * Per-cell state for the flood fills, using the state constants; clearVisited resets it at the
     * start of tryMatch.
     */
    int[][] visitState = new int[ringSize][maxColumns + 2];
    /**
     * While true, drawRows skips rows that isRowDanger reports; startDrop sets it false.
     */
    boolean flashing = false;
    Paint paint = new Paint();
    /**
     * frameSprite is the pause button with listener id 0; sprite1 to sprite6 are the menu buttons,
     * and sprite7, sprite8, winSprite and loseSprite are the result buttons.
     */
    SaveManager frameSprite = new SaveManager();
    SaveManager sprite1 = new SaveManager();
    SaveManager sprite2 = new SaveManager();
    SaveManager sprite3 = new SaveManager();
    SaveManager sprite4 = new SaveManager();
    SaveManager sprite5 = new SaveManager();
    SaveManager sprite6 = new SaveManager();
    SaveManager sprite7 = new SaveManager();
    SaveManager sprite8 = new SaveManager();
    SaveManager winSprite = new SaveManager();
    SaveManager loseSprite = new SaveManager();
    Bitmap[] overlayBitmapsA = new Bitmap[1];
    Bitmap[] overlayBitmapsB = new Bitmap[1];
    Bitmap[] overlayBitmapsC = new Bitmap[1];
    Bitmap[] overlayBitmapsD = new Bitmap[1];

    /**
     * Only values above 1 are clamped, so a negative t extrapolates past from. From (0, 0) to
     * (100, 50) at t 0.5 gives (50, 25), with each axis truncated toward zero by the int cast.
     */
    public static Point lerpPoint(Point from, Point to, float t) {
        if (t > 1.0F) {
            t = 1.0F;
        }

        scratchPoint.x = from.x + (int) ((to.x - from.x) * t);
        scratchPoint.y = from.y + (int) ((to.y - from.y) * t);
        return scratchPoint;
    }

    public static void loadBitmaps() {
        resumeImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_resume);
        restartImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_restart);
        soundOffImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_sound_off);
        soundOnImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_sound_on);
        scoresImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_scores);
        rateImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_rate);
        homeImage = ScreenLayout.loadBitmapScaled(R.drawable.menu_home);
        menuDimBitmap = ScreenLayout.loadAssetBitmap(R.drawable.menu_dim);
        // Stretched to the play field and drawn at y bottomBarHeight, so it covers the area below
        // the bar.
        menuDimBitmap = Bitmap.createScaledBitmap(menuDimBitmap, ScreenLayout.fieldWidth, ScreenLayout.fieldHeight, true);
        // Positions are fractions of the area below the bottom bar, offset by its height. With
        // screenWidth 1000, screenHeight 1800 and bottomBarHeight 100, boardY is 1700 and
        // rowPointA is (300, 525).
        int boardX = ScreenLayout.screenWidth;
        int boardY = ScreenLayout.screenHeight - ScreenLayout.bottomBarHeight;
        int groupY = (int) (0.25 * boardY) + ScreenLayout.bottomBarHeight;
        rowPointA.set((int) (0.3 * boardX), groupY);
        rowPointB.set((int) (0.7 * boardX), (int) (0.3 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointD.set((int) (0.2 * boardX), (int) (0.6 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointC.set((int) (0.5 * boardX), (int) (0.48 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointE.set((int) (0.6 * boardX), (int) (0.7 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointF.set((int) (0.82 * boardX), (int) (0.55 * boardY) + ScreenLayout.bottomBarHeight);

        // Each fly point is where its sprite flies in from: the row point minus r*(cos, sin). For
        // example, screenDiagonal 200 at 50 degrees makes r1 100, giving offsets 64 and 76, so
        // flyPointA starts 64 px left of and 76 px above rowPointA.
        int r1 = (int) (ScreenLayout.screenDiagonal * (0.3 + 0.2F));
        int r2 = (int) (ScreenLayout.screenDiagonal * (0.2 + 0.2F));
        int r3 = (int) (ScreenLayout.screenDiagonal * (0.3 + 0.2F));
        int r4 = (int) (ScreenLayout.screenDiagonal * (0.31 + 0.2F));
        int r5 = (int) (ScreenLayout.screenDiagonal * (0.27 + 0.2F));
        int r6 = (int) (ScreenLayout.screenDiagonal * (0.15 + 0.2F));
        float rad1 = (float) ((float) 50 / 180.0 * Math.PI);
        float rad2 = (float) ((float) 160 / 180.0 * Math.PI);
        float rad3 = (float) ((float) 10 / 180.0 * Math.PI);
        float rad4 = (float) ((float) -60 / 180.0 * Math.PI);
        float rad5 = (float) ((float) -150 / 180.0 * Math.PI);
        float rad6 = (float) ((float) 210 / 180.0 * Math.PI);

        flyPointA.set(rowPointA.x - (int) (r1 * Math.cos(rad1)), rowPointA.y - (int) (r1 * Math.sin(rad1)));
        flyPointB.set(rowPointB.x - (int) (r2 * Math.cos(rad2)), rowPointB.y - (int) (r2 * Math.sin(rad2)));
        flyPointC.set(rowPointC.x - (int) (r3 * Math.cos(rad3)), rowPointC.y - (int) (Math.sin(rad3) * r3));
        flyPointD.set(rowPointD.x - (int) (r4 * Math.cos(rad4)), rowPointD.y - (int) (r4 * Math.sin(rad4)));
        flyPointE.set(rowPointE.x - (int) (r5 * Math.cos(rad5)), rowPointE.y - (int) (r5 * Math.sin(rad5)));
        flyPointF.set(rowPointF.x - (int) (r6 * Math.cos(rad6)), rowPointF.y - (int) (r6 * Math.sin(rad6)));

        retryImage = ScreenLayout.loadBitmapScaled(R.drawable.result_retry);
        levelsImage = ScreenLayout.loadBitmapScaled(R.drawable.result_levels);
        nextImage = ScreenLayout.loadBitmapScaled(R.drawable.result_next);
        skipImage = ScreenLayout.loadBitmapScaled(R.drawable.result_skip);
        // rowPointI and rowPointJ are the same spot; draw shows only one of winSprite and
        // loseSprite, chosen by won.
        rowPointG.set((int) (0.3 * boardX), (int) (0.65 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointH.set((int) (0.5 * boardX), (int) (0.85 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointI.set((int) (0.7 * boardX), (int) (0.7 * boardY) + ScreenLayout.bottomBarHeight);
        rowPointJ.set((int) (0.7 * boardX), (int) (0.7 * boardY) + ScreenLayout.bottomBarHeight);

        int d1 = (int) (ScreenLayout.screenDiagonal * (0.3 + 0.2F));
        int d2 = (int) (ScreenLayout.screenDiagonal * (0.2 + 0.2F));
        int d3 = (int) (ScreenLayout.screenDiagonal * (0.3 + 0.2F));
        // flyPointH uses ang3 and flyPointI uses ang2. At 270 degrees cos is near 0 and sin is -1,
        // so flyPointH sits d2 below rowPointH and its sprite rises straight up.
        float ang1 = (float) (50 / 180.0 * Math.PI);
        float ang2 = (float) (150 / 180.0 * Math.PI);
        float ang3 = (float) (270 / 180.0 * Math.PI);

        flyPointG.set(rowPointG.x - (int) (d1 * Math.cos(ang1)), rowPointG.y - (int) (d1 * Math.sin(ang1)));
        flyPointH.set(rowPointH.x - (int) (d2 * Math.cos(ang3)), rowPointH.y - (int) (d2 * Math.sin(ang3)));
        flyPointI.set(rowPointI.x - (int) (d3 * Math.cos(ang2)), rowPointI.y - (int) (d3 * Math.sin(ang2)));
        // loseSprite starts where winSprite does, as it also rests at the same point.
        flyPointJ.set(flyPointI.x, flyPointI.y);
    }

    /**
     * Compares squared distances, so collisionRadiusSq must already hold the squared radius.
     */
    public static boolean withinRadius(float x1, float y1, float x2, float y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= ScreenLayout.collisionRadiusSq;
    }

    /**
     * Ignored while a popup shows or when the touch is within 2*bottomBarHeight of the top.
     */
    public static void commitAim() {
        if (!ScreenLayout.isPaused && touchY >= ScreenLayout.bottomBarHeight * 2) {
            targetX = touchX;
            targetY = touchY;
            aimAccepted = touchUp;
            aimReleased = touchDown;
        }
    }

    /**
     * Steps one slot back with wrap-around, so 0 gives 35.
     */
    protected static int previousIndex(int index) {
        if (index > 0) {
            index--;
        } else {
            index = ringSize - 1;
        }
        return index;
    }

    /**
     * Steps one slot on with wrap-around, so 35 gives 0.
     */
    protected static int nextIndex(int index) {
        if (index + 1 < ringSize) {
            index++;
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * The parity of the ring slot decides the row kind. Because ringSize is even, odd and even
     * rows keep alternating across the wrap from 35 to 0.
     */
    protected static boolean isOddRow(int row) {
        return row % 2 != 0;
    }

    /**
     * Valid for index down to -ringSize: -1 gives 35, 36 gives 0 and 37 gives 1.
     */
    protected static int wrapIndex(int index) {
        return (ringSize + index) % ringSize;
    }

    protected static void initPaints() {
        aimPaint.setARGB(180, 255, 255, 0);
        aimPaint.setAntiAlias(true);
        strokePaint.setARGB(255, 255, 255, 0);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(ScreenLayout.fieldWidth / 25);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * initGrid must come first, since the cells start null and resetGrid and every grid access
     * need them.
     */
    public static void initAll() {
        initGrid();
        initPools();
        initPaints();
        BigNumberView.loadResources();
        loadBitmaps();
    }

    /**
     * Allocates every cell once, padding columns included; resetGrid later clears them in place.
     */
    protected static void initGrid() {
        for (int row = 0; row < ringSize; row++) {
            for (int col = 0; col < maxColumns + 2; col++) {
                grid[row][col] = new Bubble2();
            }
        }
    }

    protected static void resetGrid() {
        for (int row = 0; row < ringSize; row++) {
            for (int col = 0; col < maxColumns + 2; col++) {
                grid[row][col].clear();
            }
        }
    }

    protected static void initPools() {
        ShotFactory shotFactory = new ShotFactory();
        shotPool = new ObjectPool(shotFactory, 50);

        PopupFactory popupFactory = new PopupFactory();
        popupPool = new ObjectPool(popupFactory, 50);

        SparkFactory sparkFactory = new SparkFactory();
        sparkPool = new ObjectPool(sparkFactory, 500);
        FlyerFactory flyerFactory = new FlyerFactory();
        flyerPool = new ObjectPool(flyerFactory, 100);
    }

    /**
     * Angles run from pi plus pi/10 to 2 pi, where sin is negative, so the points arc above
     * centerY, and the last lands at (centerX + radiusX, centerY). radiusX serves both axes,
     * making a circle whose centre is half a bubbleSpacing below the launcher. With launcher x 540
     * and screenWidth 1080, baseX is 135, centerX is 675/2 = 337 and radiusX is 202, so the arc
     * ends at x 539.
     */
    protected static void initGuide() {
        launchCenter.set(ScreenLayout.centerX, ScreenLayout.shooterBaseY);
        int baseX = ScreenLayout.screenWidth / 8;
        int baseY = launchCenter.y + ScreenLayout.bubbleSpacing;
        float centerX = (launchCenter.x + baseX) / 2;
        float centerY = (baseY + launchCenter.y) / 2;
        float radiusX = (launchCenter.x - baseX) / 2;
        guideSegments = 10;

        // half circle from the launcher to the next-bubble slot
        for (int i = 0; i < guideSegments; i++) {
            float angle = (float) ((i + 1) * Math.PI / guideSegments + Math.PI);
            guidePoints[i] = new Point();
            guidePoints[i].set((int) (centerX + radiusX * Math.cos(angle)), (int) (centerY + radiusX * Math.sin(angle)));
        }
    }

    /**
     * The left edge centres the grid width plus a quarter bubble: screenWidth 1080 with 11 columns
     * of 90 gives 990 + 22 = 1012, so left is 34 and right is 1046. top reads cursorBitmaps[0],
     * which is why loadCursor calls this last.
     */
    public static void initRandom() {
        guideLength = ScreenLayout.bubbleSize * 3;
        guideOffsetA = ScreenLayout.bubbleSize / 3;
        guideOffsetB = ScreenLayout.bubbleSize / 2;
        guideOffsetC = ScreenLayout.bubbleSize / 3;
        int left = (ScreenLayout.screenWidth - ScreenLayout.columnCount * ScreenLayout.bubbleSize - ScreenLayout.bubbleSize / 4) / 2;
        int right = ScreenLayout.screenWidth - left;
        int top = cursorY + cursorBitmaps[0].getHeight() / 2;
        int bottom = ScreenLayout.screenHeight - ScreenLayout.bottomBarHeight;
        scratchRect.set(left, top, right, bottom);
    }

    /**
     * timeStep is the time in seconds since the previous call. The cap at 0.05 stops a stalled
     * frame from advancing animations, aim and warnings by more than 50 ms, so an 80 ms gap counts
     * as 0.05. A negative step is only logged and is still applied.
     */
    public static void updateDelta() {
        long now = System.nanoTime();
        ScreenLayout.timeStep = (now - ScreenLayout.timestamp) / 1e9F;
        if (ScreenLayout.timeStep > 0.05) {
            ScreenLayout.timeStep = 0.05F;
        }
        if (ScreenLayout.timeStep < 0.0F) {
            Log.d("", "");
        }
        ScreenLayout.timestamp = now;
    }

    /**
     * The index advances only when a flyer is kept, because removing one shifts the next into slot
     * i; finished flyers go back to flyerPool.
     */
    public void updateFlyers() {
        int i = 0;
        while (i < flyers.size()) {
            BubbleGrid flyer = (BubbleGrid) flyers.get(i);
            if (!flyer.done) {
                flyer.update();
                i++;
                continue;
            }
            flyers.remove(flyer);
            flyerPool.release(flyer);
        }
    }

    /**
     * Moves one guide point per call. fireShot sets aimStep to 0, the ninth call reaches point 9,
     * and the tenth ends aiming and sets readyToShoot. topShot shows again from the fifth call,
     * when aimStep equals guideSegments/2.
     */
    public void stepAim() {
        if (aiming) {
            if (aimStep < guideSegments - 1) {
                aimStep++;
                midShot.setPosition(guidePoints[aimStep].x, guidePoints[aimStep].y);
            } else {
                Bubble.copyBallState(midShot, bottomShot);
                aiming = false;
                readyToShoot = true;
            }
            if (aimStep == guideSegments / 2) {
                showGuide = true;
            }
        }
    }

    /**
     * Builds the arrow with BitmapUtils.projectLine, each call given a point, a direction and a
     * length, with x1,y1 (and x2,y2 in mode both) read back. Along the launcher-to-target
     * direction it finds aimMid from the target, then aimEnd one bubble further. Along the
     * perpendicular (-dy, dx) it finds side pairs at aimMid (A and B, C and D) and at the launcher
     * (E and F), which drawAimPath joins.
     */
    public void updateGuide() {
        if (lastTargetX != targetX || lastTargetY != targetY) {
            lastTargetX = targetX;
            lastTargetY = targetY;
            aimBase.set(lastTargetX, lastTargetY);
            int dx = aimBase.x - launchCenter.x;
            int dy = aimBase.y - launchCenter.y;

            rayIn.dx = dx;
            rayIn.dy = dy;
            rayIn.x = aimBase.x;
            rayIn.y = aimBase.y;
            rayIn.length = guideLength;
            rayIn.mode = ResizeMode.ySmall;
            BitmapUtils.projectLine(rayIn, rayOut);
            aimMid.set(rayOut.x1, rayOut.y1);

            rayIn.x = aimMid.x;
            rayIn.y = aimMid.y;
            rayIn.length = ScreenLayout.bubbleSize;
            rayIn.mode = ResizeMode.ySmall;
            BitmapUtils.projectLine(rayIn, rayOut);
            aimEnd.set(rayOut.x1, rayOut.y1);

            rayIn.dx = -dy;
            rayIn.dy = dx;
            rayIn.x = aimMid.x;
            rayIn.y = aimMid.y;
            rayIn.length = guideOffsetA;
            rayIn.mode = ResizeMode.both;
            BitmapUtils.projectLine(rayIn, rayOut);
            pathPointA.set(rayOut.x1, rayOut.y1);
            pathPointB.set(rayOut.x2, rayOut.y2);

            rayIn.x = aimMid.x;
            rayIn.y = aimMid.y;
            rayIn.length = guideOffsetB;
            rayIn.mode = ResizeMode.both;
            BitmapUtils.projectLine(rayIn, rayOut);
            pathPointC.set(rayOut.x1, rayOut.y1);
            pathPointD.set(rayOut.x2, rayOut.y2);

            rayIn.x = launchCenter.x;
            rayIn.y = launchCenter.y;
            rayIn.length = guideOffsetC;
            rayIn.mode = ResizeMode.both;
            BitmapUtils.projectLine(rayIn, rayOut);
            pathPointE.set(rayOut.x1, rayOut.y1);
            pathPointF.set(rayOut.x2, rayOut.y2);
        }
    }

    public void updateShots() {
    }

    /**
     * With two entries per bubble this is 20 per matched and 30 per dropped bubble: 3 matched and
     * 2 dropped give 6*10 + 4*15 = 120.
     */
    int computeScore() {
        return matchCount * 10 + dropCount * 15;
    }

    /**
     * Callable only after tryMatch returned true, since matchList[0] must be a live cell and
     * matchCount is a divisor. Base points come from computeScore; a combo of 2 or more doubles
     * them and adds 10 per step past 2, and the shot multiplier scales the total. For 120 points,
     * combo 3 and multiplier 2, the score gains (240 + 10) * 2 = 500.
     */
    public void settleShot() {
        SoundManager.playSound(SoundManager.gemBreakSound);
        EffectGroup popup = (EffectGroup) popupPool.acquire();
        popup.reset();
        popups.add(popup);
        int shotLevel = shotMultiplier();
        int points = computeScore();
        if (comboCount >= 2) {
            points = points * 2 + (comboCount - 2) * 10;
        }
        score += points * shotLevel;
        // Read before the loop, because the loop clears every matched cell.
        int targetColor = grid[matchList[0]][matchList[1]].color;
        int avgY = 0;
        int avgX = 0;

        for (int index = 0; index < matchCount; index += 2) {
            int row = matchList[index];
            int col = matchList[index + 1];
            Bubble2 cell = grid[row][col];
            int cx;
            // The same pairing as drawRows and isHit, so popups sit on the drawn bubble.
            if (isOddRow(row)) {
                cx = oddRowX[col];
            } else {
                cx = evenRowX[col];
            }
            int cy = rowY[row];

            avgX += cx;
            avgY += cy;
            popup.addBurst(cell.color, cx, cy);
            // 7 is the power value that drawRows draws as the plain bubble bitmap; any other value
            // triggers its power.
            if (cell.power != 7) {
                triggerPower(cell.power);
            }
            if (cell.special) {
                SoundManager.playSound(SoundManager.bonusSound);
                // A special bubble adds a fixed 500 times the multiplier on top of the group
                // score, with its own popup and sparks.
                score += shotLevel * 500;
                popup.addPopup(500, shotLevel, cell.color, cx, cy);
                spawnSparks(cell.color, cx, cy);
            }
            cell.clear();
        }

        // matchCount is twice the bubble count, so avgX*2/matchCount is the mean: x values 100,
        // 140 and 180 sum to 420, and 840/6 gives 140.
        popup.addPopup(points, shotLevel, targetColor, avgX * 2 / matchCount, avgY * 2 / matchCount);
        boolean hasPower = false;

        if (dropCount > 0) {
            for (int i = 0; i < dropCount; i += 2) {
                int bx = dropList[i];
                int by = dropList[i + 1];

                Bubble2 drop = grid[bx][by];
                int dx;
                if (isOddRow(bx)) {
                    dx = oddRowX[by];
                } else {
                    dx = evenRowX[by];
                }
                int dy = rowY[bx];

                // Color 10 among the dropped cells selects the stone sound, played once after the
                // loop.
                if (drop.color == 10) {
                    hasPower = true;
                }
                popup.addSpark(dx, dy, drop.color);
                if (drop.power != 7) {
                    popup.addDot(dx, dy, drop.power);
                }
                drop.clear();
            }
        }

        if (hasPower) {
            SoundManager.playSound(SoundManager.stoneDropSound);
        }

        // Zeroing the counts ends this settle; a later call needs a fresh tryMatch.
        matchCount = 0;
        dropCount = 0;
    }

    public void updateFrame() {
    }

    /**
     * Button types 0, 1, 2 and 4 match triggerPower's cases; power 3 starts the timer and has no
     * button here.
     */
    public void createPowers() {
        powerA = new PowerButton();
        powerA.setType(0);
        powerA.setCount(3);
        powerB = new PowerButton();
        powerB.setType(1);
        powerB.setCount(2);
        powerC = new PowerButton();
        powerC.setType(2);
        powerC.setCount(1);
        powerD = new PowerButton();
        powerD.setType(4);
        powerD.setCount(1);
        bonusBar = new MenuScreen();
        bonusBar.setVisible(true);
        bonusBar.setValue(0);
        bonusBar.reset();
    }

    /**
     * Only active buttons update, while bonusBar updates every frame.
     */
    public void updatePowers() {
        for (int i = 0; i < powerButtons.length; i++) {
            if (powerButtons[i].active) {
                powerButtons[i].update();
            }
        }

        bonusBar.update();
    }

    /**
     * Column centres are indexed from 1, since slot 0 is padding. With gridLeft 20, bubbleSize 40
     * and bubbleHalfWidth 20: oddRowX is 40, 80, … and evenRowX is 60, 100, ….
     * oddRowLeft and evenRowLeft hold the matching left edges, 20, 60, … and 40, 80, …, for
     * drawBitmap. The shifted arrays stop one entry short because their rows hold columns-1
     * bubbles.
     */
    public void layoutRows() {
        for (int i = 1; i <= ScreenLayout.columnCount; i++) {
            oddRowX[i] = ScreenLayout.gridLeft + ScreenLayout.bubbleSize * (i - 1) + ScreenLayout.bubbleHalfWidth;
        }

        for (int i = 1; i <= ScreenLayout.columnCount - 1; i++) {
            evenRowX[i] = oddRowX[i] + ScreenLayout.bubbleHalfWidth;
        }

        for (int i = 1; i <= ScreenLayout.columnCount; i++) {
            oddRowLeft[i] = oddRowX[i] - ScreenLayout.bubbleHalfWidth;
        }

        for (int i = 1; i <= ScreenLayout.columnCount - 1; i++) {
            evenRowLeft[i] = oddRowLeft[i] + ScreenLayout.bubbleHalfWidth;
        }
    }

    public void resetRowY() {
        assert false;
    }

    /**
     * Fires only when a bubble is loaded, ScreenLayout.playState is not 3, and the target is at least
     * 2*bubbleSpacing from the top.
     */
    public void fireShot() {
        if (ScreenLayout.playState != 3 && readyToShoot && targetY >= ScreenLayout.bubbleSpacing * 2) {
            // Keeps the direction's y component at most -bubbleHalfWidth, so the shot always moves
            // upward. For example, launcher y 800 with bubbleHalfWidth 20 caps targetY at 780.
            if (targetY > launchCenter.y - ScreenLayout.bubbleHalfWidth) {
                targetY = launchCenter.y - ScreenLayout.bubbleHalfWidth;
            }

            // Taken from shotPool; restart returns it.
            Bubble shot = (Bubble) shotPool.acquire();
            shot.setPosition(launchCenter.x, launchCenter.y);
            int tx = targetX;
            int ty = targetY;
            // aiming below the launcher is mirrored upwards
            if (ty > launchCenter.y) {
                tx = launchCenter.x * 2 - tx;
                ty = launchCenter.y * 2 - ty;
            }
            // The offset from launcher to target is passed as is, so its length depends on how far
            // the target lies from the launcher.
            shot.setVelocity(tx - launchCenter.x, ty - launchCenter.y);
            Bubble.copyBallState(bottomShot, shot);
            shots.add(shot);
            // readyToShoot false blocks further shots until stepAim brings the next bubble into
            // place; with aimStep 0, midShot moves to guide point 1 on the next stepAim.
            readyToShoot = false;
            Bubble.copyBallState(topShot, midShot);
            aiming = true;
            aimStep = 0;
            showGuide = false;
            onShotAdded(topShot);
            SoundManager.playSound(SoundManager.shootSound);
        }
    }

    public void onComboReward() {
    }

    public int topRowY() {
        return rowY[topRow];
    }

    public int bottomRowY() {
        return rowY[bottomRow];
    }

    /**
     * Adds a row just before topRow in the ring, one bubbleSpacing lower on screen. topRow is the row
     * with the largest y, and rows further along the ring sit higher.
     */
    public void pushTopRow() {
        // When the new slot equals bottomRow the ring was full, so bottomRow moves back two slots,
        // leaving ringSize-1 live rows and one spare slot, and the reused row is cleared. With
        // topRow 5 and bottomRow 4, topRow becomes 4, bottomRow becomes 2, and slot 3 is free.
        int index = previousIndex(topRow);
        int y = topRowY() + ScreenLayout.bubbleSpacing;
        rowY[index] = y;
        topRow = index;
        if (index == bottomRow) {
            bottomRow = previousIndex(bottomRow);
            bottomRow = previousIndex(bottomRow);

            for (int col = 1; col <= rowLength(index); col++) {
                grid[index][col].clear();
            }
            return;
        }
    }

    /**
     * Adds a row of random colors beyond bottomRow, one bubbleSpacing higher on screen. Only columns 1
     * to rowLength(index) are activated.
     */
    public void pushBottomRow() {
        // Rows further along the ring sit higher, so the new row's y is one spacing above
        // bottomRow. Each cell is cleared before its colour is set, so no earlier state carries
        // over, and the padding columns stay inactive.
        int index = nextIndex(bottomRow);
        int y = bottomRowY() - ScreenLayout.bubbleSpacing;
        rowY[index] = y;

        for (int col = 1; col <= rowLength(index); col++) {
            grid[index][col].clear();
            grid[index][col].setColor(BitmapUtils.randomColor(colorIndex));
            grid[index][col].setActive(true);
        }

        bottomRow = index;
    }

    /**
     * Moves topRow along the ring past rows with no active bubble. The loop ends only at a row
     * that holds one, so at least one active bubble must exist in the ring.
     */
    public void skipEmptyUp() {
        boolean first = true;

        while (first) {
            boolean empty = true;
            int col = 1;

            while (col <= rowLength(topRow)) {
                if (grid[topRow][col].active) {
                    empty = false;
                    break;
                }

                col++;
            }

            if (empty) {
                topRow = nextIndex(topRow);
            } else {
                first = false;
            }
        }
    }

    /**
     * Same scan without wrap-around: it stops at slot ringSize-1 even if that row is empty.
     */
    public void skipEmptyDown() {
        boolean first = true;

        while (first && topRow < ringSize - 1) {
            boolean empty = true;
            int col = 1;

            while (col <= rowLength(topRow)) {
                if (grid[topRow][col].active) {
                    empty = false;
                    break;
                }

                col++;
            }

            if (empty) {
                topRow++;
            } else {
                first = false;
            }
        }
    }

    /**
     * Resets every ring slot, not just the live range, so marks left by an earlier search cannot
     * count as visited; padding columns are left untouched.
     */
    public void clearVisited() {
        for (int row = 0; row < ringSize; row++) {
            for (int col = 1; col <= rowLength(row); col++) {
                visitState[row][col] = stateEmpty;
            }
        }
    }

    /**
     * Tests rows from topRow up to but not including bottomRow, returning bottomRow if none
     * qualifies. Run after the match marks, any row containing a matched cell fails the test. If
     * rows 3 and 4 hold a gap and row 5 is full, topRow 3 gives 5.
     */
    public int findFillStart() {
        boolean found = false;
        int row = topRow;

        // first row that is completely filled with unvisited bubbles
        while (!found && row != bottomRow) {
            int col = 1;
            while (true) {
                if (col > rowLength(row)) {
                    found = true;
                    break;
                }
                if (!grid[row][col].active || visitState[row][col] != stateEmpty) {
                    row = nextIndex(row);
                    found = false;
                    break;
                }
                col++;
            }
        }

        return row;
    }

    /**
     * Powers B, A and C multiply by 3, 2 and 4, so A with C gives 8 and all three give 24.
     */
    public int shotMultiplier() {
        int multiplier = 1;
        if (hasPowerB) {
            multiplier = 3;
        }
        if (hasPowerA) {
            multiplier *= 2;
        }
        return hasPowerC ? multiplier * 4 : multiplier;
    }

    public void advanceCombo() {
    }

    public void resetCombo() {
        comboCount = 0;
    }

    /**
     * The row is within ten slots of topRow and the column runs from 1 to rowLength; an inactive
     * or already special cell is left as is.
     */
    public void randomBubble() {
        int row = wrapIndex(topRow + BitmapUtils.randomInt() % 10);
        int col = BitmapUtils.randomInt() % rowLength(row) + 1;
        Bubble2 cell = grid[row][col];
        if (cell.active && !cell.special) {
            cell.makeSpecial();
        }
    }

    /**
     * The drop phase starts when topRow crosses into the danger zone and ends when it leaves.
     * startDrop sets idleTimer to 1.1, so the first warning sounds on the next frame in playState
     * 1 and then about every 1.1 seconds.
     */
    public void updateDrop() {
        if (!dropping) {
            if (isRowDanger(topRow)) {
                startDrop();
            }
        } else if (!isRowDanger(topRow)) {
            stopDrop();
        } else if (ScreenLayout.playState == 1) {
            idleTimer += ScreenLayout.timeStep;
            if (idleTimer > 1.1F) {
                idleTimer = 0.0F;
                SoundManager.playSound(SoundManager.gameoverWarningSound);
            }
        }
    }

    public void mapTouchToCell(float x, float y, Point result) {
        int relY = rowY[topRow] - ScreenLayout.bubbleHalfHeight;
        // The int division truncates toward zero, so a point just above relY also yields 0, and
        // the increment below moves it one row on. With relY 500 and bubbleSpacing 35: y 520 gives
        // topRow, y 480 gives topRow+1, and y 440 gives 60/35 = 1, plus 1, so topRow+2.
        int row = (int) (relY - y) / ScreenLayout.bubbleSpacing;
        if (y < relY) {
            row++;
        }

        // Rows above topRow are ring slots after it, so the count is added and then wrapped.
        row = topRow + row;
        row = wrapIndex(row);
        // Odd rows start at gridLeft and even rows half a bubble further right. With gridLeft 20
        // and bubbleSize 40, x 95 gives column 75/40+1 = 2 on an odd row and 55/40+1 = 2 on an
        // even one, and results outside 1 to rowLength are clamped.
        int col = ScreenLayout.gridLeft;

        if (isOddRow(row)) {
            col = (int) (x - col) / ScreenLayout.bubbleSize + 1;
        } else {
            col = (int) (x - (col + ScreenLayout.bubbleHalfWidth)) / ScreenLayout.bubbleSize + 1;
        }
        if (col > rowLength(row)) {
            col = rowLength(row);
        }
        if (col <= 0) {
            col = 1;
        }

        result.x = row;
        result.y = col;
    }

    /**
     * columnCount is stored before initGridBounds and layoutRows run, since layoutRows reads it;
     * it must not exceed maxColumns.
     */
    public void setLevel(int columns) {
        ScreenLayout.columnCount = columns;
        ScreenLayout.initGridBounds();
        layoutRows();
    }

    /**
     * Angles run from 210 degrees over the next 120, where sin is negative, so sparks start just
     * above the centre, and vy is the negated vertical part of the speed. The radius is a quarter
     * bubble plus a random share of up to 0.4 of one.
     */
    public void spawnSparks(int color, int x, int y) {
        int count = BitmapUtils.randomInt(4) + 4;

        for (int i = 0; i < count; i++) {
            float angle = (float) ((BitmapUtils.randomInt(120) + 210) * 0.017453292519943295);
            int distance = BitmapUtils.randomInt(6) + 4;
            int px = (int) (x + distance * Math.cos(angle));
            int py = (int) (y + distance * Math.sin(angle));
            int speed = shotSpeed + BitmapUtils.randomInt(speedRange);
            float vx = (float) (speed * Math.cos(angle));
            float vy = -(float) (Math.sin(angle) * speed);
            int size = ScreenLayout.bubbleSize;
            int radius = (int) (size * 0.25) + BitmapUtils.randomInt((int) (size * 0.4));

            GameBoard spark = (GameBoard) sparkPool.acquire();
            spark.start(color, px, py, radius, vx, vy);
            sparks.add(spark);
        }

        // Explosion variant 2 plays only when more than six sparks were spawned.
        SoundManager.playExplosion(count > 6 ? 2 : 0);
    }

    /**
     * The count grows with level as 30 + (10*level + 30)*level plus a random part, so level 0
     * gives about 30 and level 2 gives 130 plus the random part.
     */
    public void spawnBurst(int color, int x, int y, int level) {
        int count = BitmapUtils.randomInt(5) + 30 + (level * 10 + 30) * level;

        for (int i = 0; i < count; i++) {
            float angle = (float) ((BitmapUtils.randomInt(120) + 210) * 0.017453292519943295);
            int distance = (int) (ScreenLayout.bubbleSize * 0.2) + BitmapUtils.randomInt((int) (ScreenLayout.bubbleSize * 0.2));
            int px = (int) (x + distance * Math.cos(angle));
            int py = (int) (y + distance * Math.sin(angle));
            int speed = shotSpeed + BitmapUtils.randomInt(speedRange);
            float vx = (float) (speed * Math.cos(angle));
            float vy = -(float) (Math.sin(angle) * speed);
            int size = ScreenLayout.bubbleSize;
            int radius = (int) (size * 0.1) + BitmapUtils.randomInt((int) (size * 0.6));

            GameBoard spark = (GameBoard) sparkPool.acquire();
            spark.start(color, px, py, radius, vx, vy);
            sparks.add(spark);
        }

        SoundManager.playExplosion(level + 3);
    }

    /**
     * Draws nothing unless paused. With the menu shown it draws the dim layer and the six menu
     * buttons; otherwise it draws the retry and levels buttons and, chosen by won, one of
     * winSprite and loseSprite.
     */
    public void draw(Canvas canvas) {
        if (ScreenLayout.isPaused) {
            if (ScreenLayout.isMenuShown) {
                canvas.drawBitmap(menuDimBitmap, 0.0F, ScreenLayout.bottomBarHeight, alphaPaint);
                sprite1.draw(canvas);
                sprite2.draw(canvas);
                sprite3.draw(canvas);
                sprite4.draw(canvas);
                sprite5.draw(canvas);
                sprite6.draw(canvas);
            } else {
                sprite7.draw(canvas);
                sprite8.draw(canvas);

                if (won) {
                    winSprite.draw(canvas);
                } else {
                    loseSprite.draw(canvas);
                }
            }
        }
    }

    public void onShotAdded(Bubble shot) {
    }

    /**
     * isMenuShown false sends updateAnimation to the result branch, and fading true with
     * fadeProgress 0 starts the fly-in. Only the result sprite that matches won is enabled.
     */
    public void setWin(boolean won) {
        this.won = won;
        ScreenLayout.isPaused = true;
        ScreenLayout.isMenuShown = false;
        fading = true;
        fadeProgress = 0.0F;
        fadeDone = false;
        sprite7.setDisabled(false);
        sprite8.setDisabled(false);
        winSprite.setDisabled(!won);
        loseSprite.setDisabled(won);
    }

    /**
     * Checks whether a point touches an active bubble next to the cell it maps to. Points more
     * than bubbleDiameter below topRow cannot touch and return early.
     */
    public boolean isHit(float touchX, float touchY) {
        boolean hit = false;
        if (touchY - rowY[topRow] > ScreenLayout.bubbleDiameter) {
            return hit;
        } else {
            mapTouchToCell(touchX, touchY, tmpPoint);
            int row = tmpPoint.x;
            int col = tmpPoint.y;
            int[] dyTable = row % 2 == 0 ? neighbourDyEven : neighbourDyOdd;

            // Only the first four neighbour entries are checked: the two cells in the next ring
            // row, which sits higher on screen, and the two beside. With neighbourDyEven, row 4
            // column 3 checks row 5 columns 3 and 4 and row 4 columns 2 and 4.
            for (int i = 0; i < neighbourCount - 2; i++) {
                int r = wrapIndex(neighbourDx[i] + row);
                int c = dyTable[i] + col;
                Bubble2 cell = grid[r][c];
                if (cell.active) {
                    int cx = isOddRow(r) ? oddRowX[c] : evenRowX[c];
                    int cy = rowY[r];
                    if (withinRadius(cx, cy, touchX, touchY)) {
                        return true;
                    }
                }
            }

            return hit;
        }
    }

    /**
     * A breadth-first search from the given cell over active neighbours of the same colour,
     * storing each pair in matchList. Neighbours of another colour are marked Edge once and kept
     * in edgeList. The row index wraps with wrapIndex, and the column may reach 0 or rowLength+1,
     * which are inactive padding cells.
     */
    public boolean tryMatch(int row, int col) {
        boolean matched = false;
        int color = grid[row][col].color;
        clearVisited();
        clearQueue();
        pushQueue(row);
        pushQueue(col);
        visitState[row][col] = stateMatched;
        matchCount = 0;
        matchList[matchCount] = row;
        matchList[matchCount + 1] = col;
        matchCount += 2;
        edgeCount = 0;

        while (!queueEmpty()) {
            int r = pollQueue();
            int c = pollQueue();
            int[] dyTable = r % 2 == 0 ? neighbourDyEven : neighbourDyOdd;

            for (int i = 0; i < neighbourCount; i++) {
                int nr = wrapIndex(neighbourDx[i] + r);
                int nc = dyTable[i] + c;
                Bubble2 cell = grid[nr][nc];
                if (cell.active && visitState[nr][nc] == stateEmpty) {
                    if (cell.color == color) {
                        pushQueue(nr);
                        pushQueue(nc);
                        matchList[matchCount] = nr;
                        matchList[matchCount + 1] = nc;
                        matchCount += 2;
                        visitState[nr][nc] = stateMatched;
                    } else {
                        visitState[nr][nc] = stateEdge;
                        edgeList[edgeCount] = nr;
                        edgeCount++;
                        edgeList[edgeCount] = nc;
                        edgeCount++;
                    }
                }
            }
        }

        // Reached when at least three bubbles match. Each edge cell then seeds a floodCheck: a
        // detached region moves into dropList and is marked Removed, while an attached one is
        // marked Done so later checks reaching it stop at once. Below three, matchList still holds
        // the group but dropCount keeps its earlier value.
        if (matchCount >= 6) {
            fillStartIndex = findFillStart();
            dropCount = 0;

            for (int i = 0; i < edgeCount; i += 2) {
                if (floodCheck(edgeList[i], edgeList[i + 1])) {
                    for (int j = 0; j < removeCount; j += 2) {
                        dropList[dropCount] = removeList[j];
                        dropList[dropCount + 1] = removeList[j + 1];
                        dropCount += 2;
                        visitState[removeList[j]][removeList[j + 1]] = stateRemoved;
                    }
                } else {
                    for (int j = 0; j < removeCount; j += 2) {
                        visitState[removeList[j]][removeList[j + 1]] = stateDone;
                    }
                }
            }

            matched = true;
        }

        return matched;
    }

    /**
     * The size comes from the width of the scaled pause bitmap, and the asset is stretched to a
     * size-by-size square. bindSprites and initRandom run last because they read this bitmap,
     * cursorY and the images loadBitmaps prepared.
     */
    void loadCursor() {
        int size = ScreenLayout.loadKScaledBitmap(R.drawable.btn_pause).getWidth();

        Bitmap bitmap = ScreenLayout.loadAssetBitmap(R.drawable.btn_pause);
        cursorBitmaps[0] = Bitmap.createScaledBitmap(bitmap, size, size, true);
        ScreenLayout.loadAssetBitmap(R.drawable.btn_pause);
        cursorX = (int) (cursorBitmaps[0].getWidth() * 0.05);
        cursorY = (int) (cursorBitmaps[0].getHeight() * 0.05) + ScreenLayout.bottomBarHeight;
        frameSprite.setImages(cursorBitmaps[0], cursorBitmaps[0], cursorX, cursorY);
        frameSprite.setListener(this, 0);
        bindSprites();
        initRandom();
    }

    /**
     * idleTimer starts above the 1.1 threshold, so updateDrop warns on its next pass.
     */
    public void startDrop() {
        dropping = true;
        dropTimer = 0.0F;
        flashing = false;
        popTimer = 0.0F;
        idleTimer = 1.1F;
    }

    public void stopDrop() {
        dropping = false;
    }

    public void onDropTimeout() {
    }

    /**
     * Callers check queueEmpty first. The head wraps to 0 at queueCapacity, as pushQueue's tail
     * does, and tryMatch and floodCheck pop two values per cell, row then column.
     */
    public int pollQueue() {
        int index = queue[queueHead];
        queueHead++;
        if (queueHead >= queueCapacity) {
            queueHead = 0;
        }

        return index;
    }

    public boolean queueEmpty() {
        return queueHead == queueTail;
    }

    public void clearQueue() {
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Triggered by power 3; maxTime starts at 600 and timeLeft at six bubbleSpacings.
     */
    public void startTimer() {
        SoundManager.playPushup();
        timerActive = true;
        maxTime = 600.0F;
        timeLeft = ScreenLayout.bubbleSpacing * 6;
    }

    public void openMenu() {
        aimReleased = false;
        aimAccepted = false;
        // Saved so closeMenu can restore it when the menu closes.
        ScreenLayout.previousState = ScreenLayout.playState;
        ScreenLayout.playState = 2;
        show();
    }

    /**
     * show resets fadeProgress to 0, so it is set to revealDuration afterwards, and the next
     * updateAnimation sees t at or above 1 and finishes the fly-in in one frame. With timeStep
     * 0.016, t is about 1.05, lerpPoint clamps the sprites to their row points, and fadeAlpha is
     * 63.
     */
    public void openMenuInstantly() {
        ScreenLayout.previousState = ScreenLayout.playState;
        ScreenLayout.playState = 2;
        show();
        fadeProgress = revealDuration;
    }

    /**
     * Listener ids 5 to 10 belong to the menu sprites and 1 to 4 to the result sprites. Every
     * sprite starts disabled until show or setWin enables its group. soundOnImage is also the
     * image toggleSound shows while sound is enabled.
     */
    public void bindSprites() {
        sprite1.setImage(resumeImage, flyPointA);
        sprite1.setListener(this, 5);
        sprite1.setDisabled(true);
        sprite2.setImage(restartImage, flyPointB);
        sprite2.setListener(this, 6);
        sprite2.setDisabled(true);
        sprite3.setImage(soundOnImage, flyPointC);
        sprite3.setListener(this, 7);
        sprite3.setDisabled(true);
        sprite4.setImage(scoresImage, flyPointD);
        sprite4.setListener(this, 8);
        sprite4.setDisabled(true);
        sprite5.setImage(homeImage, flyPointE);
        sprite5.setListener(this, 9);
        sprite5.setDisabled(true);
        sprite6.setImage(rateImage, flyPointF);
        sprite6.setListener(this, 10);
        sprite6.setDisabled(true);
        sprite7.setImage(retryImage, flyPointG);
        sprite7.setListener(this, 1);
        sprite7.setDisabled(true);
        sprite8.setImage(levelsImage, flyPointH);
        sprite8.setListener(this, 2);
        sprite8.setDisabled(true);
        winSprite.setImage(nextImage, flyPointI);
        winSprite.setListener(this, 3);
        winSprite.setDisabled(true);
        loseSprite.setImage(skipImage, flyPointJ);
        loseSprite.setListener(this, 4);
        loseSprite.setDisabled(true);
    }

    /**
     * Power 3 starts the timer and sets no flag. Powers 0, 1, 2 and 4 activate their button and
     * set the flag that releasePower clears. Any other value, 7 included, does nothing.
     */
    public void triggerPower(int power) {
        switch (power) {
            case 0:
                powerA.activate();
                hasPowerA = true;
                break;
            case 1:
                powerB.activate();
                hasPowerB = true;
                break;
            case 2:
                powerC.activate();
                hasPowerC = true;
                break;
            case 3:
                startTimer();
                break;
            case 4:
                powerD.activate();
                hasPowerD = true;
                break;
            default:
                break;
        }
    }

    /**
     * The same spray as spawnSparks, but started with startPower, with a radius of a tenth of a
     * bubble plus up to 0.65 of one, and with no sound.
     */
    public void spawnLightSparks(int power, int x, int y) {
        int count = BitmapUtils.randomInt(4) + 2;

        for (int i = 0; i < count; i++) {
            float angle = (float) ((BitmapUtils.randomInt(120) + 210) * 0.017453292519943295);
            int distance = BitmapUtils.randomInt(6) + 4;
            int px = (int) (x + distance * Math.cos(angle));
            int py = (int) (y + distance * Math.sin(angle));
            int speed = shotSpeed + BitmapUtils.randomInt(speedRange);
            float vx = (float) (speed * Math.cos(angle));
            float vy = -(float) (Math.sin(angle) * speed);
            int size = ScreenLayout.bubbleSize;
            int radius = (int) (size * 0.1) + BitmapUtils.randomInt((int) (size * 0.65));

            GameBoard spark = (GameBoard) sparkPool.acquire();
            spark.startPower(power, px, py, radius, vx, vy);
            sparks.add(spark);
        }
    }

    /**
     * Walks from topRow, the lowest row on screen, toward bottomRow. The first row whose top edge
     * is above bottomBarHeight ends the walk, since every later row sits higher.
     */
    public void drawRows(Canvas canvas) {
        // bottomRow is included, since the loop stops at the slot after it.
        for (int row = topRow; row != nextIndex(bottomRow); row = nextIndex(row)) {
            if (isRowDanger(row) && flashing) {
                continue;
            }
            int[] offsets = isOddRow(row) ? oddRowX : evenRowX;
            int[] leftOffsets = isOddRow(row) ? oddRowLeft : evenRowLeft;

            int y = rowY[row] - ScreenLayout.bubbleHalfHeight;
            if (y < ScreenLayout.bottomBarHeight) {
                break;
            }

            int colCount = rowLength(row);

            for (int col = 1; col <= colCount; col++) {
                Bubble2 cell = grid[row][col];
                if (cell.active) {
                    if (!cell.special) {
                        // Power 7 cells are plain bitmaps placed by their left edge and top, while
                        // other cells draw themselves from their centre.
                        if (cell.power == 7) {
                            canvas.drawBitmap(ScreenLayout.bubbleBitmaps[cell.color], leftOffsets[col], y, null);
                        } else {
                            cell.draw(canvas, offsets[col], ScreenLayout.bubbleHalfHeight + y);
                        }
                    } else {
                        // Special cells shake: updateShake runs once per draw, and its offsets
                        // move the bitmap or the centre.
                        cell.updateShake();
                        int fx = cell.offsetX;
                        int fy = cell.offsetY;
                        if (cell.power == 7) {
                            canvas.drawBitmap(ScreenLayout.bubbleBitmaps[cell.color], fx + leftOffsets[col], fy + y, null);
                        } else {
                            cell.draw(canvas, fx + offsets[col], fy + (ScreenLayout.bubbleHalfHeight + y));
                        }
                    }
                }
            }
        }
    }

    /**
     * Floods from one edge cell through active cells that are not Matched. It returns false at
     * once if the seed is already Done or Removed (with removeCount 0) or lies in fillStartIndex,
     * and also as soon as the walk reaches that row or a Done cell. true means the region reached
     * neither and is detached. Either way removeList holds the cells reached so far, which
     * tryMatch marks Removed or Done.
     */
    public boolean floodCheck(int bx, int by) {
        boolean isolated = false;
        removeCount = 0;
        if (visitState[bx][by] == stateDone || visitState[bx][by] == stateRemoved) {
            return isolated;
        } else {
            clearQueue();
            pushQueue(bx);
            pushQueue(by);
            removeList[removeCount] = bx;
            removeCount++;
            removeList[removeCount] = by;
            removeCount++;
            visitState[bx][by] = stateFloating;
            if (bx == fillStartIndex) {
                return isolated;
            } else {
                while (!queueEmpty()) {
                    int row = pollQueue();
                    int col = pollQueue();

                    int[] dyTable = row % 2 == 0 ? neighbourDyEven : neighbourDyOdd;

                    for (int i = 0; i < neighbourCount; i++) {
                        int nr = wrapIndex(neighbourDx[i] + row);
                        int nc = dyTable[i] + col;
                        // Matched cells act as walls, and Floating or Removed cells are not queued
                        // again.
                        if (grid[nr][nc].active && visitState[nr][nc] != stateMatched) {
                            if (nr == fillStartIndex || visitState[nr][nc] == stateDone) {
                                return isolated;
                            }

                            if (visitState[nr][nc] == stateEmpty || visitState[nr][nc] == stateEdge) {
                                removeList[removeCount] = nr;
                                removeCount++;
                                removeList[removeCount] = nc;
                                removeCount++;
                                pushQueue(nr);
                                pushQueue(nc);
                                visitState[nr][nc] = stateFloating;
                            }
                        }
                    }
                }

                return true;
            }
        }
    }

    @Override
    public void update() {
        // A press picks the first sprite under the touch and holds it; while held, its pressed
        // look follows whether the touch is still inside, and a release inside clicks it. With no
        // button held, a pending aim below two bubbleSpacings is committed. touchDown is cleared
        // every frame and touchUp once handled, and while paused the popup animation advances.
        int tx = touchX;
        int ty = touchY;

        if (touchDown) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].contains(tx, ty)) {
                    activeButton = sprites[i];
                    buttonHeld = true;
                    break;
                }
            }
        }

        if (buttonHeld) {
            activeButton.setPressed(activeButton.contains(tx, ty));
        } else if (ty > ScreenLayout.bubbleSpacing * 2 && aimPending) {
            commitAim();
            aimPending = false;
        }

        touchDown = false;
        if (touchUp) {
            if (buttonHeld) {
                if (activeButton.contains(tx, ty)) {
                    activeButton.click();
                    activeButton.setPressed(false);
                    activeButton = null;
                }

                buttonHeld = false;
                aimPending = false;
            }
            touchUp = false;
        }

        if (ScreenLayout.isPaused) {
            updateAnimation();
        }
    }

    public void releasePower(int power) {
        switch (power) {
            case 0:
                hasPowerA = false;
                break;
            case 1:
                hasPowerB = false;
                break;
            case 2:
                hasPowerC = false;
                break;
            case 4:
                hasPowerD = false;
                break;
            default:
                break;
        }
    }

    public void drawPopups(Canvas canvas) {
        for (int i = 0; i < popups.size(); i++) {
            EffectGroup popup = (EffectGroup) popups.get(i);
            popup.draw(canvas);
        }
    }

    /**
     * The same search as tryMatch, except that neighbour rows are not wrapped; floodCheck, called
     * from it, still wraps. Keep the two searches in step when changing either.
     */
    public boolean tryMatchAlt(int row, int col) {
        boolean matched = false;
        int color = grid[row][col].color;
        clearVisited();
        clearQueue();
        pushQueue(row);
        pushQueue(col);
        visitState[row][col] = stateMatched;
        matchCount = 0;
        matchList[matchCount] = row;
        matchList[matchCount + 1] = col;
        matchCount += 2;
        edgeCount = 0;

        while (!queueEmpty()) {
            int r = pollQueue();
            int c = pollQueue();

            int[] dyTable = r % 2 == 0 ? neighbourDyEven : neighbourDyOdd;

            for (int i = 0; i < neighbourCount; i++) {
                int nr = neighbourDx[i] + r;
                int nc = dyTable[i] + c;

                // no wrap-around: rows outside the ring are skipped
                if (nr >= 0 && nr < ringSize) {
                    Bubble2 cell = grid[nr][nc];
                    if (cell.active && visitState[nr][nc] == stateEmpty) {
                        if (cell.color == color) {
                            pushQueue(nr);
                            pushQueue(nc);
                            matchList[matchCount] = nr;
                            matchList[matchCount + 1] = nc;
                            matchCount += 2;
                            visitState[nr][nc] = stateMatched;
                        } else {
                            visitState[nr][nc] = stateEdge;
                            edgeList[edgeCount] = nr;
                            edgeCount++;
                            edgeList[edgeCount] = nc;
                            edgeCount++;
                        }
                    }
                }
            }
        }

        if (matchCount >= 6) {
            fillStartIndex = findFillStart();
            dropCount = 0;

            for (int i = 0; i < edgeCount; i += 2) {
                if (floodCheck(edgeList[i], edgeList[i + 1])) {
                    for (int j = 0; j < removeCount; j += 2) {
                        dropList[dropCount] = removeList[j];
                        dropList[dropCount + 1] = removeList[j + 1];
                        dropCount += 2;
                        visitState[removeList[j]][removeList[j + 1]] = stateRemoved;
                    }
                } else {
                    for (int j = 0; j < removeCount; j += 2) {
                        visitState[removeList[j]][removeList[j + 1]] = stateDone;
                    }
                }
            }

            matched = true;
        }

        return matched;
    }

    /**
     * Opens the pause menu: stops sound, shows the pause frame, enables the six menu sprites and
     * starts the fly-in from fadeProgress 0. isMenuShown true selects the menu branch of draw and
     * updateAnimation.
     */
    public void show() {
        SoundManager.stop();
        frameSprite.setActive(true);
        ScreenLayout.isPaused = true;
        ScreenLayout.isMenuShown = true;
        fading = true;
        fadeProgress = 0.0F;
        fadeDone = false;
        sprite1.setDisabled(false);
        sprite2.setDisabled(false);
        sprite3.setDisabled(false);
        sprite4.setDisabled(false);
        sprite5.setDisabled(false);
        sprite6.setDisabled(false);
    }

    /**
     * Adds dy to the y of every live row; a positive dy moves rows down toward warningY.
     */
    public void shiftRows(int dy) {
        for (int row = topRow; row != nextIndex(bottomRow); row = nextIndex(row)) {
            rowY[row] = rowY[row] + dy;
        }
    }

    public void drawSparks(Canvas canvas) {
        for (int i = 0; i < sparks.size(); i++) {
            GameBoard spark = (GameBoard) sparks.get(i);
            spark.draw(canvas);
        }
    }

    /**
     * Odd rows hold ScreenLayout.columnCount bubbles and even rows one fewer, so 8 columns give 8 and
     * 7 alternately.
     */
    public int rowLength(int row) {
        int length;
        if (row % 2 != 0) {
            length = ScreenLayout.columnCount;
        } else {
            length = ScreenLayout.columnCount - 1;
        }

        return length;
    }

    /**
     * Starts the fly-out. Setting fading false, fadeProgress 0 and fadeDone false makes
     * updateAnimation move the sprites back and call closeMenu or hideAll when done.
     */
    public void hide() {
        fading = false;
        fadeProgress = 0.0F;
        fadeDone = false;
    }

    public void drawFlyers(Canvas canvas) {
        for (int i = 0; i < flyers.size(); i++) {
            BubbleGrid flyer = (BubbleGrid) flyers.get(i);
            flyer.draw(canvas);
        }
    }

    /**
     * Closes the menu popup and restores the state saved by openMenu or openMenuInstantly.
     * menuEvent 6 and 9 both call onReset.
     */
    public void closeMenu() {
        // Unpausing and restoring previousState here pairs with openMenu saving it.
        frameSprite.setActive(false);
        ScreenLayout.isPaused = false;
        ScreenLayout.playState = ScreenLayout.previousState;
        sprite1.setDisabled(true);
        sprite2.setDisabled(true);
        sprite3.setDisabled(true);
        sprite4.setDisabled(true);
        sprite5.setDisabled(true);
        sprite6.setDisabled(true);
        switch (menuEvent) {
            case 6:
                onReset();
                break;
            case 9:
                onReset();
                break;
            default:
                break;
        }
    }

    /**
     * topShot shows whenever showGuide is set, even in playState 3 or 4, which hide the moving and
     * loaded bubbles.
     */
    public void drawGuide(Canvas canvas) {
        if (showGuide) {
            topShot.draw(canvas);
        }

        if (ScreenLayout.playState == 4 || ScreenLayout.playState == 3) {
            return;
        }

        if (aiming) {
            midShot.draw(canvas);
        }

        if (readyToShoot) {
            bottomShot.draw(canvas);
        }
    }

    /**
     * True once the row's lower edge passes warningY.
     */
    public boolean isRowDanger(int row) {
        // With bubbleHalfHeight 20, a row at y 900 reaches 920, so a warningY of 910 counts as
        // danger.
        return rowY[row] + ScreenLayout.bubbleHalfHeight > ScreenLayout.warningY;
    }

    /**
     * The new image is placed at rowPointC, the button's resting spot, and listener id 7 is set
     * again after the image.
     */
    public void toggleSound() {
        SoundManager.enabled = !SoundManager.enabled;
        sprite3.setImage(SoundManager.enabled ? soundOnImage : soundOffImage, rowPointC);
        sprite3.setListener(this, 7);
    }

    /**
     * The tail wraps to 0 at queueCapacity, so values are read back in the order written.
     */
    public void pushQueue(int value) {
        queue[queueTail] = value;
        queueTail++;
        if (queueTail >= queueCapacity) {
            queueTail = 0;
        }
    }

    /**
     * Traces E, A, C, aimEnd, D, B, F and back to E: a shaft from the launcher side points to
     * aimMid, widening to C and D and meeting at aimEnd. It uses the points from the last
     * updateGuide.
     */
    public void drawAimPath(Canvas canvas) {
        boundaryPath.reset();
        boundaryPath.moveTo(pathPointE.x, pathPointE.y);
        boundaryPath.lineTo(pathPointA.x, pathPointA.y);
        boundaryPath.lineTo(pathPointC.x, pathPointC.y);
        boundaryPath.lineTo(aimEnd.x, aimEnd.y);
        boundaryPath.lineTo(pathPointD.x, pathPointD.y);
        boundaryPath.lineTo(pathPointB.x, pathPointB.y);
        boundaryPath.lineTo(pathPointF.x, pathPointF.y);
        boundaryPath.close();
        canvas.drawPath(boundaryPath, aimPaint);
    }

    /**
     * Like hide, but fadeDone keeps its value.
     */
    public void reset() {
        fading = false;
        fadeProgress = 0.0F;
    }

    public void drawOverlay(Canvas canvas) {
    }

    /**
     * Runs when the result popup's fly-out ends; it resets, unpauses and disables the four result
     * sprites.
     */
    public void hideAll() {
        onReset();
        ScreenLayout.isPaused = false;
        sprite7.setDisabled(true);
        sprite8.setDisabled(true);
        winSprite.setDisabled(true);
        loseSprite.setDisabled(true);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        canvas.drawBitmap(ScreenLayout.backgroundBitmap, 0.0F, 0.0F, null);
    }

    /**
     * With fading true, sprites fly in from their fly points to their row points. With fading
     * false they take the same path in reverse, which ends in closeMenu or hideAll. t is not clamped
     * here; lerpPoint clamps it at 1.
     */
    public void updateAnimation() {
        if (!ScreenLayout.isPaused) {
            return;
        } else {
            if (ScreenLayout.isMenuShown) {
                if (fadeDone) {
                    return;
                } else {
                    // t is progress as a share of revealDuration. With revealDuration 0.3 and
                    // fadeProgress 0.15, t is 0.5, fadeAlpha is 30 and each sprite sits halfway
                    // along its path.
                    fadeProgress += ScreenLayout.timeStep;
                    float t = fadeProgress / revealDuration;
                    if (fading) {
                        fadeAlpha = fadeOffset + (int) (fadeRange * t);
                        lerpPoint(flyPointA, rowPointA, t);
                        sprite1.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointB, rowPointB, t);
                        sprite2.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointC, rowPointC, t);
                        sprite3.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointD, rowPointD, t);
                        sprite4.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointE, rowPointE, t);
                        sprite5.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointF, rowPointF, t);
                        sprite6.setPosition(scratchPoint.x, scratchPoint.y);
                        if (fadeProgress >= revealDuration) {
                            fadeDone = true;
                        }
                    } else {
                        // The fly-out runs the same paths with 1 - t, so the sprites return to
                        // their fly points, and once fadeProgress reaches revealDuration,
                        // closeMenu ends the menu.
                        float invT = 1.0F - t;
                        fadeAlpha = fadeOffset + (int) (fadeRange * invT);
                        lerpPoint(flyPointA, rowPointA, invT);
                        sprite1.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointB, rowPointB, invT);
                        sprite2.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointC, rowPointC, invT);
                        sprite3.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointD, rowPointD, invT);
                        sprite4.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointE, rowPointE, invT);
                        sprite5.setPosition(scratchPoint.x, scratchPoint.y);
                        lerpPoint(flyPointF, rowPointF, invT);
                        sprite6.setPosition(scratchPoint.x, scratchPoint.y);
                        if (fadeProgress >= revealDuration) {
                            fadeDone = true;
                            closeMenu();
                        }
                    }

                    alphaPaint.setAlpha(fadeAlpha);
                    return;
                }
            } else {
                // The result branch has no fadeDone check, so it keeps running on each paused
                // frame; after the fly-in, lerpPoint's clamp holds the sprites at their row
                // points, and after the fly-out hideAll unpauses, which stops the branch.
                fadeProgress += ScreenLayout.timeStep;
                float t = fadeProgress / revealDuration;
                if (fading) {
                    lerpPoint(flyPointG, rowPointG, t);
                    sprite7.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointH, rowPointH, t);
                    sprite8.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointI, rowPointI, t);
                    winSprite.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointJ, rowPointJ, t);
                    loseSprite.setPosition(scratchPoint.x, scratchPoint.y);
                    if (fadeProgress >= revealDuration) {
                        fadeDone = true;
                    }
                } else {
                    float invT = 1.0F - t;
                    lerpPoint(flyPointG, rowPointG, invT);
                    sprite7.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointH, rowPointH, invT);
                    sprite8.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointI, rowPointI, invT);
                    winSprite.setPosition(scratchPoint.x, scratchPoint.y);
                    lerpPoint(flyPointJ, rowPointJ, invT);
                    loseSprite.setPosition(scratchPoint.x, scratchPoint.y);
                    if (fadeProgress >= revealDuration) {
                        fadeDone = true;
                        hideAll();
                    }
                }
                alphaPaint.setAlpha(fadeAlpha);
            }
        }
    }

    public void drawOverlayImage(Canvas canvas) {
        if (showOverlay) {
            // Draws the launcher bitmap at the left edge with its vertical centre on warningY.
            canvas.drawBitmap(ScreenLayout.launcherBitmap, 0.0F, ScreenLayout.warningY - ScreenLayout.launcherHalfHeight, null);
        }
    }

    public void drawAims(Canvas canvas) {
        for (int i = 0; i < shots.size(); i++) {
            Bubble shot = (Bubble) shots.get(i);
            shot.draw(canvas);
        }
    }

    @Override
    public void onEvent(int id) {
    }

    public void drawTop(Canvas canvas) {
    }

    public void drawPowers(Canvas canvas) {
        for (int i = 0; i < powerButtons.length; i++) {
            powerButtons[i].draw(canvas);
        }

        bonusBar.draw(canvas);
    }

    /**
     * initLayout runs first so that bubbleSize is set before the spark speeds are derived from it.
     */
    public void initGame() {
        ScreenLayout.initLayout();
        createPowers();
        shotSpeed = (int) (1.5789474F * ScreenLayout.bubbleSize);
        speedRange = (int) (3.1578948F * ScreenLayout.bubbleSize);
    }

    public void newGame() {
    }

    public void onReset() {
    }

    /**
     * Returns every live pooled object to its pool, calling releaseAll on each popup first. The
     * target resets to straight above the launcher, two spacings up; only lastTargetY is synced,
     * so updateGuide still rebuilds the arrow if lastTargetX differs.
     */
    public void restart() {
        score = 0;
        resetGrid();
        initialized = true;
        comboCount = 0;

        while (shots.size() > 0) {
            shotPool.release((Bubble) shots.remove(0));
        }
        while (popups.size() > 0) {
            ((EffectGroup) popups.get(0)).releaseAll();
            popupPool.release((EffectGroup) popups.remove(0));
        }
        while (sparks.size() > 0) {
            sparkPool.release((GameBoard) sparks.remove(0));
        }
        while (flyers.size() > 0) {
            flyerPool.release((BubbleGrid) flyers.remove(0));
        }

        targetX = launchCenter.x;
        targetY = launchCenter.y - ScreenLayout.bubbleSpacing * 2;
        lastTargetY = targetY;
        aimAccepted = false;
        aimReleased = false;
        timerActive = false;
        timeLeft = 0.0F;
        dropping = false;
        dropDone = false;
        ScreenLayout.playState = 0;
        showOverlay = true;
        hasPowerA = false;
        hasPowerB = false;
        hasPowerC = false;
        gameOver = false;
    }

    /**
     * Puts the next bubble at the left shooter slot and the loaded bubble at the launcher, ready
     * to fire with midShot idle.
     */
    public void layoutSprites() {
        onShotAdded(bottomShot);
        readyToShoot = true;
        onShotAdded(topShot);
        showGuide = true;
        aiming = false;
        aimStep = 0;
        topShot.setPosition(ScreenLayout.leftShooterX, ScreenLayout.shooterY);
        bottomShot.setPosition(ScreenLayout.centerX, ScreenLayout.shooterBaseY);
    }

    public void moveRows() {
    }

    /**
     * The same keep-or-release loop as updateFlyers, returning finished popups to popupPool.
     */
    public void updatePopups() {
        int i = 0;
        while (i < popups.size()) {
            EffectGroup popup = (EffectGroup) popups.get(i);
            if (!popup.finished) {
                popup.update();
                i++;
                continue;
            }
            popups.remove(popup);
            popupPool.release(popup);
        }
    }

    /**
     * The same keep-or-release loop, returning finished sparks to sparkPool.
     */
    public void updateSparks() {
        int i = 0;
        while (i < sparks.size()) {
            GameBoard spark = (GameBoard) sparks.get(i);
            if (!spark.done) {
                spark.update();
                i++;
                continue;
            }
            sparks.remove(spark);
            sparkPool.release(spark);
        }
    }
}
