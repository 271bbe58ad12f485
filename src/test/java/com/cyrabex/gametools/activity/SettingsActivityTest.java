/*
 * Drives the settings screen under Robolectric and checks what each control does to the default
 * shared preferences, the message database, the notification bus and the started activities or
 * services. setUp gives every test an empty database and registers ear on the main-thread bus, so
 * the NotificationEvent posts a control makes are collected in heard. tearDown unregisters ear so
 * the process-wide bus keeps no stale subscriber between tests. Screens are opened through open,
 * which must grant notification access before the activity is built, because the screen reads that
 * access during setup to decide whether the size bar and floating switch are enabled. Dialog steps
 * go through dialog and press, which act on the latest shown AlertDialog and drain the main
 * looper.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.notiservice.NotificationUI;
import com.cyrabex.gametools.utils.FileUtil;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** M7: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Filled in posting order, so tests read the last element as the most recent event.
     */
    private final List<NotificationEvent> heard = new ArrayList<>();
    private final Object ear = new Object() {
        @Subscribe
        public void on(NotificationEvent event) {
            heard.add(event);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from an empty database, so the delete-all test counts only what it
        // inserted itself.
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Registered before any screen is built, so posts made during screen setup would be caught
        // too; the empty-list check in the no-access test depends on this.
        MainThreadBusProvider.getInstance().register(ear);
    }

    @After
    public void tearDown() {
        // The bus is a singleton, so leaving ear registered would let later tests fill a list
        // belonging to a finished test instance.
        MainThreadBusProvider.getInstance().unregister(ear);
    }

    /** The screen, with notification access granted or not (the host's part). */
    private ActivityController<SettingsActivity> open(boolean access) {
        // Writes the secure setting that lists enabled listener components as package/class. When
        // access is false nothing is written and access stays off.
        if (access) {
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    app.getPackageName() + "/com.cyrabex.gametools.notiservice.NotificationService");
        }
        // setup() runs create, start and resume and makes the view visible, so the screen has
        // already read the access setting when it is returned.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /**
     * Depth-first search that checks the root itself before its children and returns the first
     * view of the given type. It returns null when there is none, as before the tap target is
     * shown.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private AlertDialog dialog() {
        // The cast holds only for dialogs built with the AppCompat AlertDialog; the latest dialog
        // is the one opened by the last click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        // Clicking runs the button's listener; idling the main looper then lets any work the
        // listener posted finish before the test asserts.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest started screen first. */
    private String next(Activity a) {
        // Each call takes one entry from the shadow's queue of started intents, so two calls in a
        // row return two screens in the order they were started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private TextView label(Activity a, int row) {
        // Rows are included layouts that share child ids, so the row is resolved by its own id
        // first and tv_text1 is looked up inside it.
        return a.findViewById(row).findViewById(R.id.tv_text1);
    }

    @Test
    public void deleteAllEmptiesTheDatabaseAndTheImageFolder() throws Exception {
        // One incoming message in group family gives one group row and one message row to delete.
        DatabaseManager.getInstance().insert("kim", "hi", "", false, "com.kakao.talk", "", "", 1000, "family", 1, "", false);
        // An empty file in the image folder; after deletion the folder itself must be gone, not
        // just emptied.
        File image = new File(FileUtil.getImageFolder(app), "1.png");
        assertTrue(image.createNewFile());
        SettingsActivity a = open(false).get();

        a.findViewById(R.id.bt_delete_all).performClick();
        // Confirms the delete-all dialog. press drains the looper, so the deletion has finished
        // before the counts are read.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DatabaseManager.getInstance().getCount());
        Cursor groups = DatabaseManager.getInstance().getGroupAllData();
        assertEquals(0, groups.getCount());
        groups.close();
        assertFalse(image.getParentFile().exists());
        // After deletion, a back press must leave RESULT_OK as the screen's result.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void theIconSizeBarSavesAndPostsTheSizeWhichTheFloatingIconTakes() {
        // Both overlay permission and a created NotificationUI service are needed for the floating
        // icon to exist in the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(NotificationUI.class).create();
        SettingsActivity a = open(true).get();
        SeekBar bar = a.findViewById(R.id.layout1).findViewById(R.id.seekBar1);
        // setProgress fires the change listener as a drag would; 60 must be saved under icon,
        // shown as 60% and posted on the bus.
        bar.setProgress(60);
        assertEquals(60, prefs.getInt("icon", 0));
        assertEquals("60%", ((TextView) a.findViewById(R.id.layout1).findViewById(R.id.tv_text2)).getText().toString());
        NotificationEvent event = heard.get(heard.size() - 1);
        assertEquals(13, event.getEvent());
        assertEquals(60, event.getIconSize());
        // Draining the looper lets the response to the posted event run before the icon's size is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first view held by the shadow window manager is taken as the floating icon.
        View icon = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        float density = app.getResources().getDisplayMetrics().density;
        // The size is in dp, so the pixel width scales with density: 60 at density 1.0 gives 60
        // px, and at 2.0 it would give 120 px.
        assertEquals((int) (60 * density), icon.findViewById(R.id.iv_round_icon).getLayoutParams().width);
    }

    @Test
    public void withoutNotificationAccessTheSizeBarAndFloatingSwitchAreOff() {
        SettingsActivity a = open(false).get();
        SeekBar bar = a.findViewById(R.id.layout1).findViewById(R.id.seekBar1);
        assertFalse(bar.isEnabled());
        assertFalse(a.findViewById(R.id.layout3).findViewById(R.id.toggle_auto_onoff).isEnabled());
        // A programmatic change on the disabled bar must still leave the icon key absent and post
        // no event.
        bar.setProgress(60);
        assertFalse(prefs.contains("icon"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theFloatingSwitchStartsTheIconWithOverlayPermissionAndAsksForItWithout() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<SettingsActivity> controller = open(true);
        SettingsActivity a = controller.get();
        View toggle = a.findViewById(R.id.layout3).findViewById(R.id.toggle_auto_onoff);
        // The first click turns floating on: true is saved and NotificationUI is started. The
        // second click saves false and stops the service.
        toggle.performClick();
        assertTrue(prefs.getBoolean("floating", false));
        assertEquals(NotificationUI.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        toggle.performClick();
        assertFalse(prefs.getBoolean("floating", true));
        assertEquals(NotificationUI.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

        // Without overlay permission, a click must open the system overlay-permission page for
        // this package and start no service.
        ShadowSettings.setCanDrawOverlays(false);
        toggle.performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertNull(shadowOf(a).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // After pausing and resuming with permission now granted, NotificationUI must be started.
        // The started-activity queue yields the two tutorial screens first.
        controller.pause().resume();
        assertEquals(Tutorial1Activity.class.getName(), next(a));
        assertEquals(Tutorial2Activity.class.getName(), next(a));
        assertEquals(NotificationUI.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // the floating list's settings button reaches the open screen: the switch is pointed out
        assertNull(find(a.getWindow().getDecorView(), TapTargetView.class));
        // newIntent delivers an intent to the screen that is already open; the ServiceHide extra
        // must make it show a TapTargetView that was absent before.
        controller.newIntent(new Intent(app, SettingsActivity.class).putExtra("ServiceHide", true));
        assertNotNull(find(a.getWindow().getDecorView(), TapTargetView.class));
    }

    @Test
    public void theLanguageSwitchShowsTheTextsInEnglish() {
        SettingsActivity a = open(false).get();
        // The switch is clicked before the spinner choice is made, and spinner index 1 must then
        // be saved under language.
        a.findViewById(R.id.layout11).findViewById(R.id.toggle_auto_onoff).performClick();
        ((Spinner) a.findViewById(R.id.layout11).findViewById(R.id.spinner)).setSelection(1);
        // AdapterView delivers a selection through a posted callback, so 100 ms of looper time
        // runs before the preference is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, prefs.getInt("language", 0));

        // Opening another row's dialog shows whether the language was applied: its first list item
        // must be in English.
        a.findViewById(R.id.layout6).performClick();
        assertEquals("Sender's photo", dialog().getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void theColourPickerSavesTheColourAndRestylesTheScreen() {
        SettingsActivity a = open(false).get();
        a.findViewById(R.id.layout10).performClick();
        // The colour dialog is a grid of swatch views, and each swatch's ColorDrawable background
        // carries its colour.
        GridLayout grid = find(dialog().getWindow().getDecorView(), GridLayout.class);
        View dark = null;
        // Scans every swatch; if none matches, dark stays null and the click below throws, failing
        // the test.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) grid.getChildAt(i).getBackground()).getColor() == Color.parseColor("#212121")) {
                dark = grid.getChildAt(i);
            }
        }
        // A dark swatch must also switch the row labels to white text, and event 10 must be
        // posted.
        dark.performClick();
        assertEquals(Color.parseColor("#212121"), prefs.getInt("color", 0));
        assertFalse(prefs.getBoolean("transparent", true));
        assertEquals(10, heard.get(heard.size() - 1).getEvent());
        assertEquals(Color.parseColor("#212121"), ((ColorDrawable) a.findViewById(R.id.theme_layout).getBackground()).getColor());
        assertEquals(Color.WHITE, label(a, R.id.layout10).getCurrentTextColor());

        // the transparent choice keeps the colour; reset restores the default look
        a.findViewById(R.id.layout10).performClick();
        grid = find(dialog().getWindow().getDecorView(), GridLayout.class);
        // The last swatch in the grid is the transparent choice, which sets transparent without
        // changing the saved colour.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        assertTrue(prefs.getBoolean("transparent", false));
        a.findViewById(R.id.layout10).performClick();
        // The negative button resets to #ebebeb with transparent off and black label text.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.parseColor("#ebebeb"), prefs.getInt("color", 0));
        assertFalse(prefs.getBoolean("transparent", true));
        assertEquals(Color.BLACK, label(a, R.id.layout10).getCurrentTextColor());
    }

    @Test
    public void helpOpensTheTutorials() {
        SettingsActivity a = open(false).get();
        // Help must start both tutorial screens, in order.
        a.findViewById(R.id.bt_help).performClick();
        assertEquals(Tutorial1Activity.class.getName(), next(a));
        assertEquals(Tutorial2Activity.class.getName(), next(a));
    }
}
