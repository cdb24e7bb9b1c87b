/*
 * A settings screen for an image-search step: the user picks which setting to edit, only the
 * preferences for that setting are shown, and the stored values are then packed into an Intent as
 * extras. onAttach loads the search-area labels and the default SharedPreferences. onCreate then
 * reads the goto lists from the arguments, resets several stored values, inflates the XML, wires
 * the listeners and shows the first option. A change to the edit-item list flows through
 * selectEditItem into showCategory. buildIntentExtras reads that list's value and the stored
 * prefs, and reports 0 or 1 to its caller. The custom-area row opens an area picker, whose result
 * is stored in prefs and shown as the row's summary.
 */
package app.macro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.CustomAreaSelectionActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.editor.CustomEditTextPreference;

import java.util.Objects;

public class ImageSearchSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Both are set in onAttach, which runs before onCreate, so every later method can use them.
     */
    Context context;
    SharedPreferences prefs;

    /**
     * Parallel arrays taken from the fragment arguments. They are used as the entries and entry
     * values of both goto lists.
     */
    CharSequence[] gotoNames;
    CharSequence[] gotoValues;

    /**
     * Indexed by the search-area value "0" to "3", in the same order as the entry values set in
     * onCreate.
     */
    String[] areaNames;
    String[] areaDescriptions;

    /**
     * The launcher is registered at field initialisation, because androidx requires registration
     * before the fragment is created. Each result is passed to onAreaSelected.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> areaLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> {
                onAreaSelected(result);
            });

    /**
     * Left empty because onCreate adds the preferences with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
    }

    /**
     * Acts only on RESULT_OK, so a cancelled picker leaves the stored rect and the summary
     * unchanged.
     */
    private void onAreaSelected(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            String rect = intent.getStringExtra("selected.area");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config_image_search_custom_area", rect);
            // commit writes synchronously, so the stored rect is in place before the summary is
            // updated to match it.
            editor.commit();
            findPreference("config_image_search_custom_area").setSummary(rect);
        }
    }

    /**
     * category_name must be one of the three category keys below. All three are first passed
     * setVisible(false) and then the chosen one setVisible(true), so the last call wins. An empty
     * items array passes false to every child.
     */
    private void showCategory(String category_name, String[] items) {
        PreferenceCategory c = (PreferenceCategory) findPreference("config_category_delay");
        c.setVisible(false);

        c = (PreferenceCategory) findPreference("config_category_image_matching");
        c.setVisible(false);

        c = (PreferenceCategory) findPreference("config_category_action");
        c.setVisible(false);

        c = (PreferenceCategory) findPreference(category_name);
        c.setVisible(true);

        // The three categories are fetched again for the child loop. requireNonNull throws if one
        // of the keys is not in the inflated XML.
        PreferenceCategory[] program_categorys = new PreferenceCategory[] {
                (PreferenceCategory)findPreference("config_category_delay"),
                (PreferenceCategory)findPreference("config_category_image_matching"),
                (PreferenceCategory)findPreference("config_category_action")
        };

        for (PreferenceCategory category : program_categorys) {
            for (int i = 0; i < Objects.requireNonNull(category).getPreferenceCount(); i++) {
                Preference preference = category.getPreference(i);
                boolean exist = false;
                for (String item : items) {
                    // A child is passed true only if getKey() equals one of items. Items not found
                    // in these categories have no effect.
                    if (item.equals(preference.getKey())) {
                        exist = true;
                        break;
                    }
                }
                // Children of the hidden categories are also set invisible, since their keys are
                // not in items. For example, items {"config_switch_delay", "config_delay"} leaves
                // exactly those two children visible.
                preference.setVisible(exist);
            }
        }
    }

    /**
     * pos is an index into imageSearchSettingOptions. The branches compare the string at pos
     * against types[0] to types[7], and each branch names the category and the child keys to show.
     */
    private void selectEditItem(int pos) {
        String[] types = getResources().getStringArray(R.array.imageSearchSettingOptions);
        String type = types[pos];

        if (types[0].equals(type)) {
            String[] items = new String[]{"config_switch_delay", "config_delay"};
            showCategory("config_category_delay", items);
        } else if (types[1].equals(type)) {
            String[] items = new String[]{"config_switch_match_image"};
            showCategory("config_category_image_matching", items);
            // init
            ((ListPreference)findPreference("config_image_search_area")).setValue("0");
            findPreference("config_image_search_area").setSummary(areaNames[0] + "\n" + areaDescriptions[0]);
        } else if (types[2].equals(type)) {
            String[] items = new String[]{"config_image_search_area"};
            showCategory("config_category_image_matching", items);
            // init
            ((ListPreference)findPreference("config_image_search_area")).setValue("0");
            findPreference("config_image_search_area").setSummary(areaNames[0] + "\n" + areaDescriptions[0]);
        } else if (types[3].equals(type)) {
            // Option 3 shows the match switch and the match rate together in the image-matching
            // category.
            String[] items = new String[]{"config_switch_match_image", "image_match_rate"};
            showCategory("config_category_image_matching", items);
        } else if (types[4].equals(type)) {
            String[] items = new String[]{"config_image_search_cycle"};
            showCategory("config_category_image_matching", items);
        } else if (types[5].equals(type)) {
            String[] items = new String[]{"config_image_search_duration"};
            showCategory("config_category_image_matching", items);
        } else if (types[6].equals(type)) {
            // Both goto lists are shown together, because buildIntentExtras sends both targets for
            // this option.
            String[] items = new String[]{"config_image_search_move_fail", "config_image_search_move_success"};
            showCategory("config_category_image_matching", items);
        } else if (types[7].equals(type)) {
            String[] items = new String[]{"config_switch_skip"};
            showCategory("config_category_action", items);
        }
    }

    // Returns 1 if a stored value could not be parsed, otherwise 0.
    public int buildIntentExtras(Intent intent) {
        // type is the stored entry value of the edit-item list. It must equal one of the
        // imageSearchSettingOptions strings, or no branch matches and the method returns 0 with no
        // extras.
        ListPreference preference = (ListPreference) findPreference("config_list_edit_item");
        String type = preference.getValue();
        String[] types = getResources().getStringArray(R.array.imageSearchSettingOptions);

        if (types[0].equals(type)) {
            boolean config_switch_delay = prefs.getBoolean("config_switch_delay", true);

            intent.putExtra("config_switch_delay", config_switch_delay ? 1 : 0);
            // When the delay switch is off, the match switch is also sent as 1.
            if (!config_switch_delay)
                intent.putExtra("config_switch_match_image", 1);

            String exec_delay = prefs.getString("config_delay", "");
            // An empty delay becomes "0.0", which sends 0.0f. A value like "abc" returns 1, but
            // the config_switch_delay extra already put on the intent stays there.
            if (exec_delay.length() <= 0) {
                exec_delay = "0.0";
            }
            try {
                intent.putExtra("config_delay", Float.parseFloat(exec_delay));
            } catch (NumberFormatException e) {
                return 1;
            }
        } else if (types[1].equals(type)) {
            boolean config_switch_match_image = prefs.getBoolean("config_switch_match_image", true);
            intent.putExtra("config_switch_match_image", config_switch_match_image ? 1 : 0);
        } else if (types[2].equals(type)) {
            // Unlike the other branches, an area parse error is only recorded here, and the custom
            // rect is still added. For example, area "x" gives no image_search_area extra, the
            // rect extra is added, and the method returns 1.
            int has_err = 0;

            intent.putExtra("config_switch_match_image", 1);

            try {
                int key = Integer.parseInt(prefs.getString("config_image_search_area", "0"));
                intent.putExtra("image_search_area", key);
            } catch (NumberFormatException e) {
                has_err = 1;
            }

            try {
                // The rect is passed as the stored string, for example the "0,0,0,0" written in
                // onCreate.
                String rect = prefs.getString("config_image_search_custom_area", "");
                intent.putExtra("image_search_area_custom", rect);
            } catch (NumberFormatException e) {
                return 1;
            }
            return has_err;
        } else if (types[3].equals(type)) {
            intent.putExtra("config_switch_match_image", 1);

            try {
                String match_rate = prefs.getString("image_match_rate", "100");
                // A stored "85" becomes the int extra 85. The editor limits input to whole numbers
                // from 0 to 100.
                intent.putExtra("image_match_rate", Integer.parseInt(match_rate));
            } catch (NumberFormatException e) {
                return 1;
            }
        } else if (types[4].equals(type)) {
            intent.putExtra("config_switch_match_image", 1);

            // "200" is only a fallback. onCreate also writes "200" under this key.
            String cycle = prefs.getString("config_image_search_cycle", "200");
            try {
                intent.putExtra("image_search_cycle", Integer.parseInt(cycle));
            } catch (NumberFormatException e) {
                return 1;
            }
        } else if (types[5].equals(type)) {
            intent.putExtra("config_switch_match_image", 1);

            // onCreate stores "10", so by default this sends 10.0f.
            String duration = prefs.getString("config_image_search_duration", "0.0");
            try {
                intent.putExtra("config_image_search_duration", Float.parseFloat(duration));
            } catch (NumberFormatException e) {
                return 1;
            }
        } else if (types[6].equals(type)) {
            intent.putExtra("config_switch_match_image", 1);

            // These values come from gotoValues. An empty value leaves the extra out. parseInt
            // here is outside any try block, so a non-numeric value throws to the caller instead
            // of returning 1.
            String move_success = prefs.getString("config_image_search_move_success", "0");
            if (!move_success.isEmpty()) {
                intent.putExtra("goto_on_success", Integer.parseInt(move_success));
            }

            String move_fail = prefs.getString("config_image_search_move_fail", "0");
            if (!move_fail.isEmpty()) {
                intent.putExtra("goto_on_failure", Integer.parseInt(move_fail));
            }
        } else if (types[7].equals(type)) {
            // Defaults to false, so skip is sent as 0 unless the switch was turned on.
            boolean config_skip = prefs.getBoolean("config_switch_skip", false);
            intent.putExtra("action_skip", (config_skip) ? 1 : 0);
        }

        return 0;
    }

    /**
     * findIndexOfValue turns the new value into its position in the entry values, which
     * selectEditItem uses as an index. Returning true lets the list store the new value.
     */
    private boolean onEditItemChanged(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        int idx = listPreference.findIndexOfValue(newValue.toString());
        selectEditItem(idx);
        return true;
    }

    /**
     * newValue is one of the entry values "0" to "3" set in onCreate. For example, "1" sets the
     * summary to the upper-right name, a newline and its description, and hides the custom row.
     * Only "3" shows the custom row.
     */
    private boolean onSearchAreaChanged(Preference preference, Object newValue) {
        int idx = Integer.parseInt(newValue.toString());
        preference.setSummary(areaNames[idx] + "\n" + areaDescriptions[idx]);
        boolean enableCustomArea = (idx == 3);
        findPreference("config_image_search_custom_area").setVisible(enableCustomArea);
        return true;
    }

    /**
     * The current stored rect goes to the picker as "area_rect". The picked area comes back
     * through areaLauncher into onAreaSelected.
     */
    private boolean onCustomAreaClick(Preference preference) {
        Intent intent = new Intent(context, CustomAreaSelectionActivity.class);
        intent.putExtra("area_rect", prefs.getString("config_image_search_custom_area", ""));
        areaLauncher.launch(intent);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both arrays follow the order of the area entry values "0" to "3", with index 3 as the
        // custom area.
        areaNames = new String[] {
                context.getString(R.string.search_area_full),
                context.getString(R.string.search_area_upper_right),
                context.getString(R.string.search_area_lower_right),
                context.getString(R.string.search_area_custom),
        };
        areaDescriptions = new String[] {
                context.getString(R.string.search_area_full_desc),
                context.getString(R.string.search_area_upper_right_desc),
                context.getString(R.string.search_area_lower_right_desc),
                context.getString(R.string.search_area_custom_desc),
        };
        this.context = context;
        // The default SharedPreferences are the same store that the inflated preferences read and
        // write.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Both arrays must be present in the arguments, since they become the entries of the two
        // goto lists.
        gotoNames = bundle.getCharSequenceArray("goto_names");
        gotoValues = bundle.getCharSequenceArray("goto_values");

        // Every creation overwrites these keys with fixed values, so earlier edits to them are
        // reset. This happens before inflation, so the new preferences show these values, and
        // apply updates the in-memory prefs at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("config_switch_delay", true);
        editor.putString("config_delay", "3.0");

        editor.putString("image_match_rate", "100");
        editor.putString("config_image_search_cycle", "200");
        editor.putString("config_image_search_duration", "10");
        editor.putString("config_image_search_area", "0");
        editor.putString("config_image_search_custom_area", "0,0,0,0");
        editor.apply();

        addPreferencesFromResource(R.xml.pref_image_recognition);

        ListPreference list;

        list = (ListPreference) findPreference("config_list_edit_item");
        list.setOnPreferenceChangeListener((preference, newValue) -> onEditItemChanged(preference, newValue));
        // The list is set to its first option and selectEditItem(0) is called directly, so the
        // first option's category and children are shown at start.
        list.setValueIndex(0);
        selectEditItem(0);

        CustomEditTextPreference timeout = (CustomEditTextPreference) findPreference("config_delay");
        // Accepts decimal input to match Float.parseFloat in buildIntentExtras.
        timeout.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        timeout.setHelperText(getString(R.string.summaryFloat));
        timeout.setSuffix("Sec");

        list = (ListPreference) findPreference("config_image_search_move_fail");
        // Both goto lists start at "0", the same default that buildIntentExtras uses when reading
        // them.
        list.setValue("0");
        list.setEntries(gotoNames);
        list.setEntryValues(gotoValues);

        list = (ListPreference) findPreference("config_image_search_move_success");
        list.setValue("0");
        list.setEntries(gotoNames);
        list.setEntryValues(gotoValues);

        list = (ListPreference) findPreference("config_image_search_area");
        list.setEntries(areaNames);
        // These values index areaNames and areaDescriptions in onSearchAreaChanged.
        list.setEntryValues(new String[]{"0", "1", "2", "3"});
        list.setOnPreferenceChangeListener((preference, newValue) -> onSearchAreaChanged(preference, newValue));
        list.setSummary(areaNames[0] + "\n" + areaDescriptions[0]);

        CustomEditTextPreference matchRate = (CustomEditTextPreference) findPreference("image_match_rate");
        matchRate.setSuffix("%");
        matchRate.setRange(0, 100);
        // Allows whole numbers only, matching Integer.parseInt for the match rate.
        matchRate.setInputType(InputType.TYPE_CLASS_NUMBER);

        CustomEditTextPreference duration = (CustomEditTextPreference) findPreference("config_image_search_duration");
        duration.setHelperText(getString(R.string.summaryFloat));
        duration.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        duration.setSuffix("Sec");

        // A click opens the area picker instead of an editor.
        findPreference("config_image_search_custom_area").setOnPreferenceClickListener(preference -> onCustomAreaClick(preference));
    }

    /**
     * onPause and onResume only call the superclass, and no state is saved or restored here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
