/*
 * Captures the screen with MediaProjection. A stored permission result is turned into a
 * projection, and the projection mirrors the screen into an ImageReader whose frames go to the
 * shared ImageAvailableListener. The projection, display, reader and result intent live in static
 * fields, and a lazily created instance holds the context and density. setResultIntent must be
 * called before start. resize swaps the reader in place. stop, or the system ending the
 * projection, tears everything down and clears the listener's image.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import app.autostart.AppSettings;

import app.touch.macro.Logger;

public class ScreenCaptureManager {
	private static String TAG = "MyMediaProjection";
	public static ImageReader imageReader;
	public static VirtualDisplay virtualDisplay;
    /**
     * The reader holds at most two images at a time.
     */
    private static int MAX_IMAGES = 2;

    /**
     * Removing the surface stops frames from reaching the reader without releasing the display;
     * attachSurface reconnects it.
     */
    public static void detachSurface() {
		if(virtualDisplay != null)
			virtualDisplay.setSurface(null);
	}
    public static void attachSurface() {
		if(virtualDisplay != null)
			virtualDisplay.setSurface(imageReader.getSurface());
	}
	private static MediaProjection mediaProjection;
	private static Intent resultData;
	Context context;
	int densityDpi;
	public ScreenCaptureManager(){

	}

	VirtualDisplay.Callback callback = new VirtualDisplay.Callback() {
		@Override
		public void onPaused() {
			super.onPaused();
			Logger.logDebug(TAG,"onPaused.");
		}

		@Override
		public void onResumed() {
			super.onResumed();
			Logger.logDebug(TAG,"onResumed.");
		}

		@Override
		public void onStopped() {
			super.onStopped();
			Logger.logDebug(TAG,"onStopped.");
		}
	};

	private void createDisplay(Context context, int densityDpi, int orientation) {

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);

		// At 90 or 270 degrees the configured width and height are swapped.
		int width;
		int height;
		// With pixelWidth 1080 and pixelHeight 2400 at ROTATION_90, the capture becomes 2400 wide
		// and 1080 high.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			width = AppSettings.pixelWidth;
			height = AppSettings.pixelHeight;
		} else {
			width = AppSettings.pixelHeight;
			height = AppSettings.pixelWidth;
		}

		// If either setting is unset or 0, both sides come from the display's real size, which
		// already follows the current rotation.
		if (width <= 0 || height <= 0) { width = size.x; height = size.y; }
		ImageAvailableListener.get().setScreenSize(width,height);
		Logger.logError(TAG, "createVirtualDisplay width:" + width + " height:" + height + " paused = " + ImageAvailableListener.get().isPaused());

		if (mediaProjection != null) {
			// Both the reader and the display are created only while a projection exists, so
			// without one the fields stay as they were.
			imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
			virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapByTouchMacro",
					width, height, densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					imageReader.getSurface(), callback, null);
			boolean paused = ImageAvailableListener.get().isPaused();
			ImageAvailableListener.get().pause(paused);
			imageReader.setOnImageAvailableListener(ImageAvailableListener.get(), null);
		}
	}
	private void releaseDisplay(){
		VirtualDisplay tempDisplay = virtualDisplay;
		// The field is cleared before release so detachSurface and attachSurface see null and skip
		// the display.
		virtualDisplay = null;
		if(tempDisplay != null) tempDisplay.release();
		if(imageReader != null){
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
		}
		imageReader = null;
	}
	private void resizeDisplay(int densityDpi, int orientation, Context context) {

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);

		// At 90 or 270 degrees the configured width and height are swapped.
		int width;
		int height;
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			width = AppSettings.pixelWidth;
			height = AppSettings.pixelHeight;
		} else {
			width = AppSettings.pixelHeight;
			height = AppSettings.pixelWidth;
		}
		if (width <= 0 || height <= 0) {
			width = size.x;
			height = size.y;
		}
		ImageAvailableListener.get().setScreenSize(width,height);
		Logger.logError(TAG, "createVirtualDisplay width:" + width + " height:" + height + " paused = " + ImageAvailableListener.get().isPaused());

		if (mediaProjection != null) {
			// The old reader is closed once the display has the new one's surface.
			ImageReader oldReader = imageReader;
			// The new reader is created before resize and setSurface, so the display always has a
			// live surface to write into.
			imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
			virtualDisplay.resize(width, height, densityDpi);
			virtualDisplay.setSurface(imageReader.getSurface());
			imageReader.setOnImageAvailableListener(ImageAvailableListener.get(), null);
			if (oldReader != null) {
				oldReader.setOnImageAvailableListener(null, null);
				oldReader.close();
			}
		}
	}

	/**
	 * Creates the single shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static ScreenCaptureManager getInstance() {
		if(instance == null){
			instance = new ScreenCaptureManager();
		}
		return instance;
	}
	/**
	 * Stores the permission result for start to use; it always returns true.
	 */
	public boolean setResultIntent(Intent result){
		resultData = result;
		return true;
	}



	public boolean isProjecting(){
		return mediaProjection != null;
	}
	public void start(Context context, int densityDpi, int orientation){
		MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// Does nothing if a projection is already running, or if no result intent has been stored.
		if(mediaProjection!= null){
			return;
		}
		if(resultData == null){
			Logger.logError(TAG, "Not initialized.");
			return;
		}
		mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, resultData);
		// Context and density are saved so resize can reuse the density and the stop callback can
		// send its broadcast.
		this.context = context;
		this.densityDpi = densityDpi;
		// Lets cleanup run when the system ends the projection rather than this class.
		mediaProjection.registerCallback(projectionCallback, null);
		createDisplay(context, densityDpi, orientation);
	}
	ProjectionStopCallback projectionCallback = new ProjectionStopCallback();
	private class ProjectionStopCallback extends MediaProjection.Callback {
		@Override
		public void onStop() {
			Logger.logError(TAG, "stopping projection.");
			Intent intent = new Intent("com.welrovio.touchmacro.BROAD_CAST_MEDIA_PROJECTION");
			intent.setPackage(context.getPackageName());
			intent.putExtra("message","Media Projection has stop.");
			intent.putExtra("stop",true);
			context.sendBroadcast(intent);
			ScreenCaptureManager.getInstance().stop();
		}
	}
	public void stop(){
		// Pauses the listener first so no frames are handled during teardown. The callback is
		// unregistered before mediaProjection.stop so that call does not start onStop again.
		ImageAvailableListener.get().pause(true);
		if (mediaProjection != null) {
			mediaProjection.unregisterCallback(projectionCallback);
		}
		releaseDisplay();
		if(mediaProjection != null){
			mediaProjection.stop();
			mediaProjection= null;
		}
		ImageAvailableListener.get().clearImage();
	}

    public void resize(int orientation, Context context) {
		// Pauses frame handling while the reader is swapped, then restores whatever paused state
		// the listener had before.
		boolean paused = ImageAvailableListener.get().isPaused();
		ImageAvailableListener.get().pause(true);
		resizeDisplay(densityDpi, orientation, context);
		ImageAvailableListener.get().pause(paused);
    }

	static ScreenCaptureManager instance;
}
