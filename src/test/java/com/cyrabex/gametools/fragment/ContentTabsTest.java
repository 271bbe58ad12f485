/*
 * Tests MainActivity's content tabs: two feed tabs that page in a grid and a list, the paid-apps
 * tab with its WebView bridge, and the contacts tab with its permission flow, plus one adapter on
 * its own. showTab opens the hub, moves the pager to the tab with a given title and returns that
 * tab's fragment, so each test starts from a freshly built activity. Feed pages come from the
 * server started in setUp; one test sends HTTPS through a local socket that hangs up, to drop one
 * page request. The contacts tests register the nested Contacts provider under the contacts
 * authority; it refuses callers without READ_CONTACTS and counts each refusal in a static field.
 */
package com.cyrabex.gametools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.adapter.RecyclerViewSimpleCursorAdapter;
import com.cyrabex.gametools.interfaces.Get1Boon;
import com.cyrabex.tools.LassePermissionActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentTabsTest {

    private Application app;

    @Before
    public void setUp() {
        Hosts.startServer();
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        FirebaseDatabase.reset();
        // Every test starts signed out; the paid-tab test signs in by its own reload.
        FirebaseAuth.getInstance().signOut();
    }

    /** The hub showing the tab of that title, and the tab's fragment. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T showTab(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        Hosts.waitFor(() -> pager.getAdapter() != null);
        int position = 0;
        // There is no bound on position: a title that is not among the tabs runs it past the
        // adapter's count.
        while (!title.contentEquals(pager.getAdapter().getPageTitle(position))) {
            position++;
        }
        pager.setCurrentItem(position, false);
        frame();
        // Pager fragments carry the tag android:switcher:<container id>:<position>, so the
        // fragment is looked up directly; the unchecked cast means the caller's type must match
        // the tab.
        return (T) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    private static void frame() {
        // Advances the main looper clock by 20 ms and runs what falls due, about one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Scrolls down from the top in small steps, again and again, until the list holds count items. */
    private static void scrollUntil(RecyclerView list, int count) {
        // After 15 seconds without reaching count, the assertion fails with "no page" and the
        // count.
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter().getItemCount() < count) {
            assertTrue("no page " + count, System.currentTimeMillis() < end);
            // Each round starts back at the top and moves down by 40 px at most 300 times, 12000
            // px in all, idling after each step so scroll listeners and finished loads are
            // handled.
            list.scrollToPosition(0);
            frame();
            for (int i = 0; i < 300 && list.getAdapter().getItemCount() < count; i++) {
                list.scrollBy(0, 40);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String textAt(RecyclerView list, int position, int id) {
        // The row is scrolled into view and laid out first, since only a bound row has a view
        // holder.
        list.scrollToPosition(position);
        frame();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedTabsShowPageOneAndAppendTheNextOnScrollInGridAndList() {
        EntFragment grid = showTab("추천");
        RecyclerView gridList = grid.getView().findViewById(R.id.messages_list);
        // The first page holds 20 items.
        Hosts.waitFor(() -> gridList.getAdapter() != null && gridList.getAdapter().getItemCount() == 20);
        assertTrue(gridList.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals("게임 소식 1", textAt(gridList, 0, R.id.tv_title));
        scrollUntil(gridList, 40);
        // Item 40 sits at index 39, so reaching it shows a second page of 20 was appended.
        assertEquals("게임 소식 40", textAt(gridList, 39, R.id.tv_title));

        EntFragment feed = showTab("유머");
        RecyclerView list = feed.getView().findViewById(R.id.messages_list);
        Hosts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        scrollUntil(list, 40);
        assertEquals("오늘의 유머 40", textAt(list, 39, R.id.tv_title));
        // page 3 does not parse (a fraction in a whole-number field): the failed request must not stop paging
        scrollUntil(list, 60);
    }

    @Test
    public void aFlingToTheEndLoadsTheNextPageAndAPageTheNetworkDroppedIsAskedForAgain() throws Exception {
        EntFragment grid = showTab("추천");
        RecyclerView list = grid.getView().findViewById(R.id.messages_list);
        Hosts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // the network drops for a moment: every connection goes to a proxy that hangs up at once
        OkHttpClient client = (OkHttpClient) Get1Boon.retrofit.callFactory();
        // Requests already in flight would go out directly, not through the proxy, so the test
        // waits until none remain.
        Hosts.waitFor(() -> client.dispatcher().runningCallsCount() == 0); // the other tabs' first pages too
        // Pooled connections would skip the proxy; evicting them makes the next request open a new
        // connection through it.
        client.connectionPool().evictAll();
        // Port 0 takes any free loopback port; the 10 s timeout makes accept fail rather than hang
        // if no request comes.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            proxy.setSoTimeout(10000);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            list.scrollBy(0, 100000); // one fling past the end
            proxy.accept().close(); // its page request is made, and dropped
            // Closed right away, so retries in this window get refused connections instead of a
            // hang.
            proxy.close();
            // The dropped call must finish before the proxy settings are cleared, or it could
            // retry past them.
            Hosts.waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            frame();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The dropped page added nothing, so the list still holds only the first 20.
        assertEquals(20, list.getAdapter().getItemCount());
        scrollUntil(list, 40);
        // Item 21 at index 20 shows the lost page was requested again rather than skipped.
        assertEquals("게임 소식 21", textAt(list, 20, R.id.tv_title));
    }

    @Test
    public void thePaidTabSignsInAndListsThePurchasesWithTheirCountAndWonTotal() throws Exception {
        // The device account the first reload signs in with, as the next assertion checks.
        shadowOf(AccountManager.get(app)).addAccount(new Account("gamer@gmail.com", "com.google"));
        MyPaidAppFragment paid = showTab("내 유료앱");
        View view = paid.getView();
        TextView total = view.findViewById(R.id.tv_total);
        assertEquals("새로고침 버튼을 눌러주세요", total.getText().toString());

        view.findViewById(R.id.button_reload).performClick();
        assertEquals("gamer@gmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The second reload loads the purchase list and shows the blocking overlay while it waits.
        view.findViewById(R.id.button_reload).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.blockLayout).getVisibility());

        // The WebView here runs no script: do the page script's part, handing the bridge the
        // purchases the served page holds.
        WebView web = view.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(ProcessApplication.getRequestUrl(0), url);
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The served page's script holds the purchases as the literal after "var items = ", ending
        // at the next semicolon and line break.
        int start = page.indexOf("var items = ") + "var items = ".length();
        String items = page.substring(start, page.indexOf(";\n", start));
        // The fragment registers its bridge under the name "jsbridge"; the items and then their
        // count are passed to it as the page script would.
        MyPaidAppFragment.MyJsInterface bridge = (MyPaidAppFragment.MyJsInterface) shadowOf(web).getJavascriptInterface("jsbridge");
        bridge.resultSuccess(items, true);
        bridge.resultLength(String.valueOf(new JSONArray(items).length()));

        // ₩1,200 + ₩12,000 + (US$2.50 + US$1,250.50) at the fallback rate of 1100 won
        Hosts.waitFor(() -> total.getText().toString().equals("[4]1,391,500원"));
        assertEquals(View.GONE, view.findViewById(R.id.blockLayout).getVisibility());
        RecyclerView rows = view.findViewById(R.id.app_list);
        assertEquals("1", textAt(rows, 0, R.id.tv_index));
        assertEquals("블레이드 오브 스톰 - 젬 100개", textAt(rows, 0, R.id.tv_name));
        assertEquals("4", textAt(rows, 3, R.id.tv_index));
        assertEquals("US$1,250.50", textAt(rows, 3, R.id.tv_price));

        // the page script reports once more after the tab has left its screen
        paid.getParentFragmentManager().beginTransaction().remove(paid).commitNow();
        bridge.resultLength("0");
        frame();
    }

    @Test
    public void aSignedInUserWithNothingStoredGetsTheFirstLoadOnOpeningThePaidTab() {
        FirebaseAuth.getInstance().signIn("gamer@gmail.com");
        MyPaidAppFragment paid = showTab("내 유료앱");
        WebView web = paid.getView().findViewById(R.id.webview);
        // the sign-out page first; its redirect (REQ_6) then starts the list page
        Hosts.waitFor(() -> !ProcessApplication.REQ_5.isEmpty() && ProcessApplication.REQ_5.equals(shadowOf(web).getLastLoadedUrl()));
        // The shadow WebView never finishes pages on its own, so the finish callback is called by
        // hand with the redirect address.
        paid.onPageFinished(ProcessApplication.REQ_6);
        assertEquals(ProcessApplication.getRequestUrl(0), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theContactsTabAsksThePermissionThenListsAndFiltersTheContactsWithAPhone() {
        // The fragment's queries to the contacts authority now reach the nested provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactsListFragment contacts = showTab("연락처");
        // the system's permission dialog, answered with a grant
        LassePermissionActivity dialog = permissionDialog(contacts);
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        // Both permissions are asked for together, reading first.
        assertEquals(Arrays.asList(READ_CONTACTS, WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // A result of 0 per permission is PERMISSION_GRANTED.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertTrue(dialog.isFinishing());
        RecyclerView list = contacts.getView().findViewById(R.id.contactRecycler);
        // Of the provider's five rows, the tab is expected to show three: the row without a phone
        // number and the row with an empty name are left out, and names come in sorted order.
        Hosts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("김민수", "김지영", "박서준"), names(list));

        ((EditText) contacts.getView().findViewById(R.id.et_search)).setText("김");
        Hosts.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("김민수", "김지영"), names(list));

        // the loader is reset while the list shows, and its cursor closes: the list lets it go
        LoaderManager.getInstance(contacts).destroyLoader(0);
        frame();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefusedContactsPermissionReadsNoContactsNotEvenOnSearch() throws InterruptedException {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The count is static and outlives a test, so it is reset before the refused run.
        Contacts.refused = 0;
        ContactsListFragment contacts = showTab("연락처");
        LassePermissionActivity dialog = permissionDialog(contacts);
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        // -1 for each permission is PERMISSION_DENIED.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        ((EditText) contacts.getView().findViewById(R.id.et_search)).setText("김");
        Thread.sleep(500); // a query would have run on the loader's thread by now
        frame();
        // Zero refusals means no query reached the provider at all, even after typing in the
        // search field.
        assertEquals(0, Contacts.refused);
        // Without the permission, no adapter is ever set on the list.
        assertNull(((RecyclerView) contacts.getView().findViewById(R.id.contactRecycler)).getAdapter());
    }

    @Test
    public void aRowWithoutAnImageBindsWithTheImageCleared() {
        // A cursor row whose thumbnail column is null, bound by hand without the fragment.
        MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
        rows.addRow(new Object[]{"김민수", null});
        RecyclerViewSimpleCursorAdapter adapter = new RecyclerViewSimpleCursorAdapter(R.layout.ent_list_item, rows,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                new int[]{R.id.tv_title, R.id.iv_cover}, false);
        // A bare FrameLayout serves as the parent, since the holder is only inflated and bound
        // here.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("김민수", ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString());
        // A row with no image binds with no drawable in the image view.
        assertNull(((ImageView) row.itemView.findViewById(R.id.iv_cover)).getDrawable());
    }

    /** The permission dialog the fragment started. */
    private static LassePermissionActivity permissionDialog(Fragment fragment) {
        Intent ask;
        // Other activities the hub started are skipped until the permission activity turns up; if
        // none was started, getNextStartedActivity returns null and the loop throws.
        do {
            ask = shadowOf(fragment.getActivity()).getNextStartedActivity();
        } while (!ask.getComponent().getClassName().equals(LassePermissionActivity.class.getName()));
        return Robolectric.buildActivity(LassePermissionActivity.class, ask).setup().get();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(textAt(list, i, R.id.display_name));
        }
        return names;
    }

    /**
     * The device's contacts provider: its contacts, their name filter, selection and order; a caller
     * without READ_CONTACTS is refused.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Queries run on the loader's thread while the test reads the count on the main thread,
         * hence volatile.
         */
        static volatile int refused;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives as long as the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, lookup TEXT)");
            // Name and has_phone_number pairs: one row has no phone and one has an empty name, for
            // the tab's filtering to leave out.
            String[][] rows = {{"박서준", "1"}, {"김지영", "1"}, {"김철수", "0"}, {"김민수", "1"}, {"", "1"}};
            for (String[] row : rows) {
                ContentValues values = new ContentValues();
                values.put("display_name", row[0]);
                values.put("has_phone_number", row[1]);
                values.put("lookup", "key-" + row[0]);
                db.insert("contacts", null, values);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A caller without READ_CONTACTS is counted and gets a SecurityException, the error
            // the platform provider raises.
            if (getContext().checkCallingOrSelfPermission(READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                refused++;
                throw new SecurityException("Permission Denial: reading contacts requires " + READ_CONTACTS);
            }
            String[] args = null;
            // For a filter URI the last segment is the typed text: "김" becomes LIKE '김%', ANDed
            // with the caller's selection in parentheses.
            if (uri.getPathSegments().contains("filter")) {
                selection = "(" + selection + ") AND display_name LIKE ?";
                args = new String[]{uri.getLastPathSegment() + "%"};
            }
            // Without a filter the caller's selectionArgs are not passed on; args stays null.
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries; it has no types and ignores inserts, deletes and
            // updates.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
