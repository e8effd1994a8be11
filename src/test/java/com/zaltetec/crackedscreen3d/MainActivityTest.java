/*
 * Drives MainActivity under Robolectric through its menu screens and its timed tapping round,
 * checking toasts, started intents and services, window flags, drawn pixels, tones and vibration.
 * Each test builds the activity through launch or startRound, which keep the controller and
 * activity in fields for the helpers, and the After hook pauses that controller. Timing rests on
 * the tone log: awaitTick polls how many dial tones the render thread has played, and tones
 * rereads the log when a concurrent write breaks the copy. Pixel checks read the frame the
 * ShadowSurfaceView shadow last posted, which holds real pixels only under NATIVE graphics mode.
 */
package com.zaltetec.crackedscreen3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The app's screens and the game, as a person uses them, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first crack's colour at (53, 235), from the tap at tick 25 on; compared by exact
     * equality, so a shade off by one does not count.
     */
    private static final int GREY = Color.rgb(160, 160, 160);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs after each test, passed or failed, so a started round's render thread is stopped before
     * the next test; a test that never launched leaves controller null.
     */
    @After
    public void endRound() {
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Robolectric reports no overlay permission unless a test sets it, so setup shows a toast and
     * opens the overlay settings for this package.
     */
    @Test
    public void launchWithoutOverlayPermissionAsksForIt() {
        launch();
        assertEquals("You need to allow this app to display on top of other apps", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.zaltetec.crackedscreen3d", opened.getDataString());
        // Without the permission no old overlay is there to stop.
        assertNull(shadowOf(activity).getNextStoppedService());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Each flag is a single bit, so a nonzero AND means it is set.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(List.of("Play", "Skip", "Exit"), buttonTexts());
    }

    @Test
    public void launchWithOverlayPermissionRemovesAnOldOverlay() {
        // With the permission granted, setup stops OverlayShowingService and opens no settings
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertEquals(OverlayShowingService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Play", "Skip", "Exit"), buttonTexts());
    }

    @Test
    public void playShowsTheScreenTest() {
        launch();
        click("Play");
        assertEquals(List.of("Start test"), buttonTexts());
    }

    @Test
    public void skipShowsTheOverlayAndCloses() {
        launch();
        click("Skip");
        assertEquals(OverlayShowingService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitCloses() {
        launch();
        click("Exit");
        assertTrue(activity.isFinishing());
    }

    /**
     * Under NATIVE mode the posted frames hold real pixels, which getPixel needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startTestTicksAndDrawsTheTarget() throws Exception {
        startRound();
        assertSame(activity.renderView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Starting the round sets the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Waits for tick 2 so a frame with the target has been drawn; target() fails the test if
        // no yellow pixel exists.
        awaitTick(2);
        target();
        // (1, 1) lies outside the target and shows the background.
        assertEquals(Color.rgb(0, 0, 50), frame().getPixel(1, 1));
    }

    /**
     * Each tap falls in its own tick, because only one tap scores per tick.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapsWithin50PxOfTheTargetOnBothAxesHitAndOthersMiss() throws Exception {
        startRound();
        awaitTick(2);
        Point target = target();
        // 48 px right is inside the 50 px window: the target turns blue, the confirm tone plays
        // and the phone vibrates 50 ms.
        assertTrue(tap(target.x + 48, target.y));
        assertEquals(Color.BLUE, frame().getPixel(target.x, target.y));
        assertEquals(1, tones(ToneGenerator.TONE_CDMA_CONFIRM));
        assertEquals(50, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        awaitTick(3);
        target = target();
        // 52 px right is outside the window on x alone: red target and a low tone.
        assertTrue(tap(target.x + 52, target.y));
        assertEquals(Color.RED, frame().getPixel(target.x, target.y));
        assertEquals(1, tones(ToneGenerator.TONE_CDMA_LOW_L));

        awaitTick(4);
        target = target();
        // 52 px up misses on y alone, adding a second low tone.
        assertTrue(tap(target.x, target.y - 52));
        assertEquals(Color.RED, frame().getPixel(target.x, target.y));
        assertEquals(2, tones(ToneGenerator.TONE_CDMA_LOW_L));
    }

    @Test
    public void onlyOneTapIsScoredPerPressAndPerTick() throws Exception {
        startRound();
        awaitTick(1);
        assertTrue(press(MotionEvent.ACTION_DOWN));
        // A second DOWN with no UP in between is the same press and does not score.
        assertFalse(press(MotionEvent.ACTION_DOWN));
        press(MotionEvent.ACTION_UP);
        // A new press in the same tick does not score either; the one scored tap at (1, 1) is a
        // miss.
        assertFalse(press(MotionEvent.ACTION_DOWN));
        press(MotionEvent.ACTION_UP);
        assertEquals(1, tones(ToneGenerator.TONE_CDMA_LOW_L));

        // A new tick lets a press score again.
        awaitTick(2);
        assertTrue(press(MotionEvent.ACTION_DOWN));
        assertEquals(2, tones(ToneGenerator.TONE_CDMA_LOW_L));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapsFromTick25CrackTheScreenAndTheTapAtTick28Finishes() throws Exception {
        // Gives every data source empty media info so the activity's MediaPlayer can load its
        // sound under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        startRound();
        // A tap at tick 24 is too early to crack the screen.
        awaitTick(24);
        tap(1, 1);
        assertNotEquals(GREY, frame().getPixel(53, 235));

        awaitTick(25);
        tap(1, 1);
        assertEquals(GREY, frame().getPixel(53, 235));
        assertNotEquals(Color.MAGENTA, frame().getPixel(267, 235));

        awaitTick(26);
        tap(1, 1);
        assertEquals(Color.MAGENTA, frame().getPixel(267, 235));
        assertNotEquals(Color.CYAN, frame().getPixel(267, 392));

        // Each of the taps at ticks 25, 26 and 27 adds one crack at its probe point, and earlier
        // cracks stay drawn.
        awaitTick(27);
        tap(1, 1);
        assertEquals(GREY, frame().getPixel(53, 235));
        assertEquals(Color.MAGENTA, frame().getPixel(267, 235));
        assertEquals(Color.CYAN, frame().getPixel(267, 392));
        assertFalse(activity.isFinishing());

        // The fourth tap in the crack window, at tick 28, paints white at (160, 235), starts the
        // overlay, vibrates 200 ms and closes the activity.
        awaitTick(28);
        tap(1, 1);
        assertEquals(Color.WHITE, frame().getPixel(160, 235));
        assertEquals(OverlayShowingService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(200, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundFailsAfter39TicksThenTryAgainStartsOverAndExitCloses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        startRound();
        // One crack at tick 25 and no further taps leave the round to run out at tick 39.
        awaitTick(25);
        tap(1, 1);
        AlertDialog failed = awaitFailed(null);
        assertEquals("FAILED!", shadowOf(failed).getTitle());
        assertEquals(39, tones(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE));
        // The neutral button is Try again: it closes the dialog and returns to the Start test
        // screen.
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(failed.isShowing());
        click("Start test");
        // The tone log keeps the first round's 39 ticks, so 41 is the second tick of the new
        // round, whose frame shows no crack.
        awaitTick(41);
        assertNotEquals(GREY, frame().getPixel(53, 235));
        shadowOf(Looper.getMainLooper()).idle();
        // The new round has not failed yet, so the latest dialog is still the first.
        assertSame(failed, ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog again = awaitFailed(failed);
        // The negative button is Exit and closes the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsTheRenderThreadAndResumeStartsItAgain() throws Exception {
        startRound();
        awaitTick(1);
        controller.pause();
        // Pausing joins or ends the render thread before pause returns, and resuming starts a live
        // thread whose ticks go on.
        assertFalse(activity.renderView.renderThread.isAlive());
        controller.resume();
        assertTrue(activity.renderView.renderThread.isAlive());
        awaitTick(2);
    }

    private void launch() {
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startRound() {
        launch();
        click("Play");
        click("Start test");
    }

    /**
     * Takes the content's first child as the current screen and casts each of its children to
     * TextView, so a screen holding other views fails with ClassCastException.
     */
    private List<TextView> buttons() {
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<TextView> buttons = new ArrayList<>();
        for (int i = 0; i < screen.getChildCount(); i++) {
            buttons.add((TextView) screen.getChildAt(i));
        }
        return buttons;
    }

    private List<String> buttonTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView button : buttons()) {
            texts.add(button.getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the first button whose text matches exactly, and fails the test if no button does.
     */
    private void click(String text) {
        for (TextView button : buttons()) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    private Bitmap frame() {
        // Null until the render thread posts its first frame.
        return ((ShadowSurfaceView) Shadow.extract(activity.renderView)).getFrame();
    }

    /** The centre of the yellow target in the last frame; frames show pixels under the NATIVE graphics mode. */
    private Point target() {
        Bitmap frame = frame();
        // Sums are long so that adding the coordinates of every yellow pixel cannot overflow.
        long x = 0, y = 0, n = 0;
        for (int j = 0; j < frame.getHeight(); j++) {
            for (int i = 0; i < frame.getWidth(); i++) {
                if (frame.getPixel(i, j) == Color.YELLOW) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        assertTrue("no target drawn", n > 0);
        // Integer division truncates: yellow columns 10 to 13 sum to 46 over 4 pixels, giving x
        // 11.
        return new Point((int) (x / n), (int) (y / n));
    }

    /** A press at the top left corner, where no target is drawn. */
    private boolean press(int action) {
        return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * Returns whether the DOWN scored; the UP ends the press so that a later DOWN counts as a new
     * one.
     */
    private boolean tap(float x, float y) {
        boolean scored = activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return scored;
    }

    /** Waits for the render thread's beep of tick n, after which a tap counts for tick n. */
    private static void awaitTick(int n) throws InterruptedException {
        // Gives up 40 s after the call, which bounds even tick 41 of a second round.
        long end = System.currentTimeMillis() + 40000;
        while (tones(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE) < n) {
            assertTrue("no tick " + n, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The extra 50 ms lets the render thread get past the beep before the test taps or reads a
        // frame.
        Thread.sleep(50);
    }

    /**
     * Counts every tone of this type since the log was last reset, so counts keep growing across
     * rounds within one test.
     */
    private static long tones(int type) {
        while (true) {
            try {
                return ShadowToneGenerator.getPlayedTones().stream().filter(tone -> tone.type() == type).count();
            } catch (RuntimeException e) {
                // The render thread added a tone while the list was copied: read it again.
            }
        }
    }

    /** Waits for a new FAILED! dialog: 39 ticks, their delay shrinking from 1400 ms, take about 25 s. */
    private static AlertDialog awaitFailed(AlertDialog earlier) throws InterruptedException {
        // 400 polls of 100 ms wait at least 40 s; idling the main looper runs the work that shows
        // the dialog.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Skips the earlier round's dialog, which stays the latest until a new one is created.
            if (dialog != null && dialog != earlier && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no FAILED! dialog");
    }
}
