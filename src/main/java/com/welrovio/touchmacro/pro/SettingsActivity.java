package com.welrovio.touchmacro.pro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * App settings. Written early with only what MainActivity needs: the issue "App settings,
 * auto-open and debug logs" completes it.
 */
public class SettingsActivity extends AppCompatActivity {
}
