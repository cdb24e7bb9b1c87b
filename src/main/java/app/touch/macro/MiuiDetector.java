/*
 * True only when the system property ro.miui.ui.version.name is neither null nor empty.
 */
package app.touch.macro;

import android.text.TextUtils;

import app.autostart.SystemPropertyReader;

public abstract class MiuiDetector {
    public static boolean isMiui() {
        String miuiVersion = SystemPropertyReader.get("ro.miui.ui.version.name");

        return !TextUtils.isEmpty(miuiVersion);
    }
}
