package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.slider.RangeSlider;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.PixelRangeSliderPreference;

import java.util.List;

public class PixelRangeSliderFragment extends PreferenceDialogFragmentCompat {
    RangeSlider slider;
    private PixelRangeSliderPreference preference;

    /**
     * Only the preference key goes into the arguments Bundle. The preference object is kept in a
     * field set here, and found again by that key after a recreation.
     */
    public static PixelRangeSliderFragment newInstance(PixelRangeSliderPreference p) {
        PixelRangeSliderFragment fragment = new PixelRangeSliderFragment();
        Bundle bundle = new Bundle(1);
        fragment.preference = p;
        bundle.putString("key", p.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int pixels = preference.getPixels();
        // A single thumb is placed at the current pixel value.
        slider.setValues(Float.valueOf(pixels));
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        preference = (PixelRangeSliderPreference) getPreference();
        slider = view.findViewById(R.id.slider);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            List<Float> values = slider.getValues();
            // Only the first thumb's value is saved, rounded to the nearest int, e.g. 12.6 becomes
            // 13. An empty value list saves nothing.
            if (values.size() > 0) {
                preference.setPixels(Math.round(values.get(0)));
            }
        }
    }
}
