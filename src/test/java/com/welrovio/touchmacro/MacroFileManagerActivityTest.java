/*
 * Exercises MacroFileManagerActivity's duplicate, rename and delete menu actions on macro files,
 * their image folders and the current macro kept in PlayStatusStore. It also checks that
 * MacroCsvManager turns a jump given as a row number into that row's id. act drives the UI: it
 * selects the row, picks the menu item, fills the dialog's name field and confirms.
 */
package com.welrovio.touchmacro;

import static com.welrovio.touchmacro.pro.MacroListActivityTest.idle;
import static com.welrovio.touchmacro.pro.MacroListActivityTest.writeTmc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;

@RunWith(RobolectricTestRunner.class)
public class MacroFileManagerActivityTest {
    MacroFileManagerActivity files;

    @Before
    public void loadSettings() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    /** Selects the macro in the list, picks the menu item and answers its dialog. */
    void act(String macro, int menuItem, String name) {
        ListView list = files.findViewById(R.id.macrosListView);
        // Clicks every row whose text equals the macro name, and that selection decides which file
        // the menu item acts on.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(macro)) shadowOf(list).performItemClick(i);
        }
        shadowOf(files).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Delete has no name to enter, so null skips the input field.
        if (name != null) ((EditText) dialog.findViewById(R.id.gensettings_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static File image(String macro) {
        return new File(MacroCsvManager.imageDirFor(macro), "shot.png");
    }

    @Test
    public void renameDuplicateAndDeleteActOnFileAndImageFolder() throws Exception {
        // The row names shot.png as its image, and that image lives in the macro's own image
        // folder.
        writeTmc("a.tmc", "A,1,2,1.0,0,0,,0,1,2,50,1,shot.png,,,0,0,0,0,100,0,0,0,0,1");
        image("a.tmc").getParentFile().mkdirs();
        image("a.tmc").createNewFile();
        files = Robolectric.buildActivity(MacroFileManagerActivity.class).setup().get();

        act("a.tmc", R.id.action_duplicate_macro, "b");
        act("a.tmc", R.id.action_rename_macro, "c");
        // Duplicating a.tmc as b and then renaming a.tmc to c leaves b.tmc and c.tmc. Each has its
        // own image folder with shot.png, a's folder is gone, and the duplicate is now the current
        // macro.
        assertArrayEquals(new String[] {"b.tmc", "c.tmc"}, MacroFiles.listMacroFiles());
        assertTrue(image("b.tmc").exists() && image("c.tmc").exists());
        assertFalse(new File(MacroCsvManager.imageDirFor("a.tmc")).exists());
        assertEquals("b.tmc", new PlayStatusStore(files).getMacroFile());

        // Deleting the current macro b.tmc removes its image folder and makes the remaining c.tmc
        // current.
        act("b.tmc", R.id.action_delete_macro, null);
        assertArrayEquals(new String[] {"c.tmc"}, MacroFiles.listMacroFiles());
        assertFalse(new File(MacroCsvManager.imageDirFor("b.tmc")).exists());
        assertEquals("c.tmc", new PlayStatusStore(files).getMacroFile());
    }

    @Test
    public void gotoToARowNumberBecomesGotoToThatRowsId() throws Exception {
        // The first %d fills the field that the test name calls the goto target, and the second
        // fills the row's id. The first row points at row 3, and the three rows have ids 7, 8 and
        // 9. Reading converts row number 3 into the third row's id 9, combined with the 0x10000000
        // bit in holdTime.
        String row = "R,1,2,1.0,0,0,,10,1,2,50,1,,,,0,0,0,%d,100,0,0,0,0,%d";
        writeTmc("old.tmc", String.format(row, 3, 7), String.format(row, 0, 8), String.format(row, 0, 9));
        List<ActionGroup> items = new ArrayList<>();
        new MacroCsvManager("old.tmc").buildTreeFromRows(items);
        assertEquals(0x10000000 | 9, items.get(0).trigger.holdTime);
    }
}
