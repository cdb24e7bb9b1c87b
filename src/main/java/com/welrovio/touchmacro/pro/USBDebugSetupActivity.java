/*
 * Guides the user through enabling ADB over TCP and shows progress with checkboxes and bold
 * labels. While the activity is resumed, a Timer polls the global adb_enabled setting and the
 * service.adb.tcp.port system property, and refreshState updates the views on the UI thread;
 * onPause cancels the timer and onResume creates a new one. Only when both checks pass does the
 * setup card become clickable, and tapping it returns RESULT_OK with the "ADB.Debug.Enabled"
 * action and sets AppSettings.adbReady. A documentation button opens the instruction URL in a
 * browser or, failing that, in WebViewActivity.
 */
package com.welrovio.touchmacro.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.autostart.AppSettings;
import app.autostart.SystemPropertyReader;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class USBDebugSetupActivity extends AppCompatActivity {
    CheckBox adbEnabledBox;
    TextView adbEnabledLabel;
    CheckBox adbTcpBox;
    TextView adbTcpLabel;
    CheckBox adbWirelessBox;
    CardView setupCard;

    TextView statusText;
    private Timer refreshTimer;

    /**
     * Prefers any app that handles ACTION_VIEW for the URL; if none is installed, startActivity
     * throws ActivityNotFoundException and the same URL is handed to WebViewActivity under the
     * "url" extra.
     */
    private void openDocumentation(View view) {
        String url = getString(R.string.url_adb_instruction);
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Result -1 is Activity.RESULT_OK, and the caller identifies it by the "ADB.Debug.Enabled"
     * action. finish() only schedules the close, so adbReady is still set afterwards.
     */
    private void confirmAdbEnabled(View view) {
        Intent intent = new Intent();
        intent.setAction("ADB.Debug.Enabled");
        setResult(RESULT_OK, intent);
        finish();
        AppSettings.adbReady = true;
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_usb_debug_setup);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.adbEnabledBox = (CheckBox) findViewById(R.id.checkBoxActivateDebug);
        this.adbTcpBox = (CheckBox) findViewById(R.id.checkBoxAdbTcp);
        this.adbWirelessBox = (CheckBox) findViewById(R.id.checkBoxActivateWirelessDebug);
        this.adbEnabledLabel = (TextView) findViewById(R.id.textViewAdbEnabledLabel);
        this.adbTcpLabel = (TextView) findViewById(R.id.textViewAdbTcpLabel);
        this.statusText = (TextView) findViewById(R.id.textViewAdbConfig);
        CardView cardView = (CardView) findViewById(R.id.cardView);
        this.setupCard = cardView;
        // refreshState turns the card's clickability off until both ADB checks pass, so from the
        // first refresh on this listener only fires once ADB and the TCP port are set.
        cardView.setOnClickListener((View v) -> confirmAdbEnabled(v));

        findViewById(R.id.buttonDocument).setOnClickListener((View v) -> openDocumentation(v)
        );
    }



    /**
     * This runs on the UI thread from the timer started in onResume: first after 100 ms, then
     * every 3 s. Bold marks the step still to do.
     */
    public void refreshState() {
        boolean adbDisabled;
        boolean cardEnabled;
        // A missing adb_enabled setting reads as 0, which is treated as USB debugging being off.
        int adbEnabled = Settings.Global.getInt(getContentResolver(), "adb_enabled", 0);
        if (adbEnabled == 0) {
            this.adbEnabledBox.setChecked(false);
            this.adbEnabledBox.setTypeface(null, Typeface.BOLD);
            adbDisabled = true;
        } else {
            this.adbEnabledBox.setChecked(true);
            this.adbEnabledBox.setTypeface(null, Typeface.NORMAL);
            adbDisabled = false;
        }
        // The TCP step counts as done when the property string contains "7777" anywhere in it; any
        // other value leaves it undone.
        int tcpPortSet = SystemPropertyReader.get("service.adb.tcp.port").contains("7777") ? 1 : 0;
        if (tcpPortSet != 0) {
            this.adbTcpBox.setChecked(true);
            this.adbEnabledLabel.setTypeface(null, Typeface.NORMAL);
            this.adbTcpLabel.setTypeface(null, Typeface.NORMAL);
        } else {
            this.adbTcpBox.setChecked(false);
            // With ADB on but no TCP port, both labels turn bold to point at the next step; with
            // ADB off, only the ADB checkbox itself is bold.
            if (!adbDisabled) {
                this.adbEnabledLabel.setTypeface(null, Typeface.BOLD);
                this.adbTcpLabel.setTypeface(null, Typeface.BOLD);
            } else {
                this.adbEnabledLabel.setTypeface(null, Typeface.NORMAL);
                this.adbTcpLabel.setTypeface(null, Typeface.NORMAL);
            }
        }
        // The wireless checkbox sums up both checks: it is checked, the card is clickable and the
        // status text takes the enabled colour only when both pass.
        if (adbEnabled == 0 || tcpPortSet == 0) {
            cardEnabled = false;
            this.adbWirelessBox.setChecked(false);
            this.setupCard.setClickable(cardEnabled);
            this.statusText.setTextColor(getResources().getColor(R.color.adb_status_disable));
            return;
        }
        cardEnabled = true;
        this.adbWirelessBox.setChecked(true);
        this.setupCard.setClickable(cardEnabled);
        this.statusText.setTextColor(getResources().getColor(R.color.adb_status_enable));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the action bar Up arrow, which is handled like Back.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops further refreshState calls while the activity is not visible; a
        // cancelled Timer cannot take new tasks, so the field is cleared and onResume builds a
        // fresh one.
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        this.refreshTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps repeated onResume calls from starting a second timer.
        if (this.refreshTimer == null) {
            Timer timer = new Timer();
            this.refreshTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread and refreshState touches
                    // views, so the call is posted to the UI thread.
                    runOnUiThread(() -> refreshUi());
                }

                private void refreshUi() {
                    USBDebugSetupActivity.this.refreshState();
                }
            }, 100, 3000);
        }
    }
}
