/*
 * Stand-in for OpenCV's Android bitmap bridge, which the desktop OpenCV package (org.openpnp:opencv)
 * lacks. It does the real copy of an RGBA Mat into a Bitmap.
 */
package org.opencv;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class android {

    /**
     * Copies an RGBA Mat (CV_8UC4) into a Bitmap of the same size. Returns false, and leaves the
     * Bitmap as it is, when the Mat is of another type or size.
     */
    public static boolean MatToBitmap(Mat mat, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != width || mat.rows() != height) {
            return false;
        }
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }
}
