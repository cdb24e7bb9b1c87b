/*
 * Marks where fingers touch. Up to four slots, each tied to a pointer id, draw a dot bitmap
 * centred on their position, and an optional set of Paths is stroked as wide trails. Callers
 * report touches through addTouch, updateTouch and removeTouch by pointer id. None of these
 * invalidates the view, so the caller must trigger the redraw. A slot keeps its dot until 200 ms
 * after addTouch even if removed earlier, so brief taps stay visible.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

public class TouchIndicatorView extends View {
    static int rippleColor = 0xFFD5DDFF;
    Path[] trails;
    Bitmap dotBitmap;
    Paint paint;
    private float strokeWidth = 72.0f;
    /**
     * A slot is free when pointerId is -1. expireTime starts at Long.MIN_VALUE so an unused slot
     * never counts as still showing.
     */
    Slot[] slots;

    private Paint trailPaint;

    public TouchIndicatorView(Context context) {
        super(context);
        this.paint = new Paint();
        this.slots = new Slot[4];

        for (int i = 0; i < 4; i++) {
            this.slots[i] = new Slot();
            this.slots[i].expireTime = Long.MIN_VALUE;
            this.slots[i].pointerId = -1;
        }
        trailPaint = new Paint();
        this.trailPaint.setColor(rippleColor);
        this.trailPaint.setAntiAlias(true);
        this.trailPaint.setStrokeWidth(strokeWidth);
        this.trailPaint.setStyle(Paint.Style.STROKE);
        this.trailPaint.setStrokeJoin(Paint.Join.ROUND);
        this.trailPaint.setStrokeCap(Paint.Cap.ROUND);

        dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ripple_2);
    }

    public void setTrails(Path[] trails) {
        this.trails = trails;
    }

    public void addTouch(int id, int x, int y) {
        // A touch at (0, 0) is ignored, and a fifth finger is dropped while all four slots are
        // taken.
        if (!(x == 0 && y == 0)) {
            int i;
            // Find the first free slot
            for (i = 0; i < 4 && this.slots[i].pointerId != -1; i++) ;
            if (i < 4) {
                this.slots[i].pointerId = id;
                this.slots[i].expireTime = SystemClock.uptimeMillis() + 200;
                this.slots[i].posX = x;
                this.slots[i].posY = y;
            }
        }
    }

    public void updateTouch(int id, int x, int y) {
        int i;
        // An id with no slot is ignored.
        for (i = 0; i < 4 && this.slots[i].pointerId != id; i++) ;
        if (i < 4) {
            this.slots[i].pointerId = id;
            this.slots[i].posX = x;
            this.slots[i].posY = y;
        }
    }

    public void removeTouch(int id, int x, int y) {
        int i;
        for (i = 0; i < 4 && this.slots[i].pointerId != id; i++) ;
        if (i < 4) {
            // The position is kept, so the dot still shows at its last place until expireTime
            // passes.
            this.slots[i].pointerId = -1;
        }
    }

    public void clearTrails() {
        this.trails = null;
    }

    public void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            if (this.slots[i].pointerId != -1 || this.slots[i].expireTime > now) {
                int x = this.slots[i].posX;
                int y = this.slots[i].posY;
                // Half the bitmap size is subtracted to centre it, so a 48 px dot at (100, 100) is
                // drawn from (76, 76).
                canvas.drawBitmap(this.dotBitmap, x - (dotBitmap.getWidth() / 2), y - (dotBitmap.getHeight() / 2), this.paint);
            }
        }
        if (this.trails != null) {
            for (Path path : this.trails) {
                canvas.drawPath(path, this.trailPaint);
            }
        }
    }

    class Slot {
        int pointerId;
        long expireTime;
        int posX;
        int posY;
    }
}
