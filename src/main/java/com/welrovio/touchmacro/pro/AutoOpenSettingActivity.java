/*
 * Lists the apps that have a launcher entry and lets the user tie one saved macro to each app for
 * automatic start, storing choices through the AutoStartManager singleton. Tapping an app opens a
 * single-choice dialog whose first row is the none label and whose other rows are macro file
 * names. The row last clicked is kept in selectedIndex and applied when OK is pressed. Leaving the
 * screen by back or by the home arrow goes through a prompt about the accessibility service.
 */
package com.welrovio.touchmacro.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.autostart.AutoStartManager;
import app.autostart.MacroFiles;
import app.dialog.ItemListAdapter;
import app.touch.macro.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoOpenSettingActivity extends AppCompatActivity {

    private ItemListAdapter appAdapter;
    private ListView choiceList;
    /**
     * Position in the current dialog's list, where 0 means no macro. It is set only by row clicks,
     * including the click that preselectCurrentChoice fires each time a dialog is shown, so a
     * value from an earlier dialog is replaced before OK can be pressed.
     */
    private int selectedIndex;

    /**
     * Positive action of the back prompt: opens the system accessibility settings, then runs the
     * superclass back handling, which bypasses the override that shows the prompt.
     */
    private void openAccessibilitySettings(DialogInterface di, int i) {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(settingsIntent);

        super.onBackPressed();
    }

    /**
     * Negative action of the back prompt: leaves through the superclass back handling without
     * opening settings.
     */
    private void exitOnCancel(DialogInterface di, int i) {
        super.onBackPressed();
    }

    /**
     * For an ArrayAdapter the row id equals its position, so the id is used directly as the index
     * into macroFiles.
     */
    private void onChoiceSelected(AdapterView<?> adapterView, View view, int i, long l) {
        selectedIndex = (int) l;
    }

    /**
     * Index 0 is the none row, so it deletes the app's entry; any other index stores the app's
     * label, package name and chosen file name. Example: with files [a, b] the list is [none, a,
     * b], and index 2 stores b. The store is saved and the app list is refreshed in both cases.
     */
    private void applySelectedChoice(ItemListAdapter.Item item, ArrayList macroFiles, DialogInterface di, int i) {
        if (selectedIndex == 0) {
            AutoStartManager.getInstance().removeApp(item.key);
        } else {
            AutoStartManager.getInstance().putApp(item.title, item.key, (String) macroFiles.get(selectedIndex));
        }
        AutoStartManager.getInstance().save();
        appAdapter.notifyDataSetChanged();
    }

    /**
     * Clicks the row whose name equals the macro stored for this package, so that row shows as
     * checked and selectedIndex matches it. The first equal name wins. When nothing is stored
     * (null) or the stored name is no longer among the files, row 0 is clicked, so pressing OK at
     * once removes the entry.
     */
    private void preselectCurrentChoice(ItemListAdapter.Item item, ArrayList macroFiles, DialogInterface di) {
        String macroName = AutoStartManager.getInstance().getMacroName(item.key);
        for (int j = 0; j < macroFiles.size(); j++) {
            if (macroName != null && ((String) macroFiles.get(j)).compareTo(macroName) == 0) {
                choiceList.performItemClick(choiceList, j, j);
                return;
            }
        }
        choiceList.performItemClick(choiceList, 0, 0);
    }

    /**
     * A new dialog is built on each tap. The OK and show listeners capture item and macroFiles,
     * while choiceList is a field that is overwritten each time. With no macro files, only a toast
     * is shown.
     */
    private void showPackageChoiceDialog(AdapterView<?> adapterView, View view, int i, long l) {
        ItemListAdapter.Item item = (ItemListAdapter.Item) appAdapter.getItem(i);
        String[] macroList = MacroFiles.listMacroFiles();
        if (macroList == null || macroList.length == 0) {
            Toast.makeText(this, R.string.warn_no_macro_found, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList macroFiles = new ArrayList(Arrays.asList(macroList));
        // Inserting the none label at index 0 moves each file name up by one, which is why
        // applySelectedChoice treats index 0 as removal.
        macroFiles.add(0, getString(R.string.none));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_auto_start);

        ArrayAdapter macroListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, macroFiles);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_listview, null);
        TextView textView = (TextView) layout.findViewById(R.id.tv_hint);
        textView.setText(R.string.select_macro_to_run);

        choiceList = (ListView) layout.findViewById(R.id.macroListView);

        choiceList.setAdapter(macroListAdapter);
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        choiceList.setOnItemClickListener((parent, view1, position, id) -> onChoiceSelected(parent, view1, position, id));

        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok,
                (di, i1) -> applySelectedChoice(item, macroFiles, di, i1));

        Dialog dialog = builder.create();

        dialog.setOnShowListener((dialog1) -> preselectCurrentChoice(item, macroFiles, dialog1));

        dialog.show();
    }

    /**
     * Pressing back never finishes the screen directly; it only shows the accessibility prompt,
     * and either button then leaves through the superclass handler.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setMessage(R.string.dialog_event_error_require_accessibility_service)
                .setPositiveButton(R.string.accessibility_settings,
                        (dialog, which) -> openAccessibilitySettings(dialog, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> exitOnCancel(dialog, which)).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String tag = getLocalClassName();

        setContentView(R.layout.activity_auto_open_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pref_auto_start);

        appAdapter = new ItemListAdapter(this, AutoStartManager.getInstance());
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // One package can own several launcher activities, so a package name may repeat here; the
        // contains check below keeps one row per package.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo ri : resolveInfos) {

            String packageName = ri.activityInfo.packageName;
            PackageInfo pi = null;
            ApplicationInfo ai;
            try {
                pi = getPackageManager().getPackageInfo(packageName, 0);
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                ai = null;
            }
            String title = packageName;
            Drawable appIcon = null;
            if (ai != null) {
                title = getPackageManager().getApplicationLabel(ai).toString();
                appIcon = getPackageManager().getApplicationIcon(ai);
            }

            if (!appAdapter.contains(packageName)) {
                appAdapter.addItem(title, packageName, appIcon);
            }
            // Logs the application flags in binary, or 0 when no package info was obtained.
            Logger.logDebug(tag, "Installed :" + Integer.toBinaryString(pi == null ? 0 : pi.applicationInfo.flags) + ":" + title + ":" + packageName);

        }

        appAdapter.sort();
        final ListView listView = (ListView) findViewById(R.id.appListView);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showPackageChoiceDialog(parent, view, position, id));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow reuses onBackPressed, so it shows the same accessibility prompt.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
