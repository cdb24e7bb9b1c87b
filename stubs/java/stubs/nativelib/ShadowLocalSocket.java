package stubs.nativelib;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the local socket (android.net.LocalSocket) between the app and the native event
 * helper, whose native side does not run on this host: connect joins the lines of the helper that
 * ShadowServiceJNI.startRecord started under that name, and what the app writes goes to the helper.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private InputStream input;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        input = ShadowServiceJNI.helperSocket(endpoint.getName());
        if (input == null)
            throw new IOException("Connection refused: " + endpoint.getName());
    }

    @Implementation
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                ShadowServiceJNI.helperCommand(b);
            }
        };
    }

    /**
     * Only the input is closed here. Unlike android.net.LocalSocket, after close the output stream
     * still sends bytes to the helper.
     */
    @Implementation
    protected void close() throws IOException {
        if (input != null)
            input.close();
    }
}
