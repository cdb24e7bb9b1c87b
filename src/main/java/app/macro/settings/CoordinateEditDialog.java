package app.macro.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;

/**
 * Dialog that edits the "x,y" value of a {@link CoordinatePreference}.
 */
public class CoordinateEditDialog
        extends PreferenceDialogFragmentCompat {
    TextInputEditText xInput, yInput;
    CoordinatePreference preference;
    /**
     * The args carry the preference's key and the "Default" text; after a recreation the preference
     * is found again by that key.
     */
    public static CoordinateEditDialog newInstance(CoordinatePreference pref,
                                                   String default_value) {
        CoordinateEditDialog dialog = new CoordinateEditDialog();
        Bundle args = new Bundle(1);
        args.putString("key", pref.getKey());
        args.putCharSequence("Default", default_value);
        dialog.setArguments(args);
        dialog.preference = pref;
        return dialog;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View root = super.onCreateDialogView(context);
        preference = (CoordinatePreference) getPreference();
        xInput = root.findViewById(R.id.coord_x);
        yInput = root.findViewById(R.id.coord_y);
        xInput.setInputType( InputType.TYPE_CLASS_NUMBER);
        yInput.setInputType( InputType.TYPE_CLASS_NUMBER);

        // The value is expected as "x,y"; an empty half, as in "120,", leaves its field empty. A
        // null value leaves both fields empty.
        String value = preference.value;
        if(value != null) {
            String[] coordinate = value.split(",", -1);
            xInput.setText(coordinate[0]);
            yInput.setText(coordinate[1]);
        }
        return root;
    }

    @Override
    public void onDialogClosed(boolean positive) {
        // Both fields must be non-empty, otherwise nothing is saved. The inputs take unsigned
        // digits, for example 120 and 45 give "120,45".
        if(positive) {
            int error = 0;
            String value = xInput.getText().toString();
            if (value.length() <= 0)
                error ++;

            String value2 = yInput.getText().toString();
            if (value2.length() <= 0)
                error ++;

            if(error == 0) {
                value += "," + value2;
                preference.setValue(value);
            }

        }
    }
}
