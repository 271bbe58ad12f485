/*
 * Shows the signed-in user's paid-app entries as a list with a won total, gathering them by
 * driving a hidden AdvancedWebView through a chain of request URLs and receiving page results
 * through a JavaScript bridge. Entries the bridge returns are pushed under the user's Firebase
 * node APP_NAME/PAID_APP/uid, and a child listener on that same node reads them back into the
 * adapter, so the list and total are rebuilt from the database rather than from the bridge
 * directly. onPageFinished chooses the next request from the URL that just loaded, and
 * resultLength either fetches another page, advancing startIndex, or ends the run. The adapter
 * list, startIndex, mCount and the money sums are only changed on the UI thread, because the
 * bridge posts its work through runOnUiThread.
 */
package com.cyrabex.gametools.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.facebook.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.adapter.MyPaidAdapter;
import com.cyrabex.gametools.models.Group;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.banner.OnBannerAdListener;
import gun0912.tedadhelper.banner.TedAdBanner;

import im.delight.android.webview.AdvancedWebView;

import org.json.JSONArray;
import org.json.JSONException;

public class MyPaidAppFragment extends BaseFragment implements AdvancedWebView.Listener {
    private static final String TAG = "PostListFragment";
    private boolean isLoaded = false;
    /**
     * Name under which MyJsInterface is exposed to page scripts, so they call
     * jsbridge.resultLength and jsbridge.resultSuccess.
     */
    private final String INTERFACE_STRING = "jsbridge";
    /**
     * Points at APP_NAME/PAID_APP/<uid>; stays null while no uid is known, until the reload button
     * builds it.
     */
    private DatabaseReference mDatabase;
    private MyPaidAdapter mAdapter;
    private RecyclerView mRv;
    /**
     * Kept so onDestroy can detach the child listener from mDatabase.
     */
    private ChildEventListener mListener;
    /**
     * Cached root view; later onCreateView calls return it instead of inflating again, so every
     * view field below keeps its first binding.
     */
    private View mFragementView;
    private LinearLayout mEmptyLayout;
    private LinearLayout mPaidLayout;
    private RelativeLayout mBlock;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Page index passed to ProcessApplication.getRequestUrl and getInfoString; resultLength
     * advances it after each full page and resets it to 0 when a shorter page ends the run.
     */
    private int startIndex = 0;
    private SharedPreferences sharedPref;
    private ProcessApplication mApp;
    private TextView mTvTotal;
    private TextView tvUploadInfo;
    /**
     * Running sums in won: usdMoney holds dollar prices already multiplied by the KRW rate,
     * korMoney holds won prices; their sum is the shown total.
     */
    private float usdMoney = 0, korMoney = 0;
    private String mId = "";
    private LottieAnimationView animationView;
    /**
     * Progress texts for the loading overlay, chosen by page index through getInfoString.
     */
    String[] infoString = {"과금정보를 수집중입니다...",
                            "과금정보를 수집중입니다...",
                            "거의 끝났습니다.. ^^;"};

    // webview
    AdvancedWebView mWebView;

    /**
     * Last KRW rate read from the application, refreshed for every added item.
     */
    private float mKRW = 0;
    /**
     * 1-based position given to each Group as it arrives; the reload button resets it to 1.
     */
    private int mCount = 1;

    public MyPaidAppFragment() {
    }

    /**
     * Builds the view once; later calls only request the banner again and re-apply the signed-out
     * hint on the cached view. On first inflation it wires the overlay, list, reload button,
     * WebView bridge and database listeners before the banner. mAdapter and mWebView must exist
     * before setDatabaseListener runs, since its callbacks write into both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed by the child listener, which reads exchange rates through getRates.
        mApp = (ProcessApplication) getActivity().getApplication();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // reuse the already inflated view
        if (mFragementView != null) {
            FrameLayout bannerContainer = (FrameLayout) mFragementView.findViewById(R.id.bannerContainer);
            TedAdBanner.showBanner(bannerContainer,
                    ProcessApplication.FACEBOOK_KEY_BANNER,
                    ProcessApplication.ADMOB_KEY_BANNER,
                    new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnBannerAdListener() {
                        @Override
                        public void onLoaded(int type) {
                             }

                        @Override
                        public void onAdClicked(int type) {
                         }

                        @Override
                        public void onFacebookAdCreated(AdView facebookAdView) {
                          }

                        @Override
                        public void onError(String message) {
                        }
                    });

            // Signed out: the list area and empty layout are shown with a prompt to press reload,
            // whose handler starts sign-in.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                mPaidLayout.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mTvTotal.setText("새로고침 버튼을 눌러주세요");
            }
            return mFragementView;
        }

        mFragementView = inflater.inflate(R.layout.fragment_paid_posts, container, false);

        animationView = (LottieAnimationView) mFragementView.findViewById(R.id.animation_view);
        animationView.setAnimation("lego.json");
        animationView.loop(true);

        mBlock = (RelativeLayout) mFragementView.findViewById(R.id.blockLayout);
        // The empty listener makes the overlay consume taps, so controls beneath it can't be
        // pressed while a run is loading.
        mBlock.setOnClickListener(view -> {
        });
        tvUploadInfo = (TextView) mFragementView.findViewById(R.id.tvUploadInfo);
        // The overlay stays hidden until a run starts from the reload button or REQ_6.
        mBlock.setVisibility(View.GONE);
        mEmptyLayout = (LinearLayout) mFragementView.findViewById(R.id.emptyLayout);

        // Without a uid no reference is built, and setDatabaseListener below then does nothing.
        if (!ProcessApplication.getUid().equals("")) {
            mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("PAID_APP").child(ProcessApplication.getUid());
        }

        mTvTotal = (TextView) mFragementView.findViewById(R.id.tv_total);
        mPaidLayout = (LinearLayout) mFragementView.findViewById(R.id.app_list_layout);
        mRv = (RecyclerView) mFragementView.findViewById(R.id.app_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRv.setHasFixedSize(true);
        mRv.setLayoutManager(mLinearLayoutManager);

        BootstrapButton button = (BootstrapButton) mFragementView.findViewById(R.id.button_reload);
        button.setOnClickListener(new View.OnClickListener() {
            // When signed out this only starts sign-in through MainActivity. Otherwise it deletes
            // the stored entries, resets the counters and the list, and restarts the run at REQ_0
            // behind the overlay; the node then refills through the child listener as the bridge
            // pushes new entries.
            @Override
            public void onClick(View view) {
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    ((MainActivity) getActivity()).signIn();
                    return;
                }
                if ( mDatabase == null || ProcessApplication.getUid().equals("")) {
                    // Builds the reference and attaches both listeners the first time a reload
                    // finds none.
                    mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("PAID_APP").child(ProcessApplication.getUid());
                    setDatabaseListener();
                }
                // Deletes every stored entry on the server; the child listener ignores removals,
                // so the local list is cleared by hand below.
                mDatabase.removeValue();
                // Restarts item numbering at 1 and the total at 0 for the fresh run.
                mCount = 1;
                korMoney = 0;
                usdMoney = 0;
                mAdapter.listVOs.clear();
                mAdapter.notifyDataSetChanged();
                mTvTotal.setText("다시 로딩중..");
                loadUrl(ProcessApplication.REQ_0);
                mBlock.setVisibility(View.VISIBLE);
                mPaidLayout.setVisibility(View.GONE);
                animationView.playAnimation();
                tvUploadInfo.setText(getInfoString(startIndex));
            }
        });

        // dont' need to reload
        if (mAdapter == null) {
            mAdapter = new MyPaidAdapter(getActivity());
            mRv.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        mWebView = (AdvancedWebView) mFragementView.findViewById(R.id.webview);
        mWebView.setListener(getActivity(), this);
        // Methods of a JavascriptInterface object are called on a WebView background thread, which
        // is why MyJsInterface posts its work with runOnUiThread.
        mWebView.addJavascriptInterface(new MyJsInterface(getActivity()), INTERFACE_STRING);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if ("success".equals(message)) {
                    return false;
                } else {
                    return super.onJsAlert(view, url, message, result);
                }
            }
        });

        // Initial state: WebView hidden, list shown, empty layout hidden.
        mWebView.setVisibility(View.GONE);
        mPaidLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        // Runs after mAdapter and mWebView are set, because both listener callbacks use them.
        setDatabaseListener();

        FrameLayout bannerContainer = (FrameLayout) mFragementView.findViewById(R.id.bannerContainer);
        TedAdBanner.showBanner(bannerContainer,
                ProcessApplication.FACEBOOK_KEY_BANNER,
                ProcessApplication.ADMOB_KEY_BANNER,
                new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnBannerAdListener() {
                    @Override
                    public void onLoaded(int type) {
                    }

                    @Override
                    public void onAdClicked(int type) {
                    }

                    @Override
                    public void onFacebookAdCreated(AdView facebookAdView) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                });

        // Same signed-out state as the cached-view path above.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            mPaidLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mTvTotal.setText("새로고침 버튼을 눌러주세요");
        }
        return mFragementView;
    }

    /**
     * Does nothing while mDatabase is null. Otherwise adds a one-shot read that may start a fresh
     * run from REQ_5, and a persistent child listener that fills the adapter; the listener is
     * stored in mListener for removal in onDestroy.
     */
    private void setDatabaseListener() {
        if (mDatabase != null) {
            // init db and web
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // This is a one-shot check. When nothing is stored yet or the force flag is
                    // set, cached web state and stored items are cleared and REQ_5 is loaded. The
                    // flag is cleared only in onPageFinished.
                    if (dataSnapshot.getChildrenCount() == 0 || sharedPref.getBoolean("ForcePaidReload", false)) {
                        // 캐시를 삭제하고 다시 불러온다.
                        mWebView.clearCache(true);
                        mWebView.clearPermittedHostnames();
                        mWebView.clearFormData();
                        mWebView.clearHistory();
                        // The local list is cleared separately because the child listener ignores
                        // removals.
                        mDatabase.removeValue();
                        korMoney = 0;
                        usdMoney = 0;
                        mAdapter.listVOs.clear();
                        mAdapter.notifyDataSetChanged();
                        loadUrl(ProcessApplication.REQ_5);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                }
            });

            // Fires once for each child already stored when attached and again for each child
            // pushed later, including those from resultSuccess. Only additions are handled; a
            // child without a name is not listed, but the header is still refreshed.
            ChildEventListener listener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    Group mGroup = dataSnapshot.getValue(Group.class);
                    if (mGroup != null && mGroup.getName() != null) {
                        // The rate is read per item, so each dollar price is converted at the rate
                        // the application holds when that item arrives.
                        mKRW = mApp.getRates("KRW");
                        // mCount++ numbers items 1, 2, 3 in arrival order.
                        mGroup.setIndex(mCount++);
                        mAdapter.listVOs.add(mGroup);

                        String gPrice = mGroup.getPrice();
                        // Only two price formats are summed. "US$1.99" at a rate of 1200 adds
                        // 2388, and "₩1,200" adds 1200, once the commas are stripped. Any other
                        // format is still listed but adds nothing. A malformed number makes
                        // Float.parseFloat throw.
                        if (gPrice.startsWith("US")) {
                            gPrice = gPrice.replace("US$","").replace(",","");
                            usdMoney += Float.parseFloat(gPrice) * mKRW;
                        } else if (gPrice.startsWith("₩")) {
                            gPrice = gPrice.replace("₩","").replace(",","");
                            korMoney += Float.parseFloat(gPrice);
                        }

                        // Any stored item means data exists, so the WebView is hidden and the list
                        // shown.
                        mWebView.setVisibility(View.GONE);
                        mPaidLayout.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Header shows count and total, e.g. three items summing 2388.0 and 1200.0
                    // gives "[3]3,588원"; the int cast drops fractional won before grouping.
                    mTvTotal.setText("["+mAdapter.listVOs.size() + "]" + String.format("%,d", (int)(usdMoney + korMoney)) + "원");
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            mDatabase.addChildEventListener(listener);

            mListener = listener;
        }
    }

    /**
     * Detaches the stored child listener; the one-shot value listener removes itself after firing.
     */
    @Override
    public void onDestroy() {
        if (mListener != null) {
            mDatabase.removeEventListener(mListener);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Receives results from page scripts; each method defers its work to the activity's UI thread,
     * since views, the adapter and the fragment's fields are changed there.
     */
    public class MyJsInterface {
        private Activity mContext;

        public MyJsInterface(Activity context) {
            mContext = context;
        }

        /**
         * length arrives as a string. Exactly "40" counts as a full page: REQ_2 and REQ_3 are
         * loaded, startIndex advances and the next page is requested, whose onPageFinished then
         * loads REQ_1. Any other value ends the run: overlay hidden, REQ_2 and REQ_4 loaded,
         * startIndex reset to 0. E.g. pages reporting "40", "40", "12" take startIndex 0 to 1 to
         * 2, then back to 0.
         */
        @JavascriptInterface
        public void resultLength(final String length) {   // javascript으로부터 값을 받아오는 함수
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (length.equals("40")) {
                        loadUrl(ProcessApplication.REQ_2);
                        loadUrl(ProcessApplication.REQ_3);
                        startIndex += 1;
                        loadUrl(ProcessApplication.getRequestUrl(startIndex));
                    } else {
                        mBlock.setVisibility(View.GONE);
                        mPaidLayout.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                        animationView.cancelAnimation();
                        loadUrl(ProcessApplication.REQ_2);
                        loadUrl(ProcessApplication.REQ_4);
                        startIndex = 0;
                    }
                }
            });
        }

        /**
         * Parses a JSON array of objects with name, date, price, packagename, img and receipt,
         * pushing each as a Group. Nothing enters the adapter here; the child listener adds items
         * when the pushes arrive, so the header set here can trail them. The success flag is not
         * read. A missing key throws JSONException, which ends the loop with earlier entries
         * already pushed and skips the header, but the visibility changes after the catch still
         * run.
         */
        @JavascriptInterface
        public void resultSuccess(final String json, boolean success) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jArray = new JSONArray(json);
                        for (int i = 0; i < jArray.length(); i++) {
                            Group muGroup = new Group();
                            muGroup.setName(jArray.getJSONObject(i).getString("name"));
                            muGroup.setDate(jArray.getJSONObject(i).getString("date"));
                            muGroup.setPrice(jArray.getJSONObject(i).getString("price"));
                            muGroup.setPackageName(jArray.getJSONObject(i).getString("packagename"));
                            muGroup.setImg(jArray.getJSONObject(i).getString("img"));
                            muGroup.setReceipt(jArray.getJSONObject(i).getString("receipt"));
                            // With an empty FILTER_APP_NAME every entry is kept; otherwise only
                            // names containing it are stored.
                            if ("".equals(ProcessApplication.FILTER_APP_NAME) || muGroup.getName().contains(ProcessApplication.FILTER_APP_NAME)) {
                                // push() creates a new unique key under the node, so a repeated
                                // run adds duplicates unless the node was cleared first.
                                mDatabase.push().setValue(muGroup);
                            }
                        }

                        mTvTotal.setText("["+mAdapter.listVOs.size() + "]" + String.format("%,d", (int)(usdMoney + korMoney)) + "원");
                    } catch (JSONException e) {}
                    mPaidLayout.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }

            });
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    /**
     * Chooses the next step from the URL that just finished. A match with
     * getRequestUrl(startIndex) updates the progress text and loads REQ_1. A URL containing
     * "ServiceLogin" is shown in the WebView for the user, with the overlay hidden and the force
     * flag cleared. REQ_6 clears the flag and starts a run at REQ_0 behind the overlay. Other URLs
     * change nothing.
     */
    @Override
    public void onPageFinished(String url) {
        if (url.equals(ProcessApplication.getRequestUrl(startIndex)) && !isLoaded) {
            tvUploadInfo.setText(getInfoString(startIndex));
            mPaidLayout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);

            loadUrl(ProcessApplication.REQ_1);
        } else if (url.contains("ServiceLogin")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("ForcePaidReload", false);
            // commit writes synchronously, so the cleared flag is stored before the next one-shot
            // check can read it.
            editor.commit();

            mPaidLayout.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mBlock.setVisibility(View.GONE);
            animationView.cancelAnimation();
        } else if (url.equals(ProcessApplication.REQ_6)) {
            mPaidLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("ForcePaidReload", false);
            editor.commit();
            loadUrl(ProcessApplication.REQ_0);
            mBlock.setVisibility(View.VISIBLE);
            animationView.playAnimation();
            tvUploadInfo.setText(getInfoString(startIndex));
        }
    }

    /**
     * Shows a toast and hides the overlay; visibility of the list and WebView and the value of
     * startIndex are left as they were.
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Toast.makeText(getActivity(), "로딩 failed.", Toast.LENGTH_SHORT).show();
        mBlock.setVisibility(View.GONE);
        animationView.cancelAnimation();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    /**
     * All navigation in the fragment goes through this single helper.
     */
    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Indices 0 to 2 map directly; a negative index or one of 3 or more falls back to the last
     * text, e.g. startIndex 5 shows infoString[2].
     */
    private String getInfoString(int index) {
        if (index >= 0 && index < infoString.length) return infoString[index];
        return infoString[2];
    }
}
