/*
 * A LinearLayout that centres its children and inflates view_bubble_menu into itself when it is
 * built; it adds no behaviour of its own.
 */
package bubble;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welrovio.touchmacro.pro.R;

/**
 * The first view of the notification's bubble (pro.BubbleActivity): its menu button, which the
 * activity binds.
 */
public class BubbleMenuView extends LinearLayout {

    public BubbleMenuView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_bubble_menu, this, true);
    }
}
