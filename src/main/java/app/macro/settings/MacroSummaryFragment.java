/*
 * Edits a summary step's name, delay switch and delay through the app's default shared
 * preferences, and shows a read-only info row. onCreate seeds config_name, config_switch_delay and
 * config_delay from the action under "macro_info", inflates the screen and formats the info row.
 * refreshSummaries runs there and again on each preference change while the fragment is resumed.
 * readSettings copies the three keys back and resets inverted, delay and holdTime.
 * MacroDelayFragment writes the same name and delay keys, so each fragment seeds them again in its
 * own onCreate.
 */
package app.macro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.autostart.MacroAction;
import app.dialog.NumberPreferenceDialog;

import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

public class MacroSummaryFragment extends PreferenceFragmentCompat
		implements  SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach so it exists before onCreate seeds the keys.
     */
    SharedPreferences prefs;
    Context context;

    /**
     * Supplies the seeded values and the info row; readSettings writes into its argument instead.
     */
    MacroAction macroInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getArguments();
        macroInfo = params.getParcelable("macro_info");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        // Here the switch mirrors active directly, while MacroDelayFragment derives the same key
        // from interval.
        editor.putBoolean("config_switch_delay", macroInfo.active);
        // Stored as float text, e.g. 2.0 becomes "2.0", which readSettings parses back.
        editor.putString("config_delay", "" + macroInfo.interval);
        editor.apply();


        addPreferencesFromResource(R.xml.macro_summary_configuration);

        Preference p;
        p = findPreference("config_info_summary");
        p.setTitle(getString(R.string.info_configuration));
        // tolerance is divided by 1000 for display, e.g. 2500 shows "2.5" followed by the sec
        // string.
        p.setSummary(macroInfo.tolerance / 1000f + " " + getString(R.string.sec));

        // The listener is added after this first fill; onPause and onResume remove it and add it
        // back.
        refreshSummaries();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Sends each custom preference type to its own dialog fragment, with this fragment as target;
     * other types go to the library dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference) {
            NumberPreferenceDialog dlgFragment = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference) preference);
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.show(getParentFragmentManager(), null);
        } else if (preference instanceof InputLimitedNumberPreference) {
            // A missing key gives 0.0, and text that is not a number leaves fValue at 0.
            String value = prefs.getString(preference.getKey(), "0.0");
            float fValue = 0;
            try {
                fValue = Float.parseFloat(value);
            } catch (NumberFormatException ignored) {}
            InputLimitedNumberPreferenceDialog dlgFragment = InputLimitedNumberPreferenceDialog.newInstance(
                    (InputLimitedNumberPreference) preference, fValue);
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.show(getParentFragmentManager(), null);
        } else if (preference instanceof CoordinatePreference) {
            CoordinateEditDialog dlgFragment = CoordinateEditDialog.newInstance(
                    (CoordinatePreference) preference, "0,0");
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        findPreference(key);
        refreshSummaries();
    }

    /**
     * Sets the name and delay summaries by preference type; the delay row shows its current value
     * followed by its hint when one is set.
     */
    void refreshSummaries() {
        String [] items = {
                "config_name",
                "config_delay",
        };

        for (int i = 0; i < items.length; ++i) {
            String key = items[i];

            Preference p = findPreference(key);

            if (p instanceof CoordinatePreference) {
                p.setSummary("" + ((CoordinatePreference)p).getValue());
            } else if (p instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inp = (InputLimitedNumberPreference) p;

                if (inp.getHint() != null) {
                    p.setSummary( "" + inp.getCurrentValue() + " " + inp.getHint());
                } else {
                    p.setSummary("" + inp.getCurrentValue());
                }
            } else if (p instanceof EditTextPreference) {
                p.setSummary(((EditTextPreference)p).getText());
            } else if (p instanceof ListPreference) {
                switch (i) {
                    default: {
                    }
                }
            } else if (p instanceof NumberPickerDialogPreference) {
                switch (i) {
                    case 7:
                         p.setSummary(prefs.getInt(key, 100) + " %");
                }
            }
        }
    }

    // Returns 1 when the delay value cannot be parsed, otherwise 0.
    public int readSettings(MacroAction macro) {
        // Starts at 0 and becomes 1 only if the delay text fails to parse; the remaining fields
        // are written either way.
        int error = 0;
        macro.command = prefs.getString("config_name", "");
        // Commas in the name become underscores, e.g. "a,b" turns into "a_b".
        macro.command = macro.command.replace(",", "_");

        // autoRepeatEnabled restarts from autoRepeat every time settings are read.
        macro.autoRepeatEnabled = macro.autoRepeat;

        String interval = prefs.getString("config_delay", "");
        // A missing or empty delay counts as 0.0.
        if (interval == null || interval.length() <= 0) {
            interval = "0.0";
        }
        try {
            // If parsing fails, interval keeps the value the action already had.
            macro.interval = Float.parseFloat(interval);
        }
        catch (NumberFormatException e) {
            error = 1;
        }

        // Read separately from the interval, so turning the switch off keeps the parsed interval.
        // MacroDelayFragment zeroes the interval in that case instead.
        macro.active = prefs.getBoolean("config_switch_delay", true);

        // Image matching, delay and goto do not apply to this step type, so they are reset on
        // every read.
        macro.inverted = false;
        macro.delay = 0;
        macro.holdTime = 0;

        return error;
    }
}
