/*
 * Drives the floating browser service NotificationUIInternet under Robolectric through its overlay
 * window. setUp grants overlay permission and pauses the choreographer. open() then creates the
 * service, lets five frames pass and takes the newest window from the window manager as root, from
 * which the WebView and every control are found. Tests act through clicks, editor actions and
 * hand-built touch events. They check the WebView's last loaded URL, the window's layout params
 * and the values kept in default SharedPreferences (lastpage, i_x, i_width, i_height). Tests that
 * seed a preference commit it before open(), so the service sees it from creation.
 */
package com.cyrabex.gametools.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.FavoriteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationUIInternetTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Controller of the service created by open(); root and web below belong to its window and
     * stay null until open() runs.
     */
    private ServiceController<NotificationUIInternet> browser;
    private View root;
    private WebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Lets Settings.canDrawOverlays report true for every test in this class.
        ShadowSettings.setCanDrawOverlays(true);
        // frames come only as the test moves the clock on: the save button's progress arc spins forever
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Views currently added to the shadow window manager, oldest first; a removed view drops out,
     * which the quit test relies on.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Starts the browser and lets its window lay out, as the device does after addView. */
    private void open() {
        // Only create() runs; no start command is delivered to the service.
        browser = Robolectric.buildService(NotificationUIInternet.class).create();
        // Five frames move the clock 100 ms, so layout work posted during creation runs before the
        // window is read.
        frames(5);
        // Takes the most recently added window; if the service added none, get(-1) throws
        // IndexOutOfBoundsException.
        root = windows().get(windows().size() - 1);
        web = root.findViewById(R.id.webview);
    }

    /** Lets the given number of frames pass (the choreographer is paused: frames come with the clock). */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each step moves the main looper's clock by 20 ms and runs what falls due, so a count
            // of 5 covers 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private WindowManager.LayoutParams params() {
        // Reads the params currently set on root, so each call sees the latest values the service
        // applied.
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private static void touch(View view, int action, float x) {
        // A fixed y of 10 serves the handles where only the horizontal position matters.
        touch(view, action, x, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event goes straight to
        // the view's dispatchTouchEvent, skipping the window's input path.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool, so a handler must not keep a reference to it
        // after dispatch.
        event.recycle();
    }

    @Test
    public void opensWithTheSavedLastPage() {
        prefs.edit().putString("lastpage", "http://example.com/last").commit();
        open();
        // Exactly one window shows that creating the service adds only the browser window.
        assertEquals(1, windows().size());
        assertEquals("http://example.com/last", shadowOf(web).getLastLoadedUrl());
        // The list part is visible, so the browser opens expanded rather than as the bubble.
        assertEquals(View.VISIBLE, root.findViewById(R.id.noti_list_layout).getVisibility());
    }

    @Test
    public void anAddressWithoutSchemeLoadsOverHttpAndIsSaved() {
        open();
        EditText address = root.findViewById(R.id.et_address);
        address.setText("example.com/typed");
        address.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("http://example.com/typed", shadowOf(web).getLastLoadedUrl());
        // the page finishes loading, as the device's WebView reports it
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/typed");
        // lastpage holds the URL with the added scheme, checked after the finish callback rather
        // than right after the load call.
        assertEquals("http://example.com/typed", prefs.getString("lastpage", ""));

        address.setText("https://example.com/secure");
        address.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("https://example.com/secure", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFavouriteSavedInFavoriteActivityShowsInTheDropDown() {
        ActivityController<FavoriteActivity> editor = Robolectric.buildActivity(FavoriteActivity.class).setup();
        FavoriteActivity favorites = editor.get();
        // Lets the activity's initial posted work run before its fields are filled.
        frames(5);
        ((EditText) favorites.findViewById(R.id.field_Title1)).setText("위키");
        ((EditText) favorites.findViewById(R.id.field_body1)).setText("http://wiki.example/");
        favorites.findViewById(R.id.fab_submit_post).performClick();
        // Moves the clock 2 s (100 × 20 ms), so the work posted by the submit click can complete
        // and finish the activity.
        frames(100);
        assertTrue(favorites.isFinishing());
        // The editor is fully torn down before the browser starts, so the favourite can reach the
        // drop-down only through what was stored.
        editor.pause().stop().destroy();

        open();
        Spinner favorite = root.findViewById(R.id.favorite);
        // Index 0 is the fixed home-page entry; saved favourites start at index 1.
        assertEquals("홈페이지", favorite.getAdapter().getItem(0));
        assertEquals("위키", favorite.getAdapter().getItem(1));
        favorite.setSelection(1);
        // A Spinner delivers its selection callback after layout, so frames must pass before the
        // load is checked.
        frames(5);
        assertEquals("http://wiki.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void collapsesToTheBubbleAndExpandsAgain() {
        open();
        View list = root.findViewById(R.id.noti_list_layout);
        View bubble = root.findViewById(R.id.noti_title_layout);
        // Closing collapses the window to the bubble. The list hides, the window wraps its content
        // and it becomes not focusable, so key input goes to whatever is behind it.
        root.findViewById(R.id.bt_close).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params().width);
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // A down and an up at the same x with no move between them count as a tap on the bubble
        // and expand it.
        touch(bubble, MotionEvent.ACTION_DOWN, 10);
        touch(bubble, MotionEvent.ACTION_UP, 10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, bubble.getVisibility());
        // The expanded width is 320 dp in pixels, e.g. 960 px at density 3; the delta of 1 allows
        // for rounding.
        assertEquals(app.getResources().getDisplayMetrics().density * 320, params().width, 1);
        // The window is focusable again, so the address field can take keyboard input.
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void theMoveBarSnapsToTheNearerEdgeAndSavesWhereTheWindowIs() {
        // A stored width of 200 px makes the snapped positions below predictable.
        prefs.edit().putInt("i_width", 200).commit();
        open();
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        View move = root.findViewById(R.id.view_move);
        touch(move, MotionEvent.ACTION_DOWN, 10);
        // Dropped near the right edge, past the middle, the window snaps right: x = screen − 200,
        // e.g. 880 on a 1080 px screen, and that x is saved as i_x.
        touch(move, MotionEvent.ACTION_MOVE, screen - 150);
        touch(move, MotionEvent.ACTION_UP, screen - 150);
        assertEquals(screen - 200, params().x);
        assertEquals(screen - 200, prefs.getInt("i_x", -1));

        touch(move, MotionEvent.ACTION_DOWN, 10);
        // Dragged past the left edge, the window snaps to x = 0, and 0 is saved as i_x.
        touch(move, MotionEvent.ACTION_MOVE, -100);
        touch(move, MotionEvent.ACTION_UP, -100);
        assertEquals(0, params().x);
        assertEquals(0, prefs.getInt("i_x", -1));

        // collapsed after a move to the right, the bubble keeps to the right edge
        touch(move, MotionEvent.ACTION_DOWN, 10);
        touch(move, MotionEvent.ACTION_MOVE, screen - 150);
        touch(move, MotionEvent.ACTION_UP, screen - 150);
        root.findViewById(R.id.bt_close).performClick();
        // Collapsing after a right snap sets x to the full screen width rather than to screen −
        // 200.
        assertEquals(screen, params().x);
    }

    @Test
    public void aResizeEndingTallerThanTheScreenClampsTheWebAreaAndLeavesTheWebViewFillingIt() {
        open();
        View area = root.findViewById(R.id.webview_layout);
        // The highest web area allowed is the screen height less 85 dp, e.g. 1920 − 255 = 1665
        // when dpToPixel(85) gives 255.
        int cap = app.getResources().getDisplayMetrics().heightPixels - ((ProcessApplication) app).dpToPixel(85);
        // each handle narrows the window by 20px while dragging it far down
        for (int[] handle : new int[][] {{R.id.bt_resize_left, 20}, {R.id.bt_resize_right, -20}}) {
            View resize = root.findViewById(handle[0]);
            touch(resize, MotionEvent.ACTION_DOWN, 100, 10);
            touch(resize, MotionEvent.ACTION_MOVE, 100 + handle[1], 1000);
            // Frames between the move and the up let the resized layout settle before the release
            // is handled.
            frames(5);
            touch(resize, MotionEvent.ACTION_UP, 100 + handle[1], 1000);
            frames(5);
            // Dragging 990 px down from y 10 would pass the cap, so both the area and the saved
            // i_height stop at it.
            assertEquals(cap, area.getHeight());
            assertEquals(cap, prefs.getInt("i_height", -1));
            // The WebView keeps MATCH_PARENT, so it follows the clamped area instead of taking a
            // fixed height.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        }
    }

    @Test
    public void quitStopsTheServiceAndRemovesTheWindow() {
        open();
        root.findViewById(R.id.bt_off).performClick();
        // The quit button destroys the WebView and calls stopSelf.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(browser.get()).isStoppedBySelf());
        // Under Robolectric, stopSelf only records the stop, so the controller runs onDestroy
        // before the window check.
        browser.destroy();
        assertTrue(windows().isEmpty());
    }
}
