/*
 * Exercises the post detail screens end to end against a Firebase database and a push endpoint
 * whose deliveries StubServer records. setUp writes one post on the FREE board with two images and
 * a caption for the first, two user records and two comments, so a detail list holds six rows. The
 * static helpers db, read, runUntil, push and toast are also used by other tests. They build
 * references under the app root, block on single reads by pumping the main looper, and read pushed
 * payloads. The private helpers open a screen, scroll to a row, type or attach a comment and
 * confirm dialogs. The tests cover reading, commenting with pushes, mentions, deletes by author
 * and manager, live edits and the V2 screen.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.fragment.PostListFragment;
import com.cyrabex.gametools.models.Comment;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.stubserver.StubServer;
import com.doodle.android.chips.ChipsView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {

    /**
     * Two images keyed by index, each with a declared width and height (400x300, then 300x600).
     * The read test expects image row heights of width*3/4 and width*2, which follow from these
     * ratios.
     */
    static final String IMAGES = "{\"1\":{\"imgPath\":\"https://firebasestorage.googleapis.com/v0/b/b/o/a.jpg?alt=media\",\"height\":300,\"width\":400},"
            + "\"2\":{\"imgPath\":\"https://firebasestorage.googleapis.com/v0/b/b/o/b.png?alt=media\",\"height\":600,\"width\":300}}";

    /**
     * Uid of the post's author; this and the next two fields are filled by uid() in setUp.
     */
    private String author;
    private String other;
    private String me;
    /**
     * Push key of the post under FREE/POSTS; comments are stored under the same key in
     * FREE/USER_COMMENTS.
     */
    private String key;
    /**
     * Key of the other user's comment, kept so tests can edit or remove exactly that row.
     */
    private String othersComment;
    /**
     * List of whichever screen was opened last; open() and the navigation test assign it, and
     * row() and text() read from it.
     */
    private RecyclerView list;

    /**
     * Signs in only to learn the uid ProcessApplication reports for that email, then signs out, so
     * no user is left signed in.
     */
    private static String uid(String email) {
        FirebaseAuth.getInstance().signIn(email);
        String uid = ProcessApplication.getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * Every path is rooted under TALKTALK, the same name setUp assigns to
     * ProcessApplication.APP_NAME.
     */
    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child("TALKTALK").child(path);
    }

    /**
     * Blocks until one value arrives. The listener writes into one-element arrays because
     * anonymous classes can only capture effectively final locals. A missing node comes back as
     * null, which the delete tests rely on.
     */
    static <T> T read(String path, Class<T> type) {
        Object[] out = new Object[1];
        boolean[] done = {false};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue(type);
                done[0] = true;
            }

            // A cancelled read leaves done false, so runUntil fails with its timeout instead of
            // returning.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        runUntil(() -> done[0]);
        return type.cast(out[0]);
    }

    /** Runs the main looper, moving the clock on (looping upload animations never let it idle). */
    static void runUntil(BooleanSupplier done) {
        // Ten seconds of wall-clock time. Each pass advances the looper by 50 ms of simulated
        // time, then sleeps 10 ms of real time so that database callbacks from other threads can
        // be posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Checked after every pass, so a condition that never holds fails as "timed out" and
            // does not spin forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * The index counts all pushes StubServer has recorded. Tests note the size before acting and
     * read from that offset, e.g. push(pushes + 1) is the second push after the baseline.
     */
    static JSONObject push(int index) throws Exception {
        return new JSONObject(StubServer.pushes().get(index));
    }

    /**
     * Writes a comment directly under a fresh push key and returns that key. Neither replyCount
     * nor the screen is touched, so only listeners see it.
     */
    private String comment(String uid, String name, String text, String token) {
        Comment c = new Comment(uid, name, text, "", "");
        c.token = token;
        DatabaseReference ref = db("FREE/USER_COMMENTS/" + key).push();
        ref.setValue(c);
        return ref.getKey();
    }

    /**
     * The app's toast uses a custom view, so the text is read from its tv_toast child.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** A post with two images (the first captioned) and two comments, as the app writes them. */
    @Before
    public void setUp() {
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        FirebaseDatabase.reset();
        // Static settings the activities read. MANAGER is the email that the manager test signs in
        // with to delete another user's post.
        ProcessApplication.APP_NAME = "TALKTALK";
        ProcessApplication.PUSH_SERVER_KEY = "stub-push-key";
        ProcessApplication.MANAGER = "boss@example.com";
        ProcessApplication.LAYOUT_TYPE = "1";
        // Each uid() call signs in and back out, so setUp ends signed out and each test signs in
        // as it needs.
        author = uid("author@example.com");
        other = uid("other@example.com");
        me = uid("me@example.com");
        key = db("FREE/POSTS").push().getKey();
        // Captions are keyed by zero-based image index, so only the first image gets one.
        // replyCount is set to 2 to match the two comments written below.
        Post p = new Post(author, "글쓴이", "제목", "본문", IMAGES, "", "{\"0\":\"첫 사진\"}", false);
        p.replyCount = 2;
        // One multi-path update writes the post both to the board list and to the author's own
        // list; later counts are checked in both places.
        Map<String, Object> updates = new HashMap<>();
        updates.put("/POSTS/" + key, p.toMap());
        updates.put("/USER_POSTS/" + author + "/" + key, p.toMap());
        db("FREE").updateChildren(updates);
        db("USERS/" + author).setValue(new User("글쓴이", "", "", "author@example.com", "", "author-token"));
        // The viewer's name appears as the author of new comments and in push titles.
        db("USERS/" + me).setValue(new User("나", "", "", "me@example.com", "https://example.com/me.png", "my-token"));
        othersComment = comment(other, "다른이", "좋아요", "other-token");
        comment(author, "글쓴이", "고마워요", "author-token");
    }

    /**
     * Launches a screen with the board, author uid and post key extras, then waits until the
     * adapter holds exactly that many rows. Six means the post, the ad row, two images and two
     * comments.
     */
    private ActivityController<? extends BaseActivity> open(Class<? extends BaseActivity> screen, int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("bbs", "FREE").putExtra("key", author).putExtra("post_key", key);
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        list = controller.get().findViewById(R.id.rv_detail_list);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return controller;
    }

    private View row(int position) {
        // Scrolls first, since RecyclerView has no view holder for a position it has not laid out.
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void send(BaseActivity detail, String text) {
        ((ChipsView) detail.findViewById(R.id.field_comment_text)).getEditText().setText(text);
        detail.findViewById(R.id.button_post_comment).performClick();
    }

    /**
     * Clicks the attach icon, then answers the picker intent it started with a file URI of a new
     * PNG, as a gallery pick would.
     */
    private static void attach(BaseActivity detail) throws Exception {
        detail.findViewById(R.id.iv_attach).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(NewPostActivityTest.png("reply.png", 40, 30))));
    }

    /**
     * Presses the positive button of the newest dialog, then idles so the work it triggers runs
     * before the assertions.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedBoardRowOpensThePostWithItsImagesAndCommentsAndCountsTheRead() {
        // Registers a Google account on the shadow AccountManager before MainActivity starts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        runUntil(() -> pager.getAdapter() != null);
        // Finds the free board tab by its title, not by a fixed index.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("자유게시판".equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        // Searches the fragments again on every pass because the list fragment's view may not
        // exist yet; the board is expected to show three rows.
        runUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PostListFragment && f.getView() != null) list = f.getView().findViewById(R.id.messages_list);
            }
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        row(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records a started activity, so the captured intent is launched by hand.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        list = detail.findViewById(R.id.rv_detail_list);
        // the post, the ad row, two images, two comments
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("제목", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("글쓴이", text(0, R.id.author));
        assertEquals("본문", text(0, R.id.body));
        assertEquals(View.GONE, row(0).findViewById(R.id.bt_delete).getVisibility());
        // Image rows are scaled to the screen width. A 400x300 image gives width*3/4 and a 300x600
        // image gives width*2.
        int width = detail.getResources().getDisplayMetrics().widthPixels;
        assertEquals("첫 사진", text(2, R.id.img_comment));
        assertEquals(width * 3 / 4, row(2).findViewById(R.id.img).getLayoutParams().height);
        // The second image has no caption, so its caption view is hidden.
        assertEquals(View.GONE, row(3).findViewById(R.id.img_comment).getVisibility());
        assertEquals(width * 2, row(3).findViewById(R.id.img).getLayoutParams().height);
        assertEquals("좋아요", text(4, R.id.body));
        // Opening the post once raises readCount to 1 in both copies.
        assertEquals(1, read("FREE/POSTS/" + key, Post.class).readCount);
        assertEquals(1, read("FREE/USER_POSTS/" + author + "/" + key, Post.class).readCount);

        // An image opens the pager on that image, among all the post's images.
        row(3).findViewById(R.id.img).performClick();
        Intent photos = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewPagerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(2, photos.getStringArrayExtra("filepath").length);
        assertEquals(1, photos.getIntExtra("position", -1));
    }

    @Test
    public void aTextCommentIsStoredCountedShownLiveAndPushedToTheAuthor() throws Exception {
        FirebaseAuth.getInstance().signIn("me@example.com");
        ActivityController<? extends BaseActivity> controller = open(PostDetailActivity.class, 6);
        // Baseline push count; later pushes are read at offsets from it.
        int pushes = StubServer.pushes().size();
        send(controller.get(), "안녕하세요");
        runUntil(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("나", text(6, R.id.author));
        assertEquals("안녕하세요", text(6, R.id.body));
        // One new comment raises replyCount from 2 to 3 in both post copies and adds a third child
        // under USER_COMMENTS.
        assertEquals(3, read("FREE/POSTS/" + key, Post.class).replyCount);
        assertEquals(3, read("FREE/USER_POSTS/" + author + "/" + key, Post.class).replyCount);
        assertEquals(3, read("FREE/USER_COMMENTS/" + key, Map.class).size());
        runUntil(() -> StubServer.pushes().size() == pushes + 1);
        // The push goes to the author's token, and its title carries the commenter's name.
        assertEquals("author-token", push(pushes).getString("to"));
        assertEquals("{\"title\":\"나님의 댓글\",\"message\":\"안녕하세요\",\"userid\":\"" + me + "\",\"noti_id\":\"100410\"}",
                push(pushes).getJSONObject("data").toString());

        // Comments still arrive after the screen was stopped and shown again.
        controller.pause().stop();
        comment(other, "다른이", "나중 댓글", "other-token");
        controller.restart().resume();
        runUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("나중 댓글", text(7, R.id.body));

        // An image comment whose upload fails (storage cannot be written): the screen is usable again.
        ShadowChoreographer.setPaused(true);
        String tmp = System.getProperty("java.io.tmpdir");
        // A directory in which firebase-storage is a plain file, so no directory can be created
        // under that name and the upload fails.
        File broken = Files.createTempDirectory("storage").toFile();
        assertTrue(new File(broken, "firebase-storage").createNewFile());
        System.setProperty("java.io.tmpdir", broken.getPath());
        try {
            attach(controller.get());
            // blockLayout going back to GONE shows the screen was unblocked after the failure;
            // tmpdir is restored in any case.
            runUntil(() -> controller.get().findViewById(R.id.blockLayout).getVisibility() == View.GONE);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        // The failed upload added no row.
        assertEquals(8, list.getAdapter().getItemCount());

        // An image comment: the picked photo is uploaded and the comment carries its address.
        attach(controller.get());
        // Waits for both the ninth row and the second push. For an image comment, the push carries
        // a fixed message and not the image address.
        runUntil(() -> list.getAdapter().getItemCount() == 9 && StubServer.pushes().size() == pushes + 2);
        assertEquals(View.GONE, controller.get().findViewById(R.id.blockLayout).getVisibility());
        assertEquals("이미지", push(pushes + 1).getJSONObject("data").getString("message"));
        assertEquals(4, read("FREE/POSTS/" + key, Post.class).replyCount);
        // The body view of an image comment is an ImageView and not a TextView.
        assertTrue(row(8).findViewById(R.id.body) instanceof ImageView);
    }

    @Test
    public void aMentionPrefixesTheNameAndPushesToTheMentionedUnlessItIsTheAuthor() throws Exception {
        FirebaseAuth.getInstance().signIn("me@example.com");
        BaseActivity detail = open(PostDetailActivity.class, 6).get();
        int pushes = StubServer.pushes().size();
        // Clicking the other user's comment row makes the next comment a mention of that user.
        row(4).performClick();
        send(detail, "같이 봐요");
        // Two pushes: first to the mentioned user, then to the author. In the push the name is
        // prefixed in brackets, while the stored comment prefixes it with @.
        runUntil(() -> StubServer.pushes().size() == pushes + 2);
        assertEquals("other-token", push(pushes).getString("to"));
        assertEquals("[다른이]같이 봐요", push(pushes).getJSONObject("data").getString("message"));
        assertEquals("author-token", push(pushes + 1).getString("to"));
        runUntil(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("@다른이 같이 봐요", text(6, R.id.body));

        // Mentioning the author: the author's one push only.
        row(5).performClick();
        send(detail, "네");
        runUntil(() -> list.getAdapter().getItemCount() == 8);
        runUntil(() -> StubServer.pushes().size() == pushes + 3);
        assertEquals("author-token", push(pushes + 2).getString("to"));
        assertEquals("[글쓴이]네", push(pushes + 2).getJSONObject("data").getString("message"));
    }

    @Test
    public void theAuthorDeletesACommentAndThenThePostFromBothPlaces() {
        FirebaseAuth.getInstance().signIn("author@example.com");
        BaseActivity detail = open(PostDetailActivity.class, 6).get();
        // Someone else's comment cannot be deleted; one's own can.
        row(4).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        row(5).performLongClick();
        confirm();
        // The delete brings the list to five rows and replyCount down to 1 in both copies.
        runUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("좋아요", text(4, R.id.body));
        assertEquals(1, read("FREE/USER_COMMENTS/" + key, Map.class).size());
        assertEquals(1, read("FREE/POSTS/" + key, Post.class).replyCount);
        assertEquals(1, read("FREE/USER_POSTS/" + author + "/" + key, Post.class).replyCount);

        // The delete button on the post row is visible to its author.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.bt_delete).getVisibility());
        row(0).findViewById(R.id.bt_delete).performClick();
        confirm();
        // Deleting the post finishes the screen and removes both copies and all its comments.
        assertTrue(detail.isFinishing());
        assertNull(read("FREE/POSTS/" + key, Post.class));
        assertNull(read("FREE/USER_POSTS/" + author + "/" + key, Post.class));
        assertNull(read("FREE/USER_COMMENTS/" + key, Map.class));
    }

    @Test
    public void theManagerDeletesAnotherUsersPostIncludingTheAuthorsCopy() {
        // This email equals ProcessApplication.MANAGER, which shows the delete button on a post by
        // someone else.
        FirebaseAuth.getInstance().signIn("boss@example.com");
        BaseActivity detail = open(PostDetailActivity.class, 6).get();
        row(0).findViewById(R.id.bt_delete).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The confirmation text names the author's email and display name.
        assertEquals("삭제하시겠습니까?\nauthor@example.com\n글쓴이",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        assertTrue(detail.isFinishing());
        assertNull(read("FREE/POSTS/" + key, Post.class));
        assertNull(read("FREE/USER_POSTS/" + author + "/" + key, Post.class));
    }

    @Test
    public void anEditedCommentShowsItsNewTextInItsOwnRowOnBothDetailScreens() {
        // The same steps run on both screen classes; each open() replaces list with that screen's
        // list.
        for (Class<? extends BaseActivity> screen : Arrays.asList(PostDetailActivity.class, PostDetailV2Activity.class)) {
            open(screen, 6);
            // Only the text child of one comment changes, so row 4 must update in place with six
            // rows kept and row 5 unchanged.
            db("FREE/USER_COMMENTS/" + key + "/" + othersComment + "/text").setValue("고침 " + screen.getSimpleName());
            runUntil(() -> text(4, R.id.body).equals("고침 " + screen.getSimpleName()));
            assertEquals(6, list.getAdapter().getItemCount());
            assertEquals("고마워요", text(5, R.id.body));
        }
    }

    @Test
    public void theSecondDetailScreenShowsCaptionsUnderTheirImagesDropsTheRightRowAndOpensADeletedPost() {
        open(PostDetailV2Activity.class, 6);
        assertEquals("첫 사진", text(2, R.id.img_comment));
        assertEquals("좋아요", text(4, R.id.body));
        // Removing the other user's comment must drop that row and not the last one, so row 4 then
        // shows the author's comment.
        db("FREE/USER_COMMENTS/" + key + "/" + othersComment).removeValue();
        runUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("고마워요", text(4, R.id.body));

        // A deleted post: the spacer and the comment left, no crash.
        db("FREE/POSTS/" + key).removeValue();
        open(PostDetailV2Activity.class, 2);
        assertEquals("고마워요", text(1, R.id.body));
    }
}
