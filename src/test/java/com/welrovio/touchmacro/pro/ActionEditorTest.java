/*
 * Checks that every action editor screen, meaning TouchPosEditActivity with its preference
 * fragment opened from MacroListActivity, stores its settings both in the list's items and in the
 * .tmc file written by the list's save button. The helpers replay the real hand-off between the
 * activities. edit taps a row and builds the activity the list started, a Change edits the
 * fragment through its preference dialogs and picker activities, and finish presses a button and
 * returns the editor's result to the list under the same request intent. SCREENS pairs each action
 * type with its edits, a reader of the changed fields and the expected text. Further tests cover
 * counter conditions, group headers, quoted names, refused input, recreation with a dialog open
 * and dragging the custom area.
 */
package com.welrovio.touchmacro.pro;

import static com.welrovio.touchmacro.pro.MacroListActivityTest.choose;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.idle;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.items;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.list;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.open;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.writeTmc;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.slider.RangeSlider;

import com.welrovio.touchmacro.TouchPosEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;

@RunWith(RobolectricTestRunner.class)
public class ActionEditorTest {
    @Before
    public void loadSettings() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * One screen's edits, made on the editor and its fragment before the save button is pressed.
     */
    interface Change {
        void apply(TouchPosEditActivity editor, PreferenceFragmentCompat screen);
    }

    /**
     * The intent the list started last, which finish needs in order to deliver the editor's result
     * back to the list.
     */
    static Intent editIntent;
    /**
     * The id 11 of the Counter row that ends edit.tmc, joined with the 0x10000000 bit. This is the
     * value the jump and counter reset choices select.
     */
    static final String COUNTER = Integer.toString(0x10000000 | 11);

    static MacroAction action(int type, String name, int id) {
        // The action belongs to edit.tmc, with command as its name and targetIndex as its id.
        MacroAction m = new MacroAction("edit.tmc");
        m.actionType = type;
        m.command = name;
        m.targetIndex = id;
        return m;
    }

    static MacroAction matchingImage(MacroAction m) {
        // Set so that the GOTO case can check that its edits keep inverted true.
        m.inverted = true;
        return m;
    }

    /** Opens the editor that the list editor asks for when a row is tapped. */
    static ActivityController<TouchPosEditActivity> edit(MacroListActivity a, int group) {
        ExpandableListView v = list(a);
        v.performItemClick(null, v.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        return editor(a);
    }

    static ActivityController<TouchPosEditActivity> editor(Activity a) {
        // Takes the activity the list just started and keeps its intent for finish.
        editIntent = shadowOf(a).getNextStartedActivity();
        ActivityController<TouchPosEditActivity> c = Robolectric.buildActivity(TouchPosEditActivity.class, editIntent).setup();
        idle();
        return c;
    }

    static PreferenceFragmentCompat screen(ActivityController<TouchPosEditActivity> c) {
        // The editor shows its settings in the fragment tagged TouchPosEditFragment.
        return (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentByTag("TouchPosEditFragment");
    }

    /** Presses the button, hands the editor's result to the list editor and closes the editor. */
    static void finish(Activity a, ActivityController<TouchPosEditActivity> c, int button) {
        // The list sees the editor's result only when it is handed over here under the request
        // intent kept by editor. After that the editor is torn down.
        c.get().findViewById(button).performClick();
        shadowOf(a).receiveResult(editIntent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        c.pause().stop().destroy();
    }

    /** Saves the macro with the list editor's save button and reads the file back. */
    static List<ActionGroup> saved(MacroListActivity a, String file) throws Exception {
        a.findViewById(R.id.id_backup).performClick();
        List<ActionGroup> rows = new ArrayList<>();
        new MacroCsvManager(file).buildTreeFromRows(rows);
        return rows;
    }

    /** Taps the preference, types the texts into the fields of the dialog it opens and presses OK. */
    static void type(PreferenceFragmentCompat f, String key, String... texts) {
        // With no texts, the dialog is only confirmed, as for the sound choice.
        f.findPreference(key).performClick();
        idle();
        fill(ShadowDialog.getLatestDialog(), texts);
    }

    /** Types the texts into the fields of the dialog and presses OK. */
    static void fill(Dialog d, String... texts) {
        List<EditText> fields = new ArrayList<>();
        // Fields are filled in the depth-first order in which fields finds them. Passing more
        // texts than there are fields throws. button1 is the dialog's positive button.
        fields(d.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    static void fields(View v, List<EditText> found) {
        // Recurses through every child, so fields nested inside layouts are found as well.
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), found);
    }

    /** Taps the preference that opens a picker activity, fills the picker's fields and confirms. */
    static void pick(TouchPosEditActivity e, PreferenceFragmentCompat f, String key, Class<? extends Activity> picker, int[] ids, String... texts) {
        f.findPreference(key).performClick();
        // The preference starts the picker. Its confirmed result goes back to the editor under the
        // same intent.
        Intent pick = shadowOf(e).getNextStartedActivity();
        Activity p = Robolectric.buildActivity(picker, pick).setup().get();
        for (int i = 0; i < ids.length; i++) ((EditText) p.findViewById(ids[i])).setText(texts[i]);
        p.findViewById(R.id.btnConfirm).performClick();
        shadowOf(e).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /**
     * Each row holds the action as written to the file, its edits, a reader of the fields those
     * edits change and the text that reader must return after saving.
     */
    static final Object[][] SCREENS = {
            {action(0, "Tap", 1), (Change) (e, f) -> {
                // Switches on double tap and image matching and sets a 2.5 s delay, an 80 match
                // rate and the point 100,200 with deviation 5,-3. Afterwards the type reads 20,
                // and the condition serializes the deviation before the point.
                f.findPreference("config_action_double_click").performClick();
                f.findPreference("config_switch_match_image").performClick();
                type(f, "config_delay", "2.5");
                type(f, "image_match_rate", "80");
                pick(e, f, "config_coordinate_deviation", DeviationSelectionActivity.class,
                        new int[] {R.id.edtCoordinateX, R.id.edtCoordinateY, R.id.edtDeviationX, R.id.edtDeviationY}, "100", "200", "5", "-3");
            }, (Function<MacroAction, String>) m -> m.actionType + " " + m.interval + " " + m.volume + " " + m.inverted + " "
                    + m.condition.serialize(), "20 2.5 80 true 5|-3|100|200"},
            {action(1, "Swipe", 2), (Change) (e, f) -> {
                // The swipe end is 300,400. The 0.5 s duration is stored as tolerance 500 ms, and
                // the random delay of 1 to 3 s as range 1.0~3.0.
                type(f, "config_swipe_end", "300", "400");
                type(f, "config_swipe_duration", "0.5");
                type(f, "config_random_delay_value", "1", "3");
                // The random pixel dialog's slider is set to 12, which is stored as moveCount.
                // moveType then reads 3.
                f.findPreference("config_random_pixel").performClick();
                idle();
                ((RangeSlider) ShadowDialog.getLatestDialog().findViewById(R.id.slider)).setValues(12f);
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                idle();
            }, (Function<MacroAction, String>) m -> m.endX + "," + m.endY + " " + m.tolerance + " " + m.range + " "
                    + m.moveCount + " " + m.moveType, "300,400 500 1.0~3.0 12 3"},
            {action(3, "Recorded", 3), (Change) (e, f) -> {
                // The comma in the typed name is stored as an underscore: Rec_ 2.
                type(f, "config_name", "Rec, 2");
                // Switching the delay off makes active false.
                f.findPreference("config_switch_delay").performClick();
            }, (Function<MacroAction, String>) m -> m.command + " " + m.active, "Rec_ 2 false"},
            {matchingImage(action(10, "GOTO", 4)), (Change) (e, f) -> choose(f, "config_goto_index", COUNTER),
                    (Function<MacroAction, String>) m -> m.holdTime + " " + m.inverted, COUNTER + " true"},
            {action(13, "Run", 5), (Change) (e, f) -> {
                // other.tmc exists empty so that it can be chosen. The chosen file goes to tag and
                // the goto switch to doubleTap.
                choose(f, "config_macro_file", "other.tmc");
                f.findPreference("config_macro_file_goto").performClick();
            }, (Function<MacroAction, String>) m -> m.tag + " " + m.doubleTap, "other.tmc true"},
            {action(14, "Notify", 6), (Change) (e, f) -> {
                // 2.5 s becomes tolerance 2500 ms. With vibration switched on and the sound dialog
                // only confirmed, swipeX reads 2.
                type(f, "config_notification_duration", "2.5");
                f.findPreference("config_switch_vibration").performClick();
                type(f, "config_sound_select");
            }, (Function<MacroAction, String>) m -> m.tolerance + " " + m.swipeX, "2500 2"},
            {action(15, "Key", 7), (Change) (e, f) -> {
                // Navigation key 3 goes to swipeY and the delay goes to interval.
                choose(f, "config_switch_navigation_key", "3");
                type(f, "config_delay", "1.5");
            }, (Function<MacroAction, String>) m -> m.swipeY + " " + m.interval, "3 1.5"},
            {action(17, "Text", 8), (Change) (e, f) -> {
                // The recognized text goes to parts and its language, fr, to text. The number
                // comparison switch sets count to 2, the range goes to amount and the score to
                // weight.
                type(f, "config_text_recognition", "Bonjour tout le monde");
                f.findPreference("config_switch_number_comparison").performClick();
                type(f, "config_number_range", "10", "20.5");
                type(f, "config_confidence_score_threshold", "50");
            }, (Function<MacroAction, String>) m -> MacroCsvManager.joinFields(m.parts) + " " + m.text + " " + m.count
                    + " " + m.amount + " " + m.weight, "Bonjour tout le monde fr 2 10~20.5 50.0"},
            {action(18, "Reset", 9), (Change) (e, f) -> choose(f, "config_repeat_counter_reset", COUNTER),
                    (Function<MacroAction, String>) m -> Integer.toString(m.pressType), COUNTER},
            {action(19, "Change", 10), (Change) (e, f) -> {
                // A difference of 20 is stored as volume 80, and the picked area is stored with
                // dashes in labelPattern.
                type(f, "config_difference_of_images", "20");
                pick(e, f, "config_image_search_custom_area", CustomAreaSelectionActivity.class,
                        new int[] {R.id.edtAreaRect}, "10,20,110,220");
            }, (Function<MacroAction, String>) m -> m.volume + " " + m.labelPattern, "80 10-20-110-220"},
    };

    @SuppressWarnings("unchecked")
    @Test
    public void eachScreenOpensFromTheListAndSavesItsSettingsToTheFile() throws Exception {
        // Created empty so that the Run screen can choose it.
        writeTmc("other.tmc");
        List<String> rows = new ArrayList<>();
        for (Object[] s : SCREENS) rows.add(((MacroAction) s[0]).serialize());
        // The Counter row with id 11 is the one that COUNTER selects, placed after all screens so
        // that group indexes match SCREENS.
        rows.add(action(11, "Counter", 11).serialize());
        writeTmc("edit.tmc", rows.toArray(new String[0]));
        MacroListActivity a = open("edit.tmc");

        for (int i = 0; i < SCREENS.length; i++) {
            // Each screen is opened, changed and saved in turn against the same list activity.
            ActivityController<TouchPosEditActivity> c = edit(a, i);
            ((Change) SCREENS[i][1]).apply(c.get(), screen(c));
            finish(a, c, R.id.button_save);
        }
        // Both the items still held by the list and the file read back must give the expected
        // text.
        List<ActionGroup> readBack = saved(a, "edit.tmc");
        for (int i = 0; i < SCREENS.length; i++) {
            Function<MacroAction, String> read = (Function<MacroAction, String>) SCREENS[i][2];
            assertEquals(SCREENS[i][3], read.apply(items(a).get(i).trigger));
            assertEquals(SCREENS[i][3], read.apply(readBack.get(i).trigger));
        }
    }

    @Test
    public void counterScreenAddsAndRemovesConditionsAndSavesThemAsItsScript() throws Exception {
        MacroAction counter = action(11, "Counter", 1);
        // The counter starts with one condition: repeat 3 times, then go to COUNTER.
        counter.script.parseConditions("3:" + COUNTER);
        writeTmc("edit.tmc", counter.serialize(), action(10, "GOTO", 2).serialize());
        MacroListActivity a = open("edit.tmc");
        ActivityController<TouchPosEditActivity> c = edit(a, 0);
        PreferenceFragmentCompat f = screen(c);
        // Adding a category creates a second condition, whose keys end in _2. It repeats 7 times
        // and then goes to the GOTO row, id 2 with the 0x10000000 bit.
        f.findPreference("execution_counter_category_add").performClick();
        type(f, "config_repeat_count_2", "7");
        String target = Integer.toString(0x10000000 | 2);
        choose(f, "config_execution_counter_goto_2", target);
        // findViewById returns the first remove button, which belongs to the first condition, so
        // only the new condition is left.
        f.getListView().findViewById(R.id.remove_view).performClick();
        finish(a, c, R.id.button_save);

        List<ActionGroup> readBack = saved(a, "edit.tmc");
        assertEquals("7:" + target, items(a).get(0).trigger.script.serialize());
        assertEquals("7:" + target, readBack.get(0).trigger.script.serialize());
    }

    @Test
    public void groupHeaderEditedAtDepthOneReachesTheFile() throws Exception {
        // Puts 2 in place of an empty field of G's row, making it the group header that the
        // tab-indented C1 row belongs to at depth one.
        String header = MacroListActivityTest.tap("G", 1, 1).replace(",,,,0,0,0,", ",,2,0,0,0,0,");
        writeTmc("grp.tmc", header, "\t" + MacroListActivityTest.tap("C1", 1, 2), MacroListActivityTest.tap("T", 1, 3));
        MacroListActivity a = open("grp.tmc");
        ExpandableListView v = list(a);
        // Tapping the group starts a second list activity for the group's contents.
        v.performItemClick(null, v.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        Intent child = shadowOf(a).getNextStartedActivity();
        MacroListActivity g = Robolectric.buildActivity(MacroListActivity.class, child).setup().get();
        ((HeaderViewListAdapter) list(g).getAdapter()).getView(0, null, list(g)).performClick();
        // The click on the header row, position 0 of the header-wrapped adapter, started this
        // editor.
        ActivityController<TouchPosEditActivity> c = editor(g);
        type(screen(c), "config_name", "Search");
        // The search duration 3.5 is stored as zoom, and the fail move target, id 3 with the
        // 0x10000000 bit, is stored as delay.
        type(screen(c), "config_image_search_duration", "3.5");
        choose(screen(c), "config_image_search_fail_move", Integer.toString(0x10000000 | 3));
        finish(g, c, R.id.button_save);
        // Back ends the group's list, and its result is handed to the outer list before that list
        // saves.
        g.onBackPressed();
        shadowOf(a).receiveResult(child, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());

        List<ActionGroup> readBack = saved(a, "grp.tmc");
        MacroAction saved = readBack.get(0).trigger;
        assertEquals("Search 3.5 " + (0x10000000 | 3) + " C1", saved.command + " " + saved.zoom + " " + saved.delay
                + " " + readBack.get(0).actions.get(0).trigger.command);
    }

    @Test
    public void aNameWithACommaAndQuotesReachesTheEditorAndComesBack() throws Exception {
        // CSV quoting holds the name Tap, "OK". After the round trip through the editor, the comma
        // is stored as a dash and the quotes stay.
        writeTmc("edit.tmc", MacroListActivityTest.tap("\"Tap, \"\"OK\"\"\"", 1, 1));
        MacroListActivity a = open("edit.tmc");
        finish(a, edit(a, 0), R.id.button_save);
        MacroAction saved = saved(a, "edit.tmc").get(0).trigger;
        assertEquals("Tap- \"OK\" 100", saved.command + " " + saved.startX);
    }

    @Test
    public void textThatIsNoNumberIsNotStored() throws Exception {
        MacroAction change = action(19, "Change", 1);
        change.zoom = 3;
        MacroAction text = action(17, "Text", 2);
        text.weight = 50;
        writeTmc("edit.tmc", change.serialize(), text.serialize());
        MacroListActivity a = open("edit.tmc");
        ActivityController<TouchPosEditActivity> c = edit(a, 0);
        // A lone dot is not a number, so zoom keeps 3.0.
        type(screen(c), "config_image_search_duration", ".");
        finish(a, c, R.id.button_save);
        c = edit(a, 1);
        // A lone minus sign is not a number either, so weight keeps 50.0.
        type(screen(c), "config_confidence_score_threshold", "-");
        finish(a, c, R.id.button_save);
        assertEquals("3.0 50.0", items(a).get(0).trigger.zoom + " " + items(a).get(1).trigger.weight);
    }

    @Test
    public void outOfRangeInputIsRefusedAndCancelKeepsTheAction() throws Exception {
        MacroAction swipe = action(1, "Swipe", 1);
        swipe.tolerance = 1000;
        MacroAction notify = action(14, "Notify", 2);
        notify.tolerance = 5000;
        MacroAction change = action(19, "Change", 3);
        change.volume = 90;
        writeTmc("edit.tmc", swipe.serialize(), notify.serialize(), change.serialize());
        MacroListActivity a = open("edit.tmc");

        ActivityController<TouchPosEditActivity> c = edit(a, 0);
        // 45 s is refused, so the summary still shows the 1000 ms duration as 1.0 Sec. 120 is
        // refused too, leaving volume at 100.
        type(screen(c), "config_swipe_duration", "45");
        type(screen(c), "image_match_rate", "120");
        assertEquals("1.0 Sec", screen(c).findPreference("config_swipe_duration").getSummary().toString());
        finish(a, c, R.id.button_save);
        c = edit(a, 1);
        // 61 s is refused, so tolerance keeps 5000.
        type(screen(c), "config_notification_duration", "61");
        finish(a, c, R.id.button_save);
        c = edit(a, 2);
        // 150 is refused, so volume stays 90.
        type(screen(c), "config_difference_of_images", "150");
        finish(a, c, R.id.button_save);
        c = edit(a, 2);
        // A valid 50 is typed, but cancel discards it.
        type(screen(c), "config_difference_of_images", "50");
        finish(a, c, R.id.button_cancel);

        List<ActionGroup> items = items(a);
        assertEquals("1000 100 5000 90", items.get(0).trigger.tolerance + " " + items.get(0).trigger.volume
                + " " + items.get(1).trigger.tolerance + " " + items.get(2).trigger.volume);
    }

    @Test
    public void eachDialogOfTheSwipeScreenStillSavesWhenTheEditorIsRecreatedUnderIt() throws Exception {
        writeTmc("edit.tmc", action(1, "Swipe", 1).serialize());
        MacroListActivity a = open("edit.tmc");
        ActivityController<TouchPosEditActivity> c = edit(a, 0);
        // Each entry is a key with the texts for its dialog. The random pixel dialog has a slider
        // instead of text fields.
        String[][] typed = {{"config_swipe_end", "300", "400"}, {"config_random_delay_value", "1", "3"},
                {"image_match_rate", "80"}, {"config_random_pixel"}, {"config_swipe_duration", "0.5"}};
        List<String> stored = new ArrayList<>();
        for (String[] t : typed) {
            screen(c).findPreference(t[0]).performClick();
            idle();
            c.recreate(); // the device turns while the dialog is open
            idle();
            // The dialog shown after recreation is the one that gets filled.
            Dialog d = ShadowDialog.getLatestDialog();
            if (t.length == 1) ((RangeSlider) d.findViewById(R.id.slider)).setValues(12f);
            fill(d, Arrays.copyOfRange(t, 1, t.length));
            // Reads what the dialog wrote under the preference's key in the default shared
            // preferences, for example 1~3 for the random delay.
            stored.add(String.valueOf(PreferenceManager.getDefaultSharedPreferences(c.get()).getAll().get(t[0])));
        }
        assertEquals("[300,400, 1~3, 80, 12, 0.5]", stored.toString());
    }

    @Test
    public void theAreaIsDraggedWhereTheFingerTouchesItInAWindowAwayFromTheScreensCorner() {
        // The area starts as 50,50,150,150.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomAreaSelectionActivity.class).putExtra("area_rect", "50,50,150,150");
        CustomAreaSelectionActivity p = Robolectric.buildActivity(CustomAreaSelectionActivity.class, open).setup().get();
        View root = p.getWindow().getDecorView();
        // the window lies 200 px right of and below the screen's corner
        int[][] path = {{MotionEvent.ACTION_DOWN, 100, 100}, {MotionEvent.ACTION_MOVE, 120, 110}, {MotionEvent.ACTION_UP, 120, 110}};
        for (int[] step : path) {
            // Builds the event at screen coordinates 200 px further out, then moves its local
            // coordinates back by 200. The view sees 100,100 while the raw position is 300,300.
            MotionEvent e = MotionEvent.obtain(0, 0, step[0], step[1] + 200, step[2] + 200, 0);
            e.offsetLocation(-200, -200);
            root.dispatchTouchEvent(e);
        }
        // The drag of 20 px right and 10 px down moves the whole area, giving 70,60,170,160.
        assertEquals("70,60,170,160", ((EditText) p.findViewById(R.id.edtAreaRect)).getText().toString());
    }
}
