/*
 * Stores a pixel count as an int preference and shows it in the summary, with zero shown as the
 * off label. getPixels reads the persisted int and falls back to 0 when nothing is stored;
 * setPixels writes it.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.welrovio.touchmacro.pro.R;

public class PixelRangeSliderPreference extends DialogPreference {
    /**
     * Used by getSummary to resolve the off label string.
     */
    Context context;

    public PixelRangeSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_pixel_slider);
        this.context = context;
    }

    public PixelRangeSliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string.
        return a.getString(index);
    }

    @Override
    public CharSequence getSummary() {
        if (getPixels() == 0) {
            return context.getString(R.string.label_off);
        }

        // For example, a stored 12 gives "12 Pixel".
        return getPixels() + " Pixel";
    }

    public int getPixels() {
        return getPersistedInt(0);
    }

    public void setPixels(int pixels) {
        persistInt(pixels);
    }
}
