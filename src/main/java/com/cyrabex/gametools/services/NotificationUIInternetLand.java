/*
 * Runs a floating browser as an overlay window that sits on top of other apps, with an address
 * bar, back, forward and home buttons, a favourites spinner, an opacity slider, resize handles and
 * a collapsible round icon. onCreate builds the window through initUI only when overlay drawing is
 * allowed. initUI restores the saved position, width, height, opacity and last page from default
 * shared preferences, adds the view to the WindowManager, and finally expands it. openListView and
 * closeListView switch between the expanded panel and the icon. The touch listeners share the
 * MOVE_, START_ and PREV_ drag fields, and all window changes reach the screen through
 * updateNotificationUI. mMonitorHandler ignores every message until isInitSuccess is set, and
 * turning the device to portrait hands over to NotificationUIInternet.
 */
package com.cyrabex.gametools.services;

import android.animation.Animator;
import android.app.Service;
import android.content.Context;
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

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class NotificationUIInternetLand extends Service {

	/*
	 * Events Define
	 */
	public static final int EVENT_RECOVER_CURRENT_LIST = 0;
	/**
	 * These are the Message.what codes that mMonitorHandler's switch dispatches on; every value is
	 * distinct.
	 */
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

	private static final int EVENT_FIRST_SERVICE_START = 16;
	/**
	 * Total absolute drag distance since ACTION_DOWN, shared by both move listeners; it is
	 * compared with iconLimitMove to tell a tap from a drag.
	 */
	private int MOVE_X;
	private int MOVE_Y;
	/**
	 * Window x and y captured at ACTION_DOWN; each move event adds its raw offset to these, not to
	 * the current position.
	 */
	private int PREV_X;
	private int PREV_Y;
	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN.
	 */
	private float START_X;
	private float START_Y;
	/**
	 * Fields
	 */
	private WindowManager mWindowManager;

	private CircleImageView ivAppIcon;
	private LinearLayout listLayout,listLayoutChild;
	private FrameLayout iconLayout;
	/**
	 * Layout params of the overlay window. Position, width, alpha and flag changes are written
	 * here and reach the screen only when updateNotificationUI is called.
	 */
	private WindowManager.LayoutParams mParams;
	private SharedPreferences sharedPref;
	/**
	 * Stays at -1 until setMaxPosition or EVENT_MAGNETIC sets it to the largest x or y that keeps
	 * the whole view on screen.
	 */
	private int MAX_X = -1;
	private int MAX_Y = -1;
	private View mView;
	private ProcessApplication mApp;
	private DiscreteSeekBar sBar;
	/**
	 * True while the browser panel is shown and false while the window is collapsed to the icon.
	 */
	private boolean expanded = false;
	/**
	 * Set by closeListView(true) and read by onDestroy to record that the window was hidden when
	 * the service stopped.
	 */
	private boolean isHide = false;

	private BootstrapButton btResizeLeft,btResizeRight;
	/**
	 * While this is true, a resize drag hides the panel content and shows a red background until
	 * the finger lifts.
	 */
	private boolean isDummyShow=true;
	/**
	 * Minimum width in pixels that a resize drag must exceed; initUI sets it to 180 dp.
	 */
	int limitWidth=0,limitHeight=0;
	// 기본 변수 정의
	private PowerManager pm;
	/**
	 * Holds 350 dp in pixels, which is the expanded width used when i_width2 has never been saved.
	 */
	private int screenWidth=0;
	/**
	 * Holds 50 dp in pixels; once the accumulated icon drag passes it, the touch counts as a move
	 * and not a tap.
	 */
	private int iconLimitMove = 0;
	/**
	 * Set only at the end of initUI. It gates the view removal in onDestroy and every message in
	 * mMonitorHandler.
	 */
	private boolean isInitSuccess = false;
	/**
	 * Set by any move of the view_move handle; closeListView snaps the window to an edge once and
	 * then clears it.
	 */
	private boolean isMiniViewMoved = false;
	private EditText mEditText;
	private AdvancedWebView mWebView;
	private static final String WEB_DEFAULT_URL="http://www.naver.com";
	private LinearLayout mWebViewLayout;
	/**
	 * The URL that was showing before the last back step. bt_next reloads it, and an empty string
	 * means no back step has been taken.
	 */
	private String mNextURL = "";


	/**
	 *
	 * override
	 *
	 */

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without overlay permission initUI is skipped, isInitSuccess stays false, and onDestroy
		// and the handler leave the window alone.
		if(GameUtil.canDrawOverlayViews(this)) {
			initUI();
		}

	}


	@Override
	public void onDestroy() {

		// Removes the view only after a complete initUI, because isInitSuccess is set only after
		// addView has succeeded.
		if (mWindowManager != null) {
			if (mView != null) {
				if (isInitSuccess) {

					mWindowManager.removeView(mView);
				}
			}
		}

		// The static flag outlives this instance. If it is true when the service is destroyed, the
		// next initUI queues EVENT_HIDE_LIST and the window starts out invisible.
		if (isHide || ProcessApplication.isHidingRestart) {
			// 숨김 상태로 종료되는 경우를 기록해 둔다.
			ProcessApplication.isHidingRestart = true;
		} else {
			ProcessApplication.isHidingRestart = false;
		}

		// Drops Glide's in-memory image cache before the service goes away.
		Glide.get(NotificationUIInternetLand.this).clearMemory();
		super.onDestroy();
	}


	/**
	 * 
	 * local functions
	 *
	 * 
	 */
	private void initUI() {
		mApp = (ProcessApplication) getApplication();

		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		LayoutInflater inflater = LayoutInflater.from(this);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// The view is inflated with no parent because it is attached straight to the
		// WindowManager, not to a view hierarchy.
		mView = inflater.inflate(R.layout.internet_service, null);
		
		// 웹뷰에 대한 처리를 진행한다.
		// 웹뷰의 주소를 담담하는 레이아웃...
		
		mWebViewLayout = (LinearLayout) mView.findViewById(R.id.webview_layout);
		mWebView = (AdvancedWebView) mView.findViewById(R.id.webview);
		// Loads the last page that onPageFinished saved, or WEB_DEFAULT_URL on the first run.
		mWebView.loadUrl(sharedPref.getString("lastpage", WEB_DEFAULT_URL));
		final ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.w_progress);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);

				// The bar stays visible while loading and hides only when progress reaches exactly
				// 100.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Most overrides only call super. onPageStarted and onPageFinished copy the URL into the
		// address bar, and onPageFinished also saves it as lastpage.
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// mEditText is assigned further down in initUI. Page callbacks arrive on the main
				// thread after initUI has returned, so the field is set by the time this runs.
				mEditText.setText( url );
				
				super.onPageStarted(view, url, favicon);
				
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				mEditText.setText( url );
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("lastpage", url);
				// commit writes to disk synchronously each time a page finishes, so lastpage is
				// current if the service stops.
				editor.commit();
				super.onPageFinished(view, url);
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

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				
				super.onReceivedError(view, request, error);
			}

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

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				
				super.onReceivedLoginRequest(view, realm, account, args);
			}
		});
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Sets the tap-versus-drag threshold; for example, at density 3.0 it is 150 px.
		iconLimitMove = dpToPixel(50);

		Display display = mWindowManager.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		// At density 3.0, 350 dp comes to 1050 px; the example in mButtonMoveListener uses this
		// width.
		screenWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				350,
				getResources().getDisplayMetrics()
		);
		// API 26 and higher allow only TYPE_APPLICATION_OVERLAY for app overlay windows, so older
		// releases fall back to TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
		}
		else {
			mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		}

		// START|TOP gravity makes x and y offsets from the top-left corner, which the drag
		// arithmetic and edge snapping rely on.
		mParams.gravity = Gravity.START | Gravity.TOP;

		// Restores the position written on drag release and by EVENT_MAGNETIC; on first use it is
		// 0,0.
		mParams.x = sharedPref.getInt("i_x2",
					0);

		mParams.y = sharedPref.getInt("i_y2",
				0);
		
		// The view is added before the rest of the setup. The alpha set further down reaches the
		// screen only when openListView calls updateNotificationUI at the end.
		mWindowManager.addView(mView, mParams);
		
		listLayout = (LinearLayout) mView.findViewById(R.id.noti_list_layout);
		
		listLayout.setBackgroundResource(R.drawable.round);
		// The panel starts hidden; the openListView call at the end of initUI shows it.
		listLayout.setVisibility(LinearLayout.GONE);

		listLayoutChild = (LinearLayout) mView.findViewById(R.id.noti_list_child);
		
		limitWidth = mApp.dpToPixel(180);

		ivAppIcon = (CircleImageView) mView.findViewById(R.id.iv_round_icon);
		
		// Icon size is stored in dp (35 by default) and converted to pixels for both dimensions.
		int iconSize = sharedPref.getInt("i_icon2", 35);
		ViewGroup.LayoutParams layoutParams = ivAppIcon.getLayoutParams();
		layoutParams.height= dpToPixel(iconSize);
		layoutParams.width= dpToPixel(iconSize);
		ivAppIcon.setLayoutParams(layoutParams);
        
		iconLayout = (FrameLayout) mView.findViewById(R.id.noti_title_layout);
		iconLayout.setVisibility(View.VISIBLE);
		// A touch on the icon either expands the panel or drags the collapsed window; see
		// mButtonTouchListener.
		iconLayout.setOnTouchListener(mButtonTouchListener);

		sBar = (DiscreteSeekBar) mView.findViewById(R.id.sk_popup);

		sBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onProgressChanged(DiscreteSeekBar discreteSeekBar,
					int value, boolean fromUser) {
				// Only user changes are applied and saved. The programmatic setProgress calls here
				// and in the resize listeners pass fromUser false, so they are skipped. For
				// example, value 75 gives alpha 0.75.
				if (fromUser && mParams != null) {
					mParams.alpha = (float) value / 100;
					updateNotificationUI();

					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("i_alpha2", value);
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

		sBar.setProgress(sharedPref.getInt("i_alpha2", 100));
		// Alpha is read straight from preferences because the setProgress call just above does not
		// reach the listener as a user change.
		mParams.alpha = (float) sharedPref.getInt("i_alpha2", 100) / 100;

		mView.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeListView(false);
			}
		});
		
		mView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The WebView is destroyed before stopSelf; onDestroy then removes the overlay
				// view.
				mWebView.destroy();
				stopSelf();
				CToast.makeTextAndShowCustom(mApp, "멀티인터넷을 종료합니다.", Toast.LENGTH_LONG);
			}
		});
		
		mView.findViewById(R.id.bt_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()) {
					// Only one forward step is kept: each back step overwrites mNextURL with the
					// page being left.
					mNextURL = mWebView.getUrl();
					mWebView.goBack();
				}
				else {
					CToast.makeTextAndShowCustom(mApp, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 최소화 혹은 종료 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
				}
			}
		});
		
		mView.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty mNextURL means there is nothing to go forward to, so the click does
				// nothing.
				if(!"".equals(mNextURL)) {
					mWebView.loadUrl(mNextURL);
				}
			}
		});
		
		mView.findViewById(R.id.bt_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(sharedPref.getString("homepage", WEB_DEFAULT_URL));
			}
		});
		
		mView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the web area height and the window width to 200 dp without saving them, so
				// the next openListView restores the width from i_width2.
				ViewGroup.LayoutParams wParams = mWebViewLayout.getLayoutParams();
				wParams.height = dpToPixel(200);
				mParams.width = dpToPixel(200);
				updateNotificationUI();

				CToast.makeTextAndShowCustom(mApp,"화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
			}
		});

		Spinner sp = (Spinner) mView.findViewById(R.id.favorite);

		// The two lists are parallel and indexed by spinner position: 0 is the homepage and 1 to 5
		// are the saved favourites, with ProcessApplication defaults.
		ArrayList arritems_title = new ArrayList();
		arritems_title.add(0,"홈페이지");
		arritems_title.add(1,sharedPref.getString("TITLE_1", ProcessApplication.FAVORITE_TITLE_1));
		arritems_title.add(2,sharedPref.getString("TITLE_2", ProcessApplication.FAVORITE_TITLE_2));
		arritems_title.add(3,sharedPref.getString("TITLE_3", ProcessApplication.FAVORITE_TITLE_3));
		arritems_title.add(4,sharedPref.getString("TITLE_4", ProcessApplication.FAVORITE_TITLE_4));
		arritems_title.add(5,sharedPref.getString("TITLE_5", ProcessApplication.FAVORITE_TITLE_5));

		ArrayList arritems_url = new ArrayList();
		arritems_url.add(0,sharedPref.getString("homepage", WEB_DEFAULT_URL));
		arritems_url.add(1,sharedPref.getString("URL_1", ProcessApplication.FAVORITE_URL_1));
		arritems_url.add(2,sharedPref.getString("URL_2", ProcessApplication.FAVORITE_URL_2));
		arritems_url.add(3,sharedPref.getString("URL_3", ProcessApplication.FAVORITE_URL_3));
		arritems_url.add(4,sharedPref.getString("URL_4", ProcessApplication.FAVORITE_URL_4));
		arritems_url.add(5,sharedPref.getString("URL_5", ProcessApplication.FAVORITE_URL_5));

		ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.custom_spinner, arritems_title);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(arrayAdapter);
		// Selected before the listener is set, so the Spinner does not report position 0 (the
		// homepage) on its first layout and the restored last page stays.
		sp.setSelection(0, false);

		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The selected position indexes arritems_url directly, so both lists must keep the
				// same order and length.
				mWebView.loadUrl((String)arritems_url.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		sp.invalidate();
		sp.setVisibility(View.VISIBLE);
		
		ivAppIcon.setImageDrawable(getResources().getDrawable(R.drawable.internet));

		
		
		
		btResizeLeft = (BootstrapButton) mView.findViewById(R.id.bt_resize_left);
		btResizeLeft.setOnTouchListener(mResizeLeftTouchListener);
		// The left handle starts hidden and the right one visible; a tap on the icon later picks
		// which one shows based on which half of the screen the icon is on.
		btResizeLeft.setVisibility(View.GONE);

		btResizeRight = (BootstrapButton) mView.findViewById(R.id.bt_resize_right);
		btResizeRight.setOnTouchListener(mResizeRightTouchListener);
		btResizeRight.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams iwParams = mWebViewLayout.getLayoutParams();
		// Restores the web area height from i_height2, or 240 dp if none was saved.
		iwParams.height = sharedPref.getInt("i_height2", mApp.dpToPixel(240));
		mWebViewLayout.setLayoutParams(iwParams);
		mWebViewLayout.requestLayout();

			
		// Set after all views are bound and the window is added, so handler messages and onDestroy
		// act only on a complete UI.
		isInitSuccess = true;
			
		// 숨김 상태로 재시작된 경우 화면을 감춘다.
		if (ProcessApplication.isHidingRestart) {
			// The message is queued and runs after initUI returns, which is after openListView. A
			// window restarted while hidden therefore ends up expanded but invisible.
			mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));
		}

		// Define my KEY EVENT...
		CFrameLayout rootView = (CFrameLayout) mView.findViewById(R.id.service_root_view);
		// The callback does not look at the key code or the action; each call is treated as a back
		// press for the browser.
		rootView.setMyKeyEventCallbackListener(new CFrameLayout.MyKeyEventCallbackListener() {
			@Override
			public void onKeyEvent(KeyEvent event) {
				if(mWebView.canGoBack()) {
					mNextURL = mWebView.getUrl();
					mWebView.goBack();
				}
				else {
					CToast.makeTextAndShowCustom(mApp, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 닫은 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
				}
			}
		});



		mEditText = (EditText) mView.findViewById(R.id.et_address);
		// The address bar shows the homepage at first, and page callbacks replace it with the URL
		// actually loaded.
		mEditText.setText(sharedPref.getString("homepage", WEB_DEFAULT_URL));
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				boolean handled = false;
				// Only the IME send action loads the typed text; other editor actions return false
				// so default handling goes on.
				if(i == EditorInfo.IME_ACTION_SEND) {
					String sUrl = mEditText.getText().toString();
					if(!sUrl.contains("http") && !sUrl.contains("https")) {
						sUrl = "http://" + sUrl;
					}

					mWebView.loadUrl(sUrl);
					handled = true;
				}

				return handled;
			}
		});

		mEditText.setSelectAllOnFocus(true);

		// The view_move handle drags the expanded window without a threshold.
		mView.findViewById(R.id.view_move).setOnTouchListener(mButtonMoveListener);
		// The service always ends initUI with the panel expanded and the reveal animation
		// requested.
		openListView(true);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 세로모드로 바뀌면 세로용 서비스로 전환한다.
		int nowOrientation = newConfig.orientation ;
		// In portrait it starts the portrait service and stops this one; if starting throws, the
		// exception is swallowed and this instance keeps running.
		if ( nowOrientation ==  Configuration.ORIENTATION_PORTRAIT) {
			try {
				Intent intent = new Intent(mApp, NotificationUIInternet.class);
				startService(intent);
				stopSelf();
			}
			catch (Exception e) {

			}
		}

	}


	/**
	 * Uses the view's current size, so the result depends on whether the window is collapsed or
	 * expanded. For example, a 1080 px display and a 150 px icon give MAX_X 930.
	 */
	private void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		if (mView != null) {
			MAX_X = metrics.widthPixels - mView.getWidth();
			MAX_Y = metrics.heightPixels - mView.getHeight();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void openListView(boolean withAnimation) {
		// Opening the panel clears the hidden-restart flag, so a later onDestroy records hidden
		// only if isHide is set.
		ProcessApplication.isHidingRestart = false;
		// The flags are replaced as a whole. Leaving out FLAG_NOT_FOCUSABLE lets the window take
		// focus so the address bar can get keyboard input, and NOT_TOUCH_MODAL passes outside
		// touches to other windows.
		mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// Uses the saved width, or 350 dp if none was saved.
		mParams.width = sharedPref.getInt("i_width2", screenWidth);
		listLayout.setVisibility(LinearLayout.VISIBLE);
		iconLayout.setVisibility(FrameLayout.GONE);
		expanded = true;
		updateNotificationUI();

		// The reveal grows from radius 0 at the panel centre to its width over 250 ms. It uses the
		// size from the last layout, and an IllegalStateException from createCircularReveal is
		// only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && withAnimation) { // animation exist only 21 more.
			Animator a = null;
			try {
				a = ViewAnimationUtils.createCircularReveal(listLayout,
						listLayout.getWidth() / 2, listLayout.getHeight() / 2,
						0, listLayout.getWidth());
				a.setInterpolator(new AccelerateInterpolator(1f));
				a.setDuration(250);
				a.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void closeListView(boolean isForceHide) {
		// Drops Glide's memory cache each time the panel collapses.
		Glide.get(mApp).clearMemory();

		// mParams is null only when initUI never ran, and in that case nothing is changed.
		if (mParams != null) {
			// When collapsed the window is not focusable, so key input goes back to the app
			// underneath.
			mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			listLayout.setVisibility(LinearLayout.GONE);
			iconLayout.setVisibility(FrameLayout.VISIBLE);
			expanded = false;

			// Edge snapping happens only if the view_move handle was dragged since the last
			// collapse; otherwise the icon stays at the expanded window's x.
			if (isMiniViewMoved) {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				final int displayWidth = metrics.widthPixels;
				if (mParams.x + (mParams.width / 2) > (displayWidth / 2)) {
					mParams.x = displayWidth;
				} else {
					mParams.x = 0;
				}

				isMiniViewMoved = false;
			}

			// Set after the snap above, which tests the expanded window's centre. For example,
			// with a 1080 px display, x 400 and width 600, 700 > 540 and x becomes 1080.
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			updateNotificationUI();

			// A forced hide makes the whole view GONE and sets isHide, which onDestroy turns into
			// the hidden-restart flag.
			if (isForceHide) {
				isHide = true;
				mView.setVisibility(LinearLayout.GONE);
			} else {
				isHide = false;
			}

			return;
		}
	}

	/**
	 * converting dp to pixel
	 */
	private int dpToPixel(int dp) {
		Resources r = getResources();
		// The cast truncates; for example, 50 dp at density 2.0 gives 100 px, and 35 dp at density
		// 1.5 gives 52 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());

		return px;
	}

	/**
	 * Applies the current layout parameters to the overlay view.
	 */
	public void updateNotificationUI() {
		if (mWindowManager != null) {
			try {
				// updateViewLayout throws IllegalArgumentException if the view is not attached to
				// the window manager, such as after removal. That case is ignored.
				mWindowManager.updateViewLayout(mView, mParams);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * locals
	 */

	private Handler mMonitorHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that creates the service,
		// which is the main thread, so the UI calls below run there.
		@Override
		public void handleMessage(Message msg) {
			// Drops any message that arrives before initUI has finished, including every message
			// when overlay permission was missing.
			if (!isInitSuccess)
				return;

			switch (msg.what) {
			case EVENT_RECOVER_CURRENT_LIST:

				// i_floating2 defaults to true. When it is true, the view is made visible again
				// before it collapses to the icon.
				if (sharedPref.getBoolean("i_floating2", true)) {
					if (mView != null) {
						mView.setVisibility(LinearLayout.VISIBLE);
					}
					updateNotificationUI();
				}
				
				ivAppIcon.setImageDrawable(getResources().getDrawable(R.drawable.internet));

				closeListView(false);
				break;

			case EVENT_START_SEND_SERVICE:
				break;

			case EVENT_UPDATE_CURRENT_LIST:

				break;

			case EVENT_FLASH_ERROR:

				break;

			case EVENT_HIDE_LIST:
				/*
				 * 사라지게 하는 동작임...
				 */
				if (mView != null) {
					mView.setVisibility(LinearLayout.GONE);
				}
				
				break;

			case EVENT_UPDATE_CURRENT_LIST_SILENCE:

				break;

			case EVENT_UPDATE_UI:
				updateNotificationUI();
				break;

			case EVENT_SET_APP_ICON:
				ivAppIcon.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				break;

			case EVENT_OPEN_LIST:
				
				if (mView != null) {
					mView.setVisibility(LinearLayout.VISIBLE);
				}

				openListView(false);
				break;

			case EVENT_CLOSE_LIST:
				closeListView(false);

				// When floating is turned off, the window hides after collapsing, through a second
				// queued message.
				if (!sharedPref.getBoolean("i_floating2", true)) {
					mMonitorHandler.sendMessage(mMonitorHandler.obtainMessage(EVENT_HIDE_LIST));
				}
				break;

			case EVENT_CLOSE_LIST_BG:
				updateNotificationUI();
				break;

			case EVENT_FLASH:
				
				break;

			case EVENT_MAGNETIC:
				// Recomputes MAX_X for the current view width, snaps to the nearer edge and saves
				// the position. For example, with MAX_X 930, x 500 is greater than 465, so x
				// becomes 930.
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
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
				editor.putInt("i_x2", mParams.x);
				editor.putInt("i_y2", mParams.y);
				editor.commit();
				break;

			case EVENT_SET_ICON_SIZE:

				break;

			case EVENT_GUIDE:
				
				break;

			case EVENT_READ_CURRENT_LIST:

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles touches on the collapsed icon. A short touch expands the panel, and a longer one
	 * drags the icon and saves where it lands.
	 */
	private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Sets MAX_X from the collapsed icon's size; ACTION_UP uses it to decide which
				// half of the screen the icon is on.
				setMaxPosition();

				MOVE_X = 0;
				MOVE_Y = 0;
				START_X = event.getRawX();
				START_Y = event.getRawY();
				PREV_X = mParams.x;
				PREV_Y = mParams.y;

				break;

			case MotionEvent.ACTION_UP:

				// This is a tap. An icon on the right half shows the left resize handle and an
				// icon on the left half shows the right one, so the handle faces into the screen.
				if ((MOVE_X <= iconLimitMove) && (MOVE_Y <= iconLimitMove)) {
					if (mParams.x > MAX_X / 2) {
						btResizeLeft.setVisibility(View.VISIBLE);
						btResizeRight.setVisibility(View.GONE);
					}
					else {

						btResizeLeft.setVisibility(View.GONE);
						btResizeRight.setVisibility(View.VISIBLE);
					}
					
					openListView(true);
				}
				else {
					// Edge snapping on release is off unless i_magneticEffect2 is set; the
					// position is saved either way.
					if (sharedPref.getBoolean("i_magneticEffect2",
							false)) {
						if (mParams.x > MAX_X / 2) {
							mParams.x = MAX_X;
						} else {
							mParams.x = 0;
						}
					}

					updateNotificationUI();

					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("i_x2", mParams.x);
					editor.putInt("i_y2", mParams.y);
					editor.commit();
				}
				break;

			case MotionEvent.ACTION_MOVE:

				// X and Y are offsets from ACTION_DOWN, not from the last event, so MOVE_X adds
				// the total offset on each event. For example, offsets 10, 20 and 30 px give
				// MOVE_X 60.
				int X = (int) (event.getRawX() - START_X);
				int Y = (int) (event.getRawY() - START_Y);

				MOVE_X += Math.abs(X);
				MOVE_Y += Math.abs(Y);

				
				
				// The window stays still until the threshold is passed and then jumps to PREV_X +
				// X, which includes the distance covered below the threshold.
				if ((MOVE_X > iconLimitMove) || (MOVE_Y > iconLimitMove)) {
					mParams.x = PREV_X + X;
					mParams.y = PREV_Y + Y;

					updateNotificationUI();
				}

				break;
			}

			return true;
		}
	};
	
	
	/**
	 * Drags the expanded window from the view_move handle. Every move marks isMiniViewMoved, and
	 * on release the window snaps to the nearer side and the position is saved.
	 */
	private View.OnTouchListener mButtonMoveListener = new View.OnTouchListener() {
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
					((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
					final int displayWidth = metrics.widthPixels;
					// The test uses the window's centre: with a 1080 px display and width 1050, x
					// 100 gives 100 + 525 = 625, which is greater than 540, so the right branch is
					// taken.
					if (mParams.x + (mParams.width / 2) > (displayWidth / 2)) {
						// Aligns the window's right edge with the display edge. For example, 1080
						// - 1050 gives x 30, which i_x2 keeps.
						mParams.x = displayWidth-(mParams.width);
						editor.putInt("i_x2", mParams.x);
						editor.putInt("i_y2", mParams.y);
					} else {
						mParams.x = 0;
						editor.putInt("i_x2", 0);
						editor.putInt("i_y2", mParams.y);
					}

					updateNotificationUI();
					editor.commit();

					break;

				case MotionEvent.ACTION_MOVE:

					isMiniViewMoved = true;

					int X = (int) (event.getRawX() - START_X);
					int Y = (int) (event.getRawY() - START_Y);

					MOVE_X += Math.abs(X);
					MOVE_Y += Math.abs(Y);

					mParams.x = PREV_X + X;
					mParams.y = PREV_Y + Y;

					updateNotificationUI();

					break;
			}

			return true;
		}
	};
	
	/**
	 * The left resize handle. Dragging left widens the window and dragging vertically changes the
	 * web area height, and both are saved on release.
	 */
	private View.OnTouchListener mResizeLeftTouchListener = new View.OnTouchListener() {
		private float rSTART_X;
		private float rSTART_Y;
		private int prevWidth;
		private int prevHeight;
		private ViewGroup.LayoutParams params;
		private int newSize = 0;
		DisplayMetrics matrix = new DisplayMetrics();

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setMaxPosition();

					rSTART_X = event.getRawX();
					rSTART_Y = event.getRawY();
					// The starting width is the explicit width that openListView set, and the
					// starting height is the web area's laid-out height.
					prevWidth = mParams.width;
					prevHeight = mWebViewLayout.getHeight();

					params = mWebViewLayout.getLayoutParams();

					WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(matrix);

					CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);
					
					// During the drag the panel content is hidden and a red background outlines
					// the window until ACTION_UP.
					if(isDummyShow) {
						listLayoutChild.setVisibility(View.INVISIBLE);
						listLayout.setBackgroundResource(R.drawable.round_red);
					}

					updateNotificationUI();

					break;

				case MotionEvent.ACTION_UP:

					CToast.hide();

					SharedPreferences.Editor editor = sharedPref.edit();

					// Saves the height and width left by the drag; the clamp below may overwrite
					// the height.
					editor.putInt("i_height2", params.height);
					editor.putInt("i_width2", mParams.width);
					
					if(isDummyShow) {
						listLayout.setBackgroundResource(R.drawable.round);
						listLayoutChild.setVisibility(View.VISIBLE);

						ViewGroup.LayoutParams wParams = mWebViewLayout.getLayoutParams();
						DisplayMetrics metrics = new DisplayMetrics();
						((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

						int webViewHeight = mWebViewLayout.getHeight();
						// Keeps the web area plus 85 dp within the display height. For example, on
						// a 1920 px display at density 3.0, 85 dp is 255 px, and a height of 1800
						// is cut to 1665.
						if( metrics.heightPixels < webViewHeight+mApp.dpToPixel(85)) {
							wParams.height = metrics.heightPixels - mApp.dpToPixel(85);
							mWebViewLayout.setLayoutParams(wParams);
							mWebViewLayout.requestLayout();
							editor.putInt("i_height2", wParams.height);
						}

						updateNotificationUI();
					}
					
					editor.commit();

					// This resets the slider to the saved alpha; because it is programmatic, the
					// progress listener ignores it.
					sBar.setProgress(sharedPref.getInt("i_alpha2", 100));
					break;

				case MotionEvent.ACTION_MOVE:


					int dX = (int) (event.getRawX() - rSTART_X);
					int dY = (int) (event.getRawY() - rSTART_Y);

					// 왼쪽 버튼은 왼쪽으로 끌수록 폭이 늘어난다.
					newSize = prevWidth - dX;
					// If the width would not exceed limitWidth, the whole move is ignored,
					// including the height change. For example, prevWidth 1050 and dX 600 give
					// 450, which is below 540 at density 3.0.
					if (newSize > limitWidth) {
						params.height = prevHeight + dY;
						mParams.width = newSize;

						updateNotificationUI();
					}

					break;
			}
			return true;
		}
	};

	/**
	 * The right resize handle. It matches the left one except that dragging right widens the
	 * window.
	 */
	private View.OnTouchListener mResizeRightTouchListener = new View.OnTouchListener() {
		private float rSTART_X;
		private float rSTART_Y;
		private int prevWidth;
		private int prevHeight;
		private ViewGroup.LayoutParams params;
		private int newSize = 0;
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

					WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(matrix);

					CToast.makeTextAndShowCustom(mApp, getString(R.string.drag), Toast.LENGTH_SHORT);

					if(isDummyShow) {
						listLayoutChild.setVisibility(View.INVISIBLE);
						listLayout.setBackgroundResource(R.drawable.round_red);
					}

					updateNotificationUI();

					break;

				case MotionEvent.ACTION_UP:

					CToast.hide();

					SharedPreferences.Editor editor = sharedPref.edit();

					// Saves the height and width left by the drag; the clamp below may overwrite
					// the height.
					editor.putInt("i_height2", params.height);
					editor.putInt("i_width2", mParams.width);

					if(isDummyShow) {
						listLayout.setBackgroundResource(R.drawable.round);
						listLayoutChild.setVisibility(View.VISIBLE);

						ViewGroup.LayoutParams wParams = mWebViewLayout.getLayoutParams();
						DisplayMetrics metrics = new DisplayMetrics();
						((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

						int webViewHeight = mWebViewLayout.getHeight();
						// Uses the same 85 dp clamp as the left handle, based on the web area's
						// last laid-out height.
						if( metrics.heightPixels < webViewHeight+mApp.dpToPixel(85)) {
							wParams.height = metrics.heightPixels - mApp.dpToPixel(85);
							mWebViewLayout.setLayoutParams(wParams);
							mWebViewLayout.requestLayout();
							editor.putInt("i_height2", wParams.height);
						}

						updateNotificationUI();
					}

					editor.commit();

					sBar.setProgress(sharedPref.getInt("i_alpha2", 100));
					break;

				case MotionEvent.ACTION_MOVE:


					int dX = (int) (event.getRawX() - rSTART_X);
					int dY = (int) (event.getRawY() - rSTART_Y);

					// 오른쪽 버튼은 오른쪽으로 끌수록 폭이 늘어난다.
					newSize = prevWidth + dX;
					// For example, prevWidth 1050 and dX 100 give 1150, which is applied. With dX
					// -600 the result is 450, which is below 540 at density 3.0, so the move is
					// ignored.
					if (newSize > limitWidth) {
						params.height = prevHeight + dY;
						mParams.width = newSize;

						updateNotificationUI();
					}

					break;
			}
			return true;
		}
	};
}
