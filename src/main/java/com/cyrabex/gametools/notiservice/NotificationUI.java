package com.cyrabex.gametools.notiservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.utils.GameUtil;
import com.squareup.otto.Subscribe;

/**
 * The collapsed floating message icon over other apps, with the unread count. A tap clears the
 * count and swaps it for the expanded list (NotificationUIExpand, or NotificationUILandExpand in
 * landscape), which hands back to this icon when it closes. A drag moves it and saves "x"/"y",
 * where the expanded list opens too. Its look follows the settings: size "icon", image
 * "ShowIconType" (0 the last sender's picture, 1 the app icon, 2 "customIconPath") and the
 * "color"/"transparent" background, reloaded on their NotificationEvents.
 */
public class NotificationUI extends Service {

    private ProcessApplication mApp;
    private SharedPreferences sharedPref;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private View mView;
    private CircleImageView ivIcon;
    private TextView tvCount;
    private Drawable mSenderIcon;
    private boolean isInitSuccess = false;

    private float START_X, START_Y;
    private int PREV_X, PREV_Y;
    private int MOVE_X, MOVE_Y;
    private int MAX_X = -1;
    private int iconLimitMove = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainThreadBusProvider.getInstance().register(this);
        if (GameUtil.canDrawOverlayViews(this))
            initUI();
    }

    private void initUI() {
        mApp = (ProcessApplication) getApplication();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mView = LayoutInflater.from(this).inflate(R.layout.notification_ui, null);
        iconLimitMove = mApp.dpToPixel(50);

        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.START | Gravity.TOP;
        mParams.x = sharedPref.getInt("x", 0);
        mParams.y = sharedPref.getInt("y", mApp.dpToPixel(20));
        mWindowManager.addView(mView, mParams);

        ivIcon = (CircleImageView) mView.findViewById(R.id.iv_round_icon);
        tvCount = (TextView) mView.findViewById(R.id.tv_count);
        mView.findViewById(R.id.noti_title_layout).setOnTouchListener(mButtonTouchListener);

        setIconSize(sharedPref.getInt("icon", ProcessApplication.ICON_SIZE));
        setIconImage();
        setIconColor();
        setUnreadCount();
        isInitSuccess = true;
    }

    /**
     * Bus events are handled after the poster has finished (NotificationService counts the unread
     * message after posting it).
     */
    private Handler mMonitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isInitSuccess) return;
            switch (msg.what) {
                case NotificationUIExpand.EVENT_UPDATE_CURRENT_LIST:
                    NotificationData data = (NotificationData) msg.obj;
                    if (data != null && data.getIcon() != null) {
                        mSenderIcon = data.getIcon();
                        if (sharedPref.getInt("ShowIconType", 0) == 0) setIconImage();
                    }
                    setUnreadCount();
                    break;
                case NotificationUIExpand.EVENT_READ_CURRENT_LIST:
                    ProcessApplication.unReadCount = 0;
                    setUnreadCount();
                    break;
                case NotificationUIExpand.EVENT_UPDATE_UI:
                    setIconColor();
                    break;
                case NotificationUIExpand.EVENT_SET_APP_ICON:
                    setIconImage();
                    break;
                case NotificationUIExpand.EVENT_SET_ICON_SIZE:
                    setIconSize(msg.arg1);
                    break;
            }
        }
    };

    @Subscribe
    public void FinishLoad(NotificationEvent event) {
        if (event == null) return;
        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(event.getEvent(), event.getIconSize(), 0, event.getNotiData()));
    }

    /** The size setting is a number of dp (35 by default). */
    private void setIconSize(int size) {
        ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
        params.width = mApp.dpToPixel(size);
        params.height = mApp.dpToPixel(size);
        ivIcon.setLayoutParams(params);
        updateNotificationUI();
    }

    private void setIconImage() {
        switch (sharedPref.getInt("ShowIconType", 0)) {
            case 1:
                ivIcon.setImageResource(R.drawable.ic_launcher);
                break;
            case 2:
                String path = sharedPref.getString("customIconPath", "");
                if (!"".equals(path)) {
                    Glide.with(mApp).load(path).into(ivIcon);
                } else {
                    ivIcon.setImageResource(R.drawable.ic_launcher);
                }
                break;
            default:
                if (mSenderIcon != null) {
                    ivIcon.setImageDrawable(mSenderIcon);
                } else {
                    ivIcon.setImageResource(R.drawable.ic_people);
                }
                break;
        }
    }

    private void setIconColor() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(sharedPref.getBoolean("transparent", false)
                ? Color.TRANSPARENT : sharedPref.getInt("color", Color.parseColor(ProcessApplication.DEFAULT_COLOR)));
        mView.setBackground(background);
    }

    private void setUnreadCount() {
        tvCount.setText(String.valueOf(ProcessApplication.unReadCount));
        tvCount.setVisibility(ProcessApplication.unReadCount > 0 ? View.VISIBLE : View.GONE);
    }

    /** Swaps the icon for the expanded list that fits the screen's orientation. */
    private void openListView() {
        ProcessApplication.unReadCount = 0;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        startService(new Intent(mApp, land ? NotificationUILandExpand.class : NotificationUIExpand.class));
        stopSelf();
    }

    /**
     * A touch that stays within the threshold is a tap and opens the list. A longer one drags
     * the icon; on release it snaps to the nearer edge when "magneticEffect" is on, and the
     * position is saved.
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DisplayMetrics matrix = new DisplayMetrics();
                    mWindowManager.getDefaultDisplay().getMetrics(matrix);
                    MAX_X = matrix.widthPixels - mView.getWidth();
                    MOVE_X = 0;
                    MOVE_Y = 0;
                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveX = (int) (event.getRawX() - START_X);
                    int moveY = (int) (event.getRawY() - START_Y);
                    MOVE_X += Math.abs(moveX);
                    MOVE_Y += Math.abs(moveY);
                    if (MOVE_X > iconLimitMove || MOVE_Y > iconLimitMove) {
                        mParams.x = PREV_X + moveX;
                        mParams.y = PREV_Y + moveY;
                        updateNotificationUI();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (MOVE_X <= iconLimitMove && MOVE_Y <= iconLimitMove) {
                        openListView();
                    } else {
                        if (sharedPref.getBoolean("magneticEffect", false)) {
                            mParams.x = mParams.x > MAX_X / 2 ? MAX_X : 0;
                        }
                        updateNotificationUI();
                        sharedPref.edit().putInt("x", mParams.x).putInt("y", mParams.y).commit();
                    }
                    break;
            }
            return true;
        }
    };

    private void updateNotificationUI() {
        try {
            mWindowManager.updateViewLayout(mView, mParams);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onDestroy() {
        if (isInitSuccess) {
            mWindowManager.removeView(mView);
        }
        try {
            MainThreadBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
