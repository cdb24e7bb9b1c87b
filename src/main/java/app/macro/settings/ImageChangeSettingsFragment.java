/*
 * Lets the user edit one image-change macro action on a preference screen. onAttach sets up the
 * default SharedPreferences. onCreate writes the action's values under config_* keys and then
 * inflates the screen, so the preferences show those values. The caller later calls
 * saveSearchSettings to copy the edited values into a MacroAction. A preference listener keeps the
 * fail-move choice enabled only while a search duration is set, and the area button opens
 * CustomAreaSelectionActivity through areaLauncher. The keys are shared app-wide, so each opening
 * overwrites whatever a previous edit left.
 */
package app.macro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.CustomAreaSelectionActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.editor.CustomSearchDurationPreference;
import com.welrovio.touchmacro.pro.editor.InputLimitedNumberPreferenceV2;

import app.autostart.MacroAction;

/**
 * Edits an image-change MacroAction through the default SharedPreferences. onCreate copies the
 * action's fields into preference keys, and saveSearchSettings copies them back. Both must use the
 * same keys and the same conversions.
 */
public class ImageChangeSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the "macro_info" argument in onCreate. The icon and the flag check read it too.
     */
    MacroAction macroInfo;
    /**
     * Labels and values for both move lists. The values must be integer text, because
     * saveSearchSettings parses them with parseInt.
     */
    CharSequence[] gotoNames;
    CharSequence[] gotoValues;
    SharedPreferences prefs;
    Context context;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED.
     */
    ActivityResultLauncher<Intent> areaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onAreaSelected(result));

    private void onAreaSelected(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            // Result was not OK. Early exit.
            return;
        }
        // On RESULT_OK the returned Intent is expected to carry the area under "selected.area".
        String rect = result.getData().getStringExtra("selected.area");
        SharedPreferences.Editor ed = prefs.edit();
        // Stored in the comma form that the area picker returns, which setLabel also accepts.
        ed.putString("config_image_search_custom_area", rect);
        // commit() writes synchronously, and a registered listener also sees the change.
        ed.commit();
        Preference areaButton = findPreference("config_image_search_custom_area");
        // Set here so the button shows the new area at once.
        areaButton.setSummary(rect);
    }

    private boolean onCustomAreaClicked(Preference preference) {
        Intent intent = new Intent(context, CustomAreaSelectionActivity.class);
        // The picker receives the current area under "area_rect".
        intent.putExtra("area_rect", prefs.getString("config_image_search_custom_area", ""));
        intent.putExtra("area_orientation", -1);
        areaLauncher.launch(intent);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so prefs is ready when onCreate writes to it.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments carrying a "macro_info" parcel must be set, or onCreate fails.
        Bundle args = getArguments();
        macroInfo = args.getParcelable("macro_info");
        gotoNames = args.getCharSequenceArray("goto_names");
        gotoValues = args.getCharSequenceArray("goto_values");

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("config_name", macroInfo.command);
        // pauseTime is shown under the area key, but saveSearchSettings sets it to 3 rather than
        // reading this key back.
        ed.putString("config_image_search_area", "" + macroInfo.pauseTime);
        // The screen shows a difference, which is the inverse of volume. For example, volume 85 is
        // stored as "15". saveSearchSettings reverses this with 100 minus the value, so both sides
        // must change together.
        ed.putString("config_difference_of_images", Integer.toString(100 - macroInfo.volume));
        ed.putString("config_image_search_cycle", Integer.toString(macroInfo.groupId));
        // The duration is written in the float's default text form, for example 2.5 as "2.5",
        // which updateFailMoveEnabled and saveSearchSettings parse back.
        ed.putString("config_image_search_duration", "" + macroInfo.zoom);

        ed.putString("config_image_search_fail_move", "" + macroInfo.delay);
        ed.putString("config_image_search_successful_move", "" + macroInfo.holdTime);
        // The area text has "-" replaced by ",". An empty result falls back to "0,0,0,0" so that
        // saveSearchSettings always has four numbers to parse.
        String areaRectStr = macroInfo.labelPattern.toString().replace("-", "," );
        if (areaRectStr.isEmpty()) {
            areaRectStr = "0,0,0,0";
        }
        // Example: the pattern 10-20-110-70 is stored and shown as "10,20,110,70".
        ed.putString("config_image_search_custom_area", areaRectStr);
        // apply() updates the in-memory values at once, so the preferences inflated from XML on
        // the next line read these values instead of stale ones.
        ed.apply();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.imagesearch_settings2);

        // These casts assume the XML declares each key with the matching preference class. Any
        // other class throws ClassCastException.
        InputLimitedNumberPreferenceV2 diff = (InputLimitedNumberPreferenceV2)findPreference("config_difference_of_images");
        diff.setInputType(InputType.TYPE_CLASS_NUMBER);
        diff.setHint("");
        diff.setHelperText("0~100");
        // The 0~100 range matches 100 minus volume for volumes from 0 to 100.
        diff.setRange(0, 100);

        ListPreference moveSet = (ListPreference)findPreference("config_image_search_fail_move");
        // Both move lists get the same choices, so success and failure can jump to the same
        // targets.
        moveSet.setEntries(gotoNames);
        moveSet.setEntryValues(gotoValues);

        ListPreference gotoDetail = (ListPreference)findPreference("config_image_search_successful_move");
        gotoDetail.setEntries(gotoNames);
        gotoDetail.setEntryValues(gotoValues);

        CustomSearchDurationPreference durationField = (CustomSearchDurationPreference)findPreference("config_image_search_duration");
        durationField.setMinimum(1);

        // Display icon image in title
        if (macroInfo.imageFound) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Default options decode the full image, and decodeFile gives null if the file cannot
            // be decoded.
            Bitmap bitmap1 = BitmapFactory.decodeFile(macroInfo.imagePath, options);
            BitmapDrawable d1 = new BitmapDrawable(getResources(), bitmap1);
            Preference namePref = findPreference("config_name");
            namePref.setIcon(d1);
        }

        // Listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference areaButton = findPreference("config_image_search_custom_area");
        areaButton.setSummary(areaRectStr);
        areaButton.setOnPreferenceClickListener(p -> { return onCustomAreaClicked(p); });

        // When the flag bit is set, duration and cycle stay read-only. Their stored values are
        // still saved.
        if (macroInfo.isFlagBitSet()) {
            disableSearchFields();
        }
        // Runs once here because the listener only reacts to later changes.
        updateFailMoveEnabled();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Changes made between onStop and onResume are not seen, so onResume registers the
        // listener again.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up listener when this event occurs
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key change re-evaluates the fail-move state, not just a change to the duration
        // key.
        updateFailMoveEnabled();
    }

    public void disableSearchFields() {
        findPreference("config_image_search_duration").setEnabled(false);
        findPreference("config_image_search_cycle").setEnabled(false);
    }

    /**
     * Fail move only matters when a search duration is set. An empty string counts as 0, and text
     * that is not a number makes parseFloat throw.
     */
    void updateFailMoveEnabled() {
        String durationStr = prefs.getString("config_image_search_duration", "0.0");
        float duration = durationStr.isEmpty() ? 0 : Float.parseFloat(durationStr);
        // Example: "0.0" disables fail move, and "1.5" enables it.
        findPreference("config_image_search_fail_move").setEnabled(duration != 0);
    }

    /**
     * Returns 1 when the swipe duration or the difference cannot be parsed. All other fields are
     * still written. Bad cycle, duration or move text throws instead.
     */
    public int saveSearchSettings(MacroAction info) {
        int rc = 0;
        // Example: "find,icon" is saved as "find_icon".
        info.command = prefs.getString("config_name", "");
        info.command = info.command.replace(",", "_");

        // These fields are always overwritten, whatever the edited action held.
        info.inverted = true;
        info.active = false;
        info.pauseTime = 3;

        String temp = prefs.getString("config_image_search_custom_area", "");
        // An empty or malformed area gives 0-0-0-0, which toPackedString stores as "".
        info.labelPattern.setLabel(temp);

        // Only action types 1 and 2 carry a swipe duration. It is given in seconds and stored in
        // milliseconds, so "0.5" becomes 500.
        if (info.actionType == 1  ||  info.actionType == 2) {
            temp = prefs.getString("config_swipe_duration", "");
            try {
                // The cast truncates, so a product of 1.5 becomes 1.
                info.tolerance = (int) (Float.parseFloat(temp) * 1000);
            } catch (NumberFormatException nfe) {
                // tolerance keeps its previous value when the text does not parse.
                rc = 1;
            }
        }

        // A cycle that is empty or not an integer throws NumberFormatException out of this method.
        info.groupId = Integer.parseInt(prefs.getString("config_image_search_cycle", "0"));

        String durationStr = prefs.getString("config_image_search_duration", "0.0");
        info.zoom = (durationStr.isEmpty()) ? 0 : Float.parseFloat(durationStr);
        // Values under 0.0001, including negatives, are stored as exactly 0.
        if (info.zoom < 0.0001f)
            info.zoom = 0;

        temp = prefs.getString("config_image_search_fail_move", "0");
        // Move values are the entry values of the two lists, and an empty choice means 0.
        info.delay = (temp.isEmpty()) ? 0 : Integer.parseInt(temp);

        temp = prefs.getString("config_image_search_successful_move", "0");
        info.holdTime = (temp.isEmpty()) ? 0 : Integer.parseInt(temp);

        try {
            // Example: a difference of "15" gives volume 85. Empty text fails to parse, sets rc
            // and keeps the old volume.
            info.volume = 100 - Integer.parseInt(prefs.getString("config_difference_of_images", ""));
        } catch (NumberFormatException nfe) {
            rc = 1;
        }

        return rc;
    }
}
