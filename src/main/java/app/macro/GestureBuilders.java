/*
 * Static shortcut that returns a new, empty GestureDescription.Builder on each call.
 */
package app.macro;

import android.accessibilityservice.GestureDescription;

public abstract class GestureBuilders {

    public static GestureDescription.Builder createBuilder() {
        return new GestureDescription.Builder();
    }

}
