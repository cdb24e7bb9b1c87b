/*
 * Draws touch trails in a full-screen, untouchable overlay window, fed by pointer events through
 * sendTouch, onMotionEvent and moveTouch or by ready-made paths through drawPaths. A zero-sized
 * anchor window measures how far the system shifts overlay windows, and the trail window sits at
 * the negative of that shift so raw screen coordinates line up. Redraws go through a main-looper
 * Handler, so invalidate runs on the main thread even when touches come from moveTouch's animation
 * thread. Immediate redraws are throttled to one per 30 ms, and each release also schedules a
 * delayed redraw 300 ms later.
 */
package overlay;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.autostart.AppSettings;

import app.dialog.TouchIndicatorView;

import app.touch.macro.Logger;

import static android.graphics.PixelFormat.TRANSLUCENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;

public class ShowTouchesOverlay {
    private WindowManager windowManager;
    private View dotView;
    private TouchIndicatorView trailView;
    private WindowManager.LayoutParams trailParams;
    Handler handler;
    Context context;
    /**
     * Last recorded on-screen position of the anchor; the trail window is offset by its negative.
     */
    int[] screenLocation = new int[2];
    /**
     * Display rotation recorded by updateLocation; it starts at 0.
     */
    int lastRotation;
    /**
     * Time of the last immediate redraw request, shared by sendTouch and drawPaths; Long.MIN_VALUE
     * means none has been sent yet.
     */
    long lastTouchTime = Long.MIN_VALUE;

    /**
     * Set by animateTouch and cleared by removeViews, which ends a running animation loop after
     * its current sleep.
     */
    boolean animating = false;

    public ShowTouchesOverlay(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        WindowManager.LayoutParams params;
        int TOUCH_INDICATOR_TYPE = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE;
        // Zero-sized anchor used to measure the overlay's offset on screen
        dotView = new View(context);
        params = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TOUCH_INDICATOR_TYPE,
                FLAG_NOT_FOCUSABLE |
                        FLAG_NOT_TOUCH_MODAL,
                TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        // Zero width and height keep the anchor invisible and out of reach of touches.
        params.width = 0;
        params.height = 0;
        windowManager.addView(dotView, params);
        trailView = new TouchIndicatorView(context);
        // The anchor may not be laid out right after addView, so its position is read again once
        // the trail window is added.
        updateLocation();
        // The first size comes from AppSettings; resizeToDisplay later switches to the real
        // display size.
        trailParams = new WindowManager.LayoutParams(AppSettings.pixelWidth, AppSettings.pixelHeight, TOUCH_INDICATOR_TYPE,
                FLAG_LAYOUT_NO_LIMITS |
                        FLAG_NOT_TOUCH_MODAL |
                        FLAG_NOT_TOUCHABLE |
                        FLAG_NOT_FOCUSABLE,
                TRANSLUCENT);
        trailParams.gravity = Gravity.TOP | Gravity.LEFT;
        // If the system shifts overlays down by 80 px, y = -80 puts the trail window's origin at
        // the top of the screen.
        trailParams.x = -screenLocation[0];
        trailParams.y = -screenLocation[1];
        trailParams.alpha = 0.8f;

        windowManager.addView(trailView, trailParams);

        dotView.getLocationOnScreen(screenLocation);

        // Message 1 is the delayed redraw and message 2 the immediate one; both only invalidate,
        // and the null check covers messages that arrive after removeViews.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 || msg.what == 2) {
                    if (trailView != null)
                        trailView.invalidate();
                }
            }
        };
    }

    String logTag = "ShowTouches";

    /**
     * Sends DOWN at the start, then roughly every 50 ms a MOVE at the interpolated point, then UP
     * at the end point, even when removeViews stops the loop early. For 1000 ms from x 100 to 500,
     * 250 ms elapsed gives where 0.25 and x 200; each MOVE uses the point computed before the
     * sleep.
     */
    private void animateTouch(int animationTime, final int pointerId, final int startX, final int startY, final int endX, final int endY) {
        long t1 = SystemClock.uptimeMillis();
            Logger.logInfo(logTag,"Animation Start");
        long time = t1;

        long endAt = t1 + animationTime;
        try {

            // Add touch action pointer
            sendTouch(MotionEvent.ACTION_DOWN, pointerId, startX, startY);
            animating = true;

            while (time < endAt) {
                float where = (float) (time - t1) / (float) animationTime;
                int x = (int) lerp(startX, endX, where);
                int y = (int) lerp(startY, endY, where);
                handler.sendEmptyMessage(2);
                Thread.sleep(50);
                if (!animating) {
                    break;
                }
                time = SystemClock.uptimeMillis();
                sendTouch(MotionEvent.ACTION_MOVE, pointerId, x, y);
            }
            sendTouch(MotionEvent.ACTION_UP, pointerId, endX, endY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * where 0 gives a, 1 gives b, and 0.25 gives the point a quarter of the way.
     */
    private final static float lerp(float a, float b, float where) {
        return a + (b - a) * where;
    }

    /**
     * Under 500 ms only a press at the start and a release at the end are shown, on the caller's
     * thread; longer moves animate on a new thread so the sleeps don't block the caller.
     */
    public void moveTouch(final int pointerId, int startX, int startY, int endX, int endY, int animationTime) {
        if (animationTime < 500) {
            sendTouch(MotionEvent.ACTION_DOWN, pointerId, startX, startY);
            sendTouch(MotionEvent.ACTION_UP, pointerId, endX, endY);
        } else {
            new Thread(() -> {
                animateTouch(animationTime, pointerId, startX, startY, endX, endY);
            }).start();
        }
    }

    /**
     * Acts only when the anchor moved or the rotation changed, then stretches the trail window to
     * the real display and reapplies the offset.
     */
    public void resizeToDisplay() {
        if (updateLocation()) {
            Point size = new Point();
            Display d = windowManager.getDefaultDisplay();
            d.getRealSize(size);
            trailParams.width = size.x;
            trailParams.height = size.y;
            trailParams.x = -screenLocation[0];
            trailParams.y = -screenLocation[1];
            windowManager.updateViewLayout(trailView, trailParams);
        }
    }

    /**
     * Stops the animation and drops the pending delayed redraw before removing both windows; with
     * trailView null, later sendTouch calls and handler messages do nothing.
     */
    public void removeViews(WindowManager wm) {
        animating = false;
        handler.removeMessages(1);
        wm.removeView(dotView);
        dotView = null;
        wm.removeView(trailView);
        trailView = null;
    }

    public void sendTouch(int action, int ptrId, int x, int y) {
        // Read once: removeViews may null the field on the main thread while a worker is here.
        TouchIndicatorView trailView = this.trailView;
        if (trailView == null) return;
        // DOWN, MOVE and UP drive the trail view's per-pointer tracking; any other action reaches
        // only the throttle.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                trailView.addTouch(ptrId, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                trailView.updateTouch(ptrId, x, y);
                break;
            case MotionEvent.ACTION_UP:
                trailView.removeTouch(ptrId, x, y);

                // Each release cancels any earlier delayed redraw, so only one stays queued.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 300);
                break;
        }
        // Throttle redraw requests
        long time = SystemClock.uptimeMillis();

        // The sentinel is tested first because time minus Long.MIN_VALUE overflows to a negative
        // number. Requests at 0, 20 and 40 ms redraw at 0 and 40 ms.
        if (lastTouchTime == Long.MIN_VALUE || (time - lastTouchTime) > 30) {

            lastTouchTime = time;
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Shows a raw motion event: the action is in the low byte,
     * the pointer index of pointer down/up events in the next byte.
     */
    public void onMotionEvent(int event, int count, int[] pointerIds, int[] xs, int[] ys) {
        // For 0x0105 the action is 5 (ACTION_POINTER_DOWN) and the index is 1, so entry 1 of each
        // array is used; other actions, such as cancel, are ignored.
        int action = event & 0xff;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The arrays must hold at least count entries.
                for (int ix = 0; ix < count; ix++)
                    sendTouch(MotionEvent.ACTION_MOVE, pointerIds[ix], xs[ix], ys[ix]);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int index = (event >> 8) & 0xff;
                sendTouch(MotionEvent.ACTION_DOWN, pointerIds[index], xs[index], ys[index]);
                break;
            case MotionEvent.ACTION_DOWN:
                sendTouch(MotionEvent.ACTION_DOWN, pointerIds[0], xs[0], ys[0]);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                index = (event >> 8) & 0xff;
                sendTouch(MotionEvent.ACTION_UP, pointerIds[index], xs[index], ys[index]);
                break;
            case MotionEvent.ACTION_UP:
                sendTouch(MotionEvent.ACTION_UP, pointerIds[0], xs[0], ys[0]);
                break;
        }
    }

    /**
     * null clears every trail and schedules only the delayed redraw; otherwise the paths replace
     * the trails under the same throttle. trailView must still exist.
     */
    public void drawPaths(Path[] paths) {

        if (paths == null) {
            trailView.clearTrails();

            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 300);
            return;
        }
        trailView.setTrails(paths);

        long time = SystemClock.uptimeMillis();

        if (lastTouchTime == Long.MIN_VALUE || (time - lastTouchTime) > 30) {

            lastTouchTime = time;
            handler.sendEmptyMessage(2);
        }
    }

    int[] viewLocation = new int[2];

    /**
     * Returns true when the anchor view moved or the screen rotated since the last check.
     */
    boolean updateLocation() {
        // viewLocation is a reused buffer, and the stored values change only when something
        // differs, so each call compares against the last reported state.
        int RotationFromNaturalToCurrent= windowManager.getDefaultDisplay().getRotation();

        dotView.getLocationOnScreen(viewLocation);

        boolean update = viewLocation[0] != screenLocation[0]
                || viewLocation[1] != screenLocation[1]
                || RotationFromNaturalToCurrent != lastRotation;

        if (update) {
            screenLocation[0] = viewLocation[0];
            screenLocation[1] = viewLocation[1];

            lastRotation = RotationFromNaturalToCurrent;
        }
        return update;
    }
}
