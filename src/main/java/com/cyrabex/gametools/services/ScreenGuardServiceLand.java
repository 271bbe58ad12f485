/*
 * Keeps a full-screen overlay window over the display in landscape, showing the battery level and
 * keeping the screen on. onCreate always registers a battery receiver, but builds and attaches the
 * overlay and the screen-off receiver only when the overlay-permission check passes. The guard
 * ends in one of three ways: a long press, the screen turning off, or a rotation to portrait. Each
 * of these stops this service and starts another one, and onDestroy detaches whatever onCreate
 * attached.
 */
package com.cyrabex.gametools.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.GameUtil;

public class ScreenGuardServiceLand extends Service {

    /**
     * Shows the raw "level" extra followed by a percent sign, or 0 when the extra is absent; it
     * does nothing if the overlay was never inflated.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra("level", 0);
            if (tvBattery != null) {
                tvBattery.setText(String.valueOf(level) + "%");
            }
        }
    };


    /**
     * Registered only for ACTION_SCREEN_OFF; it stops both guard services, this one included, and
     * hands over to the utility service.
     */
    BroadcastReceiver screenOnOff = new BroadcastReceiver() {
        public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SCREEN_OFF)) {
                stopService(new Intent(mApp, ScreenGuardService.class));
                stopService(new Intent(mApp, ScreenGuardServiceLand.class));

                // The Lollipop-or-newer check picks the same service as the long-click handler in
                // initUI, so the two places must change together.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startService(new Intent(mApp, GameUtilService.class));
                }else{
                    startService(new Intent(mApp, GameUtilServiceKitkat2.class));
                }

            }

        }

    };


    /**
     * Set only in initUI, so it stays null when the overlay permission was missing.
     */
    private ProcessApplication mApp;
    private View mView;
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private TextView tvBattery;


    @Override
    public void onCreate() {
        super.onCreate();

        if(GameUtil.canDrawOverlayViews(ScreenGuardServiceLand.this))
        initUI();

        // Battery-changed is a sticky broadcast, so registering delivers the current level at
        // once; because initUI ran first, tvBattery already exists to receive it.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }


    @Override
    public void onDestroy() {


        // The view is added only in initUI, so both references are checked before removing it.
        if (mWindowManager != null && mView != null) {
            mWindowManager.removeView(mView);
        }


        // screenOnOff is registered only when initUI ran, as mView is.
        if(mView != null){
            unregisterReceiver(screenOnOff);
        }

        // Unconditional because onCreate registers this receiver on every path.
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }


    /**
     * Inflates screen_guard, attaches it as a MATCH_PARENT overlay, wires the long-press exit and
     * registers the screen-off receiver; it must run before the battery receiver is registered so
     * the first level update has a view to fill.
     */
    private void initUI() {
        mApp = (ProcessApplication) getApplication();
        LayoutInflater lf = LayoutInflater.from(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mView = lf.inflate(R.layout.screen_guard, null);

        Display display = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // From Android O onward an overlay must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE with the same flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,

                    PixelFormat.TRANSLUCENT);
        }else{
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,

                    PixelFormat.TRANSLUCENT);
        }
        mParams.gravity = Gravity.TOP | Gravity.START;
        mWindowManager.addView(mView, mParams);

        tvBattery = (TextView) mView.findViewById(R.id.tvBattery);
        mView.findViewById(R.id.screen_gaurd).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Stopping itself makes onDestroy remove the overlay; returning false leaves the
                // long press unconsumed.
                stopSelf();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startService(new Intent(mApp, GameUtilService.class));
                }else{
                    startService(new Intent(mApp, GameUtilServiceKitkat2.class));
                }

                return false;
            }
        });
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenOnOff, screenStateFilter);


    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only a change to portrait acts: the portrait guard service starts and this one stops, while
     * landscape and other values fall through untouched. Any exception from the hand-over is
     * swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        int orientation = newConfig.orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                try {
                    startService(new Intent(mApp, ScreenGuardService.class));
                    stopSelf();
                } catch (Exception e) {
                }

                break;

        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }


    /**
     * Reapplies the stored layout params to the overlay; the IllegalArgumentException that
     * WindowManager throws for a view that is not attached is ignored.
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
