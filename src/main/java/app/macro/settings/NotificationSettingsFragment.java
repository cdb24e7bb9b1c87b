/*
 * Edits a notification macro step on a preference screen backed by the default SharedPreferences.
 * onCreate copies the passed MacroAction into preference keys, then inflates the screen so it
 * shows those values. It converts the tolerance from milliseconds to seconds and splits the sound
 * and vibration flags out of bits 1 and 2 of swipeX. The change listener keeps at least one of
 * sound or vibration switched on and refreshes the summaries. saveSettings packs the stored values
 * back into a MacroAction using the same units and bits.
 */
package app.macro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

import app.autostart.MacroAction;
import app.autostart.NamedLink;
import app.dialog.NumberPreferenceDialog;

public class NotificationSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    MacroAction macroInfo;
    CharSequence[] gotoNames;
    CharSequence[] gotoValues;
    SharedPreferences prefs;
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must carry a MacroAction under "macro_info"; it is used below without a
        // null check.
        macroInfo = args.getParcelable("macro_info");
        gotoNames = args.getCharSequenceArray("goto_names");
        gotoValues = args.getCharSequenceArray("goto_values");

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("config_name", macroInfo.command);
        // Milliseconds to seconds, so a tolerance of 2500 is shown as "2.5".
        ed.putString("config_notification_duration", "" + (macroInfo.tolerance / 1000f));
        // Bit 1 of swipeX is sound and bit 2 is vibration; swipeX 3 turns both switches on, and 2
        // turns on only vibration.
        ed.putBoolean("config_switch_sound", (macroInfo.swipeX & 1) > 0);
        ed.putBoolean("config_switch_vibration", (macroInfo.swipeX & 2) > 0);
        // The sound choice is stored as the shortcut's packed string, which saveSettings turns
        // back into a NamedLink.
        ed.putString("config_sound_select", macroInfo.shortcut.toPackedString());
        ed.apply();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.notification_settings);

        // Display icon image in title
        if (macroInfo.imageFound) {
            // The name row shows the macro's image, decoded from its file path, only when
            // imageFound is set.
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bitmap1 = BitmapFactory.decodeFile(macroInfo.imagePath, options);
            BitmapDrawable d1 = new BitmapDrawable(getResources(), bitmap1);
            Preference namePref = findPreference("config_name");
            namePref.setIcon(d1);
        }

        InputLimitedNumberPreference inputPref = (InputLimitedNumberPreference) findPreference("config_notification_duration");
        // The duration input gets the range 1 to 60 with decimal entry allowed, so a value like
        // 2.5 can be typed, and a "Sec" hint that updateSummaries appends to the value.
        inputPref.setRange(1, 60);
        inputPref.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputPref.setDialogMessage("");
        inputPref.setHint("Sec");

        updateSummaries();

        // Listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listening runs from onResume to onStop; the registration in onCreate covers the first
        // display.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up listener when this event occurs
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference) {
            DialogFragment dialogFragment = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference)preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else
        if (preference instanceof InputLimitedNumberPreference) {
            String key = preference.getKey();
            // A missing or unparseable value opens the dialog at 0.0.
            String valueStr = prefs.getString(key, "0.0");
            float value = 0f;
            try {
                value = Float.parseFloat(valueStr);
            } catch (NumberFormatException nfe) {
                // Reset with 0.0
            }
            DialogFragment dialogFragment = InputLimitedNumberPreferenceDialog.newInstance((InputLimitedNumberPreference)preference, value);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else
        if (preference instanceof CoordinatePreference) {
            DialogFragment dialogFragment = CoordinateEditDialog.newInstance((CoordinatePreference)preference, "0,0");
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps at least one alert on: when a change leaves both off, the switch that was not just
        // changed is checked. Example: sound on, vibration off, and the user turns sound off; both
        // now read false and the key is sound, so vibration is checked. That write fires this
        // listener again for vibration, which is now true, so it stops there.
        boolean bUseSound = prefs.getBoolean("config_switch_sound", true);
        boolean bUseVibration = prefs.getBoolean("config_switch_vibration", false);
        if (!bUseSound && !bUseVibration) {
            if (key.equals("config_switch_sound")) {
                SwitchPreference vibrationPref = (SwitchPreference) findPreference("config_switch_vibration");
                vibrationPref.setChecked(true);
            } else
            if (key.equals("config_switch_vibration")) {
                SwitchPreference soundPref = (SwitchPreference) findPreference("config_switch_sound");
                soundPref.setChecked(true);
            }
        }

        updateSummaries();
    }

    void updateSummaries() {
        // Only the name and duration rows get summaries here; the switches and the sound select
        // are not touched. Branches are tested in order, so the number type is matched before the
        // general EditTextPreference check.
        String[] preferenceKeys = new String[] {
            "config_name",
            "config_notification_duration",
        };

        for (String key: preferenceKeys) {
            Preference preference = findPreference(key);
            if (preference instanceof CoordinatePreference) {
                preference.setSummary("" + ((CoordinatePreference) preference).getValue());
            } else if (preference instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inputPref = (InputLimitedNumberPreference) preference;
                if (inputPref.getHint() != null)
                    preference.setSummary(inputPref.getCurrentValue() + " " + inputPref.getHint());
                else
                    preference.setSummary("" + inputPref.getCurrentValue());
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference textFieldPref = (EditTextPreference) preference;
                preference.setSummary(textFieldPref.getText());
            }
        }
    }

    public int saveSettings(MacroAction info) {
        int rc = 0;

        info.command = prefs.getString("config_name", "");
        // Commas in the name become underscores, so the saved name holds no commas.
        info.command = info.command.replace(",", "_");
        info.active = false;
        info.inverted = false;

        String durationStr = prefs.getString("config_notification_duration", "0.0");
        // Seconds become milliseconds, so "2.5" becomes 2500. An empty string becomes 0.
        info.tolerance = (durationStr.isEmpty()) ? 0 : (int) (Float.parseFloat(durationStr) * 1000);

        // Rebuilds the bits written in onCreate: sound adds 1 and vibration adds 2, so both on
        // gives 3. The defaults match the listener's, so sound counts as on when it was never
        // stored.
        int flag = 0;
        boolean bVal = prefs.getBoolean("config_switch_sound", true);
        if (bVal)
            flag |= 1;

        bVal = prefs.getBoolean("config_switch_vibration", false);
        if (bVal)
            flag |= 2;
        info.swipeX = flag;

        String selectName = prefs.getString("config_sound_select", "");
        // The packed string stored in onCreate is turned back into a NamedLink.
        info.shortcut = new NamedLink(selectName);
        // Always returns 0.
        return rc;
    }
}
