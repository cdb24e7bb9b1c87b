/*
 * Displays the fixed layout for the news page, with no code behind it.
 */
package app.macro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welrovio.touchmacro.pro.R;

/**
 * The "recent news" page: a page of text.
 */
public class SecondaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_secondary, container, false);
    }
}
