/*
 * Holds a float interval that can be parsed from and printed as text of the form min~max. It can
 * also be written to or read from a Parcel as two floats, min first, and both sides must keep that
 * order.
 */
package app.autostart;

import android.os.Parcel;

public class FloatRange {
    public float min;
    public float max;

    public boolean isValid() {
        // Only the pair 0,0 is rejected outright. Any other pair is valid when min <= max, so 1~1
        // passes and 2~1 fails.
        return min != max || min != 0 ? min <= max : false;
    }

    public void readFromParcel(Parcel parcel) {
        this.min = parcel.readFloat();
        this.max = parcel.readFloat();
    }

    public FloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public FloatRange(String rangeString) {
        parse(rangeString);
    }

    public String toRangeString() {
        if (!isValid())
            return "";
        return Float.toString(min) + '~' + Float.toString(max);
    }

    public boolean parse(String rangeString) {
        boolean parseSuccess = false;
        // "1.5~3" splits into two parts. Text without ~ leaves only one part, so value[1] throws
        // and the catch below resets the range. rangeString must not be null, since split runs
        // before the try.
        String[] value = rangeString.split("~");

        try {
            min = Float.parseFloat(value[0]);
            max = Float.parseFloat(value[1]);
            parseSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Zeroing both values makes isValid false, so toRangeString then prints no range.
            max = 0;
            min = 0;
        }

        return parseSuccess;
    }

    public void writeToParcel(Parcel dest) {
        dest.writeFloat(this.min);
        dest.writeFloat(this.max);
    }

    public String toString() {
        return toRangeString();
    }
}
