/*
 * Displays the subscription update layout briefly and closes itself one second after creation,
 * using a Handler on the main looper that runs finishSelf, which only calls finish.
 */
package com.welrovio.touchmacro.pro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.base.BaseActivity;

public final class SubscriptionUpdate extends BaseActivity {
    private static final void finishSelf(SubscriptionUpdate activity) {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_subscription_update);
        // close this screen after one second
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishSelf(this), 1000L);
    }
}
