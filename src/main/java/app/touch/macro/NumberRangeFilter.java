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
            // Tests the text as if source were appended to dest, whatever dstart and dend are.
            // Non-numeric or int-overflowing text is refused, and so is a prefix below minValue:
            // with 10..99 a first "5" is refused.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }
}
