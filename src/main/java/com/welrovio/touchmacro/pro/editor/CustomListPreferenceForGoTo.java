package com.welrovio.touchmacro.pro.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.welrovio.touchmacro.pro.R;

/**
 * List preference whose stored value is an integer entry. Empty or 0 shows the "next" text.
 */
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
    public CharSequence G() {
        CharSequence value = Y0();
		if (value == null || value.length() == 0)
			return m().getString(R.string.config_value_next);
        String str = Y0();
        // The stored value must parse as an int. Any other text throws NumberFormatException here.
        if (Integer.parseInt(str) == 0)
			return m().getString(R.string.config_value_next);
        int index = U0(Y0());
        // A stored value with no matching entry, which gives index -1, shows the error string.
        if (index == -1) {
			String string = m().getString(R.string.error_msg);
			return string;
		}
		return String.valueOf(W0());
	}
}
