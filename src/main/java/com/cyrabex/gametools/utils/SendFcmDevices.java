/*
 * Builds a JSON push message and POSTs it to the push service with the app's server key, off the
 * main thread through AsyncTask. doInBackground checks the token and hands off to the static send,
 * which SendFcmTopic also calls with a topic address in place of a token. send returns true only
 * on HTTP 200, and logs and returns false on any other code or on an I/O or JSON failure.
 */
package com.cyrabex.gametools.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.cyrabex.gametools.ProcessApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a push to one device through the push service's HTTP send API.
 * execute(title, message, device token, gubun). The data keys are the ones
 * MyFirebaseMessagingService reads; userid is the sender, so the sender's own devices drop it, and
 * the gubun becomes the notification id.
 */
public class SendFcmDevices extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "SendFcm";
    static final String SEND_URL = "https://fcm.googleapis.com/fcm/send";

    // read on the caller's thread
    private final String mUid = ProcessApplication.getUid();
    private final String mServerKey = ProcessApplication.PUSH_SERVER_KEY;

    @Override
    protected Boolean doInBackground(String... params) {
        // No token (the author's profile has none, or it has not loaded yet): nobody to send to.
        if (params[2] == null || "".equals(params[2])) {
            return false;
        }
        // send takes the token before title and message, so its argument order differs from
        // execute's title, message, token, gubun.
        return send(mServerKey, params[2], params[0], params[1], mUid, params[3]);
    }

    /** POSTs {"to": to, "data": {...}} and tells whether the service accepted it. */
    static boolean send(String serverKey, String to, String title, String message, String uid, String gubun) {
        HttpURLConnection conn = null;
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);
            data.put("userid", uid);
            data.put("noti_id", gubun);
            JSONObject body = new JSONObject();
            body.put("to", to);
            body.put("priority", "high");
            body.put("data", data);

            // Opened only after the JSON is built, so a JSONException leaves conn null and the
            // finally skips disconnect.
            conn = (HttpURLConnection) new URL(SEND_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Ten seconds each for connecting and for waiting on the response; a timeout surfaces
            // as an IOException and yields false.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "key=" + serverKey);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closed before getResponseCode, which completes the request and blocks for the
                // status.
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "push refused: " + code);
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "push failed", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
