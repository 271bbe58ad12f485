/*
 * Tests the game tools tab of MainActivity: its switch, which starts or stops GetProcessService
 * and saves the choice under "serviceOn", the detours through the usage access and overlay
 * settings screens, and the tab's other buttons. openTab keeps the ActivityController, so a test
 * can destroy and rebuild the hub and tearDown can close it. Usage access is set through the
 * AppOpsManager shadow and overlay permission through ShadowSettings, both before the action they
 * affect. answer() takes the next activity started for a result, checks its action and delivers
 * RESULT_CANCELED as a device does after back, returning the request code.
 */
package com.cyrabex.gametools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.activity.VideoActivity;
import com.cyrabex.gametools.services.GameUtilService;
import com.cyrabex.gametools.services.GetProcessService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsFragmentTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so the hub's lifecycle can be driven to its end; null when a test never opened the tab.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GameUtilsFragment tab;
    private SwitchCompat toggle;

    @Before
    public void setUp() {
        Hosts.startServer();
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken down in lifecycle order, pause then stop then destroy.
            controller.pause().stop().destroy();
        }
    }

    /** The hub from the app's start, on its game tools tab. */
    private void openTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewPager pager = main.findViewById(R.id.container);
        // The pager's adapter arrives after setup and must hold pages before titles can be read.
        Hosts.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("게임도구".contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
            }
        }
        // Idling the looper lets the pager attach the selected tab's fragment before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GameUtilsFragment) {
                tab = (GameUtilsFragment) f;
            }
        }
        assertNotNull(tab);
        toggle = tab.getView().findViewById(R.id.toggle_onoff);
    }

    private void usageAccess(boolean granted) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this app's own uid and package; MODE_IGNORED is what counts as
        // refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private String nextService() {
        // Returns null once no further started service is queued.
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theSwitchStartsTheWatcherAndSavesIt() {
        usageAccess(true);
        openTab();
        // The switch is forced off and earlier starts are cleared, so the next check sees only
        // what turning it on started.
        toggle.setChecked(false);
        shadowOf(app).clearStartedServices();

        toggle.setChecked(true);
        assertEquals(GetProcessService.class.getName(), nextService());
        assertTrue(prefs.getBoolean("serviceOn", false));

        toggle.setChecked(false);
        assertFalse(prefs.getBoolean("serviceOn", true));
        // Turning the switch off stops the same watcher service it started.
        assertEquals(GetProcessService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the screen opened again, usage access still granted: the switch shows the watcher off
        controller.pause().stop().destroy();
        openTab();
        assertFalse(toggle.isChecked());
    }

    /** The settings screen the tab opened answers (the user pressed back), as a device delivers it. */
    private int answer(String action) {
        // The settings screen is expected to have been started for a result with this action.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.requestCode;
    }

    @Test
    public void withoutUsageAccessTheSwitchAsksForItAndTheHubFinishesTheJob() {
        usageAccess(false);
        ShadowSettings.setCanDrawOverlays(true);
        openTab();

        toggle.setChecked(true);
        // While usage access is missing, turning the switch on writes no choice yet.
        assertFalse(prefs.contains("serviceOn"));
        // The usage access screen is started for a result with this request code.
        assertEquals(2005, answer(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertFalse(toggle.isChecked()); // refused: the switch goes back off

        toggle.setChecked(true);
        // Access is granted before the settings screen answers, so the result handler finds it and
        // starts the watcher.
        usageAccess(true);
        shadowOf(app).clearStartedServices();
        answer(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertEquals(GetProcessService.class.getName(), nextService());
        assertTrue(prefs.getBoolean("serviceOn", false));
        assertTrue(toggle.isChecked());
    }

    @Test
    public void withoutOverlayTheHubGoesOnOnceItIsGranted() {
        usageAccess(false);
        ShadowSettings.setCanDrawOverlays(false);
        openTab();

        toggle.setChecked(true);
        // Overlay permission is granted before its screen answers, so the flow moves on to ask for
        // usage access next.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(4406, answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertEquals(2005, answer(Settings.ACTION_USAGE_ACCESS_SETTINGS));

        // "start game tools now": asked, then started once granted
        ShadowSettings.setCanDrawOverlays(false);
        tab.getView().findViewById(R.id.bt_2).performClick();
        // Earlier starts are cleared after the click, so the check below sees only what the answer
        // started.
        shadowOf(app).clearStartedServices();
        assertEquals(4405, answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        // Overlay is still refused when this screen answers, so nothing starts.
        assertEquals(null, nextService());
        tab.getView().findViewById(R.id.bt_2).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals(GameUtilService.class.getName(), nextService());
    }

    @Test
    public void theOtherToolsOfTheTab() {
        // Storage permissions are granted up front; the video button is expected to open
        // VideoActivity straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTab();

        EditText address = tab.getView().findViewById(R.id.et_address);
        assertEquals("http://www.naver.com", address.getText().toString());
        address.setText("http://m.daum.net");
        tab.getView().findViewById(R.id.bt_save_homepage).performClick();
        // The saved address is stored under the "homepage" key, and a toast confirms it.
        assertEquals("http://m.daum.net", prefs.getString("homepage", ""));
        assertNotNull(ShadowToast.getLatestToast());

        tab.getView().findViewById(R.id.sound_onoff).performClick();
        // The read default is true, so this proves the sound button stored false under the audio
        // recording key.
        assertFalse(prefs.getBoolean(app.getString(R.string.audiorec_key), true));

        tab.getView().findViewById(R.id.bt_4).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
