/*
 * Edits a number, decimal by default, in a hand-built AlertDialog that can check an inclusive
 * range set by setRange. Text outside the range is colored red and left as typed rather than
 * replaced. The watcher records its verdict in outOfRange, and the positive button stores the text
 * only when that flag is clear. The setters keep the hint, helper text and input type in fields,
 * and onClick applies them each time the dialog opens. The summary appends the cached superclass
 * summary to the value.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

import java.util.Objects;

public class InputLimitedNumberPreferenceV2 extends EditTextPreference {
    CharSequence summary;
    String hint;
    String helperText;
    int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    /**
     * Both flags stay false until setRange is called, so by default any number that parses is
     * accepted.
     */
    boolean hasLowerBound = false;
    boolean hasUpperBound = false;
    /**
     * Written by the text watcher after each edit; text that does not parse, such as an empty
     * field or a lone sign, counts as out of range. Read when the positive button is pressed.
     */
    boolean outOfRange = false;
    double lowerBound;
    double upperBound;

    public InputLimitedNumberPreferenceV2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public InputLimitedNumberPreferenceV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InputLimitedNumberPreferenceV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputLimitedNumberPreferenceV2(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        String currentValue = getText();
        if (summary == null)
            summary = super.getSummary();
        // The superclass summary is cached on first use and appended to the value. A value "5"
        // with summary "sec" shows "5 sec". Later changes to the superclass summary are not picked
        // up. A missing value or summary is left out.
        if (summary == null) return currentValue;
        return currentValue == null ? summary : currentValue + " " + summary;
    }

    private void applyText(@NonNull TextInputEditText editText, DialogInterface dialog, int which) {
        // The watcher has already judged this exact text, so it is not parsed again here.
        String text = Objects.requireNonNull(editText.getText()).toString();
        if (!outOfRange) // if value is not in range bounds cancel change of preference
            setText(text);
    }

    @Override
    protected void onClick() {
        final View view = View.inflate(getContext(), R.layout.preference_dialog_edittext_numberic, null);
        final TextInputEditText editText = view.findViewById(R.id.edit_text);
        final TextInputLayout layout = view.findViewById(R.id.textInputLayout);

        if (hint != null)
            layout.setHint(hint);
        if (helperText != null)
            layout.setHelperText(helperText);

        // Set on every open, so a setInputType call only affects dialogs opened afterwards.
        editText.setInputType(inputType);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    double inputValue = Double.parseDouble(editable.toString());
                    // This local shadows the field; the field is written below through the
                    // qualified this.
                    boolean outOfRange = false;
                    // The bounds are inclusive: with a range of 1 to 10, both 1 and 10 pass, while
                    // 0.5 and 10.5 are flagged.
                    outOfRange |= hasLowerBound && lowerBound > inputValue;
                    outOfRange |= hasUpperBound && upperBound < inputValue;

                    InputLimitedNumberPreferenceV2.this.outOfRange = outOfRange;
                    if (outOfRange) {
                        editText.setTextColor(view.getResources().getColor(R.color.colorRed));
                    }
                    else {
                        editText.setTextColor(view.getResources().getColor(R.color.colorPrimaryText));
                    }
                }
                catch (NumberFormatException ex) {
                    InputLimitedNumberPreferenceV2.this.outOfRange = true;
                }
            }
        });

        // The field is filled after the watcher is attached, so the stored value is judged at once
        // and outOfRange is reset for this dialog. Pressing the button without editing stores the
        // value again only if it is in range. An empty fill counts as out of range.
        editText.setText(getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.field_enter, (dialog, which) -> applyText(editText, dialog, which))
                .setNegativeButton(R.string.field_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setTitle(getTitle());
        dialog.show();
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Turns on both bounds. lowerBound must not exceed upperBound: with bounds of 10 and 1, every
     * value fails one of the two checks and nothing can be stored.
     */
    public void setRange(double lowerBound, double upperBound) {
        hasLowerBound = true;
        hasUpperBound = true;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Applied on the next open; a null hint leaves the layout's own hint in place.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHelperText(String helperText) {
        this.helperText = helperText;
    }
}
