package com.cyrabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for runtime permissions on behalf of a screen and reports the outcome to its listener.
 * Permissions already granted are reported at once; otherwise LassePermissionActivity asks the
 * user and hands the answer back here.
 */
public class LassePermission {

    public interface PermissionListener {
        void onRequestResult(boolean isSuccess, ArrayList<String> deniedPermissions);
    }

    static final String EXTRA_PERMISSIONS = "permissions";

    private static PermissionListener sPermissionListener;

    public static void getPermission(Activity activity, String[] permissions, PermissionListener listener) {
        ArrayList<String> denied = getDenied(activity, permissions);
        if (denied.isEmpty()) {
            listener.onRequestResult(true, denied);
            return;
        }
        sPermissionListener = listener;
        activity.startActivity(new Intent(activity, LassePermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, denied.toArray(new String[0])));
    }

    static ArrayList<String> getDenied(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    static void onPermissionResult(ArrayList<String> denied) {
        PermissionListener listener = sPermissionListener;
        sPermissionListener = null;
        if (listener != null) {
            listener.onRequestResult(denied.isEmpty(), denied);
        }
    }
}
