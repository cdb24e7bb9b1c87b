package com.welrovio.touchmacro.pro;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.welrovio.touchmacro.ServiceJNI;
import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.adapter.DialogActivity;

import app.autostart.AppSettings;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.autostart.SystemPropertyReader;

import app.base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import app.macro.MainFragment;
import app.macro.SecondaryFragment;

import app.dialog.ScreenCaptureManager;

import app.touch.macro.BitmapUtils;
import app.touch.macro.DialogHelper;
import app.touch.macro.FileUtils;
import app.touch.macro.Logger;
import app.touch.macro.MiuiDetector;
import app.touch.macro.NotificationChannels;
import app.touch.macro.RootShell;
import app.touch.macro.AndroidUiUtils;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    final int requestCode = 1001;
    private boolean resumed;
    Context context;
    public final Handler handler;
    public boolean hasPendingSetup = false;
    NavigationView navigationView;
    PlayStatusStore config = new PlayStatusStore(MainActivity.this);
    private app.acquire.AcqFragment acqFragment;

    ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData(); // 你可以從 data 取得返回資料
                    }
                }
            }
    );

    private boolean hasOverlayPermission(){
        if(!Settings.canDrawOverlays(this)){
            return false;
        }
        return true;
    }
    /**
     * This sends the same exit signal as the broadcast path: request code 101 and RESULT_OK with
     * the EXIT action. It only does anything when MainFragment is the current fragment.
     */
    private void notifyServiceExit(){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        Intent i = new Intent(this, MainActivity.class);
        i.setAction("com.touchmacro.service.EXIT");
        if(fragment instanceof MainFragment){
            ((MainFragment)fragment).handleServiceExit(101, RESULT_OK, i);
        }
    }

    private void openOverlaySettings(DialogInterface dlg, int which){
        if (MiuiDetector.isMiui()) {
            // 小米機型：打開 MIUI 權限管理頁面
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                // 部分 MIUI 機型上面不一定能 startActivity 成功，fallback：
                Intent fallback = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlayPermissionLauncher.launch(fallback);
            }
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            overlayPermissionLauncher.launch(intent);
        }
    }

    private void requestNotificationPermission(DialogInterface dlg, int which){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                113);
    }
    protected void showOverlayPermissionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(R.string.msg_overlay_permission);
        alert.setPositiveButton(R.string.ok, this::openOverlaySettings);
        AlertDialog dlg = alert.create();
        dlg.show();
    }
    protected void showNotificationPermissionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(R.string.acq_notify_permission);
        alert.setPositiveButton(R.string.ok, this::requestNotificationPermission);
        AlertDialog dlg = alert.create();
        dlg.show();
    }
    protected void requestStoragePermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},112);
    }
    public void navigateToMenuItem(int itemId) {
        // 同步 NavigationView 的選取狀態
        navigationView.setCheckedItem(itemId);

        if (itemId == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.nav_shed) {
            // The scheduling screen opens only when at least one saved macro exists.
            if(MacroFiles.countSavedMacros() > 0) {
                startActivity(new Intent(this, AlarmSettingActivity.class));
            }else{
                Toast.makeText(this,R.string.msg_file_not_found, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.nav_setup) {
            showHomeFragment();
        } else if (itemId == R.id.nav_secondary) {
            showSecondaryPage();
        } else if (itemId == R.id.nav_stop) {
            stopMacroServices();
        } else if (itemId == R.id.nav_Subscription) {
            String url = "http://play.google.com/store/account/subscriptions";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if (itemId == R.id.nav_backup_and_restore) {
            startActivity(new Intent(MainActivity.this, BackupAndRestoreActivity.class));
        }else if (itemId == R.id.nav_about) {
            Intent intent = new Intent(this, AboutApp.class);
            aboutLauncher.launch(intent);
        }
    }

    private static void ignoreResult(ActivityResult result){
    }
    ActivityResultLauncher<Intent> aboutLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                ignoreResult(result);
            }
    );
    BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        private void dispatchToFragment(Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).handleServiceExit(101, Activity.RESULT_OK, intent);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("TouchMacro","BroadcastReceiver:" + intent.getAction());
            // Any action not handled by these two branches goes to the fragment after 250 ms, with
            // request code 101 and RESULT_OK.
            if(Objects.equals(intent.getAction(), "com.welrovio.touchmacro.BROAD_CAST_MEDIA_PROJECTION")){

                // A stop on the media projection broadcast goes to MainFragment with request code
                // 100 and RESULT_FIRST_USER, which keeps it apart from the service-exit path that
                // uses 101 and RESULT_OK.
                if(intent.getBooleanExtra("stop", false)){
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if(fragment instanceof  MainFragment){
                        ((MainFragment) fragment).handleServiceExit(100, Activity.RESULT_FIRST_USER, intent);
                    }
                }

            }else if(Objects.equals(intent.getAction(), "com.welrovio.touchmacro.dialog.show1")){

                int result = intent.getIntExtra("result", 0);
                // Only codes whose low nibble is 2 or whose second nibble is 2 open the dialog.
                // For example, 0x12 and 0x21 pass and 0x11 does not. The whole value is shown in
                // hex and stored, not just the nibble that matched.
                if((result & 0xf) == 2 || (result & 0xf0) == 0x20) {
                    Intent it = new Intent(context, DialogActivity.class);
                    it.putExtra("dialog_title", intent.getStringExtra("dialog_title"));
                    it.putExtra("dialog_message", intent.getStringExtra("dialog_message") + "\n\nError Code: 0x" + Integer.toHexString(result));
                    dialogLauncher.launch(it);

                    //save error code
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app.x.dialog_show", result).apply();
                }

            } else {
                // update the fragment after a short delay
                handler.postDelayed(() -> dispatchToFragment(intent), 250);
            }
        }
    };
    ActivityResultLauncher<Intent> dialogLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                handleExitResult(result);
            }
    );
    private void handleExitResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            // Exit happens only on RESULT_OK with button_clicked set to "positive". Any other
            // result leaves the app running.
            if (data != null && "positive".equals(data.getStringExtra("button_clicked"))) {
                // positive button: exit the app
                finishAffinity();
                System.runFinalization();
                System.exit(0);
            }
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so posted runnables run on the UI thread.
     */
    public MainActivity(){
        handler = new Handler();
    }
    /**
     * This checks the setup item and opens the drawer. The view argument is not used.
     */
    private void selectHomeAndCloseDrawer(DrawerLayout drawerLayout, View v){
        navigationView.setCheckedItem(R.id.nav_setup);
        drawerLayout.openDrawer(navigationView);
    }
    private void onDrawerItemSelected(MenuItem item){
        navigateToMenuItem(item.getItemId());
    }
    private void prepareFiles() {

        File externalDirectory = getExternalFilesDir(null);
        // Without the app's external folder checkPermissions asks for storage instead.
        if (externalDirectory == null) return;

        String oldDirPath = Environment.getExternalStorageDirectory() + "/TouchMacroPro";
        String baseDir = externalDirectory.getPath();
        File oldDirectory = new File(oldDirPath);
        File newDirectory = new File(baseDir + "/TouchMacroPro");
        // The old folder is moved only when the new one is absent, so existing data is never
        // overwritten. The backup screen opens only when the rename succeeds.
        if(oldDirectory.exists() && !newDirectory.exists()){
            if(oldDirectory.renameTo(newDirectory)) {
                startActivity(new Intent(MainActivity.this, BackupAndRestoreActivity.class));
            }
        }

        // The tools folder is deleted on every call.
        FileUtils.deleteRecursive(externalDirectory + "/TouchMacroPro/tools");

        // Creating image with mkdirs also creates the TouchMacroPro parent, which createNewFile
        // below needs.
        File imageDir = new File(externalDirectory + "/TouchMacroPro/image");
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        if(config.getMacroFile() == null || config.getMacroFile().length() <= 0) {
            File path = new File(baseDir + "/TouchMacroPro/");
            File file = new File(path.getPath(), "sample.tmc");
            try {
                // createNewFile returns false when sample.tmc already exists, so the macro file
                // setting stays empty in that case.
                if (file.createNewFile()) {
                    config.setMacroFile(file.getName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void initScreenMetrics() {
        WindowManager wm = getWindowManager();
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        AppSettings.winWidth = dm.widthPixels;
        AppSettings.winHeight = dm.heightPixels;
        int rotation = wm.getDefaultDisplay().getRotation();
        Logger.logInfo("MainActivity", "win x = " + AppSettings.winWidth + " y=" + AppSettings.winHeight);
        defaultDisplay.getMetrics(new DisplayMetrics());

        Point realSize = new Point();
        // The real size covers the full display, while winWidth and winHeight above come from the
        // window metrics.
        defaultDisplay.getRealSize(realSize);
        AppSettings.pixelWidth = realSize.x;
        AppSettings.pixelHeight = realSize.y;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The device counts as landscape when the real size is wide at rotation 0 or 180, or tall
        // at 90 or 270. For example, at rotation 0 with 2400x1080 the flag becomes true. This code
        // only ever sets the flag to true, so a true value loaded from settings stays true.
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
            if(AppSettings.pixelHeight < AppSettings.pixelWidth){
                AppSettings.hwLandscape = true;
            }
        }else {
            if(AppSettings.pixelHeight > AppSettings.pixelWidth){
                AppSettings.hwLandscape = true;
            }
        }
        //if in landscape, we need to reverse the values.
        if(AppSettings.hwLandscape){
            if(AppSettings.pixelHeight > AppSettings.pixelWidth){
                int temp = AppSettings.pixelWidth;
                AppSettings.pixelWidth = AppSettings.pixelHeight;
                AppSettings.pixelHeight = temp;
            }
        }else{
            if(AppSettings.pixelHeight < AppSettings.pixelWidth){
                int temp = AppSettings.pixelHeight;
                AppSettings.pixelHeight = AppSettings.pixelWidth;
                AppSettings.pixelWidth = temp;
            }
        }
        BitmapUtils util = new BitmapUtils();
        // the density's size only until the user chooses one in the settings
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("pref_image_size_of_record"))
            AppSettings.imageSize = util.scaleByDensity(40, this);
        AppSettings.saveSettings(this);
        Logger.logInfo("MainActivity", "full x = " + AppSettings.pixelWidth + " y=" + AppSettings.pixelHeight);
    }
    public boolean checkPermissions() {
        // Checks run in the order storage, notifications, overlay, and stop at the first one
        // missing. onRequestPermissionsResult then moves on to the overlay check, so after the
        // storage result the notification check is skipped.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return false;
            }
        }else{
            // On Q and later, storage permission is requested only when the app-specific external
            // directory is unavailable.
            if (getExternalFilesDir(null) == null) {
                requestStoragePermission();
                return false;
            }
        }

        // Greater than 32 means API 33 and up, where POST_NOTIFICATIONS is a runtime permission.
        if (Build.VERSION.SDK_INT > 32) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                showNotificationPermissionDialog();
                return false;
            }
        }

        //request OVERLAY permission
        if (!Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
            return false;
        }

        return true;
    }
    boolean isAssetVersionSame(String path){
        boolean isSame = false;
        File versionFile = new File(path, "version");
        // When the version file is missing, copying always runs, which covers first launch.
        if(!versionFile.exists()){
            return false;
        }
        AssetManager assetManager = getAssets();
        try {
            InputStream inputStream = assetManager.open("version");
            InputStream inputStream2 = new FileInputStream(versionFile);
            String str1 = FileUtils.readStream(inputStream);
            String str2 = FileUtils.readStream(inputStream2);
            // The stored version counts as current when the asset text ends with it, not only when
            // the two are equal. Any read failure returns false, so the files are copied again.
            isSame = str1.endsWith(str2);
            Logger.logDebug("TouchMacro", "Assets version in " + path + ":" + str1 + "," + str2 + " isSame=" + isSame);

            inputStream.close();
            inputStream2.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return isSame;
    }
    public void copyNativeBinaries() {

        File filesDir = getFilesDir();
        File path = new File(filesDir + "/tmc");
        if (!path.exists()) {
            path.mkdirs();
        }

        String absolutePath = path.getAbsolutePath();

        try {
            String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
            // libreplay_exec.so is copied to tmc/input2 on every call, before the version check,
            // so it is refreshed even when the asset version matches.
            InputStream in = new FileInputStream(nativeLibraryDir + "/libreplay_exec.so");
            OutputStream out = new FileOutputStream(absolutePath + "/input2");

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("TouchMacroPro", "Error. Failed to copy asset file:" + e.toString());
        }

        // The version file read here sits in tmc, which is separate from the one in the files dir
        // checked in onCreate. Each directory tracks its own copy.
        if(isAssetVersionSame(path.getPath())){
            return;
        }

        // "version" comes last, so the marker is written after input and input.jar. The two arrays
        // must stay the same length and in the same order.
        copyAssets(new String[]{"input","input.jar","version"},new String[]{absolutePath + "/input",absolutePath + "/input.jar",absolutePath + "/version"});

    }
    public void copyAssets(String[]assetName,String[]fileName) {

        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Logger.logErrorWithException("MainActivity","Failed to get asset file list.",e);
        }
        // When the asset list cannot be read, nothing is copied. A failed entry is logged and ends
        // the loop, so the version marker, which comes last, is written only after every file
        // before it was copied, and the next start copies them again.
        if(files!=null) for(int i=0;i<assetName.length;i++) {
            try {
                try (InputStream in = assetManager.open(assetName[i]);
                     OutputStream out = new FileOutputStream(fileName[i])) {

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }

            } catch (IOException e) {
                Logger.logErrorWithException("tag", "Failed to copy asset file: " + assetName[i], e);
                break;
            } finally {
                // This runs even after a failed copy, so it may touch a partial file or one that
                // does not exist.
                File file = new File(fileName[i]);
                file.setReadable(true);
                file.setWritable(true);
                file.setExecutable(true);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.loadSettings(this);

        Logger.logInfo("MainActivity", "onCreate(E)");

        // This is set before the fragments are chosen later in onCreate, so replaceFragment
        // commits the first fragment before onResume has run.
        resumed = true;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initScreenMetrics();

        if(AppSettings.macroDebug){
            File debugDir = new File(MacroFiles.getMacroDir() + "/debug");
            debugDir.mkdir();
        }else{
            FileUtils.deleteRecursive(MacroFiles.getMacroDir() + "/debug");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        toolbar.setNavigationOnClickListener(v -> selectHomeAndCloseDrawer(drawer, v));

        //create folders
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Below Q, files are prepared here only when permission is already granted. Otherwise the
        // result for request 112 prepares them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            prepareFiles();
        } else {
            if (result == PackageManager.PERMISSION_GRANTED) {
                prepareFiles();
            } else {
                requestStoragePermission();
            }
        }
        ApplicationInfo info = getApplicationInfo();
        String nativeLibPath = info.nativeLibraryDir + "/libadb_exec.so";
        ServiceJNI.getInstance().Init(MainActivity.this, this.getFilesDir().getAbsolutePath(), nativeLibPath );

        if(!isAssetVersionSame(getFilesDir().getPath())) {
            copyAssets(new String[]{"detector_emu","version"},
                    new String[]{getFilesDir().getAbsolutePath() + "/detector_emu",
                            getFilesDir().getAbsolutePath() + "/version"});
        }

        if (AppSettings.touchPermission == 3 ) {
            if (RootShell.hasRoot()) {
                hasPendingSetup = true;
            }
        }
        if (AppSettings.touchPermission == 4 ) {
            AppSettings.adbReady = true;
        }
        if (AppSettings.touchPermission == 2 ) {
            //is port 7777 enabled?
            if(SystemPropertyReader.get("service.adb.tcp.port").contains("7777")){
                AppSettings.adbReady = true;
            }
        }
        context = this;

        NotificationChannels notificationChannels;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannels = new NotificationChannels(context);
            notificationChannels.createChannels();
        }
        // The fragment is chosen only on first creation. When the activity is recreated, the
        // fragment manager restores the previous fragment.
        if (savedInstanceState == null) {

            if(AppSettings.touchPermission == 2){
                showHomeFragment();
            } else if (AppSettings.touchPermission == 3 && hasPendingSetup) {
                showHomeFragment();
            } else if (AppSettings.touchPermission == 1) {
                showHomeFragment();
            } else if (AppSettings.touchPermission == 4) {
                showHomeFragment();
            } else if (AppSettings.touchPermission == 0) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    AppSettings.touchPermission = 1;
                }else{
                    AppSettings.touchPermission = 2;
                }
                AppSettings.saveSettings(this);
                showHomeFragment();
            }else{
                showSecondaryPage();
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.touchmacro.service.EXIT");
        intentFilter.addAction("com.touchmacro.alarm.service.EXIT");
        intentFilter.addAction("com.welrovio.touchmacro.dialog.show1");
        intentFilter.addAction("com.welrovio.touchmacro.BROAD_CAST_MEDIA_PROJECTION");
        // NOT_EXPORTED means only broadcasts sent from this app reach the receiver.
        ContextCompat.registerReceiver(this, commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        DialogHelper.checkAndShow(this);

        //save Install source
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        // getInstallerPackageName returns null when the installer is unknown, and null is stored
        // as it is.
        config.setAppMarker(installerPackageName);
        AppSettings.saveSettings(this);

        //check runtime permissions
        checkPermissions();

        //prepare binary files
        copyNativeBinaries();

        // When neither service is running and the JNI flag is false, the stop path runs at launch,
        // and that also shows AcqFragment.
        boolean pendingStop = ServiceJNI.getInstance().getBooleanValue(this, 1);
        if( !MyAccessibilityService.isRunning() && !TouchMacroService.isRunning() && !pendingStop){
            stopMacroServices();
        }
        Logger.logInfo("MainActivity", "onCreate(X)");
    }
    /**
     * TouchMacroService is stopped with stopService. The accessibility service is sent the stop
     * action through startService, so it receives that action as a start command.
     */
    public void stopMacroServices(){
        if(TouchMacroService.isRunning()) {
            Intent service = new Intent(this, TouchMacroService.class);
            service.setAction(AndroidUiUtils.MacroEvent.SERVICE_STOP.getValue());
            stopService(service);
        }
        if(MyAccessibilityService.isRunning()) {
            Intent service = new Intent(this, MyAccessibilityService.class);
            service.setAction(AndroidUiUtils.MacroEvent.SERVICE_STOP.getValue());
            startService(service);
        }
        ScreenCaptureManager.getInstance().stop();

        // The exit notice reaches MainFragment after 250 ms. A navigation tap within that window
        // cancels it.
        handler.postDelayed(() -> this.notifyServiceExit(),250);
        // One AcqFragment instance is kept and shown again on every call.
        if(acqFragment == null)
            acqFragment = new app.acquire.AcqFragment();
        acqFragment.attach(this);
        acqFragment.show(getSupportFragmentManager(), "ACQFrag");
    }
    public void applyRotationOrientation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // When touchPermission is 4, the requested orientation is never changed here or in
        // resetOrientation.
        if (AppSettings.touchPermission == 4) return;
        switch (rotation) {
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // Return to landscape
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // Return to portrait (reverse)
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // Return to landscape (reverse)
                break;
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Return to portrait (normal)
        }
    }
    void replaceFragment(Fragment fragment) {
        // A fragment change is dropped without a trace while the activity is paused, because
        // onPause clears the flag. Callers must not rely on the change happening then.
        if (resumed) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
    public void showSecondaryPage() {
        Fragment fragment_page = new SecondaryFragment();
        setTitle(R.string.app_recent_news);
        replaceFragment(fragment_page);
    }
    public void showHomeFragment() {
        Fragment fragment = new MainFragment();
        Logger.logInfo("MainActivity", "setHomeAsReadyToUse");
        setTitle(R.string.app_name);
        replaceFragment(fragment);
    }

    public void resetOrientation()
    {
        if (AppSettings.touchPermission == 4) return;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // This clears every pending runnable on the handler, including a queued notifyServiceExit
        // or receiver dispatch. With rapid taps, only the last selected item runs.
        handler.removeCallbacksAndMessages(null);
        // The 250 ms delay lets the drawer start closing before the next screen or fragment change
        // begins.
        handler.postDelayed(() -> this.onDrawerItemSelected(item),250);

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // 若側邊選單是開啟的，就關閉它
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // 否則執行原本行為（通常是結束 Activity）
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.show_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate.
        unregisterReceiver(commandReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 112){
            if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
                prepareFiles();
            }
            if(!hasOverlayPermission()){
                showOverlayPermissionDialog();
            }
        } else if (requestCode == 113) {
            if (!hasOverlayPermission()) {
                showOverlayPermissionDialog();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
