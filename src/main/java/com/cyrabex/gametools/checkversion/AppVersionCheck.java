/*
 * Compares the installed app's version name with a version published as JSON at a fixed URL, and
 * reports the outcome. The constructor starts a background task only when Wi-Fi or mobile data is
 * connected. Otherwise it shows a toast and never calls the callback. The task reads the package
 * version, downloads the JSON, URL-decodes its "version" and "desc" fields and compares them.
 * onPostExecute then runs on the UI thread: it shows a failure toast for a null result, or passes
 * the result and both version strings to the callback.
 */
package com.cyrabex.gametools.checkversion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.CToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionCheck {

    /**
     * Used both from the background thread (package lookup) and on the UI thread (toasts,
     * callback), so it must stay valid until the task finishes.
     */
    private Context mContext;
    private onVersionCheckCallback mCallback;

    /**
     * Constructing the object is what triggers the check, and each new instance starts its own
     * task.
     */
    public AppVersionCheck(Context context, onVersionCheckCallback callback) {
        mContext = context;
        mCallback = callback;

        int type = ConnectionCheck.isConnectedType(mContext);
        if (type == ConnectionCheck.TYPE_MOBILE || type == ConnectionCheck.TYPE_WIFI) {
            new VersionCheckTask().execute();
        } else {
            CToast.makeTextAndShow(
                mContext, "인터넷 연결상태 문제로 버전확인에 실패하였습니다.");
        }
    }

    private class VersionCheckTask extends AsyncTask<Void, String, AppVersionConstant.CheckResult> {

        /**
         * These fields are filled in doInBackground and read in onPostExecute, which hands appVer
         * and serVer to the callback.
         */
        PackageInfo packageInfo;
        String appVer = "";
        String serVer = "";
        String desc = "";

        @Override
        protected AppVersionConstant.CheckResult doInBackground(Void... params) {
            try {
                packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getApplicationContext()
                        .getPackageName(), 0);
                appVer = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // An empty appVer later skips the comparison and returns null, which is shown as a
                // failed check.
                appVer = "";
            }

            InputStream is = null;
            // Lines are joined without separators, so the JSON's line breaks are dropped.
            String result = "";
            try {
                URL url = new URL("https://version-check.example/kakaotalk.json");
                URLConnection conn = url.openConnection();
                is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                is.close();

            } catch (IOException e) {
                // On a network failure, result stays empty or partial, so the JSON parse below
                // throws and the task returns null.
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
                // If either key is missing, getString throws JSONException, so both fields must be
                // present for any result other than null.
                serVer = URLDecoder.decode(json.getString("version"), "UTF-8");
                desc = URLDecoder.decode(json.getString("desc"), "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            if (!"".equals(appVer)) {
                // Identical strings short-circuit to EQUAL. Strings that differ but have equal
                // numeric parts, e.g. "1.0" against "1.0.0", pass through the loop unchanged and
                // reach the UPDATE return below.
                if (!serVer.equals(appVer)) {
                    try {
                        // Compare versions part by part as integers
                        String[] lA = appVer.split("\\.");
                        String[] lS = serVer.split("\\.");

                        // For example, "1.10.0" is higher than "1.9.0" and "1.2.2" lower than "1.2.3".
                        // The first differing part decides; a missing part counts as 0. A value that
                        // is not greater, or one that parseInt rejects, yields UPDATE.
                        for (int i = 0; i < Math.max(lA.length, lS.length); i++) {
                            int a = i < lA.length ? Integer.parseInt(lA[i]) : 0;
                            int s = i < lS.length ? Integer.parseInt(lS[i]) : 0;
                            if (a != s) {
                                // HIGH means the installed version is newer than the published
                                // one; UPDATE means it is older.
                                return a > s ? AppVersionConstant.CheckResult.HIGH : AppVersionConstant.CheckResult.UPDATE;
                            }
                        }
                    } catch (Exception e) {
                        return AppVersionConstant.CheckResult.UPDATE;
                    }

                    return AppVersionConstant.CheckResult.UPDATE;
                } else {
                    return AppVersionConstant.CheckResult.EQUAL;
                }
            }

            // Reached only when the installed version name could not be read.
            return null;
        }

        @Override
        protected void onPostExecute(AppVersionConstant.CheckResult result) {

            // null covers an unreadable package version, a failed download and an unparsable or
            // incomplete JSON reply.
            if (result == null) {
                CToast.makeTextAndShowCustom(
                        mContext,
                        mContext.getString(R.string.version_check_fail),
                        Toast.LENGTH_LONG);
            } else {
                // The callback is optional; with none, a successful check has no visible effect.
                if (mCallback != null) {
                    mCallback.onCheckComplete(result, appVer, serVer);
                }
            }
        }
    }

    /**
     * Called on the UI thread, because onPostExecute invokes it.
     */
    public interface onVersionCheckCallback {
        void onCheckComplete(AppVersionConstant.CheckResult result, String appVer, String serVer);
    }
}
