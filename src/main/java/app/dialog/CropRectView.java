/*
 * Lets the user drag and resize a selection rectangle drawn over the view, and reports the result.
 * The rectangle is built from a LabelPattern, either parsed from the constructor string with
 * commas turned into dashes or passed to setRect; it is zeroed when the pattern is not valid. A
 * square Handle bitmap is pinned with its top-left at the rectangle's bottom-right corner. On a
 * press, onTouchEvent picks a mode by hit-testing the handle before the rectangle; moves then
 * change selection and handle together, and a release hands selection to the SelectionListener.
 * getImageSearchRect turns the current selection back into a LabelPattern.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import app.autostart.LabelPattern;

public class CropRectView extends View {
    private final ArrayList items = new ArrayList();
    Paint paint;
    Rect selection;
    Handle handle;
    SelectionListener listener;

    Rect startRect;
    /**
     * Drag modes. 0 means the press landed on neither handle nor rectangle, so later moves do
     * nothing.
     */
    private int MODE_MOVE = 1;
    private int MODE_RESIZE = 2;
    private int mode = 0;

    /**
     * Press position; ACTION_MOVE measures its deltas from here and applies them to startRect.
     */
    private float downX;
    private float downY;
    Canvas canvas;
    int selectedIndex = -1;

    public CropRectView(Context context, String imageSearchParams, SelectionListener listener) {
        super(context);
        LabelPattern imagePattern = new LabelPattern(imageSearchParams.replace(",", "-"));
        this.listener = listener;

        this.paint = new Paint();
        this.setFocusable(true);
        this.canvas = new Canvas();

        if (imagePattern.isValid()) {
            this.setRectBounds(imagePattern.left, imagePattern.top, imagePattern.width(), imagePattern.height());
        } else {
            this.setRectBounds(0, 0, 0, 0);
        }

    }


    /**
     * Takes a position and a size, not corners, and rebuilds the handle each time. The 40 dp
     * handle size is scaled by screen density, so at a density of 2.0 the handle is 80 px square.
     */
    private void setRectBounds(int x, int y, int w, int h) {
        this.selection = new Rect(x, y, x + w, y + h);
        int resize_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getContext().getResources().getDisplayMetrics());
        // The resize handle sits at the bottom-right corner of the selection
        this.handle = new Handle(this.getContext(), R.drawable.ic_active_resize, new Point(x + w, y + h), resize_px, resize_px);

    }

    /**
     * Moves a rectangle so its top-left lands at (x, y) while its width and height stay the same;
     * used for both the selection and the handle bounds.
     */
    public static void moveRect(Rect m, int x, int y) {
        int w = m.width();
        int h = m.height();
        m.left = x;
        m.top = y;
        m.right = x + w;
        m.bottom = y + h;
    }

    private Rect getSelectedRectArea() {
        return this.selection;
    }

    public void reset() {
        // Centres a rectangle one third of the view's size: on a 900 by 600 view the selection
        // becomes (300, 200) to (600, 400). Before layout the view size is 0, so every value is 0.
        setRectBounds(getWidth() / 3, getHeight() / 3, getWidth() / 3, getHeight() / 3);
        invalidate();

        if (listener != null) listener.onSelected(getSelectedRectArea());
    }

    public LabelPattern getImageSearchRect() {
        Rect selectedRect = this.getSelectedRectArea();
        // Right and bottom are passed here, not width and height.
        return new LabelPattern(selectedRect.left, selectedRect.top, selectedRect.right, selectedRect.bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.parseColor("#D81B60"));
        this.paint.setStrokeWidth(8);
        canvas.drawRect(this.selection, this.paint);

        this.paint.setColor(Color.BLUE);
        // The bitmap is drawn from the handle bounds' top-left, so it sits below and to the right
        // of the rectangle.
        canvas.drawBitmap(this.handle.getBitmap(), this.handle.getX(), this.handle.getY(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                downX = event.getX();
                downY = event.getY();

                Rect handlerect = handle.getBounds();
                // The handle is tested first, so a press on it resizes even where it overlaps the
                // rectangle. Strict comparisons leave a press exactly on an edge outside both.
                if (( handlerect.left < downX && downX < handlerect.right ) && (handlerect.top < downY && downY < handlerect.bottom)) {
                    this.mode = MODE_RESIZE;
                    // For a resize, startRect holds the handle's bounds rather than the selection.
                    this.startRect = new Rect(handlerect.left, handlerect.top, handlerect.right, handlerect.bottom);
                    break;
                }

                if ((this.selection.left < downX && downX < this.selection.right) && (this.selection.top < downY  && downY<this.selection.bottom)) {
                    this.mode = MODE_MOVE;
                    this.startRect = new Rect(this.selection.left, this.selection.top, this.selection.right, this.selection.bottom);
                } else {
                    this.mode = 0;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int _xDelta = (int) (event.getX() - downX);
                int _yDelta = (int) (event.getY() - downY);
                if (this.mode == MODE_RESIZE) {
                    // The handle's new top-left must stay right of and below the selection's left
                    // and top, which keeps width and height positive. Example: a handle starting
                    // at (600, 400) dragged by (-350, 0) would land at x 250, left of a selection
                    // starting at 300, so that step is ignored.
                    if (this.startRect.left + _xDelta > this.selection.left && this.startRect.top + _yDelta > this.selection.top) {
                        this.handle.moveTo(this.startRect.left + _xDelta, this.startRect.top + _yDelta);
                        // The selection's corner follows the handle's top-left, so the two stay
                        // joined.
                        this.selection.bottom = this.handle.getBounds().top;
                        this.selection.right = this.handle.getBounds().left;
                        invalidate();
                    }
                } else if (this.mode == MODE_MOVE) {
                    // The moved rectangle must lie strictly inside the view on all four sides.
                    if (this.startRect.left + _xDelta > 0 && this.startRect.left + this.startRect.width() + _xDelta < getWidth()
                            && this.startRect.top + _yDelta > 0 && this.startRect.top + this.startRect.height() + _yDelta < getHeight()) {
                        moveRect(this.selection, this.startRect.left + _xDelta, this.startRect.top + _yDelta);
                        this.handle.moveTo(this.selection.right, this.selection.bottom);
                        invalidate();
                        invalidate();
                        return true;
                    }
                    // Hit the view edge: restart the drag from the current position
                    downX = event.getX();
                    downY = event.getY();
                    // Re-anchoring leaves the rectangle where it stopped, and the next move is
                    // measured from here, so it does not jump when the finger comes back.
                    this.startRect = new Rect(this.selection.left, this.selection.top, this.selection.right, this.selection.bottom);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Reported only when the gesture began on the handle or the rectangle; the next
                // ACTION_DOWN sets mode again.
                if (this.mode != 0 && this.listener != null) {
                    this.listener.onSelected(getSelectedRectArea());
                }

        }

        this.invalidate();
        return true;
    }

    public void setRect(LabelPattern imagePattern) {
        if (imagePattern.isValid()) {
            setRectBounds(imagePattern.left, imagePattern.top, imagePattern.width(), imagePattern.height());
        } else {
            setRectBounds(0, 0, 0, 0);
        }
        invalidate();
    }

    public interface SelectionListener {
        void onSelected(Rect rect);
    }

    /**
     * A rendered bitmap with movable bounds whose size is taken from the bitmap itself.
     */
    public static class Handle {
        Bitmap bitmap;
        Rect bounds;
        Context context;

        public Handle(Context context, int id, Point position, int width, int height) {
            this.context = context;
            this.bitmap = renderDrawable(context, id, width, height);
            this.bounds = new Rect(position.x, position.y, position.x + bitmap.getWidth(), position.y + bitmap.getHeight());
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public Bitmap renderDrawable(Context context, int id, int width, int height) {
            Drawable drawable = ContextCompat.getDrawable(context, id);
            DrawableCompat.setTint(drawable, Color.WHITE);
            Bitmap my_image;
            // A width of 0 falls back to the drawable's intrinsic size; otherwise the given width
            // and height are used.
            if (width == 0) {
                my_image = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                my_image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(my_image);
            // The bitmap is filled with a solid color first, so the white-tinted icon is drawn on
            // an opaque square.
            canvas.drawColor(Color.parseColor("#D81B60"));
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return my_image;
        }

        public Rect getBounds() {
            return this.bounds;
        }

        public int getX() {
            return this.bounds.left;
        }

        public int getY() {
            return this.bounds.top;
        }

        public void moveTo(int x, int y) {
            CropRectView.moveRect(this.bounds, x, y);
        }
    }
}
