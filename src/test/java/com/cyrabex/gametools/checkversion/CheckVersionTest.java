/*
 * Tests the network-backed helpers in this package against the test server. AppVersionCheck
 * compares the installed version name with the served one, AutoResponse returns a chat reply for a
 * text, and ConnectionCheck picks the connection type, which decides whether AppVersionCheck calls
 * out at all. Results come back through callbacks, so each test stores them in a one-element array
 * and polls until they appear or a toast shows.
 */
package com.cyrabex.gametools.checkversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {

    private Application app;

    @Before
    public void setUp() {
        Hosts.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** The version check against the served kakaotalk.json (1.8.8), with this installed version (null: as built). */
    private String check(String installed) {
        if (installed != null) {
            // Overwrites versionName in Robolectric's package info so the check reads the given
            // value; null keeps the built version.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = installed;
        }
        String[] outcome = new String[1];
        new AppVersionCheck(app, (result, appVer, serVer) -> outcome[0] = result + " " + appVer + " " + serVer);
        // Stops on either outcome: success fills outcome, while a failure only shows a toast.
        // Toasts count up across calls within a test, so the failing case has to run last or later
        // waits would return at once.
        Hosts.waitFor(() -> outcome[0] != null || ShadowToast.shownToastCount() > 0);
        return outcome[0];
    }

    @Test
    public void theVersionCheckComparesTheInstalledVersionWithTheServedOne() {
        assertEquals("EQUAL 1.8.8 1.8.8", check(null));
        // Worked cases against 1.8.8: 1.8.7 and 1.7.10 are older and give UPDATE, 1.9.0 is newer
        // and gives HIGH, and 1.8.8b also gives UPDATE.
        assertEquals("UPDATE 1.8.7 1.8.8", check("1.8.7"));
        assertEquals("HIGH 1.9.0 1.8.8", check("1.9.0"));
        assertEquals("UPDATE 1.7.10 1.8.8", check("1.7.10"));
        assertEquals("UPDATE 1.8.8b 1.8.8", check("1.8.8b"));
        // An empty version name gets no callback and shows the failure text instead.
        assertNull(check(""));
        TextView failure = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast);
        assertEquals(app.getString(R.string.version_check_fail), failure.getText().toString());
    }

    @Test
    public void aTextGetsItsChatReply() {
        String[] reply = new String[1];
        new AutoResponse(app, "오늘 뭐해", result -> reply[0] = result);
        Hosts.waitFor(() -> reply[0] != null);
        assertEquals("오늘 뭐해? 저도 궁금해요!", reply[0]);
    }

    @Test
    public void offlineTheCallsOnlyShowAToast() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a mobile network by default; adding a connected Wi-Fi entry makes
        // the check report Wi-Fi.
        assertEquals(ConnectionCheck.TYPE_MOBILE, ConnectionCheck.isConnectedType(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionCheck.TYPE_WIFI, ConnectionCheck.isConnectedType(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // With Wi-Fi removed and mobile disconnected, the type becomes undefined.
        assertEquals(ConnectionCheck.TYPE_UNDEFINED, ConnectionCheck.isConnectedType(app));
        String[] outcome = new String[1];
        new AppVersionCheck(app, (result, appVer, serVer) -> outcome[0] = result.name());
        // Offline, the check toasts on the main looper and never calls back.
        ShadowLooper.idleMainLooper();
        assertEquals("인터넷 연결상태 문제로 버전확인에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(outcome[0]);
    }
}
