/*
 * Checks that the app-choice grid lists launchable apps and that tapping a cell toggles its check
 * and rewrites the saved selection. install is public static, so other tests can register fake
 * apps the same way. This test installs three, waits for the grid to fill, then taps cells and
 * reads both the check views and the shared preferences.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    /** A launchable app with its icon, as the device's launcher would list it. */
    public static void install(Application app, String pkg, CharSequence label) {
        // Each piece is needed for the app to look launchable: a package with a label, an icon,
        // and a main activity that answers ACTION_MAIN with CATEGORY_LAUNCHER.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Finds a cell by its tv_grid text; contentEquals compares the characters whatever
     * CharSequence type the label became.
     */
    private View cell(GridView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (label.contentEquals(((TextView) cell.findViewById(R.id.tv_grid)).getText())) {
                return cell;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void aTapChecksOrUnchecksAnAppInSelectedApp() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.kakao.talk", "KakaoTalk");
        install(app, "com.example.chat", "Chat");
        install(app, "com.example.styled", new SpannableString("Styled")); // a label with spans
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // Waits because the cells may not exist right after setup; three is the number installed.
        Hosts.waitFor(() -> grid.getChildCount() >= 3);
        // A spanned label must still match as plain "Styled" and start unchecked.
        assertEquals(View.GONE, cell(grid, "Styled").findViewById(R.id.check).getVisibility());
        // The default list checks the installed messenger only.
        assertEquals(View.VISIBLE, cell(grid, "KakaoTalk").findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, cell(grid, "Chat").findViewById(R.id.check).getVisibility());

        cell(grid, "Chat").performClick();
        assertEquals(View.VISIBLE, cell(grid, "Chat").findViewById(R.id.check).getVisibility());
        // The saved selection is a JSON array string; here the newly checked package comes before
        // the one checked by default.
        assertEquals("[\"com.example.chat\",\"com.kakao.talk\"]", prefs.getString("selectedApp", ""));
        assertTrue(prefs.getBoolean("isStoredPackageNameChanged", false));

        // Unchecking the default removes it from the saved array, leaving only the package tapped
        // earlier.
        cell(grid, "KakaoTalk").performClick();
        assertEquals(View.GONE, cell(grid, "KakaoTalk").findViewById(R.id.check).getVisibility());
        assertEquals("[\"com.example.chat\"]", prefs.getString("selectedApp", ""));
    }
}
