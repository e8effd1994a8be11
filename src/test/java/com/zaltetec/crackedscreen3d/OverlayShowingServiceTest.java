/*
 * Checks OverlayShowingService under Robolectric: on create it runs in the foreground under
 * notification 221, adds five untouchable full-screen image layers as overlay windows, and listens
 * to the accelerometer when the phone has one. Tilt events move the layer windows within clamped
 * ranges, and destroy removes whatever layers remain along with the listener. The accelerometer is
 * a shadow sensor that create() registers before building the service, and tilt() sends events
 * straight to the registered listeners. Layers are read back from the shadow window manager in the
 * order they were added.
 */
package com.zaltetec.crackedscreen3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The crack overlay as the app starts it, on a phone with an accelerometer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayShowingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = context.getSystemService(SensorManager.class);
    /**
     * Only on the phone once create() adds it; the test without an accelerometer never does.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Test
    public void createShowsFiveUntouchableLayersInTheForeground() {
        OverlayShowingService service = create().get();
        // Foreground start needs a notification channel, so the channel must exist after create.
        assertEquals(221, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_notif, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("my_channel_01"));
        List<Integer> layers = new ArrayList<>();
        for (View view : layers()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
            assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            assertEquals(context.getResources().getDisplayMetrics().widthPixels, bitmap.getWidth());
            assertEquals(context.getResources().getDisplayMetrics().heightPixels, bitmap.getHeight());
            // Samples the centre pixel of each layer to tell the layers apart.
            layers.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        // The first three layers are black at the centre and the last two light grey.
        int black = Color.BLACK, white = Color.rgb(230, 230, 230);
        assertEquals(List.of(black, black, black, white, white), layers);
        assertTrue(shadowOf(sensors).hasListener(service, accelerometer));
    }

    @Test
    public void withoutAnAccelerometerTheLayersShowWithoutAListener() {
        // Builds the service without registering the accelerometer first.
        Robolectric.buildService(OverlayShowingService.class).create();
        assertEquals(5, layers().size());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void tiltMovesTheLayers() {
        create();
        tilt(3, 6);
        // Pairs are x then y per layer: the middle layer stays at (0, 0) and the others move in
        // mirrored pairs around it, (3, -2) against (-3, 2).
        assertEquals(List.of(3, -2, 1, -1, 0, 0, -1, 1, -3, 2), positions());
    }

    @Test
    public void tiltIsClampedToXFrom4To4AndYFrom1To8() {
        create();
        // Readings beyond the ranges act as the nearest edge: x 9 as 4 and y -5 as 1.
        tilt(9, -5);
        assertEquals(List.of(4, 3, 2, 1, 0, 0, -2, -1, -4, -3), positions());
        // x -9 acts as -4 and y 20 as 8.
        tilt(-9, 20);
        assertEquals(List.of(-4, -4, -2, -2, 0, 0, 2, 2, 4, 4), positions());
    }

    @Test
    public void destroyRemovesTheLayersAndTheListener() {
        create().destroy();
        assertTrue(layers().isEmpty());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // The fourth add failed: the three layers that were added still go, and the listener too.
        ServiceController<OverlayShowingService> service = create();
        WindowManager windows = context.getSystemService(WindowManager.class);
        // Removes index 4 before 3 so that index 3 still names the fourth layer.
        windows.removeViewImmediate(layers().get(4));
        windows.removeViewImmediate(layers().get(3));
        service.destroy();
        assertTrue(layers().isEmpty());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private ServiceController<OverlayShowingService> create() {
        // Registers the accelerometer so the service finds one when it is created.
        shadowOf(sensors).addSensor(accelerometer);
        return Robolectric.buildService(OverlayShowingService.class).create();
    }

    private void tilt(float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 9}).build());
    }

    private List<View> layers() {
        WindowManager windows = context.getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** Each layer's own window position, x then y, in the order the layers were added. */
    private List<Integer> positions() {
        List<Integer> positions = new ArrayList<>();
        for (View view : layers()) {
            // Reads x and y from the attributes held by the layer's view root rather than from the
            // view's layout params.
            WindowManager.LayoutParams window = view.getViewRootImpl().mWindowAttributes;
            positions.add(window.x);
            positions.add(window.y);
        }
        return positions;
    }
}
