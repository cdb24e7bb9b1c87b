/*
 * Saved view state that carries, besides the parent's state, a map from String keys to Bundles.
 * writeToParcel writes the entry count, then all keys as one string array and all values as one
 * typed Bundle array. The parcel constructor reads them back in that same order.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.collection.SimpleArrayMap;

public class ExtendableSavedState extends AbsSavedState {
    /**
     * Keys must be Strings and values must be Bundles, because writeToParcel casts every entry to
     * those types.
     */
    public final SimpleArrayMap states;


    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int N = this.states.size();
        dest.writeInt(N);
        String[] keys = new String[N];
        Bundle[] values = new Bundle[N];

        for(int i = 0; i < N; ++i) {
            keys[i] = (String)this.states.keyAt(i);
            values[i] = (Bundle)this.states.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap();
    }

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int N = source.readInt();
        String[] keys = new String[N];
        source.readStringArray(keys);
        Bundle[] values = new Bundle[N];
        source.readTypedArray(values, Bundle.CREATOR);
        // Sized to N up front; the entries are put back in pairs by index.
        this.states = new SimpleArrayMap(N);

        for(int i = 0; i < N; ++i) {
            this.states.put(keys[i], values[i]);
        }

    }


    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new ExtendableSavedState(source, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source) {
            // Without a class loader argument, null is passed on to the parent's state reader.
            return new ExtendableSavedState(source, (ClassLoader)null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
}
