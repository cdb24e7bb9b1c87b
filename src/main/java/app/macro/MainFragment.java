/*
 * Shows the home page, where the user picks a touch mode, runs its setup, and starts or stops the
 * macro service. The chosen mode is written to AppSettings.touchPermission and saved at once, and
 * openSetup, isModeReady and startService all branch on it. Setup screens return through
 * setupLauncher, and both that result and onResume refresh the status texts through updateStatus.
 * Root mode keeps its check result in MainActivity.hasPendingSetup, which isModeReady reads.
 */
package app.macro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.welrovio.touchmacro.AccessibilityAgreementActivity;
import com.welrovio.touchmacro.MacroFileManagerActivity;
import com.welrovio.touchmacro.MacroSession;
import com.welrovio.touchmacro.pro.MainActivity;
import com.welrovio.touchmacro.pro.MyAccessibilityService;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.ScreenRecordPermissionActivity;
import com.welrovio.touchmacro.pro.USBDebugSetupActivity;

import app.autostart.AppSettings;
import app.touch.macro.AccessibilityChecker;
import app.touch.macro.RootShell;

/**
 * The home ("setup") page: the touch mode (AppSettings.touchPermission: 1 accessibility service,
 * 2 ADB over TCP port 7777, 3 root), the way into each mode's setup, the macro service's start
 * and stop with its state, and the macro files.
 */
public class MainFragment extends Fragment {
    private TextView accessibilityStatus;
    private TextView serviceStatus;
    private Button stopButton;

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires. Any
     * result, even a cancel, only refreshes the status.
     */
    private final ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> updateStatus());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        RadioGroup touchModeGroup = view.findViewById(R.id.radio_touch_mode);
        accessibilityStatus = view.findViewById(R.id.text_accessibility_status);
        serviceStatus = view.findViewById(R.id.text_service_status);
        stopButton = view.findViewById(R.id.button_stop_service);

        // The saved mode is checked before the listener is attached, so showing it does not
        // trigger a save.
        touchModeGroup.check(radioOf(AppSettings.touchPermission));
        touchModeGroup.setOnCheckedChangeListener((group, checkedId) -> onTouchModeChanged(checkedId));
        view.findViewById(R.id.button_setup).setOnClickListener(v -> openSetup());
        view.findViewById(R.id.button_start_service).setOnClickListener(v -> startService());
        // Stopping goes through MainActivity. The button is enabled only while MacroSession
        // reports a running session.
        stopButton.setOnClickListener(v -> ((MainActivity) requireActivity()).stopMacroServices());
        view.findViewById(R.id.button_macro_files).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), MacroFileManagerActivity.class)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    /**
     * Called by MainActivity when the service has exited (101, RESULT_OK) or the screen capture
     * was stopped (100, RESULT_FIRST_USER): the page shows the state as it is now.
     */
    public void handleServiceExit(int requestCode, int resultCode, Intent data) {
        updateStatus();
    }

    /**
     * Modes 0 and 1, and any other value including 4, show the accessibility choice.
     */
    private static int radioOf(int touchPermission) {
        switch (touchPermission) {
            case 2: return R.id.radio_adb;
            case 3: return R.id.radio_root;
            default: return R.id.radio_accessibility;
        }
    }

    private void onTouchModeChanged(int checkedId) {
        if (checkedId == R.id.radio_adb) {
            AppSettings.touchPermission = 2;
        } else if (checkedId == R.id.radio_root) {
            AppSettings.touchPermission = 3;
        } else {
            AppSettings.touchPermission = 1;
        }
        // Saved on every change, which also writes the table row and the other values that
        // saveSettings covers.
        AppSettings.saveSettings(requireContext());
    }

    /** Each mode's setup: the accessibility agreement, the ADB guide, or the root check. */
    private void openSetup() {
        if (AppSettings.touchPermission == 2) {
            setupLauncher.launch(new Intent(requireContext(), USBDebugSetupActivity.class));
        } else if (AppSettings.touchPermission == 3) {
            // Root mode has no setup screen: the check result is stored for isModeReady and shown
            // as a toast.
            boolean root = RootShell.hasRoot();
            ((MainActivity) requireActivity()).hasPendingSetup = root;
            Toast.makeText(requireContext(), root ? R.string.root_available : R.string.root_not_available,
                    Toast.LENGTH_LONG).show();
        } else {
            setupLauncher.launch(new Intent(requireContext(), AccessibilityAgreementActivity.class));
        }
    }

    /**
     * Each mode has its own readiness source: ADB mode uses AppSettings.adbReady, root mode uses
     * the result of the last root check, and every other value uses the accessibility service's
     * isRunning.
     */
    private boolean isModeReady() {
        switch (AppSettings.touchPermission) {
            case 2: return AppSettings.adbReady;
            case 3: return ((MainActivity) requireActivity()).hasPendingSetup;
            default: return MyAccessibilityService.isRunning();
        }
    }

    /** Starts the service through the screen capture consent once the mode is set up; before that, leads into the setup. */
    private void startService() {
        if (isModeReady()) {
            // The consent screen is started without a result callback. The page learns the outcome
            // through handleServiceExit and onResume.
            startActivity(new Intent(requireContext(), ScreenRecordPermissionActivity.class));
        } else {
            openSetup();
        }
    }

    private void updateStatus() {
        // Launcher results and calls from MainActivity can arrive when no view exists. The stored
        // fields would then refer to views that are no longer shown.
        if (getView() == null) {
            return;
        }
        // This text reflects the accessibility check, separately from whether a macro session is
        // running.
        boolean accessibilityOn = AccessibilityChecker.checkAccessibility(requireContext()) > 0;
        accessibilityStatus.setText(accessibilityOn ? R.string.accessibility_service_on : R.string.accessibility_service_off);
        boolean running = MacroSession.isRunning();
        serviceStatus.setText(running ? R.string.service_running : R.string.service_stopped);
        stopButton.setEnabled(running);
    }
}
