/*
 * Lists labels in the dialog_item layout and shows the icon with the same index at the start of
 * each row's text, 12 dp from it.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Pairs each label with an icon resource at the same index. iconIds needs at least as many entries
 * as labels.
 */
public class IconArrayAdapter extends ArrayAdapter {
    private List icons;

    public IconArrayAdapter(Context context, String[] labels, Integer[] iconIds) {
        super(context, R.layout.dialog_item, labels);
        this.icons = Arrays.asList(iconIds);
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        TextView textView = (TextView) view2.findViewById(android.R.id.text1);
        // The relative variant places the icon on the start side, which is the right side in
        // right-to-left layouts. The 12 dp gap becomes 24 px at a density of 2.0.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds((Integer) this.icons.get(i), 0, 0, 0);
        textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getContext().getResources().getDisplayMetrics()));
        return view2;
    }
}
