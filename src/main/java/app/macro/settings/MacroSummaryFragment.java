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
 * Edits the name and the delay switch and value of the MacroAction under "macro_info". It also
 * shows the action's tolerance as a fixed info line.
 */
public class MacroSummaryFragment extends PreferenceFragmentCompat
		implements  SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences prefs;
    Context context;

    MacroAction macroInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void F0(Bundle savedInstanceState) {
        super.F0(savedInstanceState);

        Bundle params = E();
        macroInfo = params.getParcelable("macro_info");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        // The switch mirrors active here, not interval > 0. readSettings writes it back to active,
        // with true when the key is missing.
        editor.putBoolean("config_switch_delay", macroInfo.active);
        editor.putString("config_delay", "" + macroInfo.interval);
        editor.apply();


        a2(R.xml.macro_summary_configuration);

        Preference p;
        p = m("config_info_summary");
        p.G0(h0(R.string.info_configuration));
        // tolerance is divided by 1000 for display, so 2500 shows as "2.5" followed by the sec
        // string. This line is set once and never redone by refreshSummaries.
        p.D0(macroInfo.tolerance / 1000f + " " + h0(R.string.sec));

        refreshSummaries();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void V0() {
        super.V0();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void a1() {
        super.a1();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference) {
            NumberPreferenceDialog dlgFragment = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference) preference);
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.q2(O(), null);
        } else if (preference instanceof InputLimitedNumberPreference) {
            String value = prefs.getString(preference.u(), "0.0");
            float fValue = 0;
            try {
                fValue = Float.parseFloat(value);
            } catch (NumberFormatException ignored) {}
            InputLimitedNumberPreferenceDialog dlgFragment = InputLimitedNumberPreferenceDialog.newInstance(
                    (InputLimitedNumberPreference) preference, fValue);
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.q2(O(), null);
        } else if (preference instanceof CoordinatePreference) {
            CoordinateEditDialog dlgFragment = CoordinateEditDialog.newInstance(
                    (CoordinatePreference) preference, "0,0");
            dlgFragment.setTargetFragment(this,0);
            dlgFragment.q2(O(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        m(key);
        refreshSummaries();
    }

    void refreshSummaries() {
        String [] items = {
                "config_name",
                "config_delay",
        };

        for (int i = 0; i < items.length; ++i) {
            String key = items[i];

            Preference p = m(key);

            if (p instanceof CoordinatePreference) {
                p.D0("" + ((CoordinatePreference)p).getValue());
            } else if (p instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inp = (InputLimitedNumberPreference) p;

                if (inp.getHint() != null) {
                    p.D0( "" + inp.getCurrentValue() + " " + inp.getHint());
                } else {
                    p.D0("" + inp.getCurrentValue());
                }
            } else if (p instanceof EditTextPreference) {
                p.D0(((EditTextPreference)p).V0());
            } else if (p instanceof ListPreference) {
                switch (i) {
                    default: {
                    }
                }
            } else if (p instanceof NumberPickerDialogPreference) {
                switch (i) {
                    case 7:
                         p.D0(prefs.getInt(key, 100) + " %");
                }
            }
        }
    }

    // Returns 1 when the delay value cannot be parsed, otherwise 0.
    public int readSettings(MacroAction macro) {
        int error = 0;
        macro.command = prefs.getString("config_name", "");
        macro.command = macro.command.replace(",", "_");

        // autoRepeatCount restarts from autoRepeat every time settings are read.
        macro.autoRepeatCount = macro.autoRepeat;

        String interval = prefs.getString("config_delay", "");
        if (interval == null || interval.length() <= 0) {
            interval = "0.0";
        }
        try {
            // The delay is parsed whether or not the switch is on. A failure keeps the old
            // interval and returns 1.
            macro.interval = Float.parseFloat(interval);
        }
        catch (NumberFormatException e) {
            error = 1;
        }

        // A missing switch reads as true.
        macro.active = prefs.getBoolean("config_switch_delay", true);

        macro.inverted = false;
        macro.delay = 0;
        // delay and holdTime are always cleared here.
        macro.holdTime = 0;

        return error;
    }
}
