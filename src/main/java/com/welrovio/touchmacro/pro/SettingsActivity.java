/*
 * Shows the settings fragment as the whole content of an activity titled with the settings
 * action's string.
 */
package com.welrovio.touchmacro.pro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.macro.SettingsFragment;

/**
 * App settings: shows SettingsFragment (res/xml/root_preferences), which saves into AppSettings
 * when the screen is left.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_settings);
        // After recreation the fragment manager restores the fragment by itself; replacing it
        // again would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
