/*
 * Tests the two screen-guard overlay services under Robolectric. The portrait service must show a
 * window whose battery label follows ACTION_BATTERY_CHANGED broadcasts. On a long press it must
 * stop itself, start GameUtilService and leave no window once destroyed. The landscape service,
 * without overlay permission, must add no window, and after destroy it must leave no registered
 * receiver of its own or its nested classes.
 */
package com.cyrabex.gametools.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrabex.gametools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenGuardServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Sends a sticky broadcast carrying only the level extra, then idles the main looper so
     * registered receivers get it.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheBatteryAndALongPressUnlocksToTheTools() {
        ShadowSettings.setCanDrawOverlays(true);
        // Sent before the service exists; because it is sticky, it is still handed over when the
        // service registers, so the label shows 57% at once.
        battery(57);
        ServiceController<ScreenGuardService> guard = Robolectric.buildService(ScreenGuardService.class).create();
        ShadowLooper.idleMainLooper();
        // The first window is the guard's, since no other window is open in this test.
        View window = windows().get(0);
        TextView level = window.findViewById(R.id.tvBattery);
        assertEquals("57%", level.getText().toString());
        battery(56);
        assertEquals("56%", level.getText().toString());

        // A long press, not a tap, is what unlocks the guard.
        window.findViewById(R.id.screen_gaurd).performLongClick();
        assertTrue(shadowOf(guard.get()).isStoppedBySelf());
        // getNextStartedService returns the oldest start still queued; if there is none, it
        // returns null and this line fails with a NullPointerException.
        assertEquals(GameUtilService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        guard.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theLandscapeGuardStopsCleanlyWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<ScreenGuardServiceLand> guard = Robolectric.buildService(ScreenGuardServiceLand.class).create();
        assertTrue(windows().isEmpty());
        guard.destroy();
        // Matching by name prefix also catches the service's inner and anonymous receiver classes,
        // whose names begin with the outer class name and a dollar sign.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver().getClass().getName().startsWith(ScreenGuardServiceLand.class.getName()));
        }
    }
}
