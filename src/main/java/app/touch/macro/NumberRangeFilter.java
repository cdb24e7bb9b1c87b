package app.touch.macro;

import android.text.InputFilter;
import android.text.Spanned;

//get input between [minValue, maxValue]
public class NumberRangeFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public NumberRangeFilter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Inclusive, and the bounds may be given in either order.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Tests the text that the edit leaves: source replaces dest's dstart..dend. Emptying
            // the field is allowed. Non-numeric or int-overflowing text is refused, and so is a
            // prefix below minValue: with 10..99 a first "5" is refused.
            String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length());
            if (text.isEmpty())
                return null;
            int input = Integer.parseInt(text);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }
}
