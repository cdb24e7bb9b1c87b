/*
 * Inflates the main menu resource for every activity that extends this class, so each one shows
 * the same options menu.
 */
package app.base;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovio.touchmacro.pro.R;

/**
 * The app's base screen: an AppCompatActivity with the options menu that its screens handle
 * (show_settings).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the menu show.
        return true;
    }
}
