/*
 * Edits a range preference with a lower-bound field, an upper-bound field and a clear button, and
 * stores the result as text joined by "~". The dialog finds its preference again by the key in its
 * arguments.
 */
package app.macro.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.RangeMinMaxPreference;

import java.util.Objects;

/**
 * Dialog that edits the "min~max" value of a {@link RangeMinMaxPreference}.
 */
public class RangeEditDialog
        extends PreferenceDialogFragmentCompat {
    TextInputEditText minInput, maxInput;
    Button clearButton;
    RangeMinMaxPreference preference;

    private void onClearClicked(View view) {
        preference.setRange("");
        dismiss();
    }
    /**
     * Only the key goes into the arguments. onCreateDialogView replaces the preference field with
     * the one getPreference finds by that key, which also covers a recreated dialog.
     */
    public static RangeEditDialog newInstance(RangeMinMaxPreference pref) {
        RangeEditDialog dialog = new RangeEditDialog();
        Bundle args = new Bundle(1);
        args.putString("key", pref.getKey());
        dialog.setArguments(args);
        dialog.preference = pref;
        return dialog;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View root = super.onCreateDialogView(context);
        preference = (RangeMinMaxPreference) getPreference();
        // The preference's dialog message is used as the title text.
        String dialogTitle = (String)getPreference().getDialogMessage();
        TextView tv = root.findViewById(R.id.dialog_title_text_view);
        tv.setText(dialogTitle);
        TextInputLayout tmp = root.findViewById(R.id.txtLayoutMax);
        tmp.setHelperText(context.getText(R.string.summaryFloat));
        tmp.setHint(R.string.hint_max);
        tmp = root.findViewById(R.id.txtLayoutMin);
        tmp.setHelperText(context.getText(R.string.summaryFloat));
        tmp.setHint(R.string.hint_min);
        minInput = root.findViewById(R.id.range_min);
        maxInput = root.findViewById(R.id.range_max);
        clearButton = root.findViewById(R.id.dialog_clear);
        clearButton.setOnClickListener(view -> onClearClicked(view));
        String value = preference.range;
        // The fields are filled only when the stored text splits into exactly two parts. For
        // example, "1.5~3" fills 1.5 and 3, while an empty range leaves both fields blank.
        String[] tmpValue = value.split("~");
        if(tmpValue.length == 2) {
            minInput.setText(tmpValue[0]);
            maxInput.setText(tmpValue[1]);
        }
        return root;
    }

    @Override
    public void onDialogClosed(boolean positive) {
        // A half-filled form stores an empty range, so min 2 with a blank max clears the range.
        if(positive) {
            int error = 0;
            String value = Objects.requireNonNull(minInput.getText()).toString();
            if (value.length() <= 0)
                error ++;

            String value2 = Objects.requireNonNull(maxInput.getText()).toString();
            if (value2.length() <= 0)
                error ++;

            if(error == 0) {
                value += "~" + value2;
            } else
                value = "";

            preference.setRange(value);
        }
    }
}
