package com.cyrabex.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.cyrabex.gametools.utils.GameUtil;

import java.util.ArrayList;

/**
 * Asks for what the app needs from the system (drawing over other apps, runtime permissions) on
 * behalf of any Activity. Both requests open a system screen over the caller; the answer is
 * checked again when the caller comes back to the front and handed to the listener.
 */
public class LassePermission {

    private static final int REQUEST_PERMISSIONS = 4410;

    public interface OverlayListener {
        void onCheckCompleted(boolean canDraw);
    }

    public interface PermissionListener {
        void onRequestResult(boolean isSuccess, ArrayList<String> deniedPermissions);
    }

    /**
     * Already allowed: the listener hears true at once. Otherwise this app's page of the overlay
     * setting opens, and the listener hears the state found when the caller resumes.
     */
    public static void getOverlay(final Activity activity, final OverlayListener listener) {
        if (GameUtil.canDrawOverlayViews(activity)) {
            listener.onCheckCompleted(true);
            return;
        }
        whenBack(activity, new Runnable() {
            @Override
            public void run() {
                listener.onCheckCompleted(GameUtil.canDrawOverlayViews(activity));
            }
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * All granted already (or a system without runtime permissions): the listener hears true with
     * an empty list at once. Otherwise the missing ones are requested, and the listener hears the
     * ones still denied when the caller resumes.
     */
    public static void getPermission(final Activity activity, final String[] permissions, final PermissionListener listener) {
        final ArrayList<String> denied = denied(activity, permissions);
        if (denied.isEmpty()) {
            listener.onRequestResult(true, denied);
            return;
        }
        whenBack(activity, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> stillDenied = denied(activity, permissions);
                listener.onRequestResult(stillDenied.isEmpty(), stillDenied);
            }
        });
        activity.requestPermissions(denied.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    private static ArrayList<String> denied(Activity activity, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 23) return denied;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Runs the check once, the first time the activity resumes after the system screen paused it.
     */
    private static void whenBack(final Activity activity, final Runnable check) {
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean paused;

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) paused = true;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a != activity || !paused) return;
                app.unregisterActivityLifecycleCallbacks(this);
                check.run();
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) app.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
