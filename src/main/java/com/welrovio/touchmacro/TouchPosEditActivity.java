package com.welrovio.touchmacro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Editor for one action or group header of the macro list editor. Early form: only what
 * MacroListActivity needs to compile and start it; the issue "Action editor" completes it.
 */
public class TouchPosEditActivity extends AppCompatActivity {
}
