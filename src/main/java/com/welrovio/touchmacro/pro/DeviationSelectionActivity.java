/*
 * Shows four integer fields filled from the incoming extras and returns them, read again from the
 * fields, when confirmed. EXTRAS and FIELDS are parallel by index, so the i-th extra fills the
 * i-th field and is written back from it; Cancel returns no result.
 */
package com.welrovio.touchmacro.pro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user set a point and the deviation around it. Extras in and out: int "coordinate_x",
 * "coordinate_y", "deviation_x", "deviation_y"; "area_orientation" 0..3 locks the orientation the
 * way CustomAreaSelectionActivity does, any other value leaves it alone.
 */
public final class DeviationSelectionActivity extends AppCompatActivity {
    private static final String[] EXTRAS = {"coordinate_x", "coordinate_y", "deviation_x", "deviation_y"};
    private static final int[] FIELDS = {R.id.edtCoordinateX, R.id.edtCoordinateY, R.id.edtDeviationX, R.id.edtDeviationY};
    /**
     * Indexed by area_orientation: 1 locks landscape, 3 reverse landscape.
     */
    private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviation_selection);
        for (int i = 0; i < EXTRAS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(Integer.toString(getIntent().getIntExtra(EXTRAS[i], 0)));
        }
        int orientation = getIntent().getIntExtra("area_orientation", -1);
        // The default of -1, like any value outside 0..3, leaves the orientation as it is.
        if (orientation >= 0 && orientation < ORIENTATIONS.length) {
            setRequestedOrientation(ORIENTATIONS[orientation]);
        }
        findViewById(R.id.btnCancel).setOnClickListener(view -> finish());
        findViewById(R.id.btnConfirm).setOnClickListener(view -> confirm());
    }

    /** An empty or unreadable field returns 0. */
    private void confirm() {
        Intent result = new Intent();
        for (int i = 0; i < EXTRAS.length; i++) {
            int value = 0;
            try {
                // Surrounding spaces are trimmed first; text that is not a number, or one beyond
                // the int range such as 99999999999, throws and leaves value at 0.
                value = Integer.parseInt(((EditText) findViewById(FIELDS[i])).getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            // All four extras are always written, so a confirmed result carries every value.
            result.putExtra(EXTRAS[i], value);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
