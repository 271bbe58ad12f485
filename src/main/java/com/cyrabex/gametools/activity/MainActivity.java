/*
 * Builds the tab pager only after AutoResponse calls back, reading the tab titles and per-tab
 * properties from ProcessApplication. Three lists are kept in step, so each pager index maps to
 * its JSON, its title and its fragment. The sort and write buttons act on the current tab: a sort
 * choice is posted as a SortChangeEvent, and writing opens NewPostActivity for a board tab.
 * Writing and the my-posts sorts first go through signIn when no uid is set. Results of screens
 * started from here or from the fragments arrive in onActivityResult by request code and are
 * reposted as bus events, or lead to the next permission step.
 */
package com.cyrabex.gametools.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.event.MainEvent;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.PageChangeEvent;
import com.cyrabex.gametools.event.SortChangeEvent;
import com.cyrabex.gametools.fragment.ChatListFragment;
import com.cyrabex.gametools.fragment.PostListFragment;
import com.cyrabex.gametools.fragment.ContactsListFragment;
import com.cyrabex.gametools.fragment.EntFragment;
import com.cyrabex.gametools.fragment.MyPaidAppFragment;
import com.cyrabex.gametools.event.ServiceStartEvent;
import com.cyrabex.gametools.fragment.GameUtilsFragment;
import com.cyrabex.gametools.fragment.MsgFragment;
import com.cyrabex.gametools.services.GameUtilService;
import com.cyrabex.gametools.services.GetProcessService;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.AutoResponse;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.front.OnFrontAdListener;
import gun0912.tedadhelper.front.TedAdFront;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub: loads the full config (snjs.json), shows one tab per configured board or tool and hands
 * the results of the screens its tabs open back to them through the bus.
 */
public class MainActivity extends BaseActivity {

    /**
     * The tab's JSON properties. Index i here matches mTitles, mFragments and the pager position,
     * because setTabs adds to all three together or to none of them.
     */
    private final List<JSONObject> mTabs = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });
        findViewById(R.id.write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePost();
            }
        });

        // Reached from a notification the splash is skipped, so its front ad shows here; a screen
        // that returns here says front_ad=false.
        Intent intent = getIntent();
        // Both tests are needed. notificationId defaults to 0, so a normal launch shows no ad
        // here, and front_ad defaults to true, so only an explicit false suppresses it.
        if (intent.getIntExtra("notificationId", 0) != 0 && intent.getBooleanExtra("front_ad", true)) {
            // Every ad callback is empty, so nothing on this screen waits on or reacts to the ad.
            TedAdFront.showFrontAD(this, ProcessApplication.FACEBOOK_KEY_FRONT, ProcessApplication.ADMOB_KEY_FRONT,
                    new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {
                        @Override
                        public void onLoaded(int adType) {
                        }

                        @Override
                        public void onFacebookAdCreated(com.facebook.ads.InterstitialAd interstitialAd) {
                        }

                        @Override
                        public void onAdClicked(int adType) {
                        }

                        @Override
                        public void onError(String error) {
                        }

                        @Override
                        public void onDismissed(int adType) {
                        }
                    });
        }

        // setTabs reads the config from ProcessApplication fields and ignores the response string;
        // until this callback runs, the pager has no adapter and shows no tabs.
        new AutoResponse(this, new AutoResponse.onComplete() {
            @Override
            public void onResponse(String response) {
                setTabs();
            }
        });
    }

    /**
     * BBS_LIST holds the tab titles and BBS_PROPERTIES one object per tab: its type and, by type,
     * the board key, background colour, topic and layout.
     */
    private void setTabs() {
        ((TextView) findViewById(R.id.title)).setText(ProcessApplication.APP_TITLE);
        try {
            // Titles and properties are paired by index, and the loop stops at the shorter array,
            // so an extra entry in either is ignored. A malformed array or a non-object entry
            // throws: its message is shown as a toast, the tabs added so far are kept, and the
            // pager is still set up below.
            JSONArray titles = new JSONArray(ProcessApplication.BBS_LIST);
            JSONArray properties = new JSONArray(ProcessApplication.BBS_PROPERTIES);
            for (int i = 0; i < titles.length() && i < properties.length(); i++) {
                JSONObject tab = properties.getJSONObject(i);
                // The position passed is mTabs.size(), not i, so a skipped unknown type leaves no
                // gap. With types [bbs, x, chat], the chat fragment gets position 1, which is its
                // pager index.
                Fragment fragment = createTab(tab, mTabs.size());
                if (fragment != null) {
                    mTabs.add(tab);
                    mTitles.add(titles.getString(i));
                    mFragments.add(fragment);
                }
            }
        } catch (JSONException e) {
            CToast.makeTextAndShow(this, e.getMessage());
        }

        // The adapter reads the lists live. They are only added to by the loop above, which
        // finishes before this runs, so getCount, getItem and getPageTitle agree.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles.get(position);
            }
        });
        mTabLayout.setupWithViewPager(mViewPager);
        // 시작 탭 설정
        if (ProcessApplication.START_TAB_INDEX < mTabs.size()) {
            mViewPager.setCurrentItem(ProcessApplication.START_TAB_INDEX);
        }
        // The write button shows on the board tabs.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                findViewById(R.id.write).setVisibility(isBoard(position) ? View.VISIBLE : View.GONE);
            }
        });
        // The listener fires only when the page changes, so the visibility for the first tab shown
        // has to be set here by hand.
        findViewById(R.id.write).setVisibility(isBoard(mViewPager.getCurrentItem()) ? View.VISIBLE : View.GONE);
    }

    private boolean isBoard(int position) {
        // The bounds check covers an empty pager, where getCurrentItem is still 0.
        return position < mTabs.size() && "bbs".equals(mTabs.get(position).optString("type"));
    }

    /**
     * A new post on the shown board, written under my uid, so it needs a sign-in.
     */
    private void writePost() {
        int position = mViewPager.getCurrentItem();
        if (!isBoard(position)) {
            return;
        }
        // An empty uid means signed out. signIn is tried and the uid is read again at once; if it
        // is still empty, the tap ends here without opening the editor.
        if ("".equals(ProcessApplication.getUid())) {
            signIn();
            if ("".equals(ProcessApplication.getUid())) {
                return;
            }
        }
        Intent intent = new Intent(this, NewPostActivity.class);
        // bbs is the board key from the tab's JSON; bbsString is the tab title.
        intent.putExtra("bbs", getBBSString(position));
        intent.putExtra("bbsString", mTitles.get(position));
        intent.putExtra("isImageEnable", true);
        startActivity(intent);
    }

    /**
     * The fragment of one tab, or null for a type this version does not have.
     */
    private Fragment createTab(JSONObject tab, int position) {
        // A missing type gives the empty string and falls to default, so the tab is dropped.
        switch (tab.optString("type")) {
            case "msg":
                return new MsgFragment();
            case "bbs":
                PostListFragment board = new PostListFragment();
                board.setPosition(position);
                return board;
            case "ent":
                EntFragment ent = new EntFragment();
                ent.setTopic(tab.optString("topic"));
                // grid defaults to true and color to DEFAULT_COLOR when the key is missing.
                ent.setGrid(tab.optBoolean("grid", true));
                ent.setColor(tab.optString("color", ProcessApplication.DEFAULT_COLOR));
                return ent;
            case "paid":
                return new MyPaidAppFragment();
            case "contacts":
                return new ContactsListFragment();
            case "game":
                return new GameUtilsFragment();
            case "chat":
                // what the chat posts goes to this topic (SendFcmTopic)
                FirebaseMessaging.getInstance().subscribeToTopic("PUBLIC_CHATS");
                ChatListFragment chat = new ChatListFragment();
                // Same position rule as the board tab: the index this fragment will have in the
                // pager.
                chat.setPosition(position);
                return chat;
            default:
                return null;
        }
    }

    /**
     * Takes a pager position and throws for one outside the tab list. Returns the empty string
     * when the tab has no bbs key.
     */
    public String getBBSString(int position) {
        return mTabs.get(position).optString("bbs");
    }

    public String getBgColor(int position) {
        // Falls back to DEFAULT_COLOR when the tab has no color key.
        return mTabs.get(position).optString("color", ProcessApplication.DEFAULT_COLOR);
    }

    /**
     * The board tabs' sort and layout choices, posted to them as SortChangeEvent modes: 1 newest, 2
     * most starred, 3 and 4 the same for my posts, 10 large rows, 11 small rows.
     */
    private void showSortMenu(View anchor) {
        // The menu item ids are also the sort modes sent in the event, so changing an id changes
        // what the boards receive.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "최신순");
        popup.getMenu().add(0, 2, 0, "좋아요순");
        popup.getMenu().add(0, 3, 0, "내 글 최신순");
        popup.getMenu().add(0, 4, 0, "내 글 좋아요순");
        popup.getMenu().add(0, 10, 0, "크게 보기");
        popup.getMenu().add(0, 11, 0, "작게 보기");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // My posts are read under my uid, so they need a sign-in.
                if ((item.getItemId() == 3 || item.getItemId() == 4) && "".equals(ProcessApplication.getUid())) {
                    signIn();
                    if ("".equals(ProcessApplication.getUid())) {
                        // Returns true even though no event is sent, so the click counts as
                        // handled and the menu closes.
                        return true;
                    }
                }
                SortChangeEvent event = new SortChangeEvent();
                event.setSortMode(item.getItemId());
                // One event goes out, whichever tab is shown.
                MainThreadBusProvider.getInstance().post(event);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Signs in with the device's Google account.
     */
    public void signIn() {
        // When there are several Google accounts, only the first one is used.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            CToast.makeTextAndShowCustom(this, "로그인할 구글 계정이 없습니다.", Toast.LENGTH_SHORT);
            return;
        }
        final String email = accounts[0].name;
        FirebaseAuth.getInstance().signIn(email);
        // A first sign-in has no profile yet: its record starts with the account's email and this
        // device's push token, and the user fills in the rest.
        final DatabaseReference me = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME).child("USERS").child(ProcessApplication.getUid());
        // Reads the record once. An existing profile is left untouched, and a failed read is
        // ignored, so no profile is created in that case.
        me.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue(User.class) == null) {
                    me.setValue(new User(null, null, null, email, null, FirebaseInstanceId.getInstance().getToken()));
                    startActivity(new Intent(MainActivity.this, ChangeProfileActivity.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here are ignored. data can be null when a screen closes without
        // setting a result. The MainEvent types used are 1 for a closed conversation, 2 for the
        // return from the guide and 5 for deleted messages.
        switch (requestCode) {
            case 4444: // a conversation closed: its group id, 0 when it was deleted
                MainEvent closed = new MainEvent();
                closed.setType(1);
                closed.setGroupId(data == null ? 0 : data.getIntExtra("groupid", 0));
                MainThreadBusProvider.getInstance().post(closed);
                break;
            case 4445: // back from the notification-access guide, which sets no result
                MainEvent guide = new MainEvent();
                guide.setType(2);
                MainThreadBusProvider.getInstance().post(guide);
                break;
            case 4447: // messages deleted
                if (resultCode == RESULT_OK) {
                    MainEvent deleted = new MainEvent();
                    deleted.setType(5);
                    MainThreadBusProvider.getInstance().post(deleted);
                }
                break;
            case 2005: // back from the usage-access settings (game tools watcher switch)
                // The watcher is started, and serviceOn saved, only once the permission is
                // confirmed. commit writes the flag synchronously, before this method goes on.
                if (hasUsageAccess()) {
                    startService(new Intent(this, GetProcessService.class));
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putBoolean("serviceOn", true).commit();
                } else {
                    showWatcherOff();
                }
                break;
            case 4405: // back from the overlay settings ("start game tools now")
                // Without the permission nothing is started and no event is posted.
                if (GameUtil.canDrawOverlayViews(this)) {
                    startService(new Intent(this, GameUtilService.class));
                }
                break;
            case 4406: // back from the overlay settings (watcher switch): usage access comes next
                // The watcher needs two permissions in turn: overlay first, then usage access,
                // whose return arrives as 2005 above.
                if (GameUtil.canDrawOverlayViews(this)) {
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 2005);
                } else {
                    showWatcherOff();
                }
                break;
            case 188: // the picture picked for the public chat; an empty path when none was
                PageChangeEvent picked = new PageChangeEvent();
                // A cancelled pick gives an empty list instead of reading data, which may then be
                // null.
                List<LocalMedia> media = resultCode == RESULT_OK ? PictureSelector.obtainMultipleResult(data) : new ArrayList<LocalMedia>();
                if (!media.isEmpty()) {
                    LocalMedia m = media.get(0);
                    // Prefers the compressed file, then the cropped one, then the original path.
                    picked.setImagePath(m.isCompressed() ? m.getCompressPath() : m.isCut() ? m.getCutPath() : m.getPath());
                    picked.setWidth(m.getWidth());
                    picked.setHeight(m.getHeight());
                }
                // Posted in both cases, so the chat hears that the picker has closed.
                MainThreadBusProvider.getInstance().post(picked);
                break;
        }
    }

    /**
     * The watcher switch of the game tools tab follows this event back to off.
     */
    private void showWatcherOff() {
        ServiceStartEvent event = new ServiceStartEvent();
        event.setStart(false);
        MainThreadBusProvider.getInstance().post(event);
    }

    /**
     * Usage access (needed by GetProcessService), checked as GameUtilsFragment checks it.
     */
    private boolean hasUsageAccess() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing. Anything other than MODE_ALLOWED,
            // including MODE_DEFAULT, counts as no access.
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName)
                    == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            // A package lookup failure is treated as no access.
            return false;
        }
    }
}
