/*
 * A FrameLayout that inflates view_bubble_overlay and fills bubble_macro_name with the current
 * macro file from PlayStatusStore. The text is set once, when the view is built, and keeps that
 * name until a new view is made.
 */
package bubble;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

import app.autostart.PlayStatusStore;

/**
 * The view that the bubble's menu button swaps in: the macro that the control bar plays.
 */
public class BubbleOverlayView extends FrameLayout {

    public BubbleOverlayView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_bubble_overlay, this, true);
        TextView name = findViewById(R.id.bubble_macro_name);
        name.setText(context.getString(R.string.bubble_current_macro, new PlayStatusStore(context).getMacroFile()));
    }
}
