/*
 * Robolectric tests for DoodleCameraView. Setup resets the statics, launches the activity and
 * calls the surface callbacks itself with a 640x480 surface. It then builds an NV21 frame showing
 * a dark rectangle on a light ground. The shutter test feeds that frame through the camera
 * callback to the real frame loop thread and waits for the JPEG to be saved. The effect test calls
 * processFrame directly and samples the ground and outline colours. After each test, destroying
 * the surface ends the loop thread and releases the camera.
 */
package de.zenvonia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoodleCameraViewTest {

    /**
     * Saved doodles are found by listing this folder before and after a shot.
     */
    private static final File DOODLES = new File("/sdcard/DoodleCamera/");

    private DoodleCameraActivity activity;
    private DoodleCameraView view;
    private byte[] frame;

    @Before
    public void startPreview() {
        DoodleCameraActivity.quality = 0;
        DoodleCameraActivity.currentEffect = DoodleCameraActivity.FINELINER;
        // viewMode is static like quality and effect, so it is reset to keep tests independent.
        DoodleCameraView.viewMode = DoodleCameraView.BLACK;
        activity = Robolectric.buildActivity(DoodleCameraActivity.class, DoodleCameraActivityTest.LAUNCHER)
                .setup().get();
        view = activity.dCameraView;
        // The compositor's part: the surface appears and gets its size.
        view.surfaceCreated(view.getHolder());
        // The 640x480 size makes surfaceChanged pick the nearest supported preview size. That sets
        // the frame width and height used to build the frame below.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);

        // A dark rectangle on a light ground, NV21 with neutral chroma.
        int width = view.getFrameWidth();
        int height = view.getFrameHeight();
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane. At
        // 640x480 that is 307200 + 153600 = 460800 bytes. The fill sets every chroma byte to 128,
        // and the loop then overwrites the luma.
        frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Covers the middle half in each direction. At 640x480, x runs from 160 to 479 and
                // y from 120 to 359, so the middle row crosses the rectangle's edges at x 160 and
                // 480.
                boolean inside = x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
                // Luma 40 is dark and 200 is light, so the rectangle's edges have strong contrast.
                frame[y * width + x] = (byte) (inside ? 40 : 200);
            }
        }
    }

    @After
    public void destroySurface() {
        view.surfaceDestroyed(view.getHolder());
    }

    private Set<String> doodles() {
        String[] names = DOODLES.list();
        // list returns null when the folder does not exist, which is treated as an empty set.
        return names == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void shootSavesTheNextFrameAsJpeg() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Set<String> before = doodles();

        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals("Doodle Saved!! ", ShadowToast.getTextOfLatestToast());
        // Delivers the frame as the camera would. The callback stores it and notifies the loop
        // thread, which processes it and clears takePicture.
        shadowOf(view.mCamera).invokePreviewCallback(frame);
        // Polls for up to 20 seconds. takePicture is read under the view's monitor, which the loop
        // holds during processFrame.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (view) {
                if (!view.takePicture || System.currentTimeMillis() > end) {
                    break;
                }
            }
            Thread.sleep(20);
        }

        Set<String> added = doodles();
        added.removeAll(before);
        // Exactly one new file has to appear in the folder.
        assertEquals(1, added.size());
        File saved = new File(DOODLES, added.iterator().next());
        try {
            assertTrue(saved.getName().endsWith(".jpg"));
            Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
            assertNotNull(jpeg);
            assertEquals(640, jpeg.getWidth());
            assertEquals(480, jpeg.getHeight());
        } finally {
            // Runs in finally, so the file is removed whether or not the assertions pass.
            saved.delete();
        }
    }

    @Test
    public void shootWithoutStorageRequestsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals("Insert sdcard to take a picture! ", ShadowToast.getTextOfLatestToast());
        // Without storage the shutter leaves takePicture unset, so no frame will be saved.
        assertFalse(view.takePicture);
    }

    /** Channels may differ by rounding, as the bitmap keeps them multiplied by alpha. */
    private static boolean close(int expected, int actual) {
        // Compares each of the four 8-bit channels with a tolerance of 2. For example, 0x96ffffff
        // against 0x96fdfeff passes with differences of 2 and 1, while a difference of 3 fails.
        for (int shift = 0; shift < 32; shift += 8) {
            // The unsigned shift keeps the alpha byte from being sign-extended.
            if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) > 2) {
                return false;
            }
        }
        return true;
    }

    /** The colour of the ground (a corner) and of the outline (somewhere in the middle row). */
    private void assertDrawing(String effect, int ground, int line) {
        // processFrame is called on the test thread, so the result is checked without the frame
        // loop.
        Bitmap drawing = view.processFrame(frame);
        // (10, 10) lies outside the rectangle, which starts at a quarter of the width and height,
        // so it shows the ground.
        assertTrue(effect + " ground", close(ground, drawing.getPixel(10, 10)));
        boolean outlined = false;
        for (int x = 0; x < drawing.getWidth(); x++) {
            // Scans the whole middle row, because it crosses the rectangle's edges. One pixel
            // close to the line colour is enough.
            outlined |= close(line, drawing.getPixel(x, drawing.getHeight() / 2));
        }
        assertTrue(effect + " line", outlined);
    }

    @Test
    public void eachEffectDrawsTheFrameInItsColours() {
        assertDrawing("fineliner", 0x96ffffff, 0x96000000);
        // A tap changes the fineliner's line from black to blue; the ground stays the same.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertDrawing("fineliner after a tap", 0x96ffffff, 0x960000ff);
        // A second tap is sent before the remaining effects are checked, so their expected colours
        // follow from the state it leaves.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        String[] effects = { "pencil", "chalk", "redclay", "bluescreen", "dia", "gravure" };
        // Pairs of ground and line colours, in the same order as the effect names.
        int[][] colours = { { 0x96d2d2d2, 0x96000000 }, { 0xffe1e1e1, 0xffffffff },
                { 0xffff0000, 0xffffff00 }, { 0xff0000ff, 0xff00ffff }, { 0xff2d2d2d, 0xffffffff },
                { 0x96ffffff, 0x96000000 } };
        for (int i = 0; i < effects.length; i++) {
            // Each click moves to the next effect. Starting from fineliner, the first is pencil.
            activity.findViewById(R.id.effectButton).performClick();
            assertDrawing(effects[i], colours[i][0], colours[i][1]);
            if (DoodleCameraActivity.currentEffect == DoodleCameraActivity.DIA) {
                // Quality 1 takes the table's second row: dia adds 5 instead of 3 before scaling.
                activity.findViewById(R.id.quality).performClick();
                // 0x2d is 45 = 3 × 15 and 0x4b is 75 = 5 × 15, which matches the same scale
                // applied to 3 and 5.
                assertDrawing("dia at quality 1", 0xff4b4b4b, 0xffffffff);
            }
        }
    }
}
