/*
 * Converts dp sizes to pixels, scores how different two same-sized bitmaps are, and crops a window
 * around a centre point, optionally blanking that window in the source. The score runs from 0 for
 * identical colours to 1 for opposite ones, with 1000 and 1001 as sentinels.
 */
package app.touch.macro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class BitmapUtils {

    private final float scaleFactor = 1.5f;

    public BitmapUtils() {
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     */
    public int scaleByDensity(int size, Context context) {
        float displayDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Scales by densityDpi over 160 and truncates, e.g. size 10 at 480 dpi gives 30.
        return (int) (size * (displayDensityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * This method converts density independent pixels to device specific pixels, rounded.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 +
        // 0.5, so 28 px.
        return (int) (dp * density + 0.5);
    }

    public double compareBitmaps(Bitmap target, Bitmap source) {
        int w = target.getWidth();
        int h = target.getHeight();
        int w2 = source.getWidth();
        int h2 = source.getHeight();
        if (w != w2 || h != h2) {
            // Sentinel outside the normal 0..1 range, so callers can tell a size mismatch from a
            // real score.
            return 1000.0;
        }

        long count = 0;
        long sumr = 0;
        long sumg = 0;
        long sumb = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pixel2 = source.getPixel(j, i);
                int ar = (pixel2 >> 16) & 0xff;
                int ag = (pixel2 >> 8) & 0xff;
                int ab = pixel2 & 0xff;
                int pixel = target.getPixel(j, i);
                int br = (pixel >> 16) & 0xff;
                int bg = (pixel >> 8) & 0xff;
                int bb = pixel & 0xff;
                sumr += (long) Math.pow(ar - br, 2.0);
                sumg += (long) Math.pow(ag - bg, 2.0);
                sumb += (long) Math.pow(ab - bb, 2.0);
                count++;
            }
        }
        if (count != w * h) {
            return 1001.0;
        }
        long sum = sumr / count + sumg / count + sumb / count;
        // Root of the mean squared difference over red, green and blue, with alpha ignored, scaled
        // to 0..1. For black against white each channel gives 65025, the sum is 195075, divided by
        // 3 that is 65025, the root is 255, and divided by 255 the result is 1.0.
        return Math.sqrt(sum / 3) / 255.0;
    }

    // 지정한 주소에서 지정한 너비와 폭 만큼 자른 비트맵을 반환한다.
    public Bitmap cropBitmap(Bitmap bitmap, int target_width, int target_height, int px_center, int py_center, int width, int height, boolean clearBackground, boolean returnSubBitmap) {
        int px = px_center - width / 2;
        int py = py_center - height / 2;
        int xs = 0;
        int ys = 0;
        int xe = px_center + width / 2;
        int ye = py_center + height / 2;
        if (xe > target_width) xe = target_width;
        if (ye > target_height) ye = target_height;

        // Clamps the window at the left and top edges and records in xs and ys how far it was
        // shifted: centre 10 with width 30 gives px -5, so xs 5 and px 0. Right and bottom are
        // clamped against target_width and target_height instead.
        if (px < 0) {
            xs = -px;
            px = 0;
        }
        if (py < 0) {
            ys = -py;
            py = 0;
        }
        int bw = xe - px;
        int bh = ye - py;
        if (returnSubBitmap) {

            // The crop is taken before the source area is cleared. Clearing sets pixels to 0
            // (transparent) and needs a mutable source; each failing pixel is logged and skipped.
            Bitmap bm = Bitmap.createBitmap(bitmap, px, py, bw, bh);
            if (clearBackground) {
                for (int y = py; y < ye; y++) {
                    for (int x = px; x < xe; x++) {
                        try {
                            bitmap.setPixel(x, y, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.logError("Graphics", "Fail: " + ex.toString());
                        }
                    }
                }
            }
            return bm;
        } else {
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int y = py; y < ye; y++) {
                for (int x = px; x < xe; x++) {
                    try {
                        int rgb = bitmap.getPixel(x, y);
                        if (clearBackground) {
                            bitmap.setPixel(x, y, 0);
                        }
                        // Offsets by xs and ys so that a window cut off at the left or top keeps
                        // its place in the width x height result, leaving the cut-off margin
                        // untouched.
                        bm.setPixel(x - px + xs, y - py + ys, rgb);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.logError("Graphics", "Fail: " + ex);
                        Logger.logError("Graphics", "Convert image ORG x=" + x + " y=" + y + "w=" + target_width + "h=" + target_height);
                    }
                }
            }
            return bm;
        }
    }
}
