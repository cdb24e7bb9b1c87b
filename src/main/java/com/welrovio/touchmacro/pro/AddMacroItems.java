/*
 * Offers the kinds of item with icons and returns the chosen kind's code. The names from
 * R.array.add_item_names, ICONS and SELECTIONS are parallel by index, so they must keep the same
 * length and order, and all three are cut at the same offset.
 */
package com.welrovio.touchmacro.pro;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import app.autostart.MacroAction;
import app.dialog.IconArrayAdapter;

/**
 * Picks the kind of item that MacroListActivity adds: returns its "selection" value. Inside a
 * group (extra "depth" above 0) the two kinds of group are left out, since groups don't nest.
 */
public class AddMacroItems extends AppCompatActivity {
    /**
     * SELECTIONS[i] is returned for the i-th name; the first two entries are the group kinds that
     * are dropped inside a group.
     */
    static final int[] SELECTIONS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 40};
    static final Integer[] ICONS = {R.drawable.ic_key_down_bg, R.drawable.ic_key_up_bg,
            MacroAction.getIconRes(10), MacroAction.getIconRes(11), MacroAction.getIconRes(12),
            MacroAction.getIconRes(13), MacroAction.getIconRes(14), MacroAction.getIconRes(15),
            MacroAction.getIconRes(17), MacroAction.getIconRes(19), MacroAction.getIconRes(18)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_item_title);
        // first maps list rows back to the full arrays: at depth 1 the first visible row (position
        // 0) returns SELECTIONS[2], which is 3.
        int first = getIntent().getIntExtra("depth", 0) > 0 ? 2 : 0;
        String[] names = getResources().getStringArray(R.array.add_item_names);
        ListView list = new ListView(this);
        list.setAdapter(new IconArrayAdapter(this, Arrays.copyOfRange(names, first, names.length),
                Arrays.copyOfRange(ICONS, first, ICONS.length)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("selection", SELECTIONS[first + position]));
            finish();
        });
        setContentView(list);
    }
}
