/*
 * Edits a MacroAction that aims at one screen point or a pair of points: image name and path,
 * start and end coordinates, rate and count switches with their fields, a pixel label pattern and
 * one of four timer modes. The constructor copies these values from the action into the dialog.
 * setInfo and bindRect update them from outside while the dialog is open, and saveSettings writes
 * them back into the same action when Save or Delete is clicked. The panel's separate save button
 * forwards to saveListener only while ScreenCaptureManager reports an active projection. The reset
 * listener must be set before the dialog is first shown, because onCreate reads it only once.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.welrovio.touchmacro.pro.R;

import java.util.Locale;

import app.autostart.LabelPattern;
import app.autostart.MacroAction;

public class PointPickerDialog extends RectDialog {

    LabelPattern pattern;
    /**
     * The four timer-mode labels; the stored mode is used directly as an index into this array, so
     * it must be 0 to 3.
     */
    final String[] modeLabels;
    View.OnClickListener confirmListener;
    View.OnClickListener saveListener;
    /**
     * Read only once, in onCreate, for the reset button.
     */
    View.OnClickListener resetListener;
    MacroAction settings;
    Context context;
    InputMethodManager inputMethods;
    Handler handler;
    AlertDialog pickerDialog;
    int mode;
    /**
     * Image name and path held until the save; setInfo replaces them.
     */
    String imageName, imagePath;
    /**
     * These are final, so setInfo copies coordinates into the same Point objects, and callers of
     * getStartPoint or getEndPoint see later changes.
     */
    final Point startPoint, endPoint;
    private EditText rateInput, countInput;
    private SwitchMaterial rateSwitch, countSwitch;
    private EditText focusedEditText = null;

    /**
     * Settings are saved before confirmListener runs, so the listener sees the updated values. The
     * dialog is dismissed last. A save that fails keeps the dialog open on Save; Delete goes on.
     */
    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!saveSettings() && view.getId() == R.id.btnSave) return;
            if (confirmListener != null) {
                confirmListener.onClick(view);
            }
            PointPickerDialog.this.dismiss();
        }
    };

    public PointPickerDialog(Context context, MacroAction props) {
        super(context, R.style.AppThemeDialog);
        settings = props;
        this.context = context;
        inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();

        mode = settings.pauseTime;
        // A new LabelPattern built from the string form keeps bindRect from changing the action's
        // pattern before a save.
        pattern = new LabelPattern(props.labelPattern.toString());
        imageName = props.imageName;
        imagePath = props.imagePath;
        // The dialog keeps its own Point objects built from the action's coordinates, so edits
        // reach the action only when it is saved.
        startPoint = new Point(props.startX, props.startY);
        endPoint = new Point(props.endX, props.endY);
        modeLabels = new String[]{context.getString(R.string.dialog_point_picker_mode_get_color),
                context.getString(R.string.dialog_point_picker_mode_wait_color),
                context.getString(R.string.dialog_point_picker_mode_wait_and_fail),
                context.getString(R.string.dialog_point_picker_mode_wait_for_change)};
    }

    /**
     * Driven by the count switch; it enables or disables the count field together with the mode,
     * coordinate, pixel and reset controls.
     */
    private void setControlsEnabled(boolean enabled) {
        countInput.setEnabled(enabled);
        findViewById(R.id.point_picker_mode_container).setEnabled(enabled);
        findViewById(R.id.point_picker_mode_text).setEnabled(enabled);
        findViewById(R.id.point_picker_coordinates_container).setEnabled(enabled);
        findViewById(R.id.point_picker_pixel_text).setEnabled(enabled);
        findViewById(R.id.point_picker_pixel_container).setEnabled(enabled);
        findViewById(R.id.gesture_panel_num_input).setEnabled(enabled);
        findViewById(R.id.reset_button).setEnabled(enabled);
        findViewById(R.id.mode_button).setEnabled(enabled);
    }

    private void showModeChooser(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppThemeDialogRTL);
        DialogInterface.OnClickListener doneListener = (dialog, which) -> onModeSelected(dialog, which);
        builder.setTitle(R.string.dialog_point_picker_timer_mode);
        // Preselects the current mode, which here is also the list index.
        builder.setSingleChoiceItems(modeLabels, mode, doneListener);
        builder.setPositiveButton(R.string.dialog_done, null);
        pickerDialog = builder.create();
        Window window = pickerDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(wlp);
        // The width is fixed at 280 dp converted to pixels, and the height wraps the list.
        lp.width = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, v.getContext().getResources().getDisplayMetrics());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // The window type is chosen by API level: TYPE_APPLICATION_OVERLAY from Android O on and
        // TYPE_TOAST below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        else {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        pickerDialog.show();
    }

    private void updateButtonVisibility() {
        // Only the fourth mode, index 3, shows the reset button.
        if (mode == 3) {
            findViewById(R.id.reset_button).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.reset_button).setVisibility(View.GONE);
        }
    }

    private boolean onRateFieldTouch(View v, MotionEvent e) {
        focusedEditText = (EditText) v;
        // Remembers the field for onTouchEvent; returning false leaves the touch itself to the
        // field.
        return false;
    }

    private boolean onCountFieldTouch(View v, MotionEvent e) {
        focusedEditText = (EditText) v;
        return false;
    }

    private void onRateSwitchChanged(CompoundButton v, boolean isChecked) {
        setRateEnabled(isChecked);
    }

    private void onCountSwitchChanged(CompoundButton v, boolean isChecked) {
        setControlsEnabled(isChecked);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onSaveClicked(View v) {
        // Without an active screen projection, a toast with the reset instructions is shown and
        // saveListener is not called.
        if (!ScreenCaptureManager.getInstance().isProjecting()) {
            Toast.makeText(context, context.getText(R.string.dialog_point_picker_reset_instructions),
                    Toast.LENGTH_SHORT).show();
        }
        else if (saveListener != null) {
            saveListener.onClick(v);
        }
    }

    private void onModeSelected(DialogInterface dialog, int which) {
        // The chooser index is stored as it is; picking the fourth entry sets mode 3 and shows the
        // reset button.
        mode = which;
        dialog.dismiss();
        updateButtonVisibility();
        ((TextView) findViewById(R.id.point_picker_mode_text)).setText(modeLabels[mode]);
    }

    private void setRateEnabled(boolean enabled) {
        findViewById(R.id.gesture_panel_rate).setEnabled(enabled);
        rateInput.setEnabled(enabled);
    }

    boolean saveSettings() {
        // Any exception, such as non-numeric input, stops the save at that point and returns false.
        // Fields assigned before it keep their new values; later ones stay unchanged.
        try {
            settings.imageName = imageName;
            settings.imagePath = imagePath;
            // imageFound is set only when both name and path are non-empty, and it is never
            // cleared here, so an image once marked found stays marked.
            if (!imageName.isEmpty() && !settings.imagePath.isEmpty()) {
                settings.imageFound = true;
            }
            settings.startX = startPoint.x;
            settings.startY = startPoint.y;
            settings.endX = endPoint.x;
            settings.endY = endPoint.y;
            settings.active = rateSwitch.isChecked();
            settings.inverted = countSwitch.isChecked();
            // At least one of the two switches must be saved as on; with both off, active is
            // forced to true.
            if (!settings.active && !settings.inverted) {
                settings.active = true;
            }
            settings.interval = Float.parseFloat(rateInput.getText().toString());
            settings.volume = Integer.parseInt(countInput.getText().toString());
            // The count is capped at 100, so 250 is saved as 100; smaller values, negative ones
            // included, are kept.
            settings.volume = Math.min(settings.volume, 100);
            settings.pauseTime = mode;
            settings.labelPattern = pattern;
        }
        catch (Exception ignored) {
            return false;
        }
        return true;
    }

    @Override
    public void bindRect(LabelPattern pattern) {
        // Replaces the dialog's pattern and refreshes its text; the action gets it only on a
        // successful save.
        this.pattern = pattern;
        TextView pixelText = (TextView) findViewById(R.id.point_picker_pixel_text);
        pixelText.setText(this.pattern.toDisplayString());
    }

    @Override
    public int getActionType() {
        // The action type decides whether formatPoints shows one point or two.
        return settings.actionType;
    }

    @Override
    public LabelPattern getRect() {
        return pattern;
    }

    @Override
    public Point getStartPoint() {
        return startPoint;
    }

    @Override
    public Point getEndPoint() {
        return endPoint;
    }

    @Override
    public void setInfo(String imageName, String imagePath, Point start, Point end) {
        // The coordinates are copied into the existing Point objects, and the coordinate label is
        // refreshed at once, so this needs the layout that onCreate sets.
        this.imageName = imageName;
        this.imagePath = imagePath;
        startPoint.x = start.x;
        startPoint.y = start.y;
        endPoint.x = end.x;
        endPoint.y = end.y;
        TextView coordinatesText = (TextView) findViewById(R.id.point_picker_coordinates);
        coordinatesText.setText(formatPoints());
    }

    String formatPoints() {
        String text;
        // Type 1 shows both points, so start (10,20) and end (30,40) give "(10,20)" and "[30,40]"
        // joined by an arrow; every other type shows only the start point.
        if (settings.actionType == 1) {
            text = String.format(
                    Locale.getDefault(),
                    "(%d,%d)\u2192[%d,%d]",
                    startPoint.x,
                    startPoint.y,
                    endPoint.x,
                    endPoint.y);
        }
        else {
            text = String.format(
                    Locale.getDefault(),
                    "(%d,%d)",
                    startPoint.x,
                    startPoint.y);
        }
        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picker_panel);
        TextView label = findViewById(R.id.point_picker_title);
        label.setText(settings.command);
        rateInput = (EditText) findViewById(R.id.gesture_panel_rate_input);
        rateSwitch = (SwitchMaterial) findViewById(R.id.gesture_panel_rate_switch);
        countSwitch = (SwitchMaterial) findViewById(R.id.gesture_panel_interval_switch);
        countInput = (EditText) findViewById(R.id.gesture_panel_num_input);
        rateInput.setOnTouchListener((view, motionEvent) -> onRateFieldTouch(view, motionEvent));
        countInput.setOnTouchListener((view, motionEvent) -> onCountFieldTouch(view, motionEvent));
        // The handlers are attached before the stored values are applied, so the setChecked calls
        // below run them whenever a state changes.
        rateSwitch.setOnCheckedChangeListener((switchView, switchChecked) -> onRateSwitchChanged(switchView, switchChecked));
        countSwitch.setOnCheckedChangeListener((switchView, switchChecked) -> onCountSwitchChanged(switchView, switchChecked));
        findViewById(R.id.gesture_panel_cancel_button).setOnClickListener(view -> onCancelClicked(view));
        findViewById(R.id.reset_button).setOnClickListener(resetListener);
        findViewById(R.id.mode_button).setOnClickListener(view -> showModeChooser(view));
        findViewById(R.id.btnSave).setOnClickListener(doneListener);
        findViewById(R.id.btnDelete).setOnClickListener(doneListener);
        findViewById(R.id.gesture_panel_save_button).setOnClickListener(view -> onSaveClicked(view));
        TextView coordinatesText = (TextView) findViewById(R.id.point_picker_coordinates);
        coordinatesText.setText(formatPoints());
        // The enabled states are also set directly, because setChecked fires a handler only when
        // the state actually changes.
        setRateEnabled(settings.active);
        rateSwitch.setChecked(settings.active);
        rateInput.setText(settings.interval + "");
        setControlsEnabled(settings.inverted);
        countSwitch.setChecked(settings.inverted);
        countInput.setText(Integer.toString(settings.volume));
        TextView pixelText = (TextView) findViewById(R.id.point_picker_pixel_text);
        pixelText.setText(pattern.toDisplayString());
        TextView modeText = (TextView) findViewById(R.id.point_picker_mode_text);
        // Indexing by mode requires settings.pauseTime to be 0 to 3.
        modeText.setText(modeLabels[mode]);
        updateButtonVisibility();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger on the dialog hides the keyboard opened for the last touched field and
        // consumes the event; if no field has been touched yet, the event is left unhandled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (focusedEditText != null) {
                inputMethods.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setSaveListener(View.OnClickListener listener) {
        saveListener = listener;
    }

    public void setResetListener(View.OnClickListener listener) {
        resetListener = listener;
    }

}
