/*
 * Holds one static method that does nothing when called.
 */
package app.macro;

public abstract class NoOpHelper {

    public static void noOp() {
        // No Operation
    }

}
