package stubs.nativelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.view.WindowManager;

import com.welrovio.touchmacro.ServiceJNI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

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
    private static final Map<Integer, Integer> values = new HashMap<>();
    private static String filesDir;
    private static Bitmap lastImage;
    private static final List<String> injected = new ArrayList<>();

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
     * Key 6 is the native side's config, read by ServiceConfig. Key 8 is the integrity nonce. The verifier that would know it is not here: this one is
     * random bytes that nothing can check a token against. Keys 10 to 12, the player's licence
     * name, header key and header (MacroSession), come from that verifier too: nothing here.
     */
    @Implementation
    protected String getStringValue(Context ctx, int key) {
        if (key == 8) {
            byte[] nonce = new byte[24];
            new SecureRandom().nextBytes(nonce);
            return Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        if (key == 6) {
            // the native side's description of itself (ServiceConfig): no companion link, no
            // command module, and no signature, so never "verified"
            return "{\"accessibility\":false,\"version\":\"stand-in\",\"proto_version\":1,"
                    + "\"command_module\":false,\"name\":\"stand-in\"}";
        }
        if (key >= 10 && key <= 12) {
            return null;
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

    /**
     * The root (touch mode 3) or ADB (mode 2) shell, through which MacroSession injects touches
     * and keys with Android's input tool. This host has no device to inject into: the stand-in
     * keeps each command it was asked to run (getInjected), and the input tool prints nothing.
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
        synchronized (injected) {
            injected.clear();
        }
    }
}
