/*
 * Shows a full-screen translucent overlay that keeps the screen on and displays the battery level,
 * then hands control to a utility service when the overlay is long-pressed or the screen turns
 * off. onCreate always registers the battery receiver, but initUI builds the overlay and registers
 * the screen-off receiver only when overlay drawing is permitted. onDestroy undoes both
 * registrations. Rotating to landscape swaps this service for its landscape counterpart.
 */
package com.cyrabex.gametools.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.GameUtil;

public class ScreenGuardService extends Service {


    private WindowManager mWindowManager;
    private View mView;
    private WindowManager.LayoutParams mParams;
    private TextView tvBattery;
    private ProcessApplication mApp;
    private SharedPreferences sharedPref;

    public ScreenGuardService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //check if can drawer over other apps permission is given or not?
        boolean canDraw = GameUtil.canDrawOverlayViews(this);
        // Without permission the service runs with only the battery receiver, and tvBattery stays
        // null.
        if (canDraw) {
            initUI();
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current level at
        // once.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // The overlay window must be removed here, or it outlives the service; both fields are set
        // only by initUI.
        if (mWindowManager != null && mView != null) {
            mWindowManager.removeView(mView);
        }
        // Unregistering a receiver that initUI never registered throws IllegalArgumentException,
        // which the catch absorbs.
        if (screenOnOff != null) {
            // screenOnOff is only registered when initUI ran
            try {
                this.unregisterReceiver(this.screenOnOff);
            } catch (IllegalArgumentException e) {
            }
        }
        // Unconditional because onCreate registers this receiver on every path.
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

    private void initUI() {
        mApp = (ProcessApplication) getApplication();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        LayoutInflater inflater = LayoutInflater.from(this);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mView = inflater.inflate(R.layout.screen_guard, null);
        tvBattery = mView.findViewById(R.id.tvBattery);

        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);

        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }


        // With START|TOP gravity, x and y are pixel offsets from the top-left corner. The saved
        // "i_x"/"i_y" values default to 0, which places the window at the origin.
        mParams.gravity = Gravity.START | Gravity.TOP;
        int x = sharedPref.getInt("i_x", 0);
        int y = sharedPref.getInt("i_y", 0);
        mParams.x = x;
        mParams.y = y;

        // The view must be attached before listeners rely on it being on screen; removeView in
        // onDestroy depends on this call having run.
        mWindowManager.addView(mView, mParams);

        View mScreenGaurd = mView.findViewById(R.id.screen_gaurd);
        mScreenGaurd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stops this overlay and starts the utility service, picking the variant by API
                // level. Returning false leaves the long press unconsumed.
                stopSelf();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startService(new Intent(mApp, GameUtilService.class));
                } else {
                    startService(new Intent(mApp, GameUtilServiceKitkat2.class));
                }

                return false;
            }
        });

        //Listen for when the display goes off to shut off ScreenGuard.
        IntentFilter screenStateFilter = new IntentFilter();
        // Only screen-off is filtered, so screenOnOff never sees screen-on events.
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOff, screenStateFilter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape triggers the swap: the landscape service is started and this one stopped.
        // Any failure is swallowed, and the portrait overlay stays.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                startService(new Intent(mApp, ScreenGuardServiceLand.class));
                this.stopSelf();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw level extra is shown without dividing by the scale extra, e.g. level 57
            // shows "57%"; a missing extra shows "0%".
            int level = intent.getIntExtra("level", 0);

            if (tvBattery != null) {
                // The null check covers the case where initUI never ran.
                tvBattery.setText(String.valueOf(level) + "%");
            }
        }
    };


    BroadcastReceiver screenOnOff = new BroadcastReceiver() {
        public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops both orientation variants, because either may be running when the screen goes
            // off, then restarts the utility service.
            if (intent.getAction().equals(SCREEN_OFF)) {
                stopService(new Intent(mApp, ScreenGuardService.class));
                stopService(new Intent(mApp, ScreenGuardServiceLand.class));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startService(new Intent(mApp, GameUtilService.class));
                } else {
                    startService(new Intent(mApp, GameUtilServiceKitkat2.class));
                }
            }
        }
    };

    /**
     * Reapplies mParams to the attached overlay. IllegalArgumentException, thrown when the view is
     * not attached, is ignored.
     */
    public void updateNotificationUI() {
        if (mWindowManager != null) {
            try {
                mWindowManager.updateViewLayout(mView, mParams);
            } catch (IllegalArgumentException e) {
            }
        }
    }

}
