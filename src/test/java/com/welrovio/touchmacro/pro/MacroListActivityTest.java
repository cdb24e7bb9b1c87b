/*
 * Exercises the macro list editor and its helper screens the way a user moves through them. Macros
 * are written as .tmc text with writeTmc and tap and opened with open, then changed by ticking
 * rows, pressing toolbar buttons, picking kinds in AddMacroItems, bulk editing in
 * TouchEditSelectedActivity and opening group screens. Results are read from the adapter's
 * ActionGroup items or by re-reading the file with MacroCsvManager. Every screen started for a
 * result is built from its recorded intent and answered with receiveResult, so the helpers must be
 * called in the order a user would act; the static editIntent carries that link from bulkEdit to
 * finish.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.welrovio.touchmacro.MacroFileManagerActivity;
import com.welrovio.touchmacro.TouchEditSelectedActivity;
import com.welrovio.touchmacro.pro.editor.CustomEditTextPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;

@RunWith(RobolectricTestRunner.class)
public class MacroListActivityTest {
    static final String HEADER = "Title,Touch Macro\nReplay,1\n" + ",\n".repeat(7) + "Title,X Start\n";

    @Before
    public void loadSettings() {
        // MainActivity does this at every start.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    /** Writes a .tmc file: the 10 header lines, then one line per row. */
    public static void writeTmc(String name, String... rows) throws IOException {
        // Creates the macro folder if it is missing and overwrites any file of that name; rows are
        // joined by newlines and end with one.
        new File(MacroFiles.getMacroDir()).mkdirs();
        try (FileWriter w = new FileWriter(new File(MacroFiles.getMacroDir(), name))) {
            w.write(HEADER + String.join("\n", rows) + "\n");
        }
    }

    /** A tap row of 25 columns: name, x, y, delay, condition (1 active, 2 inverted), unique id. */
    static String tap(String name, int condition, int id) {
        // The condition lands in column 12, the id in column 25 (index 24), and the delay 1.0 in
        // column 4. A row prefixed with a tab is read as a child of the row above it, as the group
        // tests show.
        return name + ",100,200,1.0,0,0,,0,100,200,50," + condition + ",,,,0,0,0,0,100,0,0,0,0," + id;
    }

    public static void idle() {
        // Runs the main-looper tasks due within 250 ms of fake time; the backup tests use it too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Starts the list editor as the file manager's intent does; waits for its list or its error. */
    static MacroListActivity open(Intent intent) throws InterruptedException {
        // Remembers the current dialog so that a new one, such as a load error, ends the wait.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        MacroListActivity a = Robolectric.buildActivity(MacroListActivity.class, intent).setup().visible().get();
        // Polls up to 1000 times, sleeping 10 ms of real time and then idling the looper, so work
        // off the main thread can finish; the loop stops once the adapter is set or a new alert
        // dialog has appeared.
        for (int i = 0; i < 1000 && list(a).getExpandableListAdapter() == null
                && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(10);
            idle();
        }
        return a;
    }

    static MacroListActivity open(String file) throws InterruptedException {
        // Builds the intent from macro_file plus the name that MacroFileManagerActivity derives
        // from it.
        return open(new Intent(RuntimeEnvironment.getApplication(), MacroListActivity.class)
                .putExtra("macro_file", file).putExtra("macro_name", MacroFileManagerActivity.getMacroName(file)));
    }

    static ExpandableListView list(Activity a) {
        return a.findViewById(R.id.expandableListView);
    }

    static List<ActionGroup> items(Activity a) {
        ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
        List<ActionGroup> items = new ArrayList<>();
        // Lists top-level groups only; actions inside a group are not included.
        for (int i = 0; i < adapter.getGroupCount(); i++) items.add((ActionGroup) adapter.getGroup(i));
        return items;
    }

    /** Ticks the row's checkbox as the user does. */
    static void check(Activity a, int group) {
        // Asks the adapter for a freshly bound group view and clicks its checkbox, so the click
        // goes through the same listener that a shown row has.
        View row = list(a).getExpandableListAdapter().getGroupView(group, false, null, list(a));
        ((CheckBox) row.findViewById(R.id.action_enabled)).performClick();
    }

    /** Taps the add button, picks the named kind in AddMacroItems and hands its result back. */
    static void add(Activity a, String kind) {
        View fab = a.findViewById(R.id.fab);
        // Sends a down and up pair at (5,5), as a finger would; the button is then expected to
        // have started the picker.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent pick = shadowOf(a).getNextStartedActivity();
        AddMacroItems picker = Robolectric.buildActivity(AddMacroItems.class, pick).setup().get();
        ListView kinds = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A kind's position is its index in add_item_names, so this follows that array's order; a
        // name not in the array gives -1.
        int position = Arrays.asList(picker.getResources().getStringArray(R.array.add_item_names)).indexOf(kind);
        shadowOf(kinds).performItemClick(position);
        // Hands the picker's result intent to the editor as if the picker had finished.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    static String commands(List<ActionGroup> items) {
        // Joins command, actionType, modifiers, targetIndex and labelPattern for each top-level
        // item, so two lists compare as one string.
        StringBuilder sb = new StringBuilder();
        for (ActionGroup g : items) {
            sb.append(g.trigger.command).append('/').append(g.trigger.actionType).append('/')
                    .append(g.trigger.modifiers).append('/').append(g.trigger.targetIndex).append('/')
                    .append(g.trigger.labelPattern).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void macroMadeInFileManagerIsEditedSavedAndReadBack() throws Exception {
        MacroFileManagerActivity files = Robolectric.buildActivity(MacroFileManagerActivity.class).setup().get();
        // Creating the macro farm makes farm.tmc the current macro in PlayStatusStore, which the
        // next line checks.
        shadowOf(files).clickMenuItem(R.id.action_new_macro);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.gensettings_input)).setText("farm");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("farm.tmc", new PlayStatusStore(files).getMacroFile());
        shadowOf((ListView) files.findViewById(R.id.macrosListView)).performItemClick(0);
        shadowOf(files).clickMenuItem(R.id.action_edit_macro);
        MacroListActivity a = open(shadowOf(files).getNextStartedActivity());

        // The four kinds are appended in order and get action types 10, 11, 12 and 19.
        for (String kind : new String[] {"Go to", "Counter", "Comment", "Wait for image change"}) add(a, kind);
        List<ActionGroup> items = items(a);
        assertEquals(Arrays.asList(10, 11, 12, 19), Arrays.asList(items.get(0).trigger.actionType,
                items.get(1).trigger.actionType, items.get(2).trigger.actionType, items.get(3).trigger.actionType));

        // Trace: tick Counter at 1 and move it up to 0, where it stays ticked; tick row 0 again to
        // clear it, tick Comment at 2 and delete it, which leaves Counter, Go to, Wait; then tick
        // Go to at 1 and toggle it, which sets its modifiers to 1.
        check(a, 1);
        a.findViewById(R.id.id_move_up).performClick();
        check(a, 0);
        check(a, 2);
        a.findViewById(R.id.id_delete_item).performClick();
        check(a, 1);
        shadowOf(a).clickMenuItem(R.id.action_toggle_enabled);
        items = items(a);
        assertEquals("Counter GOTO Tap", items.get(0).trigger.command + " " + items.get(1).trigger.command
                + " " + items.get(2).trigger.command);
        assertEquals(1, items.get(1).trigger.modifiers);

        // The backup button writes the file; reading it again must give the same five fields for
        // every item, and the wait-for-image row must keep a valid labelPattern.
        a.findViewById(R.id.id_backup).performClick();
        List<ActionGroup> readBack = new ArrayList<>();
        new MacroCsvManager("farm.tmc").buildTreeFromRows(readBack);
        assertEquals(commands(items), commands(readBack));
        assertTrue(readBack.get(2).trigger.labelPattern.isValid());
    }

    /**
     * The intent the bulk editor was started with; finish needs it to route the result, so
     * bulkEdit must run first.
     */
    static Intent editIntent;

    /** Opens the bulk editor from the list editor's menu, as the user does. */
    static TouchEditSelectedActivity bulkEdit(MacroListActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_edit);
        editIntent = shadowOf(a).getNextStartedActivity();
        TouchEditSelectedActivity e = Robolectric.buildActivity(TouchEditSelectedActivity.class, editIntent).setup().get();
        idle();
        return e;
    }

    /** Hands the bulk editor's result back to the list editor. */
    static void finish(MacroListActivity a, TouchEditSelectedActivity e, int button) {
        e.findViewById(button).performClick();
        shadowOf(a).receiveResult(editIntent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    static void choose(PreferenceFragmentCompat f, String key, String value) {
        ListPreference p = f.findPreference(key);
        // Sets the value only when the preference's change listener accepts it, just as a user's
        // choice would.
        if (p.callChangeListener(value)) p.setValue(value);
    }

    /** Chooses the setting that the bulk editor changes, by its place in the list, and gives its screen. */
    static PreferenceFragmentCompat chooseSetting(TouchEditSelectedActivity e, int option) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) e.getSupportFragmentManager()
                .findFragmentByTag("PrefTouchEditSelectedFragment");
        // Chooses the option by its index in imageSearchSettingOptions, so the numbers the tests
        // pass follow that array's order.
        choose(f, "config_list_edit_item", e.getResources().getStringArray(R.array.imageSearchSettingOptions)[option]);
        return f;
    }

    @Test
    public void bulkEditChangesEverySelectedItemAndCancelChangesNone() throws Exception {
        // Three taps, all with condition 3; rows 0 and 2 are ticked and row 1 is not, so only the
        // outer two may change.
        writeTmc("bulk.tmc", tap("A", 3, 1), tap("B", 3, 2), tap("C", 3, 3));
        MacroListActivity a = open("bulk.tmc");
        check(a, 0);
        check(a, 2);

        TouchEditSelectedActivity e = bulkEdit(a);
        PreferenceFragmentCompat f = chooseSetting(e, 2);
        // Search area 3 with a custom rectangle that the area picker returns as 10,20,110,220.
        choose(f, "config_image_search_area", "3");
        f.findPreference("config_image_search_custom_area").performClick();
        Intent pick = shadowOf(e).getNextStartedActivity();
        CustomAreaSelectionActivity area = Robolectric.buildActivity(CustomAreaSelectionActivity.class, pick).setup().get();
        ((EditText) area.findViewById(R.id.edtAreaRect)).setText("10,20,110,220");
        area.findViewById(R.id.btnConfirm).performClick();
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, shadowOf(area).getResultIntent());
        finish(a, e, R.id.button_save);

        List<ActionGroup> items = items(a);
        // The saved items hold pauseTime 3 and the rectangle as labelPattern, while the unticked
        // item keeps an invalid pattern.
        assertEquals("3 10-20-110-220", items.get(0).trigger.pauseTime + " " + items.get(0).trigger.labelPattern);
        assertEquals("3 10-20-110-220", items.get(2).trigger.pauseTime + " " + items.get(2).trigger.labelPattern);
        assertFalse(items.get(1).trigger.labelPattern.isValid());
        assertEquals(AppSettings.imageSearchPeriod, items.get(0).trigger.groupId);

        // Cancel must change nothing: each tap keeps the interval from its file delay of 1.0, so
        // the two add up to 2.0.
        finish(a, bulkEdit(a), R.id.button_cancel);
        assertEquals(2.0f, items.get(0).trigger.interval + items.get(2).trigger.interval, 0f);
    }

    @Test
    public void bulkEditSavesTheMatchSwitchAsItShowsItAndARateTypedOverTheShownOne() throws Exception {
        // Condition 1 marks an active row.
        writeTmc("match.tmc", tap("A", 1, 1));
        MacroListActivity a = open("match.tmc");
        check(a, 0);
        TouchEditSelectedActivity e = bulkEdit(a);
        PreferenceFragmentCompat f = chooseSetting(e, 1);
        // The match switch opens checked for this row. Saving without touching it must store what
        // it shows, and for this row that ends with inverted set.
        assertTrue(((SwitchPreference) f.findPreference("config_switch_match_image")).isChecked());
        finish(a, e, R.id.button_save);
        assertTrue(items(a).get(0).trigger.inverted);

        // the user selects the shown match rate "100" and types over it
        e = bulkEdit(a);
        f = chooseSetting(e, 3);
        f.findPreference("image_match_rate").performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText rate = d.findViewById(R.id.value);
        // Replaces the whole shown text 100 with 80, the way typing over a selection does, so the
        // saved volume must be 80.
        rate.getText().replace(0, rate.length(), "80");
        d.findViewById(android.R.id.button1).performClick();
        idle();
        finish(a, e, R.id.button_save);
        assertEquals(80, items(a).get(0).trigger.volume);
    }

    @Test
    public void aRateWithOnlyAnUpperBoundRefusesAboveIt() throws Exception {
        writeTmc("rate.tmc", tap("A", 1, 1));
        MacroListActivity a = open("rate.tmc");
        check(a, 0);
        TouchEditSelectedActivity e = bulkEdit(a);
        PreferenceFragmentCompat f = chooseSetting(e, 3);
        CustomEditTextPreference rate = f.findPreference("image_match_rate");
        // Only an upper bound of 90 is set; the lower bound is Integer.MIN_VALUE.
        rate.setRange(Integer.MIN_VALUE, 90);
        ActionEditorTest.type(f, "image_match_rate", "95");
        // 95 is above 90, so the typed value is refused and the text stays at 100.
        assertEquals("100", rate.getText());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void theAreaPickersButtonsShowWholeFacesOnASmallScreen() {
        CustomAreaSelectionActivity area = Robolectric.buildActivity(CustomAreaSelectionActivity.class,
                new Intent().putExtra("area_rect", "10,20,110,220")).setup().visible().get();
        int screen = area.getWindow().getDecorView().getWidth();
        for (int id : new int[] {R.id.btnLocateImage, R.id.btnReset, R.id.btnCancel, R.id.btnConfirm}) {
            ImageButton button = area.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            RectF face = new RectF(button.getDrawable().getBounds());
            button.getImageMatrix().mapRect(face);
            // Each button must end within the window's width, and its drawable, mapped through the
            // image matrix, must fit inside the button minus its padding.
            assertTrue(at[0] + button.getWidth() <= screen && face.left >= 0 && face.top >= 0
                    && face.right <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                    && face.bottom <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom());
        }
    }

    @Test
    public void malformedRowReportsItsLineAndIsNotOk() throws Exception {
        // 1OO is not a number, so the second tap's x fails to parse; as the 12th line after the
        // ten header lines, it is reported as Line:12.
        writeTmc("bad.tmc", tap("A", 1, 1), tap("B", 1, 2).replace(",100,200,", ",1OO,200,"));
        open("bad.tmc");
        assertEquals("Line:12", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        writeTmc("good.tmc", tap("A", 1, 1));
        // isOk is checked on new readers: false for the bad file and true for the good one.
        assertEquals("false true", new MacroCsvManager("bad.tmc").isOk() + " " + new MacroCsvManager("good.tmc").isOk());
    }

    @Test
    public void aReloadKeepsEachRowsUniqueId() throws Exception {
        writeTmc("reload.tmc", tap("A", 1, 5), tap("B", 1, 7));
        MacroCsvManager macro = new MacroCsvManager("reload.tmc");
        macro.reload();
        // Index 24 holds the id that tap wrote, so a reload must keep 5 and 7 rather than give the
        // rows new ids.
        assertEquals("5 7", ((String[]) macro.macroRows.get(0))[24] + " " + ((String[]) macro.macroRows.get(1))[24]);
    }

    @Test
    public void savingKeepsTheTenNewestBackupsAndTheNewestRestores() throws Exception {
        writeTmc("kept.tmc", tap("A", 1, 1));
        MacroListActivity a = open("kept.tmc");
        File backups = new File(a.getFilesDir(), "kept");
        // Eleven backup folders, with 14-digit names ending 10 to 20, are made in a folder named
        // after the macro under the files dir.
        for (int i = 10; i <= 20; i++) new File(backups, "202001010000" + i).mkdirs();
        check(a, 0);
        a.findViewById(R.id.id_delete_item).performClick();
        // Saving adds a twelfth; keeping ten must drop the two oldest, ending 10 and 11, and keep
        // the one ending 20.
        a.findViewById(R.id.id_backup).performClick();
        List<String> left = Arrays.asList(backups.list());
        assertEquals(10, left.size());
        assertFalse(left.contains("20200101000010") || left.contains("20200101000011"));
        assertTrue(left.contains("20200101000020"));

        shadowOf(a).clickMenuItem(R.id.action_restore_backup);
        // Restoring item 0 of the offered list brings back row A, even though it was deleted
        // before the save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("A", items(a).get(0).trigger.command);
    }

    @Test
    public void aRowReusedForTheGroupsFirstActionLeavesTheCheckedItemChecked() throws Exception {
        writeTmc("reuse.tmc", tap("A", 1, 1));
        MacroListActivity a = open("reuse.tmc");
        add(a, "Image group");
        MacroListActivity g = openGroup(a, 1);
        add(g, "Counter");
        check(g, 1);
        ExpandableListAdapter adapter = list(g).getExpandableListAdapter();
        // Passing group 1's view as convertView for group 0 rebinds it the way a recycling list
        // does; the ticked Counter at 1 must still read as enabled afterwards.
        adapter.getGroupView(0, false, adapter.getGroupView(1, false, null, list(g)), list(g)); // as the list recycles it
        assertTrue(items(g).get(1).enabled);
    }

    /** Opens the group screen of the top row at position group, as a tap on it does. */
    static MacroListActivity openGroup(MacroListActivity a, int group) {
        ExpandableListView v = list(a);
        // Taps the group row at its flat position; the tap starts a group screen, which is then
        // built from the recorded intent.
        v.performItemClick(null, v.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        return Robolectric.buildActivity(MacroListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aRestoredVersionKeepsTheIdsOfItsGroupScreensUnique() throws Exception {
        // The replace puts 1 and 2 into columns 14 and 15 of tap G, and the tab-prefixed C row
        // becomes its child.
        writeTmc("ids.tmc", tap("G", 1, 1).replace(",,,,0,0,0,", ",,1,2,0,0,0,"), "\t" + tap("C", 1, 2));
        MacroListActivity a = open("ids.tmc");
        a.findViewById(R.id.id_backup).performClick();
        shadowOf(a).clickMenuItem(R.id.action_restore_backup);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        add(a, "Counter");
        MacroListActivity c = openGroup(a, 0);
        add(c, "Counter");
        List<ActionGroup> top = items(a), inGroup = items(c);
        // After a restore, a Counter added at the top level and one added in the group screen must
        // get different targetIndex values.
        assertTrue(top.get(top.size() - 1).trigger.targetIndex != inGroup.get(inGroup.size() - 1).trigger.targetIndex);
    }

    @Test
    public void groupEditedAtDepthOneReturnsThroughTheParcels() throws Exception {
        writeTmc("grp.tmc", tap("G", 1, 1).replace(",,,,0,0,0,", ",,1,2,0,0,0,"), "\t" + tap("C1", 1, 2),
                "\t" + tap("C2", 1, 3), tap("T", 1, 4));
        MacroListActivity a = open("grp.tmc");
        ExpandableListView v = list(a);
        v.performItemClick(null, v.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        Intent child = shadowOf(a).getNextStartedActivity();
        MacroListActivity c = Robolectric.buildActivity(MacroListActivity.class, child).setup().get();
        // Ticks C1 inside the group and presses OK; the result travels back in the parcels, C1
        // ends up after T at the top level, and G keeps only C2.
        check(c, 0);
        c.findViewById(R.id.id_ok_childedit).performClick();
        shadowOf(a).receiveResult(child, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        List<ActionGroup> items = items(a);
        assertEquals("G:C2 T C1", items.get(0).trigger.command + ":" + items.get(0).actions.get(0).trigger.command
                + " " + items.get(1).trigger.command + " " + items.get(2).trigger.command);
    }
}
