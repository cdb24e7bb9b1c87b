/*
 * Shows a full-screen translucent overlay that holds a message and confirm/cancel buttons, using
 * the window manager passed at construction. The constructor inflates the view, routes both
 * buttons to this object and builds the window params. show() attaches the view. onClick passes
 * confirm clicks to the stored listener and then detaches the view for either button. show() must
 * run before a click or dismiss, because removal expects the view to be attached.
 */
package overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

public class FloatingDialog implements View.OnClickListener {


    private Button confirmButton;
    private Button cancelButton;
    private TextView messageView;
    Context context;
    private WindowManager windowManager;
    private LayoutParams layoutParams;
    private View rootView;
    private View.OnClickListener clickListener;
    String tag = "FloatingDialog";


    public FloatingDialog(Context context, WindowManager windowManager){


        this.context = context;
        this.windowManager = windowManager;

        rootView = LayoutInflater.from(context).inflate(R.layout.view_floating_dialog, null);

        confirmButton = rootView.findViewById(R.id.dialog_button_confirm);
        cancelButton = rootView.findViewById(R.id.dialog_button_cancel);
        messageView = rootView.findViewById(R.id.dialog_title);


        confirmButton.setOnClickListener(this);
        rootView.findViewById(R.id.dialog_button_cancel).setOnClickListener(this);

        // SDK above 25 (API 26 and up) must use the application-overlay window type; older
        // releases use the phone type.
        int type = android.os.Build.VERSION.SDK_INT > 25 ?
                LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE;

        int flags = LayoutParams.FLAG_NOT_FOCUSABLE;

        // The window fills the screen but never takes key focus, so input from the keyboard stays
        // with the app underneath.
        layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                type,
                flags | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);


        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;

    }

    public void dismiss(WindowManager windowManager){

        windowManager.removeView(rootView);
    }


    public void setMessage(String message){
        messageView.setText(message);
    }

    /**
     * A null listener hides the confirm button and leaves any earlier listener in place.
     */
    public void setConfirmListener(View.OnClickListener listener) {


        if(listener == null){
            confirmButton.setVisibility(View.GONE);
            return;
        }

        clickListener = listener;

    }


    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void show(){

        windowManager.addView(rootView, layoutParams);
    }


    /**
     * Both buttons close the dialog, but only the confirm button is passed on to the listener.
     */
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.dialog_button_confirm)
            clickListener.onClick(v);

        dismiss(windowManager);

    }
}
