package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.preference.g_2;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

/**
 * Dialog that edits a number stored as a string. The hint shows the preference's allowed range.
 */
public class InputLimitedNumberPreferenceDialog extends g_2 {
    TextInputEditText valueInput;
    InputLimitedNumberPreference preference;
    public static InputLimitedNumberPreferenceDialog newInstance(InputLimitedNumberPreference preference, float pickerDefault) {
        InputLimitedNumberPreferenceDialog fragment = new InputLimitedNumberPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", preference.u());
        b.putFloat("Default", pickerDefault);
        fragment.P1(b);
        // Only the key and the default go into the arguments. The preference itself is held in
        // this field.
        fragment.preference = preference;
        return fragment;
    }

    @Override
    protected void t2(View view) {
        super.t2(view);
        final String key = E().getString("key");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());
        // The value is stored as a string and reads "0.0" when the key has nothing. It is copied
        // into the preference before it is shown.
        String currentValue = sharedPref.getString(key, "0.0");
        preference.currentValue = currentValue;
        valueInput.setText(currentValue);
    }

    @Override
    protected View u2(Context context) {
        View view = super.u2(context);
        valueInput = view.findViewById(R.id.value);
        TextInputLayout layout = view.findViewById(R.id.input_preference);
        valueInput.setInputType(preference.inputType);
        if (preference.dialogMessage == null) layout.setHelperText(k0(2131886652));
        else layout.setHelperText(preference.dialogMessage);
        // Equal min and max mean there is no range, so no hint is set.
        if (preference.minValue != preference.maxValue)
            layout.setHint(k0(2131886319) + ":" + preference.minValue + "~" + preference.maxValue);
        return view;
    }

    @Override
    public void v2(boolean positiveResult) {
        if (positiveResult) {
            String result = valueInput.getText().toString();
            // Empty input leaves the stored value as it was. Only non-empty text is passed to
            // saveValidatedValue.
            if(result != null && result.length() > 0)
                preference.saveValidatedValue(result);
        }
    }
}
