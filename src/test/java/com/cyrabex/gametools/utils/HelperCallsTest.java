/*
 * Checks two helpers. After Hosts.startServer(), AppCategoryCheck must report the category of a
 * package through its callback. RAMBoosterUtil must report memory in MiB with a used percentage,
 * and when freeing it must kill the background package of the running process it finds.
 */
package com.cyrabex.gametools.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.cyrabex.gametools.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperCallsTest {

    @Test
    public void theCategoryOfAnAppIsReadFromItsStorePage() {
        Hosts.startServer();
        // A one-element array lets the callback lambda store the result, since captured locals
        // must be effectively final.
        String[] category = new String[1];
        new AppCategoryCheck(RuntimeEnvironment.getApplication(), "com.example.game", c -> category[0] = c);
        // The category may arrive after the constructor returns, so the test waits for the
        // callback before asserting.
        Hosts.waitFor(() -> category[0] != null);
        assertEquals("퍼즐", category[0]);
    }

    @Test
    public void theMemoryStatusAddsUpAndFreeingKillsBackgroundApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // the device's memory: 4 GiB, of which 1 GiB available
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MiB in bytes; the long literal matters, since 4096 << 20 as an int overflows to 0.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf(am).setMemoryInfo(memory);
        List<Integer> status = RAMBoosterUtil.getInstance().getMemoryStatus(activity);
        // The list holds total, available and used percent: (4096 − 1024) / 4096 = 75.
        assertEquals(Arrays.asList(4096, 1024, 75), status);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.game:remote", 42, null);
        process.importanceReasonComponent = new ComponentName("com.example.game", "com.example.game.SyncService");
        shadowOf(am).setProcesses(Collections.singletonList(process));
        RAMBoosterUtil.getInstance().freeMemory(activity);
        // The package killed is the bare package name, without the process's ":remote" suffix.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }
}
