// Stand-in for the phone's display surface under Robolectric, whose own SurfaceView holder has no
// Surface and no Canvas. Registered for every run through robolectric.properties (shadows=).
package com.zaltetec.crackedscreen3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final DisplayHolder holder = new DisplayHolder();
    private volatile Bitmap frame;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame posted by unlockCanvasAndPost, or null before the first. */
    public Bitmap getFrame() {
        return frame;
    }

    /** A holder whose surface is always valid and whose canvas draws on a bitmap of the view's size. */
    class DisplayHolder extends FakeSurfaceHolder {
        private final Semaphore lock = new Semaphore(1);
        private Surface surface;
        private Bitmap locked;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
            }
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // As on a phone, a second locker waits until the first posts its frame.
            lock.acquireUninterruptibly();
            DisplayMetrics display = view.getResources().getDisplayMetrics();
            int width = view.getWidth() > 0 ? view.getWidth() : display.widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : display.heightPixels;
            locked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // As on a phone, the posted canvas no longer draws on the frame.
            canvas.setBitmap(null);
            frame = locked;
            lock.release();
        }
    }
}
