/*
 * Starts TouchMacroService with a prepared t.tmc, opens the control bar's macro list panel and
 * works its rows through the overlay windows held by Robolectric's window manager. find searches
 * every attached window for a view id, so a null result means that window is gone. open taps a
 * group row and returns the dialog it shows, and saved reads t.tmc back to check what a dialog
 * stored. The tests cover editing and deleting actions, refusing empty numbers, capturing an image
 * template with screen recording granted, following the player, reloading a changed macro,
 * switching macros from the bar's settings and closing the list after a play.
 */
package com.welrovio.touchmacro;

import static com.welrovio.touchmacro.pro.MacroListActivityTest.writeTmc;
import static com.welrovio.touchmacro.pro.MacroServiceTest.grant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welrovio.touchmacro.pro.ScreenRecordPermissionActivity;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;
import com.welrovio.touchmacro.pro.overlay_view.OverlaySettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.dialog.GestureSettingsDialog;
import app.dialog.PointPickerDialog;
import app.dialog.RectEditDialog;
import app.dialog.TapPointDialog;
import app.touch.macro.AndroidUiUtils.MacroEvent;

/** The control bar's macro list panel (OverlayController) and its dialogs over other apps. */
@RunWith(RobolectricTestRunner.class)
public class MacroPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service a test starts, so that stopServices can destroy each one after the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void settings() {
        AppSettings.loadSettings(app);
        AppSettings.touchPermission = 2;
        AppSettings.macroShowTaps = false;
        AppSettings.persistentScreenRecording = false;
        // An imageSize of 40 is the template width that the point-picking test checks.
        AppSettings.imageSize = 40;
    }

    @After
    public void stopServices() {
        for (ServiceController<?> service : services) service.destroy();
    }

    /** A row of t.tmc: name, point (100, 200), delay 1 s, the action type, active, its unique id. */
    private static String row(String name, int type, int id) {
        // The type sits in the eighth field and the id in the last. The type picks the dialog: 3
        // opens TapPointDialog, 0 PointPickerDialog, 17 GestureSettingsDialog and 19
        // RectEditDialog.
        return name + ",100,200,1.0,0,0,," + type + ",100,200,50,1,,,,0,0,0,0,100,0,0,0,0," + id;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Makes t.tmc, with these rows, the current macro; returns the intent that starts the service. */
    private Intent macro(String... rows) throws Exception {
        writeTmc("t.tmc", rows);
        new PlayStatusStore(app).setMacroFile("t.tmc");
        return new Intent(app, TouchMacroService.class).setAction(MacroEvent.SERVICE_START.getValue());
    }

    /** Starts the service with the intent and presses the bar's expand button. */
    private TouchMacroService startWithPanel(Intent start) {
        // Creates the service and delivers the start intent once, as a startService call would.
        ServiceController<TouchMacroService> service = Robolectric.buildService(TouchMacroService.class, start).create().startCommand(0, 1);
        services.add(service);
        // The bar's window is attached by the start command, which lets find reach the expand
        // button.
        find(R.id.control_panel_button_expand).performClick();
        return service.get();
    }

    private View find(int id) {
        // Walks every window that the shadow window manager holds and returns the first match, or
        // null when no window has the id.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(id) != null) return window.findViewById(id);
        }
        return null;
    }

    private ExpandableListView list() {
        return (ExpandableListView) find(R.id.actionGroup);
    }

    private String title(int group) {
        // Asks the adapter for the group's view and reads its title, for example "1. Tap", which
        // is the position plus one, a dot and the row's name.
        return ((TextView) list().getExpandableListAdapter().getGroupView(group, false, null, list())
                .findViewById(R.id.action_titleview)).getText().toString();
    }

    /** Taps the panel's row of a group; returns the dialog that it opens. */
    private Dialog open(int group) {
        // Converts the group index into a flat list position before clicking. If no dialog has
        // been shown in the test, the returned dialog is null.
        list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        return ShadowDialog.getLatestDialog();
    }

    private static List<ActionGroup> saved() throws Exception {
        List<ActionGroup> groups = new ArrayList<>();
        new MacroCsvManager("t.tmc").buildTreeFromRows(groups);
        return groups;
    }

    @Test
    public void theExpandButtonListsTheMacroAndEachDialogSavesOrDeletesItsAction() throws Exception {
        // Types 3, 0, 17 and 19 open four different dialogs, and the spare row is there to be
        // deleted.
        startWithPanel(macro(row("Tap", 3, 0), row("Pixel", 0, 1), row("Text", 17, 2), row("Image", 19, 3), row("Spare", 0, 4)));
        // The panel title is the file name without .tmc.
        assertEquals("t", ((TextView) find(R.id.overlay_title)).getText().toString());
        assertEquals(5, list().getExpandableListAdapter().getGroupCount());
        assertEquals("1. Tap", title(0));
        assertEquals("5. Spare", title(4));

        Dialog tap = open(0);
        assertTrue(tap instanceof TapPointDialog);
        ((EditText) tap.findViewById(R.id.gesture_panel_rate_input)).setText("2.5");
        // The rate typed here is saved as the action's interval.
        tap.findViewById(R.id.btnSave).performClick();

        Dialog pixel = open(1);
        assertTrue(pixel instanceof PointPickerDialog);
        ((EditText) pixel.findViewById(R.id.gesture_panel_num_input)).setText("80");
        // The number typed here is saved as volume.
        pixel.findViewById(R.id.btnSave).performClick();

        Dialog text = open(2);
        assertTrue(text instanceof GestureSettingsDialog);
        ((EditText) text.findViewById(R.id.gesture_panel_keyword_input)).setText("Où est la gare la plus proche de la maison");
        // The keyword is stored in parts[0], and its detected language, fr, is stored in text.
        text.findViewById(R.id.btnSave).performClick();
        idle(300); // the language is identified before the save

        // an image search: its similarity, and its search area drawn over the screen while the bar steps aside
        Dialog image = open(3);
        assertTrue(image instanceof RectEditDialog);
        ((EditText) image.findViewById(R.id.value)).setText("30");
        // The similarity of 30 typed above is stored as volume 70, that is 100 - 30. The region
        // button opens the area window over the screen.
        image.findViewById(R.id.setRegionButton).performClick();
        View area = find(R.id.topLayer).getRootView();
        // While the area is edited, the bar's window is hidden.
        assertEquals(View.GONE, find(R.id.control_panel_button_play).getRootView().getVisibility());
        // The area window is given a 300 x 450 size so that clear has a screen size to place its
        // rectangle in.
        area.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 300, 450);
        area.findViewById(R.id.clearButton).performClick(); // a third of the screen, in its middle
        area.findViewById(R.id.saveButton).performClick();
        assertNull(find(R.id.topLayer));
        assertEquals(View.VISIBLE, find(R.id.control_panel_button_play).getRootView().getVisibility());
        // A third of 300 x 450 in the middle spans x 100 to 200 and y 150 to 300, shown as
        // left,top,right,bottom.
        assertEquals("100,150,200,300", ((TextView) image.findViewById(R.id.region)).getText().toString());
        image.findViewById(R.id.btnSave).performClick();

        // Delete removes the spare row from the file and from the panel.
        open(4).findViewById(R.id.btnDelete).performClick();

        List<ActionGroup> saved = saved();
        // With Spare gone, the image row is the fourth, and its region is stored with dashes.
        assertEquals(4, saved.size());
        assertEquals(2.5f, saved.get(0).trigger.interval, 0);
        assertEquals(80, saved.get(1).trigger.volume);
        MacroAction search = saved.get(2).trigger;
        assertEquals("Où est la gare la plus proche de la maison", search.parts[0]);
        assertEquals("fr", search.text);
        assertEquals(70, saved.get(3).trigger.volume);
        assertEquals("100-150-200-300", saved.get(3).trigger.labelPattern.toString());
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aSaveWithAnEmptyNumberKeepsTheDialogOpenAndTheFileAsItWas() throws Exception {
        startWithPanel(macro(row("Pixel", 0, 0), row("Text", 17, 1), row("Image", 19, 2)));
        // The number field to clear in each dialog: Pixel and Text use the rate input, and Image
        // uses the value field.
        int[] fields = {R.id.gesture_panel_rate_input, R.id.gesture_panel_rate_input, R.id.value};
        for (int i = 0; i < fields.length; i++) {
            Dialog dialog = open(i);
            ((EditText) dialog.findViewById(fields[i])).setText("");
            dialog.findViewById(R.id.btnSave).performClick();
            // Waits out the language step, then checks that the save was refused by the dialog
            // still being open.
            idle(300);
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        // The first row keeps its 1.0 s delay, so nothing reached the file.
        assertEquals(1.0f, saved().get(0).trigger.interval, 0);
    }

    /** The screen that the next frame shows: one colour. */
    private static void screenShows(int color) {
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        // The buffer starts with three little-endian ints, 100, 100 and 0, followed by the ARGB
        // pixels. The rewind makes reading start at the header.
        ByteBuffer buffer = ByteBuffer.allocateDirect(12 + frame.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(100).putInt(100).putInt(0);
        frame.copyPixelsToBuffer(buffer);
        buffer.rewind();
        ImageAvailableListener.get().setImage(buffer);
    }

    private String longPress(int group) {
        ExpandableListView list = list();
        // Calls the long-click listener directly. After 100 ms the panel shows the match
        // percentage in its info text.
        list.getOnItemLongClickListener().onItemLongClick(list, null,
                list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        idle(100);
        return ((TextView) find(R.id.control_panel_info_textview)).getText().toString();
    }

    @Test
    public void aPointPickedOnTheScreenKeepsItsTemplateAndThePreviewMatchesItWithTheScreen() throws Exception {
        // The consent activity asks for screen capture. Returning RESULT_OK with grant() makes it
        // start the service, and that started intent then opens the panel.
        AppSettings.touchPermission = 1;
        macro(row("Pixel", 0, 0));
        ScreenRecordPermissionActivity consent = Robolectric.buildActivity(ScreenRecordPermissionActivity.class).setup().get();
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, grant());
        startWithPanel(shadowOf(app).getNextStartedService());

        Dialog pixel = open(0);
        // The save button hides the dialog so that a point can be picked on the screen, and
        // capture brings it back within 600 ms.
        pixel.findViewById(R.id.gesture_panel_save_button).performClick();
        assertFalse(pixel.isShowing());
        find(R.id.btnCapture).performClick();
        idle(600);
        assertTrue(pixel.isShowing());
        pixel.findViewById(R.id.btnSave).performClick();

        MacroAction action = saved().get(0).trigger;
        File template = new File(MacroCsvManager.imageDirFor("t.tmc"), action.imageName);
        assertTrue(action.imageName.endsWith(".png"));
        // The saved template is imageSize wide, 40 px.
        assertEquals(40, BitmapFactory.decodeFile(template.getPath()).getWidth());

        // the template is the blank mirrored screen around the point; a white screen matches none of it
        screenShows(Color.WHITE);
        assertEquals("Match: 0.0%", longPress(0));
        // A transparent frame equals the blank captured screen, so it matches fully.
        screenShows(Color.TRANSPARENT);
        assertEquals("Match: 100.0%", longPress(0));
    }

    @Test
    public void thePanelFollowsThePlayerReloadsAChangedMacroAndCloses() throws Exception {
        TouchMacroService service = startWithPanel(macro(row("A", 0, 0), row("B", 0, 7)));
        // Selecting the running action by id 7 leaves only its group, B, enabled in the panel.
        service.session.selectRunningAction(7);
        idle(10);
        assertFalse(((ActionGroup) list().getExpandableListAdapter().getGroup(0)).enabled);
        assertTrue(((ActionGroup) list().getExpandableListAdapter().getGroup(1)).enabled);

        // A third row is written and the change counter raised. The next tap reloads the list,
        // which shows C, and resets the counter to 0.
        writeTmc("t.tmc", row("A", 0, 0), row("B", 0, 7), row("C", 0, 8));
        new PlayStatusStore(app).incrementMacroChangeCounter();
        assertNull(open(0)); // the tap reloads the list instead of opening a dialog
        assertEquals("3. C", title(2));
        assertEquals(0, new PlayStatusStore(app).getMacroChangeCounter());

        // A second press of expand removes the list window.
        find(R.id.control_panel_button_expand).performClick();
        assertNull(find(R.id.actionGroup));
    }

    @Test
    public void aMacroPickedInTheBarsSettingsTitlesTheBarAndTheOpenListLoadsIt() throws Exception {
        writeTmc("u.tmc", row("Other", 0, 0));
        startWithPanel(macro(row("A", 0, 0), row("B", 0, 1)));
        // The settings button starts OverlaySettingsActivity, whose intent is then built into a
        // running activity here.
        find(R.id.control_panel_button_setting).performClick();
        OverlaySettingsActivity settings = Robolectric.buildActivity(OverlaySettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.layoutMacroNameEntry).performClick();
        // The picker lists files in listMacroFiles order, so u.tmc's index in that list is the row
        // to click.
        int u = Arrays.asList(MacroFiles.listMacroFiles()).indexOf("u.tmc");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(u);
        // The bar's title shows the full file name, while the panel title drops .tmc.
        assertEquals("u.tmc", ((TextView) find(R.id.control_panel_text_title)).getText().toString());
        open(0); // the tap reloads the list
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());
        assertEquals("1. Other", title(0));
        assertEquals("u", ((TextView) find(R.id.overlay_title)).getText().toString());
    }

    @Test
    public void afterAPlayOneTapOfTheListButtonClosesTheList() throws Exception {
        startWithPanel(macro(row("A", 0, 0)));
        // Play starts the macro and the file play button stops it. After that, one press of expand
        // closes the list and hides the bottom control row.
        find(R.id.control_panel_button_play).performClick();
        find(R.id.control_panel_button_file_play).performClick(); // stop
        find(R.id.control_panel_button_expand).performClick();
        assertNull(find(R.id.actionGroup));
        assertEquals(View.GONE, find(R.id.control_panel_control_button_layout_bottom).getVisibility());
    }
}
