/*
 * Configures a repeat-counter step: its name and which counter it resets. onCreate stores the
 * action's name and reset choice in the default shared preferences, inflates the screen, and hands
 * the two arrays to the list row. The reset row's summary maps the stored text to a label, and -1
 * or empty text means resetting is disabled. readSettings parses the choice back and clears
 * interval, delay and both switches. The summary refresh runs once after inflation and then on
 * each preference change while the fragment is resumed.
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

/**
 * Edits the counter reset (pressType) of the MacroAction under "macro_info". The choices come from the
 * parallel "counter_names" and "counter_values" arrays, where entry k of the names labels entry k
 * of the values.
 */
public class RepeatCounterFragment extends PreferenceFragmentCompat
		implements  SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach so that onCreate can write the seeded keys before inflation.
     */
    SharedPreferences prefs;
    Context context;

    /**
     * Source of the seeded values; readSettings writes into its argument instead.
     */
    MacroAction macroInfo;
    /**
     * Labels shown in the reset list; entry k labels counterValues[k].
     */
    CharSequence[] counterNames;
    /**
     * Stored choices as text; refreshSummaries compares them with the saved value to find a label.
     */
    CharSequence[] counterValues;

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

        counterNames = params.getCharSequenceArray("counter_names");
        counterValues = params.getCharSequenceArray("counter_values");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        // pressType is stored as text, e.g. 2 becomes "2", so the ListPreference can match it
        // against counterValues.
        editor.putString("config_repeat_counter_reset", macroInfo.pressType + "");
        editor.apply();

        addPreferencesFromResource(R.xml.repeat_counter_configuration);

        // The list entries come from the arguments rather than the XML, so they must be set after
        // addPreferencesFromResource has created the row.
        ListPreference lpCounter = (ListPreference) findPreference("config_repeat_counter_reset");
        lpCounter.setEntries(counterNames);
        lpCounter.setEntryValues(counterValues);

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
     * other types use the library dialogs.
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
        // Any key change refreshes both rows, not only the one whose key changed.
        refreshSummaries();
    }

    /**
     * Sets each listed row's summary according to its preference type; rows of other types keep
     * their XML summary.
     */
    void refreshSummaries() {
        String [] items = {
                "config_name",
                "config_repeat_counter_reset"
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
                // A missing key reads as "-1" (no reset), as in readSettings.
                String value = prefs.getString(key, "-1");
                int intValue;

                // Empty text and -1 both show the disabled label. Any other value shows the
                // matching counter name, or the disabled label if none matches. For example, "2"
                // with counterValues {"-1","2"} shows counterNames[1].
                if (value.length() == 0) {
                    p.setSummary(getString(R.string.sel_dis_repeat_counter_reset));
                } else {
                    intValue = Integer.parseInt(value);
                    if (intValue == -1) {
                        p.setSummary(getString(R.string.sel_dis_repeat_counter_reset));
                    } else {
                        p.setSummary(R.string.sel_dis_repeat_counter_reset);

                        // The loop does not break, so if a value occurs twice, the last matching
                        // label is shown.
                        for (int k = 0; k < counterValues.length; ++k) {
                            if (counterValues[k].equals(value)) {
                                p.setSummary(counterNames[k]);
                            }
                        }
                    }

                }
            }
        }
    }

    // Returns 1 when the counter reset value cannot be parsed, otherwise 0.
    public int readSettings(MacroAction macro) {
        macro.command = prefs.getString("config_name", "");
        // Commas in the name become underscores, e.g. "a,b" turns into "a_b".
        macro.command = macro.command.replace(",", "_");

        // Fields that this step type does not use are cleared before the parse, so they are set
        // even when parsing fails.
        macro.interval = 0;
        int error = 0;
        macro.active = false;
        macro.inverted = false;
        try {
            macro.delay = 0;

            String counterReset = prefs.getString("config_repeat_counter_reset", "-1");
            // Empty text stores pressType 0, while a missing key parses the "-1" default.
            if (counterReset.length() == 0) {
                macro.pressType = 0;
            } else {
                macro.pressType = Integer.parseInt(counterReset);
            }
        } catch (NumberFormatException e) {
            // On a parse failure pressType keeps its previous value.
            error = 1;
        }

        // Returns 0 unless the reset text failed to parse.
        return error;
    }
}
