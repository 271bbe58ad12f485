/*
 * Start screen that loads the app's settings, shows a full-screen front ad and then replaces
 * itself with MainActivity. onCreate calls the branch of getProperties that first looks for an
 * ADMOB_KEY_FRONT cached in the default SharedPreferences. If a key is cached, the ad is shown at
 * once. Otherwise talktalk.json is requested through the Retrofit GetProperties interface, its
 * keys are copied into ProcessApplication statics and cached, and then the ad is shown. The other
 * branch reads a JSON string from Firebase Remote Config into obj, and the getString, getInt and
 * getBoolean helpers read fields from it with default values. The ad listener's onError and
 * onDismissed, and a failed settings request, each finish this screen and start MainActivity.
 */
package com.cyrabex.gametools.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.interfaces.GetProperties;
import com.cyrabex.gametools.models.Properties;
import com.cyrabex.gametools.utils.CToast;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.front.OnFrontAdListener;
import gun0912.tedadhelper.front.TedAdFront;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 시작 화면이며 정보 취득 및 각종 새팅을 한다. 또한 전면광고를 노출한다.
 */
public class StartActivity extends BaseActivity{

    private static final String TAG = "GoogleActivity";

    /**
     * Read from the "isLogout" intent extra in onCreate, and false when the extra is absent.
     */
    private boolean isLogout = false;

    /**
     * Assigned only inside the Remote Config branch of getProperties, just before the fetch that
     * uses it.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Interstitial handed back by TedAdFront through onFacebookAdCreated, kept so that onDestroy
     * can release it.
     */
    private InterstitialAd facebookFrontAD;
    /**
     * Parsed "talktalk" Remote Config value that the getString, getInt and getBoolean helpers read
     * from, so it must be assigned before any of them runs.
     */
    private JSONObject obj;

    /**
     * Default SharedPreferences, set in onCreate before getProperties reads the cached
     * ADMOB_KEY_FRONT from it.
     */
    private SharedPreferences sharedPref;

    /**
     * The layout and sharedPref are set up before getProperties(false), which reads sharedPref,
     * and from then on the ad callbacks decide when this screen closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        isLogout = this.getIntent().getBooleanExtra("isLogout",false);
        getProperties(false);
    }

    /***
     * 설정 정보 가져오기
     */
    private void getProperties(boolean isOpen){
        // When isOpen is true, settings come from Firebase Remote Config; when it is false, the
        // cached front-ad key is used, or the Retrofit settings file is requested if no key is
        // cached.
        if( isOpen ) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Developer mode is switched off here, so the check below reads false and the
            // 3600-second (one hour) cache applies: a fetch within that hour is served from cached
            // values without a network call.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);

            long cacheExpiration = 3600;
            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                // 개발자 모드 활성에서는 항상 네트워크에서 값을 읽어 드립니다.
                cacheExpiration = 0;
            }

            // Passing the activity scopes the listener to it, so the Tasks API removes the
            // listener when the activity stops, and the callback runs on the main thread.
            mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activateFetched();

                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                        }

                        try {
                            // The whole configuration is one JSON string under "talktalk". A parse
                            // failure throws JSONException, which skips every assignment below and
                            // goes straight to the ad with whatever keys ProcessApplication
                            // already holds.
                            obj = new JSONObject(mFirebaseRemoteConfig.getString("talktalk"));
                            // AD_TYPE 1 sets each first/second pair to 1 then 2 and sets
                            // ProcessApplication.isFacebookInstalled; AD_TYPE 2 swaps each pair to
                            // 2 then 1. Any other value, including a missing key that getInt turns
                            // into 0, leaves the TedAdHelper values as they were.
                            if (getInt("AD_TYPE") == 1) {
                                ProcessApplication.isFacebookInstalled = true;
                                TedAdHelper.AD_BANNER_FIRST = 1;
                                TedAdHelper.AD_BANNER_SECOND = 2;
                                TedAdHelper.AD_FRONT_FIRST = 1;
                                TedAdHelper.AD_FRONT_SECOND = 2;
                                TedAdHelper.AD_NATIVE_FIRST = 1;
                                TedAdHelper.AD_NATIVE_SECOND = 2;
                            } else if (getInt("AD_TYPE") == 2) {
                                TedAdHelper.AD_BANNER_FIRST = 2;
                                TedAdHelper.AD_BANNER_SECOND = 1;
                                TedAdHelper.AD_FRONT_FIRST = 2;
                                TedAdHelper.AD_FRONT_SECOND = 1;
                                TedAdHelper.AD_NATIVE_FIRST = 2;
                                TedAdHelper.AD_NATIVE_SECOND = 1;
                            }

                            // 리모트 설정에서 읽어온 내용을 글로벌 변수에 저장
                            ProcessApplication.APP_NAME = getString("APP_NAME");
                            ProcessApplication.TARGET_PACKAGE = getString("TARGET_PACKAGE");
                            ProcessApplication.FILTER_APP_NAME = getString("FILTER_APP_NAME");
                            ProcessApplication.VERSION_INFO = getString("VERSION_INFO");
                            ProcessApplication.MANAGER = getString("MANAGER");
                            ProcessApplication.PUSH_SERVER_KEY = getString("PUSH_SERVER_KEY");
                            ProcessApplication.FACEBOOK_KEY_BANNER = getString("FACEBOOK_KEY_BANNER");
                            ProcessApplication.FACEBOOK_KEY_FRONT = getString("FACEBOOK_KEY_FRONT");
                            ProcessApplication.FACEBOOK_KEY_BACKPRESS = getString("FACEBOOK_KEY_BACKPRESS");
                            ProcessApplication.FACEBOOK_KEY_NATIVE = getString("FACEBOOK_KEY_NATIVE");
                            ProcessApplication.ADMOB_KEY_BANNER = getString("ADMOB_KEY_BANNER");
                            ProcessApplication.ADMOB_KEY_FRONT = getString("ADMOB_KEY_FRONT");
                            ProcessApplication.ADMOB_KEY_BACKPRESS = getString("ADMOB_KEY_BACKPRESS");
                            ProcessApplication.ADMOB_KEY_NATIVE = getString("ADMOB_KEY_NATIVE");
                            ProcessApplication.PROMOTION_TITLE = getString("PROMOTION_TITLE");
                            ProcessApplication.PROMOTION_CONTENT = getString("PROMOTION_CONTENT");
                            ProcessApplication.PROMOTION_PACKAGE = getString("PROMOTION_PACKAGE");
                            ProcessApplication.PROMOTION_IMG = getString("PROMOTION_IMG");
                            // Only TARGET_PACKAGE and ADMOB_KEY_FRONT are persisted, and commit
                            // writes them synchronously. A stored ADMOB_KEY_FRONT is what lets a
                            // later getProperties(false) show the ad without any request.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this.getApplicationContext()).edit();
                            editor.putString("TARGET_PACKAGE", ProcessApplication.TARGET_PACKAGE);
                            editor.putString("ADMOB_KEY_FRONT", ProcessApplication.ADMOB_KEY_FRONT);
                            editor.commit();
                            // getInt returns 0 for a missing or non-numeric key, so
                            // START_TAB_INDEX, LIST_REQUEST_COUNT and AD_INTERVAL fall back to 0.
                            ProcessApplication.START_TAB_INDEX = getInt("START_TAB_INDEX");
                            ProcessApplication.LIST_REQUEST_COUNT = getInt("LIST_REQUEST_COUNT");
                            ProcessApplication.AD_INTERVAL = getInt("AD_INTERVAL");
                            ProcessApplication.APP_TITLE = getString("APP_TITLE");
                            ProcessApplication.EXIT_MESSAGE = getString("EXIT_MESSAGE");
                            ProcessApplication.REQ_01 = getString("REQ_01");
                            ProcessApplication.REQ_02 = getString("REQ_02");
                            ProcessApplication.REQ_0 = getString("REQ_0");
                            ProcessApplication.REQ_1 = getString("REQ_1");
                            ProcessApplication.REQ_2 = getString("REQ_2");
                            ProcessApplication.REQ_3 = getString("REQ_3");
                            ProcessApplication.REQ_4 = getString("REQ_4");
                            ProcessApplication.REQ_5 = getString("REQ_5");
                            ProcessApplication.REQ_6 = getString("REQ_6");
                            // getBoolean gives false when LANDSCAPE is absent.
                            ProcessApplication.isLandScape = getBoolean("LANDSCAPE");
                            // 게시판 정보 읽어오기
                            ProcessApplication.BBS_PROPERTIES = obj.getString("BBS_PROPERTIES");
                            // Unlike the helpers, BBS_PROPERTIES and BBS_LIST are read with
                            // obj.getString directly. A missing key therefore throws JSONException
                            // and leaves BBS_PROPERTIES_1 to 10 unassigned.
                            ProcessApplication.BBS_LIST = obj.getString("BBS_LIST");
                            ProcessApplication.BBS_PROPERTIES_1 = getString("BBS_PROPERTIES_1");
                            ProcessApplication.BBS_PROPERTIES_2 = getString("BBS_PROPERTIES_2");
                            ProcessApplication.BBS_PROPERTIES_3 = getString("BBS_PROPERTIES_3");
                            ProcessApplication.BBS_PROPERTIES_4 = getString("BBS_PROPERTIES_4");
                            ProcessApplication.BBS_PROPERTIES_5 = getString("BBS_PROPERTIES_5");
                            ProcessApplication.BBS_PROPERTIES_6 = getString("BBS_PROPERTIES_6");
                            ProcessApplication.BBS_PROPERTIES_7 = getString("BBS_PROPERTIES_7");
                            ProcessApplication.BBS_PROPERTIES_8 = getString("BBS_PROPERTIES_8");
                            ProcessApplication.BBS_PROPERTIES_9 = getString("BBS_PROPERTIES_9");
                            ProcessApplication.BBS_PROPERTIES_10 = getString("BBS_PROPERTIES_10");
                        } catch (JSONException e) {
                            // The parse error message goes to CToast.debugShow, and control then
                            // falls through to the ad below.
                            CToast.debugShow(StartActivity.this, e.getMessage());
                            e.printStackTrace();
                        }

                        // 설정 파일 읽어온 이후에 전면 광고를 보여줌
                        TedAdFront.showFrontAD(StartActivity.this, ProcessApplication.FACEBOOK_KEY_FRONT, ProcessApplication.ADMOB_KEY_FRONT, new Integer[]{2,TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {
                            // Loading alone does nothing here; moving on waits for onDismissed or
                            // onError.
                            @Override
                            public void onLoaded(int adType) {

                            }

                            // Storing the interstitial lets onDestroy destroy it after this screen
                            // finishes.
                            @Override
                            public void onFacebookAdCreated(InterstitialAd interstitialAd) {
                                facebookFrontAD = interstitialAd;
                            }

                            @Override
                            public void onAdClicked(int adType) {

                            }

                            // Both onError and onDismissed call finish and then startActivity;
                            // finish only schedules the close, so the activity can still launch
                            // MainActivity.
                            @Override
                            public void onError(String error) {
                                // 광고 오류 시 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onDismissed(int adType) {
                                // 전면광고가 닫히면 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }
                        });
                    }
                }
            });
        }else{
            // The empty default means no key has been cached yet, and that sends the flow to the
            // network request below.
            final String ADMOB_KEY_FRONT = sharedPref.getString("ADMOB_KEY_FRONT", "");

            if( !"".equals( ADMOB_KEY_FRONT ) ) {
                // getProperties(false) runs from onCreate on the main thread, so runOnUiThread
                // executes this block immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // FACEBOOK_KEY_FRONT is taken from the ProcessApplication static as it
                        // stands, because only the AdMob front key and TARGET_PACKAGE are cached
                        // in preferences.
                        TedAdFront.showFrontAD(StartActivity.this, ProcessApplication.FACEBOOK_KEY_FRONT, ADMOB_KEY_FRONT, new Integer[]{2,TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {
                            @Override
                            public void onLoaded(int adType) {

                            }

                            @Override
                            public void onFacebookAdCreated(InterstitialAd interstitialAd) {
                                facebookFrontAD = interstitialAd;
                            }

                            @Override
                            public void onAdClicked(int adType) {

                            }

                            @Override
                            public void onError(String error) {
                                // 광고 오류 시 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onDismissed(int adType) {
                                // 전면광고가 닫히면 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }
                        });
                    }
                });
            }else{
                // Requests talktalk.json through the Retrofit instance declared on GetProperties;
                // on Android, Retrofit delivers both callbacks on the main thread.
                GetProperties.retrofit.create(GetProperties.class).getProperties("talktalk.json").enqueue(new Callback<Properties>() {
                    @Override
                    public void onResponse(Call<Properties> call, Response<Properties> response) {
                        Properties property = response.body();
                        // An error status has no body: go on as when the request fails
                        if (property == null) {
                            // HttpException wraps the response so that onFailure receives a
                            // Throwable; onFailure ignores it and moves on to MainActivity.
                            onFailure(call, new HttpException(response));
                            return;
                        }

                        // 설정 정보 저장
                        ProcessApplication.FACEBOOK_KEY_FRONT = property.getFACEBOOK_KEY_FRONT();
                        // Only the front-ad keys and TARGET_PACKAGE come from this file, so the
                        // other ProcessApplication settings keep their current values.
                        ProcessApplication.ADMOB_KEY_FRONT = property.getADMOB_KEY_FRONT();

                        ProcessApplication.TARGET_PACKAGE = property.getTARGET_PACKAGE();
                        // Caching ADMOB_KEY_FRONT sends the next launch through the runOnUiThread
                        // branch; if the file's key is empty, the next launch requests the file
                        // again.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this.getApplicationContext()).edit();
                        editor.putString("TARGET_PACKAGE", ProcessApplication.TARGET_PACKAGE);
                        editor.putString("ADMOB_KEY_FRONT", ProcessApplication.ADMOB_KEY_FRONT);
                        editor.commit();

                        // 전면광고 생성
                        TedAdFront.showFrontAD(StartActivity.this, ProcessApplication.FACEBOOK_KEY_FRONT, ProcessApplication.ADMOB_KEY_FRONT, new Integer[]{2,TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {
                            @Override
                            public void onLoaded(int adType) {

                            }

                            @Override
                            public void onFacebookAdCreated(InterstitialAd interstitialAd) {
                                facebookFrontAD = interstitialAd;
                            }

                            @Override
                            public void onAdClicked(int adType) {

                            }

                            @Override
                            public void onError(String error) {
                                // 광고 오류 시 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onDismissed(int adType) {
                                // 전면광고가 닫히면 메인으로 이동
                                finish();
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<Properties> call, Throwable t) {
                        // 설정을 읽지 못해도 메인으로 이동
                        finish();
                        startActivity(new Intent(StartActivity.this, MainActivity.class));
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the stored Facebook interstitial, if one was created, before the base class tears
     * down the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.facebookFrontAD != null) {
            this.facebookFrontAD.destroy();
        }
        super.onDestroy();
    }

    /**
     * Each listener above leaves this screen through finish, so overridePendingTransition(0, 0)
     * removes the closing animation and MainActivity appears without a transition.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns the string under key in obj, or an empty string when the key is missing or
     * unreadable. Only JSONException is caught, so obj must already be assigned.
     */
    private String getString(String key){
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns obj's int under key, or 0 when the key is missing or cannot be read as a number;
     * AD_TYPE relies on that 0 to leave the ad order unchanged.
     */
    private int getInt(String key){
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns obj's boolean under key, or false when the key is missing or cannot be read as a
     * boolean.
     */
    private boolean getBoolean(String key){
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }
}
