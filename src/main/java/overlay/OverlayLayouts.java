/*
 * Sets the cutout mode in place on the given params and returns nothing; below API 28 the field
 * does not exist, and the params are left as they are.
 */
package overlay;

import android.os.Build;
import android.view.WindowManager;

/**
 * The last step on an overlay window's parameters: from API 28 the window may also lie over a
 * display cutout, so an overlay reaches every part of the screen that a macro can touch.
 */
final class OverlayLayouts {
    private OverlayLayouts() {
    }

    static void apply(WindowManager.LayoutParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
