/*
 * Follows a board post's author avatar to that author's profile and checks the profile's name, id
 * and comment fields, its list of the author's own posts, and the copy button. Data is written
 * through Firebase Realtime Database after Hosts starts the test server: a user record under
 * TALKTALK/USERS, and posts under TALKTALK/FREE, each stored both in POSTS and in USER_POSTS under
 * the author's uid. Every UI check polls with Hosts.waitFor, because board and profile content
 * arrive from asynchronous database reads.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.fragment.PostListFragment;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YourProfileActivityTest {

    private void post(String uid, String title) {
        // Both update paths below are relative to this board node.
        DatabaseReference board = FirebaseDatabase.getInstance().getReference().child("TALKTALK/FREE");
        // push() creates a fresh key on the client, and that one key links the board copy to the
        // per-user copy.
        String key = board.child("POSTS").push().getKey();
        Map<String, Object> updates = new HashMap<>();
        updates.put("/POSTS/" + key, new Post(uid, "글쓴이", title, "본문", "", "", "", false).toMap());
        updates.put("/USER_POSTS/" + uid + "/" + key, new Post(uid, "글쓴이", title, "본문", "", "", "", false).toMap());
        // A single multi-path update writes both copies together, so no listener sees a post in
        // one index but not in the other.
        board.updateChildren(updates);
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds only rows near the viewport, so the list scrolls first and then waits
        // until a holder exists for that position.
        list.scrollToPosition(position);
        Hosts.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void anAvatarOnTheBoardOpensThatUsersProfileWithTheirPosts() {
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        ProcessApplication.LAYOUT_TYPE = "1";
        FirebaseDatabase.getInstance().getReference().child("TALKTALK/USERS/other")
                .setValue(new User("남", "gid77", "반갑습니다", "other@example.com", null, null));
        post("other", "남의 글 1");
        post("other", "남의 글 2");
        // Three posts on the board: two by other and one by third.
        post("third", "다른 글");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        Hosts.waitFor(() -> pager.getAdapter() != null);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The free board page is chosen by its title, not by a fixed index.
            if ("자유게시판".equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        RecyclerView[] board = new RecyclerView[1];
        Hosts.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PostListFragment && f.getView() != null) board[0] = f.getView().findViewById(R.id.messages_list);
            }
            // 3 + 2: the three posts plus two more adapter items. The count proves every post
            // written above has arrived.
            return board[0] != null && board[0].getAdapter().getItemCount() == 3 + 2;
        });
        // Row 2 holds other's second post, so its avatar must lead to other's profile.
        assertEquals("남의 글 2", text(row(board[0], 2), R.id.post_body));
        row(board[0], 2).findViewById(R.id.post_author_photo).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("other", intent.getStringExtra("uid"));

        // The intent the board started is handed straight to the profile screen, as the system
        // would deliver it.
        YourProfileActivity profile = Robolectric.buildActivity(YourProfileActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        // The name line is built from the stored name plus a suffix, so waiting on it confirms the
        // user record has loaded.
        Hosts.waitFor(() -> "남님의 프로필".equals(text(root, R.id.tv_profile_name)));
        assertEquals("gid77", text(root, R.id.my_id));
        assertEquals("반갑습니다", text(root, R.id.my_comment));
        RecyclerView posts = profile.findViewById(R.id.messages_list);
        // 2 + 2: other's two posts plus two more items, with third's post left out. Newest first:
        // position 1 holds post 2 and position 2 holds post 1.
        Hosts.waitFor(() -> posts.getAdapter().getItemCount() == 2 + 2);
        assertEquals("남의 글 2", text(row(posts, 1), R.id.post_body));
        assertEquals("남의 글 1", text(row(posts, 2), R.id.post_body));

        profile.findViewById(R.id.btCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the gid on the clipboard and confirms it in a toast with a custom
        // layout.
        assertEquals("gid77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("gid77가 복사되었습니다.", text(ShadowToast.getLatestToast().getView(), R.id.tv_toast));
    }
}
