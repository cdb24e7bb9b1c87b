/*
 * Static helpers that read colors, drawables, dimensions and text appearances from styled
 * attribute arrays. The color and drawable readers first load a referenced resource through
 * AppCompatResources and fall back to the array's own value. The dimension reader follows a theme
 * attribute reference through the context's theme. Two checks compare the configured font scale
 * against fixed thresholds.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

public abstract class AttributeReader {
    public static ColorStateList readColorStateList(
        final Context context,
        final TypedArray typedArray,
        final int index
    ) {
        // A resource reference is loaded through AppCompatResources first. With no reference, or a
        // null load result, the typed array's own lookup is used.
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as readColorStateList, applied to AppCompat's TintTypedArray wrapper.
     */
    public static ColorStateList readColorStateListCompat(final Context context, final TintTypedArray tintTypedArray, final int index) {
        if (tintTypedArray.hasValue(index)) {
            final int resourceId = tintTypedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return tintTypedArray.getColorStateList(index);
    }

    // Resolves a theme attribute reference before reading the dimension.
    public static int readDimensionPixelSize(final Context context, final TypedArray typedArray, final int index, final int defaultValue) {
        final TypedValue typedValue = new TypedValue();
        if (typedArray.getValue(index, typedValue)) {
            // TYPE_ATTRIBUTE marks a ?attr reference; its data field holds the attribute id, which
            // is resolved against the current theme.
            if (typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
                final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                final int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, defaultValue);
                // The temporary array is recycled before the value is returned, as TypedArray
                // requires after use.
                obtainStyledAttributes.recycle();
                return dimensionPixelSize;
            }
        }
        return typedArray.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * A resource id of 0 means the value is not a reference; in that case, and when the load
     * returns null, getDrawable reads the inline value.
     */
    public static Drawable readDrawable(final Context context, final TypedArray typedArray, final int index) {
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Example: resolveIndex(a, 5, 2) gives 5 when the array has a value at 5, and 2 otherwise. The
     * fallback index is returned without checking it.
     */
    static int resolveIndex(final TypedArray typedArray, final int index, final int fallbackIndex) {
        int resolved = fallbackIndex;
        if (typedArray.hasValue(index)) {
            resolved = index;
        }
        return resolved;
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference; otherwise it
     * builds a TextAppearance from that style id.
     */
    public static TextAppearance readTextAppearance(final Context context, final TypedArray typedArray, final int index) {
        TextAppearance textAppearance = null;
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                textAppearance = new TextAppearance(context, resourceId);
            }
        }
        return textAppearance;
    }

    public static boolean isLargeFont(final Context context) {
        // A fontScale of exactly 1.3 already counts as large.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFont(final Context context) {
        // Threshold 2.0, so every scale that passes this check also passes isLargeFont.
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
