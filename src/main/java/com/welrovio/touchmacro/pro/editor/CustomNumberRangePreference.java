/*
 * Edits a numeric range stored as one "min~max" text value, through its own dialog with min and
 * max fields. onClick splits the stored text to fill both fields and keeps the views in fields,
 * which saveRange reads when the positive button is pressed. Each field's helper text shows the
 * value as MacroAction.formatNumber renders it, and it updates while typing. getSummary shows the
 * formatted range. It shows the error string when min is greater than max, and the superclass
 * summary when the text does not split into two parts.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

import app.autostart.MacroAction;

import java.math.BigDecimal;
import java.util.Objects;

public class CustomNumberRangePreference extends EditTextPreference {
    int inputType = InputType.TYPE_CLASS_TEXT;
    CharSequence defaultSummary;
    int minValue = Integer.MIN_VALUE;
    int maxValue = Integer.MAX_VALUE;
    String helperText = null;
    String suffix = null;
    /**
     * Set by each onClick and read by saveRange, so saveRange works on the dialog built most
     * recently.
     */
    TextInputEditText minInput;
    TextInputEditText maxInput;
    TextInputLayout minLayout;
    TextInputLayout maxLayout;

    public CustomNumberRangePreference(Context context) {
        super(context);
    }

    public CustomNumberRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberRangePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomNumberRangePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads the fields set by the last onClick. For example, "3" and "8" are stored as "3~8".
     */
    private void saveRange(DialogInterface dialog, int which) {
        String min = Objects.requireNonNull(minInput.getText()).toString();
        boolean minEmpty = min.length() <= 0;
        String max = Objects.requireNonNull(maxInput.getText()).toString();
        boolean maxEmpty = max.length() <= 0;

        // This parses as minEmpty | (maxEmpty == true), so it still means "either field is empty". In that
        // case the whole range is stored as "", e.g. "5" and "" give "".
        if (minEmpty | maxEmpty == true) min = "";
        else min = min + "~" + max;
        setText(min);
    }

    @Override
    public CharSequence getSummary() {
        if (this.defaultSummary == null) {
            this.defaultSummary = super.getSummary();

        }
        String spValue = getText();
        // The stored text must not be null: requireNonNull throws NullPointerException for a
        // preference with no value.
        Objects.requireNonNull(spValue);
        String[] range = spValue.split("~");
        String value = defaultSummary.toString();
        // A saved range such as "2~10" gives two parts. "" splits into one empty part and keeps
        // the default summary.
        if (range.length == 2) {
            value = MacroAction.formatNumber(range[0]) + "~" + MacroAction.formatNumber(range[1]);
            // BigDecimal compares the raw parts, so "10~2" shows the error string while "2~10"
            // passes. A part that is not a plain decimal throws NumberFormatException.
            BigDecimal min = new BigDecimal(range[0]);
            BigDecimal max = new BigDecimal(range[1]);
            if(min.compareTo(max) > 0)
                value = getContext().getString(R.string.error_msg);
        }
        return value;
    }

    @Override
    protected void onClick() {
        View view = View.inflate(getContext(), R.layout.dialog_number_range, null);
        TextInputLayout minHint = view.findViewById(R.id.min);
        // The helper text starts empty and is filled below only for a stored two-part range.
        minHint.setHelperText("");
        minHint.setHint(R.string.number_min);
        TextInputLayout maxHint = view.findViewById(R.id.max);
        maxHint.setHelperText("");
        maxHint.setHint(R.string.number_max);
        // These are the same views as minHint and maxHint, kept in fields for saveRange and the
        // watchers.
        minLayout = view.findViewById(R.id.min);
        maxLayout = view.findViewById(R.id.max);
        minInput = view.findViewById(R.id.min_input);
        maxInput = view.findViewById(R.id.max_input);
        String spValue = getText();
        Objects.requireNonNull(spValue);
        String[] range = spValue.split("~");
        // Only a two-part range prefills the fields; for "" both fields start empty.
        if (range.length == 2) {
            minInput.setText(range[0]);
            minLayout.setHelperText(MacroAction.formatNumber(range[0]));
            maxInput.setText(range[1]);
            maxLayout.setHelperText(MacroAction.formatNumber(range[1]));
        }
        // The watchers are added after the prefill, so they react only to edits made in the
        // dialog.
        minInput.addTextChangedListener(new HelperTextWatcher(minLayout));
        maxInput.addTextChangedListener(new HelperTextWatcher(maxLayout));

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog1, which) -> saveRange(dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create();
        if (getDialogMessage() != null && getDialogMessage().length() > 0) {
            View dialogTitle = View.inflate(getContext(), R.layout.dialog_title_summary, null);
            TextView dialogTitleTxt = dialogTitle.findViewById(R.id.title_text);
            TextView dialogSubTitle = dialogTitle.findViewById(R.id.summary);
            View scrollView = (ScrollView) dialogTitle.findViewById(R.id.scrollView);
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            // The scroll view around the message wraps its content, so its height follows the
            // message text.
            layoutParams.height = ActionBar.LayoutParams.WRAP_CONTENT;
            scrollView.setLayoutParams(layoutParams);
            dialogTitleTxt.setText(getTitle());
            dialogSubTitle.setText(getDialogMessage());
            dialog.setCustomTitle(dialogTitle);

        } else
            dialog.setTitle(getTitle());
        dialog.show();
    }

    /**
     * After every edit, sets the watched layout's helper text to the field's value as
     * MacroAction.formatNumber renders it.
     */
    class HelperTextWatcher implements TextWatcher {
        TextInputLayout layout;

        HelperTextWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            s.toString();
            layout.setHelperText(MacroAction.formatNumber(s.toString()));
        }
    }
}
