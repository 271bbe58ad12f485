/*
 * Shows a floating, resizable overlay window that lists recent notifications while the device is
 * in landscape. The service builds the overlay in initUI, adds it through WindowManager, and fills
 * a RecyclerView from database rows. After that it keeps the list current from NotificationEvent
 * objects posted on an Otto bus. Bus events, touch callbacks and the list loader all post codes to
 * mMonitorHandler, which drops every message until isInitSuccess is set. The move, resize and
 * opacity controls change the shared mParams, apply it with updateNotificationUI, and save
 * position, size and alpha to SharedPreferences. Closing the list, or turning the device to
 * portrait, stops this service and starts NotificationUI in its place.
 */
package com.cyrabex.gametools.notiservice;

import android.animation.Animator;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.easyandroidanimations.library.BlinkAnimation;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.ConversationActivity;
import com.cyrabex.gametools.activity.NeedInstallActivity;
import com.cyrabex.gametools.activity.SettingsActivity;
import com.cyrabex.gametools.activity.Tutorial1Activity;
import com.cyrabex.gametools.activity.Tutorial2Activity;
import com.cyrabex.gametools.adapter.NoticeAdapter;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.services.NotificationUIInternet;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.squareup.otto.Subscribe;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Started (not bound) overlay service; it is also its own accelerometer listener, so a shake can
 * reveal the overlay while the service runs.
 */
public class NotificationUILandExpand extends Service implements SensorEventListener {

    /**
     * Event codes used both as NotificationEvent.getEvent() values and as msg.what in
     * mMonitorHandler, so each value must stay distinct. The values are not in declaration order
     * (EVENT_SET_APP_ICON is 11, EVENT_HIDE_LIST is 9). A code with no case in the handler, such
     * as EVENT_GUIDE, passes through with no effect.
     */
    public static final int EVENT_RECOVER_CURRENT_LIST = 0,
            EVENT_UPDATE_CURRENT_LIST = 1,
            EVENT_READ_CURRENT_LIST = 2,
            EVENT_GUIDE = 3,
            EVENT_FLASH = 4,
            EVENT_FLASH_ERROR = 5,
            EVENT_UPDATE_CURRENT_LIST_SILENCE = 6,
            EVENT_OPEN_LIST = 7,
            EVENT_CLOSE_LIST = 8,
            EVENT_SET_APP_ICON = 11,
            EVENT_HIDE_LIST = 9,
            EVENT_MAGNETIC = 12,
            EVENT_UPDATE_UI = 10,
            EVENT_SET_ICON_SIZE = 13,
            EVENT_START_SEND_SERVICE = 14,
            EVENT_CLOSE_LIST_BG = 15;

    /**
     * Private code whose handler case opens the list with the reveal animation and blinks the
     * close button.
     */
    private static final int EVENT_FIRST_SERVICE_START = 16;

    private BootstrapButton btResizeLeft, btResizeRight;

    private WindowManager mWindowManager;
    /**
     * Overlay window parameters shared by initUI, the move and resize listeners, the opacity seek
     * bar and the magnetic snap; a change reaches the screen only when updateNotificationUI passes
     * it to updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;
    private SensorManager sensorManager;
    private Sensor acSensor;
    private SharedPreferences sharedPref;
    private PowerManager pm;
    private PackageManager packageManager;

    /**
     * Shake detection state: lastTime is when the last sample was taken, and samples closer than
     * 100 ms are skipped.
     */
    private long lastTime;
    private float speed;
    /**
     * Axis values from the previous taken sample; onSensorChanged compares their sum against the
     * new sum.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    private float x;
    private float y;
    private float z;
    /**
     * Time of the last accepted shake; a new shake within 500 ms of it is ignored.
     */
    private long lastEventTime;

    /**
     * Compared against the scaled speed from onSensorChanged, not a raw acceleration in m/s².
     */
    private static final int SHAKE_THRESHOLD = 800;
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView recyclerView;
    private NoticeAdapter mAdapter;


    private View mView;

    /**
     * Right and bottom limits for the window origin. They stay -1 until setMaxPosition or the
     * magnetic case measures the display and the view.
     */
    private int MAX_X = -1;
    private int MAX_Y = -1;
    /**
     * Drag state for the move handle: the window origin and the raw touch point at ACTION_DOWN,
     * plus the distance moved so far.
     */
    private int PREV_X, PREV_Y;
    private int MOVE_X, MOVE_Y;
    private float START_X, START_Y;
    private LinearLayout listLayout, listLayoutChild;
    private LinearLayout notiHeader, notiFooter;
    private RecyclerServiceTouchListener onTouchListener;

    private ProcessApplication mApp;
    /**
     * Set to true by openListView; EVENT_UPDATE_CURRENT_LIST takes a different path depending on
     * it.
     */
    private boolean expanded = false;
    /**
     * Read by onDestroy to decide whether the next instance should start hidden through
     * ProcessApplication.isHidingRestart.
     */
    private boolean isHide = false;

    /**
     * Constant true, so the accelerometer listener is registered whenever a SensorManager is
     * available.
     */
    private final boolean isShakeEnable = true;

    private DiscreteSeekBar sBar;

    /**
     * While true, a resize drag hides the list contents and shows the red background, and
     * ACTION_UP restores both.
     */
    private boolean isDummyShow = true;


    /**
     * Minimum window width for the resize handles, set to 150 dp in pixels by initUI; a drag that
     * would reach this width or less is not applied.
     */
    int limitWidth = 0;

    /**
     * Registers on the bus before anything else, so events can arrive even when the UI is not
     * built. Without overlay permission initUI is skipped, isInitSuccess stays false and the
     * handler ignores every message.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MainThreadBusProvider.getInstance().register(this);
        if (canDrawOverlayViews(this)) {
            initUI();
        }
    }

    @Override
    public void onDestroy() {
        // The view was added, and the receiver registered, only in a completed initUI, so both are
        // undone only when isInitSuccess is true.
        if (mWindowManager != null) {
            if (mView != null && isInitSuccess) {
                mWindowManager.removeView(mView);
                if (vReceiver != null) {
                    unregisterReceiver(vReceiver);
                }
            }
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // Taken together, the three branches set isHidingRestart to (isHide || isHidingRestart):
        // it becomes false only when both are false.
        if (isHide) {
            ProcessApplication.isHidingRestart = true;
        } else if (isHide == false && ProcessApplication.isHidingRestart) {
            ProcessApplication.isHidingRestart = true;
        } else {
            ProcessApplication.isHidingRestart = false;
        }

        // Frees the Glide memory cache filled by the adapter's image loads.
        Glide.get(this).clearMemory();
        // Any exception from unregister is ignored, so super.onDestroy still runs.
        try {
            MainThreadBusProvider.getInstance().unregister(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Registered for volume-change broadcasts in initUI; its onReceive has an empty body, so these
     * broadcasts change nothing.
     */
    public class VolumeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Created with the service, so the null check in onDestroy always passes.
     */
    private VolumeKeyReceiver vReceiver = new VolumeKeyReceiver();

    /**
     * Builds the overlay in a fixed order: mParams must exist before addView, the view must be
     * added before its children are wired, and isInitSuccess is set near the end. Messages queued
     * during this method run after it returns, on the same main looper, so by then they see
     * isInitSuccess as true.
     */
    private void initUI() {
        mApp = (ProcessApplication) getApplication();
        packageManager = getPackageManager();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        mWindowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        mView = inflater.inflate(R.layout.notification_list_expand, null);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // 50 dp in pixels; at density 2.0 this is 100.
        iconLimitMove = dpToPixel(50);

        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);

        // Despite its name, this is a fixed 250 dp width (500 px at density 2.0), used by
        // openListView as the default for the saved width_land.
        screenWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, this.getResources().getDisplayMetrics());
        // Creates mParams; the gravity and position lines below write into it.
        setMiniLayoutParam(false);

        // With START|TOP gravity, mParams.x and y are offsets from the top-left corner, which the
        // move and snap code relies on.
        mParams.gravity = Gravity.START | Gravity.TOP;

        mParams.x = 0;
        // Starts 20 dp below the top edge on the left side, until a move or snap changes it.
        mParams.y = mApp.dpToPixel(20);

        // Adds the view with mParams as they are here; the saved alpha is applied later, at the
        // first updateNotificationUI call.
        mWindowManager.addView(mView, mParams);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Combined with the insertions at index 0 in FinishLoad, this puts the newest item at
        // position 0, the position that openListView and EVENT_UPDATE_CURRENT_LIST scroll to.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        recyclerView = (RecyclerView) mView.findViewById(R.id.noti_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });
        // The touch helper gets the window manager and the root view, and handles row clicks, long
        // clicks and swipes on the list.
        onTouchListener = new RecyclerServiceTouchListener(
                mApp,
                recyclerView,
                mWindowManager,
                mView);
        // Long click opens the notification's own content intent. If that fails, it launches the
        // source app; if that fails too, it shows a toast. closeListView behaves the same for true
        // or false, so the AutoHide flag only changes the argument passed.
        onTouchListener.setLongClickable(true, new RecyclerServiceTouchListener.OnRowLongClickListener() {
            @Override

            public void onRowLongClicked(int position) {
                // Guards against positions from the touch helper that are outside the current
                // list.
                if (position >= 0 && position < mAdapter.msgs.size()) {
                    try {
                        // Rows built by setMsgListItems have a null notification, so for them this
                        // line throws and the catch launches the app instead.
                        mAdapter.msgs.get(position).getNotification().getNotification().contentIntent.send();
                        if (sharedPref.getBoolean("AutoHide", false)) {
                            closeListView(true);
                        } else {
                            closeListView(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure here, such as a missing package or no launch intent, ends in
                        // the launch-failed toast.
                        try {
                            String packagename = mAdapter.msgs.get(position).getPackageName();
                            PackageManager pm = NotificationUILandExpand.this.getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
                            startActivity(launchIntent);

                            if (sharedPref.getBoolean("AutoHide", false)) {
                                closeListView(true);
                            } else {
                                closeListView(false);
                            }
                        } catch (Exception f) {
                            CToast.makeTextAndShowCustom(mApp, getString(R.string.launch_app_fail), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
        // A plain click opens the conversation for the row's group, but only for rows whose group
        // id is not -1.
        onTouchListener.setClickable(new RecyclerServiceTouchListener.OnRowClickListener() {
            @Override

            public void onRowClicked(int position) {
                if (position >= 0 && position < mAdapter.msgs.size() && mAdapter.msgs.get(position).getGroupId() != -1) {
                    if (sharedPref.getBoolean("AutoHide", false)) {
                        closeListView(true);
                    } else {
                        closeListView(false);
                    }
                    Intent intent = new Intent(mApp, ConversationActivity.class);
                    intent.putExtra("groupid", mAdapter.msgs.get(position).getGroupId());

                    intent.putExtra("groupname", mAdapter.msgs.get(position).getGroup());
                    intent.putExtra("packagename", mAdapter.msgs.get(position).getPackageName());
                    intent.putExtra("fromService", true);
                    // NEW_TASK is needed because the activity is started from a Service context;
                    // CLEAR_TOP reuses an existing conversation screen in that task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            }

            @Override
            public void onIndependentViewClicked(int a, int b) {

            }

        }, new RecyclerServiceTouchListener.OnMySwipeListener() {
            // A swipe past the rows (position < 0) only closes the open background. Otherwise
            // reply needs the package checked by getPackageInfo to be installed; if it is missing,
            // the install prompt activity opens.
            @Override
            public void onSwipeOptionsOpened(int position) {
                if (position < 0) {
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    return;
                }
                try {
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                    if (mAdapter != null && mAdapter.getItemCount() > 0 && mAdapter.msgs != null && mAdapter.msgs.size() > 0) {
                        // Reply is offered only if the application holds a status bar notification
                        // under the key "package_group". For example, package "a.b" and group "G"
                        // give "a.b_G".
                        if (mApp.getSbn(mAdapter.msgs.get(position).getPackageName() + "_" + mAdapter.msgs.get(position).getGroup()) != null) {
                            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                            // The send service is started through the handler with the row
                            // position as msg.obj, after the open background has been closed.
                            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_START_SEND_SERVICE, position));
                        } else {
                            CToast.makeTextAndShowCustom(mApp, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                        }
                    } else {
                        CToast.makeTextAndShowCustom(mApp, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    closeListView(false);
                    Intent intent = new Intent(mApp, NeedInstallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }

        });
        // Sets up swiping with list_layout as the moving row and rowBG as the revealed background;
        // taps on the options do nothing.
        onTouchListener.setSwipeable(R.id.list_layout, R.id.rowBG, new RecyclerServiceTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position) {


            }
        });

        // Swiping is enabled only above API 19, and the reply button below is hidden on the same
        // versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            onTouchListener.setSwipeable(true);
        } else {
            onTouchListener.setSwipeable(false);
        }

        if (recyclerView != null) {
            if (onTouchListener != null) {
                recyclerView.addOnItemTouchListener(onTouchListener);
            }
        }
        // The adapter loads images through a Glide request manager tied to the application, and
        // its msgs list is the data every handler case reads and changes.
        mAdapter = new NoticeAdapter(this, mApp, Glide.with(mApp));
        recyclerView.setAdapter(mAdapter);


        listLayout = (LinearLayout) mView.findViewById(R.id.noti_list_layout);
        // The round background is swapped to round_red during a resize drag and restored on
        // release.
        listLayout.setBackgroundResource(R.drawable.round);
        listLayout.setVisibility(View.VISIBLE);

        listLayoutChild = (LinearLayout) mView.findViewById(R.id.noti_list_child);

        limitWidth = mApp.dpToPixel(150);

        sBar = (DiscreteSeekBar) mView.findViewById(R.id.sk_popup);

        // Opacity control: a value of 75 sets mParams.alpha to 0.75, applies it at once and saves
        // 75 as "alpha". Only changes made by the user are saved, so calls to setProgress from
        // code do not write back.
        sBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                                             @Override
                                             public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {

                                                 if (fromUser) {
                                                     if (mParams != null) {
                                                         mParams.alpha = (float) value / 100;
                                                         updateNotificationUI();
                                                         SharedPreferences.Editor editor = sharedPref.edit();
                                                         editor.putInt("alpha", value);
                                                         editor.commit();
                                                     }
                                                 }
                                             }

                                             @Override
                                             public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                                             }

                                             @Override
                                             public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                                             }
                                         }
        );
        // Restores the saved opacity (default 100, fully opaque) on the bar and in mParams; the
        // window shows it at the next updateNotificationUI.
        sBar.setProgress(sharedPref.getInt("alpha", 100));
        mParams.alpha = (float) sharedPref.getInt("alpha", 100) / 100;

        // Close swaps this overlay for the NotificationUI service.
        BootstrapButton off = (BootstrapButton) mView.findViewById(R.id.bt_close);
        off.setText(getString(R.string.close));
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopSelf();
                startService(new Intent(mApp, NotificationUI.class));
            }

        });
        // Hide shows the two tutorial screens the first time only, marks isTempHide, and stops the
        // service. The button is set to GONE right after, so this code runs only if something
        // makes it visible again.
        BootstrapButton hide = (BootstrapButton) mView.findViewById(R.id.bt_hide);
        hide.setText(getString(R.string.hide));
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sharedPref.getBoolean("isFirstServiceStart", false)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isFirstServiceStart", true);
                    editor.commit();

                    Intent tutorial2 = new Intent(NotificationUILandExpand.this, Tutorial2Activity.class);
                    tutorial2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tutorial2);

                    Intent tutorial1 = new Intent(NotificationUILandExpand.this, Tutorial1Activity.class);
                    tutorial1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tutorial1);
                }
                isTempHide = true;
                Glide.get(mApp).clearMemory();

                stopSelf();
                // The toast is posted to the current looper, so it shows after this click has been
                // handled, once stopSelf has been requested.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CToast.makeTextAndShow(mApp, getString(R.string.temp_hide));
                    }
                });
            }
        });
        hide.setVisibility(View.GONE);

        BootstrapButton reply = (BootstrapButton) mView.findViewById(R.id.bt_reply);
        reply.setText(getString(R.string.reply));
        // The reply button always targets position 0, the newest row, after the same
        // installed-package check used by the swipe path.
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                    if (mAdapter != null && mAdapter.getItemCount() > 0 && mAdapter.msgs != null && mAdapter.msgs.size() > 0) {
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_START_SEND_SERVICE, 0));
                    } else {
                        CToast.makeTextAndShowCustom(mApp, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    closeListView(false);
                    Intent intent = new Intent(mApp, NeedInstallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }

        });
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            reply.setVisibility(View.GONE);
        }

        // Dragging this handle moves the whole window through mButtonMoveListener.
        mView.findViewById(R.id.move).setOnTouchListener(mButtonMoveListener);

        // Opens SettingsActivity with a ServiceHide extra after closing the list.
        mView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeListView(false);
                Intent intent = new Intent(mApp, SettingsActivity.class);
                intent.putExtra("ServiceHide", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        // Closes the list and starts the NotificationUIInternet service.
        mView.findViewById(R.id.bt_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeListView(false);
                Intent internet = new Intent(mApp, NotificationUIInternet.class);
                startService(internet);
            }
        });


        notiHeader = (LinearLayout) mView.findViewById(R.id.noti_header);
        notiFooter = (LinearLayout) mView.findViewById(R.id.noti_footer);

        // The accelerometer drives shake detection in onSensorChanged.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        acSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensorManager != null) {
            if (isShakeEnable) {
                sensorManager.registerListener(this, acSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Loads the stored rows; if any exist, it queues EVENT_RECOVER_CURRENT_LIST, which runs
        // after initUI returns.
        setMsgListItems();

        btResizeLeft = (BootstrapButton) mView.findViewById(R.id.bt_resize_left);
        btResizeLeft.setOnTouchListener(mResizeLeftTouchListener);
        btResizeLeft.setVisibility(View.VISIBLE);

        btResizeRight = (BootstrapButton) mView.findViewById(R.id.bt_resize_right);
        btResizeRight.setOnTouchListener(mResizeRightTouchListener);
        btResizeRight.setVisibility(View.VISIBLE);

        // The list height becomes the display height minus 100 dp; for example, 1080 px at density
        // 3 gives 1080 - 300 = 780 px.
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        layoutParams.height = metrics.heightPixels - mApp.dpToPixel(100);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.requestLayout();

        // Registers for the volume-change broadcast; onDestroy unregisters it under the same
        // isInitSuccess condition.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(vReceiver, filter);

        isInitSuccess = true;
        // The message is queued ahead of EVENT_OPEN_LIST from the end of this method, so the
        // handler processes the hide first and the open second.
        if (ProcessApplication.isHidingRestart) {
            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));
        }

        // Reset sets the list height and the window width to 200 dp and shows a fixed toast. These
        // values are not saved, so the next openListView reads width_land again.
        mView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecyclerView notiList = (RecyclerView) mView.findViewById(R.id.noti_list);
                notiList.getLayoutParams().height = dpToPixel(200);
                mParams.width = dpToPixel(200);
                updateNotificationUI();
                CToast.makeTextAndShowCustom(mApp, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
            }
        });
        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_OPEN_LIST));
    }

    /**
     * Rebuilds the adapter list from database rows. Rows are read from last to first and each is
     * inserted at index 0, so cursor rows r0, r1, r2 become [r2], then [r1, r2], then [r0, r1,
     * r2], the cursor's own order. Columns used: 1 title, 2 content, 3 time, 5 package, 8 millis,
     * 9 group id, 11 image path.
     */
    private void setMsgListItems() {
        if (mAdapter.msgs != null) {
            mAdapter.msgs.clear();
        }
        Cursor noti_c = null;
        int count = 0;
        Drawable img, appImg;
        try {
            noti_c = DatabaseManager.getInstance().getLimitData();
            if (noti_c != null) {
                if (noti_c.moveToLast()) {
                    do {
                        img = null;
                        appImg = null;
                        String title = noti_c.getString(1);
                        String targetTitle = title + noti_c.getString(5);
                        // Images are looked up by the title joined with the package name. With no
                        // image cursor, both icons fall back to the launcher icon; an empty cursor
                        // leaves both icons null.
                        Cursor c = DatabaseManager.getInstance().getImageCursor(targetTitle);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                img = GameUtil.ConvertStoD(mApp, c.getString(0));
                                appImg = GameUtil.ConvertStoD(mApp, c.getString(1));
                            }
                            if (c != null) {
                                c.close();
                            }
                        } else {
                            img = NotificationUILandExpand.this.getResources().getDrawable(R.drawable.ic_launcher);
                            appImg = NotificationUILandExpand.this.getResources().getDrawable(R.drawable.ic_launcher);
                        }

                        NotificationData msg = new NotificationData();
                        msg.setNotification(null);
                        msg.setContent(noti_c.getString(2));
                        msg.setIcon(img);
                        msg.setTime(noti_c.getString(3));
                        msg.setUnread(false);
                        msg.setPackageName(noti_c.getString(5));
                        msg.setAppIcon(appImg);
                        msg.setMilies(noti_c.getLong(8));
                        msg.setGroupId(noti_c.getInt(9));
                        msg.setImgPath(noti_c.getString(11));


                        // A row gets message type 1 only when the GameUtil photo check passes and
                        // its image path is not the empty string; every other row gets type 0.
                        if (GameUtil.isKakaoPhoto(msg.getPackageName(), msg.getContent())) {
                            if (!"".equals(msg.getImgPath())) {
                                msg.setMessageType(1);
                            } else {
                                msg.setMessageType(0);
                            }
                        } else {
                            msg.setMessageType(0);
                        }

                        String group = DatabaseManager.getInstance().getGroupName(noti_c.getInt(9));
                        msg.setGroup(group);
                        // The title is set after the row is inserted, which still reaches the list
                        // because the same object is referenced there.
                        mAdapter.msgs.add(0, msg);
                        count++;
                        // A stored literal text "null" is shown as an empty title.
                        if ("null".equals(title)) {
                            title = "";
                        }
                        msg.setTitle(title);
                    } while (noti_c.moveToPrevious());
                }
            }

        } catch (IllegalStateException e) {
        }
        if (noti_c != null) {
            noti_c.close();
        }

        // With no rows there is nothing to restore, so no message is queued.
        if (count > 0) {
            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_RECOVER_CURRENT_LIST));
        }
    }

    /**
     * In portrait this service hands over to NotificationUI; other orientations change nothing
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                startService(new Intent(mApp, NotificationUI.class));
                stopSelf();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sets the largest origin that keeps the view on screen: a 1920 px wide display and a 500 px
     * wide view give MAX_X = 1420.
     */
    private void setMaxPosition() {
        DisplayMetrics matrix = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);

        if (mView != null) {
            MAX_X = matrix.widthPixels - mView.getWidth();
            MAX_Y = matrix.heightPixels - mView.getHeight();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Shows the list at the saved landscape width (default 250 dp), scrolls to the newest row and
     * applies mParams. It also clears isHidingRestart, so a later onDestroy passes the hidden
     * state on only if isHide is set.
     */
    public void openListView(boolean anim) {
        ProcessApplication.isHidingRestart = false;
        mParams.width = sharedPref.getInt("width_land", screenWidth);
        listLayout.setVisibility(View.VISIBLE);

        expanded = true;

        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

        updateNotificationUI();

        // The circular reveal grows from the list centre, from radius 0 to the list width, over
        // 250 ms. Only EVENT_FIRST_SERVICE_START passes anim as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && anim == true) {
            try {
                Animator anim2 = ViewAnimationUtils.createCircularReveal(listLayout, listLayout.getWidth() / 2, listLayout.getHeight() / 2, 0, listLayout.getWidth());
                anim2.setInterpolator(new AccelerateInterpolator(1f));
                anim2.setDuration(250);
                anim2.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing means replacing this service with NotificationUI; anim is not read. The overlay view
     * itself is removed later, in onDestroy.
     */
    public void closeListView(boolean anim) {
        Glide.get(mApp).clearMemory();
        stopSelf();
        startService(new Intent(mApp, NotificationUI.class));
    }

    /**
     * Created during service construction on the main thread, so it runs on the main looper. Every
     * UI change triggered by a bus event goes through here.
     */
    private Handler mMonitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isInitSuccess) {
                return;
            }
            switch (msg.what) {
                case EVENT_OPEN_LIST:
                    if (mView != null) {
                        mView.setVisibility(View.VISIBLE);
                    }
                    openListView(false);
                    break;
                case EVENT_START_SEND_SERVICE:
                    // msg.obj is the boxed row position: the swiped row, or 0 from the reply
                    // button. stopSelf does not destroy the service at once, so the list can still
                    // be read after closeListView.
                    int position = (int) msg.obj;
                    closeListView(false);
                    Intent mIntent = new Intent(mApp, SendService.class);
                    mIntent.putExtra("title", mAdapter.msgs.get(position).getTitle());
                    mIntent.putExtra("groupId", mAdapter.msgs.get(position).getGroupId());
                    mIntent.putExtra("groupName", mAdapter.msgs.get(position).getGroup());
                    mIntent.putExtra("packageName", mAdapter.msgs.get(position).getPackageName());
                    startService(mIntent);
                    break;
                // Same close as the other paths, followed by a layout update and a list refresh
                // while the service is still alive.
                case EVENT_UPDATE_CURRENT_LIST_SILENCE:
                    closeListView(true);
                    updateNotificationUI();
                    if (isHide) {
                        isHide = false;
                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case EVENT_FLASH:

                    Camera cam = null;
                    try {
                        // Blinks the torch for 100ms on the main thread. If no camera is
                        // available, the flash error is shown; an opened camera is always released.
                        cam = Camera.open();
                        Camera.Parameters p = cam.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(p);
                        cam.startPreview();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                        cam.stopPreview();
                    } catch (Exception e) {
                        mMonitorHandler.sendEmptyMessage(EVENT_FLASH_ERROR);
                    } finally {
                        if (cam != null) {
                            cam.release();
                        }
                    }

                    break;
                case EVENT_FLASH_ERROR:
                    CToast.makeTextAndShowCustom(mApp, getString(R.string.flash_error), Toast.LENGTH_SHORT);
                    break;
                case EVENT_SET_ICON_SIZE:

                    break;
                case EVENT_MAGNETIC:
                    // Runs only with the magneticEffect preference on. MAX_X is measured again
                    // because the view width may have changed since the last touch, then the
                    // snapped position is saved. Example: MAX_X 1420 and x 800 give 800 > 710, so
                    // x becomes 1420.
                    if (sharedPref.getBoolean("magneticEffect", false)) {
                        DisplayMetrics matrix = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                        if (mView != null) {
                            MAX_X = matrix.widthPixels - mView.getWidth();
                        }
                        if (mParams.x > MAX_X / 2) { // 아이콘이 화면의 절반보다 (오른쪽) 있을 경우 (MAX_X : 오른쪽 끝에 위치)
                            mParams.x = MAX_X;
                        } else {
                            mParams.x = 0;
                        }
                        updateNotificationUI();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("x", mParams.x);
                        editor.putInt("y", mParams.y);
                        editor.commit();
                    }
                    break;
                // The hide is queued and runs after this message, while the stopping service is
                // still alive.
                case EVENT_CLOSE_LIST:
                    closeListView(false);
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));
                    break;
                case EVENT_HIDE_LIST:
                    if (mView != null) {
                        mView.setVisibility(View.GONE);
                    }
                    break;
                case EVENT_UPDATE_CURRENT_LIST: {
                    // When the list is open, it is shown and scrolled smoothly to position 0,
                    // where FinishLoad inserted the new row. When it is not open, the whole view
                    // is shown instead. In both cases isTempHide keeps a temporarily hidden
                    // overlay from reappearing.
                    if (expanded == true) {
                        updateNotificationUI();
                        if (listLayout != null) {
                            if (isTempHide == false) {
                                listLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (recyclerView != null) {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } else {
                        if (mView != null) {
                            if (isTempHide == false) {
                                mView.setVisibility(View.VISIBLE);
                            }
                        }
                        updateNotificationUI();

                        if (isHide) {
                            isHide = false;
                        }

                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    sharedPref.getBoolean("flashEffect", false);
                }
                break;
                // Closes any row whose swipe background is open, then applies the layout again.
                case EVENT_CLOSE_LIST_BG:
                    onTouchListener.closeVisibleBG();
                    updateNotificationUI();
                    break;
                case EVENT_READ_CURRENT_LIST:
                    // Marks every row as read before the adapter redraws.
                    Iterator<NotificationData> i = mAdapter.msgs.iterator();
                    while (i.hasNext()) {
                        NotificationData data = i.next();
                        data.setUnread(false);
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();

                        Iterator<NotificationData> ii = mAdapter.msgs.iterator();
                        while (ii.hasNext()) {
                            NotificationData data = ii.next();
                            if (data.isUnread()) {
                                ProcessApplication.unReadCount++;
                            }
                        }
                    }
                    break;
                // Sent by setMsgListItems after it loads rows; it redraws the list and makes the
                // overlay visible.
                case EVENT_RECOVER_CURRENT_LIST:

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    if (mView != null) {
                        mView.setVisibility(View.VISIBLE);
                    }
                    updateNotificationUI();

                    break;
                case EVENT_UPDATE_UI:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        updateNotificationUI();
                    }
                    break;
                // Refreshes the open list, then calls openListView with the reveal animation and
                // blinks the close button 5 times over 5000 ms.
                case EVENT_FIRST_SERVICE_START:
                    if (expanded == true) {
                        updateNotificationUI();
                        if (listLayout != null) {
                            listLayout.setVisibility(View.VISIBLE);
                        }
                        if (recyclerView != null) {
                            recyclerView.smoothScrollToPosition(0);
                        }

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    openListView(true);
                    new BlinkAnimation(mView.findViewById(R.id.bt_close)).setNumOfBlinks(5).setDuration(5000).animate();
                    break;
            }
        }
    };

    /**
     * Set by the hide button; while true, EVENT_UPDATE_CURRENT_LIST does not make the list or the
     * view visible.
     */
    private boolean isTempHide = false;
    /**
     * 250 dp in pixels, set in initUI. It is the default landscape width, not the display width.
     */
    private int screenWidth = 0;
    private int iconLimitMove = 0;
    /**
     * Set only after initUI completes. It gates mMonitorHandler and the view removal in onDestroy.
     */
    private boolean isInitSuccess = false;

    /**
     * Set to true on every drag move of the window.
     */
    private boolean isMiniViewMoved = false;

    /**
     * Samples the accelerometer at most about every 100 ms. speed = |(x+y+z) -
     * (lastX+lastY+lastZ)| / elapsed ms × 10000. Example: a sum changing from 9.8 to 19.8 over 110
     * ms gives 10 / 110 × 10000 ≈ 909, which exceeds 800 and counts as a shake.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            x = event.values[DATA_X];
            y = event.values[DATA_Y];
            z = event.values[DATA_Z];

            long currentTime = System.currentTimeMillis();
            long gabOfTime = (currentTime - lastTime);
            if (gabOfTime > 100) {
                lastTime = currentTime;
                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];
                speed = (Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime) * 10000;
                if (speed > SHAKE_THRESHOLD) {
                    // A second shake within 500 ms of the last accepted one only updates the
                    // baseline and returns.
                    if (currentTime - lastEventTime < 500) {
                        lastX = event.values[DATA_X];
                        lastY = event.values[DATA_Y];
                        lastZ = event.values[DATA_Z];
                        return;
                    }

                    // A shake shows the overlay only when the shakeOpen preference is on;
                    // otherwise it just resets the debounce time.
                    if (sharedPref.getBoolean("shakeOpen", false)) {
                        mView.setVisibility(View.VISIBLE);
                    }

                    lastEventTime = currentTime;

                }
                // The baseline is updated on every taken sample, so the next speed measures the
                // change since this one.
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns null, so the service cannot be bound; it works only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The pixel value is cut off, not rounded: 50 dp at density 2.625 is 131.25, which becomes
     * 131.
     */
    private int dpToPixel(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
        return px;
    }

    /**
     * API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
     * TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key input reach the app underneath. The starting
     * MATCH_PARENT width is replaced by openListView. doubleMode is not read.
     */
    private void setMiniLayoutParam(boolean doubleMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Below API 21 the permission is assumed. Settings.canDrawOverlays exists only from API 23, so
     * on API 21 and 22 the call throws NoSuchMethodError and the reflection check is used instead.
     */
    private boolean canDrawOverlayViews(Context con) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            return Settings.canDrawOverlays(con);
        } catch (NoSuchMethodError e) {
            return canDrawOverlaysUsingReflection(con);
        }
    }

    /**
     * Calls the hidden AppOpsManager.checkOp(int, int, String) by reflection with op code 24, the
     * calling uid and a fixed package string. Only MODE_ALLOWED returns true; any exception gives
     * false.
     */
    private boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class managerClass = AppOpsManager.class;
            Method dispatchMethod = managerClass.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (int) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), "com.cestlavie.minialimi");
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Otto subscriber for NotificationEvent; a null event is ignored. EVENT_UPDATE_CURRENT_LIST is
     * handled here first, icon size changes do nothing, and every other code is forwarded
     * unchanged to mMonitorHandler.
     */
    @Subscribe
    public void FinishLoad(NotificationEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getEvent()) {
            case EVENT_SET_ICON_SIZE:

                if (event.getIconSize() > 0) {
                    if (mView != null) {
                    }
                }
                break;
            case EVENT_UPDATE_CURRENT_LIST:

                // A new notification cancels any pending start-hidden state.
                ProcessApplication.isHidingRestart = false;
                if (mAdapter != null && mAdapter.msgs != null && mMonitorHandler != null) {
                    if (event.getNotiData() != null) {
                        // Keeps at most 20 rows: at 20 the oldest (last) row is removed before the
                        // new one goes in at index 0, so the list stays at 20.
                        if (mAdapter.msgs.size() >= 20) {
                            mAdapter.msgs.remove(mAdapter.msgs.size() - 1);
                        }

                        if (event.getNotiData() != null) {
                            mAdapter.msgs.add(0, event.getNotiData());
                        }
                        // The redraw is queued only when the event carries data; an event without
                        // data changes nothing.
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(event.getEvent()));
                        break;

                    }
                    break;
                } else {
                    break;
                }
            default:
                if (mMonitorHandler != null) {
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(event.getEvent()));
                }
                break;
        }

    }

    /**
     * Applies the current mParams to the overlay. updateViewLayout throws IllegalArgumentException
     * when the view is not attached to the window manager, and that case is ignored.
     */
    public void updateNotificationUI() {
        if (mWindowManager != null) {
            try {
                mWindowManager.updateViewLayout(mView, mParams);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Window drag: DOWN stores the start touch point and origin, MOVE places the window at the
     * stored origin plus the total offset, and UP snaps the window to the nearest side edge and
     * saves x and y. It returns true for every event, so the handle consumes the whole gesture.
     */
    private View.OnTouchListener mButtonMoveListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Refreshes MAX_X and MAX_Y at the start of each drag.
                    setMaxPosition();
                    MOVE_X = 0;
                    MOVE_Y = 0;
                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;

                    break;
                case MotionEvent.ACTION_MOVE:

                    isMiniViewMoved = true;

                    int x_diff_move = (int) (event.getRawX() - START_X);
                    int y_diff_move = (int) (event.getRawY() - START_Y);

                    // Adds the total offset from the start point on each move, not the step since
                    // the last move; offsets of 10 and then 20 px add up to 30.
                    MOVE_X += Math.abs(x_diff_move);
                    MOVE_Y += Math.abs(y_diff_move);

                    // Each position is computed from the origin stored at DOWN, so errors from
                    // earlier move events do not accumulate.
                    mParams.x = PREV_X + x_diff_move;
                    mParams.y = PREV_Y + y_diff_move;
                    updateNotificationUI();
                    break;
                case MotionEvent.ACTION_UP:
                    SharedPreferences.Editor editor = sharedPref.edit();

                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    // This local value is the display width in pixels; it hides the 250 dp field
                    // of the same name within this block.
                    int screenWidth = dm.widthPixels;

                    // The side is chosen by the window centre. Example: screen 1920, width 500, x
                    // 900 gives a centre of 1150, which is more than 960, so x becomes 1420, and
                    // that x is saved.
                    if (mParams.x + (mParams.width / 2) > screenWidth / 2) {
                        mParams.x = screenWidth - mParams.width;
                        editor.putInt("x", mParams.x);
                        editor.putInt("y", mParams.y);
                    } else {
                        mParams.x = 0;
                        editor.putInt("x", 0);
                        editor.putInt("y", mParams.y);
                    }
                    updateNotificationUI();
                    editor.commit();

                    break;
            }
            return true;
        }
    };

    /**
     * Left-edge resize: dragging left widens the window, because width = start width - horizontal
     * offset. Example: a start width of 600 and a drag of -100 give 700. Vertical drag changes the
     * list height. MOVE and UP use listParams, which only a preceding DOWN sets.
     */
    private View.OnTouchListener mResizeLeftTouchListener = new View.OnTouchListener() {
        private ViewGroup.LayoutParams listParams;
        private int prevWidth, prevHeight;
        private float rSTART_X, rSTART_Y;
        DisplayMetrics dm = new DisplayMetrics();

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();

                    rSTART_X = motionEvent.getRawX();
                    rSTART_Y = motionEvent.getRawY();
                    prevWidth = mParams.width;
                    prevHeight = recyclerView.getHeight();

                    // Holds the list's own layout params, which MOVE changes in place as the drag
                    // goes on.
                    listParams = mView.findViewById(R.id.noti_list).getLayoutParams();
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

                    CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);

                    // The list contents are hidden and the background turns red while dragging, so
                    // only the frame is redrawn on each move.
                    if (isDummyShow) {
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }

                    updateNotificationUI();
                    break;
                case MotionEvent.ACTION_MOVE:

                    int diff_X_move = (int) (motionEvent.getRawX() - rSTART_X);
                    int diff_Y_move = (int) (motionEvent.getRawY() - rSTART_Y);

                    // A move is applied only while the new width stays above limitWidth; otherwise
                    // the window keeps its last applied size.
                    if (prevWidth - diff_X_move > limitWidth) {
                        listParams.height = prevHeight + diff_Y_move;
                        mParams.width = prevWidth - diff_X_move;
                        updateNotificationUI();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    CToast.hide();
                    // Saves the size from the drag as the landscape defaults that openListView
                    // reads.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("height_land", listParams.height);
                    editor.putInt("width_land", mParams.width);

                    if (isDummyShow) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        // If the list plus 85 dp would be taller than the display, the height is
                        // limited and the saved height_land is overwritten. Example: display 1080
                        // px at density 3 (85 dp is 255 px) and a list of 900 px give 1155 > 1080,
                        // so the height becomes 825.
                        int recyclerViewHeight = recyclerView.getHeight() + mApp.dpToPixel(85);
                        if (metrics.heightPixels < recyclerViewHeight) {
                            layoutParams.height = metrics.heightPixels - mApp.dpToPixel(85);
                            recyclerView.setLayoutParams(layoutParams);
                            recyclerView.requestLayout();
                            editor.putInt("height_land", layoutParams.height);
                        }
                        updateNotificationUI();
                    }

                    editor.commit();

                    // Puts the seek bar back to the saved opacity; because this change does not
                    // come from the user, it is not saved again.
                    sBar.setProgress(sharedPref.getInt("alpha", 100));

                    break;
            }
            return true;
        }
    };

    /**
     * Right-edge resize: width = start width + horizontal offset, so dragging right widens the
     * window. With a start width of 600 and limitWidth 300 (150 dp at density 2), a drag of -300
     * gives 300, which is not above the limit, so that move is skipped.
     */
    private View.OnTouchListener mResizeRightTouchListener = new View.OnTouchListener() {
        private ViewGroup.LayoutParams listParams;
        private int prevWidth, prevHeight;
        private float rSTART_X, rSTART_Y;
        DisplayMetrics dm = new DisplayMetrics();

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();
                    rSTART_X = motionEvent.getRawX();
                    rSTART_Y = motionEvent.getRawY();
                    prevWidth = mParams.width;
                    prevHeight = recyclerView.getHeight();
                    // Captured at DOWN and read by MOVE and UP, so the gesture must begin on this
                    // button.
                    listParams = mView.findViewById(R.id.noti_list).getLayoutParams();
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);

                    if (isDummyShow) {
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }

                    updateNotificationUI();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x_diff_move = (int) (motionEvent.getRawX() - rSTART_X);
                    int y_diff_move = (int) (motionEvent.getRawY() - rSTART_Y);

                    if (prevWidth + x_diff_move > limitWidth) {
                        listParams.height = prevHeight + y_diff_move;
                        mParams.width = prevWidth + x_diff_move;
                        updateNotificationUI();
                    }


                    break;
                case MotionEvent.ACTION_UP:
                    CToast.hide();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The release handling matches the left handle: save the size, restore the
                    // list, limit the height to the display minus 85 dp, then restore the seek
                    // bar.
                    editor.putInt("height_land", listParams.height);
                    editor.putInt("width_land", mParams.width);

                    if (isDummyShow) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        int recyclerViewHeight = recyclerView.getHeight() + mApp.dpToPixel(85);
                        if (metrics.heightPixels < recyclerViewHeight) {
                            layoutParams.height = metrics.heightPixels - mApp.dpToPixel(85);
                            recyclerView.setLayoutParams(layoutParams);
                            recyclerView.requestLayout();
                            editor.putInt("height_land", layoutParams.height);
                        }
                        updateNotificationUI();
                    }

                    editor.commit();

                    sBar.setProgress(sharedPref.getInt("alpha", 100));

                    break;
            }
            return true;
        }
    };

}
