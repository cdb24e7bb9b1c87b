/*
 * Edits a confidence value kept as text, through its own dialog instead of the framework one.
 * onClick builds the dialog, fills it with the stored text and recolours the text while it is
 * typed, to flag values outside 0 to 90. It wires the positive button to saveText and the negative
 * button to do nothing. The title and dialog message go into a custom title view. getSummary turns
 * the stored text back into what the preference row shows.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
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

public class CustomConfidenceScorePreference extends EditTextPreference {

    public CustomConfidenceScorePreference(Context context) {
        super(context);
    }

    public CustomConfidenceScorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConfidenceScorePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomConfidenceScorePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Text that is not a number, such as a lone "-" or ".", is not stored.
     */
    private void saveText(TextInputEditText textInput, DialogInterface dialog, int which) {
        String text = textInput.getText().toString();
        try {
            // parseFloat also accepts forms such as "1e2" or a trailing "f", and those are stored
            // exactly as typed.
            Float.parseFloat(text);
            // setText persists the text and notifies listeners, so the summary is refreshed.
            setText(text);
        } catch (NumberFormatException e) { // the stored value is kept
        }
    }

    @Override
    public CharSequence getSummary() {
        // Null, empty and zero all show the same fixed string. Any other value is shown as the raw
        // stored text. saveText stores numbers only.
        String str = getText();
        if (str == null || str.length() == 0)
            return getContext().getString(R.string.label_auto);
        // For example, "0.0" equals 0 and shows the auto label, while "75" is returned as "75".
        float confidence = Float.parseFloat(str);
        if (confidence == 0)
            return getContext().getString(R.string.label_auto);

        return getText();
    }

    @Override
    protected void onClick() {
        View view = View.inflate(getContext(), R.layout.dialog_edit_text_preference, null);
        TextInputEditText numberInput = view.findViewById(R.id.value);
        TextInputLayout inputLayout = view.findViewById(R.id.input_preference);
        numberInput.setText(getText());
        numberInput.setHint(null);
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {

                    // Text that does not parse, such as an empty field or a lone "-", throws here
                    // and keeps the current colour.
                    float confidence = Float.parseFloat(s.toString());
                    // Both ends count as in range: 0 and 90 turn black, while -1 or 90.5 turn red.
                    if (0 > confidence | confidence > 90.0F) {
                        numberInput.setTextColor(view.getResources().getColor(R.color.colorRed, null));
                    } else {

                        numberInput.setTextColor(view.getResources().getColor(R.color.colorBlack, null));
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        inputLayout.setHelperText(null);
        // The hint is the literal "0~90", the same bounds the watcher colours against.
        inputLayout.setHint("0~90");
        // The colour is only a warning. The positive button saves any number, including values
        // outside 0..90.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog1, which) -> saveText(numberInput, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The title and the dialog message are put into one custom title view, which is set before
        // the dialog is shown.
        View dialogTitle = View.inflate(getContext(), R.layout.dialog_title_summary, null);
        TextView dialogTitleTxt = dialogTitle.findViewById(R.id.title_text);
        TextView dialogSubTitle = dialogTitle.findViewById(R.id.summary);
        View scrollView = (ScrollView) dialogTitle.findViewById(R.id.scrollView);
        ViewGroup.LayoutParams scrollviewParams = scrollView.getLayoutParams();
        dialogTitleTxt.setText(getTitle());
        dialogSubTitle.setText(getDialogMessage());
        dialog.setCustomTitle(dialogTitle);
        dialog.show();
    }
}
