/*
 * Shows an agreement screen that must be accepted before the user is sent to the system
 * Accessibility settings. It reports result -1 (RESULT_OK) once the user returns from settings and
 * 0 (RESULT_CANCELED) on decline. On API 30 and above it checks whether it runs in a managed
 * profile; if so, the accept button opens a web page instead of settings. Both accept paths do
 * nothing but show a toast until the agreement checkbox is ticked.
 */
package com.welrovio.touchmacro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import databinding.AccessibilityAgreementBinding;

public class AccessibilityAgreementActivity extends AppCompatActivity {
    private AccessibilityAgreementBinding binding;
    private boolean isPersonalProfile = true;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. Whatever the settings screen returns, the activity
     * reports -1 and closes, so the caller only learns that the user went to settings.
     */
    ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object obj) {
            handleResult((ActivityResult) obj);
        }

        public void handleResult(ActivityResult result) {
            result.getResultCode();
            AccessibilityAgreementActivity.this.setResult(-1);
            AccessibilityAgreementActivity.this.finish();
        }
    });

    private void declineAgreement(View view) {
        // 0 is RESULT_CANCELED, telling the caller the agreement was refused.
        setResult(0);
        finish();
    }

    private void acceptAgreement(View view) {
        if (this.binding.agreeCheckBox.isChecked()) {
            this.settingsLauncher.launch(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        } else {
            Toast.makeText(this, R.string.txt_accessibility_agreement_disagree, 1).show();
        }
    }

    private void openTouchMateSite(View view) {
        if (this.binding.agreeCheckBox.isChecked()) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://project-site.example/guide/companion")));
        } else {
            Toast.makeText(this, R.string.txt_accessibility_agreement_disagree, 1).show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AccessibilityAgreementBinding inflatedBinding = AccessibilityAgreementBinding.inflate(getLayoutInflater());
        this.binding = inflatedBinding;
        setContentView(inflatedBinding.getRoot());
        // Keeps a dialog-styled window from closing on an outside tap, so the screen ends only
        // through its buttons or back.
        setFinishOnTouchOutside(false);
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 30 isPersonalProfile keeps its default of true, so the normal accept path is
        // wired.
        if (sdkVersion >= 30) {
            // Accessibility services cannot be enabled from a managed (work) profile
            this.isPersonalProfile = !((UserManager) getSystemService("user")).isManagedProfile();
        }
        this.binding.declineButton.setOnClickListener(view -> declineAgreement(view));
        if (this.isPersonalProfile) {
            this.binding.acceptButton.setOnClickListener(view -> acceptAgreement(view));
            if (sdkVersion >= 24) {
                // LinkMovementMethod makes links inside the agreement text clickable.
                this.binding.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                this.binding.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            // In a managed profile the message, button label and accept action are all replaced,
            // so the settings launcher is never reached.
            this.binding.messageView.setText(R.string.txt_personal_profile_warn);
            this.binding.acceptButton.setText(R.string.btn_open);
            this.binding.acceptButton.setOnClickListener(view -> openTouchMateSite(view));
        }
    }
}
