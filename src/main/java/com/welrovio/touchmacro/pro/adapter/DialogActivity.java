/*
 * Shows a transparent, untitled dialog whose title and message come from the "dialog_title" and
 * "dialog_message" extras, and reports which button ended it. Both result methods set RESULT_OK
 * and put "positive" or "negative" under "button_clicked", so callers tell them apart by that
 * extra rather than by the result code.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        
        // Set transparent background for the activity window
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // Get views
        TextView titleText = findViewById(R.id.title_text);
        TextView messageText = findViewById(R.id.message_text);
        Button okButton = findViewById(R.id.ok_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        
        // Get intent extras
        String title = getIntent().getStringExtra("dialog_title");
        String message = getIntent().getStringExtra("dialog_message");
        
        // Set title
        if (title != null) {
            titleText.setText(title);
        }
        
        // Set message
        if (message != null) {
            messageText.setText(message);
        }
        
        // Set button listeners
        okButton.setOnClickListener(this::onPositiveClick);
        
        // Keep the activity open when touched outside
        this.setFinishOnTouchOutside(false);
    }
    
    private void onPositiveClick(View view) {
        finishWithPositive();
    }
    
    public void onNegativeButtonClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("button_clicked", "negative");
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * finish() only schedules the close, and setResult has to come before it for the caller to
     * receive the extra.
     */
    public void finishWithPositive() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("button_clicked", "positive");
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
