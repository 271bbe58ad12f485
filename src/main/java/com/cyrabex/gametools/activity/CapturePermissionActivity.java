/*
 * Requests screen-capture permission as soon as it is created, then reports the outcome as a
 * RecordEvent on the main-thread event bus and finishes. A granted result passes the returned
 * Intent to GameUtilServiceMenu.setResultData and posts type 0. A refused or empty result posts
 * type 2. GameUtilService is started in both cases.
 */
package com.cyrabex.gametools.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.RecordEvent;
import com.cyrabex.gametools.services.GameUtilService;
import com.cyrabex.gametools.services.GameUtilServiceMenu;

public class CapturePermissionActivity extends FragmentActivity {

    /**
     * Matches the screen-capture request to its result in onActivityResult.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCapturePermission();
    }

    public void requestCapturePermission() {
        // MediaProjection exists only from Lollipop onward, so older versions make no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored, and no event or service start follows.
        if (requestCode != REQUEST_MEDIA_PROJECTION) return;

        if(resultCode != Activity.RESULT_OK || data == null) {
            // result is not ok

            RecordEvent event = new RecordEvent();
            event.setType(2);
            MainThreadBusProvider.getInstance().post(event);
            finish();
        } else {
            // The capture Intent is stored before the type 0 event is posted.
            GameUtilServiceMenu.setResultData(data);

            RecordEvent event = new RecordEvent();
            event.setType(0);
            MainThreadBusProvider.getInstance().post(event);
            finish();
        }

        // Reached after both branches; finish() only schedules closing, so the service is started
        // whether permission was granted or refused.
        Intent serviceIntent = new Intent(this, GameUtilService.class);
        startService(serviceIntent);
    }
}
