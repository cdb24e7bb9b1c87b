/*
 * Records touches on a full-screen translucent drawing overlay into a byte buffer shared with
 * native code through ServiceJNI. The first finger down calls inputMotion with 1 and a file path
 * under AppSettings.storageDir and keeps the returned buffer. Each event is then serialized from
 * offset 0 of that buffer and passed on with 2 and its byte length, and the last finger up ends
 * the recording with 0. The touch listener returns false, so the view's own touch handling still
 * sees every event. fillLastPoint reports where the latest gesture began.
 */
package overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welrovio.touchmacro.ServiceJNI;

import app.autostart.AppSettings;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.dialog.DrawingView;

import app.touch.macro.Logger;

public class TouchRecorder
{
    private DrawingView overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Non-null only between the first finger down and the last finger up; writeEvent drops events
     * outside that span.
     */
    ByteBuffer buffer;
    Context context;
    String logTag = "RecTouches";
    Point lastDownPoint = new Point();

    /**
     * Static, so every instance shares it; it is null until some recording has started in this
     * process.
     */
    public static String recordFileName;

    public TouchRecorder(Context context, WindowManager m)
    {
        this.context = context;

        windowManager = m;

        int ol_flag;
        if(Build.VERSION.SDK_INT>25)ol_flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else ol_flag = WindowManager.LayoutParams.TYPE_PHONE;

        overlayView = new DrawingView(context);
        overlayView.setOnTouchListener(this::onTouch);

        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);

        // Sized to the real display size; updateSize resizes it to match later.
        layoutParams =
        new WindowManager.LayoutParams(size.x, size.y,ol_flag,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;

        windowManager.addView(overlayView, layoutParams);
    }

    private boolean onTouch(View v, MotionEvent event)
    {
        Logger.logInfo(logTag,"RecGesture:"+event.toString());

        // The masked action strips the pointer index, so extra fingers arrive as
        // ACTION_POINTER_DOWN/UP and go to the default branch.
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:

                // First finger down: start a new recording and get the shared event buffer
                if(event.getPointerCount()==1)
                {
                    recordFileName = "temp_gesture.raw";
                    // Native byte order puts the ints and floats in the host's own layout.
                    buffer = ServiceJNI.getInstance().inputMotion(1, AppSettings.storageDir + "/" + recordFileName, 0).order(ByteOrder.nativeOrder());
                }

                writeEvent(event);
                lastDownPoint.x = (int) event.getX();
                lastDownPoint.y = (int) event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Written before the recording closes; once buffer is null, writeEvent would drop
                // this last event.
                writeEvent(event);

                if(event.getPointerCount()==1)
                {
                    ServiceJNI.getInstance().inputMotion(0, "", 0);
                    buffer = null;
                }

                break;

            default: writeEvent(event);
        }

        return false;
    }

    // Serializes the event into the shared buffer; the first short is overwritten with the record size
    private void writeEvent(MotionEvent event)
    {
        if(buffer==null)
        {
            Logger.logInfo(logTag,"RecGesture: writeMotionEvent fail");
            return;
        }
        // E.g. an event time of 123456 ms logs as 123+456000: whole seconds plus the rest in
        // microseconds, the same split written below.
        Logger.logInfo(logTag,"RecGesture: EventTime:"+((int)event.getEventTime()/1000)+"+"+(int)event.getEventTime()%1000 * 1000);

        ((Buffer) buffer).rewind();

        buffer.putShort((short) 0xFFFF);
        buffer.putShort((short) 0x000A);
        buffer.putLong(0);
        buffer.putInt((int)event.getEventTime()/1000);
        buffer.putInt((int)event.getEventTime()%1000 * 1000);
        buffer.putInt((int)event.getDownTime()/1000);
        buffer.putInt((int)event.getDownTime()%1000 * 1000);
        buffer.putInt(event.getDeviceId());
        buffer.putInt(event.getSource());
        buffer.putInt(0);
        buffer.putInt(event.getAction());
        buffer.putInt(event.getFlags());
        buffer.putInt(event.getMetaState());
        buffer.putInt(event.getButtonState());
        buffer.putInt(event.getEdgeFlags());
        buffer.putInt(0);
        buffer.putFloat(event.getXPrecision());
        buffer.putFloat(event.getYPrecision());
        buffer.putInt(event.getPointerCount());

        // Each pointer adds two ints and fifteen floats, 68 bytes.
        for(int i = 0; i < event.getPointerCount(); i++)
        {
            buffer.putInt(event.getPointerId(i));
            buffer.putInt(event.getToolType(i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_X,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_Y,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_PRESSURE,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_SIZE,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_TOUCH_MAJOR,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_TOUCH_MINOR,i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_ORIENTATION, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_TILT, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_DISTANCE, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_GENERIC_1, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_GENERIC_2, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_GENERIC_3, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_GENERIC_4, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_TOOL_MAJOR, i));
            buffer.putFloat(event.getAxisValue(MotionEvent.AXIS_TOOL_MINOR, i));
        }

        // Record length: the 76-byte header plus 68 per pointer, so 144 bytes for one finger and
        // 212 for two.
        int i = buffer.position();
        ((Buffer) buffer).rewind();

        buffer.putShort((short) i);

        ServiceJNI.getInstance().inputMotion(2, "", i);
    }

    /**
     * After this, setVisibility does nothing because it checks for the cleared view.
     */
    public void remove()
    {
        windowManager.removeView(overlayView);
        overlayView = null;
    }

    /**
     * Returns false if no recording has started in this process or its file is gone. Otherwise it
     * copies the latest ACTION_DOWN point, in view coordinates truncated to int, into point[0] and
     * point[1].
     */
    public boolean fillLastPoint(int[] point)
    {
        if(recordFileName == null)return false;

        if(!new File(AppSettings.storageDir, recordFileName).exists()) return false;

        point[0] = lastDownPoint.x;
        point[1] = lastDownPoint.y;

        return true;
    }

    /**
     * Follows display size changes, e.g. 1080 x 2400 becoming 2400 x 1080 after a rotation.
     */
    public void updateSize()
    {
        Point size = new Point();

        windowManager.getDefaultDisplay().getRealSize(size);

        layoutParams.width   = size.x;
        layoutParams.height  = size.y;

        windowManager.updateViewLayout(overlayView,layoutParams);
    }

    /**
     * Each time the overlay is made visible, the view's clear is called as well.
     */
    public void setVisibility(int v)
    {
        if(overlayView != null)
        {
            overlayView.setVisibility(v);
            if(v == View.VISIBLE)overlayView.clear();
        }
    }
}
