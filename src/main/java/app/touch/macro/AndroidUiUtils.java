/*
 * Collects static Android helpers plus the MacroEvent enum. One helper asks the activity manager
 * whether a given service class runs in the foreground. Another shows an AlertDialog.Builder's
 * dialog 280 dp wide, as a window that stays above other apps. The enum pairs each event constant
 * with the string it is matched against. The helpers keep no state, and each call works only on
 * the arguments it is given.
 */
package app.touch.macro;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

public abstract class AndroidUiUtils {
    /**
     * 서비스가 foreground의 상태인지를 인식해야하는 경우가 있을때 사용한다.
     */

    public static boolean isServiceForeground(Context con, Class<?> cls) {
        ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by fully qualified class name, and one counts only when the system
        // also flags it foreground; since Android 8.0 this list holds only the caller's own
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alertdialog의 크기를 키워서 보여줘야 하는 경우에 따로 이 함수를 사용한다.
     */
    public static void showDialogAtWidth(Context context, AlertDialog.Builder builder) {

        Dialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Starts from the dialog's current attributes so that only width and height change.
        layoutParams.copyFrom(window.getAttributes());

        // Width is in dp and applyDimension turns it into pixels, e.g. 280 dp at density 3.0 gives
        // 840 px; the height wraps the content.
        float width = 280;

        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        // 다이얼로그 항상 상위 유지
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        alertDialog.show();
    }

    public enum MacroEvent {
        KEY_IINPUT("keyinput"),
        PRESS_LONG("press_long"),

        NETWORK_LOCATION_START("location_network_start"),
        DELAY_TIMER_EXPIRED(".delaytimer"),
        GPS_LOCATION_START("location_gps_start"),
        LOCATION_SEARCH_TIMER_EXPIRED("location_timer_expired"),

        LOCAL_SERVER_START("server_start"),
        LOCAL_SERVER_TERMINATE("server_end"),

        SCREEN_ON("screen_on"),
        SCREEN_OFF("screen_off"),
        SERVICE_CREATE("com.sample.service_create"),
        SERVICE_START("com.sample.service_start"),
        SERVICE_STOP("com.sample.service_stop"),
        SERVICE_STOP_FOR_ALARM("com.sample.service_stop.alarm"),
        SERVICE_MACRO_STOP("com.sample.service.macro.stop"),

        RECORD_TOUCH_EVENT("touch_event"),//레코딩 터치
        PLAY_START("play_start"),
        PLAY_STATUS_ALARM("play_status_alarm"),
        PLAYEND_CONFIRM("playend_confirm"),
        RECORD_STATUS_ALARM("record_status_alarm"),
        RECORD_START("record_start"),

        ALARM_START("com.sample.alarm_start"),
        ALARM_STOP("com.sample.alarm_stop"),
        ALARM_FIRE("com.sample.alarm_fire"),
        ALARM_SETUP("com.sample.alarm_setup"),
        OVERLAY_CONTROLLER_VISIBLE("com.sample.touchmacro.service.controller.visible");


        private String value;

        MacroEvent(String str) {
            this.value = str;
        }

        /**
         * Exact, case-sensitive comparison; every value string is distinct, so at most one
         * constant matches a given message.
         */
        public boolean matches(String msg) {
            return msg.equals(this.value);
        }

        public String getValue() {
            return value;
        }
    }

}
