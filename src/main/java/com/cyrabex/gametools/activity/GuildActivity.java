/*
 * Shows a guide screen that fades in over one second, with a switch shown as on that blinks five
 * times over five seconds. Tapping guide_layout closes the screen.
 */
package com.cyrabex.gametools.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.easyandroidanimations.library.BlinkAnimation;
import com.easyandroidanimations.library.FadeInAnimation;
import com.cyrabex.gametools.R;

public class GuildActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_access2);
		new FadeInAnimation(findViewById(R.id.guide_layout)).setDuration(1000).animate();
		findViewById(R.id.guide_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		SwitchCompat switchButton = (SwitchCompat) findViewById(R.id.toggle_onoff);
		// Checked only for display; no listener is attached, so toggling it has no effect here.
		switchButton.setChecked(true);
		new BlinkAnimation(switchButton).setNumOfBlinks(5).setDuration(5000).animate();
	}

}
