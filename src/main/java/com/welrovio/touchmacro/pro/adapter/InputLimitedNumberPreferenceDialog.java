/*
 * Shows a dialog for editing one number preference held as a string, and hands the typed text to
 * the preference to check and store. newInstance puts the preference key and a default into the
 * fragment arguments and keeps the preference object in a field. The framework calls
 * onCreateDialogView first, which sets the field, the input type, the helper text and the range
 * hint. onBindDialogView then fills the field from shared preferences, so it depends on valueInput
 * being set by the first call. On the positive button, onDialogClosed passes any non-empty text to
 * saveValidatedValue.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

public class InputLimitedNumberPreferenceDialog extends PreferenceDialogFragmentCompat {
    TextInputEditText valueInput;
    InputLimitedNumberPreference preference;
    public static InputLimitedNumberPreferenceDialog newInstance(InputLimitedNumberPreference preference, float pickerDefault) {
        InputLimitedNumberPreferenceDialog fragment = new InputLimitedNumberPreferenceDialog();
        // The argument to Bundle is only an initial capacity, so the bundle still holds both
        // entries.
        Bundle b = new Bundle(1);
        b.putString("key", preference.getKey());
        b.putFloat("Default", pickerDefault);
        fragment.setArguments(b);
        // Only the key and the default go into the arguments. The preference itself is held in
        // this field, and found again by the key after a recreation.
        fragment.preference = preference;
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final String key = getArguments().getString("key");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A key with no stored string yields "0.0", which is copied to the preference and also
        // shown in the field.
        String currentValue = sharedPref.getString(key, "0.0");
        preference.currentValue = currentValue;
        valueInput.setText(currentValue);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        // The cast requires the key to belong to an InputLimitedNumberPreference.
        if (preference == null) preference = (InputLimitedNumberPreference) getPreference();
        valueInput = view.findViewById(R.id.value);
        TextInputLayout layout = view.findViewById(R.id.input_preference);
        valueInput.setInputType(preference.inputType);
        if (preference.dialogMessage == null) layout.setHelperText(getString(R.string.summaryFloat));
        else layout.setHelperText(preference.dialogMessage);
        // Equal bounds mean no range hint. Otherwise the hint joins the input_range string, a
        // colon, minValue, "~" and maxValue.
        if (preference.minValue != preference.maxValue)
            layout.setHint(getString(R.string.input_range) + ":" + preference.minValue + "~" + preference.maxValue);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String result = valueInput.getText().toString();
            // Empty text is dropped and the stored value stays as it was. Any other checking is
            // left to saveValidatedValue.
            if(result != null && result.length() > 0)
                preference.saveValidatedValue(result);
        }
    }
}
