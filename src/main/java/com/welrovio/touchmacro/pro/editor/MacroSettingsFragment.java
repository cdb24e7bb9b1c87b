/*
 * Loads a MacroAction from the fragment arguments into the default shared preferences, shows it on
 * a preference screen with up to ten counter-condition categories, and writes the edited values
 * back into a MacroAction. onCreate first copies command, keyCode, holdTime, delay and the
 * condition table into string preferences, and only then inflates the screen so the preferences
 * pick those values up. The user shows or hides counter categories, and saveSettingsToMacro reads
 * back only the visible, non-empty ones. The shared-preference listener keeps the name summary
 * current while the fragment is resumed.
 */
package com.welrovio.touchmacro.pro.editor;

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
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

import app.autostart.ConditionTable;
import app.autostart.MacroAction;

public class MacroSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    MacroAction macroInfo;
    SharedPreferences prefs;
    Context context;
    /**
     * Display names for the goto lists, paired by index with gotoValues and given to all ten
     * counter goto lists and the default goto list.
     */
    CharSequence []gotoNames;
    CharSequence []gotoValues;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // do nothing here, we will set the xml file later
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Default shared preferences act as the working copy, so onCreate overwrites whatever an
        // earlier edit left in these keys.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The arguments bundle must carry macro_info, because the fields below are read from it
        // without a null check.
        macroInfo = arguments.getParcelable("macro_info");
        gotoNames = arguments.getCharSequenceArray("goto_names");
        gotoValues = arguments.getCharSequenceArray("goto_values");

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("config_name", macroInfo.command);
        // Numbers are stored as strings because the editor preferences hold text, and
        // saveSettingsToMacro parses them back.
        edit.putString("config_repeat_count", ""+macroInfo.keyCode);
        edit.putString("config_repeat_count_goto_less", ""+macroInfo.holdTime);

        for(int a=1;a<11;a++) {
            String key = "config_repeat_count_"+a;
            String goto_key = "config_execution_counter_goto_"+a;
            // Slot a holds entry a-1 while a is at most the table size. For size 3, slots 1 to 3
            // get a threshold and target and slots 4 to 10 are cleared to empty strings, so values
            // from an earlier macro do not remain. Entries past the tenth are not written.
            if(a < macroInfo.script.size()+1) {
                ConditionTable.ConditionEntry entry=macroInfo.script.getEntry(a-1);
                edit.putString(key, ""+entry.getThreshold());
                edit.putString(goto_key, ""+entry.getTarget());
            }
            else {
                edit.putString(key, "");
                edit.putString(goto_key, "");
            }
        }
        edit.putString("config_execution_goto_default", ""+macroInfo.delay);
        // apply updates the in-memory preferences at once, so the screen inflated next reads these
        // values even before the disk write ends.
        edit.apply(); //store information

        // Inflated only after the values are stored, since each preference takes its initial value
        // from shared preferences when it is added.
        addPreferencesFromResource(R.xml.code_editor_preferences);

        if(macroInfo.imageFound) {
            //set icon of preferences to the image
            BitmapFactory.Options opt=new BitmapFactory.Options();
            // imagePath is decoded with default options, at full size.
            Bitmap bmp= BitmapFactory.decodeFile(macroInfo.imagePath, opt);
            BitmapDrawable icon=new BitmapDrawable(getResources(), bmp);
            findPreference("config_name").setIcon(icon);
        }

        //hide a counter category when it is removed
        for (int a=1;a<11;a++) {
            // Every key from execution_counter_category_1 to execution_counter_category_10 must
            // exist in the XML as a PreferenceCategoryRemove, or the cast or the call fails.
            PreferenceCategoryRemove category = (PreferenceCategoryRemove) findPreference("execution_counter_category_" + a);
            // The remove listener passes the category key, which hideCounterCategory uses to find
            // and hide that category.
            category.setRemoveListener(key -> hideCounterCategory(key));
        }

        //set goto names and values for dynamic categories
        for (int a=1;a<11;a++) {
            ListPreference goto_preference = (ListPreference) findPreference("config_execution_counter_goto_" + a);
            goto_preference.setEntries(gotoNames);
            goto_preference.setEntryValues(gotoValues);
        }

        Preference addCategory=findPreference("execution_counter_category_add");
        // The boolean from addCounterCategory becomes the click result: true when a hidden slot
        // was shown.
        addCategory.setOnPreferenceClickListener(preference -> addCounterCategory(preference));

        //set goto names and values for execution goto
        ListPreference goto_default = (ListPreference) findPreference("config_execution_goto_default");
        goto_default.setEntries(gotoNames);
        goto_default.setEntryValues(gotoValues);

        // Visibility follows the table size, so the categories shown are exactly the ones filled
        // above.
        updateCounterVisibility();
        updateNameSummary();

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    private void hideCounterCategory(String key) {
        String lastChar=key.substring(key.length()-1);
        int count = Integer.parseInt(lastChar);
        // Only hides the category. Its stored threshold and goto stay in preferences, but
        // saveSettingsToMacro skips it because it is not visible.
        PreferenceCategoryRemove category=(PreferenceCategoryRemove) findPreference(key);
        category.setVisible(false);
    }

    /**
     * Walks slots 1 to 10 in order and acts on the first category whose isVisible() is false. Returns
     * false when all ten pass isVisible().
     */
    private boolean addCounterCategory(Preference preference) {
        //find next category to show
        for (int a=1;a<11;a++) {
            PreferenceCategoryRemove category = (PreferenceCategoryRemove) findPreference("execution_counter_category_" + a);
            if (category.isVisible()) {
                continue;
            }
            // The lowest hidden slot comes back first. After slot 2 of slots 1 to 3 is removed,
            // the next add shows slot 2 again with any values it still holds.
            category.setVisible(true);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only while resumed, so preference changes during a pause do
        // not touch the views.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change refreshes the name summary, since config_name is the only summary kept
        // here.
        updateNameSummary();
    }

    void updateCounterVisibility() {
        for(int a=1;a<11;a++) {
            PreferenceCategoryRemove category=(PreferenceCategoryRemove) findPreference("execution_counter_category_"+a);
            // A table of 0 entries hides all ten slots, and a table of 12 shows all ten.
            category.setVisible(a < macroInfo.script.size()+1);
        }
    }

    void updateNameSummary() {
        String[] keys = {"config_name"};

        Preference customPref = findPreference(keys[0]);

        // instanceof is also false for null, so a missing config_name preference leaves the
        // summary unchanged.
        if (customPref instanceof EditTextPreference) {
            EditTextPreference name = (EditTextPreference) customPref;
            String text = name.getText();
            customPref.setSummary(text);
        }
    }

    public int saveSettingsToMacro(MacroAction info) {
        // For example, a name "a,b" is saved as "a_b".
        info.command = prefs.getString("config_name", "");

        //a workaround, since cannot have ','  in csv file
        info.command=info.command.replace(",", "_");
        // active, inverted and interval are reset to the same fixed values, whatever the macro
        // held before.
        info.active = true;
        info.inverted = false; //not inverted!
        info.interval = 0;
        try {
            String temp = prefs.getString("config_repeat_count", "");
            // An empty or non-numeric repeat count throws here and the method returns 1. Fields
            // already set above keep their new values.
            info.keyCode = Integer.parseInt(temp);
            // Zeroed here and set from config_execution_goto_default at the end, so it stays 0 if
            // a parse fails in between.
            info.delay = 0; //only default has a delay

            String tmp = prefs.getString("config_repeat_count_goto_less", "0");
            // An empty value counts as 0, while non-numeric text throws and returns 1.
            if (tmp.isEmpty()) {
                info.holdTime =0;
            } else {
                info.holdTime = Integer.parseInt(tmp);
            }

            // Builds "threshold:target" pairs joined by "|". For example, slots 1 and 3 holding
            // 5→2 and 10→4 give "5:2|10:4". Slots that fail isVisible() or have an empty threshold are
            // left out, even when their values are stored.
            StringBuilder buff = new StringBuilder();
            //add dynamic conditions together
            for(int a=1;a<11;a++) {
                PreferenceCategoryRemove category = (PreferenceCategoryRemove) findPreference("execution_counter_category_" + a);
                if(!category.isVisible()) {
                    continue;
                }
                String key = "config_repeat_count_" + a;
                String goto_key = "config_execution_counter_goto_" + a;
                String val = prefs.getString(key, "");
                // A missing goto key defaults to "0", and an empty one is replaced with "0" below,
                // so each pair has a target.
                String goto_val = prefs.getString(goto_key, "0");
                if (val.isEmpty()) { //not set, skip
                    continue;
                }

                //separator between entries
                if (buff.length() > 0) {
                    buff.append("|");
                }
                if (goto_val.isEmpty()) { //just reset in such case
                    goto_val="0";
                }
                //append value to buffer
                buff.append(val).append(":").append(goto_val);
            }

            //parse to condition table
            info.script.parseConditions(buff.toString());

            //parse the execution goto table into delay
            tmp = prefs.getString("config_execution_goto_default", "0");
            // Empty means 0, as for holdTime above.
            if (tmp.isEmpty()) {
                info.delay=0;
            }
            else {
                info.delay=Integer.parseInt(tmp);
            }
        } catch (NumberFormatException ex) { //could not parse an int, report an error
            // Returns 1 when any number fails to parse, and 0 after a full save. Only a failure in
            // the default goto comes after the condition table was already replaced.
            return 1;
        }

        return 0;
    }
}
