/*
 * Drives the schedule screen under Robolectric as a user would. Schedules are made through the add
 * dialog or written straight to AlarmStorage, and the tests check both what storage holds and what
 * the first list row shows. The helpers row and stored both drain the main looper first, so work
 * posted by a click is done before a row or storage is read. The macro folder from MacroFiles is
 * shared state: a schedule whose macro file is missing must show as off and refuse to switch on.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.welrovio.alarm.AlarmStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.autostart.MacroFiles;
import model.Alarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

    /**
     * Idles the main looper so the adapter has bound rows changed by the last click, then returns
     * the first visible row; callers fetch it again after each click because a refresh may bind a
     * different view.
     */
    private static View row(AlarmSettingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.alarm_list)).getChildAt(0);
    }

    /**
     * Idles first so a save started by a click has finished, then loads the stored schedules with
     * the true argument passed as it stands.
     */
    private static List<Alarm> stored(AlarmSettingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return new AlarmStorage().load(activity, true);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aScheduleMadeFromTheDrawerIsStoredListedAndDisabledWhenItsMacroIsGone() throws Exception {
        // The macro file is created before the add dialog opens; the stored schedule names a.tmc
        // without the test ever choosing a macro.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File macro = new File(MacroFiles.getMacroDir(), "a.tmc");
        assertTrue(macro.createNewFile());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selecting the drawer item only records a started intent, and the schedule screen is then
        // built from that same intent.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_shed));
        Intent opened = shadowOf(main).getNextStartedActivity();
        AlarmSettingActivity activity = Robolectric.buildActivity(AlarmSettingActivity.class, opened).setup().get();

        activity.findViewById(R.id.alarm_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alarm_edit_name)).setText("morning");
        ((TimePicker) dialog.findViewById(R.id.alarm_edit_time)).setCurrentHour(9);
        ((TimePicker) dialog.findViewById(R.id.alarm_edit_time)).setCurrentMinute(30);
        ((NumberPicker) dialog.findViewById(R.id.alarm_edit_uptime)).setValue(45);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Alarm alarm = stored(activity).get(0);
        // The time 9:30 is stored as 9 * 100 + 30 = 930, the picker value 45 is kept as the
        // uptime, and a new schedule starts enabled.
        assertEquals("morning a.tmc 930 45 true", alarm.name + " " + alarm.macroFile + " " + alarm.startTime + " " + alarm.uptime + " " + alarm.enabled);
        assertEquals("morning", ((TextView) row(activity).findViewById(R.id.alarmItem_tvAdName)).getText().toString());
        assertEquals("9:30, 45 min", ((TextView) row(activity).findViewById(R.id.alarmItem_tvDetail)).getText().toString());
        // Each switch click is written to storage at once: off, then on again, with storage
        // re-read after each.
        row(activity).findViewById(R.id.alarmItem_Sw).performClick();
        assertFalse(stored(activity).get(0).enabled);
        row(activity).findViewById(R.id.alarmItem_Sw).performClick();
        assertTrue(stored(activity).get(0).enabled);

        // the macro is deleted: the schedule is shown off and can't be switched on
        assertTrue(macro.delete());
        // Building the screen again with the same intent reloads the list, and that reload is
        // where the missing macro shows up.
        activity = Robolectric.buildActivity(AlarmSettingActivity.class, opened).setup().get();
        Switch on = row(activity).findViewById(R.id.alarmItem_Sw);
        assertFalse(on.isChecked());
        // Clicking the locked switch leaves it unchecked and shows the cannot-activate toast
        // instead.
        on.performClick();
        assertFalse(((Switch) row(activity).findViewById(R.id.alarmItem_Sw)).isChecked());
        assertEquals(activity.getString(R.string.alarm_notify_not_to_active), ShadowToast.getTextOfLatestToast());

        // Delete mode lets the row's delete button act; pressing it removes the only schedule from
        // storage.
        activity.findViewById(R.id.alarm_delete_mode).performClick();
        row(activity).findViewById(R.id.alarmItem_btnDelete).performClick();
        assertTrue(stored(activity).isEmpty());
    }

    @Test
    public void aRowHandedOnByTheListShowsTheNextScheduleWithoutSwitchingIt() throws Exception {
        // Storage is written directly: the first schedule is enabled and has a real macro, the
        // second is disabled and names a macro file that is never created.
        new File(MacroFiles.getMacroDir()).mkdirs();
        new File(MacroFiles.getMacroDir(), "a.tmc").createNewFile();
        Alarm on = new Alarm(), locked = new Alarm();
        on.name = "on";
        on.macroFile = "a.tmc";
        on.startTime = 900;
        on.enabled = true;
        locked.name = "locked";
        locked.macroFile = "gone.tmc";
        locked.startTime = 1000;
        new AlarmStorage().save(RuntimeEnvironment.getApplication(), Arrays.asList(on, locked));
        AlarmSettingActivity activity = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.alarm_list);
        View first = row(activity);
        // a scroll hands the first schedule's row to the second one
        View second = list.getAdapter().getView(1, first, list);
        // Rebinding must show the locked schedule as off without raising the toast that a click on
        // a locked switch gives.
        assertFalse(((Switch) second.findViewById(R.id.alarmItem_Sw)).isChecked());
        assertNull(ShadowToast.getLatestToast());
    }
}
