/*
 * Checks, under Robolectric, that the app's messaging service turns pushes into notifications. The
 * test signs a user in through FirebaseAuth. It looks up which service the app registers for the
 * Firebase messaging event action, creates it, and hands it two pushes: one tagged with another
 * user's id and one with ProcessApplication.getUid(). Only the first may post a notification. That
 * notification is filed under the push's noti_id, carries its title and message, and its tap
 * intent opens MainActivity.
 */
package com.cyrabex.gametools.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.activity.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aPushFromAnotherUserBecomesANotificationThatOpensTheHubMyOwnIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in before any push arrives, so a current user exists while the service handles
        // them.
        FirebaseAuth.getInstance().signIn("me@example.com");
        // The host hands a push to the service the app declares for messaging events.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // resolveService returns null when nothing matches, so a service missing from the manifest
        // fails here with a NullPointerException rather than at an assertion.
        FirebaseMessagingService service = Robolectric.buildService(
                (Class<? extends FirebaseMessagingService>) Class.forName(declared.serviceInfo.name)).create().get();

        service.onMessageReceived(new RemoteMessage(Map.of("userid", "other", "noti_id", "100402",
                "title", "[단톡방]남", "message", "안녕")));
        service.onMessageReceived(new RemoteMessage(Map.of("userid", ProcessApplication.getUid(), "noti_id", "100401",
                "title", "[단톡방]나", "message", "내 글")));

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // One notification in total shows that the push carrying the own uid posted nothing.
        assertEquals(1, notifications.size());
        // The string noti_id "100402" must come back as the int notification id 100402.
        Notification shown = notifications.getNotification(100402);
        assertEquals("[단톡방]남", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("안녕", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The default of 0 makes a missing notificationId extra fail this check.
        assertEquals(9999, open.getIntExtra("notificationId", 0));
    }
}
