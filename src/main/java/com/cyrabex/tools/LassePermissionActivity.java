/*
 * Started with the denied permissions in its intent, it asks the system for them once and, when
 * the answer comes, closes and passes LassePermission the list still denied.
 */
package com.cyrabex.tools;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The window-less screen that shows the system's permission request for LassePermission and
 * closes with the answer.
 */
public class LassePermissionActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSION = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after recreation, such as on rotation, the request already in
        // progress still delivers its answer, and asking again would start a second one.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    getIntent().getStringArrayExtra(LassePermission.EXTRA_PERMISSIONS), REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
        // Checked again for every permission asked: an interrupted request answers with none.
        LassePermission.onPermissionResult(LassePermission.getDenied(this,
                getIntent().getStringArrayExtra(LassePermission.EXTRA_PERMISSIONS)));
    }
}
