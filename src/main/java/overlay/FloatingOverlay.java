/*
 * Shows a panel and a small resize handle as two separate system overlay windows, centred on the
 * real display when the constructor adds them, with the handle at the panel's bottom-right corner.
 * One touch listener serves both views and tells them apart by view id, 1 meaning the handle. Each
 * ACTION_DOWN records the finger and window start positions and recomputes the shared drag limits
 * for that window. Each ACTION_MOVE then shifts the window by the finger's travel inside those
 * limits. Dragging the panel carries the handle along, and dragging the handle resizes the panel
 * to reach it.
 */
package overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welrovio.touchmacro.R;

import app.autostart.AppSettings;

import app.touch.macro.Logger;

public class FloatingOverlay implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener
{
    private View resizeHandle, panelView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams panelParams,handleParams;

    private int initialX,initialY;
    private float touchDownX,touchDownY;
    /**
     * Drag limits shared by both windows and overwritten at every ACTION_DOWN for the touched
     * view, so they describe only the window currently being dragged.
     */
    private int minX = -1, minY = -1,maxX = -1,maxY = -1;

    int rotation,margin;
    int defaultSize;

    Context context;


    public FloatingOverlay(Context context, WindowManager wm)
    {
        windowManager = wm;

        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        int ol_flag;

        panelView = inflater.inflate(R.layout.overlay,null);
        // onTouch treats id 1 as the handle, so the panel must keep a different id.
        panelView.setId(0);
        // API levels above 25 require TYPE_APPLICATION_OVERLAY for app overlays, and older ones
        // use TYPE_PHONE.
        if(Build.VERSION.SDK_INT>25)ol_flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else ol_flag = WindowManager.LayoutParams.TYPE_PHONE;

        // 140 dp in pixels, e.g. 420 px at density 3.0. It is the panel's start size and the
        // fallback whenever its width or height is not positive.
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,140 , context.getResources().getDisplayMetrics());

        // Width and height start as WRAP_CONTENT, a negative constant, until updatePositions or a
        // handle drag sets them, and the x and y passed here are replaced below. Not touch-modal
        // lets touches outside the panel reach the windows behind.
        panelParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,defaultSize,defaultSize,ol_flag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,PixelFormat.TRANSLUCENT);

        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);

        // E.g. a 1080 px wide display and a 420 px panel give startX = 540 - 210 = 330.
        int startX = (size.x / 2) - defaultSize/2 ;
        int startY = (size.y / 2) - defaultSize/2;


        panelParams.gravity = Gravity.TOP | Gravity.LEFT;
        panelParams.x = startX;
        panelParams.y = startY;

        if(AppSettings.overlayTransparency > 0)panelParams.alpha = .7f;
        OverlayLayouts.apply(panelParams);
        windowManager.addView(panelView, panelParams);

        resizeHandle = inflater.inflate(R.layout.overlay_handle, null);
        resizeHandle.setId(1);

        margin =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, context.getResources().getDisplayMetrics());
        int resizeW =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, context.getResources().getDisplayMetrics());
        int resizeH =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, context.getResources().getDisplayMetrics());

        handleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,resizeW,resizeH,ol_flag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,PixelFormat.TRANSLUCENT);

        // The handle sits at the panel's bottom-right corner
        handleParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With those numbers the handle starts at x = 330 + 420 = 750.
        handleParams.x = startX + defaultSize;
        handleParams.y = startY + defaultSize;

        if(AppSettings.overlayTransparency > 0)handleParams.alpha = .7f;
        windowManager.addView(resizeHandle, handleParams);

        panelView.setOnTouchListener(this);
        panelView.setOnLongClickListener(this);
        resizeHandle.setOnTouchListener(this);
        resizeHandle.setOnLongClickListener(this);
    }

    /**
     * The gap between params.x and the view's real on-screen x becomes minX, so the window can
     * move until its on-screen left edge reaches 0, and maxX stops its right edge at the display
     * width; y works the same way.
     */
    private void computeBounds(View v, WindowManager.LayoutParams params)
    {
        int[] tmpCoord = new int[2];
        View resizeSource;

        if(v == null) return;

        Point display = new Point();
        windowManager.getDefaultDisplay().getRealSize(display);

        resizeSource = v;

        resizeSource.getLocationOnScreen(tmpCoord);

        minX = params.x - tmpCoord[0];
        minY = params.y - tmpCoord[1];

        // Example: params.x 330 shown at screen x 330 gives minX 0 and, for a 420 px view on a
        // 1080 px display, maxX = 1080 + 0 - 420 = 660.
        maxX = (display.x + minX) - resizeSource.getWidth();
        maxY = (display.y + minY) - resizeSource.getHeight();

        Logger.logDebug("MIN_X        :",String.valueOf(minX));
        Logger.logDebug("MIN_Y        :",String.valueOf(minY));
    }

    /**
     * Handle limits: minX/minY keep it at least 40 px right of and below the panel's x and y.
     * maxX/maxY let its top-left corner reach the display edge, corrected by the panel's
     * layout-to-screen offset, with no handle size subtracted.
     */
    private void computeHandleBounds()
    {
        int[] tmpCoord = new int[2];

        if(handleParams == null) return;

        Point display = new Point();
        windowManager.getDefaultDisplay().getRealSize(display);

        // The handle may not come closer than 40 px to the panel's origin
        minX = panelParams.x + 40;
        minY = panelParams.y + 40;

        panelView.getLocationOnScreen(tmpCoord);

        int relativeX = panelParams.x - tmpCoord[0];
        int relativeY = panelParams.y - tmpCoord[1];

        maxX = display.x + relativeX;
        maxY = display.y + relativeY;

        Logger.logDebug("MIN_X        :",String.valueOf(minX));
        Logger.logDebug("MIN_Y        :",String.valueOf(minY));
    }

    public void removeViews()
    {
        windowManager.removeView(resizeHandle);
        windowManager.removeView(panelView);
    }

    /**
     * location may be null to skip the on-screen position. size needs two slots and gets
     * defaultSize for any dimension still WRAP_CONTENT or otherwise not positive.
     */
    public void getViewSizes(int[] location, int[] size)
    {
        if (location != null)panelView.getLocationOnScreen(location);

        size[0] = panelParams.width <= 0? defaultSize:panelParams.width;
        size[1] = panelParams.height <= 0? defaultSize:panelParams.height;
    }

    /**
     * Recentres both windows and resets the panel to defaultSize in both directions, undoing any
     * resize. On a 2400 x 1080 display with a 420 px panel, the panel goes to (990, 330) and the
     * handle to (1410, 750).
     */
    public void updatePositions()
    {
        Point size = new Point();

        windowManager.getDefaultDisplay().getRealSize(size);

        int startXHandle = (size.x / 2) - defaultSize/2;
        int startYHandle = (size.y / 2) - defaultSize/2;

        handleParams.x = startXHandle + defaultSize;
        handleParams.y = startYHandle + defaultSize;
        windowManager.updateViewLayout(resizeHandle,handleParams);

        panelParams.x = startXHandle;
        panelParams.y = startYHandle;
        panelParams.width = defaultSize;
        panelParams.height = defaultSize;
        windowManager.updateViewLayout(panelView, panelParams);
    }

    public void setVisibility(int visibility)
    {
        resizeHandle.setVisibility(visibility);
        panelView.setVisibility(visibility);
    }



    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            rotation = windowManager.getDefaultDisplay().getRotation();

            touchDownX = event.getRawX();
            touchDownY = event.getRawY();

            if(v.getId() == 1 )
            {
                initialX = handleParams.x;
                initialY = handleParams.y;
                // Recomputing here matters because the limit fields serve both windows, and the
                // panel may have moved or resized since the previous drag.
                computeHandleBounds();
            }
            else
            {
                initialX = panelParams.x;
                initialY = panelParams.y;
                computeBounds(panelView, panelParams);
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int diffX,diffY;

            diffX = (int) (event.getRawX() - touchDownX);
            diffY = (int) (event.getRawY() - touchDownY);

            if(v.getId() == 1 )
            {
                // Out of bounds: restart the drag from the current position
                if(initialX + diffX < minX || initialY + diffY < minY
                || initialX + diffX > maxX || initialY + diffY > maxY)
                {
                    // Example: minX 100, initialX 110 and a finger 15 px to the left give 95, so
                    // the handle stays at 110 and later moves count from this finger position
                    // instead of jumping back.
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();

                    initialX = handleParams.x;
                    initialY = handleParams.y;

                    return true;
                }

                handleParams.x = initialX + diffX ;
                handleParams.y = initialY + diffY;

                windowManager.updateViewLayout(resizeHandle,handleParams);

                // Resize the panel to reach the handle, rounded down to even sizes
                int newWidth = Math.max(handleParams.x - panelParams.x + handleParams.width, 40);
                int newHeight = Math.max(handleParams.y - panelParams.y + handleParams.height, 40);

                panelParams.width = ((newWidth/2) * 2);
                panelParams.height = ((newHeight/2) * 2);

                windowManager.updateViewLayout(panelView,panelParams);
            }
            else
            {
                if(initialX + diffX < minX || initialY + diffY < minY
                   || initialX + diffX > maxX || initialY + diffY > maxY)
                {
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();

                    initialX = panelParams.x;
                    initialY = panelParams.y;

                    return true;
                }

                panelParams.x = initialX + diffX;
                panelParams.y = initialY + diffY;

                windowManager.updateViewLayout(panelView, panelParams);

                // Until a resize sets a real width, the handle is placed with defaultSize: a panel
                // moved to x 400 at 420 px wide puts the handle at 820.
                int textureWidth = panelParams.width <= 0? defaultSize:panelParams.width;
                int textureHeight = panelParams.height <= 0? defaultSize:panelParams.height;

                handleParams.x = panelParams.x + textureWidth;
                handleParams.y = panelParams.y + textureHeight;

                windowManager.updateViewLayout(resizeHandle,handleParams);
            }
        }

        // Every event on either view is reported as handled, including ACTION_UP, which changes
        // nothing; the next ACTION_DOWN starts a fresh drag.
        return true;
    }
}
