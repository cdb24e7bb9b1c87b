/*
 * Android posts onImageAvailable to the handler's looper. Here the handler is ignored: the
 * listener runs at once on the caller's thread when set, and again inside every
 * acquireLatestImage. Frames are not counted against maxImages, and close, the timestamp and the
 * transform do nothing or give 0.
 */
package stubs.screen;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's screen as MediaProjection mirrors it into an ImageReader (touch mode 1:
 * app.dialog.ScreenCaptureManager, read by ImageAvailableListener). Robolectric's ImageReader never
 * gets a frame. Here the mirrored display always has one ready: setting a listener tells it so, and
 * each frame taken is followed by the next. This host has no screen to mirror, so a frame has the
 * reader's size and nothing on it, as the native stand-in's frames in touch modes 2 and 3.
 */
@Implements(ImageReader.class)
public class ShadowProjectedScreen extends ShadowImageReader {
    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        nextFrame();
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image frame = new Frame(reader.getWidth(), reader.getHeight());
        nextFrame();
        return frame;
    }

    private void nextFrame() {
        if (listener != null) {
            listener.onImageAvailable(reader);
        }
    }

    /** One RGBA_8888 plane without row padding. */
    private static final class Frame extends Image {
        private final int width, height;
        private final ByteBuffer pixels;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = ByteBuffer.allocateDirect(width * height * 4);
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
