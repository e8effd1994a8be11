/*
 * Keeps a fake cracked-screen image floating above all other apps and shifts its layers with the
 * accelerometer so the cracks seem to have depth. onCreate makes the service foreground on Android
 * 8.0 and later, scales two images to the display and adds five stacked full-screen views that
 * share one params object. It then registers for accelerometer updates. onSensorChanged clamps
 * each reading and moves every layer by its own offset through that same params object, and
 * onDestroy takes the views away. MainActivity starts this service after a win or a skip, and
 * stops it when the activity is opened again.
 */
package com.zaltetec.crackedscreen3d;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

public class OverlayShowingService extends Service implements SensorEventListener {
    private WindowManager windowManager;
    /**
     * All five views share this one object; each updateViewLayout call uses the x and y values set
     * just before it.
     */
    private WindowManager.LayoutParams params;
    private ImageView imageViewWhite;
    private ImageView imageViewBlack1;
    private ImageView imageViewBlack2;
    private ImageView imageViewBlack3;
    private ImageView imageViewWhite2;

    private SensorManager sensorManager;
    private float sensorX;
    private float sensorY;
    private float sensorZ;

    private static final int NOTIFICATION_ID = 221;
    private float displaySizeX;
    private float displaySizeY;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before makeForeground builds its notification on it. A
            // service started with startForegroundService also has to call startForeground
            // promptly.
            createChannel();
            makeForeground();
        }

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        displaySizeX = size.x;
        displaySizeY = size.y;

        // Both images are stretched to the display's pixel size without filtering. The white image
        // is used by two layers and the dark image by three.
        Bitmap bmpOverlayTrans = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreenalpha),(int)displaySizeX, (int)displaySizeY, false);
        Bitmap bmpOverlayTransBlk = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crackedscreenalphablk),(int)displaySizeX, (int)displaySizeY, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android 8.0, and older
            // releases use TYPE_SYSTEM_OVERLAY. FLAG_NOT_TOUCHABLE lets every touch pass through
            // to the apps underneath, and TRANSLUCENT keeps the images' transparent areas
            // see-through.
            params = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCHABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_SYSTEM_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCHABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }

        params.x = 0;
        params.y = 0;
        params.screenOrientation = SCREEN_ORIENTATION_PORTRAIT;

        sensorX = 0;
        sensorY = 0;

        // Views are added in this order, so the dark layers sit underneath and the white layers on
        // top.
        imageViewBlack1 = new ImageView(this);
        imageViewBlack1.setImageBitmap(bmpOverlayTransBlk);

        imageViewBlack2 = new ImageView(this);
        imageViewBlack2.setImageBitmap(bmpOverlayTransBlk);

        imageViewBlack3= new ImageView(this);
        imageViewBlack3.setImageBitmap(bmpOverlayTransBlk);

        imageViewWhite = new ImageView(this);
        imageViewWhite.setImageBitmap(bmpOverlayTrans);

        imageViewWhite2 = new ImageView(this);
        imageViewWhite2.setImageBitmap(bmpOverlayTrans);

        // All five layers are added with one shared params object; a failed add is logged and stops
        // the service, whose onDestroy takes away the layers that were added.
        try {

            windowManager.addView(imageViewBlack1, params);
            windowManager.addView(imageViewBlack2, params);
            windowManager.addView(imageViewBlack3,params);

            windowManager.addView(imageViewWhite, params);
            windowManager.addView(imageViewWhite2, params);

        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer no listener is registered, and the layers stay at offset 0.
        if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
            Sensor sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal throws IllegalArgumentException for a view that was never added, so only the
        // layers that have a window (a parent) are removed.
        try {
            if (imageViewWhite.getParent() != null) windowManager.removeViewImmediate(imageViewWhite);
            if (imageViewWhite2.getParent() != null) windowManager.removeViewImmediate(imageViewWhite2);
            if (imageViewBlack1.getParent() != null) windowManager.removeViewImmediate(imageViewBlack1);
            if (imageViewBlack2.getParent() != null) windowManager.removeViewImmediate(imageViewBlack2);
            if (imageViewBlack3.getParent() != null) windowManager.removeViewImmediate(imageViewBlack3);
            sensorManager.unregisterListener(this);

        } catch (IllegalArgumentException e) {
            Log.e("addView problem", "no addView to remove");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Readings are clamped to x from -4 to 4 and y from 1 to 8, so no layer moves more than 4
        // px on either axis.
        sensorX = event.values[0];
        sensorY = event.values[1];
        sensorZ = event.values[2];

        if (sensorX > 4) {
            sensorX = 4;
        }
        if (sensorX < -4) {
            sensorX = -4;
        }

        if (sensorY > 8) {
            sensorY = 8;
        }
        if (sensorY < 1) {
            sensorY = 1;
        }


        try {

            // Offsets shrink toward the middle layer, which stays at 0, and reverse sign for the
            // white layers. With x 2 and y 6 the layers move to (2,-2), (1,-1), (0,0), (-1,1) and
            // (-2,2).
            params.x = (int) (sensorX * 1);
            params.y = -(int) ((sensorY - 4) * 1);
            windowManager.updateViewLayout(imageViewBlack1, params);

            params.x = (int) (sensorX * 0.5);
            params.y = -(int) ((sensorY - 4) * 0.5);
            windowManager.updateViewLayout(imageViewBlack2, params);

            params.x = 0;
            params.y = 0;
            windowManager.updateViewLayout(imageViewBlack3,  params);

            params.x = -(int) (sensorX * 0.5);
            params.y = (int) ((sensorY - 4) * 0.5);
            windowManager.updateViewLayout(imageViewWhite,  params);

            params.x = -(int) (sensorX * 1);
            params.y = (int) ((sensorY - 4) * 1);
            windowManager.updateViewLayout(imageViewWhite2,  params);

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Builds a plain ongoing notification on the channel that createChannel registered, found by
     * the shared "my_channel_01" id, and promotes the service to the foreground with it.
     */
    private void makeForeground(){

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "my_channel_01");
        }
        else{
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("Notification").setContentText("Foreground")
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notif);

        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        startForeground(NOTIFICATION_ID, notification);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(){
        NotificationManager notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("my_channel_01","s", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("notif");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

}
