/*
 * Draws a single straight line between two stored points, using a wide stroke in a
 * semi-transparent color.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.welrovio.touchmacro.pro.R;

public class LineView extends View {
    public LineView(Context context) {
        super(context);

        // Java runs field initializers before the rest of the constructor body, whatever their
        // place in the source, so paint and strokeWidth already exist here.
        paint.setColor(getResources().getColor(R.color.semi_transparent, null));
        paint.setStrokeWidth(strokeWidth);
    }

    int strokeWidth = 40;
    Paint paint = new Paint();
    int startX,startY,endX,endY;

    /**
     * Coordinates are in this view's pixel space; invalidate makes onDraw run again with them.
     */
    public void setLine(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        invalidate(); // Request view redraw
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw Line
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

}
