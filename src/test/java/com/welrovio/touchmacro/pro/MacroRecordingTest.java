package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.TouchMacroService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.dialog.DrawingView;
import app.touch.macro.AndroidUiUtils.MacroEvent;
import macro.playback.LocalSocketListener;
import macro.playback.TouchDeviceScanner;
import stubs.nativelib.ShadowServiceJNI;

/** Recording from the control bar's record button: the instruction, the recorders, the new action. */
@RunWith(RobolectricTestRunner.class)
public class MacroRecordingTest {
    /** getevent -p of a phone: volume keys, its touch screen, and a nameless touch device after it. */
    private static final String PHONE = "add device 1: /dev/input/event0\n  name:     \"gpio-keys\"\n  events:\n"
            + "    KEY (0001): 0072  0073  0074\nadd device 2: /dev/input/event2\n  name:     \"fts\"\n  events:\n"
            + "    KEY (0001): 014a\n    ABS (0003): 0035  : value 0, min 0, max 1079, fuzz 0, flat 0, resolution 0\n"
            + "                0036  : value 0, min 0, max 2339, fuzz 0, flat 0, resolution 0\n"
            + "                0039  : value 0, min 0, max 65535, fuzz 0, flat 0, resolution 0\n"
            + "add device 3: /dev/input/event5\n  events:\n    ABS (0003): 0035  : value 0, min 0, max 99, fuzz 0\n"
            + "                0036  : value 0, min 0, max 99, fuzz 0\n";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aMacro() throws Exception {
        AppSettings.loadSettings(app);
        AppSettings.macroShowTaps = false;
        new MacroCsvManager("rec.tmc").writeFile();
        new PlayStatusStore(app).setMacroFile("rec.tmc");
    }

    @After
    public void showTheInstructionAgain() {
        AppSettings.showRecordInstructionAccessibility = true;
    }

    private View find(int id) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (window.findViewById(id) != null) return window.findViewById(id);
        return null;
    }

    private View drawingLayer() {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (window instanceof DrawingView) return window;
        return null;
    }

    /** The macro's one action, read back from its file. */
    private MacroAction recorded() throws Exception {
        MacroCsvManager macro = new MacroCsvManager("rec.tmc");
        List<ActionGroup> tree = new ArrayList<>();
        macro.buildTreeFromRows(tree);
        assertEquals(1, tree.size());
        return tree.get(0).trigger;
    }

    /** The events of a raw gesture file: {action, x, y} each. */
    private static List<int[]> events(String path) throws Exception {
        ByteBuffer raw = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.nativeOrder());
        List<int[]> events = new ArrayList<>();
        for (int at = 0; at < raw.limit(); at += raw.getShort(at)) {
            assertEquals(144, raw.getShort(at)); // one pointer
            assertEquals(1, raw.getInt(at + 72));
            events.add(new int[]{raw.getInt(at + 40), (int) raw.getFloat(at + 84), (int) raw.getFloat(at + 88)});
        }
        return events;
    }

    @Test
    public void aSwipeRecordedInAccessibilityModeBecomesAnActionAndDontShowAgainSkipsTheInstruction() throws Exception {
        AppSettings.touchPermission = 1;
        ServiceController<MyAccessibilityService> service = Robolectric.buildService(MyAccessibilityService.class).create();
        service.get().onServiceConnected();
        service.withIntent(new Intent(app, MyAccessibilityService.class).setAction(MacroEvent.SERVICE_START.getValue())).startCommand(0, 1);
        find(R.id.control_panel_button_expand).performClick(); // the macro list panel, empty
        ExpandableListView list = (ExpandableListView) find(R.id.actionGroup);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());

        find(R.id.control_panel_start_schedule).performClick();
        Intent instruction = shadowOf(app).getNextStartedActivity();
        RecordInstructionActivity activity = Robolectric.buildActivity(RecordInstructionActivity.class, instruction).setup().get();
        ((CheckBox) activity.findViewById(R.id.show_this_agagin)).setChecked(true);
        activity.findViewById(R.id.ok).performClick();
        Intent recordStart = shadowOf(app).getNextStartedService();
        assertEquals(MyAccessibilityService.class.getName(), recordStart.getComponent().getClassName());
        service.withIntent(recordStart).startCommand(0, 2);
        assertEquals(View.VISIBLE, find(R.id.control_panel_button_mode).getVisibility()); // the recording bar

        View layer = drawingLayer();
        layer.layout(0, 0, 1080, 2340); // the window manager lays the window out
        int[][] swipe = {{MotionEvent.ACTION_DOWN, 100, 200}, {MotionEvent.ACTION_MOVE, 300, 400}, {MotionEvent.ACTION_UP, 500, 600}};
        for (int i = 0; i < swipe.length; i++)
            layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + 125 * i, swipe[i][0], swipe[i][1], swipe[i][2], 0));
        find(R.id.control_panel_button_file_play).performClick(); // stop

        MacroAction action = recorded();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount()); // the open panel lists it, under its id
        assertEquals(action.targetIndex, ((ActionGroup) list.getExpandableListAdapter().getGroup(0)).trigger.targetIndex);
        assertEquals(3, action.actionType);
        assertArrayEquals(new int[]{100, 200, 250}, new int[]{action.startX, action.startY, action.tolerance});
        assertEquals(MacroCsvManager.imageDirFor("rec.tmc") + "/" + action.secondaryImage, action.secondaryImagePath);
        List<int[]> events = events(action.secondaryImagePath);
        for (int i = 0; i < swipe.length; i++) assertArrayEquals(swipe[i], events.get(i));
        assertEquals(View.GONE, find(R.id.control_panel_button_mode).getVisibility());
        assertNull(drawingLayer());

        // "don't show again" is saved: the record button records at once
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_record_instruction_accessibility", true));
        find(R.id.control_panel_start_schedule).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, find(R.id.control_panel_button_mode).getVisibility());
        service.destroy();
    }

    @Test
    public void aGestureRecordedWithAListOfTwoRowsOpenShowsAsItsThirdRow() throws Exception {
        MacroListActivityTest.writeTmc("rec.tmc", MacroListActivityTest.tap("A", 1, 1), MacroListActivityTest.tap("B", 1, 2));
        AppSettings.touchPermission = 1;
        AppSettings.showRecordInstructionAccessibility = false;
        ServiceController<MyAccessibilityService> service = Robolectric.buildService(MyAccessibilityService.class).create();
        service.get().onServiceConnected();
        service.withIntent(new Intent(app, MyAccessibilityService.class).setAction(MacroEvent.SERVICE_START.getValue())).startCommand(0, 1);
        find(R.id.control_panel_button_expand).performClick();
        ExpandableListView list = (ExpandableListView) find(R.id.actionGroup);
        find(R.id.control_panel_start_schedule).performClick();
        View layer = drawingLayer();
        layer.layout(0, 0, 1080, 2340);
        layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 100, 200, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1250, MotionEvent.ACTION_UP, 500, 600, 0));
        find(R.id.control_panel_button_file_play).performClick(); // stop
        assertEquals(3, list.getCount());
        service.destroy();
    }

    @Test
    public void theDeviceListGivesTheTouchScreenAndTheVolumeKeysOrNoTouchScreen() throws Exception {
        TouchDeviceScanner scanner = new TouchDeviceScanner();
        scanner.parseDeviceEvents(new BufferedReader(new StringReader(PHONE)), null);
        assertEquals("/dev/input/event2", scanner.findTouchDevice().devicePath);
        assertEquals("/dev/input/event0", scanner.findVolumeKeyDevice().devicePath);
        // a device that getevent could not open, before the touch screen
        scanner.parseDeviceEvents(new BufferedReader(new StringReader(PHONE.replace("add device 2",
                "could not open /dev/input/event1, Permission denied\nadd device 2"))), null);
        assertEquals("/dev/input/event2", scanner.findTouchDevice().devicePath);

        String box = "add device 1: /dev/input/event0\n  name:     \"sunxi-ir\"\n  events:\n    KEY (0001): 0074  0160\n";
        scanner.parseDeviceEvents(new BufferedReader(new StringReader(box)), null);
        assertNull(scanner.findTouchDevice());
        assertNull(scanner.findVolumeKeyDevice());
    }

    @Test
    public void geteventLinesOfATapBecomeOneTouchDownAndUp() throws Exception {
        AppSettings.pixelWidth = 1080;
        AppSettings.pixelHeight = 2340;
        new TouchDeviceScanner().parseDeviceEvents(new BufferedReader(new StringReader(PHONE)), null);
        LocalSocketListener listener = new LocalSocketListener(app, null, "rec.tmc");
        listener.start();
        for (int i = 0; i < 500 && !listener.running; i++) Thread.sleep(20);
        String tap = "[   12345.100000] /dev/input/event2: 0003 0039 00000010\n"
                + "[   12345.100000] /dev/input/event2: 0001 014a 00000001\n"
                + "[   12345.100000] /dev/input/event2: 0003 0035 0000021c\n"
                + "[   12345.100000] /dev/input/event2: 0003 0036 00000492\n"
                + "[   12345.100000] /dev/input/event2: 0000 0000 00000000\n"
                + "[   12345.150000] /dev/input/event2\n[   12345] /dev/input/event2: 0003 0036\n" // cut off: skipped
                + "[   12345.180000] /dev/input/event2: 0003 0039 ffffffff\n"
                + "[   12345.180000] /dev/input/event2: 0001 014a 00000000\n"
                + "[   12345.180000] /dev/input/event2: 0000 0000 00000000\n";
        ShadowServiceJNI.getevent.write(tap.getBytes(StandardCharsets.US_ASCII));
        ShadowServiceJNI.getevent.flush();
        File raw = new File(MacroFiles.getImageDir(), "temp.raw");
        for (int i = 0; i < 500 && raw.length() < 2 * 144; i++) Thread.sleep(20);
        listener.stopListening();
        listener.join(2000);

        List<int[]> events = events(raw.getPath());
        assertEquals(2, events.size());
        assertArrayEquals(new int[]{MotionEvent.ACTION_DOWN, 540, 1170}, events.get(0));
        assertArrayEquals(new int[]{MotionEvent.ACTION_UP, 540, 1170}, events.get(1));
    }

    @Test
    public void theInstructionWithoutFromStartsTheTouchServiceRecording() {
        RecordInstructionActivity activity = Robolectric.buildActivity(RecordInstructionActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.button_container).getVisibility());
        activity.findViewById(R.id.ok).performClick();
        Intent recordStart = shadowOf(app).getNextStartedService();
        assertEquals(TouchMacroService.class.getName(), recordStart.getComponent().getClassName());
        assertEquals(MacroEvent.RECORD_START.getValue(), recordStart.getAction());
    }
}
