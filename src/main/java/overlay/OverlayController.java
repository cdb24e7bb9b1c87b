/*
 * Shows a macro's action tree in a draggable floating panel over other apps, and lets the user
 * edit, preview and capture screen points or regions for its actions. MacroCsvManager fills
 * macroNodes, the same list the adapter holds, and every edit or reload rewrites that list in
 * place before notifying the adapter. A click opens a type-specific dialog through openEditor,
 * which keeps it in currentPanel for types 17, 19 and the fallback. That dialog can switch to the
 * rectangle overlay or the drag-point picker, which dim the panel, hide the dialog and later
 * restore both. A long click posts Handler messages that draw markers and report an image match
 * score.
 */
package overlay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welrovio.touchmacro.MacroFileManagerActivity;
import com.welrovio.touchmacro.R;
import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.MyAccessibilityService;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.LabelPattern;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.PlayStatusStore;

import app.dialog.GestureSettingsDialog;
import app.dialog.PointPickerDialog;
import app.dialog.RectDialog;
import app.dialog.RectEditDialog;
import app.dialog.SelectionPanel;
import app.dialog.TapPointDialog;
import app.dialog.LineView;

import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.BitmapUtils;
import app.touch.macro.Logger;

import macro.playback.MacroListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/// Overlay UI controller responsible for displaying and managing
/// the floating macro panel and related overlay functionality.
public class OverlayController implements View.OnTouchListener {
    /**
     * Every overlay window of this controller (panel, line, two arrows, anchor, rectangle overlay,
     * picker buttons) is added, moved and removed through this manager.
     */
    private final WindowManager windowManager;
    Context context;
    VisibilityListener visibilityListener;
    private View panelView;
    /**
     * Panel window position at ACTION_DOWN; onTouch adds the finger's travel to it.
     */
    private int touchStartX, touchStartY;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, which stay valid while the panel window
     * itself moves under the finger.
     */
    private float touchStartRawX, touchStartRawY;
    private LineView lineView;
    private View arrowView;
    private View arrowView2;
    private View anchorView;
    /**
     * Built in setupViews over macroNodes; each data change calls notifyDataSetChanged on it.
     */
    private MacroListAdapter macroAdapter;
    private WindowManager.LayoutParams cropParams;
    /**
     * Non-null only while the full-screen rectangle overlay is attached; hideCropOverlay resets it
     * to null, which lets destroy skip removing it.
     */
    private SelectionPanel cropView = null;
    /**
     * Raw list of ActionGroup roots shared with macroAdapter; it is cleared and refilled rather
     * than replaced, so the adapter keeps seeing the same list object.
     */
    List macroNodes = new ArrayList<>();
    MatchCallback matchCallback;
    /**
     * Exists only between startCapture and finishCapture or restoreControls; finishCapture returns
     * early when it is null, so a second Capture tap does nothing.
     */
    private DragTargetOverlay regionPicker;
    /**
     * Dialog last stored by openEditor for types 17, 19 and the fallback; the rectangle and
     * capture paths call methods on it, so such a dialog must have been opened before them.
     */
    RectDialog currentPanel;
    /**
     * Replaced by loadFile when another file is loaded; saveAll writes the whole macroNodes list
     * back through it.
     */
    private MacroCsvManager macroStore;
    private String filePath;
    private WindowManager.LayoutParams panelParams;
    private WindowManager.LayoutParams arrowParams;
    private WindowManager.LayoutParams arrowParams2;
    private WindowManager.LayoutParams lineParams;
    /**
     * Reused buffer for anchorView's screen position; subtracting it turns screen coordinates into
     * the window coordinates the overlay params use.
     */
    int[] screenLocation = new int[2];
    /**
     * 171 dp in pixels; the panel's x is the display width minus this, which places it at the
     * right edge.
     */
    int panelWidth;
    int margin;
    /**
     * Used to centre the arrow windows on a point by subtracting half of it from both coordinates.
     */
    int arrowSize;
    Handler delayHandler = new Handler();
    /**
     * Indices of the highlighted group and child in macroNodes; -1 means none, and
     * restoreSelection prefers the child when it is set.
     */
    int selectedGroup = -1;
    int selectedChild = -1;
    private View pickerView;
    boolean transparent;
    /**
     * True only while showCropOverlay's window is attached; resizeCropToScreen acts only then.
     */
    boolean fullScreenCrop = false;
    /**
     * When false, clicks and long clicks on the list show a toast and are consumed instead of
     * opening anything.
     */
    boolean enabled = true;

    /// Creates the overlay controller and initializes the floating macro panel.
    public OverlayController(Context context, WindowManager windowManager, boolean isTransparent) {
        this.context = context;
        this.windowManager = windowManager;
        // The macro path comes from PlayStatusStore; loadFile later replaces it when the store's
        // change counter rises or a path is passed.
        filePath = new PlayStatusStore(this.context).getMacroFile();
        this.macroStore = new MacroCsvManager(filePath);
        try {
            // A read failure is rethrown unchecked, so construction fails instead of showing a
            // partly loaded list.
            macroStore.buildTreeFromRows(macroNodes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 151 + 20 = 171 dp; on a display with density 2.0 this is 342 px.
        panelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151F + 20F, this.context.getResources().getDisplayMetrics());
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.getResources().getDisplayMetrics());
        arrowSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, this.context.getResources().getDisplayMetrics());
        transparent = isTransparent;
        // Runs last because setupViews reads panelWidth, transparent, filePath and macroNodes set
        // above.
        setupViews();
    }

    /**
     * Scrolls the list to the selected entry.
     */
    private void restoreSelection(ExpandableListView listView) {
        // Any exception from the list is swallowed; with both indices at -1 nothing is selected.
        try {
            if (selectedChild >= 0) {
                listView.setSelectedChild(selectedGroup, selectedChild, true);
            } else if (selectedGroup >= 0) {
                listView.setSelectedGroup(selectedGroup);
            }
        } catch (Exception ignored) {}
    }

    private static void scrollToBottom(ExpandableListView listView) {
        // getCount counts the flattened visible rows, so count - 1 is the last row.
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * Dialog for type 19: its confirm buttons go to onMenuItemClick, and its cancel listener opens
     * the rectangle overlay.
     */
    private RectEditDialog createMenuDialog(MacroAction action) {
        RectEditDialog dialog = new RectEditDialog(context, action);

        dialog.setConfirmListener(view -> {
            onMenuItemClick(action, view);
        });

        dialog.setCancelListener(view -> {
            onMenuEditClick(view);
        });

        return dialog;
    }

    /**
     * Fallback dialog: reset opens the rectangle overlay and save starts the drag-point capture,
     * both working on currentPanel.
     */
    private PointPickerDialog createContextDialog(MacroAction action) {
        PointPickerDialog dialog = new PointPickerDialog(context, action);

        dialog.setConfirmListener(view -> {
            onContextMenuItemClick(action, view);
        });

        dialog.setResetListener(view -> {
            onContextEditClick(view);
        });

        dialog.setSaveListener(save -> {
            onStartCaptureClick(save);
        });

        return dialog;
    }

    /**
     * Type 3 dialog; it has only a confirm listener, so it offers no overlay or capture path.
     */
    private TapPointDialog createActionDialog(MacroAction action) {
        TapPointDialog dialog = new TapPointDialog(context, action);

        dialog.setConfirmListener(view -> {
            onActionMenuItemClick(action, view);
        });

        return dialog;
    }

    /**
     * Type 17 dialog; its reset listener opens the rectangle overlay.
     */
    private GestureSettingsDialog createPropertiesDialog(MacroAction action) {
        GestureSettingsDialog dialog = new GestureSettingsDialog(context, action);

        dialog.setConfirmListener(view -> {
            onPropertiesMenuItemClick(action, view);
        });

        dialog.setResetListener(view -> {
            onPropertiesEditClick(view);
        });

        return dialog;
    }

    /**
     * Returning true consumes the click, so the group neither expands nor collapses.
     */
    private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (!enabled) {
            Toast.makeText(v.getContext(), R.string.macro_not_activated, Toast.LENGTH_SHORT).show();
            return true;
        }
        // loadFile returns true when the macro changed since the last load; the list was just
        // rebuilt, so this click, whose position refers to the old rows, is dropped.
        if(loadFile(null) == true )
        {
            return true;
        }
        else
        {
            ActionGroup actionGroup = (ActionGroup) macroAdapter.getGroup(groupPosition);
            MacroAction script = actionGroup.trigger;

            // A false result from openEditor lets the list expand or collapse the group as usual.
            return openEditor(script);
        }
    }

    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (!enabled) {
            Toast.makeText(v.getContext(), R.string.macro_not_activated, Toast.LENGTH_SHORT).show();
            return true;
        }
        if(loadFile(null) == true )
        {
            return true;
        }
        else
        {
            // Children are ActionGroup entries too; the editor works on their trigger action.
            ActionGroup actionChildGroup = (ActionGroup) macroAdapter.getChild(groupPosition, childPosition);
            MacroAction script = actionChildGroup.trigger;

            return openEditor(script);
        }
    }


    private void onCaptureClick(View view) {
        // Capture button of the picker buttons panel; finishCapture reads the picked points and
        // saves the image.
        finishCapture();
    }

    private void onCancelClick(View view) {
        // Cancel button of the picker buttons panel; the picked points are dropped and the panel
        // and dialog come back.
        restoreControls();
    }

    private void onSaveRegion(LabelPattern rect) {
        // The dialog takes the chosen rectangle before hideCropOverlay shows it again and removes
        // the overlay.
        currentPanel.bindRect(rect);
        hideCropOverlay();
    }

    private void onCloseEditor() {
        // Close button: the overlay gets the dialog's rectangle back and is then removed, without
        // binding anything to the dialog.
        cropView.setRect(currentPanel.getRect());
        hideCropOverlay();
    }

    /**
     * Delete removes the item from the adapter and then writes the whole macroNodes list; save
     * only writes. Any other button id is ignored. The three handlers below follow the same rules.
     */
    private void onMenuItemClick(MacroAction item, View view) {
        if( view.getId()== R.id.btnDelete ) {
            macroAdapter.removeItem(item);
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
        else if(view.getId()== R.id.btnSave ) {
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
    }

    private void onMenuEditClick(View view) {
        showCropOverlay();
    }

    private void onContextEditClick(View view) {
        showCropOverlay();
    }

    private void onStartCaptureClick(View view) {
        startCapture();
    }

    private void onContextMenuItemClick(MacroAction item, View view) {
        if( view.getId()== R.id.btnDelete) {
            macroAdapter.removeItem(item);
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
        else if( view.getId()== R.id.btnSave ) {
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
    }

    private void onActionMenuItemClick(MacroAction item, View view) {
        if (view.getId() == R.id.btnDelete) {
            macroAdapter.removeItem(item);
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
        else if (view.getId() == R.id.btnSave) {
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
    }

    private void onPropertiesMenuItemClick(MacroAction item, View view) {
        if (view.getId() == R.id.btnDelete) {
            macroAdapter.removeItem(item);
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
        else if (view.getId() == R.id.btnSave) {
            macroStore.saveAll(macroNodes);
            macroAdapter.notifyDataSetChanged();
        }
    }

    private void onPropertiesEditClick(View view) {
        showCropOverlay();
    }
    /**
     * A long click previews a non-plain action on screen instead of opening its editor; plain
     * actions fall through to return false, so the list handles that long click itself.
     */
    private ExpandableListView.OnItemLongClickListener longClickListener = new ExpandableListView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l) {
            // gPos: the group of the packed position,
            // cPos: the child of the packed position, or -1 when the item is a group
            long pe = ((ExpandableListView) adapterView).getExpandableListPosition(i);
            int gPos = ExpandableListView.getPackedPositionGroup(pe);
            int cPos = ExpandableListView.getPackedPositionChild(pe);

            ActionGroup actionGroup;
            ActionGroup actionChild;
            MacroAction macroAction;

            if (!enabled) {
                Toast.makeText(view.getContext(), R.string.macro_not_activated, Toast.LENGTH_SHORT).show();
                return true;
            }
            // A reload drops this long click like a normal click, as its position refers to the
            // rows before the rebuild.
            if (loadFile(null) == true) {
                return true;
            } else {
                if (cPos >= 0) {
                    actionChild = (ActionGroup) macroAdapter.getChild(gPos, cPos);

                    macroAction = actionChild.trigger;

                    if (!macroAction.isPlainAction()) {

                        // Pending hide and preview messages are cleared so only the latest long
                        // click shows. The hide is due at 2000 ms; the preview runs at 50 ms with
                        // arg1 holding the listener's earlier paused state, which handleMessage
                        // restores afterwards.
                        messageHandler.removeMessages(0);
                        messageHandler.removeMessages(1);
                        messageHandler.sendEmptyMessageDelayed(0, 2000);
                        boolean paused = ImageAvailableListener.get().isPaused();
                        // The listener is left running for the crop that computeMatchScore
                        // requests.
                        ImageAvailableListener.get().pause(false);
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1, paused ? 1 : 0, 0, macroAction), 50);

                        return true;
                    }
                } else {
                    // Group rows use the group's trigger action the same way.
                    actionGroup = (ActionGroup) macroAdapter.getGroup(gPos);

                    macroAction = actionGroup.trigger;

                    if (!macroAction.isPlainAction()) {

                        messageHandler.removeMessages(0);
                        messageHandler.removeMessages(1);
                        messageHandler.sendEmptyMessageDelayed(0, 2000);
                        boolean paused = ImageAvailableListener.get().isPaused();
                        ImageAvailableListener.get().pause(false);
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1, paused ? 1 : 0, 0, macroAction), 50);

                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Built with a callback and no explicit looper, so messages run on the looper of the thread
     * that created the controller; what 0 hides markers, what 1 runs a preview.
     */
    Handler messageHandler = new Handler(this::handleMessage);

    /**
     * For one long click: at 50 ms the preview starts and sleeps 500 ms inside computeMatchScore
     * before drawing, and at 2000 ms what 0 hides the markers. Any other code returns false.
     */
    private boolean handleMessage(Message m) {

        if( m.what == 0 )
        {
            hideArrows();
            return true;
        }
        if( m.what == 1)
        {
            MacroAction action = (MacroAction) m.obj;
            // Runs before the markers are drawn, so its 500 ms sleep delays the drawing on this
            // handler's thread.
            double match = computeMatchScore(action);

            updateArrows(action.actionType,
                    action.startX, action.startY,
                    action.endX, action.endY);

            if (matchCallback != null) {
                matchCallback.onMatchScore(match);
            }

            // Restores the state saved at the long click: arg1 1 pauses the listener again, 0
            // leaves it running.
            ImageAvailableListener.get().pause(m.arg1 == 1);
            return true;
        }

        return false;
    }

    // Opens the edit dialog for the action's type; returns false for types without one.
    boolean openEditor(MacroAction script) {
        // Plain actions and these types have no editor; the false result lets a group click expand
        // or collapse normally.
        if( script.isPlainAction() ||
            script.actionType == 16 ||
            script.actionType == 15 ||
            script.actionType == 14 ||
            script.actionType == 13 ||
            script.actionType == 12 ||
            script.actionType == 11 ||
            script.actionType == 18 ||
                script.actionType == 10)
            return false;

        // Each branch sizes its dialog the same way: a copy of the window attributes gets width
        // 280 dp (840 px at density 3.0) and wrap-content height, and is set back.
        if (script.actionType == 3) {
            Dialog dialog;

            dialog = createActionDialog(script);

            // Set window parameters
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            WindowManager.LayoutParams copy = new WindowManager.LayoutParams();
            copy.copyFrom(layoutParams);
            copy.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
            copy.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(copy);

            // Set window type for overlay
            if (Build.VERSION.SDK_INT < 26) {
                // Below API 26 the dialog uses the older system alert type; API 26 and up requires
                // TYPE_APPLICATION_OVERLAY for windows shown over other apps.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

            // Show the dialog
            dialog.show();

            return true;
        } else if (script.actionType == 17) {
            GestureSettingsDialog dialog;

            // Type 17 opens the gesture settings dialog and, unlike type 3, is kept in
            // currentPanel so its reset button can open the rectangle overlay.
            dialog = createPropertiesDialog(script);

            // Set window parameters
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            WindowManager.LayoutParams copy = new WindowManager.LayoutParams();
            copy.copyFrom(layoutParams);
            copy.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
            copy.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(copy);

            // Set window type for overlay
            if (Build.VERSION.SDK_INT < 26) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

            // Show the dialog
            dialog.show();

            // Keep reference to currently open dialog
            currentPanel = dialog;
            return true;
        } else if (script.actionType == 19) {
            RectEditDialog dialog;

            // Type 19 gets the rectangle editor dialog.
            dialog = createMenuDialog(script);

            // Set window parameters
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            WindowManager.LayoutParams copy = new WindowManager.LayoutParams();
            copy.copyFrom(layoutParams);
            copy.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
            copy.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(copy);

            // Set window type for overlay
            if (Build.VERSION.SDK_INT < 26) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

            // Show the dialog
            dialog.show();

            // Keep reference to currently open dialog
            currentPanel = dialog;

            return true;
        } else {
            PointPickerDialog dialog;

            // Every other type uses the point picker dialog, whose save button starts the
            // drag-point capture.
            dialog = createContextDialog(script);

            // Set window parameters
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            WindowManager.LayoutParams copy = new WindowManager.LayoutParams();
            copy.copyFrom(layoutParams);
            copy.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
            copy.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(copy);

            // Set window type for overlay
            if (Build.VERSION.SDK_INT < 26) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

            // Show the dialog
            dialog.show();

            // Keep reference to currently open dialog
            currentPanel = dialog;

            return true;
        }
    }

    /**
     * Returns 100 × (1 − diff): a diff of 0.08 gives 92.0. diff stays at 255.0 when the image file
     * cannot be decoded or the crop returns null, giving 100 × (1 − 255) = −25400.
     */
    double computeMatchScore(MacroAction menuAction) {
        double diff = 255.0;

        final BitmapUtils utils = new BitmapUtils();
        Bitmap pattern;

        // The image at the action's imagePath is the reference; its width and height set the size
        // of the screen crop requested below.
        pattern = BitmapFactory.decodeFile(menuAction.imagePath);

        if (pattern != null) {

            try {
                // The crop is taken 500 ms after this call starts; on the long-click path that is
                // about 550 ms after the image listener was unpaused.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            boolean isRotated = AppSettings.touchPermission == 4;
            // getPixel returns packed ARGB, so the value is negative exactly when the top-left
            // pixel's alpha is 128 or more; opaque black 0xFF000000, for example, is negative.
            boolean isColored = pattern.getPixel(0, 0) < 0;

            // The crop is requested at the action's start point with the pattern's width and
            // height.
            Bitmap bitmap3 = ImageAvailableListener.get().cropImageForReplay(menuAction.startX, menuAction.startY,
                    pattern.getWidth(), pattern.getHeight(), isRotated, isColored, true);

            if( bitmap3 != null ) {
                diff = utils.compareBitmaps(bitmap3, pattern);
                Logger.logDebug(OverlayController.class.getName(), "Match = " + (1 - diff));
            }
            // The decoded pattern is recycled once the comparison is done.
            pattern.recycle();
        }

        return 100.0 * (1 - diff);
    }

    /**
     * Drag handle listener: the panel follows the finger, and the title bar takes the accent color
     * while held.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) panelView.getLayoutParams();
            touchStartRawX = event.getRawX();
            touchStartRawY = event.getRawY();
            touchStartX = params.x;
            touchStartY = params.y;
            panelView.findViewById(R.id.overlay_titlebar).setBackgroundColor(context.getColor(R.color.colorAccent));
        } else
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) panelView.getLayoutParams();
            // Offset from the down point: down at raw (500, 300) with the panel at (100, 50), then
            // a move to (520, 280), puts the panel at (120, 30).
            int dx = (int) (event.getRawX() - touchStartRawX);
            int dy = (int) (event.getRawY() - touchStartRawY);
            params.x = touchStartX + dx;
            params.y = touchStartY + dy;
            windowManager.updateViewLayout(panelView, params);
        } else
        if( event.getAction() == MotionEvent.ACTION_UP) {
            // Releasing the handle also hides any preview markers.
            hideArrows();
            panelView.findViewById(R.id.overlay_titlebar).setBackgroundColor(context.getColor(R.color.clsButton));
        }
        // Always true, so the handle keeps receiving the whole gesture.
        return true;
    }

    /**
     * Draws preview markers in screen coordinates: types 0, 2 and 20 get one arrow at the start
     * point, types 1, 4 and 5 get a line plus start and end arrows, and other types change
     * nothing.
     */
    void updateArrows(int actionType, int startX, int startY, int endX, int endY)
    {
        // anchorView is a 0×0 window at window position (0, 0); its screen position is the offset
        // the window manager adds, which is subtracted from every marker position.
        anchorView.getLocationOnScreen(screenLocation);

        if( actionType == 0 ||
            actionType == 2 ||
            actionType == 20 )
        {
            // Position arrow at the start point
            arrowParams.x = startX - screenLocation[0] - (arrowSize / 2);
            // Example with arrowSize 120 px and the anchor at (0, 63): a start point (500, 800)
            // gives window position (440, 677).
            arrowParams.y = startY - screenLocation[1] - (arrowSize / 2);
            windowManager.updateViewLayout(arrowView, arrowParams);
            arrowView.setVisibility(View.VISIBLE);
        } else if (actionType == 1 ||
                actionType == 4 ||
                actionType == 5 ){
            lineView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
            arrowView2.setVisibility(View.VISIBLE);
            anchorView.getLocationOnScreen(screenLocation);

            Point screenSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(screenSize);
            // The line window covers the full real display and is shifted by the negative anchor
            // offset, so its origin is the screen origin and setLine can take screen coordinates.
            lineParams.width = screenSize.x;
            lineParams.height = screenSize.y;
            lineParams.x = -screenLocation[0];
            lineParams.y = -screenLocation[1];

            windowManager.updateViewLayout(lineView, lineParams);

            lineView.setLine(startX, startY, endX, endY);

            // Position arrow at the start point
            arrowParams.x = startX - screenLocation[0] - (arrowSize / 2);
            arrowParams.y = startY - screenLocation[1] - (arrowSize / 2);
            windowManager.updateViewLayout(arrowView, arrowParams);

            // Position arrow at the end point
            arrowParams2.x = endX - screenLocation[0] - (arrowSize / 2);
            arrowParams2.y = endY - screenLocation[1] - (arrowSize / 2);
            windowManager.updateViewLayout(arrowView2, arrowParams2);

            // Calculate angle and rotate arrow
            double angle = 180 - Math.atan2(endX - startX, endY - startY) * 180 / Math.PI;
            // Only the end arrow is rotated. atan2 gets dx first, so the angle is measured from
            // the downward axis: an end directly below the start gives 180, directly right gives
            // 90, directly above gives 0.
            ImageView arrowImage = arrowView2.findViewById(R.id.imageArrow);
            arrowImage.setRotation((float) angle);
        }
    }

    void hideArrows()
    {
        // The windows stay attached while hidden; updateArrows moves and shows them again.
        arrowView.setVisibility(View.GONE);
        arrowView2.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
    }

    /**
     * Receives the percentage from computeMatchScore after each long-click preview; it is negative
     * when no comparison was made.
     */
    public interface MatchCallback {
        void onMatchScore(double score);
    }

    public void setMatchListener(MatchCallback callback) {
        this.matchCallback = callback;
    }
    /**
     * Inserts one row through the store, then rebuilds macroNodes from all rows so the tree
     * reflects the insert.
     */
    public void addMacros(String[] items) {
        macroStore.insertRow(-1, items);

        macroNodes.clear();

        try {
            macroStore.buildTreeFromRows(macroNodes);
        }catch (IOException e) {
            throw new RuntimeException(e);
        }

        ExpandableListView listView = panelView.findViewById(R.id.actionGroup);

        // The adapter is notified of the rebuilt rows; with more than one row the list is also
        // scrolled to its last row on the next frame.
        macroAdapter.notifyDataSetChanged();
        if (listView.getCount() > 1) {
            listView.post(() -> scrollToBottom(listView));
        }
    }
    public void setEnabled(boolean status) {
        enabled = status;
    }

    // Semi-transparent or opaque panel; also remembers the current panel position
    public void setTransparent(boolean on) {
        // Also records the current position in savedX and savedY; alpha is 0.5 when on and 1.0
        // when off.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panelView.getLayoutParams();
        savedX = params.x;
        savedY = params.y;
        transparent = on;

        if (on) {
            params.alpha = 0.5f;
        } else {
            params.alpha = 1.0f;
        }

        windowManager.updateViewLayout(panelView, params);
    }

    /**
     * -1 means no saved position; setupViews then places the panel at the right edge and top.
     */
    int savedX = -1, savedY = -1;

    // Moves the panel back to the top right corner when it is shown
    public void setVisibilityMode(int mode) {
        // Showing resets the panel to the top right: with a 1080 px wide display and panelWidth
        // 342 px, x becomes 738 and y 0. Every mode also hides the preview markers.
        if (mode == View.VISIBLE) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            panelParams.x = metrics.widthPixels - panelWidth;
            panelParams.y = 0;
            windowManager.updateViewLayout(panelView, panelParams);
        }
        panelView.setVisibility(mode);
        hideArrows();
    }
    public boolean isPanelVisible() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Marks the entries whose target index matches and scrolls the selection into view.
     */
    public void updateSelection(int targetIndex) {
         // Marks every group and child whose targetIndex equals the given one. The last match wins
         // selectedGroup, and a child match also sets selectedChild.
         ExpandableListView listView = panelView.findViewById(R.id.actionGroup);

        // Read before the adapter refresh, so the visible range below reflects the rows shown
        // before the change.
        int first = listView.getFirstVisiblePosition();

        selectedGroup = -1;
        selectedChild = -1;
        boolean changed = false;

            for (int i = 0; i < macroNodes.size(); i++)
            {
            ActionGroup ag = (ActionGroup) macroNodes.get(i);

            // Groups are matched on their trigger's targetIndex.
            boolean sel = ag.trigger.targetIndex == targetIndex;

            if( ag.enabled != sel )
                changed = true;

            ag.enabled = sel;

            if (sel) {
                selectedGroup = i;
            }

            // Children are searched only under plain-action groups; a child match overrides an
            // earlier group match.
            if( ag.trigger.isPlainAction() ) {
                for (int j = 0; j < ag.actions.size(); j++) {
                    ActionGroup act = ag.actions.get(j);
                    boolean csel = act.trigger.targetIndex == targetIndex;

                    if (act.enabled != csel) {
                        changed = true;
                    }
                    act.enabled = csel;

                    if (csel) {
                        selectedGroup = i;
                        selectedChild = j;
                    }
                }
            }
        }

        // When no flag changed, the list is left alone, so repeating the same index does no work.
        if( changed == true ) {
            listView.clearChoices();

            int last = listView.getLastVisiblePosition();

            long firstPacked = listView.getExpandableListPosition(first);
            int firstGroup = ExpandableListView.getPackedPositionGroup(firstPacked);
            int firstChild = ExpandableListView.getPackedPositionChild(firstPacked);

            long lastPacked = listView.getExpandableListPosition(last);
            int lastGroup = ExpandableListView.getPackedPositionGroup(lastPacked);
            int lastChild = ExpandableListView.getPackedPositionChild(lastPacked);

            boolean canSetChild = true;
            // A selected group counts as in view only when it lies strictly between the first and
            // last visible groups; with groups 3 to 7 on screen, group 3 or 7 counts as not in
            // view. With no match selectedGroup is -1, this is false, and restoreSelection then
            // does nothing.
            if (selectedChild < 0) {
                canSetChild = selectedGroup > firstGroup && selectedGroup < lastGroup;
            } else {
                // A lastChild of -1 means the last visible row is a group header, which places no
                // upper limit on the child index.
                canSetChild = selectedGroup >= firstGroup
                        && selectedGroup <= lastGroup
                        && selectedChild >= firstChild
                        && (selectedChild <= lastChild || lastChild == -1);
            }
            // The child's group is expanded so its row exists to be selected.
            if (selectedChild >= 0) {
                listView.expandGroup(selectedGroup);
            }

            macroAdapter.notifyDataSetChanged();

            // When the target is not already in view, restoreSelection scrolls to it 100 ms after
            // the adapter refresh.
            if (canSetChild == false) {

                delayHandler.postDelayed(() -> {
                    restoreSelection(listView);
                }, 100);
            }
        }
    }

    /**
     * Resizes the rectangle overlay to the display's current real size; does nothing when that
     * overlay is not shown.
     */
    public void resizeCropToScreen() {
        if( fullScreenCrop ) {
            Point screenSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(screenSize);

            cropParams.width = screenSize.x;
            cropParams.height = screenSize.y;
            windowManager.updateViewLayout(cropView, cropParams);
        }
    }

    /**
     * Told true when the rectangle overlay opens and false when it closes; showCropOverlay and
     * hideCropOverlay call it directly, so it must be set before either runs.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public void setStateListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Synchronized with restoreControls and loadFile on this controller. Both handle centers are
     * read before the picker is removed, and the saved points come from that read.
     */
    synchronized void finishCapture()
    {
        int [] start = new int [2];
        int [] end = new int [2];

        if( regionPicker == null ) return;

        regionPicker.getCenters(start, end);
        regionPicker.removeViews();
        regionPicker = null;

        // Saving happens 500 ms after the listener is unpaused and the picker windows are removed.
        ImageAvailableListener.get().pause(false);

        messageHandler.postDelayed(() -> {
            saveCapturedImage(start, end);
        }, 500);
    }

    // Crops the picked region into a new image file and hands it to the open editor.
    private void saveCapturedImage(int[] start, int[] end) {
        // The new PNG goes into the image directory of the current macro file; the crop is
        // requested at the start point with width and height AppSettings.imageSize.
        String png = MacroCsvManager.newPngName();
        String file = MacroCsvManager.imageDirFor(filePath) + "/" + png;

        ImageAvailableListener.get().cropImage(start[0], start[1],
                AppSettings.imageSize, AppSettings.imageSize, file);

        // The open dialog receives the file name, full path and both points, then restoreControls
        // shows it again.
        currentPanel.setInfo(png, file, new Point(start[0], start[1]), new Point(end[0], end[1]));

        restoreControls();
    }

    /**
     * Undoes startCapture: the panel becomes opaque again, the picker and its buttons window are
     * removed when present, the running service is told the overlay is visible, and the dialog is
     * shown. The null checks let it run after finishCapture has already removed the picker.
     */
    synchronized void restoreControls()
    {
        capturing = false;

        WindowManager.LayoutParams params = panelParams;
        params.alpha = 1.0f;
        windowManager.updateViewLayout(panelView, params);

        if( regionPicker != null) regionPicker.removeViews();
        regionPicker = null;

        if (pickerView != null) {
            windowManager.removeView(pickerView);
            pickerView = null;
        }

        Intent intent = null;

        // The accessibility service takes precedence; when neither service runs, no intent is
        // sent.
        if (MyAccessibilityService.isRunning()) {
            intent = new Intent(context, MyAccessibilityService.class);
        } else if (TouchMacroService.isRunning()) {
            intent = new Intent(context, TouchMacroService.class);
        }

        if ( intent != null ) {
            intent.setAction(MacroEvent.OVERLAY_CONTROLLER_VISIBLE.getValue());
            intent.putExtra("visibility", true);
            context.startService(intent);

        }

        currentPanel.show();
    }

    /**
     * Set by startCapture and cleared by restoreControls.
     */
    boolean capturing = false;

    /**
     * Enters drag-point capture: the panel goes fully transparent, markers are hidden, the picker
     * windows cover the screen and a Capture/Cancel window is added, then the service is told and
     * the dialog hidden.
     */
    void startCapture()
    {
        int windowType;
        Point screenSize = new Point();

        anchorView.getLocationOnScreen(screenLocation);

        // Above N_MR1 means API 26 and up, where TYPE_APPLICATION_OVERLAY is required; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        capturing = true;
        WindowManager.LayoutParams params = panelParams;
        // Alpha 0 hides the panel without removing its window, so restoreControls only has to
        // restore the alpha.
        params.alpha = 0;
        windowManager.updateViewLayout(panelView, params);

        hideArrows();

        windowManager.getDefaultDisplay().getRealSize(screenSize);

        regionPicker = new DragTargetOverlay(context, windowManager);

        // Shifted by the negative anchor position so the picker works in screen coordinates,
        // starting from the dialog's current points.
        regionPicker.layoutViews(-screenLocation[0],-screenLocation[1], currentPanel.getStartPoint(), currentPanel.getEndPoint());

        // Picker state per action type: 0 and 20 map to 0, 1 to 2, 2 to 1; other types leave the
        // picker's initial state.
        switch (currentPanel.getActionType()){
            case 0:
                regionPicker.setState(0);
                break;
            case 1:
                regionPicker.setState(2);
                break;
            case 2:
                regionPicker.setState(1);
                break;
            case 20:
                regionPicker.setState(0);
                break;
        }

        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        pickerView = inflater.inflate(R.layout.panel_drag_picker, null);

        final int flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                flags,
                PixelFormat.TRANSLUCENT
        );

        lParams.gravity = Gravity.TOP | Gravity.START;
        // The buttons window sits 30 dp right of and 60 dp below the top-left corner.
        lParams.x =  BitmapUtils.dpToPx(30, context);
        lParams.y =  BitmapUtils.dpToPx(60, context);

        // Add the view to the window
        windowManager.addView(pickerView, lParams);

        pickerView.findViewById(R.id.btnCapture).setOnClickListener(this::onCaptureClick);

        pickerView.findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClick);

        Intent intent = null;

        if (MyAccessibilityService.isRunning()) {
            intent = new Intent(context, MyAccessibilityService.class);
        } else if (TouchMacroService.isRunning()) {
            intent = new Intent(context, TouchMacroService.class);
        }

        if( intent != null) {
            intent.setAction(MacroEvent.OVERLAY_CONTROLLER_VISIBLE.getValue());
            intent.putExtra("visibility", false);
            context.startService(intent);

        }

        // Hidden, not dismissed, so restoreControls can show the same dialog again.
        currentPanel.hide();
    }

    /**
     * Opens the full-screen rectangle overlay for the open dialog; the panel drops to alpha 0.3
     * and the dialog stays hidden until hideCropOverlay.
     */
    void showCropOverlay() {
        int windowType;
        Point screenSize = new Point();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        fullScreenCrop = true;
        WindowManager.LayoutParams params = panelParams;
        params.alpha = 0.3f;
        windowManager.updateViewLayout(panelView, params);

        hideArrows();

        windowManager.getDefaultDisplay().getRealSize(screenSize);

        cropView = new SelectionPanel(context);

        final int FLAGS = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Create LayoutParams
        cropParams = new WindowManager.LayoutParams(
                AppSettings.pixelWidth,
                AppSettings.pixelHeight,
                windowType,
                FLAGS,
                PixelFormat.TRANSLUCENT
        );

        cropParams.gravity = Gravity.TOP | Gravity.START;
        cropParams.x = 0;
        cropParams.y = 0;

        // Add the view to the window
        windowManager.addView(cropView, cropParams);

        // The window is added at the AppSettings size and then resized to the display's real size,
        // the same size resizeCropToScreen applies later.
        cropParams.width = screenSize.x;
        cropParams.height = screenSize.y;

        windowManager.updateViewLayout(cropView, cropParams);

        cropView.setVisibility(View.VISIBLE);

        currentPanel.hide();
        visibilityListener.onVisibilityChanged(true);

        // The overlay starts from the dialog's current rectangle; save binds the new one to the
        // dialog, close does not.
        cropView.setRect(currentPanel.getRect());

        cropView.setSaveButtonClickListener(this::onSaveRegion);

        cropView.setCloseButtonClickListener(this::onCloseEditor);
    }

    /**
     * Reverses showCropOverlay, ending by removing the window and clearing cropView.
     */
    void hideCropOverlay() {
        fullScreenCrop = false;
        WindowManager.LayoutParams params = panelParams;
        params.alpha = 1.0f;
        windowManager.updateViewLayout(panelView, params);

        currentPanel.show();
        visibilityListener.onVisibilityChanged(false);

        windowManager.removeView(cropView);
        cropView = null;
    }

    /// Sets up overlay views and defines their layout parameters.
    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate panel
        Context overlayContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
        // The AppCompat dialog theme wrapper lets the panel layout be inflated with themed
        // attributes outside an activity.
        panelView = View.inflate(overlayContext, R.layout.panel_macro_overlay, null);

        // Only the drag handle moves the panel; the controller itself is its touch listener.
        panelView.findViewById(R.id.dragHandle).setOnTouchListener(this);

        TextView textView = panelView.findViewById(R.id.overlay_title);
        String name = MacroFileManagerActivity.getMacroName(filePath);
        textView.setText(name);

        ExpandableListView listView = panelView.findViewById(R.id.actionGroup);

        macroAdapter = new MacroListAdapter(context, listView, this.macroNodes);

        listView.setAdapter(macroAdapter);
        // A null group indicator removes the default expand arrow from group rows.
        listView.setGroupIndicator(null);

        listView.setOnGroupClickListener((parent, view, groupPosition, id) -> onGroupClick(parent, view, groupPosition, id));
        listView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> onChildClick(parent, view, groupPosition, childPosition, id));

        listView.setOnItemLongClickListener(longClickListener);

        // Layout params
        int windowType;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }


        // Not focusable and not touch modal, so the panel takes only touches inside it and
        // keyboard focus stays with the app below.
        panelParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        panelParams.gravity = Gravity.TOP | Gravity.START;
        if (transparent) {
            panelParams.alpha = 0.5f;
        } else {
            panelParams.alpha = 1.0f;
        }

        // Position on right edge
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // With no saved position the panel starts at the right edge and top, e.g. x = 1080 − 342 =
        // 738 on a 1080 px wide display.
        panelParams.x = savedX == -1 ? metrics.widthPixels - panelWidth : savedX;

        panelParams.y = savedY == -1 ? 0 : savedY;

        OverlayLayouts.apply(panelParams);

        // Add the panel view
        windowManager.addView(panelView, panelParams);

        // The line window is not touchable, so the line never blocks taps; it starts hidden.
        lineView = new LineView(context);

        lineParams = new WindowManager.LayoutParams(
                AppSettings.pixelWidth,
                AppSettings.pixelHeight,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        lineParams.gravity = Gravity.TOP | Gravity.START;
        // screenLocation is still (0, 0) here because the anchor has not been added yet;
        // updateArrows recomputes the offset before each use.
        lineParams.x = -screenLocation[0];
        lineParams.y = -screenLocation[1];

        windowManager.addView(lineView, lineParams);

        lineView.setVisibility(View.GONE);


        // arrows
        arrowView = inflater.inflate(R.layout.img_arrow, null);

        // Setup layout parameters
        arrowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        arrowParams.gravity = Gravity.TOP | Gravity.START;
        arrowParams.x = 0;
        arrowParams.y = 0;

        // Add the view to the window
        windowManager.addView(arrowView, arrowParams);
        arrowView.setVisibility(View.GONE);


        // second arrow
        // Inflate the layout
        arrowView2 = inflater.inflate(R.layout.img_arrow_end, null);

        // Create LayoutParams
        arrowParams2 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        arrowParams2.gravity = Gravity.TOP | Gravity.START;
        arrowParams2.x = 0;
        arrowParams2.y = 0;

        // Add the view to the window
        windowManager.addView(arrowView2, arrowParams2);
        arrowView2.setVisibility(View.GONE);


        // Invisible 0×0 window at position (0, 0); its on-screen location is the offset used to
        // convert screen coordinates for the marker and picker windows.
        anchorView = new View(context);
        // Setup layout parameters
        WindowManager.LayoutParams anchorParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        anchorParams.gravity = Gravity.TOP | Gravity.START;
        anchorParams.x = 0;
        anchorParams.y = 0;
        anchorParams.width = 0;
        anchorParams.height = 0;
        // Add the view to the window
        windowManager.addView(anchorView, anchorParams);
    }

    public String getFileName() {
        // Returns "No File" when no path is set.
        return filePath == null ? "No File" : filePath;
    }

    /// Releases resources and removes overlay views from the window manager.
    public void destroy() {
        // The five windows from setupViews are removed unconditionally, while the rectangle
        // overlay, picker and picker buttons are removed only when present; call it once per
        // controller.
        windowManager.removeView(anchorView);
        windowManager.removeView(panelView);
        windowManager.removeView(arrowView);
        windowManager.removeView(arrowView2);
        windowManager.removeView(lineView);

        if(cropView != null) {
            windowManager.removeView(cropView);
        }
        cropView = null;

        if (regionPicker != null) {
            regionPicker.removeViews();
            regionPicker = null;
        }
        if (pickerView != null) {
            windowManager.removeView(pickerView);
            pickerView = null;
        }
    }

    /**
     * Reloads when PlayStatusStore's change counter is above 0 or a path is given; a non-null path
     * wins over the store's file. Returns true only for a raised counter: a click handler passing
     * null with counter 2 reloads, resets the counter to 0 and gets true, while an explicit path
     * with counter 0 reloads but returns false.
     */
    public synchronized boolean loadFile(String path) {

        PlayStatusStore playstore = new PlayStatusStore(context);
        int counter = playstore.getMacroChangeCounter();

        if( counter > 0 || path != null ) {

            if (macroStore != null) {
                // Rows of the old store are cleared before it is replaced.
                macroStore.clearRows();
            }

            // a raised counter means PlayStatusStore's macro, which may be another file now
            filePath = path != null ? path : playstore.getMacroFile();
            ((TextView) panelView.findViewById(R.id.overlay_title)).setText(MacroFileManagerActivity.getMacroName(filePath));

            this.macroStore = new MacroCsvManager(filePath);

            // Cleared and refilled in place, so the adapter built in setupViews keeps pointing at
            // the same list.
            macroNodes.clear();

            try {
                macroStore.buildTreeFromRows(macroNodes);
            }catch (IOException e) {
                throw new RuntimeException(e);
            }

            macroAdapter.notifyDataSetChanged();
        }
        // Reset on every call, including when nothing was reloaded.
        playstore.resetMacroChangeCounter();
        return counter > 0;
    }

}
