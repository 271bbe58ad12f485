package com.cyrabex.gametools.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.event.MainEvent;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.SortChangeEvent;
import com.cyrabex.gametools.fragment.PostListFragment;
import com.cyrabex.gametools.utils.AutoResponse;
import com.cyrabex.gametools.utils.CToast;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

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

    private final List<JSONObject> mTabs = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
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
        if (intent.getIntExtra("notificationId", 0) != 0 && intent.getBooleanExtra("front_ad", true)) {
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
            JSONArray titles = new JSONArray(ProcessApplication.BBS_LIST);
            JSONArray properties = new JSONArray(ProcessApplication.BBS_PROPERTIES);
            for (int i = 0; i < titles.length() && i < properties.length(); i++) {
                JSONObject tab = properties.getJSONObject(i);
                if (createTab(tab, 0) != null) {
                    mTabs.add(tab);
                    mTitles.add(titles.getString(i));
                }
            }
        } catch (JSONException e) {
            CToast.makeTextAndShow(this, e.getMessage());
        }

        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createTab(mTabs.get(position), position);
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
        findViewById(R.id.write).setVisibility(isBoard(mViewPager.getCurrentItem()) ? View.VISIBLE : View.GONE);
    }

    private boolean isBoard(int position) {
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
        if ("".equals(ProcessApplication.getUid())) {
            signIn();
            if ("".equals(ProcessApplication.getUid())) {
                return;
            }
        }
        Intent intent = new Intent(this, NewPostActivity.class);
        intent.putExtra("bbs", getBBSString(position));
        intent.putExtra("bbsString", mTitles.get(position));
        intent.putExtra("isImageEnable", true);
        startActivity(intent);
    }

    /**
     * The fragment of one tab, or null for a type this version does not have.
     */
    private Fragment createTab(JSONObject tab, int position) {
        switch (tab.optString("type")) {
            case "bbs":
                PostListFragment board = new PostListFragment();
                board.setPosition(position);
                return board;
            default:
                return null;
        }
    }

    public String getBBSString(int position) {
        return mTabs.get(position).optString("bbs");
    }

    public String getBgColor(int position) {
        return mTabs.get(position).optString("color", ProcessApplication.DEFAULT_COLOR);
    }

    /**
     * The board tabs' sort and layout choices, posted to them as SortChangeEvent modes: 1 newest, 2
     * most starred, 3 and 4 the same for my posts, 10 large rows, 11 small rows.
     */
    private void showSortMenu(View anchor) {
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
                        return true;
                    }
                }
                SortChangeEvent event = new SortChangeEvent();
                event.setSortMode(item.getItemId());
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
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            CToast.makeTextAndShowCustom(this, "로그인할 구글 계정이 없습니다.", Toast.LENGTH_SHORT);
            return;
        }
        FirebaseAuth.getInstance().signIn(accounts[0].name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
        }
    }
}
