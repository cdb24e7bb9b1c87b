/*
 * Wraps the three-argument StrokeDescription constructor: one stroke along path, starting
 * startTime ms after the gesture begins and lasting duration ms.
 */
package app.macro;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;

public abstract class StrokeFactory {

    public static GestureDescription.StrokeDescription createStroke(Path path, long startTime, long duration) {
        return new GestureDescription.StrokeDescription(path, startTime, duration);
    }

}
