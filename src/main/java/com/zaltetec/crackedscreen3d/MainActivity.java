/*
 * Runs a timed tapping game and then, after a win or a skip, starts OverlayShowingService and
 * closes itself. The activity first shows the intro layouts. startGame then swaps in a
 * FastRenderView whose background thread counts ticks, moves a target dot at shrinking intervals
 * and redraws it. Meanwhile onTouchEvent, on the UI thread, scores each tap against the dot's
 * current position. Both threads read and write the same activity fields, and only running is
 * volatile. From tick 25 on, taps raise crackStep so that updateScreen layers cracked-glass images
 * and plays sounds; running past TARGET + 10 ticks shows a failure dialog instead.
 */
package com.zaltetec.crackedscreen3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class MainActivity extends Activity {
    FastRenderView renderView;

    private Canvas canvas;
    private Paint paintBall;
    private Paint paintText;
    private Paint paintDark;
    private Paint paintLight;

    private long startTime;
    private long delayTime;
    /**
     * Dot centre as fractions of the display; it is multiplied by canvX and canvY when drawing and
     * when hit-testing.
     */
    private float circleX;
    private float circleY;
    private float displaySizeX;
    private float displaySizeY;
    /**
     * Set on a scored touch and cleared on ACTION_UP, so a held finger scores once even while move
     * events keep arriving.
     */
    private boolean touch;
    private int colour;
    private float touchX;
    private float touchY;
    /**
     * Display width and height in pixels, read in resume; the crack bitmaps are scaled to exactly
     * this size.
     */
    private float canvX;
    private float canvY;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Intent serviceIntent;

    private Bitmap scaledBmp45;
    private Bitmap scaledBmp55;
    private Bitmap scaledBmp70;
    private Bitmap scaledBmp80;
    private Bitmap scaledBmp120;
    private Bitmap scaledBmp135;
    private Bitmap scaledBmp140;
    private Bitmap scaledBmp150;
    private Bitmap scaledBmp160;

    private static final String FINISH_FLAG = "finish";

    private boolean gameStarted;

    private Vibrator vibrator;
    volatile boolean running = false;
    private boolean exiting;

    private boolean gameOver;

    private float accuracy;
    /**
     * Render-thread ticks, incremented once per loop pass. resume does not reset it, so the count
     * carries over a pause.
     */
    private int count = 0;
    private int hits = 0;
    private int misses = 0;
    /**
     * Number of taps made at or after tick 25; updateScreen draws crack layers for values 1 to 3.
     */
    private int crackStep;
    /**
     * A tap made once count has reached TARGET - 1 (28) wins; the render thread gives up after
     * TARGET + 10 (39) ticks.
     */
    private static final int TARGET = 29;
    /**
     * Cleared by the render thread at each tick and set by a scored tap, so only one tap counts
     * per dot position.
     */
    private boolean attempt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen flags are set before any content view, since window features
        // cannot be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

            // On Android 6.0 and later the overlay needs the draw-over-apps grant, so a user
            // without it is sent to that settings screen. In every other case any running overlay
            // is stopped, so reopening the app clears the fake cracks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    Toast.makeText(this, "You need to allow this app to display on top of other apps", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
                else {
                    stopService(new Intent(MainActivity.this, OverlayShowingService.class));

                }
            }
            else{
                stopService(new Intent(MainActivity.this, OverlayShowingService.class));

            }

        // Keeps onResume and onPause away from renderView, which does not exist until startGame
        // runs.
        gameStarted = false;
        setContentView(R.layout.prank_intro);


    }

    public void startGameIntro(View view){
        setContentView(R.layout.activity_main);
    }

    public void startGame(View view){
        // gameStarted must be set before the explicit onResume call below, because that call is
        // what starts the render thread.
        gameStarted = true;
        renderView = new FastRenderView(this);
        setContentView(renderView);

        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream to its maximum, the stream that mgwBeep and the MediaPlayer
        // sounds play on.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        onResume();
    }

    public void exitApp(View view) {
        gameOver = false;
        finish();
    }

    public void skipGame(View view){
        serviceIntent = new Intent(MainActivity.this, OverlayShowingService.class);
        // From Android 8.0 a service started in the background this way needs
        // startForegroundService; the service then calls startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        }
        else {
            startService(serviceIntent);
        }
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (gameStarted) {
            renderView.resume();
            
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        if (gameStarted) {
            renderView.pause();

        }


    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Ignores touches before the game view exists, and after the round has ended or more than
        // TARGET taps have been scored.
        if (!gameStarted){
            return false;
        }
        if ((hits + misses) > TARGET || gameOver) {
            return false;
        }
        // ACTION_UP only re-arms touch and is never scored.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touch = false;
            return false;
        }

        if (touch || attempt) {
            return false;
        }
        vibrator.vibrate(30);

        touch = true;
        attempt = true;

        touchX = event.getX();
        touchY = event.getY();
        // Taps from tick 25 on advance the crack stage, which shows on the next redraw.
        if (count >= 25){
            crackStep++;
        }
        vibrator.vibrate(50);


        // Winning tap, with count at 28 or more: the loop is told to stop, the surface is painted
        // white, a sound plays, the overlay service starts and the activity finishes. Execution
        // still falls through to the hit test below, but updateScreen draws nothing because
        // gameOver is now set.
        if (count + 1 >= TARGET) {
            running = false;
            gameOver = true;
            canvas = renderView.holder.lockCanvas();
            if (canvas != null) {
                canvas.drawRGB(255, 255, 255);
                renderView.holder.unlockCanvasAndPost(canvas);
            }
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bubblewrap4s);
            mediaPlayer.setVolume(0.5f, 0.5f);
            mediaPlayer.start();
            serviceIntent = new Intent(MainActivity.this, OverlayShowingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            vibrator.vibrate(200);
            finish();
        }


        // A hit means the tap lies within 50 px of the dot centre on both axes. On a 1080 px wide
        // display with circleX at 0.5 the centre is x 540, so a tap at x 580 is in range and one
        // at x 600 is not.
        if (Math.abs(touchX - (circleX * canvX)) < 50 && Math.abs(touchY - (circleY * canvY)) < 50) { //HITS

            hits++;
            colour = Color.BLUE;
            renderView.updateScreen(colour);

            // accuracy is recomputed only on hits; for example, 3 hits and 1 miss give 0.75.
            accuracy = (float) hits / (hits + misses);

            mgwBeep(ToneGenerator.TONE_CDMA_CONFIRM);

        } else {
            misses++;
            colour = Color.RED;
            renderView.updateScreen(colour);

            mgwBeep(ToneGenerator.TONE_CDMA_LOW_L);
        }
        return true;

    }

    /**
     * The argument goes to startTone as a ToneGenerator tone type, played for 100 ms at full
     * volume. startTone returns at once, so the generator is released only after the tone.
     */
    static void mgwBeep(int toneType) {
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG.startTone(toneType, 100);
        // The Handler is bound to the main looper rather than to the caller's thread, so the
        // delayed release also works when the render thread calls this. The 200 ms delay leaves
        // room after the 100 ms tone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneG.release();
            }
        }, 200);
    }


    /**
     * Owns the drawing surface and the render thread; as an inner class it works directly on the
     * activity's fields.
     */
    class FastRenderView extends SurfaceView implements Runnable {
        Thread renderThread = null;
        SurfaceHolder holder = getHolder();

        public FastRenderView(Context context) {
            super(context);

        }

        /**
         * Resets the per-round flags, delay, colour and dot position, reads the display size, and
         * builds the paints and scaled bitmaps before starting a new render thread, so the thread
         * starts with all of them set. hits, misses, count and crackStep are left as they were.
         */
        public void resume() {
            running = true;
            gameOver = false;
            exiting = false;
            startTime = System.currentTimeMillis();
            delayTime = 1400;

            touch = false;

            colour = Color.YELLOW;


            circleX = 0.5f;
            circleY = 0.5f;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            displaySizeX = size.x;
            displaySizeY = size.y;

            paintBall = new Paint();
            paintBall.setColor(colour);

            paintText= new Paint();
            paintText.setColor(Color.GREEN);

            paintLight = new Paint();
            paintLight.setColor(Color.WHITE);
            paintLight.setStrokeWidth(50);

            paintDark = new Paint();
            paintDark.setColor(Color.BLACK);
            paintDark.setStrokeWidth(30);

            canvX = displaySizeX;
            canvY = displaySizeY;

            scaledBmp45 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen45alpha), (int) canvX, (int) canvY, false);
            scaledBmp55 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen55alpha), (int) canvX, (int) canvY, false);
            scaledBmp70 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen70alpha), (int) canvX, (int) canvY, false);
            scaledBmp80 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen80alpha), (int) canvX, (int) canvY, false);
            scaledBmp120 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen120alpha), (int) canvX, (int) canvY, false);
            scaledBmp135 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen135alpha), (int) canvX, (int) canvY, false);
            scaledBmp140 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen140alpha), (int) canvX, (int) canvY, false);
            scaledBmp150 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen150alpha), (int) canvX, (int) canvY, false);
            scaledBmp160 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreen160alpha), (int) canvX, (int) canvY, false);

            renderThread = new Thread(this);
            renderThread.start();
        }

        public void run() {

            while (running) {

                // Loops again without sleeping or counting until the surface exists.
                if (!holder.getSurface().isValid())
                    continue;
                count++;

                // Past TARGET + 10 ticks the round fails. The dialog is posted to the UI thread,
                // and returning ends this thread.
                if (count > (TARGET + 10)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle("FAILED!");
                            alertDialog.setMessage("You must do at least 40 attempts at tapping the screen to complete the Test.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "TRY AGAIN",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // TRY AGAIN clears the score and the crack stage and
                                            // puts the intro layout back; startGameIntro does not
                                            // read its view argument.
                                            count = 0;
                                            hits = 0;
                                            misses = 0;
                                            crackStep = 0;
                                            dialog.dismiss();
                                            startGameIntro(getRootView());
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "EXIT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                            return;
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                    return;
                } else {
                    // Each tick beeps, opens the dot to one tap, waits, then shortens the wait by
                    // 4.7 percent: 1400 ms, then 1334 ms, then 1271 ms.
                    mgwBeep(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);

                    attempt = false;
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    delayTime = (long) (delayTime * 0.953);

                    // Before tick 25 the dot can land almost anywhere, at x 5 to 95 percent and y
                    // 15 to 95 percent of the screen. After that it stays inside a small box
                    // around x 50 percent, y 80 percent.
                    if (count < 25) {
                        circleX = (float) Math.random() * 0.90f + 0.05f;
                        circleY = (float) Math.random() * 0.80f + 0.15f;
                    } else {
                        circleX = (float) Math.random() * 0.10f + 0.45f;
                        circleY = (float) Math.random() * 0.10f + 0.75f;
                    }

                    // Sets the activity's colour field to yellow, which updateScreen checks so
                    // that crack sounds stay silent on plain ticks.
                    colour = Color.YELLOW;
                    updateScreen(colour);
                }
            }

        }

        /**
         * Called both by the render thread, with a yellow dot, and by onTouchEvent, with blue for
         * a hit and red for a miss. It does nothing once pause or a win has set exiting or
         * gameOver. Each drawing step is skipped when lockCanvas returns null.
         */
        public void updateScreen(int colour) {
            if (exiting || gameOver)
                return;



            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawRGB(0, 0, 50);
            }

            paintBall.setColor(colour);
            if (canvas != null) {
                canvas.drawCircle(circleX * canvX, circleY * canvY, 40, paintBall);
            }

            // Text height follows screen height at 7 percent of canvY, for example 140 px on a
            // 2000 px tall display.
            paintText.setTextSize((int) (0.07 * canvY));
            if (canvas != null) {
                // Fails are worked out from ticks rather than from misses: count minus hits minus
                // one, so count 10 with 6 hits shows 3.
                canvas.drawText("Hits: " + hits + "  Fails: " + (count-hits-1), 10, 100, paintText);
            }

            // Crack layers build up: stage 2 redraws the stage-1 image and adds a second one, and
            // stage 3 adds a third. The sound starts only when the activity's colour field is not
            // yellow, meaning a redraw that follows a tap.
            if (crackStep == 1) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bubblewrap3s);
                if (MainActivity.this.colour != Color.YELLOW) {
                    mediaPlayer.start();
                }
                if (canvas != null) {
                    canvas.drawBitmap(scaledBmp45, 0, 0, null);

                }
            }

            if (crackStep == 2) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bubblewrap2s);
                if (MainActivity.this.colour != Color.YELLOW) {
                    mediaPlayer.start();
                }
                    if (canvas != null) {
                        canvas.drawBitmap(scaledBmp45, 0, 0, null);
                        canvas.drawBitmap(scaledBmp80, 0, 0, null);
                    }
            }

            if (crackStep == 3) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bubblewrap3s);
                if (MainActivity.this.colour != Color.YELLOW) {
                    mediaPlayer.start();
                }
                    if (canvas != null){

                        canvas.drawBitmap(scaledBmp45, 0, 0, null);
                        canvas.drawBitmap(scaledBmp80, 0, 0, null);
                        canvas.drawBitmap(scaledBmp120, 0, 0, null);
                    }
            }



            // Each successful lockCanvas is matched by exactly one unlockCanvasAndPost.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Clearing running stops the loop after its current pass, and exiting blocks any further
         * drawing. join is retried until it completes, so it can wait out the thread's current
         * sleep of up to delayTime.
         */
        public void pause() {
            running = false;
            exiting = true;
            while (true) {
                try {
                    renderThread.join();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }



}
