/*
 * Asks the user for screen-capture permission as soon as it opens. A granted result is handed to
 * GameUtilServiceMenu and a RecordEvent of type 1 is posted on the main-thread bus; any other
 * outcome posts type 2. It then finishes and starts GameUtilServiceMenu.
 */
package com.cyrabex.gametools.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.RecordEvent;
import com.cyrabex.gametools.services.GameUtilServiceMenu;

public class RecordPermissionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestCapturePermission();

	}



	public static final int REQUEST_MEDIA_PROJECTION=0x12;

    public void requestCapturePermission() {

		// Below Lollipop the capture API does not exist, so nothing is requested and no event is
		// posted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent =mediaProjectionManager.createScreenCaptureIntent();
		startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);

	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		if (requestCode ==REQUEST_MEDIA_PROJECTION)
		{
			// A cancelled dialog or missing data both take the type 2 path.
			if (result==RESULT_OK && data!=null)
			{
				GameUtilServiceMenu.setResultData(data);

				RecordEvent recordEvent=new RecordEvent();
				recordEvent.setType(1);
				MainThreadBusProvider.getInstance().post(recordEvent);



				finish();
			}else
			{
				RecordEvent recordEvent=new RecordEvent();
				recordEvent.setType(2);
				MainThreadBusProvider.getInstance().post(recordEvent);



				finish();
			}

			// finish() does not end this method, so the service is started after either outcome.
			startService(new Intent(RecordPermissionActivity.this, GameUtilServiceMenu.class));
		}
	}
}
