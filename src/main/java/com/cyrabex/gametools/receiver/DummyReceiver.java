/*
 * Reacts to power connect, power disconnect and boot-completed broadcasts by starting
 * DummyActivity after a random delay, but only while the package com.samsung.android.sm is
 * installed. On power events it first reads the "SmartManager" preference, then writes the install
 * check back into it. It launches at most once per 30 minutes, timed by the "dummyTime"
 * preference. On boot it also restarts GetProcessService when "serviceOn" is set, and it launches
 * the activity without reading or updating either preference.
 */
package com.cyrabex.gametools.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.cyrabex.gametools.activity.DummyActivity;
import com.cyrabex.gametools.services.GetProcessService;

import java.util.Random;

public class DummyReceiver extends BroadcastReceiver {

    /**
     * Set by the elapsed-time check on each power event and cleared by the delayed runnable after
     * it launches the activity.
     */
    private boolean allowExec = false;
    private SharedPreferences sharedPref;
    private static final String SMART_MANAGER_PACKAGE_NAME = "com.samsung.android.sm";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (Intent.ACTION_POWER_CONNECTED.equals (intent.getAction ()) ||
                Intent.ACTION_POWER_DISCONNECTED.equals (intent.getAction ())) {

            // Defaults to true, so the first power event always runs the install check.
            if (sharedPref.getBoolean ("SmartManager", true)) {
                boolean installed = false;
                try {
                    context.getPackageManager ().getPackageInfo (SMART_MANAGER_PACKAGE_NAME, PackageManager.GET_META_DATA);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                }

                SharedPreferences.Editor editor = sharedPref.edit ();
                // Storing the check result means that once the package is found missing, this
                // preference reads false and later power events skip the whole branch.
                editor.putBoolean ("SmartManager", installed);
                editor.commit ();

                if (!installed)
                    return;

                // Zero means no launch has been recorded yet, so the first event is allowed.
                long lastTime = sharedPref.getLong ("dummyTime", 0);
                long currTime = System.currentTimeMillis ();
                if (lastTime != 0) {
                    // The threshold is 1,800,000 ms, or 30 minutes; for example, last 1,000,000
                    // and now 2,900,000 gives 1,900,000, which passes, while a difference of
                    // exactly 1,800,000 does not.
                    if ((currTime - lastTime) > 1 * 60 * 30 * 1000) {
                        allowExec = true;
                    } else {
                        allowExec = false;
                    }
                } else {
                    allowExec = true;
                }

                if (allowExec) {
                    // The timestamp is stored only when the runnable actually fires, and it stores
                    // currTime as captured before the delay.
                    new Handler ().postDelayed (new Runnable () {
                        @Override
                        public void run() {
                            SharedPreferences.Editor editor = sharedPref.edit ();
                            editor.putLong ("dummyTime", currTime);
                            editor.commit ();

                            Intent i = new Intent (context, DummyActivity.class);
                            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity (i);
                            allowExec = false;
                        }
                    }, new Random ().nextInt (3000)); // delay setting (0~3sec)
                }
            }

        } else if (Intent.ACTION_BOOT_COMPLETED.equals (intent.getAction ())) {
            // Runs before, and independently of, the install check below.
            if (sharedPref.getBoolean ("serviceOn", false)) {
                Intent pushIntent = new Intent (context, GetProcessService.class);
                context.startService (pushIntent);
            }

            // Unlike the power branch, this does not consult or update the "SmartManager"
            // preference or "dummyTime".
            boolean installed;
            try {
                context.getPackageManager ().getPackageInfo (SMART_MANAGER_PACKAGE_NAME, PackageManager.GET_META_DATA);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }

            if (installed) {
                new Handler ().postDelayed (new Runnable () {
                    @Override
                    public void run() {
                        Intent i = new Intent (context, DummyActivity.class);
                        i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity (i);
                    }
                }, new Random ().nextInt (3000)); // delay setting (0~3sec)
            }
        }
    }
}
