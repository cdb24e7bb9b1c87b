/*
 * Edits a whole-number execution count through a hand-built AlertDialog limited to minValue
 * through maxValue, 1 to 1000000 by default. The dialog shows that range as its hint. A watcher
 * replaces any parsed integer outside the range with minValue and colors the field red. The
 * positive button stores the field text as it is, and the summary reads "N ≥ " followed by the
 * stored text.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

import java.util.Locale;

public class InputExecutionCounterPreference extends EditTextPreference {
    public int minValue = 1;
    public int maxValue = 1000000;
    public String value = "1.0";
    public String summaryText = null;
    Context context;

    int inputType = InputType.TYPE_CLASS_NUMBER;
    private String dialogMessage = null;

    public InputExecutionCounterPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InputExecutionCounterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.preference_dialog_edittext_numberic);
        // Only this constructor sets context, the dialog layout and value. value is the string
        // stored under this preference's key, or "1" built from minValue when nothing is stored.
        value = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), minValue + "");
    }

    private void applyText(@NonNull TextInputEditText editText, DialogInterface dialog, int which) {
        String text = editText.getText().toString();
        // Stores the text without parsing it or checking the range; cancel leaves the value
        // untouched.
        setText(text);
    }

    @Override
    public CharSequence getSummary() {
        // 0x2265 is the Unicode greater-than-or-equal sign, so a stored "10" reads "N ≥ 10".
        return "N" + " " + (char) 0x2265 + " " + (getText());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as text, the form in which EditTextPreference stores its value, so
        // a default of 5 becomes "5".
        return a.getString(index);
    }

    @Override
    protected void onClick() {
        final View view = View.inflate(getContext(), R.layout.preference_dialog_edittext_numberic, null);
        final TextInputEditText editText = view.findViewById(R.id.edit_text);
        final TextInputLayout layout = view.findViewById(R.id.textInputLayout);

        int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.preference_dialog_side_padding);
        layout.setPadding(sidePadding, 0, sidePadding, 0);

        layout.setHint(minValue + "~" + maxValue);
        layout.setHelperText("");
        // Seven digits, the length of maxValue 1000000.
        layout.setCounterMaxLength(7);
        editText.setText(getText());
        // With the plain number class and no flags, neither a sign nor a decimal point can be
        // typed.
        editText.setInputType(inputType);

        // The dialog is themed with the app theme rather than the default dialog theme of the
        // context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme)
                .setView(view)
                .setPositiveButton(R.string.field_enter, (dialog, which) -> applyText(editText, dialog, which))
                .setNegativeButton(R.string.field_cancel, null);

        final AlertDialog dialog = builder.create();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    int nValue = Integer.parseInt(editable.toString());

                    if (minValue <= nValue && nValue <= maxValue) {
                        editText.setTextColor(view.getResources().getColor(R.color.colorBlack, null));
                    }
                    else {
                        // Typing 0 or 1000001 both become "1" in red. The setText fires this
                        // watcher again with an in-range value, which sets black, and the red set
                        // after that call returns is the color that stays. Text that is empty or
                        // too long for an int throws and is ignored, so it keeps its text and its
                        // color.
                        editText.setText(String.format(Locale.getDefault(), "%d", minValue));
                        editText.setTextColor(view.getResources().getColor(R.color.colorRed, null));
                    }

                }
                catch (NumberFormatException ex) { // non-numeric input is ignored
                }
            }
        });

        dialog.setTitle(getTitle());

        dialog.show();
    }
}
