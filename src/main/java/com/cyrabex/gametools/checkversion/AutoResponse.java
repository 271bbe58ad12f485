/*
 * Sends a text to a fixed remote chat endpoint and returns the "response" field of its JSON reply.
 * The constructor runs the same connectivity check as the version check before starting the
 * background task. With no connection, it shows a toast and the callback is never called.
 * onPostExecute passes the result to the callback, which gets null when the request or parsing
 * fails.
 */
package com.cyrabex.gametools.checkversion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.cyrabex.gametools.utils.CToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoResponse {

    private Context mContext;
    private onComplete mCallback;
    private String mText;

    public AutoResponse(Context context, String text, onComplete callback) {
        mContext = context;
        mCallback = callback;
        // Read later by the background task to build the query string.
        mText = text;

        int type = ConnectionCheck.isConnectedType(mContext);
        if (type == ConnectionCheck.TYPE_MOBILE || type == ConnectionCheck.TYPE_WIFI) {
            new AutoResponseTask().execute();
        } else {
            CToast.makeTextAndShow(
                    mContext, "인터넷 연결상태 문제로 버전확인에 실패하였습니다.");
        }
    }

    private class AutoResponseTask extends AsyncTask<Void, String, String> {

        PackageInfo packageInfo;
        String response = "";

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            InputStream is = null;
            try {
                // Uri.encode percent-encodes the text, so spaces, ampersands and non-ASCII
                // characters cannot break the query string.
                String url = "https://sandbox.api.simsimi.com/request.p?key=YOUR_SIMSIMI_API_KEY&lc=ko&ft=1.0&text=" + Uri.encode(mText);
                is = new URL(url)
                        .openConnection().getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                is.close();

            } catch (IOException e) {
                // A failed request leaves result empty or partial, so the parse below fails and
                // the task returns null.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

            }

            try {
                JSONObject json = new JSONObject(result);
                response = json.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning null also skips any later use of the response field.
                return null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Failures reach the callback as null, so any callback must handle a null result.
            if (mCallback != null) {
                mCallback.onResponse(result);
            }
        }
    }

    public interface onComplete {
        void onResponse(String result);
    }
}
