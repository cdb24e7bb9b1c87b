/*
 * Receives frames from the screen-capture ImageReader and keeps the latest one in a single shared
 * Bitmap that the crop and copy methods read. onImageAvailable opens a ConditionVariable and may
 * fire a one-shot ready message; captureImage waits briefly on that variable, copies the newest
 * frame into the bitmap and stamps lastCaptureTime. When ScreenCaptureManager has no reader,
 * frames come from a native buffer through setImage instead. The replay methods reuse a capture
 * under 200 ms old when forced, and pause toggles capture by detaching or attaching the surface.
 * One instance is kept through get().
 */
package com.welrovio.touchmacro.pro.adapter;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.welrovio.touchmacro.ServiceJNI;

import app.dialog.ScreenCaptureManager;
import app.autostart.AppSettings;
import app.touch.macro.BitmapUtils;
import app.touch.macro.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    /**
     * Created by the first get() call and returned by every later one.
     */
    public static ImageAvailableListener instance = null;
    String logTag = "ImgAvail";
    private static String lastStorageDir;
    /**
     * Set by onImageAvailable; until a first frame has arrived, captureImage reports failure.
     */
    boolean imageReady = false;
    /**
     * Opened by each new frame and by pause(true), closed by captureImage after its wait and by
     * pause(false), so a capture normally waits for a frame that arrived after the previous
     * capture.
     */
    ConditionVariable imageLock = new ConditionVariable();
    private BitmapUtils cropper = new BitmapUtils();
    /**
     * One-shot target for readyMessage: onImageAvailable sends once and then sets this back to
     * null.
     */
    public volatile Handler handler = null;
    public Message readyMessage;

    private int screenWidth;
    private int screenHeight;

    /**
     * The shared frame; for reader frames its width includes row padding, so it can be wider than
     * screenWidth.
     */
    private Bitmap bitmap = null;
    /**
     * Starts true, so no frame is copied until pause(false) is called.
     */
    private boolean paused = true;
    /**
     * elapsedRealtime in ms of the last successful copy; pause(true) resets it to 0 so the 200 ms
     * reuse window cannot match.
     */
    long lastCaptureTime = 0;

    public static ImageAvailableListener get(){
        if(instance == null){
            instance = new ImageAvailableListener();
        }
        return instance;
    }

    private boolean captureImage(ImageReader imageReader) {
        // Waits at most 66 ms for a frame; on timeout it only logs and goes on to read whatever
        // the reader holds. Closing afterwards re-arms the wait for the next call.
        if (!imageLock.block(66)) {
            Logger.logDebug(logTag, "copyImage timeout");
        }
        imageLock.close();
        if (!imageReady) {
            Logger.logDebug(logTag, "copyImage fail.");
            return false;
        } else if (paused) {
            Logger.logDebug(logTag, "copyImage paused.");
            return false;
        } else {
            boolean success = true;
            synchronized (this) {
                try {
                    Image image = imageReader.acquireLatestImage();
                    try {
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows may be longer than the visible width. Example: width 1080,
                            // pixelStride 4 and rowStride 4352 give padding 4352 - 4320 = 32
                            // bytes, so the bitmap is 1080 + 32 / 4 = 1088 pixels wide and the
                            // extra columns hold the padding.
                            int padding = rowStride - (screenWidth * pixelStride);
                            // A negative quotient means rows are shorter than screenWidth pixels,
                            // and the frame is rejected without touching the bitmap.
                            if (padding / pixelStride >= 0) {
                                buffer.rewind();
                                // The bitmap is reused when its width and height match. A buffer
                                // longer than the bitmap leads to reallocation instead.
                                if (bitmap != null && (bitmap.getWidth() == screenWidth + (padding / pixelStride)) && bitmap.getHeight() == screenHeight) {
                                    if (buffer.limit() <= bitmap.getByteCount()) {
                                        bitmap.copyPixelsFromBuffer(buffer);
                                    } else {
                                        // Same dimensions but a longer buffer: the bitmap is
                                        // rebuilt at those dimensions and the copy happens only on
                                        // an exact byte match.
                                        bitmap.recycle();
                                        bitmap = Bitmap.createBitmap(screenWidth + padding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                                        if (buffer.limit() == bitmap.getByteCount()) {
                                            bitmap.copyPixelsFromBuffer(buffer);
                                        } else {
                                            Logger.logDebug(logTag, "Capture fail due to incorrect size(1). buffer=" + buffer.limit() + ", bitmap=" + bitmap.getByteCount());
                                            success = false;
                                        }
                                    }
                                } else {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    // Dimensions changed or no bitmap yet: the new ARGB_8888
                                    // bitmap takes 4 bytes per pixel, and the buffer must fit
                                    // within it.
                                    bitmap = Bitmap.createBitmap(screenWidth + padding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                                    if (buffer.limit() <= bitmap.getByteCount()) {
                                        bitmap.copyPixelsFromBuffer(buffer);
                                    } else {
                                        Logger.logDebug(logTag, "Capture fail due to incorrect size(2). buffer=" + buffer.limit() + ", bitmap=" + bitmap.getByteCount());
                                        success = false;
                                    }
                                }
                            } else {
                                Logger.logDebug(logTag, "onImageAvailable Error. Not complete");
                                success = false;
                            }
                        } else {
                            // A null image is turned into an exception so the outer catch logs it
                            // and reports failure.
                            throw new Exception("Screen capture fail");
                        }
                    } catch (Throwable t) {
                        // The image is closed before rethrowing so it goes back to the reader; an
                        // error while closing is attached as suppressed.
                        if (image != null) {
                            try {
                                image.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                        }
                        throw t;
                    }
                    if(image != null) image.close();
                } catch (Exception e) {
                    Logger.logError(logTag, "Error. The queue of image reader is empty. err=" + e);
                    success = false;
                }
            }
            if (success) {
                // Only a successful copy stamps the time that the 200 ms reuse window checks.
                lastCaptureTime = SystemClock.elapsedRealtime();
            }
            return success;
        }
    }

    /**
     * captureImage sizes the bitmap from these values, so they must be set before capture starts.
     */
    public void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        Logger.logDebug(logTag, "ScreenSize : " + screenWidth + "x" + screenHeight);
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // The pending ready message, if any, is sent once: queued messages with the same what are
        // removed first, and the handler is cleared so later frames send nothing.
        imageReady = true;
        if (handler != null) {
            handler.removeMessages(readyMessage.what);
            handler.sendMessage(readyMessage);
            handler = null;
        }
        imageLock.open();
    }

    public synchronized void clearImage() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }


    public synchronized Bitmap copyImageForReplay(boolean force) {
        // Reuse needs force, an existing bitmap and a capture under 200 ms old: one taken 150 ms
        // ago is reused, one taken 250 ms ago triggers a new capture.
        boolean captured = (SystemClock.elapsedRealtime() - lastCaptureTime < 200);
        if (force && captured && bitmap != null) { // the recent capture is reused
        } else {
            if (ScreenCaptureManager.imageReader != null) {
                // With force, a failed capture falls through and the previous bitmap is copied;
                // without it the call returns null.
                if (!captureImage(ScreenCaptureManager.imageReader) && !force) {
                    return null;
                }
            } else {
                // Without a reader, the frame comes from the native side and must carry the header
                // that setImage reads.
                ByteBuffer imgBuffer = ServiceJNI.getInstance().getLastImage();
                if (imgBuffer != null && imgBuffer.capacity() > 0) {
                    boolean imageSet = setImage(imgBuffer);
                    if (!imageSet) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        // The caller gets a mutable copy, so it can draw on or recycle it without affecting the
        // shared bitmap.
        Bitmap localBmp = bitmap.copy(bitmap.getConfig(), true);
        return localBmp;
    }


    /**
     * Unlike the replay methods, it captures a fresh frame on each call and returns without
     * writing if that capture fails.
     */
    public synchronized void cropImage(int centerX, int centerY, int width, int height, String outfile) {
        Logger.logDebug(logTag, "1. cropImage");
            if (ScreenCaptureManager.imageReader != null) {
                if (!captureImage(ScreenCaptureManager.imageReader)) {
                    Logger.logError(logTag, "cropImage Fail: lastImage is not available.");
                    return;
                }
            } else {
                ByteBuffer imgBuffer = ServiceJNI.getInstance().getLastImage();
                if (imgBuffer != null && imgBuffer.capacity() > 0) {
                    boolean imageSet = setImage(imgBuffer);
                    if (!imageSet) {
                        return;
                    }
                } else {
                    Logger.logError(logTag, "cropImage Fail: lastImage is not available.");
                    return;
                }
            }
            Bitmap croppedBitmap = null;
            FileOutputStream outstream = null;
            try {
                if (bitmap == null) {
                    throw new Exception("No available image.");
                }
                // Crops around the given centre without clearing the background and asks for a
                // sub-bitmap.
                croppedBitmap = cropper.cropBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), centerX, centerY, width, height, false, true);
                if (croppedBitmap == null) {
                    throw new Exception("No available image.");
                }
                outstream = new FileOutputStream(outfile);
                // PNG is lossless, so the quality value of 100 does not change the output.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(logTag, "Fail: " + e.toString());
            } finally {
                try {
                    if (outstream != null) {
                        outstream.close();
                        Logger.logDebug(logTag, "captured image: " + outfile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError(logTag, "Fail: " + e.toString());
                }
                // The crop is recycled in every outcome because only the written file is kept.
                if (croppedBitmap != null) {
                    croppedBitmap.recycle();
                }
            }
        Logger.logDebug(logTag, "2. cropImage");
    }

    /**
     * The capture step holds this object's lock only while it copies a frame, and the crop itself
     * holds it again. With force, a failed capture still crops the previous bitmap.
     */
    public Bitmap cropImageForReplay(int centerX, int centerY, int width, int height, boolean clearBackground, boolean returnSubBitmap, boolean force) {
        boolean captured = (SystemClock.elapsedRealtime() - lastCaptureTime < 200);
        if (force && captured && bitmap != null) { // the recent capture is reused
        } else {
            if (ScreenCaptureManager.imageReader != null) {
                if (!captureImage(ScreenCaptureManager.imageReader) && !force) {
                    return null;
                }
            } else {
                ByteBuffer imgBuffer = ServiceJNI.getInstance().getLastImage();
                if (imgBuffer != null && imgBuffer.capacity() > 0) {
                    boolean imageSet = setImage(imgBuffer);
                    if (!imageSet) {
                        return null;
                    }
                } else {
                    return null;
                }

            }
        }
        Bitmap croppedBitmap = null;
        synchronized (this) {
            try {
                if (bitmap == null) {
                    throw new Exception("No available image.");
                }
                croppedBitmap = cropper.cropBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), centerX, centerY, width, height, clearBackground, returnSubBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(logTag, "Fail: " + e.toString());
            }
        }
        if (croppedBitmap == null) {
            Logger.logError(logTag, "ScreenCap: fail");
        }
        return croppedBitmap;
    }

    /**
     * The handler is notified at most once, on the next frame. The what argument is not read here;
     * readyMessage's own what is what gets removed. The message is set before the handler, so a
     * frame that sees the handler also sees its message.
     */
    public void sendMessageImageReady(Handler handler, Message message, int what) {
        this.readyMessage = message;
        this.handler = handler;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void pause(boolean val) {
        Logger.logDebug(logTag, "Set Pause = " + val);
        paused = val;
        lastStorageDir = AppSettings.storageDir;
        // Pausing opens the lock so a waiting capture returns at once and sees paused, then
        // detaches the capture surface and zeroes lastCaptureTime.
        if (val) {
            imageLock.open();
            ScreenCaptureManager.detachSurface();
            lastCaptureTime = 0;
        } else { // resume capturing
            // Resuming closes the lock first so the next capture waits for a new frame, then
            // reattaches the surface.
            imageLock.close();
            ScreenCaptureManager.attachSurface();
            Image image = null;
            // Frames already in the reader's queue are acquired and closed, draining it as the
            // surface comes back.
            if (ScreenCaptureManager.imageReader != null) {
                image = ScreenCaptureManager.imageReader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
            if(ScreenCaptureManager.imageReader != null) {
                image = ScreenCaptureManager.imageReader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }

        }
    }

    /**
     * Set image from the native buffer.
     *
     * @param bb The image buffer from native code.
     * @return True if it has updated.
     */
    public synchronized boolean setImage(ByteBuffer bb) {
        // The header holds width and height as 32-bit little-endian integers followed by four
        // bytes this method skips, 12 bytes in all. Example: bytes 0x38 0x04 0x00 0x00 give 0x38 |
        // 0x04 << 8 = 1080.
        int width = 0, height = 0;
        width = (bb.get() & 0x0ff);
        width |= ((bb.get() & 0x0ff) << 8);
        width |= ((bb.get() & 0x0ff) << 16);
        width |= ((bb.get() & 0x0ff) << 24);

        height = (bb.get() & 0x0ff);
        height |= ((bb.get() & 0x0ff) << 8);
        height |= ((bb.get() & 0x0ff) << 16);
        height |= ((bb.get() & 0x0ff) << 24);

        // skip the remaining four header bytes
        bb.get();
        bb.get();
        bb.get();
        bb.get();

        // A zero dimension returns false and leaves the existing bitmap as it was.
        if (width == 0 || height == 0) { // no image info
            return false;
        }

        Logger.logDebug("Graphics", "Image w=" + width + " h=" + height);

        // The bitmap is reused when the width and height match.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Logger.logDebug("Graphics", "Convert image ORG W=" + width + " H=" + height);
        // Copies from the position just after the header; the buffer must then hold width * height
        // * 4 bytes, which for 1080 x 2400 is 10,368,000.
        bitmap.copyPixelsFromBuffer(bb);
        lastCaptureTime = SystemClock.elapsedRealtime();
        return true;
    }
}
