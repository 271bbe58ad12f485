/*
 * Covers app start-up: the database and notification channels set up by the application object,
 * the splash screen's settings fetch and its hand-off to the main hub, the hub's config load and
 * how it routes results to the bus, and where the general notification leads. setUp starts the
 * test server and clears the database before each test. The preferences it keeps are the ones the
 * splash writes fetched settings into. splashUntilNext builds the splash, polls until it starts
 * another screen and checks that the splash finished itself, so every splash test also proves the
 * splash does not stay open behind the hub.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainEvent;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.interfaces.GetProperties;
import com.cyrabex.gametools.utils.NotificationManager;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Hosts.startServer();
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent splashUntilNext() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The assignment inside the lambda stores the intent for use after the wait. A one-element
        // array is used because a lambda can capture only effectively final locals.
        Hosts.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue(splash.isFinishing());
        return next[0];
    }

    @Test
    public void theApplicationOpensTheDatabaseAndMakesChannels() {
        assertTrue(app instanceof ProcessApplication);
        assertNotNull(DatabaseManager.getInstance().openDatabase());
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The application must have created four notification channels by the time a test runs.
        assertEquals(4, nm.getNotificationChannels().size());
    }

    @Test
    public void withoutACachedKeyTheSplashFetchesSettingsAndOpensTheHub() {
        Intent next = splashUntilNext();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Both values come from the served settings, so their presence proves the fetch ran.
        assertEquals("com.example.game", prefs.getString("TARGET_PACKAGE", ""));
        assertEquals("stub-admob-front", prefs.getString("ADMOB_KEY_FRONT", ""));
    }

    @Test
    public void withACachedKeyTheSplashSkipsTheFetch() {
        // With a cached front key the splash skips the fetch, so TARGET_PACKAGE is never written.
        prefs.edit().putString("ADMOB_KEY_FRONT", "cached").commit();
        Intent next = splashUntilNext();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.contains("TARGET_PACKAGE"));
    }

    @Test
    public void withoutSettingsTheSplashStillOpensTheHub() {
        // The served settings file under the stub.data directory; renaming it aside leaves the
        // server with no settings to return.
        File settings = new File(System.getProperty("stub.data"), "tools.example/talktalk.json");
        File aside = new File(settings.getPath() + ".aside");
        assertTrue(settings.renameTo(aside));
        try {
            assertEquals(MainActivity.class.getName(), splashUntilNext().getComponent().getClassName());
        } finally {
            // Restored in finally so that later runs still find the settings even if the hub check
            // fails.
            assertTrue(aside.renameTo(settings));
        }
        // offline: the settings host can't be reached
        ((OkHttpClient) GetProperties.retrofit.callFactory()).connectionPool().evictAll();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            assertEquals(MainActivity.class.getName(), splashUntilNext().getComponent().getClassName());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // Neither failed fetch cached a key.
        assertFalse(prefs.contains("ADMOB_KEY_FRONT"));
        // notNullString turns null into an empty string. The activity is only built, not set up,
        // because only this helper is called.
        assertEquals("", Robolectric.buildActivity(StartActivity.class).get().notNullString(null));
    }

    @Test
    public void theHubLoadsTheConfigAndHandsResultsToTheBus() {
        // Cleared so the wait below can pass only after the hub has loaded the config again.
        ProcessApplication.APP_NAME = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hub loads asynchronously, so the title and the eight tab titles are polled for
        // instead of read at once.
        Hosts.waitFor(() -> "TALKTALK".equals(ProcessApplication.APP_NAME));
        Hosts.waitFor(() -> "톡톡".contentEquals(((TextView) main.findViewById(R.id.title)).getText()));
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("메시지", "게임도구", "자유게시판", "공개채팅", "추천", "유머", "내 유료앱", "연락처"), titles);

        List<MainEvent> events = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(MainEvent event) {
                events.add(event);
            }
        };
        MainThreadBusProvider.getInstance().register(subscriber);
        try {
            // Worked mapping: 4444 with RESULT_OK and groupid 7 posts a type-1 event carrying 7,
            // 4447 cancelled posts a type-2 event, and 4445 cancelled posts nothing, giving two
            // events.
            main.onActivityResult(4444, Activity.RESULT_OK, new Intent().putExtra("groupid", 7));
            main.onActivityResult(4447, Activity.RESULT_CANCELED, null);
            main.onActivityResult(4445, Activity.RESULT_CANCELED, null);
        } finally {
            // Unregistered in finally so this local subscriber does not stay on the singleton bus
            // after the test.
            MainThreadBusProvider.getInstance().unregister(subscriber);
        }
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getType());
        assertEquals(7, events.get(0).getGroupId());
        assertEquals(2, events.get(1).getType());
    }

    @Test
    public void theGeneralNotificationOpensTheHub() {
        // Posts notification 77 on the MESSAGE channel; the intent saved behind its content
        // PendingIntent is then read back.
        NotificationManager.sendNotification(app, 77, NotificationManager.Channel.MESSAGE, "제목", "내용");
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(77);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The notificationId extra carries 9999, not the id 77 the notification was posted with.
        assertEquals(9999, open.getIntExtra("notificationId", 0));
    }
}
