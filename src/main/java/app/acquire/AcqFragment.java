/*
 * Builds the alert that tells the user the macro service stopped, and its OK button asks the
 * attached MainActivity to open the setup page. The activity must be handed in through attach,
 * since nothing else sets it.
 */
package app.acquire;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welrovio.touchmacro.pro.MainActivity;
import com.welrovio.touchmacro.pro.R;

/**
 * Shown after the macro service was stopped. Its button takes the user back to the home page of
 * the activity it is attached to.
 */
public class AcqFragment extends DialogFragment {
    private MainActivity activity;

    public void attach(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.service_stopped_title)
                .setMessage(R.string.service_stopped_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // This is a plain field that is not saved with the fragment's state, so after
                    // the system recreates the dialog it is null and OK only closes the dialog.
                    if (activity != null) {
                        activity.navigateToMenuItem(R.id.nav_setup);
                    }
                })
                .create();
    }
}
