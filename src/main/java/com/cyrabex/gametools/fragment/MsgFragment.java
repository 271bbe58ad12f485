/*
 * Shows the message groups stored in the local database and keeps the list current. DataTask reads
 * pages of groups off the main thread into its own collections and merges them into MainAdapter.
 * The scroll listener asks for the next page when the last row shows. Bus events push one updated
 * group to the top, clear a group's unread count, recheck the notification-listener setting, or
 * clear the list and reload from offset 0. mGourpMap and the adapter's icon caches are shared by
 * these paths, and mReloads lets a reload discard pages still in flight. The floating menu, row
 * taps and swipe buttons open other screens, mark all read, share, mail a report, delete a group
 * or toggle a per-group block flag kept in default SharedPreferences.
 */
package com.cyrabex.gametools.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionMenu;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.ConversationActivity;
import com.cyrabex.gametools.activity.DeleteActivity;
import com.cyrabex.gametools.activity.GuideAccessActivity;
import com.cyrabex.gametools.activity.GuildActivity;
import com.cyrabex.gametools.activity.SettingsActivity;
import com.cyrabex.gametools.activity.Tutorial1Activity;
import com.cyrabex.gametools.activity.Tutorial2Activity;
import com.cyrabex.gametools.adapter.MainAdapter;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainEvent;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.notiservice.NotificationUI;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.tools.LassePermission;
import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds one inflated view for its whole life and registers with the bus once. adapter.listVOs is
 * the single list that the menu, the touch handlers, the bus events and DataTask's onPostExecute
 * all change. DataTask's background step writes only its own collections and the three paging
 * flags.
 */
public class MsgFragment extends BaseFragment {
    private ProcessApplication mApp;
    private final String TAG = getClass().getSimpleName();
    private View mFragementView;
    private RecyclerView rv;
    private View fabBGLayout;
    private Context mContext;
    private TextView tvNoMsg;
    private SharedPreferences sharedPref;
    private MainAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerTouchListener onTouchListener;
    private BootstrapButton mFirstSettingButton;
    private FloatingActionMenu fMenu;
    private boolean isTouch = true;
    /**
     * Mirrors the last result of isSettingsEnabled; that method is the only place in this class
     * that sets it.
     */
    private boolean serviceOn = false;
    private boolean isDataLoaded = false;
    /**
     * Set once a page has produced at least one row, or by onPostExecute after a read that found
     * none. Paging starts only when it is true, and reloads put it back to false.
     */
    private boolean isFirstLoaded = false;
    /**
     * Turns false when a page query returns zero rows, which stops further paging; reloads set it
     * back to true.
     */
    private boolean hasData = true;
    /**
     * Acts as a request gate: it is cleared just before a page task starts and set again only when
     * that task reads a row. Without it, repeated scroll callbacks would start several tasks for
     * the same page.
     */
    private boolean dataLoaded = false;
    // Counts the reloads, so that a page read before one is dropped.
    private int mReloads = 0;
    private String ITEM_1 = "item_a";
    private String ITEM_2 = "item_b";
    private String ITEM_3 = "item_c";
    private String ITEM_4 = "item_d";
    private String ITEM_5 = "item_e";
    /**
     * Latest GroupListVO for each group name plus package name key. DataTask pages and incoming
     * single-group events fill it, and it is used to find the row that an incoming message
     * replaces.
     */
    private HashMap<String, GroupListVO> mGourpMap = new HashMap<>();
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Secure-settings key whose value lists the enabled notification listeners as flattened
     * component names joined by colons; read by isSettingsEnabled.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private boolean isSwitchInit = false;

    /**
     * Returns the cached view when the view is asked for again, so initView, the first-run
     * inserts, the first page load and the bus registration run once per fragment instance.
     * mContext is set before initView because initView and its handlers use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mFragementView != null) {
            return mFragementView;
        }
        mFragementView = inflater.inflate(R.layout.fragment_kakao, container, false);
        mContext = getActivity();
        initView();
        MainThreadBusProvider.getInstance().register(MsgFragment.this);
        return mFragementView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Pairs with the registration in onCreateView; any exception from unregistering is swallowed
     * so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            MainThreadBusProvider.getInstance().unregister(this);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Seeds guide messages on first run and wires the floating menu, the list, the touch handlers
     * and the adapter. It then applies the chosen language, starts the first page load, and shows
     * the setup button with a highlight when the notification listener is not enabled.
     */
    private void initView() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // First run only: with both flags unset, four guide entries are written to the database.
        // isFirstGuide is then committed so they are not inserted again; isFirstServiceStart is
        // only read here.
        if (!sharedPref.getBoolean("isFirstServiceStart", false) && !sharedPref.getBoolean("isFirstGuide", false)) {
            // d stays null if the icon lookup fails, and is still passed to insertImageData.
            Drawable d = null;
            try {
                d = mContext.getPackageManager().getApplicationIcon(mContext.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String[] titles = {"몰래톡톡이 뭔가요?", "앱설치 이전메시지는 못보나요?", "이미지도 몰래 볼수있어요?", "빠른답장을 이용해보세요!!"};
            String[] comments = {"몰래톡톡을 잘 설명해주신 블로그입니다.\nhttp://blog.example/guide",
                    "앱설치 이전의 메시지를 볼수 있는 없으며, 몰래톡톡 설치 & 설정 이후에만 받아볼 수 있습니다.",
                    "이미지몰래보기를 하시려면 안드로이드웨어 어플리케이션을 설치 후 한번 실행했다가 꺼주시면 됩니다. 안드로이드 버전에 따라 일부화면만 볼 수 있는 점 참고하시기 바랍니다. 링크를 눌러서 안드로이드웨어를 설치해 주세요.\n\nhttps://play.google.com/store/apps/details?id=com.google.android.wearable.app",
                    "일반적인 답장기능을 더욱 업그레이드 하여 게임이나 동영상등을 보면서 끊기지 않고 답장을 할 수 있습니다. 아래의 동영상 링크를 통해 사용방법을 확인해보세요!\n\nhttps://youtu.be/69BQcXW-9D8 \n\n*답장기능은 안드로이드 4.4 버전에서는 이용하실 수 없습니다."};
            // Inserts from index 3 down to 0, so the entry at index 0 is written last and has the
            // latest or an equal System.currentTimeMillis value.
            for (int i = 3; i >= 0; i--) {
                DatabaseManager.getInstance().insert("개발자", comments[i], getCurrentTime(),
                        false, mContext.getPackageName(), "", "", System.currentTimeMillis(),
                        titles[i], 1, "", true);
                DatabaseManager.getInstance().insertImageData("개발자" + mContext.getPackageName(), d, d, true);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isFirstGuide", true);
            // commit writes synchronously, unlike apply, so the flag is stored before initView
            // goes on.
            editor.commit();
        }
        fMenu = (FloatingActionMenu) mFragementView.findViewById(R.id.fMenu);
        // fabBGLayout is a backdrop that is visible only while the menu is open (see the toggle
        // listener below); tapping it closes the menu.
        fabBGLayout = mFragementView.findViewById(R.id.fabBGLayout);
        fabBGLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fMenu.close(true);
            }
        });
        // Toggles the menu on its button click, animated either way.
        fMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fMenu.isOpened()) {
                    fMenu.close(true);
                } else {
                    fMenu.open(true);
                }
            }
        });
        fMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    fabBGLayout.setVisibility(View.VISIBLE);
                } else {
                    fabBGLayout.setVisibility(View.GONE);
                }
            }
        });
        // Mark all read: the in-memory unread counts are zeroed only when DatabaseManager.readAll
        // reports success, so the screen does not change if the database update fails.
        mFragementView.findViewById(R.id.fRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                if (DatabaseManager.getInstance().readAll()) {
                    for (GroupListVO listVO : adapter.listVOs) {
                        listVO.setUnread(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        mFragementView.findViewById(R.id.fShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("image/*");
                final PackageManager pm = getActivity().getPackageManager();
                final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                // Returning here is needed because targets.remove(0) below would throw on an empty
                // list.
                if (matches.isEmpty()) {
                    return;
                }
                final List<Intent> targets = new ArrayList<Intent>();
                for (final ResolveInfo info : matches) {
                    final Intent target = (Intent) intent.clone();
                    target.setType("text/plain");
                    target.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    target.setPackage(info.activityInfo.packageName);
                    targets.add(target);
                }
                // remove(0) makes the first target the chooser's main intent and takes it out of
                // the list, so it is not offered a second time among the initial intents.
                final Intent result = Intent.createChooser(targets.remove(0), "앱 공유하기");
                result.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
                startActivity(result);
            }
        });
        // Report: mails a body prefilled with the OS release, the device name and the app version
        // to a fixed address, aimed at one mail app package.
        mFragementView.findViewById(R.id.fReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String emailContext = "";
                emailContext = emailContext + "운영체제 : " + Build.VERSION.RELEASE
                        + "\n";
                emailContext = emailContext + "기기모델 : " + getDeviceName()
                        + "\n";
                // If the version lookup fails, the question label after it is skipped too, because
                // both lines sit in the same try block.
                try {
                    emailContext = emailContext
                            + "앱버전 : "
                            + getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0).versionName
                            + "\n";
                    emailContext = emailContext + "문의내용 : ";
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                try {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"contact@app.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[몰래톡톡문의]");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailContext);
                    emailIntent.setType("text/html");
                    emailIntent.setPackage("com.google.android.gm");
                    // When that mail app is not installed, resolveActivity returns null and the
                    // tap does nothing.
                    if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mFragementView.findViewById(R.id.fDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                // Started through the activity, so request code 4447 comes back to the activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), DeleteActivity.class), 4447);
            }
        });
        mFragementView.findViewById(R.id.fSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                // Settings returns RESULT_OK after a delete: started for the same result as
                // DeleteActivity, so the list reloads.
                getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 4447);
            }
        });
        mFragementView.findViewById(R.id.fOnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMenu.close(true);
                // Opens the access guide under request code 4445, the same code that the setup
                // button and the highlight use.
                getActivity().startActivityForResult(new Intent(mContext, GuideAccessActivity.class), 4445);
            }
        });
        // The empty-state text starts hidden. onPostExecute and the delete swipe show it when the
        // list becomes empty, and an incoming group event hides it.
        tvNoMsg = (TextView) mFragementView.findViewById(R.id.tv_no_message);
        tvNoMsg.setVisibility(View.GONE);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv = (RecyclerView) mFragementView.findViewById(R.id.noti_list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(mLinearLayoutManager);
        // Paging: when the last item becomes visible and more pages may exist, another DataTask
        // reads from the current item count. Example: with 20 rows, last visible position 19 gives
        // 20 == 19 + 1 and starts a task. dataLoaded is cleared first so that the next scroll
        // events do not start a second task.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (hasData && dataLoaded && isFirstLoaded) {
                    if (totalItemCount == lastVisibleItem + 1) {
                        dataLoaded = false;
                        new DataTask().execute(false);
                    }
                }
            }
        });
        ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        // One touch listener handles row taps, the bt_alarm view inside a row, and the
        // swipe-revealed delete and block buttons; each callback ignores positions below 0.
        onTouchListener = new RecyclerTouchListener(getActivity(), rv);
        onTouchListener.setIndependentViews(R.id.bt_alarm)
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                        if (position < 0) return;
                        // Clears the unread badge locally before opening the conversation. Request
                        // code 4444 returns to the activity, and overridePendingTransition(0, 0)
                        // turns off the transition animation.
                        if (adapter.listVOs.size() > position) {
                            adapter.listVOs.get(position).setUnread(0);
                            adapter.notifyDataSetChanged();
                            Intent intent = new Intent(getActivity(), ConversationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("groupid", adapter.listVOs.get(position).getId());
                            intent.putExtra("groupname", adapter.listVOs.get(position).getGroup());
                            intent.putExtra("packagename", adapter.listVOs.get(position).getPackageName());
                            intent.putExtra("fromService", false);
                            getActivity().startActivityForResult(intent, 4444);
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }
                    @Override
                    public void onIndependentViewClicked(int independentViewID, int position) {
                        if (position < 0) return;
                        // Block toggle: the flag is stored in default SharedPreferences under the
                        // group name itself, the same key DataTask reads for setBlocked. The new
                        // value is the inverse of the stored one, with an absent value counted as
                        // false.
                        if (sharedPref != null && adapter != null && adapter.listVOs != null && adapter.listVOs.size() > position) {
                            boolean isBlocked = !sharedPref.getBoolean(adapter.listVOs.get(position).getGroup(), false);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(adapter.listVOs.get(position).getGroup(), isBlocked);
                            editor.commit();
                            adapter.listVOs.get(position).setBlocked(isBlocked);
                            adapter.notifyItemChanged(position);
                            if (isBlocked) {
                                CToast.makeTextAndShowCustom(getActivity(), "몰톡에서 수신거부 : \n" + adapter.listVOs.get(position).getGroup(), Toast.LENGTH_SHORT);
                            } else {
                                CToast.makeTextAndShowCustom(getActivity(), "몰톡에서 수신처리 : \n" + adapter.listVOs.get(position).getGroup(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                })
                //set swipe options view
                .setSwipeOptionViews(R.id.bt_delete, R.id.bt_refuse)
                .setSwipeable(R.id.list_layout, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        if (position < 0) return;
                        if (sharedPref != null && adapter != null && adapter.listVOs != null && adapter.listVOs.size() > position) {
                            // Delete resets the group's block flag to false before removing the
                            // group from the database and from the list, so the flag does not
                            // carry over to a later group with the same name.
                            if (viewID == R.id.bt_delete) {
                                if (adapter.listVOs != null && adapter.listVOs.size() > position) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean(adapter.listVOs.get(position).getGroup(), false);
                                    editor.commit();
                                    DatabaseManager.getInstance().deleteGroup(adapter.listVOs.get(position).getId());
                                    adapter.listVOs.remove(position);
                                    adapter.notifyDataSetChanged();
                                    // Deleting the last row shows the empty-state text.
                                    if (adapter.listVOs.size() == 0) {
                                        tvNoMsg.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (viewID == R.id.bt_refuse) {            // 수신거부
                                boolean isBlocked = !sharedPref.getBoolean(adapter.listVOs.get(position).getGroup(), false);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean(adapter.listVOs.get(position).getGroup(), isBlocked);
                                editor.commit();
                                adapter.listVOs.get(position).setBlocked(isBlocked);
                                adapter.notifyItemChanged(position);
                                if (isBlocked) CToast.makeTextAndShowCustom(getActivity(), "몰톡에서 수신거부 : \n" + adapter.listVOs.get(position).getGroup(), Toast.LENGTH_SHORT);
                                else CToast.makeTextAndShowCustom(getActivity(), "몰톡에서 수신처리 : \n" + adapter.listVOs.get(position).getGroup(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
        if (rv != null && onTouchListener != null) {
            rv.addOnItemTouchListener(onTouchListener);
        }
        // Created before the first DataTask because that task's field initializers read the
        // adapter's item count and icon caches.
        adapter = new MainAdapter(getActivity());
        rv.setAdapter(adapter);
        // 언어셋팅
        if (sharedPref.getBoolean("languageMode", false)) {
            // With languageMode on, stored language 0 means Korean and any other value means US
            // English. The configuration is pushed into the resources this fragment uses.
            Locale locale = null;
            int lang = sharedPref.getInt("language", 0);
            if (lang == 0) {
                locale = Locale.KOREAN;
            } else {
                locale = Locale.US;
            }
            Configuration conf = new Configuration();
            conf.setLocale(locale);
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
        // First page: the offset is 0 because the adapter is still empty.
        new DataTask().execute(false);
        mFirstSettingButton = (BootstrapButton) mFragementView.findViewById(R.id.firstSettingButton);
        mFirstSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(mContext, GuideAccessActivity.class), 4445);
            }
        });
        // The setup button is visible only while no component of this package is among the enabled
        // notification listeners. The highlight points to the button, and tapping its target opens
        // the same guide as the button does.
        boolean isEnable = isSettingsEnabled(ENABLED_NOTIFICATION_LISTENERS);
        if (true == isEnable) {
            mFirstSettingButton.setVisibility(View.GONE);
        } else {
            mFirstSettingButton.setVisibility(View.VISIBLE);
            TapTargetView.showFor(getActivity(),
                    TapTarget.forView(mFirstSettingButton, "몰래톡톡 켜기", "버튼을 클릭해서 몰래톡톡을 설정합니다." +
                            "가이드에 따라서 차근차근 진행해 주세요.")
                            .outerCircleColor(R.color.fbutton_color_orange)
                            .targetCircleColor(R.color.white)
                            .titleTextSize(30)
                            .titleTextColor(R.color.black)
                            .descriptionTextSize(20)
                            .descriptionTextColor(R.color.black)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.fbutton_color_concrete)
                            .drawShadow(true)
                            .cancelable(true)
                            .tintTarget(false)
                            .transparentTarget(false)
                            .targetRadius(80),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            getActivity().startActivityForResult(new Intent(mContext, GuideAccessActivity.class), 4445);
                        }
                    });
        }
    }

    /**
     * Formats the current time as an AM/PM marker and a 12-hour time. It uses Korean symbols when
     * the default language is ko and US symbols otherwise, so 14:05 gives PM 02:05 in the US form.
     * Only the guide entries use it.
     */
    private String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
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
     * Checks whether any component of this package is listed in the given Secure setting, and also
     * stores the answer in serviceOn. The value is split on colons and each part is unflattened;
     * for example, a.b/a.b.S:c.d/c.d.T yields packages a.b and c.d, and a package match alone is
     * enough. Parts that fail to parse give null and are skipped; an empty or missing value gives
     * false.
     */
    private boolean isSettingsEnabled(String variableName) {
        boolean isEnabled = false;
        String pkgName = mContext.getPackageName();
        final String flat = Settings.Secure.getString(mContext.getContentResolver(), variableName);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        isEnabled = true;
                        serviceOn = true;
                        break;
                    }
                }
            }
        }
        if (!isEnabled) {
            serviceOn = false;
        }
        return isEnabled;
    }

    /**
     * Event type 1 with a positive group id clears that group's unread count in memory. Type 1
     * with an id of 0 or below, and type 5, both clear the list and reload from the first page.
     * Type 2 rechecks notification access, and other types do nothing.
     */
    @Subscribe
    public void EventBusResult(MainEvent event) {
        switch (event.getType()) {
            case 1: {
                int gid = event.getGroupId();        // 그룹디비아이디
                if (gid > 0) {
                    if (adapter.listVOs != null) {
                        // Every row with that id is updated, not just the first one found.
                        Iterator<GroupListVO> items = adapter.listVOs.iterator();
                        while (true == items.hasNext()) {
                            GroupListVO item = items.next();
                            if (item.getId() == gid) {
                                item.setUnread(0);     // 이렇게하면 안읽음숫자가 변함
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The list is cleared before the task is built, so the task's offset is 0.
                    // mReloads++ makes any page task still running drop its result, and the flags
                    // return to their starting values so paging waits for the new first page.
                    if (adapter.listVOs != null) {
                        adapter.listVOs.clear();
                    }
                    isFirstLoaded = false;
                    hasData = true;
                    dataLoaded = false;
                    mReloads++;
                    (new DataTask()).execute(false);

                }
            }
            break;
            case 2: {
                // Rechecks access: with access on, the setup button hides; with it off, the button
                // shows again.
                boolean isEnable = isSettingsEnabled(ENABLED_NOTIFICATION_LISTENERS);
                if (true == isEnable) {
                    CToast.debugShow(getActivity(), "설정완료");
                    mFirstSettingButton.setVisibility(View.GONE);
                    // The second tutorial and the floating-icon dialog appear only when drawing
                    // over other apps is not yet allowed.
                    if (!GameUtil.canDrawOverlayViews(getActivity())) {
                        Intent tIntent = new Intent(getActivity(), Tutorial2Activity.class);
                        tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tIntent);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("어디서든 메시지를 보고 답장할 수 있는 플로팅 아이콘을 설정하시겠습니까?");
                        builder.setCancelable(true);
                        builder.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Only when the overlay check reports success is the
                                        // floating flag saved, the first tutorial shown and
                                        // NotificationUI started as a service.
                                        LassePermission.getOverlay(getActivity(), new LassePermission.OverlayListener() {
                                            @Override
                                            public void onCheckCompleted(boolean result) {
                                                if (result) {
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("floating", true);
                                                    editor.commit();
                                                    Intent tIntent = new Intent(getActivity(), Tutorial1Activity.class);
                                                    tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(tIntent);
                                                    getActivity().startService(new Intent(getActivity(), NotificationUI.class));
                                                }
                                            }
                                        });
                                        // Scheduled right after getOverlay is called rather than
                                        // from its callback, so GuildActivity opens after 500 ms
                                        // whatever the permission result is.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent tIntent = new Intent(getActivity(), GuildActivity.class);
                                                tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(tIntent);
                                            }
                                        }, 500);
                                    }
                                });
                        // Cancel has no action of its own; the dialog simply closes.
                        builder.setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                        AlertDialog alertD = builder.create();
                        alertD.show();
                    }
                } else {
                    mFirstSettingButton.setVisibility(View.VISIBLE);
                    CToast.debugShow(getActivity(), "설정미완료");
                }
            }
            break;
            case 5: {
                if (adapter.listVOs != null) {
                    adapter.listVOs.clear();
                }
                isFirstLoaded = false;
                hasData = true;
                dataLoaded = false;
                mReloads++;
                (new DataTask()).execute(false);
            }
            break;
        }
    }

    /**
     * Puts one updated group at the top of the list. Icons are cached first, under title plus
     * package and under package alone, and existing cache entries are kept. The unread count is
     * carried over from the row being replaced: it goes up by one unless that row's title is null
     * or me, and it is 1 when no row is found.
     */
    @Subscribe
    public void EventBusResult(GroupListVO event) {
        String key = event.getTitle() + event.getPackageName();
        if (adapter.cacheIcon.get(key) == null) {
            if (event.getIcon() != null) {
                adapter.cacheIcon.put(key, event.getIcon());
            } else {
                // The contact-icon fallback is the launcher drawable, so later rows with this key
                // show it until the cache is reloaded.
                Drawable d = getResources().getDrawable(R.drawable.ic_launcher);
                if (d != null) {
                    adapter.cacheIcon.put(key, d);
                }
            }
        }

        // The app icon falls back to PackageManager; a missing package is only logged and leaves
        // no cache entry.
        if (adapter.cacheAppIcon.get(event.getPackageName()) == null) {
            if (event.getAppIcon() != null) {
                adapter.cacheAppIcon.put(event.getPackageName(), event.getAppIcon());
            } else {
                final PackageManager packageManager = mContext.getPackageManager();
                try {
                    Drawable d = packageManager.getApplicationIcon(event.getPackageName());
                    if (d != null) {
                        adapter.cacheAppIcon.put(event.getPackageName(), d);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        GroupListVO oldVO = mGourpMap.get(event.getGroup() + event.getPackageName());
        // An entry whose row was deleted or reloaded away no longer counts.
        if (!adapter.listVOs.contains(oldVO)) oldVO = null;
        // A null oldVO throws NullPointerException on its first use and lands in the catch, which
        // gives the new row an unread count of 1. Example: an old count of 2 with title x gives 3;
        // with title me it stays 2.
        try {
            if (oldVO.getTitle() != null && !"me".equals(oldVO.getTitle())) {
                event.setUnread(oldVO.getUnread() + 1);
            } else {
                event.setUnread(oldVO.getUnread());
            }
        } catch (NullPointerException e) {
            event.setUnread(1);
        }
        // The old row is removed and the new object inserted at index 0, so the group appears once
        // with the latest message first. The map then points at the new object so that the next
        // event finds it.
        adapter.listVOs.remove(oldVO);
        adapter.listVOs.add(0, event);
        mGourpMap.put(event.getGroup() + event.getPackageName(), event);
        if (adapter != null) {
            adapter.isNewMessage = true;
            adapter.notifyDataSetChanged();
        }
        // Any incoming group means the list is not empty.
        tvNoMsg.setVisibility(View.GONE);
    }

    /**
     * Loads one page of groups. doInBackground reads rows from the given offset into the task's
     * own list, map and icon copies, and onPostExecute merges them into the adapter. Passing true
     * flags the first row of the page as new; every execute call here passes false.
     */
    public class DataTask extends AsyncTask<Boolean, Void, Void> {
        // Taken on the main thread: the page is read into these, and onPostExecute joins them to
        // the adapter and mGourpMap unless a reload has come meanwhile.
        private final int offset = adapter.getItemCount(), reload = mReloads;
        /**
         * Filled only in doInBackground and read only in onPostExecute, which AsyncTask runs
         * afterwards on the main thread.
         */
        private final ArrayList<GroupListVO> listVOs = new ArrayList<GroupListVO>();
        private final HashMap<String, GroupListVO> groupMap = new HashMap<String, GroupListVO>();
        /**
         * Copies of the adapter caches: background lookups see the icons already cached, while new
         * icons go into the copies rather than into maps the main thread uses. onPostExecute
         * merges them back.
         */
        private final HashMap<String, Drawable> cacheIcon = new HashMap<String, Drawable>(adapter.cacheIcon),
                cacheAppIcon = new HashMap<String, Drawable>(adapter.cacheAppIcon);
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Boolean... p) {
            // Called with the number of rows in the list when the task was made; after a reload,
            // or on first load, that number is 0.
            Cursor result = DatabaseManager.getInstance().getGroupAllData(offset);
            // An empty page sets hasData to false, which stops the scroll listener from asking for
            // more until a reload.
            if (result != null && result.getCount() == 0) {
                hasData = false;
            }
            if (result != null && result.moveToFirst()) {
                int i = 0;
                do {
                    // Columns read here: 0 id, 1 group name, 2 content, 3 package, 4 time, 5
                    // title, 6 unread count.
                    String title = result.getString(5);
                    String packagename = result.getString(3);
                    String groupName = result.getString(1);
                    GroupListVO vo = new GroupListVO();
                    vo.setId(result.getInt(0));
                    vo.setGroup(groupName);
                    vo.setContent(result.getString(2));
                    vo.setPackageName(packagename);
                    vo.setLongtime(result.getLong(4));
                    vo.setTitle(title);
                    // Only the first row of a page can be marked new, and only when the task was
                    // started with true.
                    if (i == 0 && p[0]) {
                        vo.setNewItem(true);
                    } else {
                        vo.setNewItem(false);
                    }
                    // Each row costs an extra database query for the group's people count.
                    vo.setPeopleCount(DatabaseManager.getInstance().getGroupPeopleCount(result.getInt(0)));
                    vo.setUnread(result.getInt(6));
                    // The blocked state comes from the same group-name key that the toggles write.
                    vo.setBlocked(sharedPref.getBoolean(groupName, false));
                    String key = title + packagename;
                    // The contact icon is read from the database under title plus package and
                    // converted to a Drawable, but only when no cache copy has it yet. A null
                    // result is not cached, so it is looked up again on a later page.
                    if (cacheIcon.get(key) == null) {
                        Drawable d = GameUtil.ConvertStoD(getActivity(), DatabaseManager.getInstance().getImageIcon(key));
                        if (d != null) {
                            cacheIcon.put(key, d);
                        }
                    }
                    // The app icon comes from PackageManager; a package that is not installed
                    // throws, is only logged, and leaves no cached app icon.
                    if (cacheAppIcon.get(packagename) == null) {
                        final PackageManager packageManager = mContext.getPackageManager();
                        try {
                            Drawable d = packageManager.getApplicationIcon(packagename);
                            if (d != null) {
                                cacheAppIcon.put(packagename, d);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reading any row marks the first load done and reopens the paging gate.
                    if (isFirstLoaded == false) {
                        isFirstLoaded = true;
                    }
                    dataLoaded = true;
                    i++;
                    // A later row with the same group plus package key overwrites the earlier one
                    // in groupMap, though both stay in listVOs.
                    groupMap.put(vo.getGroup() + vo.getPackageName(), vo);
                    listVOs.add(vo);
                } while (result.moveToNext());
            }
            if (result != null) {
                result.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A reload since this task was built means its page belongs to the old list, so
            // nothing is merged.
            if (reload != mReloads)
                return;
            adapter.listVOs.addAll(listVOs);
            mGourpMap.putAll(groupMap);
            adapter.cacheIcon.putAll(cacheIcon);
            adapter.cacheAppIcon.putAll(cacheAppIcon);
            isDataLoaded = true;
            // isFirstLoaded is normally already true here from doInBackground. This branch runs
            // only when the task read no row while the flag was false, and it then scrolls to the
            // top.
            if (!isFirstLoaded) {
                isFirstLoaded = true;
                adapter.notifyDataSetChanged();
                rv.scrollToPosition(0);
            } else {
                adapter.notifyDataSetChanged();
            }
            // The empty-state text follows the size of the merged list.
            if(adapter.listVOs != null && adapter.listVOs.size() == 0){
                tvNoMsg.setVisibility(View.VISIBLE);
            } else {
                tvNoMsg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Avoids repeating the maker when the model name already starts with it; the check is
     * case-sensitive. Example: maker acme with model acme x1 gives Acme X1, and with model Z5 it
     * gives Acme Z5, the model left as it is.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace; other characters pass
     * through unchanged. Digits and punctuation do not use up the pending capital, so 1abc becomes
     * 1Abc. Empty or null input is returned as it is.
     */
    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
