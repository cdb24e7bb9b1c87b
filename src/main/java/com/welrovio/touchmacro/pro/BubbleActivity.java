/*
 * Shows a title-less screen whose bubbleContainer first holds a BubbleMenuView. The menu's
 * menu_btn replaces the container's content with a BubbleOverlayView that fills the same space.
 */
package com.welrovio.touchmacro.pro;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import bubble.BubbleMenuView;
import bubble.BubbleOverlayView;

public class BubbleActivity extends AppCompatActivity {

    NotificationManager notificationManager;
    Context hostContext;

    /**
     * Removing all children first leaves the overlay as the only view, and the menu goes with it,
     * including the button that was tapped.
     */
    private void resetBubbleView(View vw) {
        ViewGroup gridContainer = (LinearLayout) findViewById(R.id.bubbleContainer);
        gridContainer.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        gridContainer.addView(new BubbleOverlayView(this), layoutParams);
    }

    void bindResetButton(View gridContainer) {
        gridContainer.findViewById(R.id.menu_btn).setOnClickListener((view) -> resetBubbleView(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call must come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bubble);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        hostContext = this;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        BubbleMenuView menuView = new BubbleMenuView(this);

        ViewGroup gridContainer = (LinearLayout) findViewById(R.id.bubbleContainer);
        gridContainer.addView(menuView, layoutParams);

        // The button is looked up inside the menu view, so binding has to happen after the menu is
        // created.
        bindResetButton(menuView);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (getIntent() != null && getIntent().getExtras() != null) {
            Intent actionIntent = getIntent();
            actionIntent.getStringExtra("key");
        }

    }
}
