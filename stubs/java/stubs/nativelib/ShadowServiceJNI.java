package stubs.nativelib;

import android.content.Context;
import android.util.Base64;

import com.welrovio.touchmacro.ServiceJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.HashMap;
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
     * random bytes that nothing can check a token against.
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
}
