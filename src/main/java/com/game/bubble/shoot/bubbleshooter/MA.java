/*
 * Runs every screen in one activity by swapping content views: showScreen records the screen
 * number and builds the menu, the level list, the game or the scores, and onBackPressed uses that
 * number to step back. gameMode is static, so the level list, startGame and showScores all see the
 * mode picked on the menu. During play PlayView redraws without pause, stepping the BubbleGame
 * each frame and passing it touches through BubbleGame's static fields; the scores screen compares
 * results against the best stored per mode by BitmapUtils.
 */
package com.game.bubble.shoot.bubbleshooter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher activity. Screen 0 is the main menu, 1 the level list, 2 the game of gameMode and
 * 3 the scores.
 */
public class MA extends Activity {
    static final String STARS = "\u2605\u2605\u2605\u2606\u2606\u2606";
    public static int gameMode;
    public Handler handler;
    public BubbleGame game;
    View gameView;
    int screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        ScreenLayout.init(this);
        BubbleGame.initAll();
        SoundManager.load(this);
        showScreen(0);
    }

    public void showScreen(int screen) {
        this.screen = screen;
        switch (screen) {
            case 0:
                showMenu();
                break;
            case 1:
                showLevels();
                break;
            case 2:
                startGame();
                break;
            default:
                showScores();
                break;
        }
    }

    void showMenu() {
        setContentView(R.layout.main_menu);
        findViewById(R.id.mode_endless).setOnClickListener(v -> play(0));
        findViewById(R.id.mode_levels).setOnClickListener(v -> {
            gameMode = 1;
            showScreen(1);
        });
        findViewById(R.id.mode_time).setOnClickListener(v -> play(2));
    }

    void play(int mode) {
        gameMode = mode;
        showScreen(2);
    }

    /**
     * Levels up to the saved progress are open and show their stars; the rest are locked.
     */
    void showLevels() {
        setContentView(R.layout.level_list);
        int progress = BitmapUtils.getLevelProgress();
        String[] items = new String[BubbleShooterScreen.levelOrder.length];
        for (int i = 0; i < items.length; i++) {
            int stars = BitmapUtils.getStars(BubbleShooterScreen.levelOrder[i]);
            // The open text takes three characters of STARS starting at 3 - stars, so stars must
            // be 0 to 3: 2 stars take characters 1 to 3, the last two of the first three and the
            // first of the last three. Rows are numbered from 1, and the stored stars are keyed by
            // the level id in levelOrder, not by the row.
            items[i] = i <= progress ? getString(R.string.level_open, i + 1, STARS.substring(3 - stars, 6 - stars)) : getString(R.string.level_locked, i + 1);
        }
        ListView list = findViewById(R.id.level_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public boolean isEnabled(int position) {
                // Locked rows cannot be clicked, so the listener below only sees open positions.
                return position <= progress;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The row index, not the level id, goes to levelIndex.
            BubbleShooterScreen.levelIndex = position;
            play(1);
        });
    }

    /**
     * A new scene of gameMode, started by newGame, unpaused whatever the last game left open.
     */
    void startGame() {
        // Mode 0 is endless and 1 levels; any other mode gets GameScene, the timed game.
        game = gameMode == 0 ? new BubbleShooterScene() : gameMode == 1 ? new BubbleShooterScreen() : new GameScene();
        gameView = new PlayView(this);
        setContentView(gameView);
        ScreenLayout.isPaused = false;
        game.initGame();
        game.newGame();
    }

    /**
     * The last result and the best of the mode, which it raises: the score, or in time attack the
     * time of a cleared board, where the lowest is best.
     */
    void showScores() {
        setContentView(R.layout.scores);
        boolean timed = gameMode == 2;
        // Time attack casts elapsedTime down to whole seconds: 75.4 gives 75, which the / 60 and %
        // 60 below show as 1:15.
        int result = timed ? (int) GameScene.elapsedTime : BubbleGame.score;
        int best = BitmapUtils.getBestScore(gameMode);
        // A stored 0 means no time yet, so any cleared time replaces it, and an uncleared timed
        // run never changes the best. A score replaces the best only when strictly higher.
        if (timed ? ((GameScene) game).levelCleared && (best == 0 || result < best) : result > best) {
            best = result;
            BitmapUtils.setBestScore(gameMode, best);
        }
        ((TextView) findViewById(R.id.score_last)).setText(timed ? getString(R.string.time_last, result / 60, result % 60) : getString(R.string.score_last, result));
        ((TextView) findViewById(R.id.score_best)).setText(timed ? getString(R.string.time_best, best / 60, best % 60) : getString(R.string.score_best, best));
        findViewById(R.id.score_back).setOnClickListener(v -> onBackPressed());
    }

    /**
     * In a game back opens the pause menu; from the scores it returns to the game that opened
     * them, else to the main menu.
     */
    @Override
    public void onBackPressed() {
        switch (screen) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                showScreen(0);
                break;
            case 2:
                // Once paused, further back presses are ignored; the pause menu's own buttons
                // close it.
                if (!ScreenLayout.isPaused) {
                    game.openMenu();
                }
                break;
            default:
                if (ScoreScreen.fromGame) {
                    ScoreScreen.fromGame = false;
                    // The kept gameView and game come back as they were, still paused, without
                    // running startGame again.
                    screen = 2;
                    setContentView(gameView);
                } else {
                    showScreen(0);
                }
                break;
        }
    }

    /**
     * Runs one frame of the game on each draw and hands touches to it.
     */
    class PlayView extends View {

        PlayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each onDraw steps and draws one frame and invalidate asks for the next, so the loop
            // runs as fast as the view redraws.
            game.updateFrame();
            game.drawOverlay(canvas);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every move, down and up updates the point and sets aimPending; this view only sets
            // touchDown and touchUp and does not clear them.
            BubbleGame.touchX = (int) event.getX();
            BubbleGame.touchY = (int) event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                BubbleGame.touchDown = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                BubbleGame.touchUp = true;
            }
            BubbleGame.aimPending = true;
            // Returning true claims the whole gesture, so the moves and the up still arrive after
            // the down.
            return true;
        }
    }
}
