/*
 * Lists the saved schedules and edits them in a dialog; alarms is the one list that both the
 * activity and AlarmAdapter work on. Every change ends in adapter.notifyDataSetChanged, and the
 * observer registered in onCreate turns each notification into a save of the whole list, so a
 * change made without that call is not stored. The dialog writes straight into the Alarm held in
 * the list and then re-sorts it.
 */
package com.welrovio.touchmacro.pro;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welrovio.alarm.AlarmStorage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.autostart.MacroFiles;
import app.dialog.AlarmAdapter;
import model.Alarm;

/**
 * The schedule list: add, edit, switch on and off, and delete schedules. Every change is saved
 * through AlarmStorage at once.
 */
public class AlarmSettingActivity extends AppCompatActivity {
    private final AlarmStorage storage = new AlarmStorage();
    /**
     * The same list object the adapter shows; adding, editing and sorting change it in place.
     */
    private List<Alarm> alarms;
    private AlarmAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        setTitle(R.string.nav_schedule);

        // AlarmStorage.load has already switched off the schedules whose macro file is gone; they
        // are also locked until another macro is chosen for them.
        alarms = storage.load(this, true);
        // Set from whether the file exists now; the dialog's OK clears it again.
        for (Alarm a : alarms) a.error = !MacroFiles.macroFileExists(a.macroFile);

        adapter = new AlarmAdapter(this, alarms);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Saves the whole list on every notification, not just the schedule that changed.
                storage.save(AlarmSettingActivity.this, alarms);
            }
        });
        ListView list = findViewById(R.id.alarm_list);
        list.setAdapter(adapter);
        // position indexes alarms directly because the adapter shows this list in its order.
        list.setOnItemClickListener((parent, view, position, id) -> showEditDialog(alarms.get(position)));
        findViewById(R.id.alarm_add).setOnClickListener(v -> showEditDialog(null));
        ((ToggleButton) findViewById(R.id.alarm_delete_mode)).setOnCheckedChangeListener((b, on) -> {
            // Toggling delete mode also notifies the adapter, which triggers a save even though no
            // schedule changed.
            adapter.setDeleteMode(on);
            adapter.notifyDataSetChanged();
        });
    }

    /** Edits the given schedule, or a new one when it is null. */
    @SuppressWarnings("deprecation")
    private void showEditDialog(Alarm alarm) {
        String[] macros = MacroFiles.listMacroFiles();
        // With no saved macro the spinner would be empty, so the dialog is not opened.
        if (MacroFiles.countSavedMacros() == 0) {
            Toast.makeText(this, R.string.msg_file_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        View layout = getLayoutInflater().inflate(R.layout.dialog_alarm_edit, null);
        EditText name = layout.findViewById(R.id.alarm_edit_name);
        Spinner macro = layout.findViewById(R.id.alarm_edit_macro);
        TimePicker time = layout.findViewById(R.id.alarm_edit_time);
        NumberPicker uptime = layout.findViewById(R.id.alarm_edit_uptime);
        CheckBox enabled = layout.findViewById(R.id.alarm_edit_enabled);

        macro.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, macros));
        time.setIs24HourView(true);
        uptime.setMinValue(1);
        // The picker allows values from 1 to 1440; a new schedule starts at 60.
        uptime.setMaxValue(24 * 60);
        // When editing, edited is the list's own Alarm, so OK changes it in place; Cancel leaves
        // it as it was because values are only copied in the OK handler.
        Alarm edited = alarm != null ? alarm : new Alarm();
        if (alarm != null) {
            name.setText(alarm.name);
            // A macro file missing from the list gives indexOf -1, so the first entry is selected
            // instead.
            macro.setSelection(Math.max(0, Arrays.asList(macros).indexOf(alarm.macroFile)));
            // startTime packs hour and minute as hour times 100 plus minute: 930 shows 9 and 30.
            time.setCurrentHour(alarm.startTime / 100);
            time.setCurrentMinute(alarm.startTime % 100);
            uptime.setValue(alarm.uptime);
            enabled.setChecked(alarm.enabled);
        } else {
            uptime.setValue(60);
            enabled.setChecked(true);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.alarm_title)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    edited.name = name.getText().toString();
                    edited.macroFile = (String) macro.getSelectedItem();
                    // Packs the time the same way: 9 and 30 give 930.
                    edited.startTime = time.getCurrentHour() * 100 + time.getCurrentMinute();
                    edited.uptime = uptime.getValue();
                    edited.enabled = enabled.isChecked();
                    edited.error = false;
                    // A new schedule joins the list only on OK, so a cancelled dialog adds
                    // nothing.
                    if (alarm == null) alarms.add(edited);
                    // Sorting before notifying keeps the saved order and the row positions the
                    // same as the Alarm ordering.
                    Collections.sort(alarms);
                    adapter.notifyDataSetChanged();
                })
                .show();
    }
}
