/*
 * Edits an x and y pair stored as one text value, through its own two-field dialog. onClick parses
 * the stored text with ScreenRegion and fills the fields with its left and top. It also applies
 * the input type, hints and helper texts from this class's fields. On the positive button,
 * saveCoordinates joins the two fields with "|" and stores the result. getSummary parses the
 * stored text the same way and puts left and top into the superclass summary, used as a format
 * string.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;

import app.autostart.ScreenRegion;

import java.util.Locale;
import java.util.Objects;

public class CustomCoordinatePreference extends EditTextPreference {
    int inputType;
    /**
     * Hints and helper texts for the x and y fields. Each must be non-null before onClick, and an
     * empty one leaves the layout's own text in place.
     */
    String firstHint;
    String secondHint;
    String firstHelper;
    String secondHelper;
    /**
     * The superclass summary, cached on first use and used as the format string for left and top.
     */
    CharSequence defaultSummary;

    public CustomCoordinatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void saveCoordinates(TextInputEditText x, TextInputEditText y, DialogInterface dialog, int which) {
        String xVal = Objects.requireNonNull(x.getText()).toString();
        String yVal = Objects.requireNonNull(y.getText()).toString();
        // For example, x "120" and y "45" are stored as "120|45".
        String text = xVal + "|" + yVal;
        setText(text);
    }

    @Override
    public CharSequence getSummary() {
        ScreenRegion coordinate = new ScreenRegion(getText());
        if (defaultSummary == null)
            defaultSummary = super.getSummary();
        // The format must take left and then top. For example, a summary of "X:%d, Y:%d" with 120
        // and 45 gives "X:120, Y:45".
        return String.format(Locale.getDefault(), defaultSummary.toString(), coordinate.left, coordinate.top);
    }

    @Override
    protected void onClick() {
        ScreenRegion coordinate = new ScreenRegion(getText());
        View view = View.inflate(getContext(), R.layout.dialog_coordinate, null);
        TextInputEditText xInput = view.findViewById(R.id.value_x);
        TextInputEditText yInput = view.findViewById(R.id.value_y);
        xInput.setInputType(inputType);
        yInput.setInputType(inputType);
        TextInputLayout inputXLayout = view.findViewById(R.id.input_preference_x);
        TextInputLayout inputYLayout = view.findViewById(R.id.input_preference_y);
        if (!firstHelper.isEmpty()) inputXLayout.setHelperText(firstHelper);
        if (!secondHelper.isEmpty()) inputYLayout.setHelperText(secondHelper);
        if (!firstHint.isEmpty()) inputXLayout.setHint(firstHint);
        if (!secondHint.isEmpty()) inputYLayout.setHint(secondHint);
        // left and top fill x and y, so the dialog opens on the same numbers the summary shows.
        xInput.setText(Integer.toString(coordinate.left));
        yInput.setText(Integer.toString(coordinate.top));
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog1, which) -> saveCoordinates(xInput, yInput, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create();
        View dialogTitle = View.inflate(getContext(), R.layout.dialog_title_summary, null);
        TextView dialogTitleTxt = dialogTitle.findViewById(R.id.title_text);
        TextView dialogSubTitle = dialogTitle.findViewById(R.id.summary);
        dialogTitleTxt.setText(getTitle());
        dialogSubTitle.setText(getDialogMessage());
        dialog.setCustomTitle(dialogTitle);
        dialog.show();
    }

}
