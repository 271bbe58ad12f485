// Stand-in for the RAMBooster library (not served here): scans the running app processes and the
// device memory through ActivityManager, and frees memory by asking Android to kill background
// processes (needs the KILL_BACKGROUND_PROCESSES permission). Work runs on a worker thread;
// listeners hear on the main thread. Memory figures are in megabytes.
package com.ram.speed.booster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ram.speed.booster.interfaces.CleanListener;
import com.ram.speed.booster.interfaces.ScanListener;
import com.ram.speed.booster.utils.ProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RAMBooster {

    private static final long MB = 1024L * 1024L;

    private final Context mContext;
    private final ActivityManager mActivityManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ScanListener mScanListener;
    private CleanListener mCleanListener;

    public RAMBooster(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }

    public void setCleanListener(CleanListener listener) {
        mCleanListener = listener;
    }

    /**
     * Lists the running app processes other than this app's own, with the available and total
     * RAM. With includeSystem false, processes of system apps are left out of the list.
     */
    public void startScan(final boolean includeSystem) {
        final ScanListener listener = mScanListener;
        if (listener != null) {
            listener.onStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ProcessInfo> processes = new ArrayList<>();
                for (ActivityManager.RunningAppProcessInfo process : otherProcesses()) {
                    if (includeSystem || !isSystemProcess(process)) {
                        processes.add(new ProcessInfo(process.processName, process.pid));
                    }
                }
                final ActivityManager.MemoryInfo memory = memoryInfo();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(memory.availMem / MB, memory.totalMem / MB,
                                    Collections.unmodifiableList(processes));
                        }
                    }
                });
            }
        }, "RAMBooster-scan").start();
    }

    /**
     * Asks Android to kill the background processes of every other running app, then reports the
     * memory that became available and the memory still in use.
     */
    public void startClean() {
        final CleanListener listener = mCleanListener;
        if (listener != null) {
            listener.onStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long before = memoryInfo().availMem;
                for (ActivityManager.RunningAppProcessInfo process : otherProcesses()) {
                    if (process.pkgList == null) {
                        continue;
                    }
                    for (String packageName : process.pkgList) {
                        if (!mContext.getPackageName().equals(packageName)) {
                            mActivityManager.killBackgroundProcesses(packageName);
                        }
                    }
                }
                ActivityManager.MemoryInfo after = memoryInfo();
                final long freed = Math.max(0, after.availMem - before) / MB;
                final long used = Math.max(0, after.totalMem - after.availMem) / MB;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(freed, used);
                        }
                    }
                });
            }
        }, "RAMBooster-clean").start();
    }

    private List<ActivityManager.RunningAppProcessInfo> otherProcesses() {
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> running = mActivityManager.getRunningAppProcesses();
        if (running == null) {
            return result;
        }
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : running) {
            if (process.pid != myPid && !mContext.getPackageName().equals(process.processName)) {
                result.add(process);
            }
        }
        return result;
    }

    private boolean isSystemProcess(ActivityManager.RunningAppProcessInfo process) {
        if (process.pkgList == null || process.pkgList.length == 0) {
            return false;
        }
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(process.pkgList[0], 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(memory);
        return memory;
    }
}
