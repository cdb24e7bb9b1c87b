package app.theme;

import com.google.android.material.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Holds the themeOverlay attribute and the two theme attributes that are read when a view's
 * context is wrapped.
 */
public abstract class ThemeContextHelper {
    private static final int[] STYLE_ATTRS = new int[]{R.attr.materialThemeOverlay};
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};

    private static int getThemeStyleId(Context context, AttributeSet set) {
        TypedArray typedArray = context.obtainStyledAttributes(set, THEME_ATTRS);
        int theme_res_id = typedArray.getResourceId(0, 0);
        int theme_overlay_res_id = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme (index 0) wins over R.attr.theme (index 1). The result is 0 only when
        // neither is set.
        return theme_res_id == 0 ? theme_overlay_res_id : theme_res_id;
    }

    /**
     * Returns 0 when no themeOverlay resolves from the set, the default attribute or the default
     * style.
     */
    private static int getStyleAttrId(Context context, AttributeSet set, int def_style_attr, int def_style_res_id) {
        TypedArray typedArray = context.obtainStyledAttributes(set, STYLE_ATTRS, def_style_attr, def_style_res_id);
        int style_res_id = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return style_res_id;
    }

    // Wraps the context with the resolved style unless it already carries that style
    public static Context wrapWithStyle(Context context, AttributeSet set, int def_style_attr, int def_style_res_id) {
        int style_res_id = getStyleAttrId(context, set, def_style_attr, def_style_res_id);
        // A ContextThemeWrapper whose getThemeResId() already equals the resolved id is returned
        // as is, so repeated calls don't stack wrappers.
        boolean wrapped = context instanceof ContextThemeWrapper;
        if (wrapped) {
            wrapped = ((ContextThemeWrapper)context).getThemeResId() == style_res_id;
        }
        if (style_res_id != 0 && !wrapped) {
            ContextThemeWrapper style_context = new ContextThemeWrapper(context, style_res_id);
            int theme_id = getThemeStyleId(context, set);
            if (theme_id != 0) {
                // true makes the theme's values override ones already in the wrapped theme.
                style_context.getTheme().applyStyle(theme_id, true);
            }

            return style_context;
        } else {
            return context;
        }
    }
}
