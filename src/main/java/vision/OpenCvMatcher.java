/*
 * toMat copies a bitmap's pixels into a Mat, and findTemplate slides a template over a screen Mat
 * to find the best squared-difference match. The static block loads the OpenCV natives before
 * either can build a Mat.
 */
package vision;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import nu.pattern.OpenCV;

/**
 * Template search with OpenCV for the macro player. The OpenCV natives are loaded when the class is
 * first used.
 */
public class OpenCvMatcher {
    static {
        OpenCV.loadLocally();
    }

    /** The bitmap's pixels as an RGBA Mat of 8-bit channels (what OpenCV's Android Utils.bitmapToMat gives). */
    public static Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // ARGB int to R, G, B, A bytes: 0x80FF2010 becomes FF, 20, 10, 80; the byte cast keeps
            // only the low 8 bits of each shift.
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }

    /**
     * Finds the template in the screen; both are RGBA, or both gray when gray is set. Writes the
     * centre of the best match into out and returns its difference score (normed squared
     * difference): 0 is identical, 1 the worst. A template larger than the screen is not searched
     * and scores 255, the player's "nothing compared".
     */
    public static double findTemplate(Mat screen, Mat template, Point out, boolean gray) {
        if (template.cols() > screen.cols() || template.rows() > screen.rows()) {
            // 255 lies outside the 0 to 1 range of real scores, so callers can tell the cases
            // apart.
            return 255;
        }
        Mat result = new Mat();
        Imgproc.matchTemplate(screen, template, result, Imgproc.TM_SQDIFF_NORMED);
        Core.MinMaxLocResult best = Core.minMaxLoc(result);
        result.release();
        // minLoc is the top-left of the best match, and half the template's size moves it to the
        // centre: a 40x20 template at (100, 50) gives (120, 60).
        out.set((int) best.minLoc.x + template.cols() / 2, (int) best.minLoc.y + template.rows() / 2);
        return best.minVal;
    }
}
