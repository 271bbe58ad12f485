/*
 * Edits five favorite entries, each a title and a URL, kept as strings in the default shared
 * preferences. onCreate fills ten text fields from stored values or ProcessApplication defaults.
 * Tapping the floating button disables it and calls saveFavorite, which plays a progress animation
 * and writes all ten fields only after that animation ends, then finishes. The TITLE_n and URL_n
 * constants are the preference keys used by both the read and write paths.
 */
package com.cyrabex.gametools.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;

public class FavoriteActivity extends BaseActivity {

	/**
	 * Preference keys: each index pairs a title with the URL of the same number, matching
	 * field_Titlen with field_bodyn.
	 */
	private final String TITLE_1 = "TITLE_1", TITLE_2 = "TITLE_2", TITLE_3 = "TITLE_3",TITLE_4 = "TITLE_4",TITLE_5 = "TITLE_5";
	private final String URL_1 = "URL_1",URL_2 = "URL_2",URL_3 = "URL_3",URL_4 = "URL_4",URL_5 = "URL_5";

	private EditText title1, title2, title3, title4,title5, body1, body2, body3, body4, body5;
	private FABProgressCircle mFabCircle;
	private FloatingActionButton mSubmitButton;
	private SharedPreferences sharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		setTitle(R.string.favorite);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		title1 = (EditText) findViewById(R.id.field_Title1);
		title2 = (EditText) findViewById(R.id.field_Title2);
		title3 = (EditText) findViewById(R.id.field_Title3);
		title4 = (EditText) findViewById(R.id.field_Title4);
		title5 = (EditText) findViewById(R.id.field_Title5);
		body1 = (EditText) findViewById(R.id.field_body1);
		body2 = (EditText) findViewById(R.id.field_body2);
		body3 = (EditText) findViewById(R.id.field_body3);
		body4 = (EditText) findViewById(R.id.field_body4);
		body5 = (EditText) findViewById(R.id.field_body5);

		// A stored value, even an empty one, takes precedence over the ProcessApplication default,
		// so the default shows only until the first save.
		title1.setText(sharedPref.getString(TITLE_1, ProcessApplication.FAVORITE_TITLE_1));
		title2.setText(sharedPref.getString(TITLE_2, ProcessApplication.FAVORITE_TITLE_2));
		title3.setText(sharedPref.getString(TITLE_3, ProcessApplication.FAVORITE_TITLE_3));
		title4.setText(sharedPref.getString(TITLE_4, ProcessApplication.FAVORITE_TITLE_4));
		title5.setText(sharedPref.getString(TITLE_5, ProcessApplication.FAVORITE_TITLE_5));
		body1.setText(sharedPref.getString(URL_1, ProcessApplication.FAVORITE_URL_1));
		body2.setText(sharedPref.getString(URL_2, ProcessApplication.FAVORITE_URL_2));
		body3.setText(sharedPref.getString(URL_3, ProcessApplication.FAVORITE_URL_3));
		body4.setText(sharedPref.getString(URL_4, ProcessApplication.FAVORITE_URL_4));
		body5.setText(sharedPref.getString(URL_5, ProcessApplication.FAVORITE_URL_5));

		mSubmitButton = (FloatingActionButton) findViewById(R.id.fab_submit_post);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before saving so further taps cannot attach more
				// listeners and run the save again; nothing re-enables it because the activity
				// finishes afterward.
				mSubmitButton.setEnabled(false);
				saveFavorite();
			}
		});
		// This lookup comes after the click listener is set, which works because mFabCircle is
		// read only in saveFavorite, and that runs on a click after onCreate has returned.
		mFabCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void saveFavorite() {
		mFabCircle.show();
		// Preferences are written inside the animation-end callback, so nothing is saved and the
		// screen stays open until the completion animation finishes.
		mFabCircle.attachListener(new FABProgressListener() {
			@Override
			public void onFABProgressAnimationEnd() {
				SharedPreferences.Editor editor = sharedPref.edit();
				// Unlike the fast-reply screen, these values are stored exactly as typed, without
				// trimming.
				editor.putString(TITLE_1, title1.getText().toString());
				editor.putString(TITLE_2, title2.getText().toString());
				editor.putString(TITLE_3, title3.getText().toString());
				editor.putString(TITLE_4, title4.getText().toString());
				editor.putString(TITLE_5, title5.getText().toString());
				editor.putString(URL_1, body1.getText().toString());
				editor.putString(URL_2, body2.getText().toString());
				editor.putString(URL_3, body3.getText().toString());
				editor.putString(URL_4, body4.getText().toString());
				editor.putString(URL_5, body5.getText().toString());
				editor.commit();
				finish();
			}
		});
		// Ends the arc at once, and the library's completion sequence then calls the listener
		// attached above.
		mFabCircle.onArcAnimationComplete();
	}
}
