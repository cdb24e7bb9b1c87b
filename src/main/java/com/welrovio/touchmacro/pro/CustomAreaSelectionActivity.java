/*
 * Full-screen editor for a rectangular screen area, opened with the current rectangle as an
 * "area_rect" string and an orientation code. A CropRectView draws the rectangle and reports each
 * change, which is written as "left,top,right,bottom" into an editable field. Confirm returns that
 * field's text, manual edits included, under "selected.area" with RESULT_OK. A picked image is
 * shown in a separate image view, and the rectangle can be reset.
 */
package com.welrovio.touchmacro.pro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import app.dialog.CropRectView;

public final class CustomAreaSelectionActivity extends AppCompatActivity {

    private CropRectView rectView;
    /**
     * Registered in the constructor because launchers must exist before the activity starts; its
     * result goes to onImagePicked.
     */
    private ActivityResultLauncher pickImageLauncher;

    public CustomAreaSelectionActivity() {
        super();
        this.pickImageLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onImagePicked(
                        this,
                        result));
    }

    /**
     * Example: a rect with left 10, top 20, right 300 and bottom 400 becomes "10,20,300,400",
     * which replaces whatever the field held.
     */
    private static final void showSelectedArea(CustomAreaSelectionActivity activity, Rect area) {
        String selAreaStr = area.left + "," + area.top + "," + area.right + "," + area.bottom;
        EditText editAreaRect = activity.findViewById(R.id.edtAreaRect);
        editAreaRect.setText(selAreaStr);
    }

    /**
     * From Android 10 on, the picker is launched directly. On older versions, a missing storage
     * permission is requested with code 101, and this tap then launches nothing; a later tap
     * launches the picker once the permission is granted.
     */
    private static final void pickImage(CustomAreaSelectionActivity activity, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction("android.intent.action.PICK");
            Intent.createChooser(pickIntent, "Select picture using");
            activity.pickImageLauncher.launch(pickIntent);
        } else if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
        } else {
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction("android.intent.action.PICK");
            Intent.createChooser(pickIntent, "Select picture using");
            activity.pickImageLauncher.launch(pickIntent);
        }

    }

    private static final void confirmSelection(CustomAreaSelectionActivity activity, View view) {
        Intent returnIntent = new Intent();
        EditText editAreaRect = activity.findViewById(R.id.edtAreaRect);
        returnIntent.putExtra("selected.area", editAreaRect.getText().toString());
        activity.setResult(RESULT_OK, returnIntent);
        activity.finish();
    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    private static final void cancelSelection(CustomAreaSelectionActivity activity, View view) {
        activity.finish();
    }

    private static final void resetRectangle(CustomAreaSelectionActivity activity, View view) {
        activity.rectView.reset();
    }

    /**
     * Only a RESULT_OK result updates imgView_2; when the result has no intent, the image URI is
     * set to null.
     */
    private static final void onImagePicked(CustomAreaSelectionActivity activity, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                data.getData();
            }
            data = result.getData();
            Uri imageData;
            if (data != null) {
                imageData = data.getData();
            } else {
                imageData = null;
            }
            ((ImageView) activity.findViewById(R.id.imgView_2)).setImageURI(imageData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Hides the status and navigation bars; a swipe shows them for a short time.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(this.getWindow(), this.getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        this.setContentView(R.layout.activity_cutom_area_selection);
        ViewGroup container = (LinearLayout) this.findViewById(R.id.mainContainer);
        // areaRect is null when the extra is absent, and it is passed unchanged to both the field
        // and CropRectView.
        String areaRect = this.getIntent().getStringExtra("area_rect");
        int screenOrientation = this.getIntent().getIntExtra("area_orientation", 0);
        ((EditText) this.findViewById(R.id.edtAreaRect)).setText(areaRect);
        this.rectView = new CropRectView(this, areaRect, rect -> showSelectedArea(this, rect));
        container.addView(this.rectView);

        this.findViewById(R.id.btnLocateImage).setOnClickListener(view -> pickImage(this, view));
        this.findViewById(R.id.btnConfirm).setOnClickListener(view -> confirmSelection(this, view));
        this.findViewById(R.id.btnCancel).setOnClickListener(view -> cancelSelection(this, view));
        this.findViewById(R.id.btnReset).setOnClickListener(view -> resetRectangle(this, view));

        // Codes 0 to 3 map to portrait, landscape, reverse portrait and reverse landscape. A
        // missing extra counts as 0, and any other value leaves the requested orientation
        // unchanged.
        switch (screenOrientation) {
            case 0:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

        }

    }

}
