/*
 * Shows a full-screen translucent overlay, run from a service, in which the user picks a
 * conversation and types a reply to it. onCreate inflates and attaches the overlay and registers
 * on the main-thread bus. Each onStartCommand reads the target group from the intent, fills the
 * spinner from the application's notification keys and shows that group's first stored text.
 * Sending hands the reply to the application, posts it on the bus, stores it in the database and
 * stops the service; onDestroy then detaches the overlay and unregisters. While the overlay is
 * open, bus events refresh the preview and rebuild the spinner when a group not in it appears.
 */
package com.cyrabex.gametools.notiservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.models.GroupListVO2;
import com.cyrabex.gametools.utils.CToast;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class SendService extends Service {
	private WindowManager.LayoutParams mParams;
	private WindowManager mWindowManager;
	private View mView;
	private ProcessApplication mApp;
	private LinearLayout child;
	/**
	 * mPosition is the spinner index of mGroupName and is recomputed by each getReplyUserList
	 * call.
	 */
	private int mGroupID, mPosition;
	private Spinner mSpinner;
	private String mTitle, mGroupName, mPackageName;
	/**
	 * mUserList and canReplies are filled together in the same order, so a spinner position
	 * indexes both.
	 */
	private ArrayList<String> mUserList;
	private TextView tvContent;
	/**
	 * START_X/START_Y hold the raw touch-down point and PREV_X/PREV_Y the panel margins at that
	 * moment; each move applies its offset to these.
	 */
	private float START_X, START_Y;
	private int PREV_X, PREV_Y;
	private int MAX_X = -1, MAX_Y = -1;
	private int MOVE_X,MOVE_Y;
	private SharedPreferences sharedPref;
	private ArrayList<KeyValue> canReplies = new ArrayList<KeyValue>();

	@Override
	public void onCreate() {
		super.onCreate();

		mApp = (ProcessApplication) getApplication();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		LayoutInflater mInflater = LayoutInflater.from(this);

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mView = mInflater.inflate(R.layout.send_list, null);

		final int LAYOUT_FLAG;

		// TYPE_APPLICATION_OVERLAY is the overlay type allowed from API 26 on, and TYPE_PHONE is
		// used below that.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		}

		mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		mParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mParams.x = 0;
		mParams.y = 0;
		mWindowManager.addView(mView, mParams);

		final EditText etSend = (EditText) mView.findViewById(R.id.etSend);
		etSend.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the keyevent is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMessage(etSend.getText().toString());
					return true;
				}
				return false;
			}
		});

		mView.findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(etSend.getText().toString());
			}
		});

		// Tapping the dimmed area around the panel closes the overlay without sending.
		mView.findViewById(R.id.send_parent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});

		tvContent = (TextView) mView.findViewById(R.id.tv_content);

		child = (LinearLayout) mView.findViewById(R.id.send_child);
		child.setOnTouchListener(mButtonTouchListener);
		// The panel is fixed at 300dp; for example, on a density of 2.0 that is 600 pixels.
		child.getLayoutParams().width = dpToPixel(300);

		MainThreadBusProvider.getInstance().register(this);

		etSend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posting defers showSoftInput until the view can take input; the requestFocus
				// call at the end of onCreate fires this listener.
				etSend.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(etSend, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		etSend.requestFocus();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// On a sticky restart the intent is null, so getIntExtra throws and the group id falls
			// back to 0.
			mGroupID = intent.getIntExtra("groupId", 0);
		} catch (NullPointerException e) {
			mGroupID = 0;
		}

		try {
			mPackageName = intent.getStringExtra("packageName");
		} catch (NullPointerException e) {
			mPackageName = "com.kakao.talk";
		}

		mGroupName = intent != null ? intent.getStringExtra("groupName") : "";
		mTitle = intent != null ? intent.getStringExtra("title") : "";

		if (mSpinner == null) mSpinner = (Spinner) mView.findViewById(R.id.sp_users);

		// The list must be rebuilt before the adapter is created, because it also resets
		// canReplies and mPosition, which setSelection below relies on.
		mUserList = getReplyUserList();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mUserList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(dataAdapter);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// canReplies is in step with the adapter's list, so the position maps straight to
				// its reply target.
				KeyValue tmp = canReplies.get(position);
				mSpinner.setPrompt(tmp.getGroupName());
				mSpinner.invalidate();
				updateNotificationUI();
				mGroupID = tmp.getGroupId();
				mGroupName = tmp.getGroupName();
				mPackageName = tmp.getPackageName();
				String content = DatabaseManager.getInstance().getGroupFirstData(mGroupID);
				tvContent.setText(content);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Selecting mPosition makes the spinner show the group named in the intent, or the first
		// entry when that name is not listed.
		mSpinner.setSelection(mPosition);
		mSpinner.invalidate();
		updateNotificationUI();
		String content = DatabaseManager.getInstance().getGroupFirstData(mGroupID);
		// The title from the intent is shown in brackets before the stored text, as
		// "[title]content".
		tvContent.setText("[" + mTitle + "]" + content);

		return START_STICKY;
	}

	/**
	 * Builds the spinner labels from mMapSbn keys of the form "package_group". It clears and
	 * refills canReplies in the same order and sets mPosition (0 when mGroupName is not listed).
	 * Keys without "_" are skipped. Only the first two parts are used, so "a_b_c" gives package
	 * "a" and group "b".
	 */
	private ArrayList<String> getReplyUserList(){
		canReplies.clear();
		mPosition = 0;
		ArrayList<String> userList = new ArrayList<String>();
		Set<String> applist = mApp.mMapSbn.keySet();
		int j = 0;
		String userName = "";
		Iterator<String> it = applist.iterator();
		while (it.hasNext()) {
			String appname = it.next();
			// Only keys for which the application reports a group id of 0 or more become reply
			// targets.
			if (-1 < mApp.getGroupId(appname)) {
				String[] grpName = appname.split("_");
				if (grpName == null || grpName.length <= 1) continue;
				KeyValue pair = new KeyValue();
				pair.setPackageName(grpName[0]);
				pair.setGroupName(grpName[1]);

				userName = appname;
				if (grpName[0].equals("org.telegram.messenger")){
					// When the key contains the fixed parenthesized marker, everything from the
					// first "(" is cut and the rest trimmed, and the group id is looked up with
					// that shorter name.
					if (appname != null && !appname.equals("") && appname.contains("(새 메시지")) {
						String arr[] = appname.split("\\(");
						userName = arr[0].trim();
					}
				}
				pair.setGroupId(mApp.getGroupId(userName));

				canReplies.add(pair);
				userList.add(grpName[1]);
				if (mGroupName.equals(grpName[1])) {
					mPosition = j;
				}
				j++;
			}
		}
		return userList;
	}

	/**
	 * The reply key is rebuilt as "package_group", matching the mMapSbn key format. An empty reply
	 * is not sent: it goes straight to the empty_message toast. The overlay closes after every
	 * attempt, whether or not it was sent.
	 */
	private void sendMessage(String reply) {
		// Short-circuiting means sendReply runs only for a non-empty reply; if it returns false,
		// nothing is shown or stored and the overlay still closes below.
		boolean isOK = reply == null || "".equals(reply) || mApp.sendReply(mPackageName + "_" + mGroupName, reply);
		if (isOK) {
			if (reply != null && !"".equals(reply)) {
				Drawable icon = null;

				try {
					// If the package is not installed, icon stays null and is stored that way.
					icon = getPackageManager().getApplicationIcon(mPackageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				Bitmap userIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				BitmapDrawable iconConvert = new BitmapDrawable(getResources(), userIcon);

				GroupListVO item = new GroupListVO();
				item.setId(mGroupID);
				item.setGroup(mGroupName);
				item.setContent(reply);
				item.setImagePath(null);
				item.setTitle("me");
				item.setLongtime(System.currentTimeMillis());
				item.setAppIcon(null);
				item.setIcon(null);
				item.setPackageName(mPackageName);
				item.setNewItem(false);
				// The reply goes on the bus as an item titled "me" so subscribers can show it at
				// once, before it is written to the database.
				MainThreadBusProvider.getInstance().post(item);

				long milisecond = System.currentTimeMillis();
				DatabaseManager.getInstance().insert("me", reply, getCurrentTime(), false, mPackageName, "", "", milisecond, mGroupName, 0, "", false);
				// Image data is keyed by "me" plus the package name, pairing the launcher bitmap
				// with the package's icon.
				DatabaseManager.getInstance().insertImageData("me" + mPackageName, iconConvert, icon, true);

				CToast.makeTextAndShowCustom(mApp, getString(R.string.reply_success), Toast.LENGTH_SHORT);
			}else{
				CToast.makeTextAndShowCustom(mApp, getString(R.string.empty_message), Toast.LENGTH_SHORT);
			}
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// removeView runs only when onCreate got far enough to set both fields.
		if (mWindowManager != null && mView != null) {
			mWindowManager.removeView(mView);
		}
		try {
			// The empty catch ignores any exception from unregistering, so destruction always
			// completes.
			MainThreadBusProvider.getInstance().unregister(this);
		} catch (Exception e) {
		}
	}

	private String getCurrentTime() {
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);

		SimpleDateFormat sdfNow;

		// Both branches use the same pattern, AM/PM marker then 12-hour time, for example "PM
		// 03:07" for the US locale; only the locale of the marker text differs.
		String lang = Locale.getDefault().getLanguage();
		switch (lang) {
			case "ko":
				sdfNow = new SimpleDateFormat("a hh:mm", Locale.KOREA);
				break;
			default:
				sdfNow = new SimpleDateFormat("a hh:mm", Locale.US);
				break;
		}

		return sdfNow.format(date);
	}

	private int dpToPixel(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		if(mView!=null){
			// The limits are the screen size minus the overlay size; a 1080-pixel-wide screen and
			// a 1000-pixel-wide view give MAX_X 80.
			MAX_X = metrics.widthPixels-mView.getWidth();
			MAX_Y = metrics.heightPixels-mView.getHeight();
		}
	}

	/**
	 * Holds one reply target: the package and group split from a notification key, plus the group
	 * id looked up for it.
	 */
	private class KeyValue {
		private String packageName;
		private String groupName;
		private int groupId;

		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public int getGroupId() {
			return groupId;
		}

		public String getGroupName() {
			return groupName;
		}

		public String getPackageName() {
			return packageName;
		}
	}

	private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					setMaxPosition();

					// Each drag starts from the current margins, so the panel keeps its place
					// between drags.
					MOVE_X = MOVE_Y = 0;
					START_X = event.getRawX();
					START_Y = event.getRawY();
					PREV_X = ((LinearLayout.LayoutParams) child.getLayoutParams()).leftMargin;
					PREV_Y = ((LinearLayout.LayoutParams) child.getLayoutParams()).topMargin;
					break;
				case MotionEvent.ACTION_UP:
					updateNotificationUI();
					break;
				case MotionEvent.ACTION_MOVE:
					// Offsets are measured from the touch-down point, not the last event; for
					// example, touch-down at x 100 with leftMargin 20 and a move to x 130 gives
					// leftMargin 50.
					int x = (int) (event.getRawX() - START_X);
					int y = (int) (event.getRawY() - START_Y);
					// MOVE_X and MOVE_Y add up the absolute offset of every move event since
					// touch-down.
					MOVE_X += Math.abs(x);
					MOVE_Y += Math.abs(y);

					((LinearLayout.LayoutParams) child.getLayoutParams()).leftMargin = PREV_X + x;
					((LinearLayout.LayoutParams) child.getLayoutParams()).topMargin = PREV_Y + y;
					updateNotificationUI();
					break;
			}
			// Returning true consumes every touch on the panel, so no click on it reaches the
			// parent's close listener.
			return true;
		}
	};

	public void updateNotificationUI() {
		if(mWindowManager!=null){
			try{
				// updateViewLayout throws IllegalArgumentException when the view is not attached
				// to the window manager; that case is ignored.
				mWindowManager.updateViewLayout(mView, mParams);
			}catch (IllegalArgumentException e){
				//PASS...
			}
		}
	}

	@Subscribe
	public void EventBusResult(final GroupListVO2 pGroupListVO2){
		// The preview changes only when the event belongs to the group now selected, and shows its
		// title and content in the form "[title]content".
		if(mGroupID == pGroupListVO2.getId()){
			tvContent.setText("["+pGroupListVO2.getTitle()+"]"+pGroupListVO2.getContent());
		}

		boolean isContaion = false;
		for(String group : mUserList){
			if(group.equals(pGroupListVO2.getGroup())) isContaion = true;
		}
		// The spinner is rebuilt only when the event's group is not yet listed, which also
		// recomputes mPosition from mGroupName.
		if(!isContaion) {
			mUserList = getReplyUserList();
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mUserList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(dataAdapter);
			mSpinner.setSelection(mPosition);
			mSpinner.invalidate();
			updateNotificationUI();
		}
	}
}
