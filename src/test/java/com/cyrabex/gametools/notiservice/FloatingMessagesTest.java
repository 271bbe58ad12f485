/*
 * Robolectric tests of the floating overlay. NotificationUI shows an icon window,
 * NotificationUIExpand and its landscape variant show the message list, and SendService shows a
 * quick-reply card. capture builds a messenger notification with a content intent and a wearable
 * reply action, posts it to NotificationService, and returns the group id ProcessApplication keeps
 * for that package and group. Overlay windows are read from the WindowManager shadow, and window()
 * advances the looper and returns the most recently added one. setUp enables the "floating"
 * preference, zeroes the static unread count and grants overlay permission, so a test that needs
 * none of these changes them itself.
 */
package com.cyrabex.gametools.notiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.AppListActivityTest;
import com.cyrabex.gametools.activity.NeedInstallActivity;
import com.cyrabex.gametools.db.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

/** O1 floating icon, O2 expanded list, O3 quick-reply card. */
@RunWith(RobolectricTestRunner.class)
public class FloatingMessagesTest {

    /**
     * The messenger package used for every captured notification. Group ids are looked up under
     * KAKAO + "_" + group.
     */
    static final String KAKAO = "com.kakao.talk";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("floating", true).commit();
        // unReadCount is static, so without this reset it would carry over between tests.
        ProcessApplication.unReadCount = 0;
        ShadowSettings.setCanDrawOverlays(true);
        AppListActivityTest.install(app, KAKAO, "KakaoTalk");
    }

    /**
     * The host posts a messenger notification with a reply action to NotificationService; the
     * conversation's group id is returned.
     */
    static int capture(Application app, String title, String text, String group) {
        // The action string "reply." + group lets a test see which group's action was fired.
        // FLAG_MUTABLE lets RemoteInput results be filled into the intent when the reply is sent.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply." + group), PendingIntent.FLAG_MUTABLE);
        // The reply action is attached through WearableExtender with a remote input keyed "text".
        // The reply card later fires it with the typed text under that key.
        Notification.Action action = new Notification.Action.Builder(null, "reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
        Notification n = new Notification.Builder(app, "message").setSmallIcon(Icon.createWithResource(KAKAO, 1))
                .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent("open." + group), PendingIntent.FLAG_IMMUTABLE))
                .extend(new Notification.WearableExtender().addAction(action)).build();
        // The group name travels in EXTRA_SUMMARY_TEXT, and the group id is later looked up from
        // it.
        n.extras.putString(Notification.EXTRA_SUMMARY_TEXT, group);
        Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(
                new StatusBarNotification(KAKAO, KAKAO, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // For example, group "family" is looked up as "com.kakao.talk_family".
        return ((ProcessApplication) app).getGroupId(KAKAO + "_" + group);
    }

    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The looper runs until the windows are laid out. */
    static View window() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Views are listed in the order they were added, so the last one is the newest window.
        return windows().get(windows().size() - 1);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private View row(RecyclerView list, String text) {
        // Only laid-out children are searched, matched on tv_text2. A text that is not on screen
        // fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView content = row.findViewById(R.id.tv_text2);
            if (content != null && text.contentEquals(content.getText())) return row;
        }
        throw new AssertionError(text + " not listed");
    }

    private void swipe(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, row.getRight() - 2, y);
        // The finger lands 2 px inside the row's right edge and moves left in 10 px steps down to
        // x = 1. With a right edge of 1080, for example, that is down at 1078, then moves at 1068,
        // 1058 and so on to 8, then up at 1.
        for (int x = row.getRight() - 12; x > 0; x -= 10) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, 1, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private RecyclerView openList() {
        Robolectric.buildService(NotificationUIExpand.class).create();
        // The expand service adds its window last, so window() returns it.
        return window().findViewById(R.id.noti_list);
    }

    @Test
    public void aCapturedMessageShowsTheIconWithItsCountOverOtherAppsAndATapOpensTheList() {
        ServiceController<NotificationUI> controller = Robolectric.buildService(NotificationUI.class).create();
        View icon = window();
        // The icon is a TYPE_APPLICATION_OVERLAY window, and its count stays hidden while nothing
        // is unread.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) icon.getLayoutParams()).type);
        TextView count = icon.findViewById(R.id.tv_count);
        assertEquals(View.GONE, count.getVisibility());

        capture(app, "kim", "hello", "family");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        // A tap on the icon starts the expand service, zeroes the unread count and stops the icon
        // service. Destroying it then removes its window.
        tap(icon, 10, 10);
        assertEquals(NotificationUIExpand.class.getName(), nextService().getComponent().getClassName());
        assertEquals(0, ProcessApplication.unReadCount);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theListShowsRecentAndLiveMessagesAndATapOpensTheConversation() {
        int family = capture(app, "kim", "hello", "family");
        capture(app, "lee", "bye", "work");
        RecyclerView list = openList();
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows run oldest to newest, so the later message sits lower.
        assertTrue(row(list, "bye").getBottom() > row(list, "hello").getBottom());

        capture(app, "park", "news", "club");
        window();
        assertEquals(3, list.getAdapter().getItemCount());
        // A message captured while the list is open gets a visible tv_new mark, which rows read at
        // start do not have.
        assertEquals(View.VISIBLE, row(list, "news").findViewById(R.id.tv_new).getVisibility());
        assertEquals(View.GONE, row(list, "hello").findViewById(R.id.tv_new).getVisibility());

        View hello = row(list, "hello");
        // A tap inside the row opens ConversationActivity with fromService set and starts the icon
        // service again.
        tap(list, 20, hello.getTop() + 5);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.cyrabex.gametools.activity.ConversationActivity", chat.getComponent().getClassName());
        assertEquals(family, chat.getIntExtra("groupid", 0));
        assertEquals("family", chat.getStringExtra("groupname"));
        assertEquals(KAKAO, chat.getStringExtra("packagename"));
        assertTrue(chat.getBooleanExtra("fromService", false));
        assertEquals(NotificationUI.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void closeAndLongPressLeaveTheListForTheIconOrTheSourceApp() {
        capture(app, "kim", "hello", "family");
        ServiceController<NotificationUIExpand> controller = Robolectric.buildService(NotificationUIExpand.class).create();
        View window = window();
        RecyclerView list = window.findViewById(R.id.noti_list);
        capture(app, "lee", "live", "work");
        window();

        // the live row keeps its notification: a long press sends its content intent
        View live = row(list, "live");
        touch(list, MotionEvent.ACTION_DOWN, 20, live.getTop() + 5);
        // Holding for a second before lifting makes this a long press. A live row sends its stored
        // content intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, 20, live.getTop() + 5);
        assertEquals("open.work", shadowOf(app).getNextStartedActivity().getAction());
        // a row read back from the database has none: the app's launcher opens instead
        View stored = row(list, "hello");
        touch(list, MotionEvent.ACTION_DOWN, 20, stored.getTop() + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, 20, stored.getTop() + 5);
        // A row loaded from the database has no stored notification, so the long press starts an
        // activity in the messenger package instead.
        assertEquals(KAKAO, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Close stops the list service and starts the icon service in its place.
        window.findViewById(R.id.bt_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(NotificationUI.class.getName(), nextService().getComponent().getClassName());
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void swipingARowOpensTheReplyCardWhichSendsThroughTheStoredActionAndSavesAMeRow() {
        // The reply card only opens when this wearable package is installed; otherwise
        // NeedInstallActivity starts.
        AppListActivityTest.install(app, "com.google.android.wearable.app", "Wear OS");
        int family = capture(app, "kim", "hello", "family");
        RecyclerView list = openList();
        swipe(list, row(list, "hello"));
        Intent card = null;
        // The loop drains every started service and keeps the last SendService intent, because the
        // swipe can start other services too.
        for (Intent i; (i = nextService()) != null; ) if (i.getComponent().getClassName().equals(SendService.class.getName())) card = i;
        assertEquals("kim", card.getStringExtra("title"));
        assertEquals(family, card.getIntExtra("groupId", 0));
        assertEquals("family", card.getStringExtra("groupName"));
        assertEquals(KAKAO, card.getStringExtra("packageName"));

        ServiceController<SendService> send = Robolectric.buildService(SendService.class, card).create().startCommand(0, 1);
        View window = window();
        // The card shows the swiped message, ending in the sender and text joined by "/".
        assertTrue(((TextView) window.findViewById(R.id.tv_content)).getText().toString().endsWith("kim/hello"));
        ((EditText) window.findViewById(R.id.etSend)).setText("ok");
        window.findViewById(R.id.btSend).performClick();

        // Sending fires the stored reply action with "ok" under the "text" key, saves a MINI_MSG
        // row titled 'me' in the same group, shows the success toast and stops the service.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("reply.family", sent.getAction());
        assertEquals("ok", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
        Cursor me = DatabaseManager.getInstance().openDatabase()
                .rawQuery("SELECT content, groupid FROM MINI_MSG WHERE title='me'", null);
        assertTrue(me.moveToFirst());
        assertEquals("ok", me.getString(0));
        assertEquals(family, me.getInt(1));
        me.close();
        assertEquals(app.getString(R.string.reply_success), toast());
        assertTrue(shadowOf(send.get()).isStoppedBySelf());
    }

    @Test
    public void aReplyNeedsWearAStoredNotificationAndText() {
        capture(app, "kim", "hello", "family");
        RecyclerView list = openList();
        swipe(list, row(list, "hello"));
        assertEquals(NeedInstallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AppListActivityTest.install(app, "com.google.android.wearable.app", "Wear OS");
        ((ProcessApplication) app).mMapSbn.clear();
        list = openList();
        swipe(list, row(list, "hello"));
        assertEquals(app.getString(R.string.reply_disable), toast());

        // an empty reply is not sent
        capture(app, "kim", "again", "family");
        // With the send box left empty, no broadcast is fired and the empty-message toast shows
        // instead.
        Intent card = new Intent(app, SendService.class).putExtra("title", "kim").putExtra("groupName", "family")
                .putExtra("packageName", KAKAO);
        Robolectric.buildService(SendService.class, card).create().startCommand(0, 1);
        View window = window();
        window.findViewById(R.id.btSend).performClick();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(app.getString(R.string.empty_message), toast());
    }

    @Test
    public void aCardStartedAgainForAGroupItCannotListOrRestartedWithoutItsIntentSelectsTheFirstGroup() {
        capture(app, "kim", "hello", "family");
        capture(app, "lee", "bye", "work");
        Intent card = new Intent(app, SendService.class).putExtra("title", "kim").putExtra("packageName", KAKAO);
        ServiceController<SendService> send = Robolectric.buildService(SendService.class, new Intent(card).putExtra("groupName", "family"))
                .create().startCommand(0, 1);
        // The spinner lists the groups that have stored notifications, here two.
        Spinner users = window().findViewById(R.id.sp_users);
        // Restarting the running service with the group of item 1 moves the selection to position
        // 1.
        send.get().onStartCommand(new Intent(card).putExtra("groupName", (String) users.getAdapter().getItem(1)), 0, 2);
        assertEquals(1, users.getSelectedItemPosition());

        // the list row's footer reply starts the card for a conversation without a stored notification
        send.get().onStartCommand(new Intent(card).putExtra("groupName", "club"), 0, 3);
        // A group the spinner does not list, such as "club", falls back to position 0.
        assertEquals(0, users.getSelectedItemPosition());
        // the system restarts the sticky service with no intent
        send.get().onStartCommand(new Intent(card).putExtra("groupName", (String) users.getAdapter().getItem(1)), 0, 4);
        send.get().onStartCommand(null, 0, 5);
        // A restart with a null intent also selects position 0, and the list keeps both groups.
        assertEquals(0, users.getSelectedItemPosition());
        assertEquals(2, users.getAdapter().getCount());
    }

    @Test
    public void inLandscapeTheIconOpensTheLandscapeList() {
        // With the landscape qualifier, tapping the icon starts NotificationUILandExpand instead
        // of the portrait list.
        RuntimeEnvironment.setQualifiers("+land");
        Robolectric.buildService(NotificationUI.class).create();
        tap(window(), 10, 10);
        assertEquals(NotificationUILandExpand.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionNothingShowsAndAListSnappedRightStaysOnScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(NotificationUI.class).create();
        Robolectric.buildService(NotificationUIExpand.class).create();
        // With overlay permission off, neither service adds a window.
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        View window = openList().getRootView();
        View move = window.findViewById(R.id.move);
        // The drag handle is pulled 200 px right and released. The stored x equals screen width
        // minus window width, so the window is snapped to the right edge while staying fully on
        // screen; for example, a 1080 px screen and a 600 px window would store 480.
        touch(move, MotionEvent.ACTION_DOWN, 0, 0);
        touch(move, MotionEvent.ACTION_MOVE, 200, 0);
        touch(move, MotionEvent.ACTION_UP, 200, 0);
        int x = prefs.getInt("x", -1);
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen - ((WindowManager.LayoutParams) window.getLayoutParams()).width, x);
        assertTrue(x > 0 && x < screen);
    }
}
