/*
 * Reads and writes small playback and device settings in three SharedPreferences files.
 * play_status holds the macro file, change counter, pixel size and capture delay; play_suspend
 * holds the key and touch device strings and a service-created flag; app_status holds one marker.
 * Every method locks the same class-wide monitor, so calls from any instance or thread run one at
 * a time. Getters fall back to fixed defaults when a key was never written. Some setters use
 * apply, which updates memory at once and writes to disk later, and others use commit, which
 * writes before returning.
 */
package app.autostart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PlayStatusStore {
    /**
     * The class object serves as the monitor, so separate instances still exclude each other, and
     * so does any synchronized static method of this class.
     */
    private static final Object lock = PlayStatusStore.class;
    /**
     * Used on every call to look up the preference file by name; no SharedPreferences object is
     * kept in a field.
     */
    private Context context;

    public PlayStatusStore(Context context) {
        this.context = context;
    }

    public int getDelayBeforeScreenCapture() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            // Returns 3 when no delay has been stored; no method here writes this key.
            return pref.getInt("delay_before_screen_capture", 3);
        }
    }

    public String getKeyDevice() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            // Reads from play_suspend, not play_status; it returns empty text until setKeyDevice
            // has stored a value.
            return pref.getString("key_device", "");
        }
    }

    public int getMacroChangeCounter() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            return pref.getInt("macro_change_counter", 0);
        }
    }

    public String getMacroFile() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            return pref.getString("macro_file", "");
        }
    }

    public int getPixelHeight() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            // Defaults to 100 when the value was never stored. AppSettings divides by these
            // sizes.
            return pref.getInt("pixel_height", 100);
        }
    }

    public int getPixelWidth() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            // Like the height, this returns 100 until setPixelWidth stores a value.
            return pref.getInt("pixel_width", 100);
        }
    }

    public boolean isServiceCreated() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            return pref.getBoolean("service_create", false);
        }
    }

    public String getTouchDevice() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            return pref.getString("touch_device", "");
        }
    }

    public void incrementMacroChangeCounter() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            // The read and the write both happen under the lock, so two increments through this
            // class cannot read the same value. Starting from a missing key, three calls leave 3.
            int counter = pref.getInt("macro_change_counter", 0);
            Editor edit = pref.edit();
            edit.putInt("macro_change_counter", counter + 1);
            // apply updates the in-memory map at once, so a following getMacroChangeCounter
            // already sees the new value before the disk write finishes.
            edit.apply();
        }
    }

    public int resetMacroChangeCounter() {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            edit.putInt("macro_change_counter", 0);
            // commit writes synchronously, but its boolean result is dropped, and the method
            // returns the literal 0 whether or not the write succeeded.
            edit.commit();
            return 0;
        }
    }

    public void setAppMarker(String marker) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("app_status", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            // Stored under the key aabb in the separate app_status file; no method in this class
            // reads it back.
            edit.putString("aabb", marker);
            edit.commit();
        }
    }

    public void setKeyDevice(String keyDevice) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            edit.putString("key_device", keyDevice);
            // apply, unlike the commit-based setters, returns before the value reaches disk.
            edit.apply();
        }
    }

    public void setMacroFile(String macroFile) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            edit.putString("macro_file", macroFile);
            // commit blocks until the write finishes, so the macro file name is on disk when this
            // method returns.
            edit.commit();
        }
    }

    public void setPixelHeight(int height) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            edit.putInt("pixel_height", height);
            // The stored height replaces the default of 100 for every later getPixelHeight call.
            edit.commit();
        }
    }

    public void setPixelWidth(int width) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_status", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            edit.putInt("pixel_width", width);
            // Committed the same way as the height, so both sizes are on disk once their setters
            // return.
            edit.commit();
        }
    }

    public void setServiceCreated(boolean value) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            // Kept in play_suspend next to the device strings. false is also what isServiceCreated
            // returns before any write.
            edit.putBoolean("service_create", value);
            edit.apply();
        }
    }

    public void setTouchDevice(String touchDevice) {
        synchronized (lock) {
            SharedPreferences pref = context.getSharedPreferences("play_suspend", Context.MODE_PRIVATE);
            Editor edit = pref.edit();
            // Uses the same apply path as setKeyDevice, so getTouchDevice sees the new string at
            // once, even before it reaches disk.
            edit.putString("touch_device", touchDevice);
            edit.apply();
        }
    }
}
