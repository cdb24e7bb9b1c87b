package com.welrovio.touchmacro.pro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The schedule list. Written early with only what MainActivity needs: the issue "Schedules"
 * completes it.
 */
public class AlarmSettingActivity extends AppCompatActivity {
}
