/*
 * Shows the app's name and the versionName of the installed package, read from the package
 * manager.
 */
package com.welrovio.touchmacro.pro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About: the app's name and version.
 */
public class AboutApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup of the app's own package still needs this checked branch; the version
            // then fills the text as an empty string.
            version = "";
        }
        ((TextView) findViewById(R.id.text_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.text_app_version)).setText(getString(R.string.about_version, version));
    }
}
