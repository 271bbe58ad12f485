/*
 * Exercises DatabaseManager as a local store of received messages gathered into groups: inserts,
 * group and message queries, unread counts, paging, deletion and pruning. setUp clears the
 * database and also calls deleteAll, so each test counts only its own rows. receive inserts an
 * incoming message with fixed fields and a chosen sender, text, date and group, and returns the id
 * that insert gives back.
 */
package com.cyrabex.gametools.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.cyrabex.gametools.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private Application app;
    private DatabaseManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        db = DatabaseManager.getInstance();
        db.deleteAll(app);
    }

    private long receive(String sender, String text, long date, String group) {
        // Received messages pass 1 in the second-to-last numeric slot. The outgoing row in the
        // first test passes 0 there and does not add to the unread count.
        return db.insert(sender, text, "", false, "com.kakao.talk", "", "", date, group, 1, "", false);
    }

    @Test
    public void messagesGatherInGroupsWithUnreadCounts() {
        long id = receive("kim", "hi", 1000, "friends");
        // insert returns the group's id, so a second sender in the same group gets the same id
        // back.
        assertEquals(id, receive("lee", "hello", 2000, "friends"));
        db.insert("me", "yes", "", false, "com.kakao.talk", "", null, 3000, "friends", 0, "", true);
        receive("park", "other", 1500, "work");

        Cursor groups = db.getGroupAllData(0);
        assertEquals(2, groups.getCount());
        groups.moveToFirst();
        // friends comes first, and column 1 holds the group name.
        assertEquals("friends", groups.getString(1));
        assertEquals(2, groups.getInt(6));
        groups.close();

        Cursor messages = db.getGroupListData(0, (int) id);
        assertEquals(3, messages.getCount());
        messages.moveToFirst();
        // The outgoing row dated 3000 leads the conversation and has 0 in column 6.
        assertEquals("me", messages.getString(0));
        assertEquals(0, messages.getInt(6));
        messages.close();

        assertEquals(3, db.getUnreadCount());
        // Unread goes from 3 to 1 after friends is read, leaving only work's message; readAll then
        // clears that one as well.
        assertTrue(db.setGroupRead((int) id));
        assertEquals(1, db.getUnreadCount());
        assertTrue(db.readAll());
        assertEquals(0, db.getUnreadCount());
        // Of the senders kim, lee and me in friends, only two are counted as people.
        assertEquals(2, db.getGroupPeopleCount((int) id));
    }

    @Test
    public void pagesOfAConversationCoverEveryMessageOnce() {
        long id = 0;
        for (int i = 0; i < 250; i++) {
            // Dates rise with i, so the last insert has the largest date.
            id = receive("kim", "m" + i, 10000 + i, "friends");
        }
        int seen = 0;
        long last = Long.MAX_VALUE;
        // Three pages must hold all 250 rows, and column 4 must strictly fall even across page
        // edges, so no row repeats between pages.
        for (int page = 0; page < 3; page++) {
            Cursor c = db.getGroupListData(page, (int) id);
            while (c.moveToNext()) {
                assertTrue(c.getLong(4) < last);
                last = c.getLong(4);
                seen++;
            }
            c.close();
        }
        assertEquals(250, seen);
    }

    @Test
    public void deletingAGroupOrAllRemovesTheirRows() {
        long friends = receive("kim", "hi", 1000, "friends");
        receive("park", "other", 1500, "work");
        // A preference keyed by the group name; deleteAll must leave it stored as false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("work", true).commit();

        // Deleting friends leaves only work's group.
        db.deleteGroup((int) friends);
        assertEquals(0, db.getGroupListData(0, (int) friends).getCount());
        assertEquals(1, db.getGroupAllData().getCount());

        db.deleteAll(app);
        assertEquals(0, db.getGroupAllData().getCount());
        assertEquals(0, db.getCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("work", true));
    }

    @Test
    public void oldestMessagesArePrunedPastTheLimit() {
        // 4001 inserts end with 2001 rows, so the oldest messages are removed once the limit is
        // passed.
        for (int i = 0; i < 4001; i++) {
            receive("kim", "m" + i, 10000 + i, "friends");
        }
        assertEquals(2001, db.getCount());
    }
}
