/*
 * Holds a numeric range as a "min~max" string preference and formats it as the summary. The
 * constructor loads the stored string into range, and setRange replaces and persists it.
 * getSummary reads the field, not the stored value, so a change shows in the summary only when it
 * goes through setRange.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

public class RangeMinMaxPreference extends DialogPreference {
    public String range = "0~0";
    private CharSequence defaultSummary;
    Context context;
    public RangeMinMaxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_range);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // With nothing stored, range becomes "0~0".
        range = sharedPref.getString(this.getKey(), "0~0");
        this.context = context;
    }

    public RangeMinMaxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public CharSequence getSummary() {
        String[] temp = range.split("~");
        // Text without a "~" splits into fewer than two parts and shows the off label. "3~" also
        // does, because split drops trailing empty parts and leaves just "3".
        if (temp.length < 2)
            return context.getString(R.string.label_off);

        // Both parts must parse as floats. For example, "5~2" shows the error string, while "2~5"
        // goes on.
        if (Float.parseFloat(temp[0]) > Float.parseFloat(temp[1]))
            return context.getString(R.string.error_msg);

        // The first summary from the superclass is cached and appended after the range as its unit
        // text, e.g. "2 ~ 5 " followed by that text.
        if (this.defaultSummary == null) {
            this.defaultSummary = super.getSummary();
        }
        return temp[0] + " ~ " + temp[1] + " " + this.defaultSummary;
    }

    public void setRange(String s) {
        range = s;
        persistString(s);
    }

}
