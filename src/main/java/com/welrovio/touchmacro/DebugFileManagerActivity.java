/*
 * Lists the .txt files in a debug directory with their sizes, lets one be selected, and shares it
 * through a FileProvider Uri or deletes it after confirmation. refreshFileList rebuilds fileNames,
 * displayNames and the adapter together, and resets the selection. A row click stores its position
 * in selectedIndex, and the share and delete menu actions check that index against fileNames
 * before using it; with no valid selection they show a prompt instead.
 */
package com.welrovio.touchmacro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.autostart.AppSettings;

import java.io.File;
import java.util.Arrays;

public class DebugFileManagerActivity extends AppCompatActivity {
    /**
     * Ends with "/", so debugDir + name forms a full path directly, as in the share action.
     */
    public static final String debugDir = AppSettings.storageDir + "/TouchMacroPro/debug/";
    private String[] displayNames;
    private String[] fileNames;
    /**
     * -1 means nothing selected; any other value is a row position and an index into fileNames.
     */
    private int selectedIndex;

    private static boolean isTextFile(File file, String name) {
        // Matches ".txt" anywhere in the name, so "log.txt.bak" also passes; the file argument is
        // not used.
        return name.contains(".txt");
    }

    /**
     * Empty listener: OK just dismisses the message dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
    }

    private void onFileSelected(AdapterView<?> adapterView, View view, int position, long id) {
        this.selectedIndex = position;
    }

    private void deleteFile(String fileName, DialogInterface dialogInterface, int i) {
        // Deleting is followed by a refresh so the list, fileNames and selection drop the removed
        // file.
        new File(new File(debugDir).getPath(), fileName).delete();
        refreshFileList();
    }

    private void refreshFileList() {
        this.fileNames = listDebugFiles();
        this.displayNames = new String[this.fileNames.length];
        int i = 0;
        while (true) {
            String[] names = this.displayNames;
            if (i >= names.length) {
                break;
            }
            // Each entry shows the file name and its size in bytes
            StringBuilder sb = new StringBuilder();
            sb.append(this.fileNames[i]);
            sb.append(", ");
            // File length in bytes, giving rows such as "crash.txt, 2048".
            sb.append(new File(debugDir, this.fileNames[i]).length());
            names[i] = sb.toString();
            i++;
        }
        // Positions change after a refresh, so an earlier selection would point at the wrong file.
        this.selectedIndex = -1;
        ListView listView = (ListView) findViewById(R.id.mFileList);
        // 1 is CHOICE_MODE_SINGLE; the multiple-choice row layout only supplies the check mark
        // drawn for the chosen row.
        listView.setChoiceMode(1);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, this.displayNames));
        listView.setOnItemClickListener((adapterView, view, position, id) -> onFileSelected(adapterView, view, position, id));
    }

    public String[] listDebugFiles() {
        File file = new File(debugDir);
        try {
            // Creates the directory on first use; a SecurityException is ignored because the
            // exists check below decides what is returned.
            file.mkdirs();
        } catch (SecurityException ignored) {
        }
        if (file.exists()) {
            String[] list = file.list((dir, name) -> isTextFile(dir, name));
            // Sorted in natural String order so rows keep a stable order across refreshes.
            Arrays.sort(list);
            return list;
        }
        return new String[0];
    }

    void showDeleteDialog(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_delete_alert);
        builder.setPositiveButton(R.string.btn_delete, (dialogInterface, i) -> deleteFile(fileName, dialogInterface, i));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    void shareFile(String path) {
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared with that authority for the Uri to resolve.
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(path));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "text/plain");
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the chosen app read the file through
        // the content Uri.
        intent.addFlags(1);
        startActivity(Intent.createChooser(intent, getString(R.string.title_choose_email)));
    }

    void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.list_file_layout);
        setTitle(R.string.title_activity_debug_file_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshFileList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.share_action) {
            int i = this.selectedIndex;
            // The index is checked against both -1 and the current array length before use.
            if (i < 0) {
                showMessage(null, getString(R.string.label_select_file));
                return true;
            }
            String[] names = this.fileNames;
            if (names == null || names.length <= i) {
                showMessage(null, getString(R.string.label_select_file));
                return true;
            }
            shareFile(debugDir + names[i]);
        } else if (itemId == R.id.delete_action) {
            int index = this.selectedIndex;
            if (index >= 0 && this.fileNames != null && this.fileNames.length > index) {
                showDeleteDialog(this.fileNames[index]);
                return true;
            }
            showMessage(null, getString(R.string.label_select_file));
            return true;
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Ids not handled here go to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
