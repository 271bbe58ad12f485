/*
 * Starts a floating game-menu service when the package named by the "TARGET_PACKAGE" preference
 * comes to the foreground, and stops it when a launcher comes forward. The service class depends
 * on the API level: GameUtilServiceMenu on Lollipop and above, GameUtilServiceKitkat2 below. It
 * only acts on window-state-changed events; a switch to any other app leaves the service running.
 */
package com.cyrabex.gametools.services;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * 사용자의 접근성 제어에 대한 비동기식 콜백을 제공하는 접근성 서비스
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    private static final String TAG = AccessibilityService.class.getSimpleName();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event == null || event.getPackageName() == null) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            // The preference is read on every event, so a changed target takes effect without
            // reconnecting the service.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
            if(event.getPackageName().equals(sharedPref.getString ("TARGET_PACKAGE", ""))) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(getApplicationContext(), GameUtilServiceMenu.class);
                } else {
                    intent = new Intent(getApplicationContext(), GameUtilServiceKitkat2.class);
                }
                startService(intent);

            } else if(event.getPackageName().toString ().contains ("launcher")) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(getApplicationContext(), GameUtilServiceMenu.class);
                    stopService(intent);
                } else {
                    intent = new Intent(getApplicationContext(), GameUtilServiceKitkat2.class);
                    stopService(intent);
                }
            }
        }

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Subscribes to every event type even though only window-state changes are acted on;
        // events are batched at most every 100 ms.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN | AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }
}
