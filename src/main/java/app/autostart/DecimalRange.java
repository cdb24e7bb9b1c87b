/*
 * Holds a decimal range min~max as two BigDecimals, built from text such as "3~7", from two
 * strings, or from a Parcel. A failed parse leaves 0~0, which isValid rejects, and toRangeString
 * then gives "". writeToParcel and readFromParcel must keep the same order.
 */
package app.autostart;

import android.os.Parcel;

import java.math.BigDecimal;

public class DecimalRange {
    public BigDecimal min;
    public BigDecimal max;

    /**
     * Valid when both bounds are set, min <= max, and the range is not 0~0, which is what a failed
     * parse leaves behind. compareTo ignores scale, so 1.0 and 1 count as equal.
     */
    public boolean isValid() {
        return min != null && max != null && (min.compareTo(max) != 0 || min.compareTo(BigDecimal.ZERO) != 0) && min.compareTo(max) <= 0;
    }

    /**
     * Expects the two strings written by writeToParcel. A null or non-numeric string throws here,
     * because nothing is caught.
     */
    public void readFromParcel(Parcel parcel) {
        this.min = new BigDecimal(parcel.readString());
        this.max = new BigDecimal(parcel.readString());
    }

    /**
     * The bounds are stored as given, without any check, so call isValid before relying on them.
     */
    public DecimalRange(BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
    }

    public DecimalRange(String rangeString) {
        parse(rangeString);
    }

    /**
     * "3~7" gives min 3 and max 7. A missing "~" or a non-numeric part sets both bounds to zero.
     * Parts after the second are ignored.
     */
    public void parse(String rangeString) {
        // split runs outside the try, so a null string throws. The text "5" gives one part, so
        // values[1] throws inside the try and leaves 0~0.
        String[] values = rangeString.split("~");

        try {
            min = new BigDecimal(values[0]);
            max = new BigDecimal(values[1]);
        } catch (Exception ex) {
            min = BigDecimal.ZERO;
            max = BigDecimal.ZERO;
        }
    }

    public void setRange(String min, String max) {
        try {
            this.min = new BigDecimal(min);
            this.max = new BigDecimal(max);
        } catch (Exception ex) {
            this.min = BigDecimal.ZERO;
            this.max = BigDecimal.ZERO;
        }
    }

    public String toRangeString() {
        if (!isValid())
            return "";
        // Example: 1.50 prints as "1.5", and 100 prints as "100" rather than "1E+2".
        return min.stripTrailingZeros().toPlainString() + '~' + max.stripTrailingZeros().toPlainString();
    }

    /**
     * Written as plain strings, min first; readFromParcel reads them in the same order.
     */
    public void writeToParcel(Parcel dest) {
        // Both bounds must be set, or toPlainString throws on null.
        dest.writeString(this.min.toPlainString());
        dest.writeString(this.max.toPlainString());
    }

    public String toString() {
        return toRangeString();
    }
}
