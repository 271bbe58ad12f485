/*
 * Reports device memory and asks the system to end other apps' background processes. One instance
 * is created on the first call to getInstance and returned on every later call. getMemoryStatus
 * returns total MB, available MB and used percent, in that order. freeMemory gathers package names
 * from running tasks, app tasks and running processes. It then requests killBackgroundProcesses
 * for each and finally asks for garbage collection.
 */
package com.cyrabex.gametools.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class RAMBoosterUtil {

  /**
   * Bytes in one MiB; used to turn byte counts into whole megabytes.
   */
  private static final long MEMORY_UNIT = 1024 * 1024L;

  private static RAMBoosterUtil instance;

  public static RAMBoosterUtil getInstance() {
    if (instance == null) {
      instance = new RAMBoosterUtil();
    }
    return instance;
  }

  public List<Integer> getMemoryStatus(Activity activity) {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);

    // Integer division truncates each value. For example, 4,000,000,000 total bytes gives 3814 and
    // 1,000,000,000 available gives 953. Then 95300 / 3814 = 24 percent available, so 76 is
    // reported as used.
    int total_mem = (int) (mi.totalMem / MEMORY_UNIT);

    int available_mem = (int) (mi.availMem / MEMORY_UNIT);

    int availPercent = available_mem * 100 / total_mem;
    List<Integer> status = new ArrayList<>();
    status.add(total_mem);
    status.add(available_mem);
    status.add(100 - availPercent);
    return status;
  }

  public void freeMemory(Context context) {
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    // Looks at no more than 100 running tasks.
    for (ActivityManager.RunningTaskInfo runningTaskInfo : activityManager.getRunningTasks(100)) {
      activityManager.killBackgroundProcesses(runningTaskInfo.topActivity.getPackageName());
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      for (ActivityManager.AppTask taskInfo : activityManager.getAppTasks()) {
        // The app-task loop kills nothing below API 23, because reading topActivity from
        // getTaskInfo needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          activityManager.killBackgroundProcesses(taskInfo.getTaskInfo().topActivity.getPackageName());
        }
      }
    }

    List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {

      // Processes with no reason component, or whose component has no package name, are skipped.
      if (appProcess.importanceReasonComponent != null) {
        if (appProcess.importanceReasonComponent.getPackageName() != null) {
          activityManager.killBackgroundProcesses(appProcess.importanceReasonComponent.getPackageName());
        }
      }
    }

    // Finalization and garbage collection affect only this app's own heap.
    System.runFinalization();
    Runtime.getRuntime().gc();
    System.gc();
  }
}
