/*
 * Runs a floating, expanded notification list as an overlay window and keeps it in step with
 * incoming notification events. onCreate registers with the event bus and, when overlay drawing is
 * allowed, initUI builds the window, loads stored messages from the database and wires the
 * buttons, the drag handle, the resize handles and the accelerometer. Bus events reach FinishLoad,
 * which edits the adapter's list and posts a code to mMonitorHandler; the handler then changes
 * views and pushes mParams to the window through updateNotificationUI. Window position, size and
 * alpha live in mParams and persist in SharedPreferences under "x", "y", "width", "height" and
 * "alpha". Closing the list stops this service and starts NotificationUI in its place.
 */
package com.cyrabex.gametools.notiservice;

import android.animation.Animator;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.Display;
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
import java.util.List;

/**
 * A started service that owns one overlay view, and also listens to the accelerometer so a shake
 * can make that view visible again.
 */
public class NotificationUIExpand extends Service  implements SensorEventListener{

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView recyclerView;

    /**
     * Compared against speed from onSensorChanged, which is the change in x+y+z divided by the
     * elapsed milliseconds and multiplied by 10000.
     */
    private static final int SHAKE_THRESHOLD = 800;
    /**
     * Indexes 0, 1 and 2 into SensorEvent.values for the x, y and z axes.
     */
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;
    /* Sensor manager and sensor */
    private SensorManager sensorManager;
    private Sensor acSensor;

    /* Acceleration values and shake speed */
    private float x, y, z;
    /**
     * Previous sample, used for the difference that gives speed.
     */
    private float lastX, lastY, lastZ;
    private float speed;

    /* Time of the last sample and of the last shake */
    private long lastTime;
    /**
     * Time of the last accepted shake; shakes within 500 ms of it are ignored.
     */
    private long lastEventTime;
    private BootstrapButton btResizeLeft;
    private BootstrapButton btResizeRight;


    /**
     * Message codes for mMonitorHandler; FinishLoad forwards NotificationEvent.getEvent() values
     * as these codes, so the numbers must match the senders.
     */
    public static final int EVENT_RECOVER_CURRENT_LIST = 0;
    public static final int EVENT_UPDATE_CURRENT_LIST = 1;
    public static final int EVENT_READ_CURRENT_LIST = 2;
    public static final int EVENT_GUIDE = 3;
    public  static final int EVENT_FLASH =4;
    public  static final int EVENT_FLASH_ERROR =5;
    public static final int EVENT_UPDATE_CURRENT_LIST_SILENCE =6;
    public static final int EVENT_OPEN_LIST =7;
    public static final int EVENT_CLOSE_LIST =8;
    public static final int EVENT_HIDE_LIST =9;
    public static final int EVENT_UPDATE_UI =10;
    public static final int EVENT_SET_APP_ICON= 11;
    public static final int EVENT_MAGNETIC= 12;
    public static final int EVENT_SET_ICON_SIZE= 13;
    public static final int EVENT_START_SEND_SERVICE= 14;
    public static final int EVENT_CLOSE_LIST_BG= 15;
    private static final int EVENT_FIRST_SERVICE_START=16;

    /**
     * -1 until setMaxPosition or the magnetic case computes screen size minus view size.
     */
    private int MAX_X = -1;
    private int MAX_Y = -1;
    /**
     * Set to true by openListView; it picks the branch EVENT_UPDATE_CURRENT_LIST takes.
     */
    private boolean expanded = false;
    /**
     * Read in onDestroy so that a hidden state carries over into
     * ProcessApplication.isHidingRestart.
     */
    private boolean isHide = false;

    private ProcessApplication mApp;

    /**
     * Layout of the overlay window, made by setMiniLayoutParam. Changes to x, y, width or alpha
     * take effect only when updateNotificationUI passes it to the window manager.
     */
    private WindowManager.LayoutParams mParams;

    private WindowManager mWindowManager;
    private View mView;

    private SharedPreferences sharedPref;

    private NoticeAdapter mAdapter;

    private DiscreteSeekBar sBar;

    @Override public void onAccuracyChanged( Sensor sensor, int accuracy ) {
    }
    private final boolean isShakeEnable = true;
    /**
     * While true, a resize drag hides the list contents and shows a red background until the
     * finger lifts.
     */
    private boolean isDummyShow = true;
    /**
     * Minimum window width in pixels for resize drags, set to 150 dp in initUI.
     */
    int limitWidth =0;
    private RecyclerServiceTouchListener onTouchListener;
    private LinearLayout listLayout;
    private LinearLayout listLayoutChild;


    /**
     * Registered for the volume-changed broadcast in initUI and unregistered in onDestroy; its
     * onReceive does nothing.
     */
    private VolumeKeyReceiver vReceiver = new VolumeKeyReceiver();
    /**
     * Holds 250 dp in pixels, the default window width when no "width" is saved.
     */
    private int screenWidth =0;
    public class VolumeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Set at the end of initUI. Until then the handler drops every message, and onDestroy skips
     * removing the view and unregistering the receiver, since neither was done.
     */
    private boolean isInitSuccess = false;
    private boolean isMiniViewMoved = false;
    private LinearLayout notiHeader;
    private LinearLayout notiFooter;
    /**
     * While true, list updates do not make the list or the root view visible.
     */
    private boolean isTempHide = false;

    private PackageManager packageManager;
    private PowerManager pm;

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so the service can only be started and not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before the permission check, so events can arrive even when no UI is
        // built; the handler then ignores them because isInitSuccess stays false.
        MainThreadBusProvider.getInstance().register(this);
        if (canDrawOverlayViews(this))
            initUI();
    }

    /**
     * Created during service construction on the main thread, so every case below runs on the UI
     * thread and may touch views. The code of each message is checked only when it is handled, so
     * messages posted during initUI act once isInitSuccess is true.
     */
    private Handler mMonitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every message until initUI has finished, for example when overlay permission
            // was missing.
            if(!isInitSuccess)return;
            switch(msg.what){
                // Refreshes the list if it is already expanded, then always opens it with the
                // reveal animation and blinks the close button 5 times over 5000 ms.
                case EVENT_FIRST_SERVICE_START:
                    if(expanded){
                        updateNotificationUI();
                        if(listLayout != null){
                            listLayout.setVisibility(View.VISIBLE);
                        }

                        if(recyclerView !=null)
                            recyclerView.smoothScrollToPosition(0);
                        if(mAdapter != null){
                            mAdapter.notifyDataSetChanged();
                        }


                    }
                    openListView(true);
                    BlinkAnimation blinkAnimation = new BlinkAnimation(mView.findViewById(R.id.bt_close));
                    blinkAnimation.setNumOfBlinks(5);
                    blinkAnimation.setDuration(5000);
                    blinkAnimation.animate();
                    break;
                // Posted by setMsgListItems once at least one stored row has loaded; it refreshes
                // the adapter, shows the root view and pushes the layout.
                case EVENT_RECOVER_CURRENT_LIST:
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                    if(mView != null)
                        mView.setVisibility(View.VISIBLE);
                    updateNotificationUI();

                    break;
                // Posted by FinishLoad after it puts a new item at index 0. When expanded, the
                // list is shown and scrolled to position 0 so the new item is in view; otherwise
                // only the root view is shown.
                case EVENT_UPDATE_CURRENT_LIST:
                    if(true == expanded){
                        updateNotificationUI();
                        if(listLayout != null)
                            if(!isTempHide)
                                listLayout.setVisibility(View.VISIBLE);
                        if(recyclerView !=null)
                            recyclerView.smoothScrollToPosition(0);
                    }else{

                        if(mView != null){
                            if(!isTempHide)
                                mView.setVisibility(View.VISIBLE);
                        }
                        updateNotificationUI();
                        if(isHide){
                            isHide = false;
                        }
                    }
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }

                    sharedPref.getBoolean("flashEffect",false);
                    break;
                // Clears the unread flag on every item and refreshes. Any item still unread
                // afterwards is added to the global unread count.
                case EVENT_READ_CURRENT_LIST:
                    List<NotificationData> list = mAdapter.msgs;
                    for(NotificationData data:list){
                        data.setUnread(false);
                    }
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                        list = mAdapter.msgs;
                        for(NotificationData data:list){
                            if(data.isUnread()){
                                ProcessApplication.unReadCount++;
                            }
                        }
                    }
                    break;
                case EVENT_HIDE_LIST:
                    if(mView != null)
                        mView.setVisibility(View.GONE);
                    break;
                case EVENT_UPDATE_UI:
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                        updateNotificationUI();
                    }
                    break;
                case EVENT_FLASH:

                    Camera camera = null;
                    try {
                        // This pulses the torch for 100 ms. Thread.sleep holds the handler's
                        // thread for that time. A camera failure shows the flash error, and the
                        // camera is released either way.
                        camera = Camera.open();
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        camera.stopPreview();
                    }catch(Exception e){
                        // The error is posted as a separate message, so its toast shows after this
                        // case has released the camera.
                        mMonitorHandler.sendEmptyMessage(EVENT_FLASH_ERROR);
                    }finally{
                        if(camera != null)
                            camera.release();
                    }

                    break;
                case EVENT_FLASH_ERROR:
                    CToast.makeTextAndShowCustom(mApp,getString(R.string.flash_error),Toast.LENGTH_SHORT);
                    break;
                // closeListView stops this service and starts NotificationUI; the remaining steps
                // still run within this handler call.
                case EVENT_UPDATE_CURRENT_LIST_SILENCE:
                    closeListView(true);
                    updateNotificationUI();
                    if(isHide){
                        isHide = false;
                    }
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case EVENT_OPEN_LIST:
                    if(mView != null)
                        mView.setVisibility(View.VISIBLE);
                    openListView(false);
                    break;
                // Closes the list, then queues EVENT_HIDE_LIST so the root view is set GONE on a
                // later pass.
                case EVENT_CLOSE_LIST:
                    closeListView(false);
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));
                    break;
                // Sent from the swipe and reply paths to close the background that a swipe
                // revealed on a row.
                case EVENT_CLOSE_LIST_BG:
                    onTouchListener.closeVisibleBG();
                    updateNotificationUI();
                    break;
                // When the "magneticEffect" preference is on, the window snaps to whichever edge
                // its left x is nearer and the position is saved. For example, a 1080 px screen
                // and a 400 px view give MAX_X 680; x 400 is past 340, so x becomes 680.
                case EVENT_MAGNETIC: {
                         boolean magneticEffect = sharedPref.getBoolean("magneticEffect",false);
                        if(magneticEffect){
                            DisplayMetrics matrix = new DisplayMetrics();
                            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                            if(mView!= null)
                                MAX_X = matrix.widthPixels - mView.getWidth();
                            if(mParams.x > MAX_X/2){
                                mParams.x = MAX_X;
                            }else{
                                mParams.x = 0;
                            }
                            updateNotificationUI();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("x", mParams.x);
                            editor.putInt("y", mParams.y);
                            editor.commit();
                        }
                }
                    break;
                // msg.obj must be an Integer index into the adapter's list. The reply button sends
                // 0, the newest item. The row's title, group id, group name and package go to
                // SendService after the list is closed.
                case EVENT_START_SEND_SERVICE:
                    final int index = (Integer)msg.obj;
                    closeListView(false);

                    Intent intent = new Intent(mApp, SendService.class);
                    intent.putExtra("title",mAdapter.msgs.get(index).getTitle());
                    intent.putExtra("groupId",mAdapter.msgs.get(index).getGroupId());
                    intent.putExtra("groupName",mAdapter.msgs.get(index).getGroup());
                    intent.putExtra("packageName", mAdapter.msgs.get(index).getPackageName());
                    startService(intent);

                    break;

            }
        }
    };
    /**
     * The order matters here. Preferences and mParams must exist before addView, the adapter must
     * be set before setMsgListItems reads its list, and isInitSuccess is set before the final
     * messages are queued. Those messages run in the order RECOVER (if rows loaded), HIDE (if
     * restarting hidden), then OPEN, so the view ends up visible.
     */
    private void initUI(){
        mApp = (ProcessApplication)getApplication();
        packageManager = getPackageManager();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        mView = inflater.inflate(R.layout.notification_list_expand, null);

        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);


        // Drag threshold for mButtonTouchListener: 50 dp, about 150 px at density 3.
        iconLimitMove =  dpToPixel(50);
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // 250 dp in pixels, for example 750 px at density 3.
        screenWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250,getResources().getDisplayMetrics());
        // Creates mParams with MATCH_PARENT width; openListView later replaces the width with the
        // saved or default width.
        setMiniLayoutParam(false);
        mParams.gravity = Gravity.START | Gravity.TOP;
        // Restores the last saved position, defaulting to x 0 and y 20 dp.
        mParams.x = sharedPref.getInt("x", 0);
        mParams.y = sharedPref.getInt("y", mApp.dpToPixel(20));

        // The view must be attached before any updateViewLayout call; updateNotificationUI
        // swallows the IllegalArgumentException thrown for an unattached view.
        mWindowManager.addView(mView, mParams);

        mLinearLayoutManager = new LinearLayoutManager(this);

        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // These two settings flip the list's direction and stacking. Newest items are inserted at
        // index 0, and scrolling to position 0 brings them into view.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        recyclerView = (RecyclerView) mView.findViewById(R.id.noti_list);
        // The recycler's height comes from the saved "height" value, not from its contents.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(mLinearLayoutManager);

        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView reyclerView, int scroll_x, int scroll_y) {
                super.onScrolled(reyclerView, scroll_x, scroll_y);
            }
        });

        // One touch listener handles row clicks, long clicks and swipes for the recycler inside
        // the overlay window.
        onTouchListener =
                new RecyclerServiceTouchListener(mApp,recyclerView,mWindowManager,mView);
        // Long press sends the stored notification's content intent. Rows loaded from the database
        // carry a null notification, so that call throws and the code falls back to the app's
        // launch intent. If that is null or fails as well, a launch-failure toast is shown.
        onTouchListener.setLongClickable(true, new RecyclerServiceTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int position) {
                // Guards the list lookups below against stale positions.
                if(position < 0 || position >= mAdapter.msgs.size()){
                    return;
                }
                try{
                    PendingIntent resultPendingIntent = mAdapter.msgs.get(position).getNotification().getNotification().contentIntent;
                    resultPendingIntent.send();
                    if(sharedPref.getBoolean("AutoHide",false)){
                        closeListView(true);
                    }else
                        closeListView(false);
                }catch(Exception e){
                    e.printStackTrace();
                    try{
                        Intent intentPlay= getPackageManager().getLaunchIntentForPackage(mAdapter.msgs.get(position).getPackageName());

                        startActivity(intentPlay);
                        if(sharedPref.getBoolean("AutoHide",false)){
                            closeListView(true);
                        }else
                            closeListView(false);
                    }catch(Exception e1){
                        CToast.makeTextAndShowCustom(mApp,getString(R.string.launch_app_fail),Toast.LENGTH_SHORT);
                    }

                }
            }
        });
        // Row tap opens ConversationActivity for the row's group. Rows with group id -1 are
        // ignored. NEW_TASK is needed because the start comes from a service context.
        onTouchListener.setClickable(new RecyclerServiceTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

                if(position < 0 || position >= mAdapter.msgs.size())return;
                if(mAdapter.msgs.get(position).getGroupId() == -1)return ;
                if(sharedPref.getBoolean("AutoHide",false))
                    closeListView(true);
                else
                    closeListView(false);
                Intent chatting = new Intent(mApp, ConversationActivity.class);
                chatting.putExtra("groupid",mAdapter.msgs.get(position).getGroupId());
                chatting.putExtra("groupname",mAdapter.msgs.get(position).getGroup());
                chatting.putExtra("packagename", mAdapter.msgs.get(position).getPackageName());
                chatting.putExtra("fromService",true);
                chatting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(chatting);
            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {
            }
        }, new RecyclerServiceTouchListener.OnMySwipeListener() {
            // A negative position only closes the swipe background. Otherwise a fixed package must
            // be installed, or NeedInstallActivity opens. Next the list must not be empty, and the
            // app must hold an entry under the key package name + "_" + group name, for example
            // "pkg_Friends"; if so, a reply starts through SendService.
            @Override
            public void onSwipeOptionsOpened(int position) {
                if(position < 0 ){
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    return;
                }
                try{
                    packageManager.getPackageInfo("com.google.android.wearable.app",PackageManager.GET_META_DATA);
                    if(mAdapter == null || mAdapter.getItemCount() < 1 || mAdapter.msgs ==null || mAdapter.msgs.size() < 1)
                    {
                        CToast.makeTextAndShowCustom(mApp,getString(R.string.reply_disable),Toast.LENGTH_SHORT);
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                        return;
                    }

                    if (mApp.getSbn(mAdapter.msgs.get(position).getPackageName()+"_"+mAdapter.msgs.get(position).getGroup()) == null) {
                        CToast.makeTextAndShowCustom(mApp,getString(R.string.reply_disable),Toast.LENGTH_SHORT);
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                        return;
                    }else {
                        // Both messages go through the same handler, so the background closes
                        // before the send service starts.
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_START_SEND_SERVICE,position));
                    }

                }catch(PackageManager.NameNotFoundException e){
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    closeListView(false);

                    Intent intent = new Intent(mApp, NeedInstallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

            }
        });
        onTouchListener.setSwipeable(R.id.list_layout, R.id.rowBG, new RecyclerServiceTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position) {
            }
        });

        // Swiping is enabled only above KitKat; the reply button is hidden on KitKat and below to
        // match.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            onTouchListener.setSwipeable(true);
        } else {
            onTouchListener.setSwipeable(false);
        }
        
        if (recyclerView != null && onTouchListener != null) {
            recyclerView.addOnItemTouchListener(onTouchListener);
        }
        // The adapter's Glide requests are tied to the application context, not to a view.
        mAdapter = new  NoticeAdapter(this, mApp, Glide.with(mApp));
        recyclerView.setAdapter(mAdapter);


        // The round background shown here is swapped for round_red during resize drags and
        // restored on release.
        listLayout = (LinearLayout) mView.findViewById(R.id.noti_list_layout);
        listLayout.setBackgroundResource(R.drawable.round);
        listLayout.setVisibility(View.VISIBLE);
        listLayoutChild= (LinearLayout)mView.findViewById(R.id.noti_list_child);

        // For example, 300 px at density 2.
        limitWidth =   mApp.dpToPixel(150);

        sBar = (DiscreteSeekBar) mView.findViewById(R.id.sk_popup);
        // Only user changes (b true) are applied and saved. Progress 0 to 100 maps to alpha 0.0 to
        // 1.0, so 75 gives 0.75. The programmatic setProgress below passes false, so it writes
        // nothing.
        sBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                if(b && mParams != null){
                    mParams.alpha = i / 100f;
                    updateNotificationUI();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("alpha",i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }
        });
        sBar.setProgress(sharedPref.getInt("alpha",100));
        // Applied to mParams here and sent to the window on the next updateNotificationUI.
        mParams.alpha = sharedPref.getInt("alpha",100) / 100f;
        BootstrapButton btClose = (BootstrapButton) mView.findViewById(R.id.bt_close);
        btClose.setText(getString(R.string.close));
        // Swaps this expanded overlay for the NotificationUI service.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {
                stopSelf();
                startService(new Intent(mApp, NotificationUI.class));

            }
        });
        BootstrapButton btHide = (BootstrapButton) mView.findViewById(R.id.bt_hide);
        btHide.setText(getString(R.string.hide));
        btHide.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {
                // The tutorials are launched only once, guarded by "isFirstServiceStart", which is
                // written before they start.
                boolean isFirstServiceStart = sharedPref.getBoolean("isFirstServiceStart",false);
                if(!isFirstServiceStart){
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isFirstServiceStart",true);
                    editor.commit();
                    Intent t = new Intent(NotificationUIExpand.this,Tutorial2Activity.class);
                    t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(t);

                    Intent tutorial = new Intent(NotificationUIExpand.this,Tutorial1Activity.class);

                    tutorial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tutorial);
                }
                isTempHide = true;
                Glide.get(mApp).clearMemory();
                stopSelf();
                // The toast is posted so it runs after stopSelf has been requested.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CToast.makeTextAndShow(mApp,getString(R.string.temp_hide));
                    }
                });
            }
        });
        btHide.setVisibility(View.GONE);
        BootstrapButton btReply = (BootstrapButton) mView.findViewById(R.id.bt_reply);
        btReply.setText(getString(R.string.reply));
        // Makes the same installed-package check as the swipe path, then replies to index 0, the
        // newest item.
        btReply.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {

                try{
                    packageManager.getPackageInfo("com.google.android.wearable.app",PackageManager.GET_META_DATA);
                    if(mAdapter == null || mAdapter.getItemCount() < 1 || mAdapter.msgs ==null || mAdapter.msgs.size() < 1)
                    {
                        CToast.makeTextAndShowCustom(mApp,getString(R.string.reply_disable),Toast.LENGTH_SHORT);
                        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                        return;
                    }

                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_START_SEND_SERVICE, 0));
                }catch(PackageManager.NameNotFoundException e){
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_CLOSE_LIST_BG));
                    closeListView(false);
                    Intent intent = new Intent(mApp, NeedInstallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

            }
        });
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            btReply.setVisibility(View.GONE);
        }

        // The move handle uses mButtonMoveListener, which has no drag threshold and snaps to an
        // edge on release.
        mView.findViewById(R.id.move).setOnTouchListener(mButtonMoveListener);
        // Closes the overlay and opens settings with the "ServiceHide" extra.
        mView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {
                closeListView(false);
                Intent intent = new Intent(mApp, SettingsActivity.class);
                intent.putExtra("ServiceHide",true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        mView.findViewById(R.id.bt_internet).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {
                closeListView(false);
                Intent intent = new Intent(mApp, NotificationUIInternet.class);
                startService(intent);
            }
        });

        notiHeader = (LinearLayout) mView.findViewById(R.id.noti_header);
        notiFooter = (LinearLayout) mView.findViewById(R.id.noti_footer);
        // The accelerometer listener runs at normal delay until onDestroy unregisters it.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        acSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if ( null != sensorManager){
            sensorManager.registerListener(this, acSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        setMsgListItems();


        btResizeLeft = (BootstrapButton) mView.findViewById(R.id.bt_resize_left);
        btResizeLeft.setOnTouchListener(mResizeLeftTouchListener);
        btResizeLeft.setVisibility(View.VISIBLE);

        btResizeRight= (BootstrapButton) mView.findViewById(R.id.bt_resize_right);
        btResizeRight.setOnTouchListener(mResizeRightTouchListener);
        btResizeRight.setVisibility(View.VISIBLE);

       // Recycler height comes from the saved "height", defaulting to 300 dp.
       ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = sharedPref.getInt("height",mApp.dpToPixel(300));
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.requestLayout();


        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(vReceiver, mFilter);

        isInitSuccess = true;
        // Set by onDestroy when the service stopped while hidden; the queued hide runs before the
        // open queued at the end.
        if(ProcessApplication.isHidingRestart)
            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));

        // Resets the list height and window width to 200 dp each and shows a fixed notice.
        mView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {
                RecyclerView noti_list = (RecyclerView) mView.findViewById(R.id.noti_list);
                noti_list.getLayoutParams().height = dpToPixel(200);
                mParams.width = dpToPixel(200);
                updateNotificationUI();
                CToast.makeTextAndShowCustom(mApp,"화면사이즈가 리셋되었습니다.",Toast.LENGTH_SHORT);
            }
        });
        // Opens without animation; it also sets the width and clears isHidingRestart.
        mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_OPEN_LIST));
    }

    /**
     * Rebuilds the adapter list from the database. It walks the cursor from the last row back to
     * the first and inserts each row at index 0, so rows r0..rn end up in the list in that same
     * order. Columns read are 1 title, 2 content, 3 time, 5 package, 8 milliseconds, 9 group id
     * and 11 image path. An IllegalStateException stops the walk but keeps rows already added.
     */
    private void setMsgListItems(){
        if(mAdapter.msgs != null)
            mAdapter.msgs.clear();
        int i=0;
        Cursor messageCursor = null;
        try{

            messageCursor = DatabaseManager.getInstance().getLimitData();
            if(messageCursor != null && messageCursor.moveToLast()){
                do{
                    String title = messageCursor.getString(1);
                    String packageName = messageCursor.getString(5);
                    Drawable groupIcon;
                    Drawable appIcon;
                    // Icons are looked up by title + package name. A null cursor gives the
                    // launcher icon for both, and an empty cursor gives null icons.
                    Cursor iconCurosr = DatabaseManager.getInstance().getImageCursor(title+packageName);
                    if(iconCurosr != null){
                        if(iconCurosr.moveToFirst()){
                            groupIcon = GameUtil.ConvertStoD(mApp, iconCurosr.getString(0));
                            appIcon = GameUtil.ConvertStoD(mApp, iconCurosr.getString(1));
                        }else{
                            groupIcon = null;
                            appIcon = null;
                        }
                        if(iconCurosr != null)
                            iconCurosr.close();
                    }else{
                        groupIcon = getResources().getDrawable(R.drawable.ic_launcher);
                        appIcon = getResources().getDrawable(R.drawable.ic_launcher);

                    }

                    NotificationData data = new NotificationData();
                    data.setNotification(null);
                    data.setContent(messageCursor.getString(2));
                    data.setIcon(groupIcon);
                    data.setTime(messageCursor.getString(3));
                    data.setUnread(false);
                    data.setPackageName(messageCursor.getString(5));

                    data.setAppIcon(appIcon);
                    data.setMilies(messageCursor.getLong(8));
                    data.setGroupId(messageCursor.getInt(9));
                    String messageImgPath = messageCursor.getString(11);
                    data.setImgPath(messageImgPath);
                    // 1: photo message with an image path, 0: plain message
                    if(GameUtil.isKakaoPhoto(data.getPackageName(),data.getContent())){
                        if(!"".equals(data.getImgPath())){
                            data.setMessageType(1);
                        }else{
                            data.setMessageType(0);
                        }
                    }
                    else{
                        data.setMessageType(0);
                    }

                    data.setGroup(DatabaseManager.getInstance().getGroupName(messageCursor.getInt(9)));
                    mAdapter.msgs.add(0, data);
                    i++;
                    // The literal text "null" becomes an empty title. It is set after the add, but
                    // the list holds the same object, so the row still gets it.
                    if("null".equals(title)){
                        title = "";
                    }
                    data.setTitle(title);

                }while(messageCursor.moveToPrevious());
            }
        }catch(IllegalStateException e){

        }
        if(messageCursor != null)
            messageCursor.close();
        // Restores the view only when at least one row loaded.
        if(i>0){
            mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_RECOVER_CURRENT_LIST));
        }
    }
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape this service hands over to NotificationUI and stops; exceptions from that
        // are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

            try{
                final Intent intent = new Intent(mApp, NotificationUI.class);

                startService(intent);

                stopSelf();
            }catch(Exception e){

            }
        }
    }

    @Override
    public void onDestroy() {
        // The view and the receiver are released only when initUI completed, since only initUI
        // attached and registered them.
        if(mWindowManager != null && mView != null && isInitSuccess){
            mWindowManager.removeView(mView);
            if(vReceiver != null)
                unregisterReceiver(vReceiver);
        }
        if ( null != sensorManager){
            sensorManager.unregisterListener(this);
        }
        // A hidden state is carried into the next start: the flag stays true if it already was or
        // if this instance was hidden.
        if(isHide || ProcessApplication.isHidingRestart){
            ProcessApplication.isHidingRestart = true;
        }else{
            ProcessApplication.isHidingRestart = false;
        }
        Glide.get(this).clearMemory();
        try{
            MainThreadBusProvider.getInstance().unregister(this);
        }catch(Exception e){

        }
        super.onDestroy();
    }


    /**
     * Drag state shared by mButtonTouchListener and mButtonMoveListener: the start touch point,
     * the window position at touch-down and the summed movement.
     */
    private float START_X , START_Y;
    private int PREV_X, PREV_Y;
    private int MOVE_X, MOVE_Y;
    private int iconLimitMove =0;

    /**
     * Tells a tap from a drag by summed movement. Each move event adds the absolute offset from
     * the start point, not the step, so events at 10, 20 and 30 px sum to 60. At or below
     * iconLimitMove on both axes, release opens the list and resets the unread count. Above it,
     * release applies the optional magnetic snap and saves the position.
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int eventaction = event.getAction();
            switch( eventaction )
            {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();
                    MOVE_X = 0;
                    MOVE_Y = 0;
                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;
                    break;

                case MotionEvent.ACTION_MOVE :
                    int moveX = (int)(event.getRawX()-START_X);
                    int moveY = (int)(event.getRawY()-START_Y);
                    MOVE_X += Math.abs(moveX);
                    MOVE_Y += Math.abs(moveY);

                    if(MOVE_X > iconLimitMove || MOVE_Y > iconLimitMove)
                    {
                        mParams.x = PREV_X + moveX;
                        mParams.y = PREV_Y + moveY;
                        updateNotificationUI();
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    if(MOVE_X <= iconLimitMove&& MOVE_Y <= iconLimitMove)
                    {
                        if(mParams.x > MAX_X/2){
                            btResizeLeft.setVisibility(View.VISIBLE);
                            btResizeRight.setVisibility(View.VISIBLE);
                        }else{
                            btResizeLeft.setVisibility(View.VISIBLE);
                            btResizeRight.setVisibility(View.VISIBLE);
                        }

                        ProcessApplication.unReadCount =0;
                        openListView(true);
                    }
                    else{
                        boolean magneticEffect = sharedPref.getBoolean("magneticEffect",false);
                        if(magneticEffect){
                            if(mParams.x > MAX_X/2){
                                mParams.x = MAX_X;
                            }else{
                                mParams.x = 0;
                            }
                        }

                        updateNotificationUI();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("x", mParams.x);
                        editor.putInt("y", mParams.y);
                        editor.commit();

                    }
                    break;
            }
            return true;
        }
    };


    /**
     * Needs a measured view; before layout getWidth() is 0 and MAX_X equals the full screen width.
     */
    private void setMaxPosition()
    {
        DisplayMetrics matrix = new DisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
        if(mView != null){
            MAX_X = matrix.widthPixels - mView.getWidth();
            MAX_Y = matrix.heightPixels - mView.getHeight();
        }

    }


    /**
     * Moves the window on every move event. The position on release is saved, as the existing
     * comment describes.
     */
    private View.OnTouchListener mButtonMoveListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int eventaction = event.getAction();
            switch( eventaction )
            {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();
                    MOVE_X = 0;
                    MOVE_Y = 0;
                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;
                    break;

                case MotionEvent.ACTION_MOVE :
                    isMiniViewMoved = true;

                    int moveX = (int)(event.getRawX()-START_X);
                    int moveY = (int)(event.getRawY()-START_Y);

                    MOVE_X += Math.abs(moveX);
                    MOVE_Y += Math.abs(moveY);

                    mParams.x = PREV_X + moveX;
                    mParams.y = PREV_Y + moveY;
                    updateNotificationUI();

                    break;

                case MotionEvent.ACTION_UP:

                    SharedPreferences.Editor editor = sharedPref.edit();

                    DisplayMetrics matrix = new DisplayMetrics();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                    int width = matrix.widthPixels;
                    // The snap side is chosen by the window's centre. For example, on a 1080 px
                    // screen with a 600 px window at x 300, the centre 600 is past 540, so x
                    // becomes 1080 - 600 = 480, and that x is saved.
                    if(mParams.x + mParams.width/2> width/2){
                        mParams.x = width - mParams.width;
                        editor.putInt("x",mParams.x);
                        editor.putInt("y",mParams.y);
                    }else{
                        mParams.x =  0;
                        editor.putInt("x",0);
                        editor.putInt("y",mParams.y);
                    }

                    updateNotificationUI();
                    editor.commit();


                    break;
            }
            return true;
        }
    };

    /**
     * The left handle grows the window as the finger moves left. nWidth = prevWidth - moveX, so
     * 600 px with moveX -100 gives 700. The recycler height follows the vertical drag. Both are
     * applied only while nWidth exceeds limitWidth.
     */
    private View.OnTouchListener mResizeLeftTouchListener = new View.OnTouchListener(){
        private ViewGroup.LayoutParams params;
        private float rSTART_X , rSTART_Y;
        private int prevHeight,prevWidth;
        DisplayMetrics matrix = new DisplayMetrics();

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int eventaction = event.getAction();
            switch( eventaction )
            {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();
                    rSTART_X = event.getRawX();
                    rSTART_Y = event.getRawY();
                    prevWidth = mParams.width;
                    prevHeight = recyclerView.getHeight();

                    RecyclerView notiList = (RecyclerView)mView.findViewById(R.id.noti_list);
                    // This is the recycler's own layout params object; it is changed in place and
                    // picked up by the next window relayout.
                    params = notiList.getLayoutParams();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                    CToast.makeTextAndShowCustom(mApp,getString(R.string.drag),Toast.LENGTH_SHORT);
                    if(isDummyShow){
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    updateNotificationUI();
                    break;

                case MotionEvent.ACTION_MOVE :


                    int moveX = (int)(event.getRawX()-rSTART_X);
                    int moveY = (int)(event.getRawY()-rSTART_Y);

                    int nWidth = prevWidth - moveX;

                    if(nWidth > limitWidth){
                        params.height =  prevHeight + moveY;
                        mParams.width = nWidth;
                        updateNotificationUI();
                    }

                    break;

                // Saves the size. If the list plus 85 dp would not fit the screen, the height is
                // clamped and saved again. For example, with a 1920 px screen, an 1800 px list and
                // 255 px for 85 dp, the height becomes 1665.
                case MotionEvent.ACTION_UP:
                    CToast.hide();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("height",params.height);
                    editor.putInt("width",mParams.width);

                    if(isDummyShow){
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        int recyclerHeight = recyclerView.getHeight();


                        if( metrics.heightPixels < recyclerHeight + mApp.dpToPixel(85)){
                            lp.height = metrics.heightPixels - mApp.dpToPixel(85);
                            recyclerView.setLayoutParams(lp);
                            recyclerView.requestLayout();
                            editor.putInt("height",lp.height);
                        }

                        updateNotificationUI();
                    }
                    editor.commit();
                    // Resets the seek bar from the saved alpha; this programmatic change is not
                    // persisted again.
                    sBar.setProgress(sharedPref.getInt("alpha",100));
                    break;
            }
            return true;
        }
    };

    /**
     * Mirror of the left handle: nWidth = prevWidth + moveX, so dragging right widens the window,
     * with the same limit and clamp on release.
     */
    private View.OnTouchListener mResizeRightTouchListener = new View.OnTouchListener(){
        private ViewGroup.LayoutParams params;
        private float rSTART_X , rSTART_Y;
        private int prevHeight,prevWidth;
        DisplayMetrics matrix = new DisplayMetrics();
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int eventaction = event.getAction();
            switch( eventaction )
            {
                case MotionEvent.ACTION_DOWN:
                    setMaxPosition();
                    rSTART_X = event.getRawX();
                    rSTART_Y = event.getRawY();
                    prevWidth = mParams.width;
                    prevHeight = recyclerView.getHeight();

                    RecyclerView notiList = (RecyclerView)mView.findViewById(R.id.noti_list);
                    params = notiList.getLayoutParams();
                    ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                    CToast.makeTextAndShowCustom(mApp,getString(R.string.drag),Toast.LENGTH_SHORT);
                    if(isDummyShow){
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    updateNotificationUI();
                    break;

                case MotionEvent.ACTION_MOVE :
                    int moveX = (int)(event.getRawX()-rSTART_X);
                    int moveY = (int)(event.getRawY()-rSTART_Y);
                    int nWidth = prevWidth + moveX;

                    if(nWidth> limitWidth){
                        params.height =  prevHeight + moveY;
                        mParams.width = nWidth;
                        updateNotificationUI();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    CToast.hide();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("height",params.height);
                    editor.putInt("width",mParams.width);

                    if(isDummyShow){
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        int recyclerHeight = recyclerView.getHeight();

                        if( metrics.heightPixels < recyclerHeight + mApp.dpToPixel(85)){
                            lp.height =  metrics.heightPixels - mApp.dpToPixel(85);
                            recyclerView.setLayoutParams(lp);
                            recyclerView.requestLayout();
                            editor.putInt("height",lp.height);
                        }

                        updateNotificationUI();
                    }
                    editor.commit();
                    sBar.setProgress(sharedPref.getInt("alpha",100));
                    break;
            }
            return true;
        }
    };



    /**
     * Shows and sizes the list. The width is the saved "width" or 250 dp, and the list is
     * refreshed and scrolled to the start. On Lollipop and later, when withAnim is true, a 250 ms
     * circular reveal grows from the centre out to the layout width; an IllegalStateException
     * there is caught so the list still opens.
     */
    public void openListView(boolean withAnim){
        ProcessApplication.isHidingRestart = false;

        mParams.width = sharedPref.getInt("width",screenWidth);

        listLayout.setVisibility(View.VISIBLE);

        expanded = true;
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        updateNotificationUI();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && withAnim){
            try{

                Animator anim = ViewAnimationUtils.createCircularReveal(listLayout,listLayout.getWidth()/2, listLayout.getHeight()/2, 0 ,listLayout.getWidth());
                anim.setInterpolator(new AccelerateInterpolator(1f));
                anim.setDuration(250);
                anim.start();

            }catch(IllegalStateException e){
                e.printStackTrace();
            }

        }



    }

    /**
     * Frees Glide's memory cache, stops this service and starts NotificationUI to take over.
     */
    public void closeListView(boolean isHide){
        Glide.get(mApp).clearMemory();

        stopSelf();
        startService(new Intent(mApp, NotificationUI.class));
    }



    /**
     * Samples at most once every 100 ms. For example, if x+y+z moves from 9.8 to 19.8 over 120 ms,
     * speed is 10 / 120 * 10000 ≈ 833, above 800, so it counts as a shake. A shake within 500 ms
     * of the last one only updates the stored values. With the "shakeOpen" preference on, a shake
     * makes the root view visible.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){

            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            long curTime = System.currentTimeMillis();
            long diffTime = (curTime - lastTime);
            if(diffTime > 100){

                lastTime = curTime;
                x = event.values[DATA_X];
                y = event.values[DATA_Y];
                z = event.values[DATA_Z];

                speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;

                if(speed > SHAKE_THRESHOLD){

                    if(curTime - lastEventTime < 500){
                        lastX = event.values[DATA_X];
                        lastY = event.values[DATA_Y];
                        lastZ = event.values[DATA_Z];
                        return;
                    }
                    if(sharedPref.getBoolean("shakeOpen",false))
                        mView.setVisibility(View.VISIBLE);
                    lastEventTime = curTime;
                }
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
            }
        }
    }
    /**
     * Converts using display density, truncating; for example 50 dp at density 3 gives 150.
     */
    private int dpToPixel(int dp){
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Replaces mParams with a new object. API 26 and later uses the application-overlay type,
     * earlier versions the system-alert type. The window is not focusable, so key input goes to
     * the app beneath.
     */
    private void setMiniLayoutParam(boolean isTouchAble){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Pushes the current mParams to the window. The exception thrown when the view is not attached
     * is swallowed, so calls before addView or after removeView do nothing.
     */
    public void updateNotificationUI() {
        if (mWindowManager != null) {
            try{
                mWindowManager.updateViewLayout(mView, mParams);
            }catch (IllegalArgumentException e){

            }
         }
    }
    /**
     * Below Lollipop this returns true. Settings.canDrawOverlays exists from API 23; on earlier
     * levels calling it throws NoSuchMethodError, and the reflective AppOps check is used instead.
     */
    private boolean canDrawOverlayViews(Context con){
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) return true;
        try {
            return  Settings.canDrawOverlays(con);
        }
        catch(NoSuchMethodError e){
            return canDrawOverlaysUsingReflection(con);
        }
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with the op code, the calling uid and a fixed
     * package name. It returns true only for MODE_ALLOWED and false on any exception.
     */
    private boolean canDrawOverlaysUsingReflection(Context context) {

        try {

            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz =  AppOpsManager.class;
            Method dispatchMethod =  clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});

            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer)dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(),"com.cestlavie.minialimi"});

            return  AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Bus subscriber. New notifications are capped at 20 items: at 20 the last item is removed
     * before the new one goes in at index 0, so the count stays at 20. Icon-size events are
     * dropped, and every other code is forwarded to the handler unchanged.
     */
    @Subscribe
    public void FinishLoad(NotificationEvent event) {
        if(event == null) return;
        switch(event.getEvent()){
            case EVENT_UPDATE_CURRENT_LIST:
                ProcessApplication.isHidingRestart = false;
                if(mAdapter!=null&&mAdapter.msgs != null
                        &&mMonitorHandler!=null&&event.getNotiData()!= null){
                    if(mAdapter.msgs.size()>=20)
                        mAdapter.msgs.remove(mAdapter.msgs.size()-1);
                    if(event.getNotiData()!= null){
                        mAdapter.msgs.add(0,event.getNotiData());
                    }
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(event.getEvent()));
                }
                break;
            case EVENT_SET_ICON_SIZE:
                break;
            default:
                if(mMonitorHandler != null){
                    mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(event.getEvent()));
                }
                break;
        }
    }



}
