/*
 * Fetches a remote JSON configuration and copies its values into static fields of
 * ProcessApplication and TedAdHelper. The constructor starts the background task only on a mobile
 * or Wi-Fi connection; otherwise it shows a toast and never calls the callback. Parsing happens in
 * doInBackground, so the static fields are written before onPostExecute notifies the callback.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.checkversion.ConnectionCheck;

import gun0912.tedadhelper.TedAdHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoResponse {

    private Context mContext;

    public interface onComplete{
        void onResponse(String response);
    }

    private onComplete mCallback;


    public AutoResponse(Context mContext, onComplete callback) {
        this.mContext = mContext;
        mCallback = callback;
        int netType = GameUtil.isConnectedType(mContext);

        if (netType == ConnectionCheck.TYPE_MOBILE || netType == ConnectionCheck.TYPE_WIFI) {
            new AutoResponseTask().execute();
        } else {
            CToast.makeTextAndShow(mContext, "인터넷 연결상태 문제로 버전확인에 실패하였습니다.");
        }
    }


    private class AutoResponseTask extends AsyncTask<Void, String, String> {

        /**
         * Lines are appended without separators, which is harmless for JSON; a failed request
         * leaves it empty.
         */
        String response = "";

        @Override
        protected String doInBackground(Void... params) {

            InputStream is = null;

            try {

                try {
                    URL url = new URL("https://config.example/snjs.json");
                    URLConnection conn = url.openConnection();
                    is = conn.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    String str;
                    while ((str = br.readLine()) != null) {
                        response += str;
                    }

                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } finally {
                // Runs whether or not the read succeeded, so the stream is released even after an
                // IOException.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

            }

            try {
                // An empty or malformed response throws here, and the catch below leaves every
                // static field unchanged.
                JSONObject config = new JSONObject(response);

                // AD_TYPE 1 makes network 1 first and 2 second for banner, full-screen and native
                // ads, and also sets isFacebookInstalled; AD_TYPE 2 swaps the order. Any other
                // value leaves the ordering as it was, and a missing key throws before any
                // assignment.
                if (config.getInt("AD_TYPE") == 1) {
                    ProcessApplication.isFacebookInstalled  = true;
                    TedAdHelper.AD_BANNER_FIRST = 1;
                    TedAdHelper.AD_BANNER_SECOND = 2;
                    TedAdHelper.AD_FRONT_FIRST = 1;
                    TedAdHelper.AD_FRONT_SECOND = 2;
                    TedAdHelper.AD_NATIVE_FIRST = 1;
                    TedAdHelper.AD_NATIVE_SECOND = 2;
                } else if (config.getInt("AD_TYPE") == 2) {
                    TedAdHelper.AD_BANNER_FIRST = 2;
                    TedAdHelper.AD_BANNER_SECOND = 1;
                    TedAdHelper.AD_FRONT_FIRST = 2;
                    TedAdHelper.AD_FRONT_SECOND = 1;
                    TedAdHelper.AD_NATIVE_FIRST = 2;
                    TedAdHelper.AD_NATIVE_SECOND = 1;
                }

                // These assignments run in order, and a missing or mistyped key throws
                // JSONException. For example, if REQ_3 is missing, every field before it is
                // updated while REQ_3 through REQ_6 keep their old values.
                ProcessApplication.APP_NAME = config.getString("APP_NAME");
                ProcessApplication.TARGET_PACKAGE = config.getString("TARGET_PACKAGE");
                ProcessApplication.FILTER_APP_NAME = config.getString("FILTER_APP_NAME");
                ProcessApplication.PUSH_SERVER_KEY = config.getString("PUSH_SERVER_KEY");
                ProcessApplication.FACEBOOK_KEY_BANNER = config.getString("FACEBOOK_KEY_BANNER");
                ProcessApplication.FACEBOOK_KEY_FRONT = config.getString("FACEBOOK_KEY_FRONT");
                ProcessApplication.FACEBOOK_KEY_BACKPRESS  = config.getString("FACEBOOK_KEY_BACKPRESS");
                ProcessApplication.FACEBOOK_KEY_NATIVE = config.getString("FACEBOOK_KEY_NATIVE");
                ProcessApplication.ADMOB_KEY_BANNER = config.getString("ADMOB_KEY_BANNER");
                ProcessApplication.ADMOB_KEY_FRONT = config.getString("ADMOB_KEY_FRONT");
                ProcessApplication.ADMOB_KEY_BACKPRESS = config.getString("ADMOB_KEY_BACKPRESS");
                ProcessApplication.ADMOB_KEY_NATIVE = config.getString("ADMOB_KEY_NATIVE");
                ProcessApplication.START_TAB_INDEX = config.getInt("START_TAB_INDEX");
                ProcessApplication.LIST_REQUEST_COUNT = config.getInt("LIST_REQUEST_COUNT");
                ProcessApplication.AD_INTERVAL = config.getInt("AD_INTERVAL");
                // Both arrays are stored as their JSON text, so readers must parse them again.
                ProcessApplication.BBS_PROPERTIES = config.getJSONArray("BBS_PROPERTIES").toString();
                ProcessApplication.BBS_LIST = config.getJSONArray("BBS_LIST").toString();
                ProcessApplication.APP_TITLE = config.getString("APP_TITLE");
                ProcessApplication.REQ_01 = config.getString("REQ_01");
                ProcessApplication.REQ_02 = config.getString("REQ_02");
                ProcessApplication.REQ_0 = config.getString("REQ_0");
                ProcessApplication.REQ_1 = config.getString("REQ_1");
                ProcessApplication.REQ_2 = config.getString("REQ_2");
                ProcessApplication.REQ_3 = config.getString("REQ_3");
                ProcessApplication.REQ_4 = config.getString("REQ_4");
                ProcessApplication.REQ_5 = config.getString("REQ_5");
                ProcessApplication.REQ_6 = config.getString("REQ_6");
            } catch (JSONException je) {

            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // The callback receives an empty string rather than the response text; the parsed
            // values are only available through the static fields set above.
            if (mCallback != null) {
                mCallback.onResponse("");
            }
        }
    }


}
