/*
 * Builds a WebView in code, makes it the whole content and loads the URL from the launching
 * intent.
 */
package com.welrovio.touchmacro.pro;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of extra "url" when no browser can.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // Without the extra nothing is loaded and the view stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
