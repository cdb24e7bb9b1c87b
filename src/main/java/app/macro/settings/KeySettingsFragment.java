/*
 * Edits a navigation-key macro step through a preference screen backed by the default
 * SharedPreferences. onAttach builds the label-to-key-code table and gets the preferences.
 * onCreate copies the passed MacroAction into preference keys before inflating the screen, so the
 * widgets show its values. The change listener keeps the summaries current, and saveSettings reads
 * the same keys back into a MacroAction, so it must run after onAttach.
 */
package app.macro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

import java.util.HashMap;

import app.autostart.MacroAction;
import app.dialog.NumberPreferenceDialog;

public class KeySettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Maps each localized key label to its KeyEvent code as a decimal string; the labels become
     * the list entries and the codes become the values the list stores.
     */
    HashMap navigationKeys;
    Context context;
    MacroAction macroInfo;
    SharedPreferences prefs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigationKeys = new HashMap() {{
                    put(context.getString(R.string.navky_home), Integer.toString(KeyEvent.KEYCODE_HOME));
                    put(context.getString(R.string.key_back), Integer.toString(KeyEvent.KEYCODE_BACK));
                    put(context.getString(R.string.navky_recent), Integer.toString(KeyEvent.KEYCODE_APP_SWITCH));
                    put(context.getString(R.string.navky_statusbar), Integer.toString(KeyEvent.KEYCODE_SYSRQ));
                }};
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass a MacroAction under "macro_info"; the steps below use it without a
        // null check.
        macroInfo = getArguments().getParcelable("macro_info");

        // Values are written before addPreferencesFromResource so the inflated preferences pick up
        // this step's data as their stored values; apply updates the in-memory map at once, which
        // is all inflation needs.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("config_name", macroInfo.command);
        ed.putString("config_delay", Float.toString(macroInfo.interval));
        // swipeY should be one of the four codes in navigationKeys. Any other value, such as the 0
        // of an unset key, matches no entry and shows no summary.
        ed.putString("config_switch_navigation_key", Integer.toString(macroInfo.swipeY));
        ed.apply();

        addPreferencesFromResource(R.xml.navkey_settings);

        Preference namePref = findPreference("config_name");
        namePref.setSummary(macroInfo.command);

        ListPreference navKeySelect = (ListPreference)findPreference("config_switch_navigation_key");
        // Entries and entry values both come from the one unchanged HashMap, whose keySet and
        // values iterate in the same order, so index i of each belongs to the same pair; the order
        // shown follows hashing, not insertion.
        navKeySelect.setEntries ((CharSequence[])navigationKeys.keySet().toArray(new CharSequence[0]));
        navKeySelect.setEntryValues  ((CharSequence[])navigationKeys.values().toArray(new CharSequence[0]));

        // Using the custom type.
        InputLimitedNumberPreference inputPref = (InputLimitedNumberPreference) findPreference("config_delay");
        inputPref.setRange(0, 0);
        inputPref.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputPref.setDialogMessage("");
        inputPref.setHint("Sec");

        // Summaries are filled once here because the listener is only registered afterward.
        updateSummaries();

        // Listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listening runs from onResume to onStop, so summaries refresh only while the screen is
        // active.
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
        // Routes the custom preference types to their own dialog fragments, and any other type
        // falls back to the library dialog; setTargetFragment lets each dialog find this fragment
        // through getTargetFragment.
        if (preference instanceof NumberPickerDialogPreference) {
            DialogFragment dialogFragment = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference)preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else
        if (preference instanceof InputLimitedNumberPreference) {
            String key = preference.getKey();
            // A missing value reads as "0.0" and an unparseable one leaves value at 0, so the
            // dialog always opens with a number; for example "abc" opens at 0.0.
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
            // The coordinate dialog always starts from "0,0" rather than from a stored value.
            DialogFragment dialogFragment = CoordinateEditDialog.newInstance((CoordinatePreference)preference, "0,0");
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        findPreference(key);
        // Any key change refreshes all three summaries, not just the one that changed.
        updateSummaries();
    }

    /**
     * Sets each summary from the preference's current state. Branches are tested in order, so a
     * preference that matches more than one type takes the first. A list whose value matches no
     * entry gets a null entry and so an empty summary.
     */
    void updateSummaries() {
        String[] preferenceKeys = new String[] {
            "config_name",
            "config_switch_navigation_key",
            "config_delay",
        };

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (String key : preferenceKeys) {
            Preference preference = findPreference(key);
            preferences.getString(key, "");

            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference;
                preference.setSummary(editTextPref.getText());
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            } else
            if (preference instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inputPref = (InputLimitedNumberPreference) preference;
                if (inputPref.getHint() != null)
                    preference.setSummary(inputPref.getCurrentValue() + " " + inputPref.getHint());
                else
                    preference.setSummary(""+inputPref.getCurrentValue());
            }
        }
    }

    /**
     * Copies the stored values back into info. Returns 0, or 1 if the delay text is not a number;
     * in that case info.interval keeps its old value, while the other fields are still updated.
     */
    public int saveSettings(MacroAction info) {
        int rc = 0;

        info.command = prefs.getString("config_name", "");
        info.active = true;
        info.inverted = false;

        String temp = prefs.getString("config_delay", "");
        // An empty delay counts as zero seconds.
        if (temp == null || temp.length() <= 0)
            temp = "0.0";

        try {
            info.interval = Float.parseFloat(temp);
        } catch (NumberFormatException nfe) {
            rc = 1;
        }

        // The fallback "4" is the value of KeyEvent.KEYCODE_BACK, used when no key has been
        // stored; the codes written in onCreate and by the list are Integer.toString output.
        info.swipeY = Integer.parseInt(prefs.getString("config_switch_navigation_key", "4"));
        // The summary is refreshed here too, showing the label that matches the code just read.
        ListPreference navKeySelect = (ListPreference)findPreference("config_switch_navigation_key");
        navKeySelect.setSummary(navKeySelect.getEntry());

        return rc;
    }
}
