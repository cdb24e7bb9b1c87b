/*
 * A preference category header with a remove button that reports this category's key to a
 * registered RemoveListener. Every constructor chains to the four-argument one, which sets a
 * custom layout. The shorter constructors default to the preferenceCategoryRemoveStyle attribute.
 * Title and icon are cached in fields, and their setters update the cache and call notifyChanged
 * so the header is bound again. Binding writes the cached title into the layout's category_title
 * view.
 */
package com.welrovio.touchmacro.pro.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.welrovio.touchmacro.pro.R;

public class PreferenceCategoryRemove extends PreferenceCategory {
    private CharSequence title;
    private Drawable icon;
    private RemoveListener removeListener;

    public PreferenceCategoryRemove(Context context) {
        this(context, null);
    }

    public PreferenceCategoryRemove(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceCategoryRemoveStyle);
    }

    public PreferenceCategoryRemove(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategoryRemove(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_category_remove);
        // Captures any title and icon that the superclass constructor set from XML attributes.
        this.title = getTitle();
        this.icon = getIcon();
    }

    private void onRemoveClicked(View view) {
        // With no listener registered, a click does nothing. The key passed to the listener is
        // null if none was set.
        if (this.removeListener != null) {
            this.removeListener.onRemove(getKey());
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        super.setIcon(icon);
        this.icon = icon;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView iconView = (ImageView) holder.findViewById(R.id.icon_frame);
        ImageButton removeView = (ImageButton) holder.findViewById(R.id.remove_view);
        if (this.icon == null) {
            getIcon();
        }
        TextView titleView = (TextView) holder.findViewById(R.id.category_title);
        if (titleView != null) {
            // Falls back to getTitle when no title has been cached.
            titleView.setText(this.title != null ? this.title : getTitle());
        }
        if (removeView != null) {
            // The listener is set on every bind, replacing one left from an earlier binding of a
            // recycled view.
            removeView.setOnClickListener((v) -> onRemoveClicked(v));
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.title = title;
        notifyChanged();
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public interface RemoveListener {
        void onRemove(String key);
    }
}
