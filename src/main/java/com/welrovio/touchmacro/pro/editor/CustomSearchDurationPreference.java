/*
 * Edits a search duration in milliseconds through an AlertDialog built by hand in onClick. The
 * summary shows the stored number followed by a milliseconds unit. It shows an auto label instead
 * when the value is empty or zero. While the user types, a watcher raises any positive value below
 * minimum up to minimum and colors it red. The positive button stores the text only when it is
 * empty or parses as a float, and cancel stores nothing.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

public class CustomSearchDurationPreference extends EditTextPreference {
    /**
     * Floor for positive input. With the default 0.001, typing 0.0005 is replaced by 0.001. Zero
     * and negative values are not raised, because the check also requires a value above zero, so 0
     * stays as typed and reads as auto.
     */
    private float minimum = 0.001f;

    public CustomSearchDurationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSearchDurationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSearchDurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchDurationPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        String currentValue = getText();
        if (currentValue != null && !currentValue.isEmpty()) {
            // Any text that parses to zero, such as "0", "0.000" or "-0", shows the auto label.
            // The parse needs the stored text to be numeric; applyText only stores empty or
            // numeric text from this dialog.
            if (0 == Float.parseFloat(currentValue))
                return getContext().getString(R.string.label_auto);
            else
                return getText() + " " + getContext().getText(R.string.unit_misliseconds);
        } else
            return getContext().getString(R.string.label_auto);
    }

    /**
     * Stores the text exactly as typed when it is empty or a number. The only adjustment is the
     * one the text watcher makes while typing. Other text, such as a lone ".", is not stored.
     */
    private void applyText(@NonNull TextInputEditText editText, DialogInterface dialog, int which) {
        String text = editText.getText().toString();
        try {
            // Parsed only to check it; the result is discarded and the text is stored with its own
            // formatting, so "5.50" stays "5.50". Empty text skips the parse and is stored, and it
            // reads back as auto.
            if (!text.isEmpty()) Float.parseFloat(text);
            setText(text);
        } catch (NumberFormatException ex) { // the stored value is kept
        }
    }

    @Override
    protected void onClick() {
        final View view = View.inflate(getContext(), R.layout.preference_dialog_edittext_duration, null);
        final TextInputEditText editText = view.findViewById(R.id.edit_text);
        final TextInputLayout layout = view.findViewById(R.id.textInputLayout);
        // The field is filled before the watcher is attached further down. A stored value below
        // minimum is therefore shown unchanged until the user edits it.
        editText.setText(getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.field_enter, (dialog, which) -> applyText(editText, dialog, which))
                .setNegativeButton(R.string.field_cancel, null);

        final AlertDialog dialog = builder.create();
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
                    float inputValue = Float.parseFloat(editable.toString());

                    if (inputValue < minimum && inputValue > 0) {
                        // Replacing the text fires this watcher again with the minimum, which is
                        // not below itself, so the nested call sets black. The red set on the next
                        // line runs after that call returns, so red is the color that stays.
                        editText.setText(String.format("%s", minimum));
                        editText.setTextColor(view.getResources().getColor(R.color.colorRed, null));
                    }
                    else {
                        editText.setTextColor(view.getResources().getColor(R.color.colorBlack, null));
                    }

                } catch (NumberFormatException ex) { // non-numeric input is ignored
                }
            }
        });

        // When there is a message, a custom title view shows both the title and the message, and
        // setCustomTitle replaces the standard title.
        if (getDialogMessage() != null && getDialogMessage().length() > 0) {
            View titleLayout = View.inflate(getContext(), R.layout.preference_widget_dialog_title, null);
            TextView titleView = titleLayout.findViewById(R.id.title);
            TextView messageView = titleLayout.findViewById(R.id.message);
            titleView.setText(getTitle());
            messageView.setText(getDialogMessage());
            dialog.setCustomTitle(titleLayout);
        } else {
            // no message: show only the title
            dialog.setTitle(getTitle());
        }

        dialog.show();
    }

    /**
     * The watcher reads minimum on every edit, so a new floor takes effect even in a dialog that
     * is already open.
     */
    public void setMinimum(float minimum) {
        this.minimum = minimum;
    }
}
