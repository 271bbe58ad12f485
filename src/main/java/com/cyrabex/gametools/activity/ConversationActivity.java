/*
 * Shows the messages of one conversation group in a RecyclerView whose layout is reversed, so the
 * newest message sits at the bottom. Older pages are read from DatabaseManager by DataTask as the
 * user scrolls. Live messages arrive as GroupListVO events on the main-thread Otto bus and are
 * inserted in EventBusResult. When setSendButtonEnable finds a StatusBarNotification for the
 * group, replies go out through mApp.sendReply and are then stored and re-posted as events. Two
 * bottom sheets list the group's images and people, and onNewIntent resets the shared paging and
 * list state so the same instance can switch groups.
 */
package com.cyrabex.gametools.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.ConversationAdapter;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.models.DataListVO;
import com.cyrabex.gametools.models.GridVO;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.notiservice.NotificationUIExpand;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.gametools.utils.MyBottomSheetBehavior;
import com.cyrabex.gametools.utils.RecyclerItemClickListener;
import com.cyrabex.gametools.utils.SoftKeyboardDectectorView;
import com.cyrabex.gametools.utils.SoftKeyboardDectectorView.OnHiddenKeyboardListener;
import com.cyrabex.gametools.utils.SoftKeyboardDectectorView.OnShownKeyboardListener;
import com.cyrabex.gametools.vo.PeopleListItem;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Types.BoomType;
import com.nightonke.boommenu.Types.ButtonType;
import com.nightonke.boommenu.Types.PlaceType;
import com.nightonke.boommenu.Util;
import com.squareup.otto.Subscribe;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ConversationActivity extends Activity implements
		NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Index 0 of adapter.mList is the newest message: DataTask appends older rows at the end and
	 * EventBusResult inserts live ones at index 0.
	 */
	private ConversationAdapter adapter;

	private ProcessApplication mApp;

	private RecyclerView rv;
	private RequestManager mRequestManager;
	private int imgWidth;
	private int imgHeight;
	/**
	 * Set by the first DataTask that completes; until then the scroll listener requests no further
	 * pages, and that first completion scrolls to the newest message.
	 */
	private boolean isFirstLoaded = false;
	private boolean isScrolled = false;
	/**
	 * Cleared when a page comes back empty and set again when onNewIntent switches groups.
	 */
	private boolean hasData = true;
	/**
	 * mRequestIndex is the page number for the next DataTask; each task takes the current value
	 * and increments it, so pages are requested as 0, 1, 2 and so on, and onNewIntent sets it back
	 * to 0.
	 */
	private int mGroupID, mRequestIndex = 0;
	private String mGroupName, mPackageName;
	private BootstrapButton mBtSend;
	private EditText mEtSend;
	private LinearLayout mSendlayout = null;

	private TextView tvTitle;

	/**
	 * Message type codes stored on each DataListVO. The SAME variants mark one of two adjacent
	 * messages that share a title and a timestamp; DataTask marks the entry already in the list,
	 * while EventBusResult marks the incoming message.
	 */
	private static final int SEND_MSG = 0, RECEIVE_MSG = 1, RECEIVE_IMG = 2,
			RECEIVE_SAME = 3, RECEIVE_IMG_SAME = 4, RECEIVE_LINK = 5;
	/**
	 * Filled by setSendButtonEnable from the key packageName_groupName; when non-null, replies are
	 * enabled and the app icon button fires this notification's contentIntent.
	 */
	private StatusBarNotification mSbn = null;
	private PackageManager packageManager = null;
	private Drawable appIcon = null, icon = null;
	private LinearLayoutManager mLinearLayoutManager;
	private LinearLayout newLayout = null, downLayout = null;
	private ImageView newIv = null;
	private TextView newTitle = null, newContent = null;
	/**
	 * fromService makes a back press start MainActivity before finishing; onNewIntent makes the
	 * next DataTask completion scroll to the newest message.
	 */
	private boolean fromService = false, onNewIntent = false;
 	private SharedPreferences sharedPref;
	private BoomMenuButton hamBoomMenuButton;

	/**
	 * Used as successive divisors in calculateTime, so a month is counted as 30 days and a year as
	 * 12 such months.
	 */
	public static final int SEC = 60;
	public static final int MIN = 60;
	public static final int HOUR = 24;
	public static final int DAY = 30;
	public static final int MONTH = 12;

	private AVLoadingIndicatorView mProgressBar;

	private RecyclerView mGridView, mPeopleView;
	private GridAdapter gridAdapter;
	private PeopleAdapter peopleAdapter;
	/**
	 * Holds the same paths as gridVOs in the same order and is passed whole to
	 * PhotoViewPagerActivity together with the tapped position; it is null when the group has no
	 * images.
	 */
	private String[] mImagePathList;
	/**
	 * True once GridImageTask has filled the grid, so the image button only reopens the sheet. It
	 * goes back to false when an image row is loaded or received, and when the group changes, so
	 * the next open reloads.
	 */
	private boolean initImageTask = false;

	private ArrayList<GridVO> gridVOs = new ArrayList<GridVO>();
	private ArrayList<PeopleListItem> mPeople = new ArrayList<PeopleListItem>();
	private long tempDeleteByTime = 0L;
	private int tempPosition = 0;

	/**
	 * behavior drives the image sheet and behavior2 drives the people sheet; dummyLayout is the
	 * overlay behind both.
	 */
	private BottomSheetBehavior<View> behavior, behavior2;
	private View bottomSheet, dummyLayout, bottomSheet2;
	private CircleImageView btRect2;
	private TextView tvGridTitle;
	private LinearLayoutManager mGridLayoutManager;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
 
	/**
	 * Acts only when the incoming group id differs from the current one; an intent for the group
	 * already shown changes nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// A missing extra yields -1, which fails the positive-id check below, so nothing is marked
		// read.
		int newGroupId = intent.getIntExtra("groupid", -1);
		if(newGroupId != mGroupID) {
			mGroupID = newGroupId;
			mGroupName = intent.getStringExtra("groupname");
			mPackageName = intent.getStringExtra("packagename");
			fromService = intent.getBooleanExtra("fromService", false);
			// Marks the group read and clears the launcher badge count to zero.
			if(mGroupID > 0) {
				DatabaseManager.getInstance().setGroupRead(mGroupID);
				ShortcutBadger.applyCount(mApp, 0);
			}
			
			if(tvTitle != null)
				tvTitle.setText(mGroupName);
			if(adapter.mList != null)
				adapter.mList.clear();
			if(adapter != null)
				adapter.notifyDataSetChanged();
			
			// If the new package is not installed the error is only logged, and the icon of the
			// previous group stays on the button.
			if(btRect2 != null) {
				try {
					btRect2.setImageDrawable(packageManager.getApplicationIcon(mPackageName));
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Restarts paging from page 0 for the new group. Any DataTask still running for the
			// old group drops its result because its saved groupID no longer matches.
			mRequestIndex = 0;
			hasData = true;
			onNewIntent = true;
			// Hides the new-message banner, which may still describe the previous group.
			newLayout.setVisibility(View.GONE);
			// Looks up the notification for the new group, which enables or disables replying.
			setSendButtonEnable();
			// Forces the image sheet to reload for the new group the next time it is opened.
			initImageTask = false;
			if(gridVOs != null)
				gridVOs.clear();
			if(behavior != null)
				behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			if(gridAdapter != null)
				gridAdapter.notifyDataSetChanged();
			if(peopleAdapter != null)
				peopleAdapter.notifyDataSetChanged();
			// Loads the first page of the new group; onNewIntent is true, so its completion
			// scrolls to the newest message.
			new DataTask().execute();
			
			// The member count badge appears only when the group has two or more people.
			int peopleCount = DatabaseManager.getInstance().getGroupPeopleCount(mGroupID);
			if(peopleCount <= 1) {
				layoutCount.setVisibility(View.GONE);
			}
			else {
				tvCount.setText(""+peopleCount);
				layoutCount.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Cleared before the scroll listener starts a DataTask and set again in onPostExecute, so only
	 * one scroll-triggered page load runs at a time.
	 */
	private boolean dataLoaded = false;
	
	/**
	 * Message 0 scrolls to the newest item. Going through the handler queue delays the scroll
	 * until after the current event dispatch and its notifyDataSetChanged.
	 */
	private Handler mMonitorHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (rv != null ) {
					rv.scrollToPosition(0);
				}
				break;

			default:
				break;
			}
		};
	};
 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.conversation_activity);
		// A later call in this method sets this back to false, and that is the value left in
		// effect.
		setFinishOnTouchOutside(true);

		mApp = (ProcessApplication) this.getApplication();
		mRequestManager = Glide.with(this);
		imgHeight = mApp.dpToPixel(150);
		imgWidth = mApp.dpToPixel(150);
		


		mGroupID = getIntent().getIntExtra("groupid", -1);
		mGroupName = getIntent().getStringExtra("groupname");
		mPackageName = getIntent().getStringExtra("packagename");
		fromService = getIntent().getBooleanExtra("fromService", false);
		// Opening the group marks it read and clears the launcher badge, as onNewIntent does.
		if(mGroupID > 0) {
			DatabaseManager.getInstance().setGroupRead(mGroupID);
			ShortcutBadger.applyCount(mApp, 0);
		}
		setFinishOnTouchOutside(false);

		hamBoomMenuButton = (BoomMenuButton) findViewById(R.id.boom);

		mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.indicator);

		tvTitle = (TextView) findViewById(R.id.tv_list_title);
		tvTitle.setText(mGroupName);

		// With reverse layout and stackFromEnd, adapter position 0 is drawn at the bottom.
		// Scrolling back toward older messages therefore raises findFirstVisibleItemPosition.
		mLinearLayoutManager = new LinearLayoutManager(this);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mLinearLayoutManager.setReverseLayout(true);
		mLinearLayoutManager.setStackFromEnd(true);
		rv = (RecyclerView) findViewById(R.id.noti_list);
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The background color comes from the "color" preference, with a light gray default.
		int color = sharedPref.getInt("color", Color.parseColor("#ebebeb"));
		rv.setBackgroundColor(color);
		rv.setHasFixedSize(true);
		rv.setLayoutManager(mLinearLayoutManager);
		rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int totalItemCount = recyclerView.getLayoutManager()
						.getItemCount();

				// In the reversed layout this is the bottom-most visible position, so it counts
				// how many newer messages are scrolled out of view below.
				int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView
						.getLayoutManager()).findFirstVisibleItemPosition();

				// The layout is reversed, so older messages are loaded once half of the list has been scrolled
				if (hasData && dataLoaded) {
					// Example: with 40 items loaded and position 21 at the bottom, 21/40 = 0.525 >
					// 0.5, so the next page is requested. On an empty list the position is -1 and
					// the ratio is negative, so nothing is requested.
					if (isFirstLoaded && (float) lastVisibleItemPosition
							/ totalItemCount > 0.5) {
						dataLoaded = false;
						new DataTask().execute();
					}
				}
				// Position 0 means the newest message is visible, so neither the new-message
				// banner nor the jump-down button is needed.
				if (lastVisibleItemPosition == 0) {
					newLayout.setVisibility(View.GONE);
					downLayout.setVisibility(View.GONE);
				}

				// Example: 40 items with position 9 at the bottom gives 0.225 > 0.2, which shows
				// the jump-down button unless the new-message banner is already up.
				if ((float) lastVisibleItemPosition / totalItemCount > 0.2) {
					if (newLayout.getVisibility() != View.VISIBLE
							&& downLayout.getVisibility() != View.VISIBLE) {
						downLayout.setVisibility(View.VISIBLE);
					}
				}

			}
		});

		rv.addOnItemTouchListener(new RecyclerItemClickListener(this, rv,
				new RecyclerItemClickListener.OnItemClickListener() {

					@Override
					public void onItemClick(View view, int position) {
						// Only image rows respond to a tap; they open PhotoViewActivity with the
						// row's stored file path as a string.
						if (position >= 0 && adapter.mList != null && adapter.mList.size() >= 1) {
							if (adapter.mList.get(position).getMessageType() == RECEIVE_IMG
									|| adapter.mList.get(position)
											.getMessageType() == RECEIVE_IMG_SAME) {
								Intent intent = new Intent(
										ConversationActivity.this,
										PhotoViewActivity.class);

								intent.putExtra("filepath", ""
										+ adapter.mList.get(position)
												.getImgFilePath());
								startActivity(intent);
							}
						}
					}

					@Override
					public void onItemLongClick(View view, int position) {

					}
				}));

		BootstrapButton btRect = (BootstrapButton) findViewById(R.id.bt_remove);
		btRect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Confirms before deleting the whole group.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConversationActivity.this);
				builder.setMessage(R.string.delete_room_content);
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								SharedPreferences.Editor editor = sharedPref.edit();
								// This is the same per-group key that deliverMsg reads as the
								// blocked flag, so the flag is reset together with the group.
								editor.putBoolean(mGroupName, false);
								editor.commit();
								
								DatabaseManager.getInstance().deleteGroup(
										mGroupID);
								adapter.mList.clear();
								adapter.notifyDataSetChanged();
								Intent intent = new Intent();
								// A result group id of 0 tells the caller that the group was
								// deleted; a normal back press returns the real id instead.
								intent.putExtra("groupid", 0);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						});
				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});

		btRect2 = (CircleImageView) findViewById(R.id.bt_move);
		btRect2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a notification held, the user confirms and its contentIntent is sent.
				// Without one, the app's launch intent is started directly and a toast reports any
				// failure.
				if(mSbn != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ConversationActivity.this);
					builder.setMessage(R.string.go_room_content);
					builder.setCancelable(true);
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									try {
										// Sending can fail because the PendingIntent was cancelled
										// or the contentIntent is missing; either way the app's
										// launch intent is tried instead.
										mSbn.getNotification().contentIntent.send();
									} catch (Exception e) {
										e.printStackTrace();
										try {
											// getLaunchIntentForPackage returns null when the
											// package has no launchable activity; any failure on
											// this fallback is silently ignored.
											Intent launchIntent = getPackageManager()
													.getLaunchIntentForPackage(mPackageName);
											startActivity(launchIntent);
										} catch (Exception e1) {
										}

									}
								}
							});
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					try {
						Intent launchIntent = getPackageManager()
								.getLaunchIntentForPackage(mPackageName);
						startActivity(launchIntent);
					} catch (Exception e1) {
						CToast.makeTextAndShowCustom(mApp,
								getString(R.string.launch_app_fail), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		packageManager = getPackageManager();
		try {
			Drawable drawable = packageManager.getApplicationIcon(mPackageName);
			btRect2.setImageDrawable(drawable);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// The assignment inside the call also stores the sheet view, which onBackPressed checks
		// against null. When the sheet reaches the hidden state, the overlay fades out.
		behavior = MyBottomSheetBehavior.from(bottomSheet = findViewById(R.id.bottom_sheet));
		behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			
			@Override
			public void onStateChanged ( @NonNull View bottomSheet, int newState){
				if (newState == BottomSheetBehavior.STATE_HIDDEN ){
					new FadeOutAnimation ( dummyLayout ).setDuration(150).animate();
				}
			}

			@Override
			public void onSlide (@NonNull View bottomSheet, float slideOffset){
			}
		});
		
		// The people sheet uses the same hide handling as the image sheet.
		behavior2 = MyBottomSheetBehavior.from(bottomSheet2 = findViewById(R.id.bottom_sheet2));
		behavior2.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			
			@Override
			public void onStateChanged ( @NonNull View bottomSheet, int newState){
				if (newState == BottomSheetBehavior.STATE_HIDDEN ){
					new FadeOutAnimation ( dummyLayout ).setDuration(150).animate();
				}
			}

			@Override
			public void onSlide (@NonNull View bottomSheet, float slideOffset){
			}
		});
		
		
		// BottomSheetBehavior only enters STATE_HIDDEN when hideable is true, so hideable is set
		// first.
		findViewById(R.id.btGridClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				behavior.setHideable ( true );
				behavior.setState ( BottomSheetBehavior.STATE_HIDDEN );
			}
		});
		
		findViewById(R.id.btPeopleClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				behavior2.setHideable ( true );
				behavior2.setState (BottomSheetBehavior.STATE_HIDDEN );
			}
		});
		


		// The overlay behind the sheets; tapping it hides both sheets, and their callbacks then
		// fade it out.
		dummyLayout = findViewById ( R.id.dummyLayout );
		dummyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				behavior.setHideable ( true );
				behavior.setState ( BottomSheetBehavior.STATE_HIDDEN );
				behavior2.setHideable ( true );
				behavior2.setState (BottomSheetBehavior.STATE_HIDDEN );
			}
		});
		dummyLayout.setVisibility ( View.GONE );

		
		tvGridTitle = (TextView) findViewById ( R.id.bottom_title );
		
		mGridView = (RecyclerView) findViewById ( R.id.gridView );
		// Images are shown three to a row.
		mGridView.setLayoutManager(new GridLayoutManager(this, 3));
		
		mPeopleView = (RecyclerView) findViewById ( R.id.peopleView );
		mPeopleView.setLayoutManager(new LinearLayoutManager(this));
		
		// Both sheets start hidden, so only the buttons below open them.
		behavior.setState ( BottomSheetBehavior.STATE_HIDDEN );
		behavior2.setState ( BottomSheetBehavior.STATE_HIDDEN );
		
		
		BootstrapButton peopleBt = (BootstrapButton) findViewById(R.id.btPeople);
		peopleBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				 // The people query runs each time the sheet opens (initImageTask belongs to the
				 // image sheet).
				 behavior2.setState ( BottomSheetBehavior.STATE_COLLAPSED );
				 new FadeInAnimation ( dummyLayout ).setDuration(200).animate();
				 new GetPeopleTask().execute();
			}
		});
		
		
		BootstrapButton imgBt = (BootstrapButton) findViewById(R.id.btImg);
		imgBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				 // Both branches open the sheet and show the overlay; only the branch where the
				 // grid has not been loaded yet also runs GridImageTask.
				 if(initImageTask) {
					 behavior.setState ( BottomSheetBehavior.STATE_COLLAPSED );
					 new FadeInAnimation ( dummyLayout ).setDuration(200).animate();
				 }
				 else {
					 behavior.setState ( BottomSheetBehavior.STATE_COLLAPSED );
					 new FadeInAnimation ( dummyLayout ).setDuration(200).animate();
					 new GridImageTask().execute();
				 }
				 // getPackageInfo throws NameNotFoundException when the named package is not
				 // installed. That case shows the reply-error dialog, which offers that package's
				 // market details page.
				 try {
						PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.wearable.app",PackageManager.GET_META_DATA);
					} catch (NameNotFoundException e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
						builder.setTitle(getString(R.string.reply_error_title));
						builder.setMessage(getString(R.string.reply_error_content));
						builder.setCancelable(true);
						
						builder.setPositiveButton(getString(R.string.ok),
			               new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	   dialog.dismiss();
			                	    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "com.google.android.wearable.app"));
			                	    startActivity(intent);
									
			               }
			            });
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {

					           dialog.dismiss();
					           }
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					}
			}
		});

		mEtSend = (EditText) findViewById(R.id.etSend);
		mEtSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {

            }
        });

		 mEtSend.setOnFocusChangeListener(new View.OnFocusChangeListener() {

             @Override
             public void onFocusChange(View view, boolean hasFocus) {
            

             }
         });

		mBtSend = (BootstrapButton) findViewById(R.id.btSend);
		mBtSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

					// Replying needs an API level above KitKat and the package checked below; the
					// message is trimmed, and a blank one only shows a toast.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
						try {
							PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.wearable.app",PackageManager.GET_META_DATA);
							String msg = mEtSend.getText().toString().trim();
							if (!"".equals(msg))
								deliverMsg(msg);
							else {
								CToast.makeTextAndShowCustom(ConversationActivity.this,
										getString(R.string.empty_message), Toast.LENGTH_SHORT);
							}
						} catch (NameNotFoundException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
							builder.setTitle(getString(R.string.reply_error_title));
							builder.setMessage(getString(R.string.reply_error_content));
							builder.setCancelable(true);
							
							builder.setPositiveButton(getString(R.string.ok),
				               new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                	   dialog.dismiss();
				                	    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "com.google.android.wearable.app"));
				                	    startActivity(intent);
										
				               }
				            });
							builder.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {

						           dialog.dismiss();
						           }
							});
							
							AlertDialog alert = builder.create();
							alert.show();
						}
					} else {
						CToast.makeTextAndShowCustom(ConversationActivity.this,
								getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
					}
			}
		});

		// setSendButtonEnable uses hamBoomMenuButton, mBtSend and mEtSend, so it must run after
		// all three have been found above.
		mBtSend.setText(getString(R.string.send));
		setSendButtonEnable();
		packageManager = getPackageManager();
		try {
			// appIcon stays null if the package is missing. deliverMsg stores it with the launcher
			// icon under the key "me" plus the package name.
			appIcon = packageManager.getApplicationIcon(mPackageName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		icon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher));

		
		
        // Added over the whole content area; when the soft keyboard appears the list jumps to the
        // newest message, just above the input row.
        SoftKeyboardDectectorView softKeyboardDecector = new SoftKeyboardDectectorView(this);
        addContentView(softKeyboardDecector, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT,
                                        ViewGroup.LayoutParams.FILL_PARENT));
        
        softKeyboardDecector.setOnShownKeyboard(new OnShownKeyboardListener() {
            public void onShowSoftKeyboard() {
				rv.scrollToPosition(0);
		
            }
        });
        softKeyboardDecector.setOnHiddenKeyboard(new OnHiddenKeyboardListener() {
            public void onHiddenSoftKeyboard() {
            
			}
        });

		
		// A banner for a live message that arrives while the user is scrolled up; EventBusResult
		// fills it, and a tap hides it and jumps to the bottom.
		this.newLayout = (LinearLayout) findViewById(R.id.new_message_layout);
		newLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newLayout.setVisibility(View.GONE);
				rv.scrollToPosition(0);
			}
		});

		newIv = (ImageView) findViewById(R.id.ivNew);
		newTitle = (TextView) findViewById(R.id.tvNewTitle);
		newContent = (TextView) findViewById(R.id.tvNewContent);
		newLayout.setVisibility(View.GONE);

		this.downLayout = (LinearLayout) findViewById(R.id.down_layout);
		downLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLayout.setVisibility(View.GONE);
				rv.scrollToPosition(0);
			}
		});
		downLayout.setVisibility(View.GONE);

		Drawable[] subButtonDrawables = new Drawable[4];
		int[] drawablesResource = new int[] { R.drawable.icon2, R.drawable.icon1,
				R.drawable.icon3, R.drawable.icon4 };
		for (int i = 0; i < subButtonDrawables.length; i++) {
			Drawable drawable = ContextCompat.getDrawable(this,
					drawablesResource[i]);
			subButtonDrawables[i] = drawable;
		}

		// The drawables, the colors and the reply texts are matched to sub buttons by array index.
		Drawable[] hamSubButtonDrawables = new Drawable[4];
		drawablesResource = new int[] { R.drawable.icon2, R.drawable.icon1,
				R.drawable.icon3, R.drawable.icon4 };
		for (int i = 0; i < hamSubButtonDrawables.length; i++) {
			Drawable drawable = ContextCompat.getDrawable(this,
					drawablesResource[i]);
			hamSubButtonDrawables[i] = drawable;
		}

		// These quick-reply texts come from preferences with built-in defaults. A tapped sub
		// button sends the text at the same index through deliverMsg.
		final String[] hamSubButtonTexts = new String[] {
				sharedPref.getString("fast_reply_msg_1", "응"),
				sharedPref.getString("fast_reply_msg_2", "그래"),
				sharedPref.getString("fast_reply_msg_3", "ㅋㅋㅋ"),
				sharedPref.getString("fast_reply_msg_4", "ㅇㅇ") };

		// [i][1] is the normal color, [i][0] the pressed color
		int[][] subButtonColors = new int[4][2];
		subButtonColors[0][1] = Color.parseColor("#607D8B");
		// The pressed color is derived from the normal color by the boom menu library's helper.
		subButtonColors[0][0] = Util.getInstance().getPressedColor(subButtonColors[0][1]);

		subButtonColors[1][1] = Color.parseColor("#E91E63");
		subButtonColors[1][0] = Util.getInstance().getPressedColor(subButtonColors[1][1]);

		subButtonColors[2][1] = Color.parseColor("#03A9F4");
		subButtonColors[2][0] = Util.getInstance().getPressedColor(subButtonColors[2][1]);

		subButtonColors[3][1] = Color.parseColor("#FF9800");
		subButtonColors[3][0] = Util.getInstance().getPressedColor(subButtonColors[3][1]);

		// Posting the builder defers menu setup until after onCreate returns, through the view's
		// message queue.
		hamBoomMenuButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				new BoomMenuButton.Builder()//
						.subButtons(hamSubButtonDrawables, subButtonColors,
								hamSubButtonTexts)//
						.button(ButtonType.HAM)//
						.boom(BoomType.PARABOLA)//
						.place(PlaceType.HAM_4_1)//
						.subButtonsShadow(Util.getInstance().dp2px(2),
								Util.getInstance().dp2px(2))//
						.onSubButtonClick(new BoomMenuButton.OnSubButtonClickListener() {
							@Override
							public void onClick(int buttonIndex) {
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
									deliverMsg(hamSubButtonTexts[buttonIndex]);
								} 
								else {
									CToast.makeTextAndShowCustom(ConversationActivity.this,
											getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
								}
							}
						}).init(hamBoomMenuButton);
			}
		}, 1);

		// The adapter must exist before DataTask is created, because the task's field initialisers
		// copy adapter.mList and adapter.cacheIcon.
		if (adapter == null) {
			adapter = new ConversationAdapter(this, mApp, mRequestManager);
			rv.setAdapter(adapter);
		}

		new DataTask().execute();

		// Registration is what lets Otto call EventBusResult; onDestroy unregisters.
		MainThreadBusProvider.getInstance().register(this);

		// Posts a read-current-list event with icon size -1 and no notification data.
		NotificationEvent notiEvent = new NotificationEvent();
		notiEvent.setEvent(NotificationUIExpand.EVENT_READ_CURRENT_LIST);
		notiEvent.setIconSize(-1);
		notiEvent.setNotiData(null);
		MainThreadBusProvider.getInstance().post(notiEvent);
		
		// On KitKat and earlier the input row is hidden, since replying there is never enabled.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			findViewById(R.id.send_layout).setVisibility(View.GONE);
		}
		
		// Found here at the end of onCreate; onNewIntent and EventBusResult update the same badge.
		tvCount = (TextView) findViewById(R.id.tv_count);
		layoutCount = (FrameLayout) findViewById(R.id.layout_count);
		int peopleCount = DatabaseManager.getInstance().getGroupPeopleCount(mGroupID);
		if(peopleCount <= 1) {
			layoutCount.setVisibility(View.GONE);
		}
		else {
			tvCount.setText(""+peopleCount);
			layoutCount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {

		// Each back press closes only one thing, in this order: the image sheet, the people sheet,
		// the open quick-reply menu, and finally the screen itself.
		if ( bottomSheet != null && (behavior.getState () == BottomSheetBehavior.STATE_EXPANDED || behavior.getState () == BottomSheetBehavior.STATE_COLLAPSED )){
			behavior.setHideable ( true );
			behavior.setState ( BottomSheetBehavior.STATE_HIDDEN );
		}
		else if (bottomSheet2 != null && (behavior2.getState () == BottomSheetBehavior.STATE_EXPANDED || behavior2.getState () == BottomSheetBehavior.STATE_COLLAPSED )){
			behavior2.setHideable ( true );
			behavior2.setState ( BottomSheetBehavior.STATE_HIDDEN );
		}
		else if (hamBoomMenuButton != null && hamBoomMenuButton.isOpen()) {
			hamBoomMenuButton.dismiss();
		} else {
			// When the screen was opened from the service, MainActivity is brought forward with
			// CLEAR_TOP and front_ad false before this screen finishes.
			if (fromService) {
				Intent intent = new Intent(ConversationActivity.this,
						MainActivity.class);
				intent.putExtra("front_ad", false);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			if(mGroupID > 0) {
				DatabaseManager.getInstance().setGroupRead(mGroupID);
				ShortcutBadger.applyCount(mApp, 0);
			}
			// The result carries the id of the group being closed, while a delete returns 0.
			Intent intent = new Intent();
			intent.putExtra("groupid", mGroupID);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Glide's memory cache is cleared. Otto throws if the object is not registered, and that
		// exception is swallowed here.
		Glide.get(this).clearMemory();
		try {
			MainThreadBusProvider.getInstance().unregister(this);
		}
		catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Returning false means no navigation item is treated as handled.
		return false;
	}

	/**
	 * Formats the current time as an am/pm marker followed by a 12-hour time; the Korean locale is
	 * used only when the device language is "ko", and US otherwise. Example: 14:05 in the US
	 * locale gives "PM 02:05".
	 */
	private String getCurrentTime() {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		SimpleDateFormat sdf;
		switch (Locale.getDefault().getLanguage()) {
		case "ko":
			sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
			break;
		default:
			sdf = new SimpleDateFormat("a hh:mm", Locale.US);
			break;
		}
		return sdf.format(date);
	}

	/**
	 * A zero timestamp gives an empty string. A message from today shows only the time, and any
	 * other message shows a two-digit month and day, a newline, then the time.
	 */
	private String convertDateFormat(long date) {
		if(date == 0)
			return "";
		Calendar msgTime = Calendar.getInstance();
		msgTime.setTimeInMillis(date);
		int msgDay, msgMonth, msgYear;
		msgDay = msgTime.get(Calendar.DAY_OF_MONTH);
		msgMonth = msgTime.get(Calendar.MONTH);
		msgYear = msgTime.get(Calendar.YEAR);

		boolean isToday = false;
		Calendar currentTime = Calendar.getInstance();
		int currentDay = currentTime.get(Calendar.DAY_OF_MONTH);
		int currentMonth = currentTime.get(Calendar.MONTH);

		int currentYear = currentTime.get(Calendar.YEAR);

		// Adding 1 to both months does not change the comparison, which is plain equality of day,
		// month and year.
		if ((msgDay == currentDay) && (msgMonth + 1 == currentMonth + 1)
				&& (msgYear == currentYear)) {
			isToday = true;
		}

		Date todayTime = new Date(date);
		SimpleDateFormat sdf;
		if (isToday) {
			switch (Locale.getDefault().getLanguage()) {
			case "ko":
				sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
				break;
			default:
				sdf = new SimpleDateFormat("a hh:mm", Locale.US);
				break;
			}
		} else {
			switch (Locale.getDefault().getLanguage()) {
			case "ko":
				sdf = new SimpleDateFormat("MM/dd\na hh:mm", Locale.KOREA);
				break;
			default:
				sdf = new SimpleDateFormat("MM/dd\na hh:mm", Locale.US);
				break;
			}
		}
		return sdf.format(todayTime);
	}

 
	/**
	 * sendReply and getSbn both use the key packageName_groupName. Whether or not sending
	 * succeeds, the input is cleared and the list scrolls to the newest message.
	 */
	private void deliverMsg(String msg) {
		
		boolean isSuccess = mApp.sendReply(mPackageName + "_" + mGroupName, msg);
		if (isSuccess) {

			GroupListVO glvo = new GroupListVO();
			glvo.setId(mGroupID);
			glvo.setGroup(mGroupName);
			glvo.setNewItem(false);
			glvo.setContent(msg);
			glvo.setLongtime(System.currentTimeMillis());
			glvo.setPackageName(mPackageName);
			glvo.setTitle("me");
			// A null image path is what makes EventBusResult classify this posted message as
			// SEND_MSG when it comes back to this activity.
			glvo.setImagePath(null);
			glvo.setAppIcon(null);
			glvo.setIcon(null);
			glvo.setBlocked(sharedPref.getBoolean(mGroupName, false));
			// This activity is registered on the bus, so it receives its own post and adds the
			// sent message to the list.
			MainThreadBusProvider.getInstance().post(glvo);
			
			long time = System.currentTimeMillis();
			
			DatabaseManager.getInstance().insert("me", msg, getCurrentTime(),
					false, mPackageName, "", "", time, mGroupName, 0, "", false);
			// Stores the launcher icon and the app icon under the key "me" plus the package name,
			// matching the title + package keys used by the icon cache.
			DatabaseManager.getInstance().insertImageData("me" + mPackageName,
					icon, appIcon, true);
			
		}

		mEtSend.setText("");
		rv.scrollToPosition(0);
	}

	/**
	 * Turns the age of a date into a count with a unit suffix by dividing the difference step by
	 * step. Example: 7,200 s gives 120 after /60, which is not below 60, then 2 after /60, which
	 * is below 24, so the result is 2 with the hour suffix. A future date gives a negative seconds
	 * count.
	 */
	public String calculateTime(Date date) {
		long curTime = System.currentTimeMillis();
		long regTime = date.getTime();
		long diffTime = (curTime - regTime) / 1000;

		String msg = null;
		if (diffTime < SEC) {
			// sec
			msg = diffTime + "초전";
		} else if ((diffTime /= SEC) < MIN) {
			// min
			System.out.println(diffTime);
			msg = diffTime + "분전";
		} else if ((diffTime /= MIN) < HOUR) {
			// hour
			msg = (diffTime) + "시간전";
		} else if ((diffTime /= HOUR) < DAY) {
			// day
			msg = (diffTime) + "일전";
		} else if ((diffTime /= DAY) < MONTH) {
			// month
			msg = (diffTime) + "달전";
		} else {
			// year
			msg = (diffTime) + "년전";
		}

		return msg;
	}

	/**
	 * Otto calls this for every GroupListVO posted on the bus, including those from deliverMsg.
	 * Only events for the group on screen change the list.
	 */
	@Subscribe
	public void EventBusResult(GroupListVO vo) {
		int groupID = vo.getId();

		String dateStr = convertDateFormat(vo.getLongtime());

		if (mGroupID == groupID) {
			DataListVO dlvo = new DataListVO();
			String title = vo.getTitle();
			dlvo.setTitle(title);
			dlvo.setGroup("" + groupID);
			String content = vo.getContent();
			dlvo.setContent(content);
			dlvo.setTime(dateStr);
			dlvo.setLongtime(vo.getLongtime());
			String imgPath = vo.getImagePath();
			dlvo.setImgFilePath(imgPath);
			String packageName = vo.getPackageName();
			// A null image path means a sent message, an empty path means received text, and any
			// other path means a received image.
			if (imgPath == null) {
				dlvo.setMessageType(SEND_MSG);
			} else if ("".equals(imgPath)) {
				dlvo.setMessageType(RECEIVE_MSG);
				// Messages titled "me" are never merged; a received message matching the newest
				// entry's title and timestamp becomes the SAME variant.
				if (adapter.mList.size() > 0 && !dlvo.getTitle().equals("me")) {
					DataListVO prevVo = adapter.mList.get(0);
					if (dlvo.getTitle().equals(prevVo.getTitle())
							&& dlvo.getLongtime() == prevVo.getLongtime()) {
						dlvo.setMessageType(RECEIVE_SAME);
					}
				}
			} else {
				// A new image makes the cached grid stale, so the next open of the image sheet
				// reloads it.
				initImageTask = false;
				dlvo.setMessageType(RECEIVE_IMG);
				if (adapter.mList.size() > 0 && !dlvo.getTitle().equals("me")) {
					DataListVO prevVo = adapter.mList.get(0);
					if (dlvo.getTitle().equals(prevVo.getTitle())
							&& dlvo.getLongtime() == prevVo.getLongtime()) {
						dlvo.setMessageType(RECEIVE_IMG_SAME);
					}
				}
			}
			dlvo.setPackageName(packageName);
			dlvo.setLongtime(vo.getLongtime());
			
			// The icon is cached per title + package only when no entry exists yet; the person
			// icon is preferred and the app icon is the fallback.
			String caheKey = title+packageName;
			if (adapter.cacheIcon.get(caheKey) == null) {
				if (vo.getIcon() != null) {
					adapter.cacheIcon.put(caheKey, vo.getIcon());
				} else if (vo.getAppIcon() != null) {
					adapter.cacheIcon.put(caheKey, vo.getAppIcon());
				}
			}
			dlvo.setNewItem(false);
			
			if (adapter != null) {
				adapter.mList.add(0, dlvo);
				adapter.notifyDataSetChanged();
			}

			setSendButtonEnable();

			tempPosition++;

			// Sent messages never move the view. For received ones, being at the bottom keeps the
			// user there, and being scrolled well up shows the banner instead.
			if (dlvo.getMessageType() != SEND_MSG) {
				// A null first child means nothing has been laid out yet, so the banner logic is
				// skipped.
				if (rv != null && rv.getChildAt(0) != null) {
					int firstVisibleItem = ((LinearLayoutManager) rv
							.getLayoutManager()).findFirstVisibleItemPosition();
					int totalItemCount = rv.getLayoutManager().getItemCount();
					if (firstVisibleItem == 0) {
						newLayout.setVisibility(View.GONE);
						downLayout.setVisibility(View.GONE);
						mMonitorHandler.sendMessage(mMonitorHandler
								.obtainMessage(0));

					}

					// Example: 50 items with the bottom-most visible position 6 gives 6 > 2 and
					// 0.12 > 0.1, so the banner shows the sender icon, title and content.
					if (firstVisibleItem > 2
							&& (float) firstVisibleItem / totalItemCount > 0.1) {
						newIv.setImageDrawable(vo.getIcon());
						newTitle.setText(dlvo.getTitle());
						newContent.setText(dlvo.getContent());
						downLayout.setVisibility(View.GONE);
						newLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// The member count is re-read on every event, because a new sender can join the group.
			int peopleCount = DatabaseManager.getInstance().getGroupPeopleCount(mGroupID);
			if(peopleCount <= 1) {
				layoutCount.setVisibility(View.GONE);
			}
			else {
				tvCount.setText(""+peopleCount);
				layoutCount.setVisibility(View.VISIBLE);
			}
		}
	}

	public class DataTask extends AsyncTask<Boolean, Void, Void> {
		// Taken on the main thread: the page is read into copies of the list and the icon cache,
		// which onPostExecute joins to the adapter while the same group is still shown.
		private final int groupID = mGroupID, requestIndex = mRequestIndex++;
		/**
		 * The copied list holds the same DataListVO objects, so a SAME type set on an entry that
		 * was already listed also shows in the adapter.
		 */
		private final ArrayList<DataListVO> mList = new ArrayList<DataListVO>(adapter.mList);
		private final int start = mList.size();
		private final HashMap<String, Drawable> cacheIcon = new HashMap<String, Drawable>(adapter.cacheIcon);

		@Override
		protected void onPreExecute() {
			mProgressBar.show();
		}

		@Override
		protected Void doInBackground(Boolean... arg0) {
			Cursor cursor = DatabaseManager.getInstance().getGroupListData(
					requestIndex, groupID);
			// An empty page sets hasData false, and the scroll listener then stops requesting
			// pages until onNewIntent shows another group.
			if (cursor != null && cursor.getCount() == 0) {
				hasData = false;
			}

			if (cursor != null && cursor.moveToFirst()) {
				do {
					DataListVO vo = new DataListVO();
					// Column order read here: 0 title, 1 content, 2 time text, 3 package, 4
					// timestamp, 5 group, 6 message type, 7 image path.
					String title = cursor.getString(0);
					String group = cursor.getString(5);
					vo.setTitle(title);
					vo.setGroup(group);
					vo.setContent(cursor.getString(1));
					vo.setTime(cursor.getString(2));
					String pkg = cursor.getString(3);
					vo.setPackageName(pkg);
					vo.setLongtime(cursor.getLong(4));
					String imgFile = cursor.getString(7);
					vo.setImgFilePath(imgFile);
					// Text rows keep their stored type. Rows with an image path are forced to
					// RECEIVE_IMG, except link rows (updateLink keeps the link JSON there).
					if ("".equals(imgFile)) {
						vo.setMessageType(cursor.getInt(6));
						// The row is compared with the last entry in the list, which may be the
						// previous row or the last message of an earlier page. On a match that
						// entry becomes RECEIVE_SAME or RECEIVE_IMG_SAME according to its own
						// image path.
						if (mList.size() > 0
								&& !vo.getTitle().equals("me")) {
							DataListVO prevVo = mList.get(mList
									.size() - 1);
							if (vo.getTitle().equals(prevVo.getTitle())
									&& vo.getLongtime() == prevVo.getLongtime()
									&& prevVo.getMessageType() != RECEIVE_LINK) {
								if ("".equals(mList
										.get(mList.size() - 1)
										.getImgFilePath())) {
									mList.get(mList.size() - 1)
											.setMessageType(RECEIVE_SAME);
								} else {
									mList.get(mList.size() - 1)
											.setMessageType(RECEIVE_IMG_SAME);
								}
							}
						}
					} else {
						// An image row in the loaded history makes the cached grid stale, so the
						// next open of the image sheet reloads it.
						initImageTask = false;
						vo.setMessageType("링크LINK".equals(vo.getContent()) ? RECEIVE_LINK : RECEIVE_IMG);
						if (mList.size() > 0
								&& !vo.getTitle().equals("me")) {
							DataListVO prevVo = mList.get(mList
									.size() - 1);
							if (vo.getTitle().equals(prevVo.getTitle())
									&& vo.getLongtime() == prevVo.getLongtime()
									&& prevVo.getMessageType() != RECEIVE_LINK) {
								if ("".equals(mList
										.get(mList.size() - 1)
										.getImgFilePath())) {
									mList.get(mList.size() - 1)
											.setMessageType(RECEIVE_SAME);
								} else {
									mList.get(mList.size() - 1)
											.setMessageType(RECEIVE_IMG_SAME);
								}
							}
						}
					}
					vo.setNewItem(false);

					// Each title + package key is looked up in the database at most once while an
					// icon is found. A null result is not cached, so later rows with that key
					// query again.
					if (cacheIcon.get(title + pkg) == null) {
						Drawable icon = GameUtil.ConvertStoD(
								ConversationActivity.this, DatabaseManager
										.getInstance().getImageIcon(title + pkg));
						if (icon != null) {
							cacheIcon.put(title + pkg, icon);
						}
					}
					mList.add(vo);

				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// After a group switch the stale page is dropped, leaving the progress bar and
			// dataLoaded to the DataTask started for the new group.
			if (groupID != mGroupID)
				return;
			// Only the rows added by this task, from start onward, are appended.
			adapter.mList.addAll(mList.subList(start, mList.size()));
			adapter.cacheIcon.putAll(cacheIcon);

			// The first load always lands on the newest message; later pages keep the scroll
			// position unless a group switch requested the jump.
			if (!isFirstLoaded) {
				isFirstLoaded = true;
				adapter.notifyDataSetChanged();
				rv.scrollToPosition(0);
			} else {
				adapter.notifyDataSetChanged();
				if (onNewIntent) {
					rv.scrollToPosition(0);
					onNewIntent = false;
				}

			}
			mProgressBar.hide();
			// Lets the scroll listener request the next page again.
			dataLoaded = true;
		}

	}

	/**
	 * Replying is enabled only when a notification for packageName_groupName is held and the API
	 * level is above KitKat. KitKat itself gets the not-available hint, and every other case gets
	 * the disabled hint. This runs on create, on group switch and on each event, so replying turns
	 * on once the group's notification shows up.
	 */
	private void setSendButtonEnable() {
		mSbn = mApp.getSbn(mPackageName + "_" + mGroupName);
		if (mSbn != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			hamBoomMenuButton.setEnabled(true);
			mBtSend.setEnabled(true);
			mEtSend.setEnabled(true);
			mEtSend.setHint(getString(R.string.reply_enable));
			hamBoomMenuButton.setVisibility(View.VISIBLE);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			hamBoomMenuButton.setEnabled(false);
			mBtSend.setEnabled(false);
			mEtSend.setEnabled(false);
			mEtSend.setHint(getString(R.string.not_available_reply));
			hamBoomMenuButton.setVisibility(View.INVISIBLE);
		} else {
			hamBoomMenuButton.setEnabled(false);
			mBtSend.setEnabled(false);
			mEtSend.setEnabled(false);
			mEtSend.setHint(getString(R.string.reply_disable));
			hamBoomMenuButton.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Replaces mPeople with a fresh list from the database off the main thread; the people adapter
	 * is created on the first completion and reads mPeople directly.
	 */
	public class GetPeopleTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			mPeople = DatabaseManager.getInstance().getGroupPeople(ConversationActivity.this, mGroupID, mPackageName);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (peopleAdapter == null) {
				peopleAdapter = new PeopleAdapter();
				mPeopleView.setAdapter(peopleAdapter);
				peopleAdapter.notifyDataSetChanged();
			} 
			else {
				peopleAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds gridVOs from column 0 of the group's image rows and skips empty paths.
	 * mImagePathList is built in the same order, so a grid position also indexes the array handed
	 * to the pager.
	 */
	public class GridImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mProgressBar.show();
			tvGridTitle.setText(R.string.loading);
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			gridVOs.clear();	
			Cursor cursor = DatabaseManager.getInstance()
					.getGroupImageData(mGroupID);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					String path = cursor.getString(0);
					if(!"".equals(path)) {
						GridVO gvo = new GridVO();
						gvo.setPath(path);
						gridVOs.add(gvo);
					}
				} while (cursor.moveToNext());
			}

			if(gridVOs != null && gridVOs.size() > 0) {
				mImagePathList = new String[gridVOs.size()];
				
				int i = 0;
				for(GridVO vo: gridVOs) {
					mImagePathList[i] = vo.getPath();
					i++;
				}
			}
			else {
				// With no images the path array is null.
				mImagePathList = null;
			}
			cursor.close();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (gridAdapter == null) {
				gridAdapter = new GridAdapter();
				mGridView.setAdapter(gridAdapter);
				gridAdapter.notifyDataSetChanged();
			} else {
				gridAdapter.notifyDataSetChanged();
			}
			// Later presses of the image button reuse this grid until something sets the flag back
			// to false.
			if(!initImageTask)
				initImageTask = true;
			mProgressBar.hide();
			// The sheet title switches from loading to either the received-images text or the
			// no-image text.
			if(gridVOs != null) {
				if(gridVOs.size() > 0)
					tvGridTitle.setText(R.string.received_images);
				else
					tvGridTitle.setText(R.string.no_image);
			}
		}
	}
	
	private TextView tvCount;
	private FrameLayout layoutCount;
	
	/**
	 * Binds each entry of mPeople to an icon, a name, a date and a count.
	 */
	public class PeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_people_item, null);
			ViewHolder holder = new ViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {

			if (position < 0)
				return;

			final ViewHolder holder = (ViewHolder) _holder;
			final PeopleListItem vo = mPeople.get(position);

			// thumbnail(0.1f) makes Glide show a tenth-size version first while the full image
			// loads.
			mRequestManager.load(vo.getIcon()).thumbnail(0.1f)
					.into(holder.iv);
			holder.tv.setText(vo.getName());
			holder.tvDate.setText(vo.getDate());
			holder.tvCount.setText(vo.getCount());
		}
		
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getItemCount() {
			return mPeople.size();
		}


		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView iv;
			TextView tv, tvDate, tvCount;

			public ViewHolder(View view) {
				super(view);
				iv = (ImageView) view.findViewById(R.id.iv_grid);
				tv = (TextView) view.findViewById(R.id.tv_name);
				tvDate = (TextView) view.findViewById(R.id.tv_date);
				tvCount = (TextView) view.findViewById(R.id.tvCount);
			}
		}
	}
	
	/**
	 * Binds gridVOs paths as thumbnails; a tap opens PhotoViewPagerActivity on the full path array
	 * at the tapped position.
	 */
	public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_grid_item, null);
			ViewHolder holder = new ViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position) {

			if (position < 0)
				return;

			ViewHolder holder = (ViewHolder) _holder;
			final GridVO vo = gridVOs.get(position);

			mRequestManager.load(vo.getPath()).thumbnail(0.1f)
					.into(holder.iv);
			
			holder.ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ConversationActivity.this,
							PhotoViewPagerActivity.class);

					intent.putExtra("filepath", mImagePathList);
					// The position matches the path's index in mImagePathList, because both were
					// built from gridVOs in the same order.
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}
		
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getItemCount() {
			return gridVOs.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView iv;
			LinearLayout ll;

			public ViewHolder(View view) {
				super(view);
				ll = (LinearLayout) view.findViewById(R.id.ll);
				iv = (ImageView) view.findViewById(R.id.iv_grid);
			}
		}
	}

 
}
