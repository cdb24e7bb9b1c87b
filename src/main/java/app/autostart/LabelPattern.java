/*
 * Holds a rectangle as four ints. It has a storage text form ("l-t-r-b") and a display form
 * ("l,t,r,b"), and setLabel parses both back. The Parcel form writes and reads the ints in the
 * same order. A rectangle is valid only with a non-negative top-left corner and a positive size.
 */
package app.autostart;

import android.os.Parcel;

/**
 * The image search rectangle of an action (column 36, "Image search rectangular"). Its text form is
 * "left-top-right-bottom"; commas are read as separators too, the form the area pickers return.
 */
public class LabelPattern {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public LabelPattern(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public LabelPattern(String text) {
        setLabel(text);
    }

    /**
     * Anything but four integers leaves the empty rectangle 0-0-0-0.
     */
    public void setLabel(String text) {
        // Example: " 10 , 20-30,40 " splits into 10, 20, 30 and 40. Because "-" is a separator, a
        // negative number yields an extra empty part, and the whole rectangle falls back to zero.
        String[] parts = text.trim().split("\\s*[-,]\\s*");
        try {
            if (parts.length == 4) {
                left = Integer.parseInt(parts[0]);
                top = Integer.parseInt(parts[1]);
                right = Integer.parseInt(parts[2]);
                bottom = Integer.parseInt(parts[3]);
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        left = top = right = bottom = 0;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    /**
     * Example: 10-20-110-70 is valid with width 100 and height 50, while 0-0-0-0 is not.
     */
    public boolean isValid() {
        return left >= 0 && top >= 0 && width() > 0 && height() > 0;
    }

    /** The column-36 form; an invalid rectangle is stored as "". */
    public String toPackedString() {
        return isValid() ? toString() : "";
    }

    public String toDisplayString() {
        return left + "," + top + "," + right + "," + bottom;
    }

    @Override
    public String toString() {
        return left + "-" + top + "-" + right + "-" + bottom;
    }

    /**
     * readFromParcel reads the four ints in this same order.
     */
    public void writeToParcel(Parcel out) {
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(right);
        out.writeInt(bottom);
    }

    public void readFromParcel(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
    }
}
