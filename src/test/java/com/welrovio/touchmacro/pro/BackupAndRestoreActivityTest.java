/*
 * Tests backup and restore of macro files end to end under Robolectric. Macros and their image
 * folders are written to disk, zipped through the backup file manager or the macro file manager,
 * and read back through the restore flow. No document picker is ever shown: pick answers the last
 * started picker with the shared file picked, so one zip is the output of a backup and the input
 * of the restore that follows. A restore must refuse a zip with entries outside the backup folder,
 * report a copy that fails, and leave no temp.zip behind, whether on disk or still open.
 */
package com.welrovio.touchmacro.pro;

import static com.welrovio.touchmacro.pro.MacroListActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welrovio.touchmacro.BackupFileManagerActivity;
import com.welrovio.touchmacro.MacroFileManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.autostart.AppSettings;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.touch.macro.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreActivityTest {
    /**
     * A single zip path in the app cache that every picker answer in a test points to; a backup
     * writes it and a restore reads it.
     */
    final File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.zip");

    @Before
    public void loadSettings() {
        // Loads settings as the app does at start, before any screen or path in a test reads
        // AppSettings such as storageDir.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    /** Writes a macro file and one image of binary bytes (over one copy buffer) in its folder. */
    static Map<File, byte[]> macro(String name, int seed) throws IOException {
        // The caller's seed gives each macro different image bytes that still repeat from run to
        // run, so a copy that drops or reorders bytes fails the byte comparison.
        byte[] image = new byte[2500];
        new Random(seed).nextBytes(image);
        Map<File, byte[]> files = new LinkedHashMap<>();
        // A LinkedHashMap keeps each written file with its exact bytes, so a caller can compare
        // after a restore; the macro text carries the seed as well.
        files.put(new File(MacroFiles.getMacroDir(), name), ("Tap," + seed + "\n").getBytes());
        files.put(new File(MacroCsvManager.imageDirFor(name), "shot" + seed + ".png"), image);
        for (Map.Entry<File, byte[]> file : files.entrySet()) {
            // Creates the parent folder of both the macro file and the image from
            // MacroCsvManager.imageDirFor before writing.
            file.getKey().getParentFile().mkdirs();
            Files.write(file.getKey().toPath(), file.getValue());
        }
        return files;
    }

    /** Answers the document picker that the activity started last with the file `picked`. */
    void pick(Activity activity, String action) {
        // Takes the intent that was started for a result, checks it has the expected create or
        // open document action, and replies with the file URI of picked; idle then gives the work
        // that the result starts 250 ms of looper time.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    /** Picks `picked` on the restore button, presses Restore in the confirm dialog, returns the last dialog. */
    AlertDialog restore(BackupAndRestoreActivity screen) {
        // This button starts the open-document picker; after the pick, a dialog asks for
        // confirmation, and the dialog returned at the end is either the outcome or an error
        // message.
        screen.findViewById(R.id.btnBackupAndRestoreHelp).performClick();
        pick(screen, Intent.ACTION_OPEN_DOCUMENT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkedMacrosWithImagesAreBackedUpAndRestoredByteForByte() throws Exception {
        // a and b stay checked and c is unchecked later, so after the restore only c's files may
        // be missing.
        Map<File, byte[]> kept = macro("a.tmc", 1);
        kept.putAll(macro("b.tmc", 2));
        Map<File, byte[]> left = macro("c.tmc", 3);
        BackupAndRestoreActivity screen = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup().get();
        screen.findViewById(R.id.btnOpenBackupFiles).performClick();
        BackupFileManagerActivity files = Robolectric.buildActivity(BackupFileManagerActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        ListView list = files.findViewById(R.id.mFileList);
        // All three macros start checked. The test unchecks all, checks all again, and then clicks
        // position 2, c.tmc, to leave it out.
        assertEquals(3, list.getCheckedItemCount());
        shadowOf(files).clickMenuItem(R.id.uncheck_all_action);
        assertEquals(0, list.getCheckedItemCount());
        shadowOf(files).clickMenuItem(R.id.check_all_action);
        shadowOf(list).performItemClick(2);
        files.findViewById(R.id.mSaveButton).performClick();
        pick(files, Intent.ACTION_CREATE_DOCUMENT);

        // The whole macro folder is deleted, so any file found after the restore can only have
        // come from the zip.
        FileUtils.deleteRecursive(MacroFiles.getMacroDir());
        assertFalse(new File(MacroFiles.getMacroDir()).exists());
        restore(screen);
        for (Map.Entry<File, byte[]> file : kept.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(file.getKey().toPath()));
        }
        for (File file : left.keySet()) assertFalse(file.exists());
        // The temporary temp.zip in the storage folder must be gone once the restore ends.
        assertFalse(new File(AppSettings.storageDir, "temp.zip").exists());
    }

    @Test
    public void aZipWithEntriesOutsideTheBackupFolderIsRefusedAndWritesNothing() throws Exception {
        BackupAndRestoreActivity screen = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup().get();
        // outside is where the ../../ entry would land if resolved from the storage folder (its
        // parent plus x.tmc); inside is where a valid x.tmc entry would go.
        File outside = new File(new File(AppSettings.storageDir).getParentFile(), "x.tmc");
        File inside = new File(MacroFiles.getMacroDir(), "x.tmc");
        // Two zips are tried: one mixes an escaping entry with a valid one, the other has nothing
        // under the backup folder. Both must be refused as a whole, so even the valid entry is not
        // written.
        for (String[] entries : new String[][] {{"TouchMacroPro/../../x.tmc", "TouchMacroPro/x.tmc"}, {"Other/x.tmc"}}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(picked))) {
                for (String entry : entries) {
                    zip.putNextEntry(new ZipEntry(entry));
                    // One byte per entry is enough, since only the entry names are under test.
                    zip.write(1);
                }
            }
            AlertDialog told = restore(screen);
            // Both refused zips give the same not-found message in the result dialog.
            assertEquals(screen.getString(R.string.backup_file_not_found),
                    ((TextView) told.findViewById(android.R.id.message)).getText().toString());
            assertFalse(outside.exists() || inside.exists());
            // the refused zip is closed again
            String temp = new File(AppSettings.storageDir, "temp.zip").getCanonicalPath();
            // /proc/self/fd holds one link per open descriptor of this process; none may still
            // point at temp.zip after a refusal.
            try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
                assertFalse(open.anyMatch(fd -> temp.equals(link(fd))));
            }
        }
    }

    @Test
    public void aBackupOrRestoreThatCannotCopyItsFileSaysSoAndRestoresNothing() throws Exception {
        macro("a.tmc", 1);
        BackupAndRestoreActivity screen = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup().get();
        // The missing subfolder makes writing to this URI fail, and the export must report that
        // with the error toast.
        Uri nowhere = Uri.fromFile(new File(picked.getParentFile(), "missing/backup.zip"));
        screen.exportBackupTo(nowhere);
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With picked deleted the restore has no source to copy; it must show the error toast and
        // no confirm dialog.
        picked.delete();
        screen.findViewById(R.id.btnBackupAndRestoreHelp).performClick();
        pick(screen, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Reads the file a descriptor link points to; a descriptor closed between listing and reading
     * gives no path, so it never matches temp.zip.
     */
    static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException gone) {
            return "";
        }
    }

    @Test
    public void theOldMacroFolderIsMovedAndOpensTheBackupScreen() throws Exception {
        // A macro in the TouchMacroPro folder at the top of external storage is the old layout;
        // starting MainActivity must move it into the macro folder and open the backup screen.
        File old = new File(Environment.getExternalStorageDirectory(), "TouchMacroPro/old.tmc");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BackupAndRestoreActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(MacroFiles.getMacroDir(), "old.tmc").exists());
        assertFalse(old.exists());
    }

    @Test
    public void theMacroFileManagerBacksUpOneMacroWithItsImages() throws Exception {
        macro("a.tmc", 1);
        macro("b.tmc", 2);
        MacroFileManagerActivity files = Robolectric.buildActivity(MacroFileManagerActivity.class).setup().get();
        // Position 1 is b.tmc. Its backup must hold only its macro and its one image, and the
        // entry names are sorted so that zip order does not matter.
        shadowOf((ListView) files.findViewById(R.id.macrosListView)).performItemClick(1);
        shadowOf(files).clickMenuItem(R.id.action_backup_macro);
        pick(files, Intent.ACTION_CREATE_DOCUMENT);
        try (ZipFile zip = new ZipFile(picked)) {
            List<String> names = zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList("TouchMacroPro/b.tmc", "TouchMacroPro/image/b/shot2.png"), names);
        }
    }
}
