/*
 * A multi-touch sketch surface where each pointer id maps to its own Path in paths. Strokes are
 * painted live in onDraw over an offscreen bitmap and committed into that bitmap as the gesture
 * moves or ends. The bitmap exists only after onSizeChanged, so drawing, touching or calling clear
 * before the first layout has nothing to paint on. A fresh single-finger press wipes the bitmap
 * back to eraseColor, so only the latest gesture stays visible. setErase rebuilds the paints so
 * that strokes use CLEAR blending.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;

import app.touch.macro.Logger;

public class DrawingView extends View {
    /**
     * ARGB values. The eraseColor background has alpha 0x4F, about 31 percent, so content under
     * the view shows through.
     */
    static int strokeColor = 0xFF7F7F7F;
    static int eraseColor = 0x4F0F0F0F;
    HashMap paths;
    private Paint strokePaint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;
    private float strokeWidth = 30;
    private boolean erase = false;


    public DrawingView(Context c) {
        super(c);
        initPaints();
        setErase(erase);
    }


    private void initPaints() {
        paths = new HashMap<Integer, Path>();
        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void clear() {
        paths.clear();
        bitmap.eraseColor(eraseColor);
    }

    public int getPaintAlpha() {

        // Maps strokeWidth from the 0 to 255 range onto 0 to 100; the default 30 gives
        // round(11.76) = 12.
        return Math.round(strokeWidth / 255 * 100);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Committed strokes go down first, then live paths on top.
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);


        for (Object obj : paths.values()) {
            Path p = (Path) obj;

            c.drawPath(p, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(eraseColor);
        bitmapCanvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is unmasked here, so only a first finger's press matches, never a second
        // finger's.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1) {
            bitmap.eraseColor(eraseColor);
        }

        bitmapPaint.setColor(strokeColor);
        float x = ev.getX();
        float y = ev.getY();
        float nx;
        float ny;
        int i;
        Path currPath;
        Logger.logInfo("RCGesture", "onTouch: " + ev.toString());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currPath = new Path();
                currPath.moveTo(x, y);
                // Paths are keyed by pointer id rather than index, because indices shift as
                // fingers lift while ids stay fixed for a finger.
                paths.put(ev.getPointerId(0), currPath);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                nx = ev.getX(ev.getActionIndex());
                ny = ev.getY(ev.getActionIndex());
                currPath = new Path();
                currPath.moveTo(nx, ny);
                paths.put(ev.getPointerId(ev.getActionIndex()), currPath);
                break;


            case MotionEvent.ACTION_MOVE:
                for (i = 0; i < ev.getPointerCount(); i++) {
                    nx = ev.getX(i);
                    ny = ev.getY(i);

                    currPath = (Path) paths.get(ev.getPointerId(i));
                    // Each path is committed before it is extended, so the bitmap lags one segment
                    // behind and onDraw's live path covers the gap.
                    bitmapCanvas.drawPath(currPath, strokePaint);
                    currPath.lineTo(nx, ny);

                }
                break;


            case MotionEvent.ACTION_UP:
                currPath = (Path) paths.get(ev.getPointerId(0));
                currPath.lineTo(x, y);
                bitmapCanvas.drawPath(currPath, strokePaint);
                currPath.reset();
                // ACTION_UP ends the whole gesture, so every remaining path is dropped.
                paths.clear();
                break;


            case MotionEvent.ACTION_POINTER_UP:
                currPath = (Path) paths.get(ev.getPointerId(ev.getActionIndex()));
                currPath.lineTo(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()));
                bitmapCanvas.drawPath(currPath, strokePaint);
                currPath.reset();
                // Only this finger's path is committed and removed; other fingers keep drawing.
                paths.remove(ev.getPointerId(ev.getActionIndex()));
                break;
            default:
                Logger.logInfo("RCGesture", "TouchEv:" + ev.getAction() + " action idx :" + ev.getActionIndex());
                Logger.logInfo("RCGesture", "TouchEv:" + ev.toString());


                // Unhandled actions are refused without a redraw.
                return false;

        }
        invalidate();
        return true;
    }


    /**
     * initPaints replaces paths, so any stroke in progress is dropped when the mode changes.
     */
    public void setErase(boolean z) {
        this.erase = z;

        strokePaint = new Paint();
        if (this.erase) {
            initPaints();
            PorterDuff.Mode mode = PorterDuff.Mode.CLEAR;

            strokePaint.setColorFilter(new PorterDuffColorFilter(0, mode));
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setXfermode(new PorterDuffXfermode(mode));
            return;
        }
        initPaints();

    }

    public void setPaintAlpha(int i) {
        // Stores the percentage scaled to 0 to 255 for getPaintAlpha, so 12 becomes round(30.6) =
        // 31, while the live paint width is set to the raw value.
        strokeWidth = Math.round(i / 100.0f * 255.0f);

        strokePaint.setStrokeWidth(i);
    }
}
