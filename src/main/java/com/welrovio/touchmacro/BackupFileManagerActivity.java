/*
 * Exports chosen macro files as one zip into a document the user creates, and restores a picked
 * zip into the storage directory. On export, the save button collects the checked names and starts
 * a CREATE_DOCUMENT request; exportLauncher's callback zips those macros into a temp file in the
 * app's external files directory, copies it into the chosen document and deletes the temp file. On
 * import, importLauncher's callback copies the picked document to storageDir/temp.zip and unzips
 * it only after the user confirms. List positions map directly to indexes in fileNames, so that
 * array and the adapter must come from the same load.
 */
package com.welrovio.touchmacro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ZipBackup;
import app.autostart.AppSettings;
import app.autostart.MacroFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class BackupFileManagerActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous callbacks can build dialogs and toasts; set in onCreate
     * before any callback can fire.
     */
    private Context context;
    /**
     * Backs the list adapter; checked positions from the ListView are used as indexes into it.
     */
    private String[] fileNames;
    ActivityResultLauncher importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object obj) {
            handleResult((ActivityResult) obj);
        }

        // Import runs only on -1 (OK). The picked document is copied to storageDir/temp.zip first,
        // and unzipping waits for the user to confirm. A failed copy offers no restore.
        public void handleResult(ActivityResult result) {
            if (result.getResultCode() == -1) {
                Intent intent = result.getData();
                ZipBackup zipBackup = new ZipBackup();
                // data is null when the result carries no intent.
                Uri data = intent != null ? intent.getData() : null;
                // A fixed name, so each import overwrites the previous temp copy.
                final String tempZipPath = AppSettings.storageDir + "/temp.zip";
                // Copy the picked document to a local temp file before unzipping
                try (InputStream openInputStream = BackupFileManagerActivity.this.getContentResolver().openInputStream(data);
                     FileOutputStream fileOutputStream = new FileOutputStream(tempZipPath)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        // read returns the byte count or -1 at the end, and only that count is
                        // written, so the last partial buffer adds no stale bytes; a 2500-byte
                        // file reads 1024, 1024, 452, then -1.
                        int read = openInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a copy failure no dialog is shown; try-with-resources has already closed
                    // both streams.
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupFileManagerActivity.this.context);
                // Not cancelable, so the dialog closes only through a button; Cancel has no
                // listener and leaves temp.zip on disk.
                builder.setCancelable(false);
                builder.setTitle(R.string.txt_unzip);
                builder.setMessage(R.string.txt_unzip_dialog);
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.setPositiveButton(R.string.btn_confirm, (dialog, which) -> restoreBackup(zipBackup, tempZipPath, dialog, which));
                builder.create().show();
            }
        }

        // Unzips into storageDir; the temp zip is deleted only when unzip finishes without
        // throwing.
        private void restoreBackup(ZipBackup zipBackup, String zipPath, DialogInterface dialog, int which) {
            try {
                ZipBackup.unzip(new File(zipPath), new File(AppSettings.storageDir));
                Toast.makeText(BackupFileManagerActivity.this.context, R.string.txt_unzip_done, 1).show();
                new File(zipPath).delete();
            } catch (Exception e) {
                // Errors are told apart by message text: only an exception whose toString contains
                // "No backup folder" gets the wrong-backup dialog, any other is only printed.
                if (e.toString().contains("No backup folder")) {
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(BackupFileManagerActivity.this.context);
                    errorBuilder.setCancelable(false);
                    errorBuilder.setMessage(R.string.txt_wrong_backup_error);
                    errorBuilder.setPositiveButton(R.string.btn_ok, null);
                    errorBuilder.create().show();
                }
                e.printStackTrace();
            }
        }
    });
    ActivityResultLauncher exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object obj) {
            handleResult((ActivityResult) obj);
        }

        public void handleResult(ActivityResult result) {
            if (result.getResultCode() == -1) {
                // The Uri of the document the user created in the picker.
                Uri data = result.getData().getData();
                SparseBooleanArray checkedItemPositions = ((ListView) findViewById(R.id.mFileList)).getCheckedItemPositions();
                // size counts every position the list has recorded, checked or not, so zero means
                // no item was ever touched and nothing is written.
                if (checkedItemPositions.size() <= 0) {
                    return;
                }
                // keyAt gives the list position. Entries whose value is false, such as items
                // checked and then unchecked, are skipped, so only the first count slots are filled.
                String[] selectedNames = new String[checkedItemPositions.size()];
                int count = 0;
                // Example: fileNames {a, b, c} with recorded positions {0: true, 1: false, 2:
                // true} gives selectedNames {a, c, null} and count 2.
                for (int i = 0; i < checkedItemPositions.size(); i++) {
                    if (checkedItemPositions.valueAt(i)) {
                        int keyAt = checkedItemPositions.keyAt(i);
                        selectedNames[count] = BackupFileManagerActivity.this.fileNames[keyAt];
                        count++;
                    }
                }
                // The zip is built in the app's external files directory first, because zipMacros
                // writes to a file path, not to the document Uri.
                String absolutePath = getExternalFilesDir(null).getAbsolutePath();
                String tempZipPath = absolutePath + "/backup_tmp.zip";
                File file = new File(AppSettings.storageDir + "/TouchMacroPro");
                ZipBackup zipBackup = new ZipBackup();
                // Export runs only when storageDir/TouchMacroPro exists; otherwise nothing is
                // written and only the temp delete below runs.
                if (file.exists()) {
                    // Zip the selected macros into a temp file, then copy it into the chosen document
                    try {
                        zipBackup.zipMacros(selectedNames, file.getAbsolutePath(), tempZipPath);
                        // Mode "w" opens the chosen document for writing through a file
                        // descriptor, which the FileOutputStream then wraps.
                        ParcelFileDescriptor openFileDescriptor = getContentResolver().openFileDescriptor(data, "w");
                        FileOutputStream fileOutputStream = new FileOutputStream(openFileDescriptor.getFileDescriptor());
                        InputStream fileInputStream = new FileInputStream(tempZipPath);
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                        // Streams are closed before the descriptor they wrap.
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        openFileDescriptor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether zipping and copying succeeded or failed, so the temp zip does not
                // stay behind.
                new File(tempZipPath).delete();
            }
        }
    });

    private void closeActivity(View view) {
        finish();
    }

    private void loadFileList() {
        this.fileNames = MacroFiles.listMacroFiles();
        ListView listView = (ListView) findViewById(R.id.mFileList);
        // 2 is CHOICE_MODE_MULTIPLE, letting several files be checked at once.
        listView.setChoiceMode(2);
        // The adapter uses fileNames itself, so row i shows fileNames[i].
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, this.fileNames));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.list_file_layout);
        setTitle(R.string.txt_backup_restore);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        View controlLayout = findViewById(R.id.mListControlLayout);
        // 0 is View.VISIBLE, showing mListControlLayout.
        controlLayout.setVisibility(0);
        this.context = this;
        // Must run before the select-all loop below, which reads fileNames.length.
        loadFileList();
        findViewById(R.id.mSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SparseBooleanArray checkedItemPositions = ((ListView) BackupFileManagerActivity.this.findViewById(R.id.mFileList)).getCheckedItemPositions();
                String[] selectedNames = new String[checkedItemPositions.size()];
                int count = 0;
                for (int i = 0; i < checkedItemPositions.size(); i++) {
                    if (checkedItemPositions.valueAt(i)) {
                        int keyAt = checkedItemPositions.keyAt(i);
                        selectedNames[count] = BackupFileManagerActivity.this.fileNames[keyAt];
                        count++;
                    }
                }
                if (count < 1) {
                    Toast.makeText(BackupFileManagerActivity.this.context, R.string.label_select_file, 1).show();
                    return;
                }
                // One file keeps its own name with ".tmc" replaced by ".zip", e.g. "jump.tmc"
                // becomes "jump.zip"; several files get a fixed name.
                String title = count == 1 ? selectedNames[0].replace(".tmc", ".zip") : "TouchMacroPro_Backup.zip";
                // CREATE_DOCUMENT with the OPENABLE category and a zip MIME type lets the user
                // choose where the backup goes; the chosen Uri comes back to exportLauncher.
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/zip");
                intent.putExtra("android.intent.extra.TITLE", title);
                BackupFileManagerActivity.this.exportLauncher.launch(intent);
            }
        });
        findViewById(R.id.mCancelButton).setOnClickListener(view -> closeActivity(view));
        ListView listView = (ListView) findViewById(R.id.mFileList);
        // Every file starts checked, so saving straight away exports all macros.
        for (int i = 0; i < this.fileNames.length; i++) {
            listView.setItemChecked(i, true);
        }
        listView.deferNotifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.table_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.check_all_action) {
            ListView listView = (ListView) findViewById(R.id.mFileList);
            for (int i = 0; i < this.fileNames.length; i++) {
                listView.setItemChecked(i, true);
            }
            listView.deferNotifyDataSetChanged();
            return true;
        } else if (itemId == R.id.uncheck_all_action) {
            ListView listView = (ListView) findViewById(R.id.mFileList);
            for (int i = 0; i < this.fileNames.length; i++) {
                listView.setItemChecked(i, false);
            }
            listView.deferNotifyDataSetChanged();
            return true;
        } else {
            // Any other menu id is consumed without action.
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
