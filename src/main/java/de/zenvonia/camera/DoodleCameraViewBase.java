/*
 * A SurfaceView that opens the camera when its surface is created and passes frames from the
 * camera thread to a background frame loop through the view's own monitor. The preview callback
 * stores the latest frame and notifies the loop. run waits for that frame, calls the subclass's
 * processFrame while holding the lock, then draws the bitmap centred on the surface.
 * surfaceChanged needs the camera opened by surfaceCreated; it picks the preview size and starts
 * the preview. surfaceDestroyed clears the run flag and notifies, so the loop ends, then stops and
 * releases the camera.
 */
package de.zenvonia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

/**
 * Runs the camera preview: each preview frame is handed to the frame loop (run), which turns it
 * into a bitmap with processFrame and draws that on the surface.
 */
public abstract class DoodleCameraViewBase extends SurfaceView
        implements SurfaceHolder.Callback, Runnable, View.OnTouchListener {

    static {
        // The native library must be there before the first Mat is made.
        nu.pattern.OpenCV.loadLocally();
    }

    protected Camera         mCamera;
    private int              mFrameWidth;
    private int              mFrameHeight;
    /**
     * Holds the latest unprocessed frame, or null when none is pending; a newer frame replaces an
     * unprocessed one. It is guarded by the view's monitor.
     */
    private byte[]           mFrame;
    /**
     * Written and read only under the view's monitor, so run sees it change between its check and
     * its wait.
     */
    private boolean          mThreadRun;

    /**
     * Stays null until surfaceChanged fills it with the camera's supported preview sizes.
     */
    public List<Camera.Size> sizes;

    /** Set to save the next processed frame; processFrame reads and clears it. */
    protected boolean        takePicture = false;

    public DoodleCameraViewBase(Context context) {
        super(context);
        getHolder().addCallback(this);
        setOnTouchListener(this);
    }

    public DoodleCameraViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setOnTouchListener(this);
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the default camera and starts the loop thread. Frames only arrive after
        // surfaceChanged starts the preview.
        mCamera = Camera.open();
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (DoodleCameraViewBase.this) {
                    mFrame = data;
                    // Wakes the loop thread waiting in run for a frame.
                    DoodleCameraViewBase.this.notify();
                }
            }
        });
        mThreadRun = true;
        new Thread(this).start();
    }

    /** Picks the supported preview size nearest to the surface's and starts the preview. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters params = mCamera.getParameters();
        sizes = params.getSupportedPreviewSizes();
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Picks the size with the smallest sum of width and height differences. For a 640x480
            // surface, 800x600 scores 160 + 120 = 280 and 640x480 scores 0, so 640x480 wins. The
            // strict comparison keeps the earlier size on a tie.
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        mFrameWidth = best.width;
        mFrameHeight = best.height;
        params.setPreviewSize(mFrameWidth, mFrameHeight);
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            // Set under the lock and followed by notify, so a loop blocked in wait wakes up, sees
            // the flag cleared and returns.
            mThreadRun = false;
            notify();
        }
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    protected abstract Bitmap processFrame(byte[] data);

    /** The frame loop: returns once the surface is destroyed. */
    public void run() {
        while (true) {
            Bitmap bmp;
            synchronized (this) {
                try {
                    // Waiting in a loop rechecks both conditions after each wakeup, including
                    // spurious ones.
                    while (mThreadRun && mFrame == null) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (!mThreadRun) {
                    return;
                }
                // processFrame runs while the lock is held. Other threads that synchronize on the
                // view, such as one reading takePicture, wait until it returns.
                bmp = processFrame(mFrame);
                // Clearing the frame makes the next pass wait for a new one instead of processing
                // the same data again.
                mFrame = null;
            }
            if (bmp != null) {
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    // Centres the frame on the canvas. A 720-wide canvas with a 640-wide frame
                    // gives an x offset of (720 - 640) / 2 = 40. A frame larger than the canvas
                    // gets a negative offset and is cropped equally on both sides.
                    canvas.drawBitmap(bmp, (canvas.getWidth() - mFrameWidth) / 2,
                            (canvas.getHeight() - mFrameHeight) / 2, null);
                    getHolder().unlockCanvasAndPost(canvas);
                }
                // Each bitmap is drawn once, so it is recycled right after posting, or even when
                // no canvas could be locked.
                bmp.recycle();
            }
        }
    }
}
