/*
 * A full-screen panel that lets the user draw a crop rectangle and then clear, save or close it.
 * The save and close buttons forward to listeners set from outside, and save passes the
 * rectangle's current pattern.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.welrovio.touchmacro.pro.R;

import app.autostart.LabelPattern;

public class SelectionPanel extends FrameLayout {

    CropRectView rectView;
    SaveListener saveListener;
    CloseListener closeListener;
    public SelectionPanel(@NonNull Context context) {
        super(context);

        View view = inflate(getContext(), R.layout.selection_panel, this);
        // The view starts with an empty string and a change callback that does nothing; the
        // rectangle is read only when Save is pressed.
        rectView = new CropRectView(view.getContext(), "", SelectionPanel::onRectChanged);
        LinearLayout topLayer = view.findViewById(R.id.topLayer);
        topLayer.addView(rectView);

        view.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.clearButton).setOnClickListener(this::onClearClicked);
        view.findViewById(R.id.saveButton).setOnClickListener(this::onSaveClicked);
    }

    private static void onRectChanged(Rect rect) {

    }

    private void onCloseClicked(View view){
        // Requires a close listener to be set first, otherwise the click throws a
        // NullPointerException.
        closeListener.onClose();
    }
    private void onClearClicked(View view){
        rectView.reset();
    }
    private void onSaveClicked(View view){
        // Same rule for the save listener; it receives the pattern the crop view currently holds.
        saveListener.onSave(rectView.getImageSearchRect());
    }
    public void setCloseButtonClickListener(CloseListener listener) {
        closeListener = listener;
    }
    public void setRect(LabelPattern rect){
        rectView.setRect(rect);
    }
    public void setSaveButtonClickListener(SaveListener listener) {
        saveListener = listener;
    }

    public interface CloseListener{
        void onClose();
    }
    public interface SaveListener{
        void onSave(LabelPattern old);
    }
}
