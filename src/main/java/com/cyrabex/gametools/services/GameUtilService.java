/*
 * Runs a foreground service that draws a draggable floating icon through FloatingViewManager and
 * shows the battery level from ACTION_BATTERY_CHANGED on it. onCreate inflates the icon, builds
 * its options from default SharedPreferences, adds it to the window, registers the battery
 * receiver, posts a notification and sets GetProcessService.isIconShow. Tapping the icon stops
 * this service and starts GameUtilServiceMenu in its place. Dragging it to the trash stops both
 * services. Drop positions saved in onTouchFinished are read back by loadOptions the next time the
 * service is created.
 */
package com.cyrabex.gametools.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.NotificationManager;

import jp.co.recruit.lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit.lifestyle.android.floatingview.FloatingViewManager;

public class GameUtilService extends Service implements FloatingViewListener {

    /**
     * Notification ID used to start Service on foreground
     */
    private static final int PERSISTENT_NOTIFICATION_ID = 9083150;

    private FloatingViewManager mFloatingViewManager;

    private ProcessApplication mApp;

    private TextView tvBattery;

    private static final String PREF_KEY_LAST_POSITION_X = "last_position_x";
    private static final String PREF_KEY_LAST_POSITION_Y = "last_position_y";

    /**
     * Shows the raw "level" extra without dividing by the "scale" extra; a missing extra shows
     * "0%".
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);

            if(tvBattery != null) {
                tvBattery.setText(String.valueOf(level) + "%");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (ProcessApplication) getApplication();

        // Screen size and density are used by loadOptions to compute initial icon positions.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        FloatingViewManager.Options options = null;
        View iconView = null;

        iconView = LayoutInflater.from(this).inflate(R.layout.game_service, null, false);
        tvBattery = (TextView) iconView.findViewById(R.id.tvBattery);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon service and the menu service swap: this one stops and clears the shared
                // flag before the menu is started.
                stopSelf();
                GetProcessService.isIconShow = false;
                Intent intent = new Intent(mApp, GameUtilServiceMenu.class);
                startService(intent);
            }
        });

        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
        // Sets a default before loadDynamicOptions, which overrides it only for a recognised
        // preference value.
        mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_SHOW_ALWAYS);
        loadDynamicOptions();

        // Options must be complete before addViewToWindow, because they fix shape, margin,
        // direction and start position.
        options = loadOptions(metrics);
        mFloatingViewManager.addViewToWindow(iconView, options);

        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // On API 26 and above the notification is only posted, not bound with startForeground; it
        // is built by the app's NotificationManager utility, not by createNotification.
        if (Build.VERSION.SDK_INT >= 26) {
            final android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = NotificationManager.sendNotificationService(this);
            notificationManager.notify(PERSISTENT_NOTIFICATION_ID, notification);
        } else {
            startForeground(PERSISTENT_NOTIFICATION_ID, createNotification());
        }

        // Set last so other code sees the icon as shown only once setup has finished.
        GetProcessService.isIconShow = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onCreate always creates the manager, so this returns START_STICKY unless
        // removeFloatingView has already run.
        if (mFloatingViewManager != null) {
            return Service.START_STICKY;
        } else {
            return Service.START_REDELIVER_INTENT;
        }
    }

    @Override
    public void onDestroy() {
        // removeFloatingView nulls the manager, so calling it again is a no-op.
        removeFloatingView();

        if (mBatInfoReceiver != null) {
            unregisterReceiver(mBatInfoReceiver);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onFinishFloatingView() {
        CToast.makeTextAndShow(mApp, "게임유틸 서비스를 종료합니다.");

        // Stops this service and clears the shared flag, then stops the menu service too, so the
        // trash gesture ends both.
        stopSelf();
        GetProcessService.isIconShow = false;
        Intent intent = new Intent(mApp, GameUtilServiceMenu.class);
        stopService(intent);
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
        // A drop into the trash is not saved, so the next start reuses the last position that was
        // not in the trash.
        if (!isFinishing) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameUtilService.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREF_KEY_LAST_POSITION_X, x);
            editor.putInt(PREF_KEY_LAST_POSITION_Y, y);
            // Both coordinates are written together, so loadOptions normally finds both or
            // neither.
            editor.apply();
        }
    }

    private void removeFloatingView() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
    }

    // Data used from Settings that can be changed at run-time
    private void loadDynamicOptions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // display mode
        String displayMode = preferences.getString("settings_display_mode", "");
        // A missing or unrecognised value keeps the SHOW_ALWAYS mode set in onCreate.
        if ("Always".equals( displayMode ))
            mFloatingViewManager.setDisplayMode( FloatingViewManager.DISPLAY_MODE_SHOW_ALWAYS);
        else if ("FullScreen".equals( displayMode ))
            mFloatingViewManager.setDisplayMode( FloatingViewManager.DISPLAY_MODE_HIDE_FULLSCREEN );
        else if ("Hide".equals( displayMode ))
            mFloatingViewManager.setDisplayMode( FloatingViewManager.DISPLAY_MODE_HIDE_ALWAYS );
    }


    private FloatingViewManager.Options loadOptions( DisplayMetrics metrics ) {

        FloatingViewManager.Options options = new FloatingViewManager.Options();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // shape
        String shape = preferences.getString("settings_shape", "");
        // An unrecognised shape leaves the library default in place.
        if ("Circle".equals(shape))
            options.shape = FloatingViewManager.SHAPE_CIRCLE;
        else if ("Rectangle".equals(shape))
            options.shape = FloatingViewManager.SHAPE_RECTANGLE;

        // margin
        options.overMargin = Integer.parseInt( preferences.getString( "settings_margin", String.valueOf(options.overMargin)));

        // move direction
        String moveDirection = preferences.getString("settings_move_direction", "");
        // An unrecognised direction leaves the library default.
        if ("Default".equals( moveDirection ))
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_DEFAULT; else
        if ("Left".equals( moveDirection ))
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_LEFT; else
        if ("Right".equals( moveDirection ))
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_RIGHT; else
        if ("Nearest".equals( moveDirection ))
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_NEAREST; else
        if ("Fix".equals( moveDirection ))
            options.moveDirection = 3; else
        if ("Thrown".equals( moveDirection ))
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_THROWN;

        // animation
        options.usePhysics = preferences.getBoolean("settings_use_physics", true);

        if (preferences.getBoolean("settings_save_last_position", true)) {
            int defaultX = options.floatingViewX;
            int defaultY = options.floatingViewY;
            int lastX = preferences.getInt(PREF_KEY_LAST_POSITION_X, -1);
            int lastY = preferences.getInt(PREF_KEY_LAST_POSITION_Y, -1);
            // Minus one marks a position that was never saved; the icon then starts at the left
            // edge, half-way down the screen; for example, 1920 px tall gives y = 960.
            if (lastX == -1 && lastY == -1) {
                options.floatingViewX = 0;
                options.floatingViewY = metrics.heightPixels/2;
            } else {
                // If only one coordinate was stored, the missing one falls back to the library
                // default captured above.
                options.floatingViewX = preferences.getInt(PREF_KEY_LAST_POSITION_X, defaultX);
                options.floatingViewY = preferences.getInt(PREF_KEY_LAST_POSITION_Y, defaultY);
            }
        } else {
            // Margin subtracted from the initial position
            final float density = metrics.density;
            // For example, density 3.0 gives 8 * 3 + 48 = 72 px.
            final int margin = (int) (8 * density + 48);

            final String dx = preferences.getString("settings_init_x", "");
            final String dy = preferences.getString("settings_init_y", "");
            // Both fractions are needed; if either is empty, the library's default position stays.
            if (!TextUtils.isEmpty(dx) && !TextUtils.isEmpty(dy)) {
                // The values are fractions of the screen; for example, width 1080, dx "0.5" and
                // margin 72 give 540 - 72 = 468. A non-numeric string throws
                // NumberFormatException.
                options.floatingViewX = (int)(metrics.widthPixels * Float.parseFloat(dx) - margin);
                options.floatingViewY = (int)(metrics.heightPixels * Float.parseFloat(dy) - margin);
            }
        }

        // boolean value
        options.animateInitialMove = preferences.getBoolean("settings_animation", options.animateInitialMove);

        return options;
    }

    /**
     * Create Notification that remind user about Service launched in the background
     */
    private Notification createNotification() {
        // Tapping the notification restarts this service; onStartCommand does not inspect the
        // "showIcon" action.
        Intent notificationIntent = new Intent(this, GameUtilService.class);
        notificationIntent.setAction("showIcon");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

        Notification.Builder notificationBuilder;
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.mipmap.notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("플로팅 버튼으로 표시하려면 여기를 누르세요.");
        // PRIORITY_MAX applies only on the pre-26 path, where this builder is used.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }
}
