package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.ConversationAdapter;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.models.GroupListVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    private static final String KAKAO = "com.kakao.talk";
    private ProcessApplication app;
    private DatabaseManager db;

    @Before
    public void setUp() {
        app = (ProcessApplication) RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        db = DatabaseManager.getInstance();
    }

    /** A received message stored as NotificationService stores it; returns the group id. */
    private int receive(String sender, String text, long date, String group, String imgPath) {
        int id = (int) db.insert(sender, text, "오후 03:00", false, KAKAO, "", "", date, group, 1, imgPath, false);
        app.putGroupId(KAKAO + "_" + group, id);
        db.insertImageData(sender + KAKAO, null, null, true);
        return id;
    }

    /** The conversation as MsgFragment opens it. */
    private ConversationActivity open(int id, String group) {
        Intent intent = new Intent(app, ConversationActivity.class).putExtra("groupid", id)
                .putExtra("groupname", group).putExtra("packagename", KAKAO).putExtra("fromService", false);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        Hosts.waitFor(() -> list(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.noti_list);
    }

    private static List<?> rows(Activity activity) {
        return ((ConversationAdapter) list(activity).getAdapter()).mList;
    }

    private static View row(Activity activity, String text) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView body = rv.getChildAt(i).findViewById(R.id.tv_text2);
            if (body != null && text.contentEquals(body.getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /**
     * The messenger's notification kept for replying, as NotificationService keeps it: its key is
     * the package and the group as the notification names it, before quotes are stripped.
     */
    private void notificationWithReplyAction(String groupInNotification) {
        RemoteInput input = new RemoteInput.Builder("reply_text").build();
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("com.kakao.talk.REPLY"), 0);
        Notification.Action action = new Notification.Action.Builder(null, "답장", reply).addRemoteInput(input).build();
        Notification n = new Notification.Builder(app, "chat").setContentTitle("kim").setContentText("hi")
                .setSubText(groupInNotification).extend(new Notification.WearableExtender().addAction(action)).build();
        app.putSbn(KAKAO + "_" + groupInNotification, new StatusBarNotification(KAKAO, KAKAO, 1, null,
                1000, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        shadowOf(app.getPackageManager()).installPackage(wear);
    }

    private String lastReply() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.kakao.talk.REPLY", intent.getAction());
        return RemoteInput.getResultsFromIntent(intent).getCharSequence("reply_text").toString();
    }

    /** The newest stored message of the group: title, content, incomming. */
    private String newestStored(int id) {
        Cursor c = db.getGroupListData(0, id);
        c.moveToFirst();
        String newest = c.getString(0) + "/" + c.getString(1) + "/" + c.getInt(6);
        c.close();
        return newest;
    }

    @Test
    public void opensAGroupNewestLastPagesOlderMessagesAndMarksItRead() {
        long t = 1_700_000_000_000L;
        int id = 0;
        for (int i = 0; i <= 100; i++) {
            id = receive("kim", "m" + i, t + i * 1000, "family", "");
        }
        receive("lee", "elsewhere", t, "work", "");
        ConversationActivity activity = open(id, "family");

        assertEquals("family", ((TextView) activity.findViewById(R.id.tv_list_title)).getText().toString());
        // the first page is read on a background thread
        Hosts.waitFor(() -> rows(activity).size() == 100);
        assertTrue(row(activity, "m100").getTop() > row(activity, "m99").getTop());
        Cursor group = db.getGroupAllData(0);
        group.moveToFirst();
        assertEquals(0, group.getInt(6));
        group.close();

        // Scrolling up past half the list loads the next page: the 101st newest message too.
        list(activity).scrollToPosition(99);
        Hosts.waitFor(() -> rows(activity).size() == 101);

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("groupid", -1));
    }

    @Test
    public void aTypedReplyGoesThroughTheNotificationsReplyActionAndIsSavedAsMine() {
        // The notification names the group with a quote; the stored group has it stripped.
        notificationWithReplyAction("kim's club");
        int id = receive("kim", "hi", 1000, "kims club", "");
        ConversationActivity activity = open(id, "kims club");
        EditText input = activity.findViewById(R.id.etSend);
        assertTrue(input.isEnabled());

        input.setText("지금 갈게");
        activity.findViewById(R.id.btSend).performClick();

        assertEquals("지금 갈게", lastReply());
        assertEquals("me/지금 갈게/0", newestStored(id));
        assertEquals("", input.getText().toString());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void theQuickReplyEditedInSettingsIsTheOneSent() {
        FRMsgSettingActivity settings = Robolectric.setupActivity(FRMsgSettingActivity.class);
        EditText third = settings.findViewById(R.id.et3);
        assertEquals("ㅋㅋㅋ", third.getText().toString());
        third.setText(" 곧 도착 ");
        settings.findViewById(R.id.btSave).performClick();
        assertTrue(settings.isFinishing());

        notificationWithReplyAction("family");
        int id = receive("kim", "hi", 1000, "family", "");
        ConversationActivity activity = open(id, "family");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        activity.findViewById(R.id.boom).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(2).performClick();

        assertEquals("곧 도착", lastReply());
        assertEquals("me/곧 도착/0", newestStored(id));
    }

    @Test
    public void deletingTheConversationRemovesItAndReturnsGroupIdZero() {
        int id = receive("kim", "hi", 1000, "family", "");
        ConversationActivity activity = open(id, "family");

        activity.findViewById(R.id.bt_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, db.getGroupAllData().getCount());
        assertEquals(0, db.getGroupListData(0, id).getCount());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("groupid", -1));
    }

    @Test
    public void aLinkShowsThePagesPreviewAndComesBackAsALinkRow() {
        Hosts.startServer();
        int id = receive("kim", "https://tools.example/news/welcome.html", 1000, "family", "");
        ConversationActivity activity = open(id, "family");
        Hosts.waitFor(() -> list(activity).getChildAt(0).findViewById(R.id.richLinkView).getVisibility() == View.VISIBLE);
        View shown = list(activity).getChildAt(0);
        assertEquals("톡톡 새 소식", ((TextView) shown.findViewById(R.id.rich_link_title)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.tv_text2).getVisibility());
        assertTrue(newestStored(id).startsWith("kim/링크LINK/"));

        // Opened again, the stored preview is shown as a link, not loaded as an image.
        ConversationActivity again = open(id, "family");
        View reread = list(again).getChildAt(0);
        assertNotNull(reread.findViewById(R.id.richLinkView));
        assertEquals("톡톡 새 소식", ((TextView) reread.findViewById(R.id.rich_link_title)).getText().toString());
    }

    @Test
    public void aPreviewArrivingAfterItsRowWasReusedLeavesTheNewMessageShown() {
        Hosts.startServer();
        int id = receive("kim", "https://tools.example/news/welcome.html", 1000, "family", "");
        ConversationActivity activity = open(id, "family");
        // Before the page answers, a new message takes the link's row.
        GroupListVO vo = new GroupListVO();
        vo.setId(id);
        vo.setTitle("lee");
        vo.setContent("hi");
        vo.setImagePath("");
        vo.setPackageName(KAKAO);
        vo.setLongtime(2000);
        MainThreadBusProvider.getInstance().post(vo);
        RecyclerView rv = list(activity);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View plain = row(activity, "hi");
        Hosts.waitFor(() -> {
            TextView title = plain.findViewById(R.id.rich_link_title);
            return title != null && "톡톡 새 소식".contentEquals(title.getText());
        });
        assertEquals(View.VISIBLE, plain.findViewById(R.id.tv_text2).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.richLinkView).getVisibility());
    }

    @Test
    public void imagesOpenTheViewersAndThePeopleSheetLoadsAfterTheImageSheet() {
        int id = receive("kim", "사진", 1000, "family", "/images/1.png");
        receive("lee", "hi", 2000, "family", "");
        ConversationActivity activity = open(id, "family");
        View image = list(activity).findViewHolderForAdapterPosition(1).itemView;
        float x = (image.getLeft() + image.getRight()) / 2f, y = (image.getTop() + image.getBottom()) / 2f;
        list(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list(activity).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrabex.gametools.activity.PhotoViewActivity", viewer.getComponent().getClassName());
        assertEquals("/images/1.png", viewer.getStringExtra("filepath"));

        RecyclerView grid = activity.findViewById(R.id.gridView);
        RecyclerView people = activity.findViewById(R.id.peopleView);

        activity.findViewById(R.id.btImg).performClick();
        Hosts.waitFor(() -> grid.getChildCount() == 1);
        activity.findViewById(R.id.btGridClose).performClick();
        activity.findViewById(R.id.btPeople).performClick();
        Hosts.waitFor(() -> people.getChildCount() == 2);

        grid.getChildAt(0).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrabex.gametools.activity.PhotoViewPagerActivity", pager.getComponent().getClassName());
        assertEquals("/images/1.png", pager.getStringArrayExtra("filepath")[0]);
    }
}
