/*
 * A list preference whose summary names the entry for the chosen value. An empty value, or one
 * that parses to 0, shows the "next" label, and a value that matches no entry shows the error
 * string.
 */
package com.welrovio.touchmacro.pro.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.welrovio.touchmacro.pro.R;

public final class CustomListPreferenceForGoTo extends ListPreference {
	public CustomListPreferenceForGoTo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomListPreferenceForGoTo(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomListPreferenceForGoTo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListPreferenceForGoTo(Context context) {
		super(context);
	}

    @Override
    public CharSequence getSummary() {
        CharSequence value = getValue();
		if (value == null || value.length() == 0)
			return getContext().getString(R.string.config_value_next);
        String str = getValue();
        // The value must be an integer string here. For example, "0" gives the next label and "3"
        // goes on to the lookup.
        if (Integer.parseInt(str) == 0)
			return getContext().getString(R.string.config_value_next);
        int index = findIndexOfValue(getValue());
        // findIndexOfValue returns -1 when no entry value equals the stored one.
        if (index == -1) {
			String string = getContext().getString(R.string.error_msg);
			return string;
		}
		return String.valueOf(getEntry());
	}
}
