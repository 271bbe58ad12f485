/*
 * Two asynchronous checks that each end in a listener call. For runtime permissions, getDenied
 * filters out granted ones; if any remain, the listener waits in a static field and
 * LassePermissionActivity is started, which later calls onPermissionResult to deliver the answer
 * and clear the field. For overlays not yet allowed, a one-shot lifecycle callback is registered
 * before the settings screen opens and rechecks when the caller comes back.
 */
package com.cyrabex.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.cyrabex.gametools.utils.GameUtil;

import java.util.ArrayList;

/**
 * Asks for what the app needs from the system on behalf of a screen and reports the outcome to its
 * listener: runtime permissions (already granted ones at once, otherwise LassePermissionActivity
 * asks the user and hands the answer back here) and drawing over other apps.
 */
public class LassePermission {

    public interface OverlayListener {
        void onCheckCompleted(boolean canDraw);
    }

    public interface PermissionListener {
        void onRequestResult(boolean isSuccess, ArrayList<String> deniedPermissions);
    }

    /**
     * Intent extra shared with LassePermissionActivity; it carries only the permissions still
     * denied, not all those asked for.
     */
    static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * At most one pending listener; a second getPermission before the first answer replaces it, so
     * only the latest caller is told.
     */
    private static PermissionListener sPermissionListener;

    /**
     * Already allowed: the listener hears true at once. Otherwise this app's page of the overlay
     * setting opens, and the listener hears the state found when the caller resumes.
     */
    public static void getOverlay(final Activity activity, final OverlayListener listener) {
        if (GameUtil.canDrawOverlayViews(activity)) {
            listener.onCheckCompleted(true);
            return;
        }
        // Registered before startActivity, so the pause the settings screen causes is already
        // being watched.
        whenBack(activity, new Runnable() {
            @Override
            public void run() {
                listener.onCheckCompleted(GameUtil.canDrawOverlayViews(activity));
            }
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void getPermission(Activity activity, String[] permissions, PermissionListener listener) {
        ArrayList<String> denied = getDenied(activity, permissions);
        if (denied.isEmpty()) {
            // With nothing denied the listener gets true and the same empty list, not null.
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
            // E.g. asking for camera and location with only camera granted returns a list holding
            // location alone; an empty array gives an empty list.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    static void onPermissionResult(ArrayList<String> denied) {
        // Read and cleared before the call, so a listener that starts another request inside its
        // callback keeps the new listener in place.
        PermissionListener listener = sPermissionListener;
        sPermissionListener = null;
        if (listener != null) {
            listener.onRequestResult(denied.isEmpty(), denied);
        }
    }

    /**
     * Runs the check once, the first time the activity resumes after the system screen paused it.
     */
    private static void whenBack(final Activity activity, final Runnable check) {
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // A pause must come first, so a resume before the settings screen has covered the
            // activity does not end the wait early.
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
                // Unregistered without running check if the activity is destroyed first, so the
                // listener then hears nothing and the callback does not outlive the activity.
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
