package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.welrovio.touchmacro.pro.R;

import app.autostart.LabelPattern;
import app.autostart.MacroAction;

public class RectEditDialog extends RectDialog {
    Context context;
    MacroAction config;
    LabelPattern rect;
    Handler handler;
    InputMethodManager inputMethodManager;
    // Constructor to initialize the dialog
    public RectEditDialog(Context context, MacroAction config) {
        super(context, R.style.Theme_AutoTouch);
        this.config = config;
        this.context = context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
        // Edits go to a new pattern built from the config's string form. config.labelPattern
        // changes only when applyChanges runs.
        rect = new LabelPattern(config.labelPattern.toString());
    }
    private EditText focusedField = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.value_edit_dialog);
        TextView label = findViewById(R.id.labelName);
        label.setText(config.command);
        valueEdit = findViewById(R.id.value);
        valueEdit.setOnTouchListener(this::onFieldTouched);
        View cancelView = findViewById(R.id.cancelButton);
        cancelView.setOnClickListener(this::onCancelClicked);

        View okButton = findViewById(R.id.btnSave);
        okButton.setOnClickListener(okListener);

        View closeButton = findViewById(R.id.btnDelete);
        // The delete button also applies changes first, as OK does; the listener tells them apart.
        closeButton.setOnClickListener(okListener);

        TextView region = findViewById(R.id.region);
        region.setText(rect.toDisplayString());

        // The field shows 100 minus the volume, e.g. a stored volume of 30 shows 70.
        valueEdit.setText(Integer.toString(100 - config.volume));

        View setRegion = findViewById(R.id.setRegionButton);
        // The cancel listener is read once here, so setCancelListener takes effect only if it is
        // called before the dialog is created.
        setRegion.setOnClickListener(cancelListener);
    }



    private boolean onFieldTouched(View view, MotionEvent motionEvent) {
        // Returns false so the field still handles the touch and takes focus.
        focusedField = (EditText)view;
        return false;
    }

    // Closes the dialog.
    private void onCancelClicked(View v) {
        dismiss();
    }


    private EditText valueEdit;
    View.OnClickListener cancelListener;
    View.OnClickListener confirmListener;
    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A value that does not parse keeps the dialog open on Save; Delete goes on.
            if(!applyChanges() && v.getId() == R.id.btnSave) return;
            if(confirmListener != null)confirmListener.onClick(v);
            dismiss();
        }
    };
    boolean applyChanges() {
        try {
            // Turns the action on unless it is marked inverted.
            if(!config.active && !config.inverted) config.active = true;
            // The field shows 100 minus the stored volume.
            int iW = Integer.parseInt(valueEdit.getText().toString());
            // Values outside 0..100 leave the volume unchanged. A parse failure throws before
            // config.labelPattern is assigned and returns false, so the region edit waits too.
            if(iW >= 0 && iW <= 100) config.volume = 100 - iW;

            config.labelPattern = rect;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }


    @Override
    public LabelPattern getRect() {
        return rect;
    }

    public void bindRect(LabelPattern rect){
        this.rect = rect;
        TextView region = findViewById(R.id.region);
        region.setText(rect.toDisplayString());
    }
    public int getActionType(){
        return config.actionType;
    }

    @Override
    public void setOnCancelListener(@Nullable OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch released outside the field hides the keyboard of the field touched last.
        if(event.getAction() == MotionEvent.ACTION_UP && focusedField != null)
        {
            inputMethodManager.hideSoftInputFromWindow(focusedField.getWindowToken(),0);
            return true;
        }
        return false;
    }
}
