/*
 * Configures a step that runs another macro file, together with the step's name and a goto switch.
 * The file list shows the macro file names returned by MacroFiles without the action's own label.
 * Each name serves as both the shown entry and the stored value. The summaries are refreshed once
 * after inflation and again on each preference change while the fragment is resumed. readSettings
 * also clears active, inverted and interval, which this step type does not use.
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
import app.autostart.MacroFiles;
import app.dialog.NumberPreferenceDialog;

import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

/**
 * Edits the MacroAction passed under "macro_info" through three keys in the default shared
 * preferences. onCreate seeds the keys from the action, and readSettings copies them back.
 */
public class MacroFileFragment extends PreferenceFragmentCompat
		implements  SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach so that onCreate can write the seeded keys before the screen is inflated.
     */
    SharedPreferences prefs;
    Context context;

    /**
     * Source of the seeded values; readSettings writes into its argument instead.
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

        macroInfo = getArguments().getParcelable("macro_info");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        // A null tag, an empty tag and the literal text "null" all store as "", which the summary
        // then shows as default_no_goto.
        if ((macroInfo.tag != null) && !macroInfo.tag.isEmpty() && !macroInfo.tag.equals("null")) {
            editor.putString("config_macro_file", "" + macroInfo.tag);
        } else {
            editor.putString("config_macro_file", "");
        }
        // The switch is stored inverted: doubleTap false shows as on. readSettings negates it
        // back, so an unchanged switch keeps doubleTap as it was.
        editor.putBoolean("config_macro_file_goto", !macroInfo.doubleTap);
        editor.apply();

        addPreferencesFromResource(R.xml.macro_file_configuration);

        // The action's own label is excluded, so the list offers only other files. Because entries
        // and values are the same array, config_macro_file holds a plain file name.
        String excludedName = macroInfo.label;
        String[] macroFiles = MacroFiles.listMacroFilesExcluding(new String[]{excludedName});
        ListPreference lp = (ListPreference) findPreference(
                "config_macro_file"
        );
        lp.setEntries(macroFiles);
        lp.setEntryValues(macroFiles);

        // Summaries are set once here, and from then on the listener refreshes them; onPause and
        // onResume remove it and add it back.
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
        // Any key change refreshes both rows, not only the row whose key changed.
        refreshSummaries();
    }

    void refreshSummaries() {
        String [] items = {
                "config_name",
                "config_macro_file",
        };

        for (int i = 0; i < items.length; ++i) {

            Preference p = findPreference(items[i]);

            if (p instanceof CoordinatePreference) {
                p.setSummary("" + ((CoordinatePreference)p).getValue());
            } else if (p instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inp = (InputLimitedNumberPreference) p;

                if (inp.getHint() != null) {
                    p.setSummary("" + inp.getCurrentValue() + " " + inp.getHint());
                } else {
                    p.setSummary("" + inp.getCurrentValue());
                }
            } else if (p instanceof EditTextPreference) {
                p.setSummary(((EditTextPreference)p).getText());
            } else if (p instanceof ListPreference) {
                // An empty file choice shows default_no_goto; otherwise the stored file name
                // itself is the summary.
                String value = prefs.getString(items[i], "");
                if (value.isEmpty()) {
                    p.setSummary(R.string.default_no_goto);
                } else {
                    p.setSummary(value);
                }
            }
        }
    }

    /**
     * Returns 0 in every case, since no value here is parsed.
     */
    public int readSettings(MacroAction macro) {
        macro.command = prefs.getString("config_name", "");
        // Commas in the name become underscores, e.g. "a,b" turns into "a_b".
        macro.command = macro.command.replace(",", "_");
        // Fields that belong to other step types are cleared: active and inverted become false,
        // and interval becomes 0.
        macro.active = false;
        macro.inverted = false;
        macro.interval = 0.0f;
        macro.tag = prefs.getString(
                "config_macro_file", "");
        // A missing goto key defaults to true, which gives doubleTap false.
        macro.doubleTap = !prefs.getBoolean(
                "config_macro_file_goto", true);

        return 0;
    }
}
