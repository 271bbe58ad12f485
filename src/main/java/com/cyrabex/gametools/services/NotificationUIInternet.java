/*
 * Runs a floating web browser as an overlay window drawn above other apps from a started service.
 * initUI inflates the layout, attaches it to the WindowManager at the saved position, wires the
 * AdvancedWebView, toolbar, favourites spinner, address bar and touch listeners, and finally opens
 * the expanded panel. The overlay switches between an expanded browser panel (openListView) and a
 * small draggable icon (closeListView). Every change is made by mutating the shared mParams and
 * then calling updateNotificationUI. mMonitorHandler maps the EVENT_ codes onto these same steps.
 * Position, size, opacity and the last page are saved in the default SharedPreferences, so the
 * next start restores them.
 */
package com.cyrabex.gametools.services;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CFrameLayout;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * The overlay is only built when onCreate finds overlay permission, so the service can exist with
 * no view at all; onDestroy and mMonitorHandler check isInitSuccess for that case.
 */
public class NotificationUIInternet extends Service {
    private static final int EVENT_FIRST_SERVICE_START = 16;
    /**
     * Fallback address used whenever the "lastpage" or "homepage" preference has never been
     * written.
     */
    private static final String WEB_DEFAULT_URL = "http://www.naver.com";

    /**
     * Message codes read by mMonitorHandler.handleMessage; a code with no case in its switch
     * passes through with no effect.
     */
    public static final int EVENT_RECOVER_CURRENT_LIST = 0;
    public static final int EVENT_UPDATE_CURRENT_LIST = 1;
    public static final int EVENT_READ_CURRENT_LIST = 2;
    public static final int EVENT_GUIDE = 3;
    public static final int EVENT_FLASH = 4;
    public static final int EVENT_FLASH_ERROR = 5;
    public static final int EVENT_UPDATE_CURRENT_LIST_SILENCE = 6;

    public static final int EVENT_OPEN_LIST = 7;
    public static final int EVENT_CLOSE_LIST = 8;
    public static final int EVENT_HIDE_LIST = 9;
    public static final int EVENT_UPDATE_UI = 10;

    public static final int EVENT_SET_APP_ICON = 11;
    public static final int EVENT_MAGNETIC = 12;
    public static final int EVENT_SET_ICON_SIZE = 13;
    public static final int EVENT_START_SEND_SERVICE = 14;
    public static final int EVENT_CLOSE_LIST_BG = 15;

    /**
     * Used below for its dpToPixel helper and as the context for CToast messages.
     */
    private ProcessApplication mApp;

    /**
     * Address bar; the page callbacks overwrite it with the current URL at the start and end of
     * every load.
     */
    private EditText mEditText;

    /**
     * The expanded browser panel; openListView and closeListView keep exactly one of it and
     * iconLayout visible.
     */
    private LinearLayout listLayout;
    private LinearLayout listLayoutChild;
    private CircleImageView ivAppIcon;
    private FrameLayout iconLayout;
    private PowerManager pm;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;

    /**
     * Largest window x and y that still keep the whole view on screen; both stay -1 until
     * setMaxPosition runs. Example: a 1080 px wide display and a 150 px wide view give MAX_X =
     * 930.
     */
    private int MAX_X = -1;
    private int MAX_Y = -1;

    private View mView;
    private LinearLayout mWebViewLayout;

    private boolean expanded = false;

    /**
     * Set true only by closeListView(true), which hides the whole overlay; onDestroy carries it
     * into ProcessApplication.isHidingRestart so the next instance starts hidden.
     */
    private boolean isHide = false;
    /**
     * Never reassigned in this class; while true, a resize drag hides the panel content and shows
     * a red outline until the finger lifts.
     */
    private boolean isDummyShow = true;

    /**
     * Minimum width in pixels (180dp) that both resize listeners accept while dragging.
     */
    int limitWidth = 0;
    /**
     * Default expanded width in pixels (320dp), used when "i_width" has not been saved; it is not
     * the display width.
     */
    private int screenWidth = 0;
    /**
     * Drag distance in pixels (50dp) that separates a tap on the icon from a drag.
     */
    private int iconLimitMove = 0;

    private DiscreteSeekBar sBar;

    private BootstrapButton btResizeLeft, btResizeRight;
    private SharedPreferences sharedPref;

    /**
     * Set at the end of initUI once every view is wired; until then mMonitorHandler drops all
     * messages and onDestroy does not try to remove the view.
     */
    private boolean isInitSuccess = false;
    /**
     * Set when the expanded panel is dragged by its move handle; closeListView then snaps the
     * collapsed icon to the nearer side and clears it.
     */
    private boolean isMiniViewMoved = false;
    /**
     * URL that was showing before the last back step; the next button reloads it. An empty string
     * means no back step has been taken yet.
     */
    private String mNextURL="" ;

    private AdvancedWebView mWebView;

    /**
     * Runs on the looper of the thread that created the service. Every case works on mView and
     * mParams, so it must not act before initUI has built them.
     */
    private Handler mMonitorHandler = new Handler() {
        public void handleMessage(final Message msg) {
            if(!isInitSuccess){
                return;
            }
            switch (msg.what) {
                case EVENT_OPEN_LIST:
                    if (mView != null) {
                        mView.setVisibility(View.VISIBLE);
                    }

                    openListView(false);
                    break;

                // After collapsing, a false "i_floating" preference (default true) queues
                // EVENT_HIDE_LIST, so the icon also disappears instead of staying on screen.
                case EVENT_CLOSE_LIST:
                    closeListView(false);
                    if (!sharedPref.getBoolean("i_floating", true)) {
                        mMonitorHandler
                                .sendMessage(mMonitorHandler
                                        .obtainMessage(NotificationUIInternet.EVENT_HIDE_LIST));
                    }
                    break;

                // Only pushes the current mParams to the window again; it does not change the
                // panel state.
                case EVENT_CLOSE_LIST_BG:
                    updateNotificationUI();
                    break;
                
                // Hides the entire overlay, icon included. The view stays attached, so
                // EVENT_OPEN_LIST or EVENT_RECOVER_CURRENT_LIST can show it again.
                case EVENT_HIDE_LIST:
                    if (mView != null) {
                        mView.setVisibility(View.GONE);
                    }
                    break;

                // Snaps the window to the nearer horizontal edge and saves the position. Example:
                // display 1080 px, view 150 px, so MAX_X = 930; x = 500 is past 465 and goes to
                // 930, while x = 400 goes to 0. If mView is null, MAX_X keeps its previous value.
                case EVENT_MAGNETIC:
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay().getMetrics(metrics);
                    if (mView != null) {
                        MAX_X = metrics.widthPixels - mView.getWidth();
                    }

                    if (mParams.x > MAX_X / 2) {
                        mParams.x = MAX_X;
                    } else {
                        mParams.x = 0;
                    }

                    updateNotificationUI();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("i_x", mParams.x);
                    editor.putInt("i_y", mParams.y);
                    editor.commit();
                    break;

                case EVENT_UPDATE_UI:
                    updateNotificationUI();
                    break;

                case EVENT_SET_APP_ICON:
                    ivAppIcon
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.internet));
                    break;

                // Shows the overlay again only when "i_floating" allows it, resets the icon image,
                // and always leaves the window collapsed.
                case EVENT_RECOVER_CURRENT_LIST:
                    if ( sharedPref.getBoolean("i_floating", true) ) {
                        if (mView != null) {
                            mView.setVisibility(View.VISIBLE);
                        }
                        updateNotificationUI();
                    }
                    ivAppIcon
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.internet));
                    closeListView(false);
                    break;
            }
        }
    };

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without permission to draw over other apps nothing is built, and isInitSuccess stays
        // false for the life of the service.
        if (GameUtil.canDrawOverlayViews(this) ){
            initUI();
        }
    }

    @Override
    public void onDestroy() {
        // removeView is only valid for a view that addView actually attached, which isInitSuccess
        // confirms.
        if (mWindowManager != null && mView != null && isInitSuccess) {
            mWindowManager.removeView(mView);
        }

        // The hidden state is sticky: once isHidingRestart is true it stays true here, and it is
        // cleared only when this instance was visible and the flag was already false.
        if( isHide || ProcessApplication.isHidingRestart){
            ProcessApplication.isHidingRestart = true;
        } else {
            ProcessApplication.isHidingRestart = false;
        }

        // Drops Glide's in-memory image cache, because the overlay views are about to go away.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    private void initUI() {

        mApp  = (ProcessApplication)getApplication();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        LayoutInflater inflate = LayoutInflater.from(this);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mView = inflate.inflate(R.layout.internet_service, null);
        mWebViewLayout = (LinearLayout) mView.findViewById(R.id.webview_layout);
        mWebView = (AdvancedWebView)mView.findViewById(R.id.webview);
        // Resumes the page recorded by onPageFinished, or the default address on first run.
        mWebView.loadUrl(sharedPref.getString("lastpage", WEB_DEFAULT_URL));

        final ProgressBar progressBar = (ProgressBar)mView.findViewById(R.id.w_progress);

        // The progress bar stays visible during a load and is hidden only when the reported
        // progress reaches 100.
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Update the progress bar with page loading progress
                progressBar.setProgress(progress);
                if (progress == 100) {
                    // Hide the progress bar upon completion
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Set Web view client
        mWebView.setWebViewClient(new WebViewClient(){
            // Every override in this client defers to WebViewClient's own behaviour; only
            // onPageStarted and onPageFinished add work, by updating the address bar and saving
            // the page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the requested URL as soon as loading begins, before any redirect settles
                // it.
                mEditText.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The final URL replaces the one shown at start, and it is stored synchronously
                // with commit as "lastpage" so the next service start reopens it.
                mEditText.setText(url);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("lastpage",url);
                editor.commit();
                super.onPageFinished(webView, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(24)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @TargetApi(23)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @TargetApi(21)
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }

            @TargetApi(12)
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        });

        pm = (PowerManager) getSystemService(POWER_SERVICE);

        // 50dp converted to pixels; for example, on a density of 2.75 this truncates 137.5 to 137.
        iconLimitMove = dpToPixel(50);

        Display display = mWindowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        // 320dp in pixels; for example, 960 px on a density-3.0 display.
        screenWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 320, getResources()
                        .getDisplayMetrics());

        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O; older releases use
        // TYPE_PHONE. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the app
        // underneath. The MATCH_PARENT width is replaced by openListView before the panel is first
        // laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

        } else {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }

        // With top-start gravity, mParams.x and y are offsets from the display's top-left corner,
        // which is what every drag and snap calculation assumes.
        mParams.gravity = Gravity.TOP | Gravity.START;

        mParams.x = sharedPref.getInt("i_x", 0);
        mParams.y = sharedPref.getInt("i_y", 0);

        // The view must be attached before any updateNotificationUI call; until then
        // updateViewLayout throws, and that method silently ignores the exception.
        mWindowManager.addView(mView, mParams);

        listLayout = (LinearLayout) mView.findViewById(R.id.noti_list_layout);
        listLayout.setBackgroundResource(R.drawable.round);
        listLayout.setVisibility(View.GONE);

        listLayoutChild = (LinearLayout) mView.findViewById(R.id.noti_list_child);

        limitWidth = mApp.dpToPixel(180);

        ivAppIcon = (CircleImageView) mView.findViewById(R.id.iv_round_icon);
        // Icon edge length in dp, default 35, applied to both width and height so the circle stays
        // round.
        int iconSize = sharedPref.getInt("i_icon", 35);
        ViewGroup.LayoutParams lParams = ivAppIcon.getLayoutParams();
        lParams.height = dpToPixel(iconSize);
        lParams.width = dpToPixel(iconSize);
        ivAppIcon.setLayoutParams(lParams);

        iconLayout = (FrameLayout) mView.findViewById(R.id.noti_title_layout);
        iconLayout.setVisibility(View.VISIBLE);
        iconLayout.setOnTouchListener(mButtonTouchListener);

        sBar = (DiscreteSeekBar) mView.findViewById(R.id.sk_popup);
        // Maps the seek bar's 0–100 progress onto window alpha; for example, 60 becomes 0.6. The
        // fromUser check keeps programmatic setProgress calls, such as those below and in the
        // resize listeners, from writing the preference again.
        sBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mParams != null) {
                    mParams.alpha = progress / 100.0f;
                    updateNotificationUI();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("i_alpha", progress);
                    editor.commit();
                }
            }
        });

        sBar.setProgress(sharedPref.getInt("i_alpha", 100));
        // The alpha is set on mParams after addView, so it reaches the window at the next
        // updateNotificationUI, which openListView at the end of initUI performs.
        mParams.alpha = (sharedPref.getInt("i_alpha", 100)) / 100.0f;

        BootstrapButton btClose = (BootstrapButton) mView
                .findViewById(R.id.bt_close);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Collapses to the icon without hiding it, so isHide becomes false.
                closeListView(false);
            }
        });

        mView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Destroys the WebView before stopping the service; onDestroy then detaches the
                // overlay.
                mWebView.destroy();
                stopSelf();
                CToast.makeTextAndShowCustom(mApp, "멀티인터넷을 종료합니다.", Toast.LENGTH_LONG);
            }
        });

        mView.findViewById(R.id.bt_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only one forward step is remembered: the current URL is stored just before going
                // back, overwriting any earlier value.
                if (mWebView.canGoBack()) {
                    mNextURL = mWebView.getUrl();
                    mWebView.goBack();
                } else {
                    CToast.makeTextAndShowCustom(mApp, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 최소화 혹은 종료 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                }
            }
        });

        mView.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reloads the remembered page; pressing it repeatedly reloads the same URL,
                // because mNextURL is not cleared.
                if (!"".equals(mNextURL)) {
                    mWebView.loadUrl(mNextURL);
                }
            }
        });

        mView.findViewById(R.id.bt_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mWebView.loadUrl(sharedPref.getString("homepage", WEB_DEFAULT_URL));
            }
        });

        mView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sets both the web view height and the window width to 200dp for this session
                // only; the saved "i_width" and "i_height" are not changed, so openListView later
                // brings back the saved width.
                mWebViewLayout.getLayoutParams().height = dpToPixel(200);
                mParams.width = dpToPixel(200);
                updateNotificationUI();
                CToast.makeTextAndShowCustom(mApp, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
            }
        });

        final Spinner favorite = (Spinner) mView.findViewById(R.id.favorite);
        // Titles and favouriteUrls are parallel lists: spinner position i loads
        // favoriteUrls.get(i). Position 0 is always the homepage, and both lists must keep the
        // same length and order.
        List<String> favoriteTitles = new ArrayList<String>();
        favoriteTitles.add(0,"홈페이지");
        favoriteTitles.add(1, sharedPref.getString("TITLE_1", ProcessApplication.FAVORITE_TITLE_1));
        favoriteTitles.add(2, sharedPref.getString("TITLE_2", ProcessApplication.FAVORITE_TITLE_2));
        favoriteTitles.add(3, sharedPref.getString("TITLE_3", ProcessApplication.FAVORITE_TITLE_3));
        favoriteTitles.add(4, sharedPref.getString("TITLE_4", ProcessApplication.FAVORITE_TITLE_4));
        favoriteTitles.add(5, sharedPref.getString("TITLE_5", ProcessApplication.FAVORITE_TITLE_5));

        final List<String> favoriteUrls = new ArrayList<>();
        favoriteUrls.add(0,sharedPref.getString("homepage", WEB_DEFAULT_URL));
        favoriteUrls.add(1,sharedPref.getString("URL_1", ProcessApplication.FAVORITE_URL_1));
        favoriteUrls.add(2,sharedPref.getString("URL_2", ProcessApplication.FAVORITE_URL_2));
        favoriteUrls.add(3,sharedPref.getString("URL_3", ProcessApplication.FAVORITE_URL_3));
        favoriteUrls.add(4,sharedPref.getString("URL_4", ProcessApplication.FAVORITE_URL_4));
        favoriteUrls.add(5,sharedPref.getString("URL_5", ProcessApplication.FAVORITE_URL_5));

        ArrayAdapter<String> favoriteAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, favoriteTitles);
        favoriteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        favorite.setAdapter(favoriteAdapter);
        // Selected before the listener is set, so the Spinner does not report item 0 (the homepage)
        // on its first layout and the last page loaded above stays.
        favorite.setSelection(0, false);
        favorite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Loads the chosen entry's URL; re-choosing the item already selected does not
                // fire this callback.
                mWebView.loadUrl(favoriteUrls.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        favorite.invalidate();
        favorite.setVisibility(View.VISIBLE);

        ivAppIcon.setImageDrawable(getResources()
                .getDrawable(R.drawable.internet));

        btResizeLeft = (BootstrapButton) mView
                .findViewById(R.id.bt_resize_left);

        btResizeLeft.setOnTouchListener(mResizeLeftTouchListener);
        // Only one resize handle is shown at a time. The icon tap handler later shows the handle
        // on the side away from the screen edge the icon sat on.
        btResizeLeft.setVisibility(View.GONE); // 최초실행 사용안함
        btResizeRight = (BootstrapButton) mView
                .findViewById(R.id.bt_resize_right);

        btResizeRight.setOnTouchListener(mResizeRightTouchListener);
        btResizeRight.setVisibility(View.VISIBLE); // 최초실행 사용

        ViewGroup.LayoutParams webViewLayoutParams = mWebViewLayout.getLayoutParams();
        // Restores the saved web view height, or 330dp in pixels on first run.
        webViewLayoutParams.height = sharedPref.getInt("i_height", mApp.dpToPixel(330));
        mWebViewLayout.setLayoutParams(webViewLayoutParams);
        mWebViewLayout.requestLayout();

        // Set only after every view and listener exists, so handler messages delivered from here
        // on can safely touch them.
        isInitSuccess = true;

        // The message is queued, not handled at once. It runs after initUI returns, so it hides
        // the overlay even though openListView(true) below has just expanded it.
        if(ProcessApplication.isHidingRestart){
            mMonitorHandler
                    .sendMessage(mMonitorHandler
                            .obtainMessage(NotificationUIInternet.EVENT_HIDE_LIST));
        }

        // we call back us when someone hits the BACK button
        CFrameLayout rootView = (CFrameLayout) mView.findViewById(R.id.service_root_view);

        rootView.setMyKeyEventCallbackListener(new CFrameLayout.MyKeyEventCallbackListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {
                // The back key behaves like the back button: it steps back in the WebView history,
                // recording the page for the next button.
                if (mWebView.canGoBack()) {
                    mNextURL = mWebView.getUrl();
                    mWebView.goBack();
                } else {
                    CToast.makeTextAndShowCustom(mApp, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 닫은 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                }
            }
        });

        mEditText = (EditText)mView.findViewById(R.id.et_address);
        mEditText.setText(sharedPref.getString("homepage", WEB_DEFAULT_URL));
        // Set edittext ime action listener
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    // Get text from edittext
                    String newURL = mEditText.getText().toString();
                    if(!newURL.contains("http") && !newURL.contains("https")){
                        newURL = "http://" + newURL;
                    }
                    // Load this url in web view
                    mWebView.loadUrl(newURL);
                    return true;
                }
                return false;
            }
        });
        mEditText.setSelectAllOnFocus(true);

        // Dragging this handle moves the expanded panel, unlike iconLayout, which moves the
        // collapsed icon.
        mView.findViewById(R.id.view_move).setOnTouchListener(mButtonMoveListener);
        // Opens the panel with the reveal animation; this also clears
        // ProcessApplication.isHidingRestart.
        openListView(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the work is handed to the NotificationUIInternetLand service and this
        // instance stops itself; any other orientation leaves it running unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                try {
                    Intent serviceIntentLand = new Intent(mApp, NotificationUIInternetLand.class);
                    startService(serviceIntentLand);
                    this.stopSelf();
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Clearing isHidingRestart here means a later restart shows the overlay again. The flags drop
     * FLAG_NOT_FOCUSABLE, so the window can take focus and the address bar can receive keyboard
     * input. Width comes from "i_width", falling back to 320dp.
     */
    public void openListView(boolean isBackgroundExit) {

        ProcessApplication.isHidingRestart = false;
        mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        mParams.width = sharedPref.getInt("i_width", screenWidth);

        listLayout.setVisibility(View.VISIBLE);
        iconLayout.setVisibility(View.GONE);
        expanded = true;
        updateNotificationUI();

        // The circular reveal runs only from Lollipop on and only when the caller asks for it. It
        // grows from radius 0 to the panel width around the panel centre over 250 ms. An
        // IllegalStateException is logged, and the panel stays open without animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isBackgroundExit) {
            try {
                Animator anim = ViewAnimationUtils.createCircularReveal(listLayout,
                        listLayout.getWidth() / 2, listLayout.getHeight() / 2, 0, listLayout.getWidth());

                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(250);

                anim.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Collapses to the icon. FLAG_NOT_FOCUSABLE returns keyboard and key input to the app
     * underneath. With pause true the overlay is also hidden and isHide is set, which onDestroy
     * carries into isHidingRestart.
     */
    public void closeListView(boolean pause) {

        // Glide's memory cache is cleared on every collapse, even when mParams is still null.
        Glide.get(mApp).clearMemory();

        if ( mParams != null ) {

            mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            listLayout.setVisibility(View.GONE);
            iconLayout.setVisibility(View.VISIBLE);
            expanded = false;

            // The snap tests the centre of the expanded window. Example: display 1080, x = 300,
            // width 960 gives 300 + 480 = 780 > 540, so x becomes 1080; x = 0 gives 480, so x
            // stays 0.
            if (isMiniViewMoved) {

                final DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                final int screenWidth = metrics.widthPixels;

                if (mParams.x + mParams.width / 2 > screenWidth / 2) {
                    mParams.x = screenWidth;
                } else {
                    mParams.x = 0;
                }

                isMiniViewMoved = false;
            }

            // Set after the snap above, which tests the expanded window's centre.
            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            updateNotificationUI();

            if (pause) {
                isHide = true;
                mView.setVisibility(View.GONE);
            } else {
                isHide = false;
            }
        }
    }

    /**
     * Converts dp to pixels using the current display density and truncates toward zero; for
     * example, 200dp at density 2.75 gives 550.
     */
    private int dpToPixel(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * The only place mParams reaches the window, so changes to position, width, alpha or flags
     * made elsewhere stay invisible until this runs.
     */
    public void updateNotificationUI() {
        if (mWindowManager != null) {
            try {
                mWindowManager.updateViewLayout(mView, mParams);
            } catch (final IllegalArgumentException e) {
                // Catch the following exception that can happen if updating the
                // position is
                // performed after that the view is detached. It's a sort of
                // race condition.
                //
                // java.lang.IllegalArgumentException:
                // View=com.android.internal.policy.impl.PhoneWindow$DecorView
                // not attached to window manager
            }
        }
    }

    /**
     * Drag state shared by mButtonTouchListener and mButtonMoveListener; each ACTION_DOWN resets
     * it, so only one drag can be tracked at a time.
     */
    private int MOVE_X;
    private int MOVE_Y;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; every move is measured from here, not
     * from the previous event.
     */
    private float START_X;
    private float START_Y;

    /**
     * Window position at ACTION_DOWN; a move sets the window to this plus the finger's offset.
     */
    private int PREV_X;
    private int PREV_Y;

    /**
     * Handles the collapsed icon: it tells a tap (open the panel) from a drag (move, optionally
     * snap, and save the position) using the accumulated distance against iconLimitMove.
     */
    private OnTouchListener mButtonTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    setMaxPosition();

                    MOVE_X = 0;
                    MOVE_Y = 0;

                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;

                    break;
                case MotionEvent.ACTION_UP:

                    // A tap opens the panel. When the icon sits past half of MAX_X (right side),
                    // the left resize handle is shown; otherwise the right one is. Example: MAX_X
                    // 930 and x = 600 > 465 shows the left handle.
                    if (MOVE_X <= iconLimitMove && MOVE_Y <= iconLimitMove) {
                        if ( mParams.x > MAX_X / 2) {
                            btResizeLeft.setVisibility(View.VISIBLE);
                            btResizeRight.setVisibility(View.GONE);
                        } else {
                            btResizeLeft.setVisibility(View.GONE);
                            btResizeRight.setVisibility(View.VISIBLE);
                        }
                        openListView(true);
                    } else {

                        // The "i_magneticEffect" preference, default off, decides whether a
                        // dragged icon snaps to the nearer edge before its position is saved.
                        boolean magneticEffect = sharedPref.getBoolean("i_magneticEffect", false);

                        if (magneticEffect) {
                            if (mParams.x > MAX_X / 2) {
                                mParams.x = MAX_X;
                            } else {
                                mParams.x = 0;
                            }
                        }

                        updateNotificationUI();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("i_x", mParams.x);
                        editor.putInt("i_y", mParams.y);
                        editor.commit();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:

                    int moveX = (int) ((event.getRawX()) - START_X);
                    int moveY = (int) ((event.getRawY()) - START_Y);

                    // Each event adds the absolute offset from the start point, not the step since
                    // the last event, so the totals grow quickly. Example: events 10, 20 and 30 px
                    // from the start give MOVE_X = 60.
                    MOVE_X += Math.abs(moveX);
                    MOVE_Y += Math.abs(moveY);

                    // Below the threshold the icon stays put, so a slightly shaky tap does not
                    // move it. Once past it, the window follows the finger's full offset from the
                    // start.
                    if (MOVE_X > iconLimitMove || MOVE_Y > iconLimitMove) {
                        mParams.x = PREV_X + moveX;
                        mParams.y = PREV_Y + moveY;

                        updateNotificationUI();
                    }

                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Moves the expanded panel immediately with no tap threshold. On release it snaps flush to the
     * left or right edge and saves that position; isMiniViewMoved tells closeListView to snap the
     * icon as well.
     */
    private OnTouchListener mButtonMoveListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    setMaxPosition();

                    MOVE_X = 0;
                    MOVE_Y = 0;

                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;

                    break;
                case MotionEvent.ACTION_UP:

                    SharedPreferences.Editor editor = sharedPref.edit();
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;

                    // mParams.width here is the expanded pixel width. Example: display 1080, width
                    // 960, x = 200 gives 680 > 540, so x becomes 120, which puts the right edge on
                    // the display edge.
                    if (mParams.x + mParams.width / 2 > screenWidth / 2) {
                        mParams.x = screenWidth - mParams.width;
                        editor.putInt("i_x", mParams.x);
                        editor.putInt("i_y", mParams.y);
                    } else {
                        mParams.x = 0;
                        editor.putInt("i_x", 0);
                        editor.putInt("i_y", mParams.y);
                    }

                    updateNotificationUI();
                    editor.commit();

                    break;
                case MotionEvent.ACTION_MOVE:

                    isMiniViewMoved = true;

                    int moveX = (int) ((event.getRawX()) - START_X);
                    int moveY = (int) ((event.getRawY()) - START_Y);

                    MOVE_X += Math.abs(moveX);
                    MOVE_Y += Math.abs(moveY);

                    mParams.x = PREV_X + moveX;
                    mParams.y = PREV_Y + moveY;

                    updateNotificationUI();

                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Resize handle on the panel's left side: dragging left widens the window (prevWidth - dX),
     * and dragging down makes the web view taller. The result is saved on release.
     */
    private OnTouchListener mResizeLeftTouchListener = new OnTouchListener() {

        float rSTART_X, rSTART_Y;
        int prevWidth, prevHeight;
        ViewGroup.LayoutParams params;

        DisplayMetrics matrix = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    setMaxPosition();

                    rSTART_X = event.getRawX();
                    rSTART_Y = event.getRawY();

                    // Width and height are captured at touch-down so every move is computed from
                    // these, not compounded from earlier moves. params is the web view layout's
                    // own LayoutParams object, so setting its height changes the layout directly.
                    prevWidth = mParams.width;
                    prevHeight = mWebViewLayout.getHeight();
                    params = mWebViewLayout.getLayoutParams();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                    CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);

                    // While dragging, the panel content is made invisible and the red outline
                    // stands in for it, so only the frame is drawn during the resize.
                    if (isDummyShow) {
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    updateNotificationUI();
                    break;

                case MotionEvent.ACTION_UP:
                    CToast.hide();

                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Saves the dragged size first; the height may be overwritten below if it
                    // would not fit.
                    editor.putInt("i_height", params.height);
                    editor.putInt("i_width", mParams.width);

                    if (isDummyShow) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams webViewLayoutParams = mWebViewLayout.getLayoutParams();
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        windowManager.getDefaultDisplay().getMetrics(metrics);

                        int currentHeight = mWebViewLayout.getHeight();

                        // Keeps the web view plus 85dp of panel chrome within the display height.
                        // Example: display 2000 px, 85dp = 234 px, and current height 1900 gives
                        // 2134 > 2000, so the height is clamped to 1766 and saved.
                        if (metrics.heightPixels < currentHeight + mApp.dpToPixel(85)) {
                            webViewLayoutParams.height = metrics.heightPixels - mApp.dpToPixel(85);
                            mWebViewLayout.setLayoutParams(webViewLayoutParams);
                            mWebViewLayout.requestLayout();
                            editor.putInt("i_height", webViewLayoutParams.height);
                        }
                        updateNotificationUI();
                    }
                    editor.commit();

                    // Setting the bar again from the saved alpha value puts the slider back in
                    // step with the window; fromUser is false for this call, so nothing is
                    // rewritten.
                    sBar.setProgress(sharedPref.getInt("i_alpha",
                            100));

                    break;

                case MotionEvent.ACTION_MOVE:
                    float rMOVE_X = event.getRawX();
                    float rMOVE_Y = event.getRawY();
                    int dX = (int) (rMOVE_X - rSTART_X);
                    int dY = (int) (rMOVE_Y - rSTART_Y);

                    // Width and height change together only while the new width stays above
                    // limitWidth. Example: prevWidth 960 and dX = -100 gives 1060, which is
                    // accepted; a width at or below 180dp in pixels discards the whole move,
                    // height included.
                    int afterWidth = prevWidth - dX;
                    if (afterWidth > limitWidth) {
                        params.height = prevHeight + dY;
                        mParams.width = afterWidth;
                        updateNotificationUI();
                    }

                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Mirror of mResizeLeftTouchListener for the handle on the right side: dragging right widens
     * the window (prevWidth + dX), with the same red outline, 85dp height clamp and saving on
     * release.
     */
    private OnTouchListener mResizeRightTouchListener = new OnTouchListener() {

        float rSTART_X, rSTART_Y;
        int prevWidth, prevHeight;
        ViewGroup.LayoutParams params;

        DisplayMetrics matrix = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    setMaxPosition();

                    rSTART_X = event.getRawX();
                    rSTART_Y = event.getRawY();

                    prevWidth = mParams.width;
                    prevHeight = mWebViewLayout.getHeight();
                    params = mWebViewLayout.getLayoutParams();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(matrix);
                    CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);

                    if (isDummyShow) {
                        listLayoutChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }

                    updateNotificationUI();

                    break;

                case MotionEvent.ACTION_UP:
                    CToast.hide();

                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putInt("i_height", params.height);
                    editor.putInt("i_width", mParams.width);

                    if (isDummyShow) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listLayoutChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams webViewLayoutParams = mWebViewLayout
                                .getLayoutParams();
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        windowManager.getDefaultDisplay().getMetrics(metrics);

                        int currentHeight = mWebViewLayout.getHeight();

                        if (metrics.heightPixels < currentHeight + mApp.dpToPixel(85) ) {
                            webViewLayoutParams.height = metrics.heightPixels - mApp.dpToPixel(85);
                            mWebViewLayout.setLayoutParams(webViewLayoutParams);
                            mWebViewLayout.requestLayout();
                            editor.putInt("i_height", webViewLayoutParams.height);
                        }
                        updateNotificationUI();
                    }
                    editor.commit();

                    sBar.setProgress(sharedPref.getInt("i_alpha", 100));

                    break;

                case MotionEvent.ACTION_MOVE:
                    float rMOVE_X = event.getRawX();
                    float rMOVE_Y = event.getRawY();
                    int dX = (int) (rMOVE_X - rSTART_X);
                    int dY = (int) (rMOVE_Y - rSTART_Y);

                    // Example: prevWidth 960 and dX = 120 gives 1080, which is accepted. Dragging
                    // far enough left to bring the width down to limitWidth freezes both width and
                    // height.
                    int afterWidth = prevWidth + dX;
                    if (afterWidth > limitWidth) {
                        params.height = prevHeight + dY;
                        mParams.width = afterWidth;
                        updateNotificationUI();
                    }

                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Recomputed at each touch-down from the view's current size, so the limits fit whichever
     * state is showing. Example: display 1080 × 2000 with a 150 × 150 icon gives MAX_X 930 and
     * MAX_Y 1850.
     */
    private void setMaxPosition() {
        if ( mView != null ) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            MAX_X = metrics.widthPixels - mView.getWidth();
            MAX_Y = metrics.heightPixels - mView.getHeight();
        }
    }
}
