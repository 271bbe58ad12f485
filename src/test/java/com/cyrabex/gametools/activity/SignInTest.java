/*
 * Checks sign-in through the main screen's sort menu, where item 3 needs a signed-in user. The
 * test steps from no Google account, to an ordinary account, to an account whose address matches
 * ProcessApplication.MANAGER. The test instance subscribes itself to the bus for SortChangeEvent,
 * so modes shows whether the sort change went through. It unregisters in finally, so the singleton
 * bus is left clean even when an assertion fails.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.SortChangeEvent;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Sort modes in posting order; an empty list means no sort change was posted.
     */
    private final List<Integer> modes = new ArrayList<>();

    @Subscribe
    public void on(SortChangeEvent event) {
        modes.add(event.getSortMode());
    }

    private void chooseMyPosts(MainActivity main) {
        main.findViewById(R.id.sort).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicking the sort button creates the popup, and its click listener is then called
        // directly with item 3.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
    }

    @Test
    public void signingInGivesTheUidAndTheManagerRole() {
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        // Signing out and setting the manager address before the activity is built keeps sign-in
        // state from earlier tests out of the first check.
        FirebaseAuth.getInstance().signOut();
        ProcessApplication.MANAGER = "boss@example.com";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainThreadBusProvider.getInstance().register(this);
        try {
            // No Google account on the device: no sign-in, so "my posts" is not asked of the boards.
            chooseMyPosts(main);
            assertEquals("", ProcessApplication.getUid());
            assertFalse(ProcessApplication.isManager());
            assertEquals("로그인할 구글 계정이 없습니다.",
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
            // Without sign-in, no sort change is posted at all.
            assertTrue(modes.isEmpty());

            ShadowAccountManager accounts = shadowOf(AccountManager.get(main));
            // An account of type com.google lets sign-in go ahead, so the uid becomes non-empty
            // and mode 3 is posted exactly once.
            accounts.addAccount(new Account("me@example.com", "com.google"));
            chooseMyPosts(main);
            String me = ProcessApplication.getUid();
            assertNotEquals("", me);
            assertFalse(ProcessApplication.isManager());
            assertEquals(List.of(3), modes);

            accounts.removeAllAccounts();
            accounts.addAccount(new Account("boss@example.com", "com.google"));
            // Signing in with the manager's address grants the manager role and gives a uid
            // different from the first account's.
            main.signIn();
            assertTrue(ProcessApplication.isManager());
            assertNotEquals(me, ProcessApplication.getUid());
        } finally {
            MainThreadBusProvider.getInstance().unregister(this);
        }
    }
}
