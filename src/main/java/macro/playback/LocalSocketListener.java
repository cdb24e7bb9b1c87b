/*
 * Records touch input on a worker thread: run() finds a touch device, asks the native ServiceJNI
 * layer to start recording, connects to the local socket whose name ends in the number it returns,
 * and passes each matching text line to ServiceJNI.inputMapper. The mapper setup runs in a fixed
 * order before reading starts: mode 1, then mode 2 for each enabled axis, then mode 3 with
 * rotation and screen size. Mode 0 and loggingEvent(0) end it. stopListening(), called from
 * another thread, writes one byte to the socket and clears running, which the read loop checks
 * before each line.
 */
package macro.playback;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.SystemClock;
import android.view.WindowManager;

import app.autostart.AppSettings;
import app.autostart.MacroFiles;
import app.touch.macro.Logger;

import com.welrovio.touchmacro.ServiceJNI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalSocketListener extends Thread {

    Context cntx;
    Handler handler;
    LocalSocket socket;
    public String name;
    /**
     * Display rotation is read once in the constructor, so a later rotation change does not reach
     * the mapper setup.
     */
    private int rotation;

    /**
     * Set true once the socket is open; the read loop stops at the next line after it turns false.
     */
    public boolean running = false;
    private OutputStream output = null;
    private InputStream input = null;
    /**
     * Elapsed-realtime stamp taken after the mapper setup. A value of 0 means setup never
     * finished, which both getElapsedMillis and the finally block test.
     */
    private long startedAt;
    /**
     * Whole-line shape of an event line, for example "[  12.345678] event2: 0003 0035 000001a4":
     * bracketed seconds.fraction, a device name without spaces, then type, code and value in hex
     * of up to 4, 4 and 8 digits.
     */
    private static final Pattern EVENT_LINE =
            Pattern.compile("\\[\\s*\\d+\\.\\d+\\] [^ ]+: \\p{XDigit}{1,4} \\p{XDigit}{1,4} \\p{XDigit}{1,8}");

    public LocalSocketListener(Context cntx, Handler handle, String name) {

        this.cntx = cntx;
        this.handler = handle;
        this.name = name;
        WindowManager wm = (WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE);
        this.rotation = wm.getDefaultDisplay().getRotation();
    }

    public synchronized void stopListening() {

        Logger.logDebug("SocketListener", "Exit Listener");

        try {
            byte[] event = {0x26};

            // The byte goes to the peer end of the socket. Once run() has closed the streams,
            // output is null and only the 200 ms pause and the flag reset happen.
            if (output != null) output.write(event);
            Thread.sleep(200L);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        this.running = false;
        Logger.logInfo("SocketListener", "Local Server Close2");
    }

    /**
     * Returns -1 until setup completes, then milliseconds since that moment; the int cast wraps
     * after about 24.8 days.
     */
    public int getElapsedMillis()
    {
        if(startedAt == 0) return -1;
        return (int) (SystemClock.elapsedRealtime() - startedAt);
    }

    @Override
    public void run() {

        try {

            TouchDeviceScanner devscan = new TouchDeviceScanner();
            ServiceJNI jni = ServiceJNI.getInstance();
            Logger.logInfo("SocketListener", "Server Started!!");

            TouchDeviceScanner.TouchDevice touchDevice = devscan.findTouchDevice();
            if (touchDevice == null) {
                Logger.logInfo("SocketListener", "Server Error. No Touch Device!!");
                return;
            }

            // The returned int becomes the suffix of the socket name, and the connect happens only
            // after the 300 ms pause that follows.
            int port = jni.startRecord(132, AppSettings.touchPermission == 3, 1);
            Thread.sleep(300L);

            final LocalSocketAddress lsa = new LocalSocketAddress("shell.socket." + port);
            socket = new LocalSocket();
            socket.connect(lsa);

            input = socket.getInputStream();
            output = socket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            running = true;

            // Logging to temp.raw in the image directory starts before the mapper setup and is
            // ended in the finally block.
            ServiceJNI.getInstance().loggingEvent(1, MacroFiles.getImageDir()+"/temp.raw", 0, 0, 0,0,0);
            // Touch device setup: start, each enabled axis, finish
            ServiceJNI.getInstance().inputMapper("", 1, 0, 0, 0,0,0);
            for(int i =0;i < touchDevice.axes.length; i++) {
                if (touchDevice.axes[i].enabled == 1) {
                    ServiceJNI.getInstance().inputMapper("",
                            2,
                            i, touchDevice.axes[i].code,
                            touchDevice.axes[i].value, touchDevice.axes[i].min, touchDevice.axes[i].max);
                }
            }
            ServiceJNI.getInstance().inputMapper("",
                    3,
                    0, 0,
                    rotation, AppSettings.pixelWidth, AppSettings.pixelHeight);
            startedAt = SystemClock.elapsedRealtime();

            String line = null;
            // readLine blocks, so clearing running takes effect only when another line or end of
            // stream arrives; null ends the loop.
            while (running && (line = reader.readLine()) != null) {

                // Lines are read but dropped while name is null or empty, and so are lines that
                // are not "[ sec.usec] device: type code value" with hex fields.
                if(this.name == null || this.name.isEmpty()) continue;
                else if(EVENT_LINE.matcher(line).matches()) {

                    Pattern p = Pattern.compile("\\[(.*?)\\]");
                    Matcher m = p.matcher(line);

                    String sec = "";
                    long secInt = 0;
                    long usecInt = 0;
                    // For "[  12.345678] ...", group 1 is "  12.345678", which is trimmed and
                    // split at the dot into sec 12 and usec 345678.
                    if (m.find()) {
                        String elapsedTime = m.group(1).trim();
                        String[] elapsedTimes = elapsedTime.split("\\.");
                        sec = elapsedTimes[0];
                        secInt = Long.parseLong(sec);

                        usecInt = Long.parseLong(elapsedTimes[1]);
                    }

                    p = Pattern.compile("\\] (.*?)\\:");
                    m = p.matcher(line);

                    // Everything after ": " is the three hex fields; "0003 0035 000001a4" gives
                    // type 3, code 53 and value 420.
                    line = line.split(": ")[1];
                    String[] infos = line.split(" ");

                    int a_type = Integer.parseInt(infos[0], 16);
                    int a_code = Integer.parseInt(infos[1], 16);
                    // The value is parsed as long because 8 hex digits can exceed int; the cast
                    // below wraps, so ffffffff arrives as -1.
                    long a_value = Long.parseLong(infos[2], 16);

                    // Forward the parsed input event
                    ServiceJNI.getInstance().inputMapper("",
                            10,
                            secInt, usecInt,
                            a_type, a_code, (int) a_value);
                }
            }
        } catch (IOException e) {
            Logger.logError(getClass().getName(), "socket fail. cause=" + e.getMessage());
            this.running = false;
        } catch (InterruptedException e) {
            Logger.logError(getClass().getName(), "socket interrupted.");
            e.printStackTrace();
        } finally {
            // These run also after a failed connect or read; mapping and logging end only once the
            // device setup has started them.
            if (startedAt != 0) {
                ServiceJNI.getInstance().inputMapper("", 0, 0, 0, 0, 0, 0);
                ServiceJNI.getInstance().loggingEvent(0, "", 0, 0, 0,0,0);
            }
            try {
                // Each stream and the socket are set to null after closing, so a later
                // stopListening skips the write.
                if( output != null) output.close();
                output = null;
                if( input != null) input.close();
                input = null;
                if( socket != null) socket.close();
                socket = null;
            } catch (IOException e) {
                Logger.logError(getClass().getName(), "socket close fail. cause=" + e.getMessage());
            }
        }

        // This runs after the finally block, so output is null here and the call only pauses and
        // clears running.
        this.stopListening();
        this.running = false;
        Logger.logInfo("SocketListener", "Local Server END!!");
    }
}
