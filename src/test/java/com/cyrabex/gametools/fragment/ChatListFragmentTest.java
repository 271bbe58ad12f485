/*
 * Tests the public chat tab of MainActivity under Robolectric, against a database, sign-in and
 * push server that setUp resets and seeds before each test. openChat builds the hub, switches its
 * ViewPager to the chat tab and stores the fragment and its RecyclerView, so it must run before
 * any row, view or wait helper. Messages are seeded through chats(), and messages() blocks until a
 * single-value read returns, so the tests check what was stored as well as what the list shows.
 * Push checks take StubServer.pushes().size() before an action and read the push at that index
 * afterwards.
 */
package com.cyrabex.gametools.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.activity.YourProfileActivity;
import com.cyrabex.gametools.models.ChatItem;
import com.cyrabex.gametools.models.User;
import com.cyrabex.stubserver.StubServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /**
     * Each test gets its own folder, used for the picked image and for a folder that blocks
     * storage writes.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * main, chat and list stay null until openChat sets them.
     */
    private MainActivity main;
    private Fragment chat;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Server and database state are reset first, so the records written below are the only
        // users a test starts with.
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        FirebaseDatabase.reset();
        Hosts.freshBus();
        // users() and chats() hard-code the TALKTALK prefix, so APP_NAME must keep this value for
        // the app to read the same paths.
        ProcessApplication.APP_NAME = "TALKTALK";
        // The deletion test signs in with this same address to act as the manager.
        ProcessApplication.MANAGER = "boss@example.com";
        FirebaseAuth.getInstance().signIn("me@example.com");
        // The signed-in user's record; its name "나" is what their posts show as author and what
        // the push title carries.
        users().child(ProcessApplication.getUid()).setValue(new User("나", "", "", "me@example.com", null, "t1"));
        users().child("other").setValue(new User("남", "", "", "other@example.com", null, "t2"));
    }

    private DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference().child("TALKTALK/USERS");
    }

    private DatabaseReference chats() {
        return FirebaseDatabase.getInstance().getReference().child("TALKTALK/PUBLIC_CHATS/POSTS");
    }

    /**
     * Reads all stored posts once, in snapshot order, and waits for the callback; the array lets
     * the anonymous listener set a flag the wait can poll.
     */
    private List<ChatItem> messages() {
        List<ChatItem> out = new ArrayList<>();
        boolean[] done = {false};
        chats().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) out.add(child.getValue(ChatItem.class));
                done[0] = true;
            }

            // A cancelled read never sets done, so the wait cannot end by this path.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Hosts.waitFor(() -> done[0]);
        return out;
    }

    /** Starts the hub and shows the "공개채팅" tab. */
    private void openChat() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        // The pager's adapter is set after setup returns, so the tab titles are read only once it
        // appears.
        Hosts.waitFor(() -> pager.getAdapter() != null);
        // The tab is found by title, not index; if no title matched, the page would not change and
        // the following wait would never find the fragment.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("공개채팅".equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        Hosts.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists, because the list is looked up
                // inside that view.
                if (f instanceof ChatListFragment && f.getView() != null) {
                    chat = f;
                    list = f.getView().findViewById(R.id.messages_list);
                    return true;
                }
            }
            return false;
        });
    }

    private void waitForRows(int messages) {
        // The adapter holds two rows besides the messages, with the newest message at position 1;
        // for 24 messages the wait is for 26 items, and the oldest sits at 24.
        Hosts.waitFor(() -> list.getAdapter().getItemCount() == messages + 2);
    }

    private View row(int position) {
        // A holder exists only for a bound row, so the list scrolls there first and waits until
        // one is laid out.
        list.scrollToPosition(position);
        Hosts.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return chat.getView().findViewById(id);
    }

    private String toast() {
        // The app's toast uses its own layout, so the text is read from its tv_toast view, not the
        // toast's message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /**
     * Waits for a push beyond the first before entries and returns the one at index before,
     * checking that it went to the public chats topic.
     */
    private JSONObject lastPushData(int before) throws Exception {
        Hosts.waitFor(() -> StubServer.pushes().size() > before);
        JSONObject push = new JSONObject(StubServer.pushes().get(before));
        assertEquals("/topics/PUBLIC_CHATS", push.getString("to"));
        return push.getJSONObject("data");
    }

    /** Taps the attach button and answers the picker the way the host does. */
    private void pick(int result, File picture) {
        view(R.id.iv_attach).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The attach button must start the picker with this request code, or the result below
        // would not reach the fragment's handler.
        assertEquals(188, asked.requestCode);
        // A cancelled pick is delivered with no data Intent; a chosen one carries the file's Uri
        // as data.
        shadowOf(main).receiveResult(asked.intent, result, picture == null ? null : new Intent().setData(Uri.fromFile(picture)));
        // Running the main looper lets the result handling and any upload callbacks finish before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSignedInUserPostsATextThatShowsAndIsPushedButNotASecondWithin3Seconds() throws Exception {
        // 24 posts are one more than a first page of 20 can show, so the rows prove that the next
        // page loads too.
        for (int i = 0; i < 24; i++) {
            chats().push().setValue(new ChatItem("other", "남", "글" + i, null, "", System.currentTimeMillis(), 0, 0));
        }
        openChat();
        // Newest at the bottom (position 1); the page after the first 20 comes at once, as the
        // first layout is already within a page of the end.
        waitForRows(24);
        assertEquals("글23", text(row(1), R.id.post_body));
        assertEquals("글0", text(row(24), R.id.post_body));
        int pushes = StubServer.pushes().size();

        EditText field = (EditText) view(R.id.field_comment_text);
        field.setText("반가워요");
        view(R.id.button_post_comment).performClick();
        waitForRows(25);
        assertEquals("반가워요", text(row(1), R.id.post_body));
        assertEquals("나", text(row(1), R.id.post_author));
        assertEquals("글23", text(row(2), R.id.post_body));
        // The field is cleared only after a successful post.
        assertEquals("", field.getText().toString());
        JSONObject data = lastPushData(pushes);
        assertEquals("[단톡방]나", data.getString("title"));
        assertEquals("반가워요", data.getString("message"));
        assertEquals(ProcessApplication.getUid(), data.getString("userid"));
        assertEquals("100402", data.getString("noti_id"));

        // A second post right after the first is refused: the toast shows, the stored count stays
        // 25, and the typed text is kept.
        field.setText("또");
        view(R.id.button_post_comment).performClick();
        assertEquals("입력이 너무 빠릅니다. 몇초뒤에 다시 시도해 주세요.", toast());
        assertEquals(25, messages().size());
        assertEquals("또", field.getText().toString());

        // The other's avatar opens their profile, with the board of the chat tab for their posts.
        row(2).findViewById(R.id.post_author_photo).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(YourProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("other", profile.getStringExtra("uid"));
        assertEquals("FREE", profile.getStringExtra("bbs"));
    }

    @Test
    public void aPickedImageIsUploadedAndShownNothingIfThePickIsCancelledOrTheUploadFails() throws Exception {
        openChat();
        waitForRows(0);
        File picture = temp.newFile("picked.png");
        // 300 by 200 pixels is wider than tall, which the row type check below depends on.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);

        pick(Activity.RESULT_CANCELED, null);
        assertEquals(0, messages().size());

        // Storage cannot be written: the overlay goes away and nothing is posted.
        String tmp = System.getProperty("java.io.tmpdir");
        // A plain file named firebase-storage takes the path the storage writes under, so no
        // folder can be created there and the upload fails.
        File broken = temp.newFolder();
        assertTrue(new File(broken, "firebase-storage").createNewFile());
        System.setProperty("java.io.tmpdir", broken.getPath());
        try {
            pick(Activity.RESULT_OK, picture);
        } finally {
            // The real temp folder is restored even if the pick throws, so the later upload and
            // the path built from tmp use it.
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertEquals(View.GONE, view(R.id.blockLayout).getVisibility());
        assertEquals(0, messages().size());

        int pushes = StubServer.pushes().size();
        pick(Activity.RESULT_OK, picture);
        waitForRows(1);
        ChatItem sent = messages().get(0);
        assertEquals("나", sent.author);
        assertEquals("", sent.body);
        assertEquals(300f, sent.attachImageWidth, 0f);
        assertEquals(200f, sent.attachImageHeight, 0f);
        assertTrue(sent.attachImagePath.startsWith("https://firebasestorage.googleapis.com/v0/b/"));
        // The uploaded bytes are found under the restored temp folder, named by the last path
        // segment of the stored download link.
        File stored = new File(tmp, "firebase-storage/gametools.appspot.com/" + Uri.parse(sent.attachImagePath).getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals(7, list.getAdapter().getItemViewType(1)); // my landscape image row
        assertEquals(View.GONE, view(R.id.blockLayout).getVisibility());
        // With an empty body, the image post's push carries this fixed text as its message.
        assertEquals("이미지", lastPushData(pushes).getString("message"));
    }

    @Test
    public void onlyTheManagerCanDeleteAMessage() {
        chats().push().setValue(new ChatItem("other", "남", "광고", null, "", System.currentTimeMillis(), 0, 0));
        openChat();
        waitForRows(1);

        // Signed in as an ordinary user, tapping a post body opens no dialog.
        row(1).findViewById(R.id.post_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Signing in with the MANAGER address makes the same tap offer deletion.
        FirebaseAuth.getInstance().signIn("boss@example.com");
        row(1).findViewById(R.id.post_body).performClick();
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the post body, the question, then the author's email and name, each
        // on its own line.
        assertEquals("광고\n삭제하시겠습니까?\nother@example.com\n남",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the row from the list and the post from the database.
        waitForRows(0);
        assertEquals(0, messages().size());
    }
}
