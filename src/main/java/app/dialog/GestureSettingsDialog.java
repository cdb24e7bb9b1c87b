/*
 * Edits one MacroAction in a dialog with a rate switch and field, two mode switches that choose
 * between a keyword list and a min/max range, a duration field and a two-entry timer-mode chooser.
 * The constructor copies the mode, language and label pattern out of the action, and onCreate
 * fills the views from it. Edits stay in the dialog until Save or Delete runs saveSettings, which
 * writes them back into the same MacroAction object before confirmListener is called. The keyword
 * text is also sent to ML Kit language identification, and its asynchronous result sets the
 * language that saveSettings stores. The reset listener must be set before the dialog is first
 * shown, because onCreate reads it only once.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.welrovio.touchmacro.pro.R;

import app.autostart.LabelPattern;
import app.autostart.LanguageNames;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;

public class GestureSettingsDialog extends RectDialog {

    /**
     * Called after the save attempt with the clicked Save or Delete button; it is read at click
     * time, so it can be set before or after the dialog is shown.
     */
    View.OnClickListener confirmListener;
    LabelPattern pattern;
    /**
     * Labels for the two timer modes; index 0 goes with stored mode 1 and index 1 with stored mode
     * 3.
     */
    final String[] modeLabels;
    MacroAction settings;
    AlertDialog modeDialog;
    Context context;
    InputMethodManager inputMethods;
    Handler handler;
    /**
     * Stored timer mode, either taken from settings.pauseTime or set to 1 or 3 by the chooser;
     * only 3 shows the reset button.
     */
    int mode;
    /**
     * Language code written to settings.text on save; it is replaced whenever language
     * identification succeeds.
     */
    String language;
    /**
     * Handed to the reset button in onCreate, so a listener set after the dialog has been created
     * is not used.
     */
    View.OnClickListener resetListener;
    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            translate(keywordInput.getText().toString());
            // let the language detection finish before saving; a save that fails keeps the
            // dialog open on Save, and Delete goes on
            handler.postDelayed(() -> {
                if (!saveSettings() && view.getId() == R.id.btnSave) return;
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }
                dismiss();
            }, 200);
        }
    };
    private SwitchMaterial enableSwitch, firstModeSwitch, secondModeSwitch;
    private EditText rateInput, durationInput, firstTextInput, secondTextInput, keywordInput;
    /**
     * The input the user touched last; onTouchEvent uses its window token to hide the keyboard.
     */
    private EditText focusedEditText = null;

    public GestureSettingsDialog(Context context, MacroAction props) {
        super(context, R.style.AppThemeDialog);
        settings = props;
        this.context = context;
        inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();

        mode = settings.pauseTime;
        language = settings.text;
        // A separate LabelPattern is rebuilt from the action's pattern string, so bindRect leaves
        // settings.labelPattern alone until saveSettings assigns it.
        pattern = new LabelPattern(props.labelPattern.toString());
        modeLabels = new String[]{context.getString(R.string.dialog_point_picker_mode_wait_color),
                context.getString(R.string.dialog_point_picker_mode_wait_for_change)};
    }

    private void onModeSelected(DialogInterface dialog, int which) {
        // Maps the chooser index back to a stored mode: picking the second label (which 1) stores
        // 3 and shows the reset button, while the first label stores 1 and hides it.
        mode = which == 0 ? 1 : 3;
        dialog.dismiss();
        updateResetVisibility();
        TextView modeText = (TextView) findViewById(R.id.point_picker_mode_text);
        modeText.setText(modeLabels[which]);
    }

    // falls back to English when the language is undetermined
    private void setLanguage(final String l) {
        // A code whose native name comes back as "und" is handled like an undetermined language
        // and also stored as English.
        String language = new LanguageNames().getNativeName(l);
        if (l.equals("und")) {
            this.language = "en";
        }
        else if (language.equals("und")) {
            this.language = "en";
        }
        else {
            this.language = l;
        }
    }

    private void setRateEnabled(boolean enabled) {
        findViewById(R.id.gesture_panel_rate).setEnabled(enabled);
        rateInput.setEnabled(enabled);
    }

    /**
     * Enables or disables the duration, timer-mode, pixel and reset controls together; onCreate
     * drives it from settings.inverted, which this dialog never changes.
     */
    private void setControlsEnabled(boolean enabled) {
        durationInput.setEnabled(enabled);
        findViewById(R.id.point_picker_mode_container).setEnabled(enabled);
        findViewById(R.id.point_picker_mode_text).setEnabled(enabled);
        findViewById(R.id.point_picker_coordinates_container).setEnabled(enabled);
        findViewById(R.id.point_picker_pixel_text).setEnabled(enabled);
        findViewById(R.id.gesture_panel_duration).setEnabled(enabled);
        findViewById(R.id.gesture_panel_duration_input).setEnabled(enabled);
        findViewById(R.id.reset_button).setEnabled(enabled);
        findViewById(R.id.mode_button).setEnabled(enabled);
    }

    private void showModeChooser(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppThemeDialogRTL);
        DialogInterface.OnClickListener doneListener = (dialog, which) -> onModeSelected(dialog, which);
        builder.setTitle(R.string.dialog_point_picker_timer_mode);
        // The chooser preselects the entry for the current mode, so a stored mode 3 opens with the
        // second label checked.
        int mode = getModeIndex(this.mode);
        builder.setSingleChoiceItems(modeLabels, mode, doneListener);
        builder.setPositiveButton(R.string.dialog_done, null);
        modeDialog = builder.create();
        Window window = modeDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(wlp);
        // Converts 280 dp to pixels for the chooser width; on a screen with density 2.0 this gives
        // 560 px.
        lp.width = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, v.getContext().getResources().getDisplayMetrics());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Chooses the window type by API level, TYPE_APPLICATION_OVERLAY from Android O on and
        // TYPE_TOAST below it, so the chooser opens as an overlay window rather than inside an
        // activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        else {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        modeDialog.show();
    }

    private void updateResetVisibility() {
        if (mode == 3) {
            findViewById(R.id.reset_button).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.reset_button).setVisibility(View.GONE);
        }
    }

    private boolean onKeywordTouch(View v, MotionEvent e) {
        focusedEditText = (EditText) v;
        // Returning false lets the field still handle the touch normally, so it can take focus and
        // place the cursor.
        return false;
    }

    private boolean onKeywordEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Next, Done and Previous actions start language identification on the
        // keyword text and consume the action; other actions are left to the field.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            translate(keywordInput.getText().toString());
            return true;
        }
        return false;
    }

    private boolean onRateTouch(View v, MotionEvent e) {
        focusedEditText = (EditText) v;
        return false;
    }

    private boolean onDurationTouch(View v, MotionEvent e) {
        focusedEditText = (EditText) v;
        return false;
    }

    private void onEnableSwitchChanged(CompoundButton v, boolean isChecked) {
        setRateEnabled(isChecked);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onFirstModeChanged(CompoundButton switchView, boolean isChecked) {
        applyMode(isChecked);
    }

    private void onSecondModeChanged(CompoundButton switchView, boolean isChecked) {
        // The second switch passes its state inverted, so checking it calls applyMode(false),
        // which clears the first switch.
        applyMode(!isChecked);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setResetListener(View.OnClickListener listener) {
        this.resetListener = listener;
    }

    void setDurationEnabled(boolean enabled) {
        findViewById(R.id.gesture_panel_duration).setEnabled(enabled);
        findViewById(R.id.gesture_panel_duration_input).setEnabled(enabled);
    }

    /**
     * Keeps the two mode switches opposite each other: true checks the first switch, enables the
     * keyword field and disables both range fields, and false does the reverse. Because setChecked
     * fires the switch listeners, calls can nest, but setting a switch to its present state fires
     * nothing, which ends the chain.
     */
    void applyMode(boolean text) {
        firstModeSwitch.setChecked(text);
        secondModeSwitch.setChecked(!text);
        keywordInput.setEnabled(text);
        findViewById(R.id.gesture_panel_keyword).setEnabled(text);
        firstTextInput.setEnabled(!text);
        secondTextInput.setEnabled(!text);
        findViewById(R.id.gesture_panel_matcher_container).setEnabled(!text);
    }

    int getModeIndex(int mode) {
        // Stored mode 1 maps to index 0; every other value, including 3, maps to index 1.
        return mode == 1 ? 0 : 1;
    }

    void translate(String source) {
        // Each call builds a new identification client with a 0.3 confidence threshold; the result
        // arrives later on a listener, and a failure leaves the current language unchanged.
        LanguageIdentification.getClient(new LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.3F).build())
                .identifyLanguage(source).addOnSuccessListener(language -> setLanguage(language))
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    boolean saveSettings() {
        try {
            settings.active = enableSwitch.isChecked();
            // At least one of active and inverted must stay true, so with the rate switch off and
            // inverted false the action is kept active anyway.
            if (!settings.active && !settings.inverted) {
                settings.active = true;
            }
            settings.interval = Float.parseFloat(rateInput.getText().toString());
            // The mode switches are packed into bits: the first adds 1 and the second adds 2, so
            // with only the second switch checked the stored value is 2.
            settings.count = firstModeSwitch.isChecked() ? 1 : 0;
            settings.count |= secondModeSwitch.isChecked() ? 2 : 0;
            // The keyword text is split by MacroCsvManager; onCreate shows the stored parts joined
            // again, with '|' turned into ','.
            settings.parts = MacroCsvManager.splitFields(keywordInput.getText().toString());
            settings.text = language;
            settings.amount.setRange(firstTextInput.getText().toString(), secondTextInput.getText().toString());
            // An invalid min/max range resets the mode bits to 1, the keyword mode.
            if (!settings.amount.isValid()) {
                settings.count = 1;
            }
            String text = durationInput.getText().toString();
            // An empty duration field saves 0 instead of failing the parse; any other non-number
            // throws, and the save returns false with the earlier fields already written.
            settings.zoom = text.isEmpty() ? 0 : Float.parseFloat(text);
            settings.pauseTime = mode;
            settings.labelPattern = pattern;
        }
        catch (Exception ignored) {
            return false;
        }
        return true;
    }

    @Override
    public void bindRect(LabelPattern p) {
        // Replaces the dialog's pattern and refreshes its text; settings keeps its old pattern
        // until the next successful save.
        this.pattern = p;
        TextView coordinatesText = (TextView) findViewById(R.id.point_picker_pixel_text);
        coordinatesText.setText(pattern.toDisplayString());
    }

    @Override
    public LabelPattern getRect() {
        return pattern;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gesture_panel);
        TextView label = findViewById(R.id.point_picker_title);
        label.setText(settings.command);
        enableSwitch = (SwitchMaterial) findViewById(R.id.gesture_panel_rate_switch);
        rateInput = (EditText) findViewById(R.id.gesture_panel_rate_input);
        firstModeSwitch = (SwitchMaterial) findViewById(R.id.gesture_panel_first_mode_switch);
        secondModeSwitch = (SwitchMaterial) findViewById(R.id.gesture_panel_second_mode_switch);
        keywordInput = findViewById(R.id.gesture_panel_keyword_input);
        keywordInput.setOnTouchListener((view, event) -> onKeywordTouch(view, event));
        keywordInput.setOnEditorActionListener((v, actionId, e) -> onKeywordEditorAction(v, actionId, e));
        rateInput.setOnTouchListener((view, event) -> onRateTouch(view, event));
        firstTextInput = findViewById(R.id.gesture_panel_first_matcher);
        secondTextInput = findViewById(R.id.gesture_panel_second_matcher);
        durationInput = (EditText) findViewById(R.id.gesture_panel_duration_input);
        durationInput.setOnTouchListener((view, event) -> onDurationTouch(view, event));
        // The listeners are attached before the views are filled, so the setChecked calls below
        // already run the switch handlers.
        enableSwitch.setOnCheckedChangeListener((switchView, checked) -> onEnableSwitchChanged(switchView, checked));
        findViewById(R.id.gesture_panel_cancel_button).setOnClickListener(view -> onCancelClicked(view));
        findViewById(R.id.reset_button).setOnClickListener(resetListener);
        findViewById(R.id.mode_button).setOnClickListener(view -> showModeChooser(view));
        findViewById(R.id.btnDelete).setOnClickListener(doneListener);
        findViewById(R.id.btnSave).setOnClickListener(doneListener);
        firstModeSwitch.setOnCheckedChangeListener((switchView, checked) -> onFirstModeChanged(switchView, checked));
        secondModeSwitch.setOnCheckedChangeListener((switchView, checked) -> onSecondModeChanged(switchView, checked));
        // The rate field is enabled directly, because setChecked fires onEnableSwitchChanged only
        // when the state actually changes.
        setRateEnabled(settings.active);
        enableSwitch.setChecked(settings.active);
        rateInput.setText(settings.interval + "");
        setControlsEnabled(settings.inverted);
        keywordInput.setText(MacroCsvManager.joinFields(settings.parts).replace('|', ','));
        durationInput.setText(Float.toString(settings.zoom));
        TextView pixelText = (TextView) findViewById(R.id.point_picker_pixel_text);
        pixelText.setText(pattern.toDisplayString());
        int modeIndex = getModeIndex(mode);
        TextView modeText = (TextView) findViewById(R.id.point_picker_mode_text);
        modeText.setText(modeLabels[modeIndex]);
        // The stored bits restore the two switches, and applyMode then matches the enabled inputs
        // to the first switch.
        firstModeSwitch.setChecked((settings.count & 1) > 0);
        secondModeSwitch.setChecked((settings.count & 2) > 0);
        applyMode(firstModeSwitch.isChecked());
        firstTextInput.setText(settings.amount.min.toString());
        secondTextInput.setText(settings.amount.max.toString());
        // When isFlagBitSet is true, the duration label and field are disabled after
        // setControlsEnabled has already run.
        if (settings.isFlagBitSet()) {
            setDurationEnabled(false);
        }
        updateResetVisibility();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger on the dialog outside a field hides the keyboard opened for the last
        // touched input and consumes the event; if no input has been touched yet, the event is
        // left unhandled.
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
}
