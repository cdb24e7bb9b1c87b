/*
 * Drives the real path from the settings screen through the auto_start preference into
 * AutoOpenSettingActivity and gives a fake launcher app a macro. It checks the XML table written
 * to the macro folder and a fresh AutoStartManager reading it, then picks none and checks that the
 * app is gone.
 */
package app.autostart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.ItemListAdapter;
import app.macro.SettingsFragment;

import com.welrovio.touchmacro.pro.AutoOpenSettingActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In app.autostart to drop the AutoStartManager that an earlier test loaded from its own storage. */
@RunWith(RobolectricTestRunner.class)
public class AutoOpenSettingTest {
    private static final String GAME = "org.example.game";

    /** Taps the app's row, then the macro row (0 = "none"), then OK. */
    private static void pick(ListView apps, int macroRow) {
        for (int row = 0; row < apps.getCount(); row++) {
            // Every row whose key is the game's package is clicked; idling the main looper then
            // runs the posted work, so the macro dialog is the latest one shown.
            if (GAME.equals(((ItemListAdapter.Item) apps.getItemAtPosition(row)).key)) shadowOf(apps).performItemClick(row);
        }
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf((ListView) dialog.findViewById(R.id.macroListView)).performItemClick(macroRow);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aMacroGivenToAnAppIsWrittenAndReadBackAndNoneRemovesIt() throws Exception {
        // Clearing the cached instance makes the activity load the table fresh for this test.
        AutoStartManager.instance = null;
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // The macro folder with one macro file, so row 1 of the macro list is daily.tmc, after
        // none at row 0.
        new File(MacroFiles.getMacroDir()).mkdirs();
        new File(MacroFiles.getMacroDir(), "daily.tmc").createNewFile();
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        // An activity with a MAIN/LAUNCHER filter makes the package appear to Robolectric's
        // package manager as a launchable app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, launcher);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("auto_start").performClick();
        // The intent that the preference click started builds the next activity, so it gets
        // whatever the click put in it.
        AutoOpenSettingActivity autoOpen = Robolectric.buildActivity(AutoOpenSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView apps = autoOpen.findViewById(R.id.appListView);
        File table = new File(MacroFiles.getMacroDir(), "auto_start.xml");

        pick(apps, 1);
        String xml = new String(Files.readAllBytes(table.toPath()));
        assertTrue(xml, xml.contains("package=\"" + GAME + "\"") && xml.contains("<macro name=\"daily.tmc\""));
        // A new manager reads the table from disk rather than from the cached instance.
        assertEquals("daily.tmc", new AutoStartManager().getMacroName(GAME));
        // the save leaves no handle open on the table
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().equals(table.getCanonicalPath()));

        pick(apps, 0);
        // After none, a fresh read no longer knows the package.
        assertFalse(new AutoStartManager().hasApp(GAME));
    }
}
