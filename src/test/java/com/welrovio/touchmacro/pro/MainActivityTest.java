/*
 * Robolectric tests that run MainActivity and check what it shows, starts and stores: first-run
 * setup, helper copying, the storage request, each drawer and toolbar item, the touch-mode choice,
 * a stored integrity failure and the setup screens' results. The tests share the static
 * AppSettings fields and the app's files folder, so freshSettings resets the fields before each
 * test. The helpers keep one order. start builds the activity and runs its delayed work, select
 * hands a drawer item to the activity's listener, and each check then takes the intents the
 * activity started.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.welrovio.touchmacro.AccessibilityAgreementActivity;
import com.welrovio.touchmacro.MacroFileManagerActivity;
import com.welrovio.touchmacro.pro.adapter.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import app.acquire.AcqFragment;
import app.autostart.AppSettings;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.macro.MainFragment;
import app.macro.SecondaryFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * AppSettings keeps its values in static fields, which can outlive one test's activity.
     * Zeroing the touch mode and clearing adbReady makes each test start as a new user would, and
     * the first test relies on this to see the mode become 1.
     */
    @Before
    public void freshSettings() {
        AppSettings.touchPermission = 0;
        AppSettings.adbReady = false;
    }

    /**
     * The main looper is paused under Robolectric, so posted work waits. idleFor moves its clock
     * forward and runs every message due within millis, including delayed ones that a plain idle
     * would leave queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup drives create, start, resume and visible. The 300 ms idle then lets startup work
     * posted with a delay finish before any assertion.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Passes the drawer's real menu item straight to the activity's listener without opening the
     * drawer, then idles so fragment changes and started intents settle before the caller checks
     * them.
     */
    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle(300);
    }

    @Test
    public void startsThroughTheApplicationToTheHomePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MacroApplication);
        MainActivity activity = start();

        assertTrue(page(activity) instanceof MainFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // a new user gets the accessibility mode, a first macro file and the helper files
        assertEquals(1, AppSettings.touchPermission);
        assertEquals("sample.tmc", new PlayStatusStore(activity).getMacroFile());
        assertTrue(new File(activity.getFilesDir(), "detector_emu").exists());
        assertTrue(new File(activity.getFilesDir(), "tmc/input.jar").exists());
        activity.findViewById(R.id.button_macro_files).performClick();
        assertEquals(MacroFileManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // no service runs, so the stop notice is shown
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ACQFrag") instanceof AcqFragment);
    }

    @Test
    public void aHelperThatFailsToCopyIsCopiedAgainAtTheNextStart() {
        // The helpers are copied under files/tmc. The version file there appears only after every
        // helper has copied, so its absence after a failed start is what makes the next start copy
        // again.
        File tmc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmc");
        File input = new File(tmc, "input");
        assertTrue(input.mkdirs()); // a folder in its place: the copy of input fails
        start();
        assertFalse(new File(tmc, "version").exists());

        // Removing the blocking folder lets the second start copy input as a plain file and then
        // write version.
        assertTrue(input.delete());
        start();
        assertTrue(input.isFile());
        assertTrue(new File(tmc, "version").exists());
    }

    @Test
    public void withoutItsExternalFolderTheAppAsksForStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no external folder
        MainActivity activity = start();
        // The first permission in the activity's latest request must be WRITE_EXTERNAL_STORAGE, so
        // a missing external folder leads to a storage request during startup.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void eachDrawerAndToolbarItemOpensItsScreenPageOrIntent() {
        MainActivity activity = start();
        // Startup creates sample.tmc as the first macro. Deleting it leaves the macro folder
        // without a macro, so the schedules item below must show a toast and start nothing.
        new File(MacroFiles.getMacroDir(), "sample.tmc").delete();

        select(activity, R.id.nav_shed);
        assertEquals(activity.getString(R.string.msg_file_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(activity, R.id.nav_secondary);
        assertTrue(page(activity) instanceof SecondaryFragment);
        select(activity, R.id.nav_setup);
        assertTrue(page(activity) instanceof MainFragment);

        // Each row pairs a drawer item with the activity it must start. The loop takes one started
        // intent per item, so an item that starts no screen, or two, breaks a row.
        Object[][] screens = {
                {R.id.nav_settings, SettingsActivity.class},
                {R.id.nav_backup_and_restore, BackupAndRestoreActivity.class},
                {R.id.nav_about, AboutApp.class},
        };
        for (Object[] screen : screens) {
            select(activity, (Integer) screen[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        // the toolbar's overflow
        shadowOf(activity).clickMenuItem(R.id.show_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_Subscription);
        assertEquals(Uri.parse("http://play.google.com/store/account/subscriptions"),
                shadowOf(activity).getNextStartedActivity().getData());

        // mkdirs makes the macro folder if it is absent, since createNewFile needs the parent to
        // exist. With one macro present, the schedules item opens AlarmSettingActivity instead of
        // showing the toast.
        new File(MacroFiles.getMacroDir(), "one.tmc").getParentFile().mkdirs();
        assertTrue(touch(new File(MacroFiles.getMacroDir(), "one.tmc")));
        select(activity, R.id.nav_shed);
        assertEquals(AlarmSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSchedulesItemWithAnUnlistableMacroFolderSaysThereIsNoMacro() throws IOException {
        MainActivity activity = start();
        File folder = new File(MacroFiles.getMacroDir());
        // Files.walk lists a folder before its contents. Sorting in reverse puts the children
        // first, so each folder is already empty when it is deleted.
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // A plain file now sits where the macro folder was, and File.listFiles returns null for
        // it. The schedules item must still answer with the not-found toast.
        assertTrue(folder.createNewFile());
        select(activity, R.id.nav_shed);
        assertEquals(activity.getString(R.string.msg_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * createNewFile returns false when the file already exists, and an IOException is turned into
     * false as well, so the caller's assertTrue fails in both cases.
     */
    private static boolean touch(File file) {
        try {
            return file.createNewFile();
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void theTouchModeChoiceIsSavedAndSurvivesARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RadioGroup modes = controller.get().findViewById(R.id.radio_touch_mode);
        modes.check(R.id.radio_root);
        assertEquals(3, AppSettings.touchPermission);
        controller.pause().stop().destroy();

        // Zeroing the static field first proves that the 3 read next comes from storage through
        // loadSettings, not from memory.
        AppSettings.touchPermission = 0;
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals(3, AppSettings.touchPermission);
        // A new activity must check the root button from the saved mode.
        modes = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.radio_touch_mode);
        assertEquals(R.id.radio_root, modes.getCheckedRadioButtonId());
    }

    @Test
    public void theStoredFailureCodeOpensTheDialogAndIsKept() {
        MainActivity activity = start();
        // Takes off the queue any intent that startup started, so the null check below sees only
        // what showDialog starts.
        shadowOf(activity).getNextStartedActivity();

        // a code that names no failure opens nothing
        AppIntegrity.showDialog(activity, 0x11);
        idle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 0x12 must start DialogActivity with a message ending in that code, and must store the
        // code under app.x.dialog_show for later starts.
        AppIntegrity.showDialog(activity, 0x12);
        idle(100);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("dialog_message").endsWith("Error Code: 0x12"));
        assertEquals(0x12, PreferenceManager.getDefaultSharedPreferences(activity).getInt("app.x.dialog_show", 0));

        // at the next start the stored code is shown again instead of a new integrity request
        new AppIntegrity().checkIntegrity(activity);
        idle(600);
        assertEquals(DialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSetupScreensReturnTheirResultsToTheHomePage() {
        MainActivity activity = start();
        RadioGroup modes = activity.findViewById(R.id.radio_touch_mode);
        Button startButton = activity.findViewById(R.id.button_start_service);

        // With adbReady false, as freshSettings leaves it, both the setup button and the start
        // button open the USB debugging guide.
        modes.check(R.id.radio_adb);
        activity.findViewById(R.id.button_setup).performClick();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(USBDebugSetupActivity.class.getName(), setup.getComponent().getClassName());
        startButton.performClick();
        assertEquals(USBDebugSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the ADB guide's card, once ADB and its port are on, answers RESULT_OK
        USBDebugSetupActivity guide = Robolectric.buildActivity(USBDebugSetupActivity.class, setup).setup().get();
        guide.findViewById(R.id.cardView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // receiveResult hands the guide's code and data back to MainActivity as the answer to the
        // setup intent. After that, the start button goes on to the screen recording permission.
        shadowOf(activity).receiveResult(setup, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        startButton.performClick();
        assertEquals(ScreenRecordPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In accessibility mode the start button opens the agreement screen, whose decline button
        // answers RESULT_CANCELED.
        modes.check(R.id.radio_accessibility);
        startButton.performClick();
        setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessibilityAgreementActivity.class.getName(), setup.getComponent().getClassName());
        AccessibilityAgreementActivity agreement =
                Robolectric.buildActivity(AccessibilityAgreementActivity.class, setup).setup().get();
        agreement.findViewById(R.id.declineButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
    }
}
