/*
 * Edits four fast-reply messages kept in the default shared preferences. onCreate loads each saved
 * value into its field, or a string resource when the key is unset, and Save writes all four back
 * under the same keys and closes the screen.
 */
package com.cyrabex.gametools.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.material.textfield.TextInputEditText;
import com.cyrabex.gametools.R;

public class FRMsgSettingActivity extends BaseActivity {

	private SharedPreferences sharedPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmsg_activity);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		final TextInputEditText et1 = findViewById(R.id.et1);
		// The resource text applies only to an unset key; once saved, even an empty string is
		// returned instead.
		et1.setText(sharedPref.getString("fast_reply_msg_1",getString(R.string.fast_reply_msg_1)));

		final TextInputEditText et2 = findViewById(R.id.et2);
		et2.setText(sharedPref.getString("fast_reply_msg_2", getString(R.string.fast_reply_msg_2)));

		final TextInputEditText et3 = findViewById(R.id.et3);
		et3.setText(sharedPref.getString("fast_reply_msg_3", getString(R.string.fast_reply_msg_3)));

		final TextInputEditText et4 = findViewById(R.id.et4);
		et4.setText(sharedPref.getString("fast_reply_msg_4", getString(R.string.fast_reply_msg_4)));

		BootstrapButton btSave = findViewById(R.id.btSave);
		btSave.setText(getString(R.string.save));

		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPref.edit();
				// Input is trimmed, so a field holding only spaces is stored as an empty string.
				editor.putString("fast_reply_msg_1", et1.getText().toString().trim());
				editor.putString("fast_reply_msg_2", et2.getText().toString().trim());
				editor.putString("fast_reply_msg_3", et3.getText().toString().trim());
				editor.putString("fast_reply_msg_4", et4.getText().toString().trim());

				// commit writes synchronously, so the values are persisted before finish closes
				// the activity.
				editor.commit();

				finish();
			}
		});
	}
}
