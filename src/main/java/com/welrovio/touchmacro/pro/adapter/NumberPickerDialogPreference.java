/*
 * Holds an integer preference with optional bounds, a unit suffix and value labels, and keeps its
 * summary in step with the value. The constructor reads the stored int into currentValue.
 * setDefaultValue reads it again with the given fallback, but only to refresh the summary.
 * setValueIfInRange is the one method here that writes: it checks the range, persists the value
 * and updates the summary. updateSummary prefers a label from labelMap and otherwise shows the
 * number with the suffix.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

import java.util.HashMap;

public class NumberPickerDialogPreference extends DialogPreference {
    public String summaryText = null;
    public int maxValue = 100;
    public int minValue = 0;
    public int defaultValue = 0;
    public int currentValue;
    /**
     * Maps an int value to a label, which updateSummary shows instead of the number. It is
     * raw-typed, so lookups use boxed Integer keys.
     */
    HashMap labelMap;

    private String suffix = null;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.dialog_number_preference);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // A key with nothing stored yields -9999 here, not defaultValue.
        currentValue = sharedPref.getInt(this.getKey(), -9999);
    }

    /**
     * Set default value and refresh the summary from the stored value
     *
     * @param defaultValue default value
     */
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        int currentValue = sharedPref.getInt(this.getKey(), defaultValue);
        updateSummary(currentValue);

    }

    public void setRange(int minValue, int maxValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    /**
     * set unit suffix. e.g `18 dB`
     *
     * @param suffix suffix string: the unit
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean setValueIfInRange(int newValue) {
        // Equal bounds, such as both 0, turn off the range check, so any value is stored.
        if (minValue == maxValue) {

            currentValue = newValue;
            persistInt(currentValue);
            updateSummary(currentValue);
            return true;
        }

        // Both ends are inclusive. With the default 0..100, 100 is stored and true is returned.
        // 101 leaves the value and the summary unchanged and returns false.
        if ((newValue >= minValue) && (newValue <= maxValue)) {
            currentValue = newValue;
            persistInt(currentValue);
            updateSummary(currentValue);
            return true;
        }
        return false;
    }

    void updateSummary(int value) {
        String label = null;
        if(labelMap != null) label = (String) labelMap.get(value);
        if(label != null){
            setSummary(label);
            return;
        }
        // For example, 18 with suffix "dB" gives "18 dB", and 18 with no suffix gives "18".
        String newSummary = value + (suffix == null ? "" : " " + suffix);
        setSummary(newSummary);
    }
}
