/*
 * Sets up crash reporting, fonts, Firebase, a notification channel, the message database and a
 * helper library when the process starts, and releases the database and image cache memory when
 * the system asks. It also holds process-wide settings in static fields, and per-process state in
 * instance fields: captured notifications keyed by user ID, group IDs, a screen-capture bitmap and
 * a JSON table of rates. putSbn stores a notification under a key with quotes removed, and
 * sendReply later finds that notification and fires its reply action with the given text. Static
 * helpers report the signed-in Firebase user's ID and whether that user's email equals MANAGER.
 */
package com.cyrabex.gametools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.cyrabex.gametools.db.DBManager;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.NotificationManager;
import com.cyrabex.tools.LasseTools;
import com.tsengvn.typekit.Typekit;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Extending MultiDexApplication lets the app load classes split across several dex files on
 * platform versions that lack native multidex support.
 */
public final class ProcessApplication extends MultiDexApplication {
    public static final String POSTS = "POSTS";
    public static final String USERS = "USERS";
    public static final String PUBLIC_CHATS = "PUBLIC_CHATS";

    public static final String USER_COMMENTS = "USER_COMMENTS";
    public static final String USER_POSTS = "USER_POSTS";
    public static final String PAID_APP = "PAID_APP";

    // DB
    public static final String DB_NAME="msg";
    public static final int DB_LIMIT_SAVE_COUNT = 4000;
    public static final int DB_LIMIT_SHOW_COUNT = 2000;

    //Ads
    public static final boolean AD_ENABLE = true;

    //test data
    public static final boolean FABRIC = true;
    public static final boolean REAL = true;
    public static final boolean TEST_MSG = false;

    public static int AD_INTERVAL = 3;

    /**
     * A JSON array of package names, held as one string literal.
     */
    public final static String defaultApps = "[\"kr.co.vcnc.android.couple\", \"com.kakao.talk\", \"com.wonderabbit.couplete\", \"jp.naver.line.android\", \"com.android.mms\", \"com.kakao.story\", \"org.telegram.messenger\", \"com.facebook.orca\", \"com.google.android.talk\", \"Uxpp.UC\", \"com.whatsapp\", \"com.nhn.android.band\", \"com.twitter.android\"]";

    public static String FILTER_APP_NAME = "";
    public static String APP_NAME = "";
    public static String APP_TITLE = "";
    public static String BBS_PROPERTIES = "";
    public static String BBS_PROPERTIES_1 = "";
    public static String BBS_PROPERTIES_2 = "";
    public static String BBS_PROPERTIES_3 = "";
    public static String BBS_PROPERTIES_4 = "";
    public static String BBS_PROPERTIES_5 = "";
    public static String BBS_PROPERTIES_6 = "";
    public static String BBS_PROPERTIES_7 = "";
    public static String BBS_PROPERTIES_8 = "";
    public static String BBS_PROPERTIES_9 = "";
    public static String BBS_PROPERTIES_10 = "";

    public static String BBS_LIST = "";
    public static String TARGET_PACKAGE = "";
    // 광고 id
    public static String LAYOUT_TYPE = "1";
    public static String FACEBOOK_KEY_BACKPRESS = "";
    public static String FACEBOOK_KEY_BANNER = "";
    public static String FACEBOOK_KEY_FRONT = "";
    public static String FACEBOOK_KEY_NATIVE = "";
    public static String ADMOB_KEY_BACKPRESS = "";
    public static String ADMOB_KEY_BANNER = "";
    public static String ADMOB_KEY_FRONT = "";
    public static String ADMOB_KEY_NATIVE = "";

    public static String REQ_0 = "";
    public static String REQ_01 = "";
    public static String REQ_02 = "";
    public static String REQ_1 = "";
    public static String REQ_2 = "";
    public static String REQ_3 = "";
    public static String REQ_4 = "";
    public static String REQ_5 = "";
    public static String REQ_6 = "";


    public static String VERSION_INFO = "";

    public static String FAVORITE_TITLE_1 = "구글";
    public static String FAVORITE_TITLE_2 = "네이버";
    public static String FAVORITE_TITLE_3 = "다음";
    public static String FAVORITE_TITLE_4 = "네이버웹툰";
    public static String FAVORITE_TITLE_5 = "다음웹툰";
    public static String FAVORITE_URL_1 = "http://www.google.com";
    public static String FAVORITE_URL_2 = "http://www.naver.com";
    public static String FAVORITE_URL_3 = "http://www.daum.net";
    public static String FAVORITE_URL_4 = "http://comic.naver.com/webtoon/weekday.nhn";
    public static String FAVORITE_URL_5 = "http://webtoon.daum.net/";
    public static int START_TAB_INDEX = 0;

    public static String MANAGER = "";

    public static String PUSH_SERVER_KEY = "";

    public static boolean isFacebookInstalled = false;

    public static boolean isLandScape = true;

    /**
     * Notifications keyed by user ID with every single quote removed. putSbn writes to it, and
     * getSbn and sendReply read from it.
     */
    public HashMap<String, StatusBarNotification> mMapSbn = new HashMap<String, StatusBarNotification>();
    /**
     * Group IDs by key. getGroupId returns -1 for a key that has no entry.
     */
    public HashMap<String, Integer> mMapGroupId = new HashMap<String, Integer>();

    //community
    public static final String DEFAULT_COLOR = "#ebebeb";
    public static int LIST_REQUEST_COUNT = 50;
    public static final int ICON_SIZE = 35;

    public static boolean isHidingRestart = false;

    public static int unReadCount = 0;

    //PromotionCustomNotification
    public static String PROMOTION_TITLE = "몰래카톡 - 카톡 몰래보기";
    public static String PROMOTION_CONTENT = "게임, 영화등을 보면서 앱전환없이 카톡 보기 및 답장 할수 있는 앱입니다. 이앱으로 카톡을 읽으면 1(읽음표시)가 사라지지 않고 모든앱과 동시에 사용할 수 있는 초강추 앱!!";
    public static String PROMOTION_IMG = "https://lh3.googleusercontent.com/u7WPBv1Ko9Sx1ee2GUKC92G5GY6iqnjNBPtipbjAiZymDVGaElDlS_TYIDl9tPkx5Vw=w300";
    public static String PROMOTION_PACKAGE = "com.cestlavie.minialimi";
    public static String EXIT_MESSAGE = "잠깐만요 유저님! 개발자에게 리뷰는 굉장한 힘이 됩니다. 저에게 힘을주세요!";

    //function
    public static final int LIMIT_COUNT = 20;

    //bitmap
    private Bitmap mScreenCaptureBitmap;

    /**
     * The expected shape is an object whose "rates" member maps each currency key to a number in
     * string form. setRates sets it and getRates reads it.
     */
    private JSONObject rates;


    private SharedPreferences sharedPref;

    /**
     * Builds a paged URL by inserting page*40 between REQ_01 and REQ_02. Page 0 yields
     * REQ_01+"0"+REQ_02, and page 3 yields REQ_01+"120"+REQ_02.
     */
    public static String getRequestUrl(int page){
        return REQ_01+page*40+REQ_02;
    }
    /**
     * Reads rates.rates[currency] and parses it as a float. Any failure prints the stack trace and
     * returns 1100. Failures include rates never being set, a missing key or a value that cannot
     * be parsed.
     */
    public float getRates(String currency){
        try {
            return Float.parseFloat(rates.getJSONObject("rates").getString(currency));
        } catch (Exception e) {
            e.printStackTrace();
            return 1100;
        }
    }


    /**
     * Converts dp to pixels with the current display density, truncating toward zero. At density
     * 2.0, 35 dp gives 70 px.
     */
    public int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setRates(JSONObject rates) {
        this.rates = rates;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics starts first, so the setup steps that follow run with crash reporting
        // already active.
        if (FABRIC) {
            Fabric.with(this, new Crashlytics());
        }

        // Noto regular and bold fonts are loaded from the app's assets and registered as the
        // normal and bold faces.
        TypefaceProvider.registerDefaultIconSets();
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "fonts/noto.ttf"))
                .addBold(Typekit.createFromAsset(this, "fonts/notoBold.ttf"));

        FirebaseApp.initializeApp(this);
        // Notification channels exist only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager.createChannel(this);
        }

        // The database singleton is created once here, on the application context with schema
        // version 1, so it lives as long as the process. onTerminate closes it.
        DatabaseManager.initializeInstance(new DBManager(this.getApplicationContext(), DB_NAME, null, 1));
        LasseTools.getInstance().init(this, false);
    }
    @Override
    public void onTerminate() {
        // The null check skips closing when no database instance exists.
        if (DatabaseManager.getInstance() != null) {
            DatabaseManager.getInstance().closeDatabase();
        }
        super.onTerminate();
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // 로우 메모리 상황시 글라이드 메모리 트림
        Glide.get(this).clearMemory();
    }
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 트림 메모리 상황시 글라이드 메모리 트림
        Glide.get(this).trimMemory(level);
    }
    /**
     * Holds one screen-capture bitmap at a time. Setting a new one replaces the reference.
     */
    public Bitmap getmScreenCaptureBitmap() {
        return mScreenCaptureBitmap;
    }
    public void setmScreenCaptureBitmap(Bitmap mScreenCaptureBitmap) {
        this.mScreenCaptureBitmap = mScreenCaptureBitmap;
    }
    /**
     * Returns an empty string when no user is signed in, and otherwise the user's Firebase UID.
     */
    public static String getUid(){
        if(FirebaseAuth.getInstance().getCurrentUser() == null){
            return "";
        } else {
            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
    }
    /**
     * True only when a user is signed in and that user's email equals MANAGER exactly, case
     * included.
     */
    public static boolean isManager(){
        if(FirebaseAuth.getInstance().getCurrentUser() == null){
            return false;
        } else {
            if(FirebaseAuth.getInstance().getCurrentUser().getEmail().equals(MANAGER)){
                return true;
            } else {
                return false;
            }
        }
    }
    public void putGroupId(String key, int id) {
        mMapGroupId.put(key, id);
    }
    /**
     * For a missing key, get returns null. Unboxing that null into an int throws
     * NullPointerException, which the empty catch swallows, so the method returns -1.
     */
    public int getGroupId(String key) {
        int id = -1;
        try{
            id = mMapGroupId.get(key);
        } catch(Exception e){
        }
        return id;
    }
    /**
     * Null IDs are ignored. Single quotes are stripped from the key, so "o'neil" is stored as
     * "oneil". getSbn strips quotes the same way, so either form finds the entry.
     */
    public void putSbn(String userId, StatusBarNotification sbn) {
        if (userId == null) return;
        String newKey = userId.replaceAll("'", "");
        mMapSbn.put(newKey, sbn);
    }
    public StatusBarNotification getSbn(String userId) {
        if (userId == null) return null;
        String newKey = userId.replaceAll("'", "");
        return mMapSbn.get(newKey);
    }

    /**
     * Returns true only when a stored notification has a wearable action with remote inputs whose
     * PendingIntent is sent without CanceledException. On API levels up to KitKat it shows a
     * failure toast and returns false.
     */
    public boolean sendReply(String userId, String text) {
        boolean isSend = false;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // userId is looked up as is, so it must already be in the quote-stripped form
            // putSbn stored. If nothing is stored, the result is false with no toast.
            StatusBarNotification withSbn = mMapSbn.get(userId);
            if(withSbn != null) {
                // Reply actions are read through the WearableExtender, which exposes the actions
                // the notification declares for wearables.
                Notification.WearableExtender wExtender = new Notification.WearableExtender(withSbn.getNotification());
                Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                wExtender.setBackground(background);
                List<Notification.Action> actions = wExtender.getActions();
                if(actions.size() > 0){
                    for (Notification.Action act : wExtender.getActions()) {
                        if (act != null) {
                            Intent localIntent = new Intent();
                            Bundle localBundle = new Bundle();
                            RemoteInput[] remoteInputs = act.getRemoteInputs();
                            // 답장 입력을 받는 액션만 사용
                            if (remoteInputs != null && remoteInputs.length > 0) {
                                // Each remote input of the action gets the same text under its own
                                // result key. The bundle is then attached to a fresh intent as
                                // remote-input results.
                                for (RemoteInput remoteIn : remoteInputs) {
                                    localBundle.putCharSequence(remoteIn.getResultKey(), text);
                                }
                                RemoteInput.addResultsToIntent(act.getRemoteInputs(), localIntent, localBundle);
                                try {
                                    // Sending with this intent passes the reply text to the target
                                    // app's PendingIntent. The first success ends the loop. A
                                    // cancelled intent leaves isSend false, and the loop tries the
                                    // next action.
                                    act.actionIntent.send(this, 0, localIntent);
                                    isSend = true;
                                    break;
                                } catch (PendingIntent.CanceledException e) {
                                    isSend = false;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Reached only on API 19 and below, where this reply path is not attempted.
            CToast.makeTextAndShowCustom(this, getString(R.string.reply_fail), Toast.LENGTH_SHORT);
        }
        return isSend;
    }
}
