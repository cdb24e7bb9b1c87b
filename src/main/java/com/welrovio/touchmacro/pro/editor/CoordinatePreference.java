/*
 * Holds a coordinate pair as a comma-separated string preference: it is loaded at construction and
 * written through setValue. getValue returns the in-memory field, which setValue keeps equal to
 * what it persists.
 */
package com.welrovio.touchmacro.pro.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

public class CoordinatePreference extends DialogPreference {
    public String value = "0,0";

    public CoordinatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_coordinate);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // With nothing stored, the value is "0,0".
        value = sharedPref.getString(this.getKey(), "0,0");
    }

    public String getValue() {
        return value;
    }

    public void setValue(String newValue) {
        value = newValue;
        persistString(value);
    }

    public CoordinatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string, to match the stored type.
        return a.getString(index);
    }

}
