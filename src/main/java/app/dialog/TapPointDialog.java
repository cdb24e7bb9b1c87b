/*
 * Edits the rate and interval of a MacroAction with two switches that work as a pair, each one
 * enabling its own numeric field. The switch handlers keep exactly one switch on, and onCreate
 * applies the stored values after attaching them, so the pair starts in a consistent state. Save
 * or Delete writes the switch states and both numbers back into the action, then calls
 * confirmListener and closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

import app.autostart.MacroAction;

public class TapPointDialog extends Dialog {

    View.OnClickListener confirmListener;
    MacroAction settings;
    Context context;
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onOkClicked(view);
        }
    };
    /**
     * Shared by both numeric fields; it records the touched field for onTouchEvent and returns
     * false, so the field still receives the touch.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            focusedEditText = (EditText) v;
            return false;
        }
    };
    InputMethodManager inputMethods;
    private EditText rateInput, intervalInput;
    private Switch rateSwitch, intervalSwitch;
    private EditText focusedEditText = null;

    public TapPointDialog(Context context, MacroAction props) {
        super(context, R.style.AppThemeDialog);
        settings = props;
        this.context = context;
        inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void onOkClicked(View view) {
        // A save that fails keeps the dialog open on Save; Delete goes on.
        if (!saveSettings() && view.getId() == R.id.btnSave) return;
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
        dismiss();
    }

    private void onRateSwitchChanged(CompoundButton view, boolean isChecked) {
        // Turning rate on enables only its own field and switches interval off; turning rate off
        // while interval is also off turns interval back on, so one switch stays on.
        if (isChecked) {
            intervalInput.setEnabled(false);
            rateInput.setEnabled(true);
            if (intervalSwitch.isChecked()) {
                intervalSwitch.setChecked(false);
            }
        }
        else if (!intervalSwitch.isChecked()) {
            intervalSwitch.setChecked(true);
        }
    }

    private void onIntervalSwitchChanged(CompoundButton view, boolean isChecked) {
        // The mirror of the rate handler: turning interval on disables the rate field and switches
        // rate off.
        if (isChecked) {
            intervalInput.setEnabled(true);
            rateInput.setEnabled(false);
            if (rateSwitch.isChecked()) {
                rateSwitch.setChecked(false);
            }
        }
        else if (!rateSwitch.isChecked()) {
            rateSwitch.setChecked(true);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    boolean saveSettings() {
        try {
            // The switch states are stored before any parsing. A bad number in either input still
            // saves them but skips the later fields and returns false.
            settings.active = rateSwitch.isChecked();
            settings.inverted = intervalSwitch.isChecked();
            settings.interval = Float.parseFloat(rateInput.getText().toString());
            settings.zoom = Float.parseFloat(intervalInput.getText().toString());
        }
        catch (Exception ignored) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tap_panel);
        TextView label = findViewById(R.id.point_picker_title);
        label.setText(settings.command);
        rateInput = (EditText) findViewById(R.id.gesture_panel_rate_input);
        rateInput.setOnTouchListener(touchListener);
        intervalInput = (EditText) findViewById(R.id.gesture_panel_duration_input);
        intervalInput.setOnTouchListener(touchListener);
        rateSwitch = (Switch) findViewById(R.id.gesture_panel_rate_switch);
        rateSwitch.setOnCheckedChangeListener((switchView, switchChecked) -> onRateSwitchChanged(switchView, switchChecked));
        intervalSwitch = (Switch) findViewById(R.id.gesture_panel_interval_switch);
        intervalSwitch
                .setOnCheckedChangeListener((switchView, switchChecked) -> onIntervalSwitchChanged(switchView, switchChecked));
        // Forcing the rate switch on first runs its handler, which sets the fields' enabled states
        // and clears the interval switch; the stored state is applied next.
        rateSwitch.setChecked(true);
        findViewById(R.id.btnSave).setOnClickListener(okListener);
        findViewById(R.id.btnDelete).setOnClickListener(okListener);
        findViewById(R.id.gesture_panel_cancel_button).setOnClickListener(view -> onCancelClicked(view));
        // If settings.active is false, this turns rate off and the handler turns interval on, so
        // the interval switch follows from active and settings.inverted is not read.
        rateSwitch.setChecked(settings.active);
        rateInput.setText(settings.interval + "");
        intervalInput.setText(settings.zoom + "");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger on the dialog hides the keyboard opened for the last touched field and
        // consumes the event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (focusedEditText != null) {
                inputMethods.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

}
