/*
 * Shows a dialog-styled screen with recording instructions and a checkbox, then starts recording
 * when OK is pressed. The "from" intent extra picks the path: a value containing "Accessibility"
 * sends RECORD_START to MyAccessibilityService and first saves the checkbox choice to AppSettings,
 * while any other value sends RECORD_START to TouchMacroService without saving anything. The
 * activity closes itself after dispatching either request.
 */
package com.welrovio.touchmacro.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.welrovio.touchmacro.TouchMacroService;

import app.autostart.AppSettings;
import app.touch.macro.AndroidUiUtils;

public class RecordInstructionActivity extends Activity {
    CheckBox checkBox;
    String from;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity_recinstruction);
        checkBox = (CheckBox)findViewById(R.id.show_this_agagin);

        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        // Without a "from" extra the instruction is the one of TouchMacroService. The accessibility
        // path hides button_container2; every other caller has button_container hidden.
        if (from == null) from = "";
        if(from.contains("Accessibility")){
            findViewById(R.id.button_container2).setVisibility(View.GONE);
        }else{
            findViewById(R.id.button_container).setVisibility(View.GONE);
        }

        setTitle(R.string.pref_macro_dialog_record_instruction_title);

        // The dialog container's minimum width is 90% of the visible display frame; for a frame
        // 1080 pixels wide that is (int)(1080 * 0.9f) = 972 pixels.
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        View view = findViewById(R.id.dialog_container);
        view.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        findViewById(R.id.ok).setOnClickListener((View v) -> {
            if (from.contains("Accessibility")) {
                // The stored setting is the inverse of the checkbox: a checked box stores false
                // for showRecordInstructionAccessibility, and saveSettings persists it before
                // recording starts.
                AppSettings.showRecordInstructionAccessibility = !checkBox.isChecked();
                AppSettings.saveSettings(RecordInstructionActivity.this);

                Intent intentService = new Intent(v.getContext(), MyAccessibilityService.class);
                intentService.setAction(AndroidUiUtils.MacroEvent.RECORD_START.getValue());
                v.getContext().startService(intentService);
            }else {

                 Intent intentService = new Intent(v.getContext(), TouchMacroService.class);
                 intentService.setAction(AndroidUiUtils.MacroEvent.RECORD_START.getValue());

                 v.getContext().startService(intentService);
             }
            finish();
        });
    }

}
