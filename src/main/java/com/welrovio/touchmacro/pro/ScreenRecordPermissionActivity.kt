/*
 * Gets screen-capture permission, then starts the macro service with the command this activity was
 * launched with. If ScreenCaptureManager is already projecting, the service starts at once and the
 * activity closes; otherwise the system capture prompt is shown, and an approval replaces the
 * manager's stored result intent before the service starts. The activity finishes on every path.
 */
package com.welrovio.touchmacro.pro

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.welrovio.touchmacro.TouchMacroService
import app.dialog.ScreenCaptureManager
import app.touch.macro.AndroidUiUtils

class ScreenRecordPermissionActivity: AppCompatActivity() {

    /**
     * Read from the launch intent in onCreate, defaulting to 1, and forwarded to the service as
     * its command extra.
     */
    private var command: Int = 0

    /**
     * Registered as a property initializer because AndroidX result launchers must be registered
     * before the activity is started.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPermissionResult(this@ScreenRecordPermissionActivity, result)
        }

    private fun startRecordingService() {
        // The accessibility service gets the start action while it runs; otherwise the plain
        // service does.
        val intent = if (MyAccessibilityService.isRunning()) {
            Intent(this, MyAccessibilityService::class.java)
        } else {
            Intent(this, TouchMacroService::class.java)
        }

        intent.action = AndroidUiUtils.MacroEvent.SERVICE_START.value
        intent.putExtra("command", command)

        startService(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        command = intent.getIntExtra("command", 1)

        if (ScreenCaptureManager.getInstance().isProjecting) {
            startRecordingService()
            finish()
            return
        }

        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // From Android 14 on, the request is tied to the default display's config.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        resultLauncher.launch(intent)
    }

    companion object {
        private fun onPermissionResult(activity: ScreenRecordPermissionActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = checkNotNull(result.data)
                // Any earlier projection is stopped before the new grant is stored, and a clone
                // keeps the stored intent apart from the result's own.
                ScreenCaptureManager.getInstance().stop()
                ScreenCaptureManager.getInstance().setResultIntent(intent.clone() as Intent)
                activity.startRecordingService()
            }
            activity.finish()
        }
    }
}
