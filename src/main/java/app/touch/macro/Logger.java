/*
 * Sends every log call to logcat and to the shared static logStream, each gated by its own bit of
 * AppSettings.logFlags. Each public log* method checks the logcat bit itself. It then passes the
 * same tag and message through a write* wrapper that adds only a one-letter level, and writeLog
 * checks the file bit. File lines appear only after some other code has set logStream, and every
 * caller writes to that same stream.
 */
package app.touch.macro;

import android.util.Log;

import app.autostart.AppSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Flag bit 2 enables logcat output, bit 1 enables writing to the log file.
public abstract class Logger {
    /**
     * The one-letter string becomes the level column of the file line.
     */
    static void writeError(String tag, String str) throws IOException {
        writeLog("e", tag, str);
    }

    static void writeDebug(String tag, String str) throws IOException {
        writeLog("d", tag, str);
    }

    static void writeWarn(String tag, String str) throws IOException {
        writeLog("w", tag, str);
    }

    static void writeInfo(String tag, String str) throws IOException {
        writeLog("i", tag, str);
    }

    static void writeVerbose(String tag, String str) throws IOException {
        writeLog("v", tag, str);
    }

    public static void logError(String TAG, String message) {
        // For example, logFlags 3 gives 3 & 2 = 2, so this call goes to logcat, and 3 & 1 = 1 also
        // allows the file line; logFlags 1 gives 0 here and 1 in writeLog, so only the file line
        // is written.
        if ((AppSettings.logFlags & 2) > 0)
            Log.e("TouchMacro-" + TAG, message);
        try {
            writeError(TAG, message);
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }

    //예외 출력까지 만든 함수
    public static void logErrorWithException(String TAG, String message, Exception exception) {
        if ((AppSettings.logFlags & 2) > 0)
            Log.e("TouchMacro-" + TAG, message + exception.toString());
        try {
            writeError(TAG, message + exception.toString());
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }


    /**
     * Frame 3 is picked by fixed position, so wrapping or moving this call changes which method
     * name comes back.
     */
    public static String getCallerMethodName() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Each call to getStackTrace builds the whole current stack, so every use of this method
        // costs a full stack walk.
        return ste[3].getMethodName();
    }

    public static void logDebug(String TAG, String message) {
        if ((AppSettings.logFlags & 2) > 0)
            Log.d("TouchMacro-" + TAG, message);
        try {
            writeDebug(TAG, message);
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }

    public static void logVerbose(String TAG, String message) {
        if ((AppSettings.logFlags & 2) > 0)
            Log.v("TouchMacro-" + TAG, message);
        try {
            writeVerbose(TAG, message);
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }

    public static void logWarn(String TAG, String message) {
        if ((AppSettings.logFlags & 2) > 0)
            Log.w("TouchMacro-" + TAG, message);
        try {
            writeWarn(TAG, message);
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }

    public static void logInfo(String TAG, String message) {
        if ((AppSettings.logFlags & 2) > 0)
            Log.i("TouchMacro-" + TAG, message);
        try {
            writeInfo(TAG, message);
        } catch (IOException e) { //로그 쓰기 시도
            e.printStackTrace();
        }
    }

    /**
     * While null, file entries are dropped even with flag bit 1 set.
     */
    static FileOutputStream logStream;

    /**
     * A file line holds the date, level, tag and message, separated by four spaces and ended by
     * CRLF, encoded in the platform default charset. Write failures are printed here and never
     * reach the log* methods, so their catch blocks never see them.
     */
    static void writeLog(String prop, String tag, String str) {
        // The file bit is tested here rather than in the log* methods. For example, logFlags 2
        // sends a message to logcat and then returns from this method without writing a file line.
        if ((AppSettings.logFlags & 1) > 0) {
            // A new formatter is made for each line because SimpleDateFormat is not thread-safe,
            // and callers on different threads reach this method. The numeric pattern gives a
            // 19-character, 24-hour stamp.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
            Date date = new Date();
            String strCurDate = dateFormat.format(date);
            if (logStream == null) {
                return;
            }
            try {
                logStream.write(strCurDate.getBytes()); //date
                logStream.write("    ".getBytes());
                logStream.write(prop.getBytes());
                logStream.write("    ".getBytes());
                logStream.write(tag.getBytes());//tag
                logStream.write("    ".getBytes());
                logStream.write(str.getBytes());
                logStream.write("\r\n".getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
