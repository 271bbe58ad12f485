/*
 * Opens the system notification-listener access settings and, 750 ms later, launches GuildActivity
 * as a guide screen. When the settings screen returns with request code 1000, this activity
 * finishes.
 */
package com.cyrabex.gametools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrabex.gametools.R;

public class GuideAccessActivity extends AppCompatActivity {

	private Handler mMonitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is the only one sent, posted with a delay from onCreate so the guide
			// starts shortly after the settings screen is launched.
			if (msg.what == 0) {
				Intent i = new Intent(GuideAccessActivity.this, GuildActivity.class);
				startActivity(i);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_access);
		startActivityForResult(new Intent(
				"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1000);
		mMonitorHandler.sendEmptyMessageDelayed(0, 750);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000) {
			finish();
		}
	}
	
}
