/*
 * Robolectric tests for the settings screen. Each opens SettingsActivity, works its
 * SettingsFragment's preferences as a user would, and then checks the static AppSettings fields,
 * the stored values, the debug folder or the debug log screen. setUp first reloads AppSettings
 * from storage, so static values left by another test do not leak in. The last test checks that
 * SubscriptionUpdate finishes on its own.
 */
package com.welrovio.touchmacro.pro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.autostart.AppSettings;
import app.autostart.MacroFiles;
import app.macro.SettingsFragment;

import com.welrovio.touchmacro.DebugFileManagerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppSettings.loadSettings(app);
        // Makes sure the macro folder exists, since the debug folder checked below lives inside
        // it.
        new File(MacroFiles.getMacroDir()).mkdirs();
    }

    /**
     * SettingsActivity puts its fragment straight into android.R.id.content, and the cast fails if
     * anything else sits there.
     */
    private static SettingsFragment fragment(ActivityController<SettingsActivity> screen) {
        return (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a preference's dialog as a tap does, types the text and presses OK. */
    private static void enterNumber(Preference preference, String text) {
        preference.performClick();
        // Idles so that the dialog the click posts is showing before it is looked up.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.numberEH)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the OK handler's work, such as the new summary, is done before the caller
        // checks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void changedSettingsReachAppSettingsAndSurviveARestart() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment settings = fragment(screen);
        Preference transparency = settings.findPreference("overlay_transparency");
        CharSequence shown = transparency.getSummary();
        // 101 is refused, as the unchanged summary shows, while 55 is accepted.
        enterNumber(transparency, "101");
        assertEquals(shown, transparency.getSummary());
        enterNumber(transparency, "55");
        ((SwitchPreference) settings.findPreference("overlay_hide")).performClick();
        ((ListPreference) settings.findPreference("pref_image_size_of_record")).setValue("120");
        screen.pause().stop().destroy();
        // The checks come after destroy, so they hold whichever lifecycle step copies the values
        // into AppSettings.
        assertEquals(55, AppSettings.overlayTransparency);
        assertTrue(AppSettings.overlayHide);
        assertEquals(120, AppSettings.imageSize);

        // Overwriting the statics with other values proves that 55, true and 120 come back from
        // storage through loadSettings.
        AppSettings.overlayTransparency = 30;
        AppSettings.overlayHide = false;
        AppSettings.imageSize = 80;
        assertTrue(AppSettings.loadSettings(app));
        assertEquals(55, AppSettings.overlayTransparency);
        assertTrue(AppSettings.overlayHide);
        assertEquals(120, AppSettings.imageSize);
        // the app's next start keeps the chosen image size
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(120, AppSettings.imageSize);
        settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
        assertEquals("55 %", settings.findPreference("overlay_transparency").getSummary());
        assertTrue(((SwitchPreference) settings.findPreference("overlay_hide")).isChecked());
    }

    @Test
    public void theTwoControlPanelSwitchesStayExclusive() {
        SettingsFragment settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
        SwitchPreference simpleView = settings.findPreference("control_panel_simple_view");
        SwitchPreference simplePlayView = settings.findPreference("control_panel_simple_play_view");
        simpleView.performClick();
        assertTrue(simpleView.isChecked());
        simplePlayView.performClick();
        assertTrue(simplePlayView.isChecked());
        assertFalse(simpleView.isChecked());
        simpleView.performClick();
        assertFalse(simplePlayView.isChecked());
    }

    @Test
    public void debugOnMakesTheDebugFolderAndOffRemovesIt() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchPreference debug = fragment(screen).findPreference("macro_debug");
        File debugDir = new File(MacroFiles.getMacroDir(), "debug");
        debug.performClick();
        // The folder is checked only after pause. resume returns the activity to the resumed
        // state, so the second pause is a real transition.
        screen.pause();
        assertTrue(AppSettings.macroDebug);
        assertTrue(debugDir.isDirectory());
        screen.resume();
        debug.performClick();
        screen.pause();
        assertFalse(debugDir.exists());
    }

    @Test
    public void debugLogScreenListsSharesAndDeletesALog() throws Exception {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The debug_logs item starts the log screen, and that intent is reused below to build it.
        // run.txt is written before the build so the first listing includes it.
        fragment(screen).findPreference("debug_logs").performClick();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        File log = new File(DebugFileManagerActivity.debugDir, "run.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "hello".getBytes());

        DebugFileManagerActivity logs = Robolectric.buildActivity(DebugFileManagerActivity.class, started).setup().get();
        ListView list = logs.findViewById(R.id.mFileList);
        // Each row reads the name, a comma and the size in bytes, and "hello" is 5 bytes.
        assertEquals("run.txt, 5", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        shadowOf(logs).clickMenuItem(R.id.share_action);
        // Sharing starts a chooser that wraps the real intent in EXTRA_INTENT. Its data is a
        // provider content URI under the debug path, not the file's own path.
        Intent view = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.welrovio.touchmacro.pro.provider/debug/run.txt", view.getData().toString());

        shadowOf(logs).clickMenuItem(R.id.delete_action);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(log.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void subscriptionUpdateClosesItselfAfterASecond() {
        SubscriptionUpdate notice = Robolectric.buildActivity(SubscriptionUpdate.class).setup().get();
        // The notice finishes itself one second after it starts: it is still open at 900 ms and
        // finishing after another 100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(notice.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(notice.isFinishing());
    }
}
