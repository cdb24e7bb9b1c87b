/*
 * Builds the settings screen from an XML resource in onCreate, sets up the transparency picker and
 * makes the two simple-view switches exclude each other. The change listener is registered in
 * onResume and unregistered in onPause, but nothing reacts to single changes. Values reach
 * AppSettings only when the screen pauses, which also creates or deletes the debug folder under
 * the macro directory before saving.
 */
package app.macro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.autostart.AppSettings;
import app.autostart.MacroFiles;

import app.dialog.NumberPreferenceDialog;

import app.touch.macro.FileUtils;

import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;

import java.io.File;

/**
 * Edits the default shared preferences; onPause copies them into AppSettings and saves.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    Context context;
    SharedPreferences preferences;

    /**
     * When this switch turns on, the other switch gets setChecked(false). Returning true accepts the new
     * value.
     */
    private static boolean disablePlayViewWhenOn(SwitchPreference simplePlayView, Preference preference, Object newVal) {
        if ((Boolean) newVal) {
            simplePlayView.setChecked(false);
        }
        return true;
    }

    /**
     * Mirror of disablePlayViewWhenOn: turning play view on turns simple view off, turning it off
     * leaves simple view alone, and the new value is always accepted.
     */
    private static boolean disableViewWhenPlayOn(SwitchPreference simpleView, Preference preference, Object newVal) {
        if ((Boolean) newVal) {
            simpleView.setChecked(false);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached because onPause and onResume read it. onResume skips registration while it is null.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        if (context instanceof Activity) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreatePreferences is empty; the XML must define the three keys
        // looked up below, or calls on the null results throw.
        addPreferencesFromResource(app.touch.macro.pro.R.xml.root_preferences);
        NumberPickerDialogPreference transparency = (NumberPickerDialogPreference) findPreference("overlay_transparency");
        transparency.setSuffix("%");
        transparency.setDefaultValue(AppSettings.overlayTransparency);
        // Offers 0 to 100 with a percent suffix, with the current AppSettings value as default.
        transparency.setRange(0, 100);
        SwitchPreference simpleView = (SwitchPreference) findPreference("control_panel_simple_view");
        SwitchPreference simplePlayView = (SwitchPreference) findPreference("control_panel_simple_play_view");
        // Each lambda captures the opposite switch; setChecked does not call the change listener,
        // so turning one off from code does not set off the other.
        simpleView.setOnPreferenceChangeListener((preference, newValue) -> disablePlayViewWhenOn(simplePlayView, preference, newValue));
        simplePlayView.setOnPreferenceChangeListener((preference, newValue) -> disableViewWhenPlayOn(simpleView, preference, newValue));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        // The first five reads fall back to fixed defaults such as 30, while the later ones fall
        // back to the current AppSettings field, so an unset key keeps the loaded value.
        AppSettings.overlayTransparency = this.preferences.getInt("overlay_transparency", 30);
        AppSettings.overlayHide = this.preferences.getBoolean("overlay_hide", false);
        AppSettings.replayStopWithVolumeKey = this.preferences.getBoolean("replay_stop_with_volume_key", false);
        AppSettings.replayStartWithVolumeKey = this.preferences.getBoolean("replay_start_with_volume_key", false);
        AppSettings.randomConfigOnOff = this.preferences.getBoolean("random_config_on_off", false);
        // Read from the ListPreference rather than the shared preferences; null or empty leaves
        // imageSize unchanged, and a non-numeric value throws NumberFormatException.
        String imageSizeStr = ((ListPreference) findPreference("pref_image_size_of_record")).getValue();
        if (imageSizeStr != null && !imageSizeStr.isEmpty()) {
            AppSettings.imageSize = Integer.parseInt(imageSizeStr);
        }
        AppSettings.macroShowTaps = this.preferences.getBoolean("macro_show_taps", AppSettings.macroShowTaps);
        AppSettings.macroDebug = this.preferences.getBoolean("macro_debug", AppSettings.macroDebug);
        AppSettings.keepScreenOn = this.preferences.getBoolean("key_keep_screen_on", AppSettings.keepScreenOn);
        AppSettings.macroAlarm = this.preferences.getBoolean("macro_alarm", AppSettings.macroAlarm);
        AppSettings.controlPanelSimpleView = this.preferences.getBoolean("control_panel_simple_view", AppSettings.controlPanelSimpleView);
        AppSettings.controlPanelSimplePlayView = this.preferences.getBoolean("control_panel_simple_play_view", AppSettings.controlPanelSimplePlayView);
        AppSettings.persistentScreenRecording = this.preferences.getBoolean("persistent_screen_recording", false);
        // Runs on every pause. mkdir makes only the last directory level and its result is
        // ignored; turning debug off removes the folder with its contents.
        if (AppSettings.macroDebug) {
            File file = new File(MacroFiles.getMacroDir() + "/debug");
            file.mkdir();
        } else {
            FileUtils.deleteRecursive(MacroFiles.getMacroDir() + "/debug");
        }
        // Comes last, so it writes every value copied above.
        AppSettings.saveSettings(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.preferences != null) {
            this.preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Empty, so registering this listener has no visible effect; settings are gathered in onPause
     * instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Number pickers get the custom dialog, targeted at this fragment and shown with no tag;
        // every other type uses the default dialog.
        if (preference instanceof NumberPickerDialogPreference) {
            NumberPreferenceDialog dialog = NumberPreferenceDialog.newInstance((NumberPickerDialogPreference) preference);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), null);
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

}
