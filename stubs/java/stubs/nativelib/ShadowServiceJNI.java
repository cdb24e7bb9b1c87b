/*
 * ServiceJNI's natives get Java bodies under Robolectric, and all of them work on static fields.
 * Every ServiceJNI in a test therefore shares one value map, one frame, one open gesture file and
 * one helper pipe. reset clears the frame, the gesture file, the helper sockets and the command
 * list, but keeps the strings, the values and the axes. Frames, gesture records and shell replies
 * are made here from Robolectric's display and from the lines a test writes, not read from a
 * device.
 */
package stubs.nativelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.welrovio.touchmacro.ServiceJNI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native library "native-lib" behind ServiceJNI (a device part: screen frames,
 * touch injection, root and ADB shells, input recording; and a licence verifier). Robolectric
 * loads it as the shadow of ServiceJNI (src/test/resources/robolectric.properties), so that
 * System.loadLibrary is a no-op and the natives that a job calls get the behaviour their Java
 * callers need. It holds no licence key: the integrity nonce, the token hand-over and the
 * player's licence header get nothing valid from it.
 */
@Implements(ServiceJNI.class)
public class ShadowServiceJNI {
    private static final Map<Integer, String> strings = new HashMap<>();
    private static final List<String> injected = new ArrayList<>();
    private static final Map<Integer, Integer> values = new HashMap<>();
    private static String filesDir;
    private static Bitmap lastImage;

    /** The helper programs live on the device; here Init only keeps the folder it is given. */
    @Implementation
    protected String Init(Context context, String param, String path) {
        filesDir = param;
        return "";
    }

    /** Flags of the native side; none is set on this host. */
    @Implementation
    protected boolean getBooleanValue(Context ctx, int key) {
        return values.getOrDefault(key, 0) != 0;
    }

    /**
     * Key 6 is the native side's config, read by ServiceConfig. Key 8 is the integrity nonce. The
     * verifier that would know it is not here: this one is random bytes that nothing can check a
     * token against. Keys 10 to 12, the player's licence name, header key and header
     * (MacroSession), come from that verifier too: nothing here.
     */
    @Implementation
    protected String getStringValue(Context ctx, int key) {
        if (key == 8) {
            byte[] nonce = new byte[24];
            new SecureRandom().nextBytes(nonce);
            return Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        if (key >= 10 && key <= 12) {
            return null;
        }
        if (key == 6) {
            // the native side's description of itself (ServiceConfig): no companion link, no
            // command module, and no signature, so never "verified"
            return "{\"accessibility\":false,\"version\":\"stand-in\",\"proto_version\":1,"
                    + "\"command_module\":false,\"name\":\"stand-in\"}";
        }
        return strings.get(key);
    }

    @Implementation
    protected void setValue(Context ctx, int key, int value) {
        values.put(key, value);
    }

    /** Key 9 hands over the integrity token: it is kept, never verified. */
    @Implementation
    protected void setStringValue(Context ctx, int key, String value) {
        strings.put(key, value);
    }

    /**
     * The screen capture of touch modes 2 and 3 (app.macro.CaptureThread): one frame of the screen
     * for getLastImage. This host has no screen to read, so the frame has the display's real size
     * and nothing on it.
     */
    @Implementation
    protected int ScreenCapture(String filesDir, String name, int step) {
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        lastImage = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        return 1;
    }

    /**
     * The last frame as ImageAvailableListener.setImage reads it: width and height as
     * little-endian ints, four unused bytes, then the ARGB_8888 pixels. Null before a capture.
     */
    @Implementation
    protected ByteBuffer getLastImage() {
        Bitmap image = lastImage;
        if (image == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(12 + image.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(image.getWidth()).putInt(image.getHeight()).putInt(0);
        image.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }

    @Implementation
    protected void resetLastImage() {
        lastImage = null;
    }

    // ---- input recording: the gesture file of a recording, in overlay.TouchRecorder's format ----
    private static final int HEADER = 76, POINTER = 68;
    private static FileOutputStream gesture;
    private static ByteBuffer motion;
    /** The touch screen that inputMapper is told of: axis code to {min, max}, the display's rotation and size. */
    private static final Map<Integer, int[]> axes = new HashMap<>();
    private static int rotation, width, height;
    private static int rawX, rawY, downSec, downUsec;
    private static boolean touching, wasTouching;
    private static final Map<String, PipedInputStream> helperSockets = new HashMap<>();
    /**
     * What the event helper's getevent -t prints, one "[ sec.usec] device: type code value" line
     * (hex) an event. The device reads it from its input devices; this host has none, so whoever
     * plays the finger writes it here once startRecord has started the helper.
     */
    public static PipedOutputStream getevent;

    /**
     * Touch mode 1's gesture file (overlay.TouchRecorder): code 1 starts the file at path and gives
     * the direct buffer that each event is serialised into (room for 16 pointers), code 2 appends
     * the first length bytes of that buffer to the file, code 0 closes it.
     */
    @Implementation
    protected ByteBuffer inputMotion(int code, String path, int length) {
        if (code == 1) {
            gesture = open(path);
            motion = ByteBuffer.allocateDirect(HEADER + 16 * POINTER);
        } else if (code == 2) {
            byte[] record = new byte[length];
            ((ByteBuffer) motion.duplicate().rewind()).get(record);
            write(record);
        } else if (code == 0) {
            gesture = close(gesture);
        }
        return motion;
    }

    /** Touch modes 2 and 3: start 1 writes what inputMapper makes of the events into path, 0 ends it. */
    @Implementation
    protected void loggingEvent(int start, String path, long a, long b, int c, int d, long e) {
        gesture = start == 1 ? open(path) : close(gesture);
    }

    /**
     * Maps the touch screen's raw events (getevent's) to touches of the display, as the device's
     * input reader does: code 1 begins the touch screen's description, 2 gives an axis (b its code,
     * c value, d min, e max), 3 the display (c rotation, d width, e height), 10 an event (a seconds,
     * b microseconds, c type, d code, e value), 0 ends. Position and tracking id (or BTN_TOUCH)
     * make one finger's touch; each SYN_REPORT writes its down, move or up, scaled from the axes'
     * ranges to the display and turned by its rotation.
     */
    @Implementation
    protected String inputMapper(String pkg, int code, long a, long b, int c, int d, int e) {
        if (code == 1) {
            axes.clear();
            touching = wasTouching = false;
        } else if (code == 2) {
            axes.put((int) b, new int[]{d, e});
        } else if (code == 3) {
            rotation = c;
            width = d;
            height = e;
        } else if (code == 10 && c == 3 && d == 0x35) {
            rawX = e;
        } else if (code == 10 && c == 3 && d == 0x36) {
            rawY = e;
        } else if (code == 10 && (c == 3 && d == 0x39 || c == 1 && d == 0x14a)) {
            touching = c == 3 ? e != -1 : e != 0;
        } else if (code == 10 && c == 0 && d == 0 && (touching || wasTouching)) {
            if (!wasTouching) {
                downSec = (int) a;
                downUsec = (int) b;
            }
            writeTouch(touching ? wasTouching ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, (int) a, (int) b);
            wasTouching = touching;
        }
        return "";
    }

    private static void writeTouch(int action, int sec, int usec) {
        boolean turned = rotation % 2 == 1;
        int w = turned ? height : width, h = turned ? width : height;
        float x = scale(0x35, rawX, w), y = scale(0x36, rawY, h);
        float[] xy = rotation == 1 ? new float[]{y, w - x} : rotation == 2 ? new float[]{w - x, h - y}
                : rotation == 3 ? new float[]{h - y, x} : new float[]{x, y};
        ByteBuffer record = ByteBuffer.allocate(HEADER + POINTER).order(ByteOrder.nativeOrder());
        record.putShort((short) (HEADER + POINTER)).putShort((short) 0x000A).putLong(0)
                .putInt(sec).putInt(usec).putInt(downSec).putInt(downUsec)
                .putInt(0).putInt(InputDevice.SOURCE_TOUCHSCREEN).putInt(0).putInt(action)
                .putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putFloat(1).putFloat(1).putInt(1)
                .putInt(0).putInt(MotionEvent.TOOL_TYPE_FINGER).putFloat(xy[0]).putFloat(xy[1]).putFloat(1);
        write(record.array());
    }

    private static float scale(int axis, int value, int size) {
        int[] range = axes.getOrDefault(axis, new int[]{0, size - 1});
        return (value - range[0]) * (float) size / (range[1] - range[0] + 1);
    }

    private static FileOutputStream open(String path) {
        close(gesture);
        try {
            return new FileOutputStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(byte[] record) {
        try {
            if (gesture != null)
                gesture.write(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static FileOutputStream close(FileOutputStream file) {
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    /**
     * Starts the event helper of touch modes 2 and 3 (as root when root is true, else in the ADB
     * shell): it runs getevent -t and serves each line it prints on the local socket
     * "shell.socket.&lt;port&gt;", the port it answers, until the app sends it 0x26. ShadowLocalSocket
     * is that socket; what getevent prints is written to {@link #getevent}.
     */
    @Implementation
    protected int startRecord(int code, boolean root, int device) {
        // Each call adds a socket name and replaces getevent, so the ports run 5000, 5001 and so
        // on, and a pipe opened earlier gets no further lines.
        int port = 5000 + helperSockets.size();
        // The helper's socket is a java.io pipe holding 65536 bytes, not a local socket. A write
        // to getevent waits while that many bytes sit unread, and a read fails once the writing
        // thread has ended without closing the pipe.
        PipedInputStream socket = new PipedInputStream(1 << 16);
        try {
            getevent = new PipedOutputStream(socket);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        helperSockets.put("shell.socket." + port, socket);
        return port;
    }

    /** The helper's end of the local socket of that name; null when no helper serves it. */
    static PipedInputStream helperSocket(String name) {
        return helperSockets.get(name);
    }

    /** A byte the app sends the helper: 0x26 stops it, which ends its lines. */
    static void helperCommand(int command) throws IOException {
        if (command == 0x26 && getevent != null)
            getevent.close();
    }

    /**
     * The root (touch mode 3) or ADB (mode 2) shell, through which MacroSession injects touches
     * and keys with Android's input tool. This host has no device to inject into: the stand-in
     * keeps each command it was asked to run (getInjected) and prints nothing: the input tool
     * answers nothing, and getevent -p lists no input device.
     */
    @Implementation
    protected String exec(String cmd, int value) {
        synchronized (injected) {
            injected.add(cmd);
        }
        return "";
    }

    /** The shell commands that exec was asked to run, oldest first. */
    public static List<String> getInjected() {
        synchronized (injected) {
            return new ArrayList<>(injected);
        }
    }

    @Resetter
    public static void reset() {
        lastImage = null;
        gesture = close(gesture);
        helperSockets.clear();
        getevent = null;
        synchronized (injected) {
            injected.clear();
        }
    }
}
