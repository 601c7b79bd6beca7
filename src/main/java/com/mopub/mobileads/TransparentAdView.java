/*
 * When transparent, lets the ad take a touch only where its own rendering is fully transparent at
 * the touch point, and passes touches on visible pixels to child views. It finds that out by
 * drawing itself into a cached ARGB bitmap, redrawn at most every 500 ms and reallocated only on a
 * size change. The bitmap code is synchronized so cleanUp cannot recycle the bitmap while a touch
 * reads it. The ExpansionListener methods only store the setup values and report expand as
 * handled.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class TransparentAdView extends O7MoPubView implements ExpansionListener {

    private boolean isTransparent;

    public TransparentAdView(Context context) {
        super(context);

        // Render this view in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, hence the version check.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setIsTransparent(boolean value) {
        isTransparent = value;
        setupExpansionListener();
    }

    /**
     * Returning true takes the gesture from the children to this view's own onTouchEvent, so
     * transparent pixels are kept and opaque ones reach the ad content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isTransparent) {
            return super.onInterceptTouchEvent(event);
        }
        return isEventTargetTransparent(event);
    }

    /**
     * A touch at (10.7, 20.2) reads pixel (10, 20). A null event, a touch outside the bitmap, a
     * missing bitmap or any exception yields false.
     */
    private synchronized boolean isEventTargetTransparent(MotionEvent event) {
        try {
            createViewBitmap();
            if (image != null) {
                if ((event != null)
                        && ((event.getX() >= 0) && (event.getX() < image.getWidth()))
                        && ((event.getY() >= 0) && (event.getY() < image.getHeight()))) {
                    int pixelAlpha = Color.alpha(image.getPixel((int)event.getX(), (int)event.getY()));
                    if (pixelAlpha <= 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private long bitmapLastCreated = 0;
    private Bitmap image;
    private Canvas canvas;
    private synchronized void createViewBitmap() {
        long curTime = new Date().getTime();
        // bitmapLastCreated moves only after a successful draw, so a failed allocation retries on
        // the next touch. With a draw at t=1000 ms, a touch at 1400 reuses the old pixels and one
        // at 1501 redraws. A zero-sized view never draws.
        if (((curTime - bitmapLastCreated) > 500) && (getWidth() > 0) && (getHeight() > 0)) {
            // Reallocates only on first use, after cleanUp, or when the view size changed; the old
            // bitmap is recycled first.
            if ((image == null) || (image.getWidth() != getWidth()) || (image.getHeight() != getHeight())) {
                if (image != null) {
                    image.recycle();
                }

                try {
                    image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(image);
                } catch (OutOfMemoryError e) {
                    // With no bitmap, every touch counts as non-transparent.
                    image = null;
                }
            }

            if (image != null) {
                // The reused bitmap is cleared, so pixels the ad no longer covers read transparent.
                image.eraseColor(Color.TRANSPARENT);
                draw(canvas);
                bitmapLastCreated = curTime;
            }
        }
    }

    /**
     * Afterwards the next eligible touch allocates a new bitmap.
     */
    public synchronized void cleanUp() {
        if (image != null) {
            image.recycle();
            image = null;
            canvas = null;
        }
    }

    private void setupExpansionListener() {
    }

    @Override
    public boolean expand() {
        return true;
    }

    private MraidDisplayController mdc;
    String url;
    int width;
    int height;
    boolean shouldUseCustomClose;
    boolean shouldLockOrientation;

    /**
     * Stores the arguments in fields; nothing else happens here.
     */
    @Override
    public void setup(MraidDisplayController mdc, String url, int width, int height, boolean shouldUseCustomClose, boolean shouldLockOrientation) {
        this.mdc = mdc;
        this.url = url;
        this.width = width;
        this.height = height;
        this.shouldUseCustomClose = shouldUseCustomClose;
        this.shouldLockOrientation = shouldLockOrientation;
    }
}
