/*
 * Keeps app-wide settings in static fields that any code reads and writes directly. loadSettings
 * fills them from the first row of MyInfoDatabase, the default SharedPreferences and
 * PlayStatusStore. saveSettings writes back the table columns, the pixel sizes and a few
 * preference keys. The coordinate helpers read the raw and pixel sizes, so they give meaningful
 * results only after loadSettings has found a row. scaleCoords maps raw coordinates to pixel
 * coordinates, rotateCoords turns pixel coordinates by a rotation value, and rotateAndScaleCoords
 * undoes both. Nothing here synchronizes access to the fields.
 */
package app.autostart;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * Settings held as static fields. The initial values stay in effect until loadSettings finds a
 * stored row.
 */
public abstract class AppSettings {
    /**
     * These initial values are what the app runs with until loadSettings reads a row. imageSize
     * and imageSearchPeriod are later parsed from string preferences.
     */
    public static boolean macroDebug = false;
    public static boolean macroAlarm = false;
    public static int imageSearchPeriod = 1000;
    public static boolean controlPanelSimpleView = false;
    public static boolean controlPanelSimplePlayView = false;
    public static boolean showRecordInstructionAccessibility = true;
    public static boolean showRecordInstructionAdb = true;
    public static boolean keepScreenOn = false;
    public static boolean persistentScreenRecording = false;
    /**
     * Null until loadSettings runs and the app's external files folder exists.
     */
    public static String storageDir;
    public static String macroName = "";
    public static int logFlags = 0;
    public static boolean agreement = false;
    public static int playMode = 1;
    public static int autoPlayPeriod = 120;
    public static int playCount = 3;
    public static int playArena = 0;
    public static int winWidth = 480;
    public static int winHeight = 800;
    /**
     * These stay -1 until loadSettings reads a stored row, and they are used as divisors below.
     */
    public static int rawWidth = -1;
    public static int rawHeight = -1;
    public static int pixelHeight = -1;
    public static int pixelWidth = -1;
    public static boolean restartWhenCharged = false;
    public static boolean convertPortrait = false;
    public static boolean hwLandscape = false;
    public static int overlayTransparency = 30;
    public static boolean overlayHide = false;
    public static int delaySeconds = 3;
    public static int imageSize = 80;
    public static boolean adbReady = false;
    /**
     * Stays 0 unless loadSettings or MainFragment sets it. MainFragment uses 1, 2 and 3, and
     * scaleCoords skips scaling for 4.
     */
    public static int touchPermission = 0;
    /**
     * The rotate helpers take their rotation as a parameter, which shadows this field, so they
     * never read it.
     */
    public static int rotation = 1;
    public static boolean replayStopWithVolumeKey = false;
    public static boolean replayStartWithVolumeKey = false;
    public static boolean randomConfigOnOff = false;
    public static boolean macroShowTaps = true;

    /**
     * Scales x1,y1,x2,y2 in place from raw to pixel size and returns the same array. Indices 0 and
     * 2 are x, and 1 and 3 are y. Each value is multiplied before it is divided, so precision
     * survives integer division. Example: raw 1080 to pixel 720 maps x 540 to 540*720/1080 = 360.
     * When touchPermission is 4 the array is returned unchanged.
     */
    public static int[] scaleCoords(int[] coords) {
        // scale to normal window size
        if (touchPermission == 4) return coords;
        // Example for y: raw height 1920 to pixel height 1280 maps 960 to 960*1280/1920 = 640. The
        // product fits in an int for screen-sized values.
        coords[0] = coords[0] * pixelWidth / rawWidth;
        coords[1] = coords[1] * pixelHeight / rawHeight;
        coords[2] = coords[2] * pixelWidth / rawWidth;
        coords[3] = coords[3] * pixelHeight / rawHeight;
        return coords;
    }

    /**
     * Rotation 3 maps (x,y) to (y, pixelHeight-x). Rotation 1 maps (x,y) to (pixelWidth-y, x). Any
     * other value skips rotation and only scales. This undoes rotateCoords for the same rotation
     * value. Example for rotation 1 with pixelWidth 720: rotateCoords turns (100,200) into
     * (200,620), and this turns it back into (100,200).
     */
    public static int[] rotateAndScaleCoords(int[] coords, int rotation) {
        // rotate
        if (rotation == 3) {
            // Both x values are computed first, because coords[0] and coords[2] are overwritten
            // before they would be read.
            int x1 = pixelHeight - coords[0];
            int x2 = pixelHeight - coords[2];
            coords[0] = coords[1];
            coords[1] = x1;
            coords[2] = coords[3];
            coords[3] = x2;
        } else if (rotation == 1) {
            // For the same reason, the original x values are kept before indices 0 and 2 change.
            int x1 = coords[0];
            int x2 = coords[2];
            coords[0] = pixelWidth - coords[1];
            coords[1] = x1;
            coords[2] = pixelWidth - coords[3];
            coords[3] = x2;
        }
        // scale back to raw size
        coords[0] = coords[0] * rawWidth / pixelWidth;
        coords[1] = coords[1] * rawHeight / pixelHeight;
        coords[2] = coords[2] * rawWidth / pixelWidth;
        coords[3] = coords[3] * rawHeight / pixelHeight;
        return coords;
    }

    /**
     * Mutates and returns the same array. Rotation 1 maps (x,y) to (y, pixelWidth-x). Rotation 3
     * maps (x,y) to (pixelHeight-y, x). Other values leave the array unchanged.
     */
    public static int[] rotateCoords(int[] coords, int rotation) {
        // Example for rotation 3 with pixelHeight 1280: (100,200) becomes (1080,100), and
        // rotateAndScaleCoords with rotation 3 turns it back into (100,200) before scaling.
        if (rotation == 1) {
            // swap and flip x coordinate
            int x1 = pixelWidth - coords[0];
            int x2 = pixelWidth - coords[2];
            coords[0] = coords[1];
            coords[1] = x1;
            coords[2] = coords[3];
            coords[3] = x2;
        } else if (rotation == 3) {
            // swap and flip y coordinate
            int x1 = coords[0];
            int x2 = coords[2];
            coords[0] = pixelHeight - coords[1];
            coords[1] = x1;
            coords[2] = pixelHeight - coords[3];
            coords[3] = x2;
        }
        return coords;
    }

    /**
     * Returns true only when the table has at least one row, and only the first row is read. With
     * no row, every field except storageDir (set when the external folder exists) keeps its current
     * value. Pixel sizes come from PlayStatusStore, not from the table.
     */
    public static boolean loadSettings(Context context) {
        boolean ret = false;

        // The database is opened on each call, and the cursor is closed before db.close() at the
        // end of the method.
        MyInfoDatabase db = new MyInfoDatabase(context);
        db.open();
        Cursor cur = db.queryAll();

        PlayStatusStore st = new PlayStatusStore(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Without the app's external folder storageDir is kept, and MainActivity asks for storage.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) storageDir = externalDir.getPath();

        // A null cursor is treated like an empty table: only storageDir may change, and false is
        // returned.
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // Cursor indices follow the column list in MyInfoDatabase.queryAll. If that list
                // is reordered, these indices must change with it.
                restartWhenCharged = Boolean.parseBoolean(cur.getString(3));
                playMode = cur.getInt(4);
                autoPlayPeriod = cur.getInt(5);
                // Column 7 is play count and column 6 is play arena, so they are read out of
                // order. Only the indices matter, not the order of these assignments.
                playCount = cur.getInt(7);
                playArena = cur.getInt(6);
                winWidth = cur.getInt(8);
                winHeight = cur.getInt(9);
                // Raw sizes come from the table and pixel sizes come from PlayStatusStore.
                // saveSettings writes them back to the same two places.
                rawWidth = cur.getInt(10);
                rawHeight = cur.getInt(11);
                pixelHeight = st.getPixelHeight();
                pixelWidth = st.getPixelWidth();
                convertPortrait = Boolean.parseBoolean(cur.getString(13));
                // Boolean columns are stored as text. parseBoolean gives true only for "true" in
                // any letter case, so null or any other text reads as false.
                agreement = Boolean.parseBoolean(cur.getString(2));
                // These preference defaults match the field initializers, so a missing key resets
                // the field to its initial value rather than keeping a value changed in memory.
                hwLandscape = prefs.getBoolean("hw_landscape", false);
                overlayTransparency = prefs.getInt("overlay_transparency", 30);
                overlayHide = prefs.getBoolean("overlay_hide", false);
                delaySeconds = st.getDelayBeforeScreenCapture();
                replayStopWithVolumeKey = prefs.getBoolean("replay_stop_with_volume_key", false);
                replayStartWithVolumeKey = prefs.getBoolean("replay_start_with_volume_key", false);
                randomConfigOnOff = prefs.getBoolean("random_config_on_off", false);
                touchPermission = prefs.getInt("touch_permission", 0);
                // An empty string keeps the current value. Any other non-numeric text makes
                // Integer.parseInt throw.
                String val = prefs.getString("pref_image_size_of_record", "80");
                if (!val.isEmpty()) imageSize = Integer.parseInt(val);
                val = prefs.getString("pref_image_search_period_v2", "1000");
                if (!val.isEmpty()) imageSearchPeriod = Integer.parseInt(val);
                macroShowTaps = prefs.getBoolean("macro_show_taps", true);
                macroDebug = prefs.getBoolean("macro_debug", false);
                macroAlarm = prefs.getBoolean("macro_alarm", false);
                keepScreenOn = prefs.getBoolean("key_keep_screen_on", false);
                controlPanelSimpleView = prefs.getBoolean("control_panel_simple_view", false);
                controlPanelSimplePlayView = prefs.getBoolean("control_panel_simple_play_view", false);
                showRecordInstructionAccessibility = prefs.getBoolean("show_record_instruction_accessibility", true);
                showRecordInstructionAdb = prefs.getBoolean("show_record_instruction_adb", true);
                persistentScreenRecording = prefs.getBoolean("persistent_screen_recording", false);
                ret = true;
            }
            // The cursor is closed only when it is not null, while db.close() below runs in every
            // case.
            cur.close();
        }
        db.close();

        return ret;
    }

    /**
     * Updates the first row if one exists, otherwise inserts a row named "my-info" and updates
     * that. Column names must match the schema spelling exactly, including "play_arenna" and
     * "convert_portrate".
     */
    public static void saveSettings(Context context) {
        MyInfoDatabase db = new MyInfoDatabase(context);
        db.open();
        int rec_id;

        Cursor cur = db.queryAll();
        // The cursor moves to the first row before the count is checked. On an empty table
        // moveToFirst just returns false.
        cur.moveToFirst();
        PlayStatusStore st = new PlayStatusStore(context);

        // Both branches leave rec_id naming the row that the update calls below write to.
        if (cur.getCount() > 0) {
            rec_id = cur.getInt(0);
        } else {
            // The new row id comes back as a long and is narrowed to int for the update calls.
            rec_id = (int)db.insertName("my-info");
        }

        // Booleans are written as "true" or "false" text, the form loadSettings reads back with
        // parseBoolean.
        db.updateString(rec_id, "restart_when_charged", Boolean.toString(restartWhenCharged));
        db.updateInt(rec_id, "play_mode", playMode);
        db.updateInt(rec_id, "auto_play_period", autoPlayPeriod);
        db.updateInt(rec_id, "play_arenna", playArena);
        db.updateInt(rec_id, "play_count", playCount);
        db.updateString(rec_id, "agreement", Boolean.toString(agreement));
        db.updateInt(rec_id, "win_width", winWidth);
        db.updateInt(rec_id, "win_height", winHeight);
        db.updateInt(rec_id, "raw_width", rawWidth);
        db.updateInt(rec_id, "raw_height", rawHeight);
        // Pixel sizes go to PlayStatusStore, which is where loadSettings reads them.
        st.setPixelHeight(pixelHeight);
        st.setPixelWidth(pixelWidth);
        db.updateString(rec_id, "convert_portrate", Boolean.toString(convertPortrait));

        // Only these five preference keys are written here. The other preference-backed fields
        // read in loadSettings are not saved by this method.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("hw_landscape", hwLandscape);
        edit.putInt("touch_permission", touchPermission);
        edit.putBoolean("show_record_instruction_accessibility", showRecordInstructionAccessibility);
        edit.putBoolean("show_record_instruction_adb", showRecordInstructionAdb);
        edit.putBoolean("persistent_screen_recording", persistentScreenRecording);
        // apply() writes to disk asynchronously, but the in-memory preferences update before it
        // returns.
        edit.apply();

        cur.close();
        db.close();
    }
}
