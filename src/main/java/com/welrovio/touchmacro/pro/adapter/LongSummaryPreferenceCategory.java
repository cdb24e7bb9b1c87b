/*
 * A preference category whose summary wraps onto up to ten lines instead of one. Only the view
 * binding changes, and the constructors pass straight through.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class LongSummaryPreferenceCategory extends PreferenceCategory {
    public LongSummaryPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongSummaryPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        // A layout without a summary view gives null here, and the wrapping is then skipped.
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);

        if (summary != null) {

            summary.setSingleLine(false);
            summary.setMaxLines(10);
        }
    }
}
