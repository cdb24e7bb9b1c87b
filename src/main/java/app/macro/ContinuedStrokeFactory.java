/*
 * Wraps the four-argument StrokeDescription constructor; willContinue true marks a stroke that a
 * stroke in a later gesture continues.
 */
package app.macro;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;

public abstract class ContinuedStrokeFactory {

    public static GestureDescription.StrokeDescription createContinuedStroke(Path path, long startTime, long duration, boolean willContinue) {
        return new GestureDescription.StrokeDescription(path, startTime, duration, willContinue);
    }

}
