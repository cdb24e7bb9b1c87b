/*
 * Edits an image-search step that has a jump target taken when the search fails. onCreate copies
 * the passed MacroAction's name, search duration (zoom) and failure jump target (delay) into
 * preference keys. It then fills the jump list from the goto names and values it was given and
 * inflates the screen. The jump list stays enabled only while the duration is non-zero, checked on
 * creation and on every change. saveSettings writes the same rule back by zeroing delay when zoom
 * is zero.
 */
package app.macro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

import app.autostart.MacroAction;

public class SwipeSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    Activity activity;
    MacroAction macroInfo;
    CharSequence[] gotoNames;
    CharSequence[] gotoValues;
    SharedPreferences prefs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity; any other context throws on this cast.
        activity = (Activity) context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        macroInfo = args.getParcelable("macro_info");
        gotoNames = args.getCharSequenceArray("goto_names");
        gotoValues = args.getCharSequenceArray("goto_values");

        // Without a MacroAction, the fragment returns before loading any preferences or
        // registering the listener, which leaves the screen empty.
        if (macroInfo == null)
            return;

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("config_name", macroInfo.command);
        ed.putString("config_image_search_duration", "" + macroInfo.zoom);
        ed.putString("config_image_search_fail_move", "" + macroInfo.delay);
        ed.apply();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.swipe_settings);

        // Display icon image in title
        if (macroInfo.imageFound) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bitmap1 = BitmapFactory.decodeFile(macroInfo.imagePath, options);
            BitmapDrawable d1 = new BitmapDrawable(getResources(), bitmap1);
            Preference namePref = findPreference("config_name");
            namePref.setIcon(d1);
        }

        ListPreference gotoDetail = (ListPreference)findPreference("config_image_search_fail_move");
        // gotoNames labels the choices and gotoValues holds the matching stored values, paired by
        // index.
        gotoDetail.setEntries(gotoNames);
        gotoDetail.setEntryValues(gotoValues);

        updateFailMoveEnabled();

        // Listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onStop() {
        super.onStop();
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
        Preference pref = findPreference(key);
        pref.setSummary(pref.getSummary());
        updateFailMoveEnabled();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);
    }

    // Update the "else" jump field.
    void updateFailMoveEnabled() {
        // Enables the jump list only for a non-zero duration: "0.0" or an empty string disables
        // it, and "2.5" enables it.
        String durationStr = prefs.getString("config_image_search_duration", "0.0");
        float duration = durationStr.length() > 0 ? Float.parseFloat(durationStr) : 0;
        findPreference("config_image_search_fail_move").setEnabled(duration != 0);
    }

    public int saveSettings(MacroAction info) {
        info.command = prefs.getString("config_name", "");
        // Commas in the name become hyphens.
        info.command = info.command.replace(",", "-");

        String temp = prefs.getString("config_image_search_duration", "0.0");
        info.zoom = (temp.length() == 0) ? 0 : Float.parseFloat(temp);
        // Anything below 0.0001, including a negative value, is stored as 0, so the zero check on
        // the next lines treats it as no search.
        if (info.zoom < 0.0001f)
            info.zoom = 0;

        temp = prefs.getString("config_image_search_fail_move", "0");
        // The jump target is kept only when a search duration is set; for example, zoom 0 forces
        // delay to 0 whatever target was chosen.
        info.delay = (temp.length() == 0 || info.zoom == 0) ? 0 : Integer.parseInt(temp);

        // keyCode is always cleared, and the method always returns 0.
        info.keyCode = 0;
        return 0;
    }
}
