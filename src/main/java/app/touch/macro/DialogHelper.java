/*
 * Shows a notice that can't be dismissed the first time any activity calls checkAndShow, and after
 * the user accepts it every later call returns at once.
 */
package app.touch.macro;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.welrovio.touchmacro.pro.R;

/**
 * The notice shown once, at the first start: what the app does with the accessibility service and
 * the screen capture. Accepting it is remembered in the default preferences.
 */
public abstract class DialogHelper {
    static final String KEY_NOTICE_SHOWN = "first_start_notice_shown";

    public static void checkAndShow(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as false, so a fresh install shows the notice; only the OK button
        // ever writes true.
        if (prefs.getBoolean(KEY_NOTICE_SHOWN, false)) {
            return;
        }
        // Because the dialog can't be cancelled, OK is the only way to close it, so the notice
        // keeps coming back at each start until it is accepted.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.first_start_notice_title)
                .setMessage(R.string.first_start_notice_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        prefs.edit().putBoolean(KEY_NOTICE_SHOWN, true).apply())
                .show();
    }
}
