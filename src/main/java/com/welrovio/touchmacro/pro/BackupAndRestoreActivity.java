/*
 * Backs up and restores the app's macro storage as zip files through system document pickers.
 * Export zips storageDir/TouchMacroPro into a temporary file in the app's external files directory
 * and copies it into the chosen document. Import copies the chosen zip to storageDir/temp.zip,
 * asks for confirmation, then unzips it into storageDir. Both result launchers are registered in
 * the constructor, and a RESULT_OK result passes its Uri to the matching export or import method.
 */
package com.welrovio.touchmacro.pro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welrovio.touchmacro.BackupFileManagerActivity;

import app.autostart.AppSettings;
import app.dialog.ZipBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackupAndRestoreActivity extends AppCompatActivity {
    ActivityResultLauncher exportLauncher;
    ActivityResultLauncher importLauncher;

    /**
     * Launchers must be registered before the activity reaches the started state, which
     * registering in the constructor ensures.
     */
    public BackupAndRestoreActivity() {
        super();
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onExportResult(result));

        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onImportResult(result));
    }

    /**
     * Unzips the copied file into storageDir and deletes it only on success, so after a failure
     * the temp file stays. An error whose text contains "No backup folder" gets a non-cancelable
     * notice; any other error is only printed.
     */
    private void performRestore(ZipBackup zipBackup, String path, DialogInterface dialogInterf, int i) {
        try {
            ZipBackup.unzip(new File(path), new File(AppSettings.storageDir));
            Toast.makeText(this, R.string.backup_success, Toast.LENGTH_LONG).show();
            new File(path).delete();
        } catch (Exception e) {
            if (e.toString().contains("No backup folder")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(R.string.backup_file_not_found);
                builder.setPositiveButton(R.string.confirm, null);
                builder.create().show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Forwards the Uri of the document chosen for the backup; any other result code is ignored.
     */
    private void onExportResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Uri uri = result.getData().getData();
            exportBackupTo(uri);
        }
    }

    private void onImportResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Uri uri = result.getData().getData();
            importBackupFrom(uri);
        }
    }

    private void openBackupFiles(View vw) {
        startActivity(new Intent(this, BackupFileManagerActivity.class));
    }

    /**
     * Limits the picker to openable documents of the zip MIME type; the result arrives in
     * onImportResult.
     */
    private void pickRestoreFile(View vw) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        importLauncher.launch(intent);
    }

    /**
     * Zips the TouchMacroPro folder to a temp file, then copies it into the chosen document. If
     * the folder is missing, nothing is written to the Uri. A failure is shown as an error. The
     * temp file is deleted in every case.
     */
    void exportBackupTo(Uri uri) {
        String tmpFile = getExternalFilesDir(null).getAbsolutePath() + "/backup_tmp.zip";
        File backupFolder = new File(AppSettings.storageDir + "/TouchMacroPro");
        ZipBackup zipBackup = new ZipBackup();
        if (backupFolder.exists()) {
            try {
                zipBackup.zipDirectory(backupFolder.getAbsolutePath(), tmpFile);
                // After the copy, the resources close in reverse order: the input file first and
                // the descriptor last, before the temp file is deleted below.
                try (ParcelFileDescriptor pfd = this.getContentResolver().
                        openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                     InputStream inputStream = new FileInputStream(tmpFile)) {
                    // One variable holds the buffer size first and then each read count, and read
                    // returns -1 at end of stream. Example: a 2500-byte zip is written as 1024,
                    // 1024 and 452 bytes.
                    int bufferReadLength = 1024;
                    byte[] buffer = new byte[bufferReadLength];

                    while (true) {
                        bufferReadLength = inputStream.read(buffer);
                        if (bufferReadLength == -1)
                            break;
                        fileOutputStream.write(buffer, 0, bufferReadLength);
                    }
                    fileOutputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            }

        }
        new File(tmpFile).delete();
    }

    /**
     * Copies the picked document to storageDir/temp.zip before asking for confirmation. A copy
     * failure is shown as an error, and no restore is offered.
     */
    void importBackupFrom(Uri uri) {
        ZipBackup zipBackup = new ZipBackup();
        String backupTempFile = AppSettings.storageDir + "/temp.zip";
        // Only IOException is caught, which includes a Uri that cannot be opened. The method then
        // returns before the dialog and leaves any partly written temp.zip in place.
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream fileOutputStream = new FileOutputStream(backupTempFile)) {
            int bufferReadLength = 1024;
            byte[] buffer = new byte[bufferReadLength];
            while (true) {
                bufferReadLength = inputStream.read(buffer);
                if (bufferReadLength == -1)
                    break;
                fileOutputStream.write(buffer, 0, bufferReadLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Touching outside the dialog cannot dismiss it. Cancel leaves temp.zip on disk, and only
        // the restore button unzips it.
        builder.setCancelable(false);
        builder.setTitle(R.string.backup_restore_confirm_title);
        builder.setMessage(R.string.backup_restore_confirm_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.backup_restore_button,
                (di, i1) -> performRestore(zipBackup, backupTempFile, di, i1)
        );
        Dialog restoreDialog = builder.create();
        restoreDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_and_restore);
        setTitle(R.string.pref_heading_backup_restore);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnOpenBackupFiles).setOnClickListener((view) -> this.openBackupFiles(view));
        // This button starts the zip picker for a restore.
        findViewById(R.id.btnBackupAndRestoreHelp).setOnClickListener((view) -> this.pickRestoreFile(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow uses the standard back handling.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
