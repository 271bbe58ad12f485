/*
 * Runs a background service that checks, every two seconds, which app is in the foreground and
 * starts a game utility service when that app matches a configured target package. A Timer fires
 * on its own thread and posts each check to a Handler, so the lookup and the startService call run
 * on the Handler's thread. The target comes from ProcessApplication.TARGET_PACKAGE, or from the
 * default shared preference "TARGET_PACKAGE" when that field is empty. Foreground detection uses
 * getRunningTasks below API 21 and usage stats from API 21 on, and any failure yields an empty
 * string, which never matches. The timer is created in onCreate and cancelled in onDestroy.
 */
package com.cyrabex.gametools.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.ServiceStartEvent;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.tools.LasseTools;

import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class GetProcessService extends Service {
    /**
     * Period in milliseconds passed to scheduleAtFixedRate.
     */
    private static final int CHECK_INTERVAL = 2000;
    /**
     * Static, so it is shared by every instance. While false, each tick still looks up the top app
     * but starts nothing.
     */
    public static boolean isIconShow = true;
    private ProcessApplication mApp;
    private Timer mSessionTimer;

    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the service.
     */
    private Handler handler = new Handler() {};
    private String prevCategory = "";
    private String prevAppName = "";
    private String prevPackageName = "";
    private boolean isChecked = false;
    private long startTime = 0;

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients cannot bind, so the service runs only through startService.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (ProcessApplication) getApplication();

        CToast.debugShow(mApp, "onCreate");
        // Polling starts here once per service instance, however many start commands later arrive.
        checkProcess();

    }
    @Override
    public int onStartCommand (Intent intent , int flags , int startId) {
        ServiceStartEvent event = new ServiceStartEvent();
        event.setStart(true);
        // Every start request posts an event with start set to true, including repeat requests to
        // a service that is already running.
        MainThreadBusProvider.getInstance().post(event);

        super.onStartCommand(intent, flags, startId);
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CToast.debugShow(mApp, "onDestroy");

        if (mSessionTimer != null) {
            mSessionTimer.purge();
            mSessionTimer.cancel();
            // Clearing the reference leaves nothing for a later pass to cancel twice.
            mSessionTimer = null;
        }

        super.onDestroy();
    }
    private void checkProcess() {
        mSessionTimer = new Timer();
        // A delay of 0 runs the first check at once. At a fixed rate, late ticks are run in quick
        // succession to catch up.
        mSessionTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the work is handed to the
                // Handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String pkgName = getTopAppName(getApplicationContext());

                        if(GetProcessService.isIconShow == true) {
                            String appName = "";

                            // The static field wins. The stored preference is read on each tick
                            // only while that field is empty.
                            if("".equals(ProcessApplication.TARGET_PACKAGE)) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                appName = prefs.getString("TARGET_PACKAGE", "");

                            }else{
                                appName = ProcessApplication.TARGET_PACKAGE;
                            }

                            LasseTools.DToast(mApp, appName);

                            // Both values must be non-empty and equal, for example target "a.b"
                            // and top app "a.b". While that app stays in front, startService
                            // repeats every tick, which calls onStartCommand on the already
                            // running service rather than creating another instance.
                            if ((!"".equals(appName)) && !"".equals(pkgName) && pkgName.equals(appName)) {
                                // API 21 and above gets GameUtilService. Older versions get
                                // GameUtilServiceKitkat2.
                                if(android.os.Build.VERSION.SDK_INT >= 21)
                                    startService(new Intent(mApp, GameUtilService.class));
                                else
                                    startService(new Intent(mApp, GameUtilServiceKitkat2.class));

                            }
                        }
                    }
                });
            }
        }, 0, CHECK_INTERVAL);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getProcessName() {
        String currentApp = "";
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 21) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Looks back only 10 seconds, so an app not used in that window is absent. The list is
            // empty when usage access has not been granted.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*10, time);

            if (appList != null) {
                // Keyed by last-used time, so lastKey is the most recent app. With equal
                // timestamps, the later list entry overwrites the earlier one.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }

                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();

                }
            }
        } else {
            currentApp = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }

        return currentApp;
    }

    /**
     * Times stays in one package. If the package differs from prevPackageName, it returns the
     * milliseconds since startTime and restarts the clock, for example startTime 1000 and now 5000
     * gives 4000. If the package is the same, it returns 0 and starts the clock only when
     * startTime is 0.
     */
    private long trackingAppExecute(String packageName){
        long result = 0;
        if(!"".equals(prevPackageName) && packageName.equals(prevPackageName)) {
            if (this.startTime == 0)
                startTime = System.currentTimeMillis();
        }else{
            result = System.currentTimeMillis() - this.startTime;
            this.startTime = System.currentTimeMillis();
        }
        return result;
    }
    /**
     * Any exception, for example from a missing system service, is caught and turned into an empty
     * string. Callers therefore always get a non-null value.
     */
    public String getTopAppName(Context context){
        String currentApp = "";
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if(Build.VERSION.SDK_INT < 21) {
                List<ActivityManager.RunningTaskInfo> al = am.getRunningTasks(1);

                // getRunningTasks(1) yields at most one task, so the loop keeps the package of the
                // last task it sees.
                for(int i=0; i<al.size(); i++) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = al.get(i);

                    currentApp = runningTaskInfo.topActivity.getPackageName();

                }
            }else {
                currentApp = getProcessName();

            }
        } catch (Exception e) {
            e.printStackTrace();
            currentApp = "";
        }
        return  currentApp;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getLollipopFGAppPackageName(Context ctx) {

        if(Build.VERSION.SDK_INT >= 21) {

            try{
                UsageStatsManager usageStatsManager = (UsageStatsManager)ctx.getSystemService(android.content.Context.USAGE_STATS_SERVICE);

                Date date = new Date();

                List<UsageStats>  queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, date.getTime() - 1000*60*1, date.getTime());


                String name = "";
                long maxTimeUsed = 0;
                if (queryUsageStats.size()>0) Log.i("LPU","queryUsageStats size: "+queryUsageStats.size());
                for (int i=0;i<queryUsageStats.size();i++) {
                    // Logs only the first entry, and skips the log when that entry is one
                    // particular package.
                    if (i==0 && !"org.pervacio.pvadiag".equals(queryUsageStats.get(i).getPackageName())) {
                        Log.i("LPU", "PackageName: " +queryUsageStats.get(i).getPackageName() + " " + queryUsageStats.get(i).getLastTimeStamp());
                    }
                    if (queryUsageStats.get(i).getLastTimeStamp() > maxTimeUsed) {
                        maxTimeUsed = queryUsageStats.get(i).getLastTimeStamp();
                        name = queryUsageStats.get(i).getPackageName();
                    }
                }
                return name;
            }catch(Exception e){
                e.printStackTrace();
                return "";
            }

        }else {
            return "";
        }
    }
}
