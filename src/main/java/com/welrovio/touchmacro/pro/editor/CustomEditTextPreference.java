/*
 * Edits a text or number preference through its own dialog, whose input type, bounds, helper text
 * and summary suffix come from setters. onClick builds the dialog anew each time from the current
 * fields and the stored text, and adds an input filter picked from the bounds. It uses a custom
 * title only when a dialog message exists. The positive button calls saveText, which keeps the
 * stored text when the field is empty. getSummary shows the stored text with the suffix after a
 * space.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

import app.dialog.MinValueInputFilter;
import app.touch.macro.NumberRangeFilter;

public class CustomEditTextPreference extends EditTextPreference {
    /**
     * TYPE_NULL is replaced by TYPE_CLASS_TEXT when the dialog opens.
     */
    int inputType = InputType.TYPE_CLASS_TEXT;
    CharSequence defaultSummary;
    int minValue = Integer.MIN_VALUE;
    int maxValue = Integer.MAX_VALUE;
    String helperText = null;
    /**
     * Appended after a space by getSummary, e.g. "500" with "ms" gives "500 ms". With null, the
     * text is shown alone.
     */
    String suffix = null;
    public CustomEditTextPreference(Context context) {
        super(context);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void saveText(TextInputEditText textInput, DialogInterface dialog, int which) {
        String text = textInput.getText().toString();
        // An empty field stores the current text again rather than "", so clearing the field and
        // pressing OK changes nothing.
        if (text.isEmpty())
            setText(getText());
        else
            setText(text);
    }

    @Override
    public CharSequence getSummary() {
        if (this.defaultSummary == null) {
            this.defaultSummary = super.getSummary();
        }
        String value = getText();
        if (suffix == null) return value;
        return value + " " + suffix;
    }

    @Override
    protected void onClick() {
        View view = View.inflate(getContext(), R.layout.dialog_edit_text_preference, null);
        TextInputEditText numberInput = (TextInputEditText) view.findViewById(R.id.value);
        TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.input_preference);
        numberInput.setText(getText());
        numberInput.setHint(null);
        numberInput.setInputType(inputType == InputType.TYPE_NULL ? InputType.TYPE_CLASS_TEXT : inputType);
        // Integer.MIN_VALUE and Integer.MAX_VALUE mean an open bound. With both bounds set,
        // NumberRangeFilter limits the input. With only the lower bound set, MinValueInputFilter
        // receives minValue and takes values from it up. With only the upper bound set,
        // NumberRangeFilter takes values up to it. Otherwise no filter is added.
        if (minValue == Integer.MIN_VALUE || maxValue == Integer.MAX_VALUE) {
            if (minValue != Integer.MIN_VALUE)
                numberInput.setFilters(new InputFilter[]{new MinValueInputFilter(minValue)});
            else if (maxValue == Integer.MAX_VALUE) {
                inputLayout.setHelperText(null);
            } else
                numberInput.setFilters(new InputFilter[]{new NumberRangeFilter(minValue, maxValue)});
        } else
            numberInput.setFilters(new InputFilter[]{new NumberRangeFilter(minValue, maxValue)});

        inputLayout.setHelperText(helperText);
        inputLayout.setHint(null);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog1, which) -> saveText(numberInput, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // With a message, the title and the message go into a custom title view. Without one, the
        // plain dialog title is used.
        if (getDialogMessage() != null && getDialogMessage().length() > 0) {
            View dialogTitle = View.inflate(getContext(), R.layout.dialog_title_summary, null);
            TextView dialogTitleTxt = dialogTitle.findViewById(R.id.title_text);
            TextView dialogSubTitle = dialogTitle.findViewById(R.id.summary);
            View scrollView = (ScrollView) dialogTitle.findViewById(R.id.scrollView);
            ViewGroup.LayoutParams scrollviewParams = scrollView.getLayoutParams();
            dialogTitleTxt.setText(getTitle());
            dialogSubTitle.setText(getDialogMessage());
            dialog.setCustomTitle(dialogTitle);
        } else
            dialog.setTitle(getTitle());
        dialog.show();
    }

    /**
     * Takes effect on the next onClick, since the dialog reads the field when it is built.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * For example, setRange(1, Integer.MAX_VALUE) leads onClick to add MinValueInputFilter(1),
     * while setRange(1, 10) adds NumberRangeFilter(1, 10).
     */
    public void setRange(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void setHelperText(String helperText) {
        this.helperText = helperText;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
