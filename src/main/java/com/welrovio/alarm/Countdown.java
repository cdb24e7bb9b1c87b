/*
 * Shows a number counting down once a second in a TextView, animating each value, then hides the
 * view and notifies its listener. start posts every tick up front on one Handler, and each tick
 * reads and lowers the shared remaining count.
 */
package com.welrovio.alarm;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class Countdown {

    public interface OnFinishListener {
        void onCountdownFinished(Countdown countdown);
    }

    private TextView textView;
    private Animation animation ;
    private int count;
    /**
     * Created with the constructing thread's Looper, so the ticks run on that thread.
     */
    private Handler handler = new Handler();
    private int remaining;
    private OnFinishListener listener;

    public Countdown(TextView textView, int count) {
        this.textView = textView;
        this.count = count;

        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
    }


    public void setAnimation(Animation animation) {
        this.animation = animation ;
        // A zero duration is raised to 1000 ms to match the one-second tick.
        if (animation.getDuration()==0) animation.setDuration(1000);
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining > 0) {
                textView.setText("" + remaining);
                textView.startAnimation(animation);
                remaining--;
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCountdownFinished(Countdown.this);
                }
            }
        }
    };

    public void start() {
        // Removing earlier ticks first keeps a restart from running two countdowns at once.
        handler.removeCallbacks(tick);

        textView.setText("" + count);
        textView.setVisibility(View.VISIBLE);

        remaining = count;

        // Example: a count of 5 posts ticks at 0 to 5 seconds; the first five show 5 down to 1,
        // and the sixth hides the view and calls the listener.
        handler.post(tick);

        for (int i = 1; i <= count; i++) {
            handler.postDelayed(tick, i * 1000);
        }
    }
}
