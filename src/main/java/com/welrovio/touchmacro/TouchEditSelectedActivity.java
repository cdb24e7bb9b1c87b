/*
 * Hosts an ImageSearchSettingsFragment for editing selected items and returns its values as the
 * activity result. onCreate copies the goto and counter string arrays from the launching intent
 * into CharSequence arrays, appends a final goto entry with value "0", and passes them as fragment
 * arguments. Save, Cancel, Back and Up all end in finishWithResult. It finds the fragment by the
 * tag used when it was added, lets it fill the result intent, and adds an "error" flag.
 */
package com.welrovio.touchmacro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.macro.settings.ImageSearchSettingsFragment;

public class TouchEditSelectedActivity extends AppCompatActivity {
	CharSequence[] gotoNames;
	CharSequence[] gotoValues;
	CharSequence[] counterNames;
	CharSequence[] counterValues;
	
	private void onCancelClicked(View view)
	{
		finishWithResult(true);
	}

	private void onSaveClicked(View view)
	{
		finishWithResult(false);
	}

	/**
	 * The fragment fills the extras on cancel too. error is true when buildIntentExtras returns
	 * more than zero, and the canceled flag picks RESULT_CANCELED or RESULT_OK.
	 */
	void finishWithResult(boolean canceled)
	{
		Intent returnIntent = new Intent();
		ImageSearchSettingsFragment frag = (ImageSearchSettingsFragment)
		getSupportFragmentManager().findFragmentByTag("PrefTouchEditSelectedFragment");
		boolean error = frag.buildIntentExtras(returnIntent) > 0;
		
		returnIntent.putExtra("error",error);
		if(canceled) {
			setResult(RESULT_CANCELED, returnIntent);
		}
		else {
			setResult(RESULT_OK, returnIntent);
		}
		finish();		
	}


	@Override
	public void onBackPressed() {
		finishWithResult(true);
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_selected);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.edit_selected_title);
		Intent intent = getIntent();
		// All four arrays must be present, and each value array must be at least as long as its
		// name array.
		String[] nms = intent.getExtras().getStringArray("goto_names");
		String[] vls = intent.getExtras().getStringArray("goto_values");
		String[] cnames = intent.getExtras().getStringArray("counter_names");
		String[] cvalues = intent.getExtras().getStringArray("counter_values");

		// One extra goto slot: with three names, index 3 holds "0. " plus the goto_next text, with
		// value "0".
		gotoNames = new CharSequence[nms.length+1];
		gotoValues = new CharSequence[nms.length+1];
		counterNames = new CharSequence[cnames.length];
		counterValues = new CharSequence[cnames.length];

		int ii=0;
		for(ii=0; ii<nms.length; ++ii) {
			gotoNames[ii] = nms[ii];
			gotoValues[ii] = vls[ii];				
		}
		gotoNames[ii] = "0. "+getString(R.string.goto_next);
		gotoValues[ii] = Integer.toString(0);
		for(ii=0; ii<cnames.length; ++ii) {
			counterNames[ii] = cnames[ii];
			counterValues[ii] = cvalues[ii];				
		}		
		// On recreation the fragment manager restores the fragment under its tag, so it is added
		// only on a first start.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putCharSequenceArray("goto_names", gotoNames);
			bundle.putCharSequenceArray("goto_values", gotoValues);
			bundle.putCharSequenceArray("counter_names", counterNames);
			bundle.putCharSequenceArray("counter_values", counterValues);
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragmentLayout_main, ImageSearchSettingsFragment.class, bundle, "PrefTouchEditSelectedFragment")
				.commit();
		}

		findViewById(R.id.button_cancel)
			.setOnClickListener((v) -> onCancelClicked(v));
		findViewById(R.id.button_save)
			.setOnClickListener((v) -> onSaveClicked(v));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == android.R.id.home) {
			finishWithResult(true);
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume()
	{
		super.onResume();
	}
}
