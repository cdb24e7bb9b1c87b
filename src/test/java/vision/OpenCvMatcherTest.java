/*
 * Checks OpenCvMatcher's template search on random-noise images. A patch cut from the screen is
 * found at its centre with a near-zero score, and a foreign patch scores higher. The same holds
 * after both images are turned gray.
 */
package vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OpenCvMatcherTest {
    /**
     * Builds opaque pixels with random RGB values. A fixed seed gives the same image on every run,
     * and the noise keeps any patch from matching anywhere but its own place.
     */
    static Bitmap noise(int width, int height, long seed) {
        Random random = new Random(seed);
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) colors[i] = 0xFF000000 | random.nextInt(0x1000000);
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void findsACutTemplateAtItsCentreAndScoresAForeignOneWorse() {
        Bitmap screen = noise(320, 240, 1);
        Mat screenMat = OpenCvMatcher.toMat(screen);
        Mat template = OpenCvMatcher.toMat(Bitmap.createBitmap(screen, 200, 60, 40, 30));
        Point at = new Point();
        double own = OpenCvMatcher.findTemplate(screenMat, template, at, false);
        // The patch was cut at x 200, y 60 with a size of 40 by 30, so its centre is 200+20, 60+15
        // = (220, 75), which findTemplate writes into at.
        assertEquals(new Point(220, 75), at);
        double foreign = OpenCvMatcher.findTemplate(screenMat, OpenCvMatcher.toMat(noise(40, 30, 2)), new Point(), false);
        assertTrue(own + " vs " + foreign, own < 0.01 && foreign > 0.1);

        // the player's gray search modes convert both first (code 7, RGB to gray)
        Imgproc.cvtColor(screenMat, screenMat, 7);
        Imgproc.cvtColor(template, template, 7);
        Point grayAt = new Point();
        assertTrue(OpenCvMatcher.findTemplate(screenMat, template, grayAt, true) < 0.01);
        assertEquals(at, grayAt);
    }
}
