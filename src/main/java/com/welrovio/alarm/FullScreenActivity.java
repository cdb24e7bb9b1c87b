/*
 * Lights the screen over the lock screen when an alarm start fires, then hands the alarm's macro
 * to the touch service. onCreate unpacks the Alarm sent by AlarmController and sends the service
 * command 1011 at once. One second later it stores the macro file, sends command 1010 and
 * finishes. The started field selects a countdown path with a shrinking animation instead of the
 * one-second delay.
 */
package com.welrovio.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.MyAccessibilityService;

import app.autostart.AppSettings;
import app.autostart.PlayStatusStore;

import databinding.LayoutBinding;

import model.Alarm;
import util.ParcelUtils;

import app.touch.macro.AndroidUiUtils.MacroEvent;

public class FullScreenActivity extends AppCompatActivity implements Countdown.OnFinishListener {
    private LayoutBinding binding;
    private Countdown countdown;
    Alarm alarm;
    /**
     * Seconds shown on the countdown path.
     */
    final int COUNTDOWN_SECONDS = 5;
    boolean started = false;
    Handler handler = new Handler();

    private void startCountdown() {
        // The countdown reports back through onCountdownFinished, which starts the macro and
        // closes this screen.
        countdown = new Countdown(binding.textCountdown, COUNTDOWN_SECONDS);
        countdown.setListener(this);
    }
    private void dismissDelayed() {
        // Passes null because the delayed path has no Countdown instance.
        onCountdownFinished(null);
    }

    private void startExitAnimation() {
        // Shrinks each number to nothing about its centre, replacing the default fade.
        ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        countdown.setAnimation(animation);
        countdown.setCount(COUNTDOWN_SECONDS);
        countdown.start();
    }

    void startMacro() {
        Intent intent ;
        // Same service choice as AlarmController.serviceIntent.
        if (AppSettings.touchPermission == 1) {
            intent = new Intent(this, MyAccessibilityService.class);
        } else {
            intent = new Intent(this, TouchMacroService.class);
        }
        PlayStatusStore store = new PlayStatusStore(this);
        // The file is written to PlayStatusStore before the start command is sent, and the intent
        // itself carries no file name.
        store.setMacroFile(alarm.macroFile);
        intent.setAction(MacroEvent.SERVICE_START.getValue());
        intent.putExtra("command",1010);
        startService(intent);
    }

    void notifyServiceReady() {
        Intent intent ;
        if (AppSettings.touchPermission == 1) {
            intent = new Intent(this, MyAccessibilityService.class);
        } else {
            intent = new Intent(this, TouchMacroService.class);
        }
        intent.setAction(MacroEvent.SERVICE_START.getValue());
        intent.putExtra("command",1011);
        startService(intent);
    }

    @Override
    public void onCountdownFinished(Countdown countdown) {
        startMacro();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the screen show over the keyguard, switch the display on and keep
        // it on while the activity is shown.
        getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        binding = LayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        int flag = intent.getIntExtra("flag",0);
        byte[] alarmByte = intent.getByteArrayExtra("alarm");
        // The alarm must be unmarshalled here, before either path can reach startMacro, which
        // reads its macroFile.
        alarm = (Alarm) ParcelUtils.unmarshall( alarmByte,Alarm.CREATOR);

        if (started) {
            startCountdown();
            startExitAnimation();
        } else
            handler.postDelayed(()->dismissDelayed(), 1000) ;

        // Sent at once, before the macro start that follows after the delay or the countdown.
        notifyServiceReady();
    }

    @Override
    protected void onDestroy() {
        // A screen recreated within the first second posts its own start, so this one's is dropped.
        if (isChangingConfigurations())
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
