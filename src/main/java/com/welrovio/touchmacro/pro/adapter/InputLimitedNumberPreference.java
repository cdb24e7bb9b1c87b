/*
 * A dialog preference for a numeric string that must lie within a range set through setRange. The
 * constructor reads the stored string from the default shared preferences, and saveValidatedValue
 * checks a new entry before persisting it and updating currentValue; the other setters only store
 * values.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

public class InputLimitedNumberPreference extends DialogPreference {
    public float minValue;
    public float maxValue;
    public String currentValue = "1.0";
    int inputType = 8194;
    public String dialogMessage = null;
    private String hint = null;
    Context context;

    public InputLimitedNumberPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setDialogLayoutResource(R.layout.dialog_input_limited_number_preference);
        // minValue is still 0 when this runs, so a key with nothing stored yields "0.0", not the
        // field's initial "1.0".
        currentValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), minValue + "");
    }

    public String getHint() {
        return this.hint;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public void setDialogMessage(String message) {
        this.dialogMessage = message;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setRange(float min, float max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        String s = array.getString(index);
        return s;
    }

    public boolean saveValidatedValue(String newVal) {
        boolean invalidValue = false;
        boolean rejected = (newVal == null || newVal.length() <= 0);

        if (!rejected) {
            // A string that is not a number makes parseFloat throw NumberFormatException out of
            // this method.
            float tmpVal = Float.parseFloat(newVal);

            // Equal bounds switch the check off, including 0 and 0 before setRange is called;
            // otherwise the range is inclusive, so with bounds 1 and 10 "10" passes and "10.5" is
            // rejected.
            if(minValue != maxValue){
                if(minValue > tmpVal || maxValue < tmpVal) {
                    rejected = true;
                }
            }
        }
        invalidValue = rejected;

        if(!invalidValue) {
            currentValue = newVal;
            persistString(newVal);
        }
        return !invalidValue;
    }

    public InputLimitedNumberPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
