/*
 * Rejects edits to a text field when the resulting integer would fall below a minimum.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

public final class MinValueInputFilter implements InputFilter {

    /**
     * The minimum is inclusive: a value equal to it is accepted.
     */
    private final int minValue;

    public MinValueInputFilter(int minValue) {
        this.minValue = minValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int input;
        String input_str;
        try{
            // The candidate is the current text followed by the whole inserted text. Non-numeric
            // or overflowing text fails to parse and is dropped.
            input_str = dest + source.toString();
            // Returning null keeps the edit as typed, and returning "" discards it. Example with
            // minimum 5: text "1" plus a typed "2" gives 12, which is kept.
            input = Integer.parseInt(input_str);
            if (input>=minValue) {
                //ok
                return null;
            }else {
                //invalid
                return "";
            }
        } catch (NumberFormatException nfe) { }
        //invalid
        return "";
    }

}
