/*
 * Inflates the alarm screen's layout and keeps its root and its countdown text view, found once in
 * the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

/**
 * The view binding of layout layout (FullScreenActivity's alarm screen).
 */
public final class LayoutBinding {
    private final View root;
    public final TextView textCountdown;

    private LayoutBinding(View root) {
        this.root = root;
        textCountdown = root.findViewById(R.id.text_countdown);
    }

    public static LayoutBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the view is not attached; the caller must attach it.
        return new LayoutBinding(inflater.inflate(R.layout.layout, null, false));
    }

    public View getRoot() {
        return root;
    }
}
