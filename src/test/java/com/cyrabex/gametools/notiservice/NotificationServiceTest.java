/*
 * Drives NotificationService under Robolectric and checks what it does with posted and removed
 * messenger notifications: rows in MINI_MSG_GROUP, notifications and group ids cached on
 * ProcessApplication, the static unread count, and events on the main-thread bus. Each test starts
 * from a fresh database with the KAKAO package installed, then creates the service, and that first
 * creation launches MainActivity. The anonymous subscriber ear records every GroupListVO,
 * GroupListVO2 and NotificationEvent in arrival order, so the assertions can pick them out by
 * index. The static helper message builds the notification that every post and removal here is
 * fed.
 */
package com.cyrabex.gametools.notiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.AppListActivityTest;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.models.GroupListVO2;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * The package that setUp installs under the label KakaoTalk; its posts are handled without any
     * selectedApp preference being stored, while another installed app's posts are not.
     */
    public static final String KAKAO = "com.kakao.talk";
    private Application app;
    private SharedPreferences prefs;
    private NotificationService service;
    /**
     * Filled by ear in delivery order. Each message that gets through is expected to add three
     * entries: a GroupListVO, a GroupListVO2, then a NotificationEvent.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Registered in setUp and unregistered in tearDown, because the bus is a singleton that would
     * otherwise keep subscribers from earlier tests. Otto calls the on method whose parameter type
     * matches the posted object.
     */
    private final Object ear = new Object() {
        @Subscribe
        public void on(GroupListVO vo) {
            heard.add(vo);
        }

        @Subscribe
        public void on(GroupListVO2 vo) {
            heard.add(vo);
        }

        @Subscribe
        public void on(NotificationEvent event) {
            heard.add(event);
        }
    };

    /** A messenger notification as the host hands it to the listener: title, text, group, icons. */
    public static StatusBarNotification message(String pkg, String title, String text, String group) {
        // A large icon is always attached because a post without one is ignored, as the second
        // test shows; the service stores this picture under the sender's title plus the package.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "message")
                .setSmallIcon(Icon.createWithResource(pkg, 1))
                .setLargeIcon(face)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // The group name travels in EXTRA_SUMMARY_TEXT. For example, family becomes the
        // MINI_MSG_GROUP row named family and the cache key KAKAO + "_family".
        n.extras.putString(Notification.EXTRA_SUMMARY_TEXT, group);
        // Every message built here has id 1, a null tag and the test process's own user, and is
        // stamped with the current clock.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An empty database for each test, so that group rows left by an earlier test cannot
        // satisfy the group lookups.
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppListActivityTest.install(app, KAKAO, "KakaoTalk");
        // This creation is the service's first start, which opens MainActivity and sets
        // isFirstServiceStart; the first test checks both.
        service = Robolectric.buildService(NotificationService.class).create().get();
        MainThreadBusProvider.getInstance().register(ear);
    }

    @After
    public void tearDown() {
        MainThreadBusProvider.getInstance().unregister(ear);
    }

    /**
     * Returns the cursor positioned on the first row with that groupname, or null when there is
     * none; callers close a non-null cursor. The tests read column 0 as the id, 2 as the latest
     * text, 5 as the sender and 6 as the unread count.
     */
    private Cursor group(String name) {
        Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery("SELECT * FROM MINI_MSG_GROUP WHERE groupname=?", new String[]{name});
        return c.moveToFirst() ? c : null;
    }

    @Test
    public void aPostedMessageLandsInItsGroupWithUnreadAndIsPostedOnceOfEachType() {
        // the first bind opens the app
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(prefs.getBoolean("isFirstServiceStart", false));

        // Two messages to one group: the row keeps the latest text and sender, and it counts both
        // messages, giving 2.
        service.onNotificationPosted(message(KAKAO, "kim", "hello", "family"));
        service.onNotificationPosted(message(KAKAO, "lee", "see you", "family"));

        Cursor row = group("family");
        assertEquals("see you", row.getString(2));
        assertEquals("lee", row.getString(5));
        assertEquals(2, row.getInt(6));
        int id = row.getInt(0);
        row.close();
        // The sender picture key is title followed by package, here "kim" + KAKAO.
        assertFalse(DatabaseManager.getInstance().getImageIcon("kim" + KAKAO).isEmpty());

        ProcessApplication mApp = (ProcessApplication) app;
        // The application caches the latest notification and the row id under package, underscore
        // and group name.
        assertNotNull(mApp.getSbn(KAKAO + "_family"));
        assertEquals(id, mApp.getGroupId(KAKAO + "_family"));

        // per message: one GroupListVO (list, conversation), one GroupListVO2 (reply card), one event 1
        assertEquals(6, heard.size());
        // Entries 0 to 2 belong to the first message, so index 3 is the second message's
        // GroupListVO. A text message has an empty image path.
        GroupListVO vo = (GroupListVO) heard.get(3);
        assertEquals(id, vo.getId());
        assertEquals("see you", vo.getContent());
        assertEquals("", vo.getImagePath());
        assertTrue(heard.get(4) instanceof GroupListVO2);
        NotificationEvent event = (NotificationEvent) heard.get(5);
        // Event type 1 follows a post; a removal sends type 2, as the removal test checks.
        assertEquals(1, event.getEvent());
        assertEquals("lee", event.getNotiData().getTitle());
    }

    @Test
    public void unchosenAppsBlockedGroupsAndIconlessPostsAreIgnoredUntilTheChoiceChanges() {
        // Installed but absent from selectedApp, so its post is expected to be ignored.
        String other = "com.example.chat";
        AppListActivityTest.install(app, other, "Chat");
        service.onNotificationPosted(message(other, "kim", "hello", "club"));
        // blocked from the list, which keys the flag by the stored (quote-stripped) group
        prefs.edit().putBoolean("Toms room", true).commit();
        // The group "Tom's room" is stored with the quote removed, so the flag key "Toms room"
        // blocks it.
        service.onNotificationPosted(message(KAKAO, "tom", "hi", "Tom's room"));
        // Same chosen package but with no large icon, id 2 and post time 0; this post is expected
        // to be ignored as well.
        StatusBarNotification noFace = new StatusBarNotification(KAKAO, KAKAO, 2, null, 0, 0,
                new Notification.Builder(app, "message").setSmallIcon(Icon.createWithResource(KAKAO, 1))
                        .setContentTitle("kim").setContentText("no picture").build(),
                Process.myUserHandle(), null, 0);
        service.onNotificationPosted(noFace);
        // None of the three posts reached the bus or the database.
        assertTrue(heard.isEmpty());
        assertNull(group("club"));

        // selectedApp holds a JSON-style array of package names. isStoredPackageNameChanged makes
        // the next post reload the choice, and the service then clears the flag, as the last
        // assert shows.
        prefs.edit().putString("selectedApp", "[\"" + other + "\"]")
                .putBoolean("isStoredPackageNameChanged", true).commit();
        service.onNotificationPosted(message(other, "kim", "hello", "club"));
        assertNotNull(group("club"));
        assertFalse(prefs.getBoolean("isStoredPackageNameChanged", true));
    }

    @Test
    public void removalOfAChosenAppsNotificationResetsTheCount() {
        // unReadCount is static, so the test sets it rather than depend on what an earlier test
        // left.
        ProcessApplication.unReadCount = 5;
        // Removing a notification from a package that was not chosen leaves the count unchanged.
        service.onNotificationRemoved(message("com.example.chat", "kim", "hello", "club"));
        assertEquals(5, ProcessApplication.unReadCount);
        // Removing a chosen app's notification zeroes the count and posts event 2, the first
        // object heard in this test.
        service.onNotificationRemoved(message(KAKAO, "kim", "hello", "family"));
        assertEquals(0, ProcessApplication.unReadCount);
        assertEquals(2, ((NotificationEvent) heard.get(0)).getEvent());
    }

    @Test
    public void aKakaoPhotoNeedsWearAndIsThenSavedAsAnImage() {
        // A photo message carries its picture in the wearable extensions bundle under
        // "background".
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        StatusBarNotification photo = message(KAKAO, "kim", "사진", "family");
        photo.getNotification().extras.putBundle("android.wearable.EXTENSIONS", new android.os.Bundle());
        photo.getNotification().extras.getBundle("android.wearable.EXTENSIONS").putParcelable("background", picture);

        // Without the wearable app installed, the GroupListVO's content is the
        // R.string.need_android_wear text instead of the message.
        service.onNotificationPosted(photo);
        assertEquals(app.getString(R.string.need_android_wear), ((GroupListVO) heard.get(0)).getContent());

        // After the wearable package is installed, the same notification is posted again.
        AppListActivityTest.install(app, "com.google.android.wearable.app", "Wear OS");
        service.onNotificationPosted(photo);
        // Index 3 is the second post's GroupListVO. Its image path names a non-empty file the
        // service wrote, and its event reports message type 1.
        GroupListVO vo = (GroupListVO) heard.get(3);
        assertEquals("사진", vo.getContent());
        assertTrue(new File(vo.getImagePath()).length() > 0);
        assertEquals(1, ((NotificationEvent) heard.get(5)).getNotiData().getMessageType());
    }
    @Test
    public void withTheFloatingIconOnMessagesAreCountedAndTheScreenSwitchesTheOverlays() {
        // Messages are counted only while the floating preference is true: the first post leaves
        // the count at 0, and the second raises it to 1.
        ProcessApplication.unReadCount = 0;
        service.onNotificationPosted(message(KAKAO, "kim", "hello", "family"));
        assertEquals(0, ProcessApplication.unReadCount);
        prefs.edit().putBoolean("floating", true).commit();
        service.onNotificationPosted(message(KAKAO, "kim", "bye", "family"));
        assertEquals(1, ProcessApplication.unReadCount);

        // The broadcast is delivered on the main looper, so the looper is idled before the stopped
        // services are read; all four overlay and send services are expected to stop.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stopped = new ArrayList<>();
        // Drains the stopped-service queue; short class names are relative to the app package.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getShortClassName());
        }
        assertTrue(stopped.containsAll(List.of(".notiservice.NotificationUI", ".notiservice.NotificationUIExpand",
                ".notiservice.SendService", ".services.NotificationUIInternet")));
        // Screen on restarts only NotificationUI.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationUI.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a later bind starts the icon at once
        Robolectric.buildService(NotificationService.class).create();
        assertEquals(NotificationUI.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
