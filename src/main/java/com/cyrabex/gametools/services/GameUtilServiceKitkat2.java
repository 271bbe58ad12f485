/*
 * Runs a foreground service that draws a draggable floating button over other apps and swaps it
 * for a full-screen tools menu when tapped. onCreate works only with overlay permission: initUI
 * adds the button window at its saved position, then a battery receiver is registered and a RAM
 * scan is started. The touch listener tells drags from taps by accumulated movement: drags move
 * the window and save its position, and taps call initiateMenuWindow, which removes the button,
 * adds the menu and sets the static ViewMode to 1. Most menu actions, the back key and a tap on
 * the menu background remove the menu, add the button again with mParams and reset ViewMode to 0.
 * onDestroy reads ViewMode to choose which window to remove, and the "isServiceHiding" preference
 * is set by the close button and cleared by the notification's "showIcon" action.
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easyandroidanimations.library.BounceAnimation;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CFrameLayout;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.ram.speed.booster.RAMBooster;
import com.ram.speed.booster.interfaces.CleanListener;
import com.ram.speed.booster.interfaces.ScanListener;
import com.ram.speed.booster.utils.ProcessInfo;

import java.util.List;

/**
 * <p>플로팅 화면 서비스</p>
 */
public class GameUtilServiceKitkat2 extends Service implements View.OnClickListener{

    /**
     * 현재 화면 상태 (0: 플로팅 버튼 표시, 1: 메뉴 표시)
     */
    public static int ViewMode;

    /** Notification의 id */
    private static final int NOTIFICATION_ID = 9083150;

    /**
     * Stays null when initUI never ran, and onStartCommand uses that null to detect that no
     * overlay was set up.
     */
    private WindowManager mWindowManager;
    /**
     * Button window parameters, shared by the touch listener (which writes x and y),
     * updateNotificationUI and every re-add of mView, so the button comes back where it was last
     * left.
     */
    private WindowManager.LayoutParams mParams;

    /** 서비스가 생성시키는 뷰 */
    private View mView;
    /** 확장메뉴시에 나오는 뷰 */
    private View mToolsMenu = null;

    /**
     * 화면상에 있는 뷰의 좌표설정을 위해 임시사용
     */
    private int MAX_X = -1, MAX_Y = -1;
    /**
     * Sums of absolute offsets from the touch start, added on each MOVE event; for example, three
     * events each 20 px right of the start add up to 60.
     */
    private int MOVE_X, MOVE_Y;
    /**
     * Window position at ACTION_DOWN; the dragged position is this plus the finger's offset.
     */
    private int PREV_X, PREV_Y;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN.
     */
    private float START_X, START_Y;
    private boolean isHide = false;
    /**
     * Drag threshold in pixels, set to 50 dp in initUI.
     */
    private int iconLimitMove = 0;
    private int mScreenHeight;
    /**
     * Set only after the button window is added; onDestroy uses it to decide whether to remove a
     * window and unregister the battery receiver.
     */
    private boolean isInitSuccess = false;
    /** 초기화할 때 설정을 가져옵니다. */
    private SharedPreferences sharedPref;

    private TextView tvBattery;
    /**
     * Touch target of the button; hiding uses GONE, so the window stays attached and can be shown
     * again without a new addView.
     */
    private LinearLayout iconLayout;
    /**
     * Stays null without overlay permission, which is why the clean button checks it.
     */
    private RAMBooster booster;
    /**데이터를 처리해야하는 Context(메모리매니저 등)*/
    private ProcessApplication mApp;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 그려넘기기권한이 있을경우에만 실행합니다. (뷰 그리기)
        if (GameUtil.canDrawOverlayViews(this)) {

            // 각종 초기화
            initUI();
            // Registered only with permission, which is why onDestroy wraps unregister in a try.
            MainThreadBusProvider.getInstance().register(this);

            // 램부스터 초기화
            booster = new RAMBooster(getApplicationContext());

            // 리스너 설정 및 스캔 시작
            booster.setCleanListener(new CleanListener() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onFinished(long bytesFreed, long memoryUsed) {
                    // Passes the clean result to mHandler with what 0, the only code handleMessage
                    // acts on.
                    Message m = new Message();
                    m.what = 0;
                    // The long-to-int cast keeps the low 32 bits, so values above
                    // Integer.MAX_VALUE wrap.
                    m.arg1 = (int) bytesFreed;
                    mHandler.sendMessage(m);
                }
            });
            booster.setScanListener(new ScanListener() {

                @Override
                public void onFinished(long availableRam, long totalRam, List<ProcessInfo> processes) {

                }

                @Override
                public void onStarted() {

                }
            });
            // Both scan callbacks are empty, so the scan result is not used here.
            booster.startScan(true);

            // 기본 랩터리정보 리시버를 등록 (배터리 잔량을 보여주기 위해)
            IntentFilter batIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // level at once and fills tvBattery immediately.
            registerReceiver(mBatInfoReceiver, batIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // 서비스 종료시에 화면에서 띄운 뷰를 삭제
        if (mWindowManager != null && mView != null && isInitSuccess) {
            // Only one of the two windows is attached at a time, and ViewMode says which one.
            if (ViewMode == 0) {
                if (mView != null) {
                    mWindowManager.removeView(mView);
                }
            } else if (ViewMode == 1) {
                if(mToolsMenu != null) {
                    mWindowManager.removeView(mToolsMenu);
                }
            }
        }
        // 서비스종료일때 숨김 상태 저장
        if (isHide || ProcessApplication.isHidingRestart) {
            // Once true, the flag stays true across later destroys, because the condition also
            // reads its own value.
            ProcessApplication.isHidingRestart = true;
        } else {
            ProcessApplication.isHidingRestart = false;
        }
        // 글라이드 그림 캐시 지운다.
        Glide.get(this).clearMemory();
        // Otto 등록 해제
        try {
            MainThreadBusProvider.getInstance().unregister(this);
        } catch(Exception ignored) {}

        // The toast is shown on every destroy, even when nothing was initialised.
        CToast.makeTextAndShowCustom(getApplicationContext(), "게임유틸이 종료됩니다.", Toast.LENGTH_SHORT);
        // 리시버는 초기화에 성공했을 때만 등록됨
        if (isInitSuccess) {
            // The receiver is registered only on the same path that sets isInitSuccess.
            unregisterReceiver(mBatInfoReceiver);
        }
        super.onDestroy();
    }

    /**
     * 초기화를 도와주는 메소드 ( 뷰 화면 초기 설정 )
     */
    private void initUI() {
        // Assumes the application class is ProcessApplication; any other class throws
        // ClassCastException.
        mApp =  (ProcessApplication) getApplication();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, so the window size and position come from mParams.
        mView = inflater.inflate(R.layout.game_service, null);
        // 버튼을 누르고, 드래그 시작으로 생각할 조건
        iconLimitMove = dpToPixel(50);

        // 화면 너비 구하기
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);

        // 오레오에서는 타입설정이 다르므로.
        if(android.os.Build.VERSION.SDK_INT >= 26){
            // API 26 and later require TYPE_APPLICATION_OVERLAY, while older versions use
            // TYPE_SYSTEM_ALERT; FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }else{
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        // 화면크기 얻기
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Used only as the default y for a first run.
        mScreenHeight = displayMetrics.heightPixels;

        // With START|TOP gravity, x and y are offsets from the top-left corner, which matches the
        // MAX_X edge math in the touch listener.
        mParams.gravity = Gravity.START | Gravity.TOP;

        // 저장된 위치 로딩하기
        mParams.x = sharedPref.getInt("game_x", 0);
        // On a first run the button sits at the left edge, halfway down; on a 1920 px tall screen
        // y is 960.
        mParams.y = sharedPref.getInt("game_y", mScreenHeight / 2);

        // 화면에 뷰 셋팅하기
        mWindowManager.addView(mView, mParams);

        tvBattery = (TextView) mView.findViewById(R.id.tvBattery);

        // 터치 리스너 등록 (클릭과 드래그)
        iconLayout = (LinearLayout) mView.findViewById(R.id.noti_title_layout);
        // Only this inner layout reacts to touch, not the whole inflated view.
        iconLayout.setOnTouchListener(mButtonTouchListener);

        // 플로팅버튼 숨김 설정 적용
        if (sharedPref.getBoolean("isServiceHiding",  false)) {
            // The window stays added while hidden, so the "showIcon" action only needs to change
            // visibility.
            iconLayout.setVisibility(View.GONE);
            CToast.makeTextAndShowCustom(mApp, "게임유틸이 자동실행되었습니다. 플로팅 버튼을 다시 표시하시려면 상단바를 내려서 게임유틸을 눌러주세요.",  Toast.LENGTH_LONG);
        }else{
            iconLayout.setVisibility(View.VISIBLE);
        }

        // Stored as a percentage; 75 gives alpha 0.75, and the default of 100 gives fully opaque.
        int x = sharedPref.getInt("game_alpha", 100);
        float alpha = x / 100f;
        mParams.alpha = alpha;

        isInitSuccess = true;

        // 기본으로 상단바 표시하기
        startForeground(NOTIFICATION_ID, createNotification());

        // 팅기는 버튼을 만들어줌
        BounceAnimation baseAnim = new BounceAnimation(iconLayout);
        // A single bounce lasting 100 ms, which draws attention to the button after it appears.
        baseAnim.setNumOfBounces(1).setDuration(100)
                .animate();
    }

    // 이 서비스 인위적으로 끊었을 때 자동으로 다시 살릴지 결정, 현재는 다시 살림.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 알림이 눌러졌을 때의 처리
        // 액션이 존재할 경우에만
        if( intent != null && intent.getAction() != null){
            String action = intent.getAction();
            switch (action) {
            case "showIcon":
                // iconLayout is null when onCreate skipped initUI for lack of permission, hence
                // the check.
                if (iconLayout != null) iconLayout.setVisibility(View.VISIBLE);
                // SharedPreferences 저장하기
                if(sharedPref == null) sharedPref =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sp = sharedPref.edit();
                sp.putBoolean("isServiceHiding", false);
                // commit writes synchronously, so the cleared flag is on disk before the next
                // start reads it.
                sp.commit();
                break;
            }
        }


        // 뷰가 초기화되지 않았을 때 반드시 한번 실행할 부분
        if (mWindowManager == null) {
            // Without permission initUI never called startForeground, so it is done here;
            // START_REDELIVER_INTENT asks the system to redeliver the last intent if the service
            // is killed.
            startForeground(NOTIFICATION_ID, createNotification());
            return START_REDELIVER_INTENT;
        }

        // START_STICKY restarts the service after a kill with a null intent, which the action
        // check above tolerates.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change such as rotation, an open menu is closed and the button is
        // shown again.
        if (ViewMode == 1) {
            mWindowManager.removeView(mToolsMenu);
            mWindowManager.addView(mView, mParams);
            ViewMode = 0;
        }
    }

    /**
     * 터치리스너 (화면에 등록된 뷰를 조작할때 사용)
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recomputed on every press, because rotation changes the screen width.
                setMaxPosition();
                MOVE_X = 0;
                MOVE_Y = 0;
                START_X = event.getRawX();
                START_Y = event.getRawY();
                PREV_X = mParams.x;
                PREV_Y = mParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offset from the touch start, not from the previous event, so PREV + offset
                // places the window under the finger.
                int x = (int) (event.getRawX() - START_X);
                int y = (int) (event.getRawY() - START_Y);
                // Because these sums only grow, once the threshold is crossed the rest of the
                // gesture is treated as a drag.
                MOVE_X += Math.abs(x);
                MOVE_Y += Math.abs(y);

                // For example, 50 dp at density 3.0 is 150 px; until the accumulated movement
                // exceeds that, the window does not move.
                if (MOVE_X > iconLimitMove || MOVE_Y > iconLimitMove) {
                    mParams.x = PREV_X + x;
                    mParams.y = PREV_Y + y;
                    // Despite its name, this call moves the overlay window to the new mParams
                    // position.
                    updateNotificationUI();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The same sums decide at release whether the gesture was a drag or a tap.
                if (MOVE_X > iconLimitMove || MOVE_Y > iconLimitMove) {

                    if (sharedPref.getBoolean("game_magneticEffect", true)) {// 자석효과 true 일때 왼쪽 오른쪽으로 붙임
                        // Snaps to the nearer side: with MAX_X 1000, an x of 600 goes to 1000 and
                        // an x of 400 goes to 0.
                        if (mParams.x > MAX_X / 2) {
                            mParams.x = MAX_X;
                        } else {
                            mParams.x = 0;
                        }
                    }

                    updateNotificationUI();
                    // 위치값 저장하기
                    SharedPreferences.Editor sp = sharedPref.edit();
                    // The saved position is read back in initUI the next time the service starts.
                    sp.putInt("game_x", mParams.x);
                    sp.putInt("game_y", mParams.y);
                    sp.commit();
                }else {
                    // 클릭으로 판단되면 메뉴창 띄우기
                    initiateMenuWindow(mParams);
                }
                break;
            }

            // Consuming every event makes sure MOVE and UP keep arriving at this listener.
            return true;
        }
    };

    /**
     * 현재 화면의 가로 세로 Max 값 구하기
     */
    private void setMaxPosition() {
        DisplayMetrics matrix = new DisplayMetrics();
        WindowManager cWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        cWindowManager.getDefaultDisplay().getMetrics(matrix);
        if (mView != null) {
            // Screen width minus button width, so x = MAX_X puts the button flush with the right
            // edge; for example, 1080 − 150 = 930. MAX_X stays −1 if mView is null.
            MAX_X = matrix.widthPixels - mView.getWidth();
            MAX_Y = matrix.heightPixels - mView.getHeight();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // dp 값을 픽셀로 변환
    private int dpToPixel(int dp) {
        // For example, 50 dp at density 2.0 gives 100 px; any fraction is dropped by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 화면에 띄운 플로팅 뷰의 위치를 갱신합니다.
     */
    public void updateNotificationUI() {
        if (mWindowManager != null) {
            try {
                // WindowManager throws IllegalArgumentException when mView is not attached, for
                // example while the menu is shown in its place; the exception is ignored.
                mWindowManager.updateViewLayout(mView, mParams);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private Notification createNotification() {
        Intent nIntent = new Intent(this, GameUtilServiceKitkat2.class);
        nIntent.setAction("showIcon");
        // The tap goes to this service's onStartCommand with action "showIcon", where the button
        // is shown again.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, nIntent, 0);

        Notification.Builder mNotification = new Notification.Builder(this);
        mNotification.setWhen(java.lang.System.currentTimeMillis());
        mNotification.setSmallIcon(R.mipmap.notification);
        mNotification.setContentTitle(getString(R.string.app_name));
        mNotification.setContentText("플로팅 버튼으로 표시하려면 여기를 누르세요.");
        mNotification.setPriority(Notification.PRIORITY_MAX);
        mNotification.setContentIntent(pendingIntent);

        return mNotification.build();
    }

    private void initiateMenuWindow(WindowManager.LayoutParams parameter) {
        // 버튼을 누르면 메뉴창을 띄움.
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new menu view is inflated on each tap, and it replaces mView until it is closed.
        mToolsMenu = inflater.inflate(R.layout.gametools_menu, null);

        // Fires for taps on the menu background that no child button handles, and closes the menu.
        mToolsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;
            }
        });

        CFrameLayout layout2 = (CFrameLayout) mToolsMenu.findViewById(R.id.service_root_view);
        // The menu window lacks FLAG_NOT_FOCUSABLE, so it can take key events, and CFrameLayout
        // passes them here so back closes the menu.
        layout2.setMyKeyEventCallbackListener(new CFrameLayout.MyKeyEventCallbackListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mWindowManager.removeView(mToolsMenu);
                    mWindowManager.addView(mView, mParams);
                    ViewMode = 0;
                }
            }
        });

        // 오레오에서는 타입설정이 다르므로.
        WindowManager.LayoutParams params2;
        if(Build.VERSION.SDK_INT >= 26){
            // A full-screen window; FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to
            // windows behind it.
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }else{
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        // All menu buttons are handled by this service's onClick.
        mToolsMenu.findViewById(R.id.bt_app).setOnClickListener(this);
        mToolsMenu.findViewById(R.id.bt_internet).setOnClickListener(this);
        mToolsMenu.findViewById(R.id.bt_clean).setOnClickListener(this);

        mToolsMenu.findViewById(R.id.screen_guard).setOnClickListener(this);

        mToolsMenu.findViewById(R.id.screen_capture).setOnClickListener(this);
        mToolsMenu.findViewById(R.id.screen_record).setOnClickListener(this);

        mToolsMenu.findViewById(R.id.service_close).setOnClickListener(this);

        // The button is removed before the menu is added, keeping a single window; ViewMode 1 is
        // later read by onDestroy, onConfigurationChanged and the close paths.
        mWindowManager.removeView(mView);
        mWindowManager.addView(mToolsMenu, params2);
        ViewMode = 1;
    }

    @Override
    public void onClick(View v) {
        // Every branch except screen_capture and screen_record first swaps the menu back to the
        // button.
        switch (v.getId()) {
            case R.id.bt_app:
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;

                PackageManager packageManager = null;
                String targetPackage = "";
                packageManager = getPackageManager();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                targetPackage = pref.getString("TARGET_PACKAGE", "");
                // When no launch intent is found, for example because the app is not installed, a
                // toast is shown instead.
                Intent i = packageManager.getLaunchIntentForPackage(targetPackage);
                if(i != null) {
                    startActivity(i);
                } else {
                    CToast.makeTextAndShowCustom(mApp, "앱이 설치되지 않았습니다.", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.service_close:
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;

                // The window stays attached while the button is hidden, and the saved flag keeps
                // it hidden on later starts until the notification is tapped.
                if (iconLayout != null) iconLayout.setVisibility(View.GONE);
                // SharedPreferences 저장하기
                SharedPreferences.Editor sp = sharedPref.edit();
                sp.putBoolean("isServiceHiding", true);
                sp.commit();
                CToast.makeTextAndShowCustom(mApp, "플로팅 버튼을 다시 표시하시려면 상단바를 내려서 게임유틸을 눌러주세요.",  Toast.LENGTH_LONG);
                break;
            case R.id.bt_clean:
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;

                if(booster != null) {
                    // The result comes back through CleanListener.onFinished and mHandler.
                    booster.startClean();
                }
                break;
            case R.id.bt_internet:
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;

                // 화면 방향에 따라 가로용 또는 세로용 서비스 실행
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Chooses the landscape or portrait variant from the current orientation.
                    startService(new Intent(getApplication(), NotificationUIInternetLand.class));
                } else {
                    startService(new Intent(getApplication(), NotificationUIInternet.class));
                }
                break;
            case R.id.screen_guard:
                mWindowManager.removeView(mToolsMenu);
                mWindowManager.addView(mView, mParams);
                ViewMode = 0;

                // 화면 방향에 따라 가로용 또는 세로용 서비스 실행
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The service stops itself before starting the screen guard, and onDestroy
                    // then removes the button window.
                    stopSelf();
                    startService(new Intent(getApplication(), ScreenGuardServiceLand.class));
                } else {
                    stopSelf();
                    startService(new Intent(getApplication(), ScreenGuardService.class));
                }
                break;
        case R.id.screen_capture:
            // Below API 21 only a toast is shown; on newer versions this branch does nothing.
            if (Build.VERSION.SDK_INT <= 20) {
                CToast.makeTextAndShowCustom(getApplicationContext(), "스크린샷 기능은 안드로이드 5.0(롤리팝) 부터 사용가능합니다.",  Toast.LENGTH_SHORT);
            }
            break;
        case R.id.screen_record:
            if (Build.VERSION.SDK_INT <= 20) {
                CToast.makeTextAndShowCustom(getApplicationContext(), "녹화 기능은 안드로이드 5.0(롤리팝) 부터 사용가능합니다.",  Toast.LENGTH_SHORT);
            }
            break;
        }
    }

    /** 메모리 정리 결과를 메인 스레드에서 표시 */
    Handler mHandler = new Handler() {
        // The Handler is created while the service object is being built, so it is bound to that
        // thread's looper and the toast runs there.
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // arg1 is shown directly as the number before "MB".
                CToast.makeTextAndShowCustom(mApp, "메모리가 정리되었습니다." + msg.arg1 + "MB의 메모리가 사용가능합니다.", Toast.LENGTH_SHORT);
            }
        }
    };

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // The raw "level" extra is shown as a percent, with 0 when the extra is absent.
            int level = i.getIntExtra("level", 0);
            if(tvBattery != null) {
                tvBattery.setText(String.valueOf(level) + "%");
            }
        }
    };
}
