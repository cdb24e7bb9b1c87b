/*
 * Edits an integer preference through a text field restricted to numbers. The field starts from
 * the stored value. A positive close parses the text and hands it to the preference.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;

public class NumberPreferenceDialog extends PreferenceDialogFragmentCompat {
    TextInputEditText editText;
    private NumberPickerDialogPreference preference;

    /**
     * Key and default are put in the arguments so onBindDialogView can read the stored value
     * later, even from a new fragment instance.
     */
    public static NumberPreferenceDialog newInstance(NumberPickerDialogPreference preference) {
        NumberPreferenceDialog fragment = new NumberPreferenceDialog();
        fragment.preference = preference;
        Bundle args = new Bundle(1);
        args.putString("key",preference.getKey());
        args.putInt("Default", preference.defaultValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        Bundle b = getArguments();
        String key =b.getString("key");
        int defaultValue = b.getInt("Default");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the default passed in newInstance when nothing is stored under the key
        // yet.
        int value = sharedPreferences.getInt(key, defaultValue);
        editText.setText("" + value);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View v = super.onCreateDialogView(context);
        preference = (NumberPickerDialogPreference) getPreference();
        editText = v.findViewById(R.id.numberEH);
        TextInputLayout inputLayout = v.findViewById(R.id.numberInput);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(preference.summaryText == null) {
            inputLayout.setHelperText("");
        }else{
            inputLayout.setHelperText(preference.summaryText);
        }
        // For min 1 and max 100, the hint reads as the repeat text followed by ":1~100". When min
        // equals max, the hint is cleared.
        if(preference.minValue != preference.maxValue){
            inputLayout.setHint(getString(R.string.pref_repeat_text)+":" + preference.minValue + '~' + preference.maxValue);
        }else{
            inputLayout.setHint(null);
        }
        return v;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult){
            String s = editText.getText().toString();
            // Empty text leaves the value unchanged. So does text that fails to parse, such as a
            // number beyond the int range, because the NumberFormatException is swallowed.
            if(s != null && s.length() > 0) {
                try {
                    int number = Integer.parseInt(s);
                    preference.setValueIfInRange(number);
                } catch(NumberFormatException ignore){};
            }
        }
    }
}
