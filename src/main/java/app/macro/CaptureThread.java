/*
 * Repeatedly captures the screen through the native service on a background thread. Unless the
 * image listener reports paused, each step calls ScreenCapture with the app's files directory
 * while step is 1, then sleeps 10 ms; while paused it sleeps 100 ms. interrupt both interrupts the
 * thread and sets stopped. start resets step, stopped and the native last image.
 */
package app.macro;

import android.content.Context;

import app.touch.macro.Logger;

import com.welrovio.touchmacro.ServiceJNI;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

public class CaptureThread extends Thread {
    Context context;
    int step = 0;
    boolean stopped;

    public CaptureThread(Context context) {
        this.context = context;
    }

    void captureStep() throws InterruptedException {
        if (!ImageAvailableListener.get().isPaused()) {
            Logger.logInfo("CAP", "Step.1");
            this.step = 1;
            Logger.logInfo("CAP", "Step 2. Result=" + ServiceJNI.getInstance().ScreenCapture(this.context.getFilesDir().getAbsolutePath(), "", this.step));
            this.step = 0;
            Thread.sleep(10);
            return;
        }
        Logger.logInfo("CAP", "paused");
        Thread.sleep(100);
    }

    public void resetCapture() {
        ServiceJNI.getInstance().resetLastImage();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        this.stopped = true;
    }

    @Override
    public void run() {
        try {
            while (!this.stopped) {
                // An InterruptedException from either sleep leaves the loop, and it is only
                // printed.
                captureStep();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        Logger.logInfo("CAP", "Start");
        this.step = 0;
        this.stopped = false;
        ServiceJNI.getInstance().resetLastImage();
    }
}
