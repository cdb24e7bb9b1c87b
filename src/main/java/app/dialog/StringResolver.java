/*
 * Declares one lookup that turns an integer resource id into a string.
 */
package app.dialog;

public interface StringResolver {
    String getString(int resId);
}
