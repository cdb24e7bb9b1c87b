package app.touch.macro;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import macro.playback.ServiceConfig;

import touchmacro.link.Command;

public abstract class AccessibilityChecker {

    public static boolean isOldVersion;
    public static String deviceInfo;

    /**
     * Checks the state of the app's accessibility connection.
     *
     * @param context context used to read the settings
     * @return 2 or 3 for a usable connection (3 when accessibility is not active), 1 if the accessibility service is enabled, else 0
     */
    public static int checkAccessibility(Context context) {

        // A null context gives 0, the same result as a disabled service, so callers cannot tell
        // the two apart.
        if (context == null) return 0;
        ServiceConfig config = new ServiceConfig(context);

        // This only ever sets the flag to true. A later call that sees a newer protocol does not
        // clear it.
        if (config.getProtoVersion() < Command.MAGIC) {
            isOldVersion = true; //통신 규약이 다를 경우
        }

        deviceInfo = config.getName();
        // A usable config decides the result before any system setting is read, so results 2 and 3
        // do not depend on the accessibility settings below.
        if (config.isUsable()) {

            if (config.isAccessibility()) {
                return 2; // 온전히 사용할 수 있는 상태
            } else {
                return 3; // 연결이 깨진 상태
            }
        }

        // On API 30 and above, a managed profile always yields 0 without reading the secure
        // settings.
        if (Build.VERSION.SDK_INT >= 30 && ((UserManager) context.getSystemService(Context.USER_SERVICE)).isManagedProfile()) {
            return 0;
        }
        int accessibilityEnabled = 0; //접근성이 활성화 되어있는가?

        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
            Logger.logVerbose("accessibility", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Logger.logError("accessibility", "Error finding setting, default accessibility to not found: " + e.getMessage());
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Logger.logVerbose("accessibility", "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();

                    Logger.logVerbose("accessibility", "-------------- > accessabilityService :: " + accessabilityService);
                    // The entry must equal the service's full package/class component name,
                    // ignoring case. Renaming its package or class makes this return 0 even when
                    // the service is on.
                    if (accessabilityService.equalsIgnoreCase("com.welrovio.touchmacro.pro/com.welrovio.touchmacro.pro.MyAccessibilityService")) {
                        return 1; // MyAccessibilityService 가 켜졌다는 것은 권한 있다는 뜻.
                    }
                }
            }
        } else {
            Logger.logVerbose("accessibility", "***ACCESSIBILIY IS DISABLED***");
        }

        return 0;
    }
}
