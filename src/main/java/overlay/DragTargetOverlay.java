/*
 * Shows two draggable overlay windows, a center marker and a ring holding an arrow image, plus a
 * full-screen untouchable window that draws a line between their centers. The constructor adds all
 * three windows at the middle of the screen, and setState then decides which of them are visible.
 * Both markers share onTouch: a press picks the matching LayoutParams as dragParams and computes
 * bounds for that view, and each move shifts that window and redraws the line from both params.
 * layoutViews and updateFullscreen reposition both markers from computed centers, and the line and
 * arrow follow them.
 */
package overlay;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import app.autostart.AppSettings;

import app.dialog.LineView;

import app.touch.macro.Logger;
import app.touch.macro.R;

import static android.graphics.PixelFormat.TRANSLUCENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;

public class DragTargetOverlay implements View.OnTouchListener {
    int margin;
    /**
     * When true, updateArrow rotates by 180 minus the angle; otherwise it uses the negative angle.
     */
    boolean flipRotation = true;
    Context context;
    private WindowManager windowManager;
    private View centerView;
    private View ringView;
    private LineView lineView;
    /**
     * Both params objects are changed in place; during a drag dragParams refers to one of them, so
     * line drawing that reads both sees the new position.
     */
    private final LayoutParams centerParams, ringParams;
    /**
     * Refers to centerParams or ringParams for the current gesture; it is null until the first
     * ACTION_DOWN on either view.
     */
    private WindowManager.LayoutParams dragParams;
    private WindowManager.LayoutParams fullParams;
    String targetTag = "TargetView";
    /**
     * 40dp in pixels, used as the side length of each indicator view; half of it is the offset
     * from a view's top-left corner to its center.
     */
    final int radius;
    /**
     * States 0 and 1 show only the center view, state 2 shows center, ring and line, and other
     * values change no visibility.
     */
    int state = 0;
    /**
     * Drag bounds for the view being dragged; they stay -1 until a press computes them.
     */
    private int minX = -1, minY = -1, maxX = -1, maxY = -1;

    /**
     * Raw screen position of the press, moved again whenever a move falls outside the bounds.
     */
    private float downRawX;
    private float downRawY;

    /**
     * Window position of the dragged view at the press or at the last rebase, not a finger offset;
     * move deltas are added to it.
     */
    Point touchOffset;
    ImageView arrowImage;

    public DragTargetOverlay(Context context, WindowManager windowManager) {
        Point center = new Point();
        Point ringCenter = new Point();

        this.context = context;
        this.windowManager = windowManager;

        // Any positive transparency setting gives both markers 70% opacity; zero or less keeps
        // them opaque.
        float alpha = (AppSettings.overlayTransparency > 0) ? 0.7f : 1;

        int viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        radius = viewWidth;
        // initPositions reads radius, so it has to run after radius is set.
        initPositions(windowManager, center, ringCenter);
        LayoutInflater inflater = LayoutInflater.from(context);
        centerView = inflater.inflate(R.layout.overlay_center, null);
        centerView.setOnTouchListener(this);
        // Above API 25 (N_MR1) apps must use TYPE_APPLICATION_OVERLAY for overlays; older versions
        // use TYPE_PHONE.
        int TOUCH_INDICATOR_TYPE = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE;
        // FLAG_NOT_TOUCH_MODAL with FLAG_NOT_FOCUSABLE passes touches outside the marker to
        // whatever lies below, while touches on the marker reach onTouch.
        centerParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TOUCH_INDICATOR_TYPE,
                FLAG_LAYOUT_NO_LIMITS |
                        FLAG_NOT_TOUCH_MODAL |
                        FLAG_NOT_FOCUSABLE,
                TRANSLUCENT);

        centerParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Top-left gravity makes x and y the window corner, so half the view size is subtracted to
        // center it; for 1080x1920 and radius 100 the center (540,960) gives corner (490,910).
        centerParams.x = center.x - (viewWidth / 2);
        centerParams.y = center.y - (radius / 2);
        centerParams.alpha = alpha;
        windowManager.addView(centerView, centerParams);
        ringView = inflater.inflate(R.layout.overlay_ring, null);
        ringView.setOnTouchListener(this);
        ringParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TOUCH_INDICATOR_TYPE,
                FLAG_LAYOUT_NO_LIMITS |
                        FLAG_NOT_TOUCH_MODAL |
                        FLAG_NOT_FOCUSABLE,
                TRANSLUCENT);
        ringParams.gravity = Gravity.TOP | Gravity.LEFT;
        ringParams.x = ringCenter.x - (radius / 2);
        ringParams.y = ringCenter.y - (radius / 2);
        ringParams.alpha = alpha;
        arrowImage = ringView.findViewById(R.id.targetImage);

        windowManager.addView(ringView, ringParams);

        Point size = new Point();
        Display d = windowManager.getDefaultDisplay();

        d.getRealSize(size);

        lineView = new LineView(context);
        // FLAG_NOT_TOUCHABLE lets every touch pass through the line window, so it never blocks
        // dragging the markers.
        fullParams = new WindowManager.LayoutParams(size.x, size.y, TOUCH_INDICATOR_TYPE,
                FLAG_LAYOUT_NO_LIMITS |
                        FLAG_NOT_TOUCH_MODAL |
                        FLAG_NOT_TOUCHABLE |
                        FLAG_NOT_FOCUSABLE,
                TRANSLUCENT);
        fullParams.gravity = Gravity.TOP | Gravity.START;
        fullParams.x = 0;
        fullParams.y = 0;
        windowManager.addView(lineView, fullParams);

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        // state is still 0 here, so only the center marker shows at start.
        setState(state);

    }

    /**
     * ringParams.x minus the view's on-screen x is the shift between window and screen
     * coordinates, and subtracting radius/2 lets the ring's center reach each edge. With no shift,
     * radius 100 and width 1080, x ranges from -50 to 1030, so the center (x+50) spans 0 to 1080.
     */
    private void clampRingBounds() {
        int[] location = new int[2];

        // After removeViews this returns and the previous bounds stay in place.
        if (ringView == null) return;

        Display d = windowManager.getDefaultDisplay();

        Point d1 = new Point();
        d.getRealSize(d1);

        ringView.getLocationOnScreen(location);

        int MIN_X = ringParams.x - location[0] - radius / 2;
        int MAX_X = d1.x + MIN_X;
        int MIN_Y = ringParams.y - location[1] - radius / 2;
        int MAX_Y = d1.y + MIN_Y;

        minX = MIN_X;
        minY = MIN_Y;
        maxX = MAX_X;
        maxY = MAX_Y;
        Logger.logDebug("MIN_X        :", String.valueOf(MIN_X));
        Logger.logDebug("MIN_Y        :", String.valueOf(MIN_Y));
    }

    /**
     * Like clampRingBounds, but the bounds keep the whole inner image on screen, taking it as
     * AppSettings.imageSize wide and centered in the view. With no shift, radius 100, imageSize 40
     * and width 1080, MIN_X -30 puts the image's left edge (x+30) at 0, and MAX_X 1010 puts its
     * right edge at 1080.
     */
    private void clampCenterBounds() {
        int[] location = new int[2];

        if (centerView == null) return;

        Display d = windowManager.getDefaultDisplay();
        Point d1 = new Point();
        d.getRealSize(d1);

        centerView.getLocationOnScreen(location);

        int MIN_X = (centerParams.x - location[0]) - (radius/2 - AppSettings.imageSize/2);
        int MAX_X = (d1.x + MIN_X) - AppSettings.imageSize;
        int MIN_Y = (centerParams.y - location[1]) - (radius/2 - AppSettings.imageSize/2);
        int MAX_Y = (d1.y + MIN_Y) - AppSettings.imageSize;

        minX = MIN_X;
        minY = MIN_Y;
        maxX = MAX_X;
        maxY = MAX_Y;
        Logger.logDebug("MIN_X        :", String.valueOf(MIN_X));
        Logger.logDebug("MIN_Y        :", String.valueOf(MIN_Y));
    }

    /**
     * Each view is removed and nulled only if it is still present, so a second call does nothing;
     * the methods that use the views expect them to exist.
     */
    public void removeViews() {
        if (centerView != null) {
            windowManager.removeView(centerView);
            centerView = null;
        }
        if (ringView != null) {
            windowManager.removeView(ringView);
            ringView = null;
        }
        if (lineView != null) {
            windowManager.removeView(lineView);
            lineView = null;
        }
    }

    /**
     * Puts the center at the middle of the real display and the ring radius pixels to its right;
     * 1080x1920 with radius 100 gives (540,960) and (640,960).
     */
    void initPositions(WindowManager displayWindowManager, Point centerPos, Point ringPos) {
        Display display = displayWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        centerPos.x = (size.x / 2);              //  center x
        centerPos.y = (size.y / 2);       //  center y

        ringPos.x = centerPos.x + radius;
        ringPos.y = (size.y / 2);

    }

    /**
     * Fills both two-element arrays with on-screen centers, adding radius/2 to each view's
     * top-left location; both views must still be attached.
     */
    public void getCenters(int[] centerAt, int[] ringCenterAt) {
        int[] centerPos = new int[2];
        int[] ringCenterPos = new int[2];
        centerView.getLocationOnScreen(centerPos);
        ringView.getLocationOnScreen(ringCenterPos);
        centerAt[0] = (centerPos[0] + (radius /  2));
        centerAt[1] = (centerPos[1] + (radius /  2));
        ringCenterAt[0] = (ringCenterPos[0] + (radius /  2));
        ringCenterAt[1] = (ringCenterPos[1] + (radius /  2));
    }

    /**
     * Resets both markers to the default layout for the current real display size, as after a
     * rotation, and resizes the line window, whose size was otherwise fixed at construction.
     */
    public void updateFullscreen() {
        Point size = new Point();
        Point center = new Point();
        Point ringCenter = new Point();
        initPositions(windowManager, center, ringCenter);
        layoutViews(0, 0, center, ringCenter);

        Display d = windowManager.getDefaultDisplay();

        d.getRealSize(size);

        fullParams.width = size.x;
        fullParams.height = size.y;
        windowManager.updateViewLayout(lineView, fullParams);
    }

    /**
     * atan2 takes dx first, so the angle is measured from straight down toward +x. With
     * flipRotation true, a ring to the right gives 90 degrees and rotation 90, below gives 0 and
     * 180, and above gives 180 and 0. Top-left corners work here because both views are the same
     * size.
     */
    void updateArrow(int x0, int y0, int x1, int y1) {
        double angle;
        float rotation;
        angle = Math.atan2((x1 - x0), ((y1 - y0))) * 180.0 / Math.PI;
        rotation = (flipRotation) ? (float) (180 - angle) : (float) -angle;
        arrowImage.setRotation(rotation);
    }

    /**
     * Places both markers at the given centers plus a shared offset, then recomputes the arrow and
     * the line.
     */
    public void layoutViews(int offsetX, int offsetY, Point center, Point ringCenter) {
        int[] centerPos = new int[2];
        int[] ringCenterPos = new int[2];
        centerView.getLocationOnScreen(centerPos);
        ringView.getLocationOnScreen(ringCenterPos);
        centerParams.x = center.x + offsetX - (radius / 2);
        centerParams.y = center.y + offsetY - (radius / 2);
        windowManager.updateViewLayout(centerView, centerParams);
        ringParams.x = ringCenter.x + offsetX - (radius / 2);
        ringParams.y = ringCenter.y + offsetY - (radius / 2);
        windowManager.updateViewLayout(ringView, ringParams);

        // The arrow and the line read the params just written, so they must come after both layout
        // updates.
        updateArrow(centerParams.x, centerParams.y, ringParams.x, ringParams.y);

        lineView.setLine(centerParams.x + radius / 2, centerParams.y + radius / 2, ringParams.x + radius / 2, ringParams.y + radius / 2);

    }

    /**
     * The state is stored first so that setVisibility later acts on the same set of views.
     */
    public void setState(int newState) {
        state = newState;
        switch (newState) {
            case 0:
            case 1:
                centerView.setVisibility(View.VISIBLE);
                ringView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
                break;
            // The center can be dragged while the line is hidden, and onTouch redraws the line
            // only while it is visible, so the endpoints and arrow are refreshed here.
            case 2:
                centerView.setVisibility(View.VISIBLE);
                if (ringView != null)
                    ringView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                    lineView.setLine(centerParams.x + radius / 2, centerParams.y + radius / 2, ringParams.x + radius / 2, ringParams.y + radius / 2);
                    updateArrow(centerParams.x, centerParams.y, ringParams.x, ringParams.y);
                }
                break;
        }
    }

    /**
     * Applies vis only to the views the current state shows, so hiding and showing again in state
     * 0 or 1 does not reveal the ring or line.
     */
    public void setVisibility(int vis) {
        switch (state) {
            case 0:
            case 1:
                centerView.setVisibility(vis);
                break;
            case 2:
                centerView.setVisibility(vis);
                ringView.setVisibility(vis);
                lineView.setVisibility(vis);
                break;
        }
    }


    /**
     * Finger travel since the press is added to the window position saved at the press; returning
     * true consumes every event, so the whole gesture stays with the touched view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (lineView != null)
                Logger.logDebug(targetTag, "Touch ACTION_DOWN w:" + lineView.getWidth() + " h:" + lineView.getHeight());
            if (view == centerView) {
                // Saves the start position, points dragParams at this view's params and computes
                // bounds for this view only.
                touchOffset = new Point(centerParams.x, centerParams.y);
                dragParams = centerParams;
                clampCenterBounds();
            } else if (view == ringView) {
                touchOffset = new Point(ringParams.x, ringParams.y);
                dragParams = ringParams;
                clampRingBounds();
            }
            downRawX = event.getRawX();
            downRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int offsetX = (int) (event.getRawX() - downRawX);
            int offsetY = (int) (event.getRawY() - downRawY);

            // A move is applied only while both coordinates stay in bounds; otherwise neither axis
            // moves.
            if ((touchOffset.x + offsetX) >= minX && (touchOffset.y + offsetY) >= minY &&
                    (touchOffset.x + offsetX) <= maxX && (touchOffset.y + offsetY) <= maxY) {

                dragParams.x = touchOffset.x + offsetX;
                dragParams.y = touchOffset.y + offsetY;
                windowManager.updateViewLayout(view, dragParams);
                // The line reads both params and one of them is dragParams, so it follows the
                // drag; the arrow waits until release.
                if (lineView.getVisibility() == View.VISIBLE)
                    lineView.setLine(centerParams.x + radius / 2, centerParams.y + radius / 2, ringParams.x + radius / 2, ringParams.y + radius / 2);

            } else {
                // Rebase: the current finger point and the last applied position become the new
                // start, so the view responds as soon as the finger turns back. With last applied
                // x 1000 and maxX 1030, a +50 move is rejected, and a -10 move from there gives
                // 990 and is applied.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                touchOffset.x = dragParams.x;
                touchOffset.y = dragParams.y;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int offsetx = (int) (event.getRawX() - downRawX);
            int offsety = (int) (event.getRawY() - downRawY);

            // On release the position comes from the last delta, and the arrow is updated from
            // both params while the line is showing.
            dragParams.x = touchOffset.x + offsetx;
            dragParams.y = touchOffset.y + offsety;
            windowManager.updateViewLayout(view, dragParams);
            if (lineView.getVisibility() == View.VISIBLE)
                updateArrow(centerParams.x, centerParams.y, ringParams.x, ringParams.y);
        }
        return true;
    }
}
