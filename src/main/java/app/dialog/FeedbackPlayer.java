/*
 * Plays a sound, a vibration or both as feedback, then cuts them off after a set time. Each play
 * call first stops any earlier feedback. It then starts the sound and the vibration the type bits
 * ask for, and posts one delayed stop. The player, vibrator and pending stop are kept in fields,
 * so stop can end whatever is still running.
 */
package app.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import app.autostart.NamedLink;

import java.io.IOException;

public class FeedbackPlayer {
    Handler handler = new Handler();
    Vibrator vibrator;
    MediaPlayer mediaPlayer;
    /**
     * A single Runnable instance is kept so that removeCallbacks in stop can find and cancel the
     * exact stop that play posted.
     */
    Runnable stopRunnable = this::stop;
    int duration;
    /**
     * Serves as the completion listener and as the error path. Setting the field to null makes
     * stop skip a player that is already released.
     */
    private void releasePlayer(MediaPlayer mp){
        mp.release();
        mediaPlayer = null;
    }
    public void stop() {
        if(mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if(vibrator != null)
            vibrator.cancel();
        handler.removeCallbacks(stopRunnable);
    }

    public void play(Context context, NamedLink ringtone,int feedbackType, int duration) {
        this.duration = duration;
        // Cancels the previous sound, vibration and pending stop before anything new starts, so
        // feedback never overlaps.
        stop();
        if(duration<= 0) return;
        // bit 1: play a sound
        if((feedbackType & 1)!=0) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            Uri rintone = ringtone.uri == null ? notification : ringtone.uri;
            if(mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(context, rintone);
                mediaPlayer.setOnCompletionListener(this::releasePlayer);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                releasePlayer(mediaPlayer);
            }
        }
        // bit 2: vibrate
        if((feedbackType & 2)!=0) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null)
                vibrator.vibrate(duration);
        }
        // With duration 3000 the sound and vibration end after 3 s. A sound that completes sooner
        // has already released itself.
        handler.postDelayed(stopRunnable,duration);
    }
}
