/*
 * Edits one delay step of a macro through the app's default shared preferences. onCreate copies
 * fields of the MacroAction under "macro_info" into preference keys, then inflates the screen from
 * XML. It then fills the goto list from the parallel "goto_names" and "goto_values" arrays. While
 * the fragment is resumed, each preference change reruns refreshSummaries so the rows show current
 * values. readSettings later reads the same keys back into a MacroAction, so it depends on
 * onCreate having seeded them. MacroSummaryFragment writes config_name and config_delay too, so
 * whichever fragment was created last decides their values.
 */
package app.macro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

public class MacroDelayFragment extends PreferenceFragmentCompat
		implements  SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach, which runs before onCreate, so it is usable as soon as onCreate starts
     * writing to it.
     */
    SharedPreferences prefs;
    Context context;

    /**
     * Source of the seeded values and the icon; readSettings writes into the action it is given,
     * not into this one.
     */
    MacroAction macroInfo;

    /**
     * Labels of goto targets; entry k labels gotoValues[k], so both arrays must have the same
     * length.
     */
    CharSequence[] gotoNames;
    /**
     * Goto targets as strings, compared with the stored config_goto_index text to find the label
     * in refreshSummaries.
     */
    CharSequence[] gotoValues;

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
        gotoNames = params.getCharSequenceArray("goto_names");
        gotoValues = params.getCharSequenceArray("goto_values");

        // Seeds the keys before addPreferencesFromResource inflates the screen, so the rows pick
        // up this action's values instead of whatever an earlier edit left in the shared file.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        // The switch is not stored on the action but derived from it: an interval of 1.5 gives
        // true, and 0.0 gives false.
        editor.putBoolean("config_switch_delay", macroInfo.interval > 0.0f);
        // Float concatenation yields text such as "1.5" or "0.0", which is what readSettings
        // parses back.
        editor.putString("config_delay", macroInfo.interval +"");
        editor.putBoolean("config_switch_match_image", macroInfo.inverted);
        editor.putInt("image_match_rate", macroInfo.volume);
        editor.putString("config_image_search_duration", macroInfo.zoom + "");
        // holdTime carries the goto index here and is stored as text so the ListPreference can
        // match it against gotoValues, e.g. 3 becomes "3".
        editor.putString("config_goto_index", macroInfo.holdTime + "");
        editor.apply();

        addPreferencesFromResource(R.xml.macro_delay_configuration);

        // Only an action with a found image gets its file decoded and shown as the icon of the
        // name row.
        if (macroInfo.imageFound) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(macroInfo.imagePath, options);
            BitmapDrawable icon = new BitmapDrawable(getResources(), bm);
            Preference p = findPreference("config_name");
            p.setIcon(icon);
        }

        ListPreference lpGoto = (ListPreference) findPreference("config_goto_index");
        lpGoto.setEntries(gotoNames);
        lpGoto.setEntryValues(gotoValues);

        // The delay accepts decimal digits; the "Sec" hint is appended to the row's summary by
        // refreshSummaries.
        InputLimitedNumberPreference inp = (InputLimitedNumberPreference) findPreference("config_delay");
        inp.setRange(0.0f, 0.0f);
        inp.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL );
        inp.setDialogMessage("");
        inp.setHint("Sec");

        // Summaries are filled once here, and the listener then keeps them current. onResume
        // registers the listener again, and registering the same listener twice has no further
        // effect.
        refreshSummaries();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped while paused so that changes do not refresh summaries of a screen that is not
        // shown; onResume adds it back.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Left empty because the hierarchy is built in onCreate with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Sends each custom preference type to its own dialog fragment, with this fragment as target;
     * any other type falls back to the library dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference) {
            NumberPreferenceDialog dlgFragment = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference) preference);
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.show(getParentFragmentManager(), null);
        } else if (preference instanceof InputLimitedNumberPreference) {
            // A missing key gives 0.0, and stored text that is not a number leaves fValue at 0 for
            // the dialog.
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
     * Sets each listed row's summary according to its preference type. A row with no matching
     * branch keeps the summary from the XML.
     */
    void refreshSummaries() {
        String [] items = {
                "config_name",
                "config_delay",
                "config_goto_index",
        };

        for (int i = 0; i < items.length; ++i) {

            Preference p = findPreference(items[i]);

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

                // For the goto row, empty text or 0 shows the restart label. Any other value shows
                // its label from gotoNames, or default_goto if no entry matches. For example, "3"
                // with gotoValues {"0","3"} shows gotoNames[1].
                if (items[i].equals("config_goto_index")) {
                    String value = prefs.getString(items[i], "0");
                    if (value == null || value.length() == 0) {
                        p.setSummary(getString(R.string.sel_restart));
                    } else {
                        int intValue = Integer.parseInt(value);
                        if (intValue == 0) {
                            p.setSummary(getString(R.string.sel_restart));
                        } else {
                            p.setSummary(R.string.default_goto);

                            // The loop does not break, so if a value occurs twice, the last
                            // matching label wins.
                            for (int k = 0; k < gotoValues.length; ++k) {
                                if (gotoValues[k].equals(value)) {
                                    p.setSummary(gotoNames[k]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns 1 when the delay value cannot be parsed, otherwise 0.
    public int readSettings(MacroAction macro) {
        // Starts at 1 and is cleared only once the interval step completes without a parse
        // failure.
        int error = 1;
        macro.command = prefs.getString("config_name", "");
        // Commas in the name become underscores, e.g. "a,b" is returned as "a_b".
        macro.command = macro.command.replace(",", "_");
        boolean interval_on = prefs.getBoolean("config_switch_delay", true);

        String interval = prefs.getString("config_delay", "");
        // active is always set true here; inverted keeps the value that onCreate stored.
        macro.active = true;
        macro.inverted = prefs.getBoolean("config_switch_match_image", false);

        // Empty delay text counts as 0.0.
        if (interval.length() <= 0) {
            interval = "0.0";
        }
        try {
            // With the switch off, the interval becomes 0 whatever config_delay holds, and nothing
            // is parsed, so error ends at 0.
            if (interval_on) {
                macro.interval = Float.parseFloat(interval);
            } else {
                macro.interval = 0;
            }
            error = 0;
        }
        catch (NumberFormatException ignored) {
        }

        // delay is reset to 0 each time, whatever the action held before.
        macro.delay = 0;

        // Empty goto text means index 0, the restart choice in refreshSummaries.
        String macroGoto = prefs.getString("config_goto_index", "0");
        if (macroGoto.length() == 0) {
            macro.holdTime = 0;
        } else {
            macro.holdTime = Integer.parseInt(macroGoto);
        }

        return error;
    }
}
