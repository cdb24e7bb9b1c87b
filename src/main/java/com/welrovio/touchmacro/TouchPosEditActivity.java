/*
 * Edits one macro action in the settings screen that matches its type. The action is rebuilt from
 * the CSV line in the intent, and a screen chosen by settingsScreen is added with the action and
 * the goto and counter lists as arguments. On Save, saveSettings copies the screen's values back
 * through that screen's own method before the action is serialized into the result. settingsScreen
 * and saveSettings must stay paired: every screen class the first can return needs a branch in the
 * second.
 */
package com.welrovio.touchmacro;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Arrays;

import app.autostart.MacroAction;
import app.macro.settings.ImageChangeSettingsFragment;
import app.macro.settings.KeySettingsFragment;
import app.macro.settings.MacroDelayFragment;
import app.macro.settings.MacroEditFragment;
import app.macro.settings.MacroFileFragment;
import app.macro.settings.MacroSettingsFragment;
import app.macro.settings.MacroSummaryFragment;
import app.macro.settings.NotificationSettingsFragment;
import app.macro.settings.RepeatCounterFragment;
import app.macro.settings.SwipeSettingsFragment;

/**
 * Editor for one action or group header of the macro list editor. The intent carries the action as
 * the CSV line "value", its "position", "macro_file" and the goto and counter target arrays; the
 * settings screen for the action's type edits it. Save returns RESULT_OK with the int "error" (the
 * screen's save result), "position" and the edited "value"; Cancel and Back return nothing.
 */
public class TouchPosEditActivity extends AppCompatActivity {
    /**
     * Save uses this tag to find the screen again, including the one the fragment manager restores
     * after recreation.
     */
    static final String TAG = "TouchPosEditFragment";
    /**
     * Parsed again in every onCreate, and Save writes the edited settings into this instance
     * before serializing it.
     */
    MacroAction macroInfo;

    /**
     * A group header (flags only) is the header of a group whose items share one search; other
     * types without a screen of their own, such as a recorded gesture (3), get the summary screen.
     */
    static Fragment settingsScreen(MacroAction action) {
        // Checked before the switch, so a plain action always gets the swipe screen whatever its
        // actionType.
        if (action.isPlainAction()) return new SwipeSettingsFragment();
        switch (action.actionType) {
            case 0: case 1: case 2: case 4: case 5: case 20: return new MacroEditFragment();
            case 10: return new MacroDelayFragment();
            // Has the same simple name as the imported app.macro.settings.MacroSettingsFragment
            // used for type 17, hence the full name.
            case 11: return new com.welrovio.touchmacro.pro.editor.MacroSettingsFragment();
            case 13: return new MacroFileFragment();
            case 14: return new NotificationSettingsFragment();
            case 15: return new KeySettingsFragment();
            case 17: return new MacroSettingsFragment();
            case 18: return new RepeatCounterFragment();
            case 19: return new ImageChangeSettingsFragment();
            default: return new MacroSummaryFragment();
        }
    }

    /** Copies the edited settings into the action with the screen's own save method. */
    int saveSettings(Fragment f) {
        // Each save method returns an int, and Save passes that int on as "error".
        if (f instanceof MacroEditFragment) return ((MacroEditFragment) f).readPrefsInto(macroInfo);
        if (f instanceof MacroDelayFragment) return ((MacroDelayFragment) f).readSettings(macroInfo);
        if (f instanceof com.welrovio.touchmacro.pro.editor.MacroSettingsFragment)
            return ((com.welrovio.touchmacro.pro.editor.MacroSettingsFragment) f).saveSettingsToMacro(macroInfo);
        if (f instanceof MacroFileFragment) return ((MacroFileFragment) f).readSettings(macroInfo);
        if (f instanceof NotificationSettingsFragment) return ((NotificationSettingsFragment) f).saveSettings(macroInfo);
        if (f instanceof KeySettingsFragment) return ((KeySettingsFragment) f).saveSettings(macroInfo);
        if (f instanceof MacroSettingsFragment) return ((MacroSettingsFragment) f).readMacroFromPreferences(macroInfo);
        if (f instanceof RepeatCounterFragment) return ((RepeatCounterFragment) f).readSettings(macroInfo);
        if (f instanceof ImageChangeSettingsFragment) return ((ImageChangeSettingsFragment) f).saveSearchSettings(macroInfo);
        if (f instanceof SwipeSettingsFragment) return ((SwipeSettingsFragment) f).saveSettings(macroInfo);
        // Any other screen is taken to be the summary screen; a screen class added to
        // settingsScreen without its own branch above would fail this cast.
        return ((MacroSummaryFragment) f).readSettings(macroInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_selected);
        Intent intent = getIntent();
        macroInfo = new MacroAction(intent.getStringExtra("macro_file"));
        try {
            // A line that cannot be parsed stops the activity with an unchecked exception instead
            // of opening an empty editor.
            macroInfo.parseLine(intent.getStringExtra("value"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // As in TouchEditSelectedActivity, the goto lists end with "0", the next action.
        if (savedInstanceState == null) {
            String[] names = intent.getStringArrayExtra("goto_names");
            // The goto_names extra must be present, and each array gets one extra slot; with names
            // {"1. A", "2. B"} both arrays grow to length 3 and slot 2 holds the "next action"
            // entry and value "0".
            String[] gotoNames = Arrays.copyOf(names, names.length + 1);
            String[] gotoValues = Arrays.copyOf(intent.getStringArrayExtra("goto_values"), names.length + 1);
            gotoNames[names.length] = "0. " + getString(R.string.goto_next);
            gotoValues[names.length] = "0";
            Bundle args = new Bundle();
            args.putParcelable("macro_info", macroInfo);
            args.putCharSequenceArray("goto_names", gotoNames);
            args.putCharSequenceArray("goto_values", gotoValues);
            // The counter arrays are passed on exactly as they came, without an added entry.
            args.putCharSequenceArray("counter_names", intent.getStringArrayExtra("counter_names"));
            args.putCharSequenceArray("counter_values", intent.getStringArrayExtra("counter_values"));
            Fragment screen = settingsScreen(macroInfo);
            screen.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayout_main, screen, TAG).commit();
        }
        findViewById(R.id.button_cancel).setOnClickListener(view -> finish());
        findViewById(R.id.button_save).setOnClickListener(view -> {
            int error = saveSettings(getSupportFragmentManager().findFragmentByTag(TAG));
            setResult(RESULT_OK, new Intent().putExtra("error", error)
                    .putExtra("position", intent.getIntExtra("position", -1)).putExtra("value", macroInfo.serialize()));
            finish();
        });
    }
}
