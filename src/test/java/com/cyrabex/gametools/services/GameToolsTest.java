/*
 * Exercises the game tools services under Robolectric: the watchers that notice the target game,
 * the floating icon and its menu, the drag-to-trash exit, the restart after boot, and the screen
 * record and capture flows through their consent screens. setUp stores com.example.game as
 * TARGET_PACKAGE in preferences, clears the static ProcessApplication.TARGET_PACKAGE, marks the
 * icon as shown and grants overlay permission, so each test begins from the same shared state. The
 * Recorder shadow replaces MediaRecorder's prepare so that a recording leaves a non-empty file.
 * The helpers read the started-service queue, the views added through the WindowManager, and the
 * text of the custom toast.
 */
package com.cyrabex.gametools.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.CapturePermissionActivity;
import com.cyrabex.gametools.activity.DummyActivity;
import com.cyrabex.gametools.activity.EditVideoActivity;
import com.cyrabex.gametools.activity.RecordPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The Config entry applies Recorder to every test here, so any MediaRecorder the services create
 * uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameToolsTest.Recorder.class)
public class GameToolsTest {

    /** The device's recorder: prepare opens the output file and the encoder writes into it. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // super.prepare runs first so the shadow's own prepare behaviour still applies. Four
            // bytes are then written to the output path, so the saved recording exists with a
            // length above zero. A write failure is rethrown as IllegalStateException, which fails
            // the test at prepare.
            super.prepare();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 24});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }


    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("TARGET_PACKAGE", "com.example.game").commit();
        // Cleared because it is static and could otherwise carry over from an earlier test.
        // isIconShow is static too, and a later test asserts that it becomes false.
        ProcessApplication.TARGET_PACKAGE = "";
        GetProcessService.isIconShow = true;
        // Overlay permission lets the services add the windows that window() looks up.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Takes the started services off the list until one of the class comes. */
    private Intent started(Class<?> service) {
        Intent next;
        // Every intent it passes is consumed, including those of other classes, so a second call
        // only sees later starts; it returns null once the queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns the first view added through the WindowManager that contains the id, or null. A null
     * result therefore shows that the window was removed or never added.
     */
    private View window(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Reads tv_toast from the latest toast's custom view; this fails if that toast has no such
     * view.
     */
    private static String customToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void theWatchersStartTheToolsForTheTargetGame() {
        // The usage stats show com.example.game used within the last five seconds, which is what
        // should lead GetProcessService to start GameUtilService.
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.game").setFirstTimeStamp(now - 5000).setLastTimeStamp(now)
                .setLastTimeUsed(now).build());
        // GameUtilService is started later rather than during startCommand, so the test polls with
        // Hosts.waitFor. The finally block destroys the watcher even when the wait fails.
        ServiceController<GetProcessService> watcher = Robolectric.buildService(GetProcessService.class).create().startCommand(0, 1);
        try {
            Hosts.waitFor(() -> started(GameUtilService.class) != null);
        } finally {
            watcher.destroy();
        }

        // The accessibility path: a window change into the target package starts the menu, and a
        // change to a launcher package stops it.
        AccessibilityService accessibility = Robolectric.setupService(AccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        accessibility.onAccessibilityEvent(event);
        assertNotNull(started(GameUtilServiceMenu.class));
        event.setPackageName("com.sec.android.app.launcher");
        accessibility.onAccessibilityEvent(event);
        assertEquals(GameUtilServiceMenu.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theIconOpensTheMenuAndTheMenuItsTools() {
        ServiceController<GameUtilService> icon = Robolectric.buildService(GameUtilService.class).create().startCommand(0, 1);
        // A sticky battery broadcast with level 57; once the main looper is idled, the icon's
        // battery text reads 57%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", ((TextView) window(R.id.tvBattery).findViewById(R.id.tvBattery)).getText().toString());

        // Tapping the title stops the icon, clears isIconShow and starts the menu, and the menu is
        // then built from that same intent.
        window(R.id.tvBattery).findViewById(R.id.noti_title_layout).performClick();
        assertTrue(shadowOf(icon.get()).isStoppedBySelf());
        assertFalse(GetProcessService.isIconShow);
        Intent open = started(GameUtilServiceMenu.class);
        icon.destroy();

        ServiceController<GameUtilServiceMenu> menu = Robolectric.buildService(GameUtilServiceMenu.class, open).create().startCommand(0, 1);
        // Clean shows a custom toast with a number of MB. The toast appears later, hence waitFor;
        // the menu then stops itself and starts the icon again.
        window(R.id.bt_clean).findViewById(R.id.bt_clean).performClick();
        Hosts.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(customToast(), customToast().matches("메모리가 정리되었습니다.\\d+MB의 메모리가 사용가능합니다."));
        assertTrue(shadowOf(menu.get()).isStoppedBySelf());
        assertNotNull(started(GameUtilService.class));
        menu.destroy();

        // Each menu item is paired with the service its tap must start. A fresh menu is built for
        // each item because a tap removes the menu window, as the null window check confirms.
        int[] items = {R.id.bt_internet, R.id.screen_guard};
        Class<?>[] tools = {NotificationUIInternet.class, ScreenGuardService.class};
        for (int i = 0; i < items.length; i++) {
            menu = Robolectric.buildService(GameUtilServiceMenu.class).create().startCommand(0, 1);
            window(items[i]).findViewById(items[i]).performClick();
            assertNotNull(started(tools[i]));
            assertEquals(null, window(items[i]));
            menu.destroy();
        }
    }

    @Test
    public void droppingTheIconOnTheTrashEndsTheTools() {
        ServiceController<GameUtilService> icon = Robolectric.buildService(GameUtilService.class).create().startCommand(0, 1);
        View floating = window(R.id.tvBattery);
        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screen);
        // The drop point is the horizontal centre, 64 dp above the bottom edge; for example, width
        // 320 and density 2 give x 160 and y equal to the height minus 128.
        float trashX = screen.widthPixels / 2f;
        float trashY = screen.heightPixels - 64 * screen.density;
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up are dispatched straight to the icon's root view; the middle move
        // makes a drag path before the final point over the trash.
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, trashX / 2, trashY / 2, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, trashX, trashY, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, trashX, trashY, 0));

        // The drop removes the icon window, shows the exit toast, stops the icon itself and also
        // stops the menu service.
        assertEquals(null, window(R.id.tvBattery));
        assertEquals("게임유틸 서비스를 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(icon.get()).isStoppedBySelf());
        assertEquals(GameUtilServiceMenu.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        icon.destroy();
    }

    @Test
    public void afterBootTheReceiverRestartsTheWatcher() {
        // Without serviceOn, the boot receiver starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, started(GetProcessService.class));

        // With serviceOn set and the smartManager package installed, boot starts GetProcessService
        // and DummyActivity. idleFor three seconds lets delayed work on the main looper run.
        prefs.edit().putBoolean("serviceOn", true).commit();
        PackageInfo smartManager = new PackageInfo();
        smartManager.packageName = "com.samsung.android.sm";
        shadowOf(app.getPackageManager()).installPackage(smartManager);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(started(GetProcessService.class));
        Intent dummy = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        // DummyActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(DummyActivity.class, dummy).setup().get().isFinishing());
    }

    /** The tools menu, its item tapped, and the consent screen it opens answered as the system would. */
    private void consent(int item, int resultCode) {
        window(item).findViewById(item).performClick();
        Intent permission = shadowOf(app).getNextStartedActivity();
        // screen_record opens RecordPermissionActivity, and any other item opens
        // CapturePermissionActivity.
        Class<? extends Activity> type = item == R.id.screen_record ? RecordPermissionActivity.class : CapturePermissionActivity.class;
        assertEquals(type.getName(), permission.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, permission).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        // The activity's pending request is answered with grant() data on RESULT_OK and with no
        // data otherwise; either way, the activity must then finish.
        shadowOf(screen).receiveResult(ask.intent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
        assertTrue(screen.isFinishing());
    }

    /** The system's consent: a projection token in the result, as MediaProjectionManager reads it. */
    private static Intent grant() {
        Binder token = new Binder();
        // The IMediaProjection is attached under its interface descriptor, so queryLocalInterface
        // on this binder returns the object itself, whose validity and video checks all pass.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public IBinder asBinder() {
                return token;
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public boolean canProjectVideo() {
                return true;
            }
        }, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        // The cast to IBinder selects the putExtra overload that stores a binder.
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) token);
        return data;
    }

    @Test
    public void aGrantedRecordingRunsUntilItsNotificationStopsIt() {
        ServiceController<GameUtilServiceMenu> menu = Robolectric.buildService(GameUtilServiceMenu.class).create().startCommand(0, 1);
        consent(R.id.screen_record, Activity.RESULT_OK);
        // Granted consent starts RecorderService, and the intent it was started with is used to
        // build the service next.
        Intent record = started(RecorderService.class);
        menu.destroy();

        ServiceController<RecorderService> recorder = Robolectric.buildService(RecorderService.class, record).create().startCommand(0, 1);
        // Recording runs in the foreground. Its notification's content intent is the stop command,
        // which is delivered back as a second start.
        Notification recording = shadowOf(recorder.get()).getLastForegroundNotification();
        assertNotNull(recording);
        Intent stop = shadowOf(recording.contentIntent).getSavedIntent();
        recorder.withIntent(stop).startCommand(0, 2);
        recorder.destroy();

        // Stopping leaves exactly one file under screenrecorder on external storage, named
        // recording_ followed by eight digits, an underscore, six digits and .mp4; it is non-empty
        // because Recorder wrote it at prepare.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "screenrecorder").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("recording_\\d{8}_\\d{6}\\.mp4"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 5002 opens EditVideoActivity with the saved file's absolute path in the
        // edit_video extra.
        Intent edit = shadowOf(shadowOf(nm).getNotification(5002).contentIntent).getSavedIntent();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), edit.getStringExtra("edit_video"));
    }

    @Test
    public void aRefusedCaptureGoesBackToTheIcon() {
        ServiceController<GameUtilServiceMenu> menu = Robolectric.buildService(GameUtilServiceMenu.class).create().startCommand(0, 1);
        // A refusal shows the custom toast, stops the menu and starts the icon again.
        consent(R.id.screen_capture, Activity.RESULT_CANCELED);
        assertEquals("화면 캡처 권한이 거부되었습니다.", customToast());
        assertTrue(shadowOf(menu.get()).isStoppedBySelf());
        assertNotNull(started(GameUtilService.class));
        menu.destroy();
    }
}
