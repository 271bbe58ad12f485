/*
 * Robolectric tests of the hub's free-board tab, which lists posts stored in a Firebase Realtime
 * Database under TALKTALK/FREE. post writes each post to POSTS and USER_POSTS in one update. read
 * fetches one post synchronously by waiting on a single-value listener. openBoard starts
 * MainActivity, selects the page whose title matches the board name and waits until a
 * PostListFragment's list has an adapter. Counts are checked as posts + 2 and titles are read from
 * position 1 onward, so the adapter holds two extra rows, one of them ahead of the posts. setUp
 * resets the database instance, signs out and sets LAYOUT_TYPE to "1", so every test starts signed
 * out in the first layout.
 */
package com.cyrabex.gametools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.models.Post;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PostListFragmentTest {

    /**
     * Both are set by openBoard and read by every row helper.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        ProcessApplication.LAYOUT_TYPE = "1";
        // Registers a Google-type account on the device before any test calls main.signIn.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.google"));
    }

    private DatabaseReference board() {
        return FirebaseDatabase.getInstance().getReference().child("TALKTALK/FREE");
    }

    /** Writes a post to both places, as the new-post screen does. */
    private String post(String uid, String title, int stars) {
        // push() keys are time-ordered, so a post written later sorts after earlier ones. The
        // newest-first assertions rely on that ordering.
        String key = board().child("POSTS").push().getKey();
        Post p = new Post(uid, "글쓴이", title, "본문", "", "", "", false);
        // starCount is set before toMap, so both copies carry the same count.
        p.starCount = stars;
        Map<String, Object> updates = new HashMap<>();
        updates.put("/POSTS/" + key, p.toMap());
        updates.put("/USER_POSTS/" + uid + "/" + key, p.toMap());
        // A multi-path updateChildren writes both copies in one atomic update, so listeners never
        // see only one of them.
        board().updateChildren(updates);
        return key;
    }

    private Post read(String path) {
        // One-element arrays let the anonymous listener hand its result back, since locals
        // captured by an inner class must be effectively final.
        Post[] out = new Post[1];
        boolean[] done = {false};
        board().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue(Post.class);
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // onCancelled never sets done, so a cancelled read ends only through waitFor itself.
        Hosts.waitFor(() -> done[0]);
        return out[0];
    }

    /** Starts the hub and shows the "자유게시판" board tab. */
    private void openBoard() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        Hosts.waitFor(() -> pager.getAdapter() != null);
        // Every page title is compared. If none matches, the pager stays on its current page.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("자유게시판".equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        // The first PostListFragment that has a view decides the result, and list is assigned as a
        // side effect of the check.
        Hosts.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PostListFragment && f.getView() != null) {
                    list = f.getView().findViewById(R.id.messages_list);
                    return list.getAdapter() != null;
                }
            }
            return false;
        });
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled there first and the method waits for the holder.
        list.scrollToPosition(position);
        Hosts.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.post_body)).getText().toString();
    }

    private void waitForRows(int posts) {
        // For example, 45 posts mean 47 adapter items.
        Hosts.waitFor(() -> list.getAdapter().getItemCount() == posts + 2);
    }

    private void sort(int mode) {
        main.findViewById(R.id.sort).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item whose id is mode. The
        // tests use 1 to 4 for orderings and 10 and 11 for layouts.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(mode));
    }

    @Test
    public void theBoardListsPostsNewestFirstAndLoadsTheNextPageOnScroll() {
        // Titles 글0 to 글44 are written in key order across three authors, so the newest-first list
        // starts with 글44 at position 1.
        for (int i = 0; i < 45; i++) post("u" + (i % 3), "글" + i, 0);
        openBoard();
        // The first page of 20, and the next one at once: the first layout is already within a
        // page of the end.
        waitForRows(40);
        assertEquals("글44", title(1));
        assertEquals("글43", title(2));
        // Positions 1 to 5 hold posts 44 down to 40, so no post is skipped where a row is an ad
        // row.
        assertEquals("글40", title(5)); // an ad row shows its post too
        // Reaching position 40, the end of the two loaded pages of 20, loads the remaining 5
        // posts, so 글0 lands at position 45.
        title(40);
        waitForRows(45);
        assertEquals("글0", title(45));
    }

    @Test
    public void postsWithNoImagePathAreListedOnPlainAndAdRows() {
        // imagePath is removed only from the POSTS copy. In layout 1, rows without it hide ivThumb
        // entirely.
        for (int i = 0; i < 5; i++) board().child("POSTS").child(post("u1", "글" + i, 0)).child("imagePath").removeValue();
        openBoard();
        waitForRows(5);
        for (int i = 1; i <= 5; i++) { // plain rows and an ad row
            assertEquals("글" + (5 - i), title(i));
            assertEquals(View.GONE, row(i).findViewById(R.id.ivThumb).getVisibility());
        }
    }

    @Test
    public void aNewPostAppearsLiveAtTheTop() {
        post("u1", "첫 글", 0);
        openBoard();
        waitForRows(1);
        post("u2", "새 글", 0);
        waitForRows(2);
        // The live post is inserted above the existing one rather than appended.
        assertEquals("새 글", title(1));
        assertEquals("첫 글", title(2));
    }

    @Test
    public void starringNeedsSignInAndTogglesBothCopiesAndTheCount() {
        String key = post("author", "글", 2);
        openBoard();
        waitForRows(1);

        // Signed out, a star tap only shows the sign-in toast, and the stored count stays at 2.
        row(1).findViewById(R.id.star).performClick();
        Hosts.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
        assertEquals(2, read("POSTS/" + key).starCount);

        main.signIn();
        String me = ProcessApplication.getUid();
        // Signed in, a tap raises the count to 3 in both copies and records stars[me] as true. A
        // second tap brings it back to 2 and removes the entry.
        row(1).findViewById(R.id.star).performClick();
        Hosts.waitFor(() -> "좋아요 3".contentEquals(((TextView) row(1).findViewById(R.id.post_num_stars)).getText()));
        for (String path : new String[]{"POSTS/" + key, "USER_POSTS/author/" + key}) {
            Post p = read(path);
            assertEquals(3, p.starCount);
            assertTrue(p.stars.get(me));
        }
        ImageView star = row(1).findViewById(R.id.star);
        assertEquals(R.drawable.favorite, shadowOf(star.getDrawable()).getCreatedFromResId());

        row(1).findViewById(R.id.star).performClick();
        Hosts.waitFor(() -> "좋아요 2".contentEquals(((TextView) row(1).findViewById(R.id.post_num_stars)).getText()));
        for (String path : new String[]{"POSTS/" + key, "USER_POSTS/author/" + key}) {
            Post p = read(path);
            assertEquals(2, p.starCount);
            assertFalse(p.stars.containsKey(me));
        }
    }

    @Test
    public void eachSortModeOrdersAsItsQuerySays() {
        openBoard();
        // Signing in first makes me a real uid, so two of the posts below are owned by the current
        // user.
        main.signIn();
        String me = ProcessApplication.getUid();
        post(me, "내 글 A", 1);
        String b = post("other", "남의 글 B", 9);
        post(me, "내 글 C", 5);
        String d = post("other", "남의 글 D", 0);
        waitForRows(4);

        // Mode 2 orders by starCount, highest first: B 9, C 5, A 1, D 0.
        sort(2);
        waitForRows(4);
        assertEquals("남의 글 B", title(1));
        assertEquals("내 글 C", title(2));
        assertEquals("내 글 A", title(3));
        assertEquals("남의 글 D", title(4));
        // Live: a count that changes moves its row, a deleted post leaves.
        board().child("POSTS").child(d).child("starCount").setValue(20);
        board().child("POSTS").child(b).removeValue();
        waitForRows(3);
        assertEquals("남의 글 D", title(1));
        assertEquals("내 글 C", title(2));

        // Mode 3 keeps only the current user's posts, newest first, so C comes before A.
        sort(3);
        waitForRows(2);
        assertEquals("내 글 C", title(1));
        assertEquals("내 글 A", title(2));

        sort(4);
        waitForRows(2);
        assertEquals("내 글 C", title(1));

        // Mode 1 returns to all remaining posts, newest first, with D on top.
        sort(1);
        waitForRows(3);
        assertEquals("남의 글 D", title(1));

        // Layout modes: newest first again, in large rows (no image: the thumbnail is gone) or
        // small rows (it keeps its place).
        sort(11);
        waitForRows(3);
        // LAYOUT_TYPE is a static field that the layout modes change, which is why setUp resets it
        // to "1" for every test.
        assertEquals("2", ProcessApplication.LAYOUT_TYPE);
        assertEquals("남의 글 D", title(1));
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.ivThumb).getVisibility());
        sort(10);
        waitForRows(3);
        assertEquals("1", ProcessApplication.LAYOUT_TYPE);
        assertEquals(View.GONE, row(1).findViewById(R.id.ivThumb).getVisibility());
    }
}
