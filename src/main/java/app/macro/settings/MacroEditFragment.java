/*
 * Builds a settings screen for one macro action on the app's default shared preferences. onAttach
 * must run first, because it loads the area name and value arrays and the prefs handle that
 * onCreate then uses to seed keys, inflate the preference XML and wire the custom rows. After each
 * key change, a listener rebuilds every summary through updateSummaries. Two rows instead launch
 * selection activities; their results are written back as prefs, and the display rotation recorded
 * at launch is then turned into a requested orientation. The caller reads the finished values with
 * readPrefsInto, which returns 1 when a guarded number fails to parse.
 */
package app.macro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Surface;
import android.view.WindowManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.autostart.MacroAction;
import app.autostart.ScreenRegion;
import app.dialog.NumberPreferenceDialog;
import app.dialog.PixelRangeSliderFragment;

import com.welrovio.touchmacro.pro.CustomAreaSelectionActivity;
import com.welrovio.touchmacro.pro.DeviationSelectionActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.adapter.PixelRangeSliderPreference;
import com.welrovio.touchmacro.pro.adapter.RangeMinMaxPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

/**
 * Edits one MacroAction through shared preference keys. onCreate copies the macro_info argument into the
 * keys, and readPrefsInto copies them back into a MacroAction. Several keys feed unrelated fields:
 * config_delay goes to interval, config_image_search_area to pauseTime, config_image_search_cycle
 * to groupId and config_image_search_duration to zoom.
 */
public class MacroEditFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The action from the macro_info argument. updateSummaries takes the summary title, start
     * position and rotation from this object, not from prefs.
     */
    MacroAction macroInfo;
    SharedPreferences prefs;
    /**
     * Filled in onAttach. Index i of each array belongs to search-area value i, which is how
     * updateSummaries looks up the name and description.
     */
    String[] areaNames, areaDescriptions, areaValues;
    /**
     * Entries and values for the two goto list rows, taken from the goto_names and goto_values
     * arguments.
     */
    CharSequence[] gotoNames, gotoValues;
    Activity activity;
    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created, as
     * the Activity Result API requires.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> areaLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        onCustomAreaResult(result);
                    }
            );
    androidx.activity.result.ActivityResultLauncher<Intent> deviationLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        onDeviationResult(result);
                    }
            );
    /**
     * Display rotation recorded when either selection activity is launched.
     * applyRequestedOrientation reads it after the result comes back.
     */
    int savedRotation;

    /**
     * The area string is saved with commit, so it is written before the summary is set. The
     * orientation is restored even when the activity was cancelled.
     */
    private void onCustomAreaResult(androidx.activity.result.ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String customArea = data.getStringExtra("selected.area");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config_image_search_custom_area", customArea);
            editor.commit();
            Preference pref = findPreference("config_image_search_custom_area");
            pref.setSummary(customArea);
        }
        applyRequestedOrientation();
    }

    private void onDeviationResult(androidx.activity.result.ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            int coordinate_x = data.getIntExtra( "coordinate_x", 0);
            int coordinate_y = data.getIntExtra( "coordinate_y", 0);
            int deviation_x = data.getIntExtra( "deviation_x", 0);
            int deviation_y = data.getIntExtra( "deviation_y", 0);
            // The deviation goes into left/top and the coordinate into width/height. This is the
            // layout openDeviationSelection unpacks, and missing extras default to 0.
            ScreenRegion deviation = new ScreenRegion(
                    deviation_x,
                    deviation_y,
                    coordinate_x,
                    coordinate_y
            );
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config_coordinate_deviation", deviation.serialize());
            editor.commit();
            Preference pref = findPreference("config_coordinate_deviation");
            // Only the deviation half is shown in the summary, as onCreate also does.
            pref.setSummary("X:" + deviation_x
                    + " Y:" + deviation_y);
        }
        applyRequestedOrientation();
    }

    /**
     * Parses the stored deviation (an empty string when unset) and sends its fields out as the
     * same four extras that onDeviationResult reads back. macroInfo.threshold goes along as
     * area_orientation. Returning true marks the click as handled.
     */
    private boolean openDeviationSelection(Preference pref) {
        ScreenRegion deviation = new ScreenRegion();
        String value  = prefs.getString("config_coordinate_deviation", "");
        deviation.parseFrom(value);
        Intent intent = new Intent(activity, DeviationSelectionActivity.class);
        intent.putExtra("deviation_x", deviation.left);
        intent.putExtra("deviation_y", deviation.top);
        intent.putExtra("coordinate_x", deviation.width);
        intent.putExtra("coordinate_y", deviation.height);
        intent.putExtra("area_orientation", macroInfo.threshold);
        deviationLauncher.launch(intent);
        // Recorded so that applyRequestedOrientation can lock the screen to this rotation when the
        // result arrives.
        savedRotation = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        return true;
    }

    /**
     * Sends the stored custom-area string (empty when unset) and the action's rotation index. The
     * reply is handled by onCustomAreaResult.
     */
    private boolean openCustomAreaSelection(Preference pref) {
        Intent intent = new Intent(activity, CustomAreaSelectionActivity.class);
        intent.putExtra("area_rect",
                prefs.getString("config_image_search_custom_area", ""));
        intent.putExtra("area_orientation", macroInfo.threshold);
        areaLauncher.launch(intent);
        savedRotation = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        return true;
    }

    /**
     * Called from onCreate when the action's flag bit is set. The image-match switch stays visible
     * but can't be clicked, and the two search rows are greyed out.
     */
    public void disableDependentPrefs() {
        Preference pref = findPreference("config_switch_match_image");
        pref.setSelectable(false);
        pref = findPreference("config_image_search_duration");
        pref.setEnabled(false);
        pref = findPreference("config_image_search_cycle");
        pref.setEnabled(false);
    }

    /**
     * Rebuilds all summaries from prefs and macroInfo. It runs at the end of onCreate and after
     * every key change, so it must not depend on which key changed.
     */
    void updateSummaries() {
        String summary = "";
        Preference pref = findPreference("config_info_summary");
        String pos = "" + macroInfo.startX
                + "," + macroInfo.startY;
        String end = prefs.getString("config_swipe_end", "");
        String dur = prefs.getString("config_swipe_duration", "");
        String value = "";
        // threshold 0 to 3 is shown as 0, 90, 180 or 270 degrees. Any other value leaves the
        // rotation label empty.
        switch(macroInfo.threshold) {
            case 0: value = "0"; break;
            case 1: value = "90"; break;
            case 2: value = "180"; break;
            case 3: value = "270"; break;
        }
        // 0 and 20 are both taps, 20 being the double tap
        switch(macroInfo.actionType) {
            case 0:
            case 20:
                pref.setTitle(R.string.title_tap);
                summary = "("+pos+") " + getString(R.string.label_rotation) + ":" + value;
                break;
            case 1:
                pref.setTitle(R.string.title_swipe);
                // For example, start 10,20 with a stored end of "300,40" gives "(10,20)→[300,40]"
                // followed by the rotation label.
                summary = "("+pos+")→[" + end + "]"
                        + " " + getString(R.string.label_rotation) + ":" + value;
                break;
            case 2:
                pref.setTitle(R.string.title_long_press);
                summary = "("+pos+") " + getString(R.string.label_rotation) + ":" + value;
                break;
            case 4:
                pref.setTitle(R.string.title_pinch_in);
                summary = "("+pos+")→←("+end+")"
                        + " " + getString(R.string.label_rotation) + ":" + value;
                break;
            case 5:
                pref.setTitle(R.string.title_pinch_out);
                summary = "("+pos+")←→("+end+")"
                + " " + getString(R.string.label_rotation) + ":" + value;
                break;
        }

        // Action types not listed above keep the title from the XML and get an empty summary.
        pref.setSummary(summary);

        // The fail-move row is enabled only when the stored duration parses to a non-zero value,
        // so "0.0" or an empty string disables it.
        String configValue = prefs.getString("config_image_search_duration", "0.0");
        float f_zoom = 0.0f;
        if(!configValue.isEmpty())
            f_zoom = Float.parseFloat(configValue);
        pref = findPreference("config_image_search_fail_move");
        pref.setEnabled(f_zoom != 0.0f);

        // The deviation row is visible only while image matching is switched on.
        boolean match_image = prefs.getBoolean("config_switch_match_image", false);
        pref = findPreference("config_coordinate_deviation");
        pref.setVisible(match_image);

        // The order matters: the loop gives special handling by position to index 4 (search area)
        // and index 5 (custom area).
        String key[] = {"config_name",
                "config_swipe_end",
                "config_swipe_duration",
                "config_delay",
                "config_image_search_area",
                "config_image_search_custom_area",
                "config_image_search_cycle"
        };
        int index = 0;

        // A generic summary is first set by preference type, and the index checks below then
        // override it for the two area keys.
        for(String k:key) {
            pref = findPreference(k);
            if (pref instanceof CoordinatePreference) {
                CoordinatePreference coord = (CoordinatePreference)pref;
                pref.setSummary("" + coord.getValue());
            }
            else if(pref instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference editText = (InputLimitedNumberPreference)pref;
                // A hint is appended after the value. For example, 1.5 with the hint Sec gives
                // "1.5 Sec".
                if(editText.getHint() != null) {
                    pref.setSummary(editText.getCurrentValue() + " " + editText.getHint());
                }
                else
                    pref.setSummary("" + editText.getCurrentValue());
            }
            else if(pref instanceof EditTextPreference) {
                EditTextPreference editText = (EditTextPreference)pref;
                pref.setSummary(editText.getText());
            }
            else if(pref instanceof ListPreference) {
                ListPreference params = (ListPreference)pref;
                // List rows, such as the goto targets, show the entry label instead of the stored
                // value.
                int idx = params.findIndexOfValue(params.getValue());
                pref.setSummary(params.getEntries()[idx]);
            }

            // The stored search-area value picks the name and description. Only values 3 and 4
            // make the custom-area row visible: "3" shows it and "1" hides it.
            if(index == 4) {
                value = prefs.getString(k, "0");
                int val = Integer.parseInt(value);
                pref.setSummary(areaNames[val] + "\n" + areaDescriptions[val]);
                pref = findPreference("config_image_search_custom_area");
                pref.setVisible(val == 3 || val == 4);
            }
            // The custom area is shown as its raw stored string.
            if(index == 5) {
                value = prefs.getString(k, "");
                pref.setSummary(value);
            }
            index++;
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference pref) {
        // Each custom preference type gets its own dialog. The coordinate and range dialogs find
        // their preference through the target fragment by the key in their arguments, so
        // setTargetFragment(this) is needed. Any other type falls back to the framework's dialogs.
        if (pref instanceof NumberPickerDialogPreference) {
            NumberPreferenceDialog dgPref = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference) pref);
            dgPref.setTargetFragment(this, 0);
            dgPref.show(getParentFragmentManager(), null);
        }
        else if (pref instanceof InputLimitedNumberPreference) {
            // A missing or unparsable value opens the dialog at 0.
            float value = 0F;
            String v = prefs.getString(pref.getKey(), "0.0");
            try {
                value = Float.parseFloat(v);
            } catch (NumberFormatException e) {
            }
            InputLimitedNumberPreferenceDialog dgPref =
                    InputLimitedNumberPreferenceDialog.newInstance((InputLimitedNumberPreference) pref, value);
            dgPref.setTargetFragment(this, 0);
            dgPref.show(getParentFragmentManager(), null);
        }
        else if (pref instanceof CoordinatePreference) {
            // "0,0" is passed as the dialog's Default argument.
            CoordinateEditDialog dgPref =
                    CoordinateEditDialog.newInstance((CoordinatePreference) pref,
                            "0,0");
            dgPref.setTargetFragment(this, 0);
            dgPref.show(getParentFragmentManager(), null);
        }
        else if (pref instanceof RangeMinMaxPreference) {
            RangeEditDialog dgPref =
                    RangeEditDialog.newInstance((RangeMinMaxPreference) pref);
            dgPref.setTargetFragment(this, 0);
            dgPref.show(getParentFragmentManager(), null);
        }
        else if (pref instanceof PixelRangeSliderPreference) {
            PixelRangeSliderFragment dgPref =
                    PixelRangeSliderFragment.newInstance((PixelRangeSliderPreference)pref);
            dgPref.setTargetFragment(this, 0);
            dgPref.show(getParentFragmentManager(), null);
        }
        else
            super.onDisplayPreferenceDialog(pref);
    }

    /**
     * The host context must be an Activity. areaValues "0".."4" line up by index with areaNames
     * and areaDescriptions, and all three are ready before onCreate uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        areaNames = new String[]{
                context.getString(R.string.search_area_full),
                context.getString(R.string.search_area_upper_right),
                context.getString(R.string.search_area_lower_right),
                context.getString(R.string.search_area_custom),
                context.getString(R.string.search_area_custom_gray)
        };
        areaDescriptions = new String[]{
                context.getString(R.string.search_area_full_desc),
                context.getString(R.string.search_area_upper_right_desc),
                context.getString(R.string.search_area_lower_right_desc),
                context.getString(R.string.search_area_custom_desc),
                context.getString(R.string.search_area_custom_gray_desc)
        };
        areaValues = new String[] {"0", "1", "2", "3", "4"};
        activity = (Activity)context;
        // onCreate overwrites these default-file keys for each action it opens.
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Turns the rotation saved at launch into a fixed orientation: 90 gives landscape, 180 reverse
     * portrait and 270 reverse landscape. 0 releases the lock with UNSPECIFIED, and any other
     * value changes nothing.
     */
    void applyRequestedOrientation() {
        switch(savedRotation) {
            case Surface.ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case Surface.ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * Fills into from prefs and returns 0, or 1 if any parse inside a try block fails. A field
     * whose parse failed keeps its earlier value.
     */
    public int readPrefsInto(MacroAction into) {
        String value;
        int error = 0;

        into.command = prefs.getString("config_name", "");
        // Commas in the name become dashes, so "a,b" is stored as "a-b".
        into.command = into.command.replace(",", "-");

        // 0 is a single tap, 20 a double tap
        if(into.actionType == 0
                || into.actionType == 20) {
            // The checkbox switches only between single and double tap; other action types keep
            // their type.
            boolean isDoubleClick = prefs.getBoolean("config_action_double_click", false);
            into.actionType = isDoubleClick? 20 : 0;
        }

        value = prefs.getString("config_delay", "");
        // An empty delay is taken as 0.0 rather than counted as an error.
        if(value.isEmpty()) value="0.0";
        try {
            into.interval = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            error = 1;
        }

        // onCreate always writes this as "x,y". An empty half becomes 0, and a non-numeric half sets
        // error and leaves that field unchanged.
        value = prefs.getString("config_swipe_end", "");
        String[] tmp = value.split(",", -1);
        value = tmp[0];
        if (value == null || value.isEmpty()) value = "0";
        try {
            into.endX = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            error = 1;
        }
        value = tmp[1];
        if (value == null || value.isEmpty()) value = "0";
        try {
            into.endY = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            error = 1;
        }

        // If both the delay switch and image matching are off, the delay switch is forced on, so
        // at least one of them is set.
        into.active = prefs.getBoolean("config_switch_delay", true);
        into.inverted = prefs.getBoolean("config_switch_match_image", false);
        if (into.active == false && into.inverted == false)
            into.active = true;

        value = prefs.getString("config_image_search_area", "0");
        if (value.isEmpty()) into.pauseTime = 0;
        else into.pauseTime = Integer.parseInt(value);
        value = prefs.getString("config_image_search_custom_area", "");
        into.labelPattern.setLabel(value);
        if(into.actionType == 1
                || into.actionType == 2) {
            // The duration is stored in seconds and kept in milliseconds: "1.5" gives tolerance
            // 1500. Only swipe and long press read it.
            value = prefs.getString("config_swipe_duration", "");
            try {
                float f = Float.parseFloat(value);
                into.tolerance = (int) (f * 1000);
            } catch (NumberFormatException e) {
                error = 1;
            }
        }
        into.groupId = Integer.parseInt(prefs.getString("config_image_search_cycle", "0"));

        //zoom
        value = prefs.getString("config_image_search_duration", "0.0");
        if (value.isEmpty()) into.zoom = 0.0f;
        else into.zoom = Float.parseFloat(value);
        // Values below 0.0001, negatives included, become exactly 0.
        if(into.zoom < 0.0001f)
            into.zoom = 0.0f;
        value = prefs.getString("config_image_search_fail_move", "0");
        if (value.isEmpty()) into.delay = 0;
        else into.delay = Integer.parseInt(value);
        value = prefs.getString("config_image_search_successful_move", "0");
        if (value.isEmpty()) into.holdTime = 0;
        else into.holdTime = Integer.parseInt(value);
        try {
            into.volume = prefs.getInt("image_match_rate", 100);
        } catch (NumberFormatException e) {
            error = 1;
        }
        into.loop = prefs.getBoolean("config_switch_skip", false);

        // The deviation string written by onDeviationResult is parsed into condition.
        String deviation = prefs.getString("config_coordinate_deviation", "");
        into.condition.parseFrom(deviation);

        into.moveCount = prefs.getInt("config_random_pixel", 0);

        String delayRange = prefs.getString("config_random_delay_value", "");
        into.range.parse(delayRange);

        // moveType is rebuilt from zero. For example, a set range with moveCount 3 gives 0x3.
        into.moveType = 0;
        //bit0: random delay range
        if(into.range.isValid()) into.moveType |= 0x00000001;
        //bit1: random moving range
        if(into.moveCount > 0) into.moveType |= 0x00000002;
        return error;
    }

    /**
     * Seeds every key from macro_info before inflating pref_touch_edit, so the inflated rows show
     * this action's values instead of the XML defaults. Without macro_info it returns before
     * inflating anything.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        macroInfo = args.getParcelable("macro_info");
        gotoNames = args.getCharSequenceArray("goto_names");
        gotoValues = args.getCharSequenceArray("goto_values");

        if(macroInfo == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_name", macroInfo.command);
        boolean isDoubleClick = (macroInfo.actionType == 20);
        editor.putBoolean("config_action_double_click", isDoubleClick);
        editor.putString("config_swipe_end", macroInfo.endX +","+ macroInfo.endY);
        // Milliseconds are turned back into seconds, the inverse of readPrefsInto: tolerance 1500
        // is stored as "1.5".
        editor.putString("config_swipe_duration", ""+ (float) (macroInfo.tolerance/1000.0));
        editor.putBoolean("config_switch_delay", macroInfo.active);
        editor.putString("config_delay", ""+ macroInfo.interval);
        editor.putBoolean("config_switch_match_image", macroInfo.inverted);
        editor.putString("config_image_search_area", ""+ macroInfo.pauseTime);
        editor.putInt("image_match_rate", macroInfo.volume);
        editor.putString("config_image_search_cycle", Integer.toString(macroInfo.groupId));
        editor.putString("config_image_search_duration", ""+ macroInfo.zoom);
        editor.putString("config_image_search_fail_move", ""+ macroInfo.delay);
        editor.putString("config_image_search_successful_move", ""+ macroInfo.holdTime);
        // Dashes in the label are shown as commas, and an empty label becomes "0,0,0,0".
        String customArea = macroInfo.labelPattern.toString();
        customArea = customArea.replace("-", ",");
        if(customArea.length() <= 0)
            customArea = "0,0,0,0";
        editor.putString("config_image_search_custom_area", customArea);
        editor.putBoolean("config_switch_skip", macroInfo.loop);
        editor.putString("config_coordinate_deviation", macroInfo.condition.serialize());
        editor.putInt("config_random_pixel", macroInfo.moveCount);
        editor.putString("config_random_delay_value", macroInfo.range.toRangeString());
        editor.apply();
        addPreferencesFromResource(R.xml.pref_touch_edit);
        // When the action has an image, the decoded bitmap becomes the icon of the name row.
        if (macroInfo.imageFound) {
            BitmapFactory.Options t_options = new BitmapFactory.Options();
            Bitmap bmp = BitmapFactory.decodeFile(macroInfo.imagePath, t_options);
            BitmapDrawable bmpIcon = new BitmapDrawable(getResources(), bmp);
            Preference tmp = findPreference("config_name");
            tmp.setIcon(bmpIcon);
        }
        // Both goto lists get the caller's targets. The search-area list gets the five names with
        // the values "0" to "4".
        ListPreference params = (ListPreference) findPreference("config_image_search_fail_move");
        params.setEntries(gotoNames);
        params.setEntryValues(gotoValues);
        params = (ListPreference) findPreference("config_image_search_successful_move");
        params.setEntries(gotoNames);
        params.setEntryValues(gotoValues);
        params = (ListPreference) findPreference("config_image_search_area");
        params.setEntries(areaNames);
        params.setEntryValues(areaValues);
        Preference deviation = findPreference("config_coordinate_deviation");
        deviation.setSummary("X:"+macroInfo.condition.left + " Y:" + macroInfo.condition.top);
        deviation.setOnPreferenceClickListener(pref -> openDeviationSelection(pref));
        Preference action = findPreference("config_action_double_click");
        // The double-tap checkbox appears only for tap actions, and only on API 26 or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            action.setVisible(macroInfo.actionType == 0
                    || macroInfo.actionType == 20);
        } else
            action.setVisible(false);
        // Taps hide both swipe rows, and long press hides only the end point. All other types keep
        // both rows.
        switch(macroInfo.actionType) {
            case 0:
            case 20:
                deviation = findPreference("config_swipe_end");
                deviation.setEnabled(false);
                deviation.setVisible(false);
                deviation = findPreference("config_swipe_duration");
                deviation.setEnabled(false);
                deviation.setVisible(false);
                break;
            case 2:
                deviation = findPreference("config_swipe_end");
                deviation.setEnabled(false);
                deviation.setVisible(false);
                break;
        }
        final InputLimitedNumberPreference mDelay =
                (InputLimitedNumberPreference) findPreference("config_delay");
        mDelay.setRange(0,0);
        mDelay.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mDelay.setDialogMessage("");
        mDelay.setHint("Sec");
        final NumberPickerDialogPreference mRateDialog =
                (NumberPickerDialogPreference) findPreference("image_match_rate");
        // The match rate is picked as 0 to 100 with a percent suffix and a default of 100.
        mRateDialog.setSuffix("%");
        mRateDialog.setRange(0, 100);
        mRateDialog.setDefaultValue(100);
        final InputLimitedNumberPreference mSpeedDialog =
                (InputLimitedNumberPreference) findPreference("config_swipe_duration");
        // The swipe duration gets the range 0.1 to 30 and a decimal keyboard, with "Sec" as its
        // hint.
        mSpeedDialog.setRange(0.1f, 30.0f);
        mSpeedDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mSpeedDialog.setHint("Sec");
        Preference customAreaPref = findPreference("config_image_search_custom_area");
        customAreaPref.setOnPreferenceClickListener(pref -> {
            return openCustomAreaSelection(pref);
        });
        if(macroInfo.isFlagBitSet())
            disableDependentPrefs();
        updateSummaries();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed while paused and added back in onResume.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Any key change reruns updateSummaries, which refreshes every summary, not just the one
        // that changed.
        Preference pref = findPreference(key);
        pref.setSummary(pref.getSummary());
        updateSummaries();

    }

    /**
     * Left empty because onCreate adds the preferences itself, once the keys have been seeded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
