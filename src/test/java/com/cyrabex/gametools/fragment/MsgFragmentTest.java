/*
 * Robolectric tests drive the hub's message tab end to end. A NotificationService instance is fed
 * messenger notifications, and the tab's RecyclerView is read back and touched through synthetic
 * MotionEvents. setUp gives every test a started Hosts server, a fresh database and the messenger
 * package before openHub builds MainActivity. Whether notifications are posted before or after
 * openHub therefore decides whether rows are loaded at start or arrive live. The default
 * SharedPreferences carry the isFirstGuide flag, which hides the guide rows, and a per-group flag
 * keyed by the group name, which the alarm button toggles.
 */
package com.cyrabex.gametools.fragment;

import static com.cyrabex.gametools.notiservice.NotificationServiceTest.KAKAO;
import static com.cyrabex.gametools.notiservice.NotificationServiceTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.AppListActivityTest;
import com.cyrabex.gametools.activity.ConversationActivity;
import com.cyrabex.gametools.activity.DeleteActivity;
import com.cyrabex.gametools.activity.GuideAccessActivity;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.activity.SettingsActivity;
import com.cyrabex.gametools.activity.Tutorial2Activity;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.notiservice.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MsgFragmentTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Both are assigned only by openHub, so every helper that reads or touches rows needs openHub
     * to have run first.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Hosts.startServer();
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Installs the messenger package so that notifications posted under KAKAO come from an app
        // present on the device.
        AppListActivityTest.install(app, KAKAO, "KakaoTalk");
    }

    /** The hub with its message tab showing {@code rows} groups. */
    private void openHub(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // list is assigned inside the polled condition, so it stays set for the later assertions
        // once the adapter reports exactly rows items.
        Hosts.waitFor(() -> (list = main.findViewById(R.id.noti_list)) != null && list.getAdapter().getItemCount() == rows);
    }

    private View row(int position, int id) {
        // Idling first runs adapter updates posted from notification callbacks. getChildAt takes a
        // child index, which matches the adapter position only while the list sits at its top.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position).findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the list's own space, with metaState 0. That is why gesture
        // subtracts the list's window origin before calling this.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger on the list: down on the view's centre, moved by dx, up. */
    private void gesture(View view, float dx) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // For example, a view at window x 100 inside a list at window x 40 with width 200 gives x
        // = 60 + 100 = 160, the view's centre in list coordinates.
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // With dx 0 this is a plain tap. Otherwise it makes one move to a quarter of the distance
        // and then one to the full distance before lifting.
        if (dx != 0) {
            touch(MotionEvent.ACTION_MOVE, x + dx / 4, y);
            touch(MotionEvent.ACTION_MOVE, x + dx, y);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y);
        // Advancing the main looper clock by 300 ms lets callbacks delayed by the touch handling
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aCapturedMessageAppearsLiveAtTheTopOfTheMessageTab() {
        // After the first capture the item count is 5, not 6. The group row is added above the
        // four guide rows, and later messages in the same group update that row instead of adding
        // one.
        openHub(4); // the first-run guide rows
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(message(KAKAO, "kim", "hello", "family"));
        assertEquals("family", text(0, R.id.tv_text1));
        assertEquals("1", text(0, R.id.tv_count));
        // The second message comes from a different sender in the same group, so the row's
        // tv_text2 changes to the newest text and its unread count rises to 2.
        service.onNotificationPosted(message(KAKAO, "lee", "see you", "family"));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("see you", text(0, R.id.tv_text2));
        assertEquals("2", text(0, R.id.tv_count));
    }

    @Test
    public void aRowOpensItsConversationTogglesItsBlockAndSwipesToDelete() {
        // With the guide flag set before the hub opens, no guide rows are listed, so the one
        // captured group is the only row.
        prefs.edit().putBoolean("isFirstGuide", true).commit();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // This is posted before openHub, so the row is loaded when the tab starts rather than
        // arriving live.
        service.onNotificationPosted(message(KAKAO, "kim", "hello", "family"));
        openHub(1);

        // A tap on bt_alarm stores true under the group name and relabels the button. While that
        // flag is set, a new message in the group is not shown: tv_text2 keeps the older text.
        gesture(row(0, R.id.bt_alarm), 0);
        assertTrue(prefs.getBoolean("family", false));
        assertEquals("수신거부", text(0, R.id.bt_alarm));
        service.onNotificationPosted(message(KAKAO, "lee", "blocked", "family"));
        assertEquals("hello", text(0, R.id.tv_text2));
        gesture(row(0, R.id.bt_alarm), 0);
        assertFalse(prefs.getBoolean("family", true));

        // Swiping the row left by the full list width exposes bt_delete. Tapping it removes the
        // row from the adapter and the group from the database, and the empty-state text becomes
        // visible.
        gesture(row(0, R.id.list_layout), -list.getWidth());
        gesture(row(0, R.id.bt_delete), 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_message).getVisibility());
        Cursor groups = DatabaseManager.getInstance().getGroupAllData();
        assertEquals(0, groups.getCount());
        groups.close();
        // the group comes back with a fresh count
        service.onNotificationPosted(message(KAKAO, "kim", "again", "family"));
        assertEquals("1", text(0, R.id.tv_count));

        // Tapping the text area starts ConversationActivity for result with the group name, the
        // package and a positive group id, and hides the row's unread count.
        gesture(row(0, R.id.tv_text2), 0);
        ShadowActivity.IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConversationActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(4444, chat.requestCode);
        assertEquals("family", chat.intent.getStringExtra("groupname"));
        assertEquals(KAKAO, chat.intent.getStringExtra("packagename"));
        assertTrue(chat.intent.getIntExtra("groupid", 0) > 0);
        assertEquals(View.GONE, row(0, R.id.tv_count).getVisibility());
    }

    @Test
    public void theSetupPromptAndTheMenuOpenTheirScreensAndTheListFollowsTheirResults() {
        prefs.edit().putBoolean("isFirstGuide", true).commit();
        // Two messages in different groups are inserted straight into the database, so openHub
        // expects two rows.
        DatabaseManager.getInstance().insert("kim", "hello", "", false, KAKAO, "", "", 1000, "family", 1, "", false);
        DatabaseManager.getInstance().insert("lee", "hey", "", false, KAKAO, "", "", 2000, "work", 1, "", false);
        openHub(2);
        View setup = main.findViewById(R.id.firstSettingButton);
        // The setup button shows while notification access is not yet enabled, and a click starts
        // GuideAccessActivity for result.
        assertEquals(View.VISIBLE, setup.getVisibility());
        setup.performClick();
        ShadowActivity.IntentForResult guide = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GuideAccessActivity.class.getName(), guide.intent.getComponent().getClassName());
        assertEquals(4445, guide.requestCode);

        // access granted in the settings the guide opened
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        // The result comes back as RESULT_CANCELED, yet the button hides and Tutorial2Activity
        // starts with a dialog. The hub therefore acts on the enabled-listeners setting, not on
        // the result code.
        shadowOf(main).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, setup.getVisibility());
        assertEquals(Tutorial2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.fSetting).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(4447, settings.requestCode);
        main.findViewById(R.id.fDelete).performClick();
        ShadowActivity.IntentForResult delete = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeleteActivity.class.getName(), delete.intent.getComponent().getClassName());
        // The settings and delete menu entries both use the same request code, 4447.
        assertEquals(4447, delete.requestCode);

        main.findViewById(R.id.fRead).performClick();
        // fRead marks everything read: the row's count is hidden and the database unread count
        // drops to 0.
        assertEquals(View.GONE, row(0, R.id.tv_count).getVisibility());
        assertEquals(0, DatabaseManager.getInstance().getUnreadCount());

        Cursor work = DatabaseManager.getInstance().getGroupAllData();
        work.moveToFirst();
        // This deletes the first group getGroupAllData returns, directly in the database. Because
        // "family" remains afterwards, that first group was "work".
        DatabaseManager.getInstance().deleteGroup(work.getInt(0));
        work.close();
        // Delivering RESULT_OK on the delete request makes the hub reload its list, which drops to
        // one row.
        shadowOf(main).receiveResult(delete.intent, Activity.RESULT_OK, null);
        Hosts.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("family", text(0, R.id.tv_text1));
    }
}
