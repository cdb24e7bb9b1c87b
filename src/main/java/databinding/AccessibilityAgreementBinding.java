/*
 * Inflates the agreement layout once and looks up its checkbox, two buttons and message view, so
 * callers use fields instead of findViewById; getRoot gives the view to show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

/**
 * The view binding of layout accessibility_agreement.
 */
public final class AccessibilityAgreementBinding {
    private final View root;
    public final CheckBox agreeCheckBox;
    public final Button acceptButton;
    public final Button declineButton;
    public final TextView messageView;

    private AccessibilityAgreementBinding(View root) {
        this.root = root;
        // The lookups run once here; an id absent from the layout leaves its field null instead of
        // failing.
        agreeCheckBox = root.findViewById(R.id.agreeCheckBox);
        acceptButton = root.findViewById(R.id.acceptButton);
        declineButton = root.findViewById(R.id.declineButton);
        messageView = root.findViewById(R.id.messageView);
    }

    public static AccessibilityAgreementBinding inflate(LayoutInflater inflater) {
        return new AccessibilityAgreementBinding(inflater.inflate(R.layout.accessibility_agreement, null, false));
    }

    public View getRoot() {
        return root;
    }
}
