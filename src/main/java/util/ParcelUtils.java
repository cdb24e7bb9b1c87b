package util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes for an Intent extra and back.
 */
public class ParcelUtils {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static Object unmarshall(byte[] bytes, Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Object result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
