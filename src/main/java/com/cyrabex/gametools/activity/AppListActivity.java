/*
 * Shows a grid of every installed app that has a launch intent, sorted by label, and lets the user
 * mark apps by tapping them, saving the marked package names as a JSON array under "selectedApp"
 * in the default shared preferences. onCreate reads the saved array, or a built-in default list
 * when nothing is saved, attaches an empty adapter and starts DataTask. DataTask fills the package
 * map from that array, builds the item list off the main thread and marks items whose package is
 * in the map, then refreshes the grid and hides the loading indicator. Each tap flips one item's
 * mark, updates the map and rewrites the whole saved array from the current list. The item list
 * and the map are shared by the task, the adapter and the click handlers.
 */
package com.cyrabex.gametools.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.vo.AppListItem;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListActivity extends BaseActivity {

    /**
     * Backs the grid: DataTask rebuilds it in label order, and adapter positions index straight
     * into it.
     */
    private List<AppListItem> appItems = new ArrayList<AppListItem>();
    private ImageAdapter adapter;
    private PackageManager packageManager;
    private AVLoadingIndicatorView mProgressBar;
    /**
     * Selected package names; only true is ever stored, so a key being present means selected and
     * removal means unselected.
     */
    private HashMap<String, Boolean> hash = new HashMap<String, Boolean>();
    /**
     * Saved selection parsed in onCreate; it stays null if the stored string is not a valid JSON
     * array, and then DataTask marks nothing.
     */
    private JSONArray mArray = null;
    private SharedPreferences sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.applist_activity);

        ProcessApplication app = (ProcessApplication) getApplication();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            // Used only until a selection has been saved under "selectedApp".
            String defValue = "[\"kr.co.vcnc.android.couple\", \"com.kakao.talk\", \"com.wonderabbit.couplete\", \"jp.naver.line.android\", \"com.android.mms\", \"com.kakao.story\", \"org.telegram.messenger\", \"com.facebook.orca\", \"com.google.android.talk\", \"Uxpp.UC\", \"com.whatsapp\", \"com.nhn.android.band\", \"com.twitter.android\"]";
            String jsonString = sharedPref.getString("selectedApp", defValue);
            mArray = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        packageManager = getPackageManager();

        GridView gridview = (GridView) findViewById(R.id.gridview);
        adapter = new ImageAdapter();
        // The adapter starts with an empty list, so the grid shows nothing until DataTask's
        // onPostExecute notifies it.
        gridview.setAdapter(adapter);

        mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.indicator);


        // Start lengthy operation in a background thread
        new DataTask().execute(true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
     * worker thread.
     */
    public class DataTask extends AsyncTask<Boolean, Void, Void> {
        //작업 시작전에 호출

        @Override
        protected void onPreExecute() {
            // In onPreExecute you can show a progress bar to the user or show some dialog

            mProgressBar.show();
        }

        @Override
        protected Void doInBackground(Boolean... arg0) {
            //AsyncTask를 사용해서 일정 시간 내에 실행하려는 작업을 구현한다.
            //?값은 execute(값)에 values값을 여러개로 할 수 있기 때문에 Array형태로 들어옴.

            appItems.clear();

            if (mArray != null && mArray.length() > 0) {
                // Any entry that cannot be read as a string is skipped, and the remaining entries
                // are still added.
                for (int i = 0; i < mArray.length(); i++) {
                    try {

                        String name = mArray.getString(i);
                        hash.put(name, true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
            List<PackageInfo> launchableList = new ArrayList<PackageInfo>();

            // Keeps only packages that the package manager can give a launch intent for; packages
            // without one never appear in the grid.
            for (PackageInfo packInfo : packInfos) {
                Intent i = getPackageManager().getLaunchIntentForPackage(packInfo.applicationInfo.packageName);
                if(i != null){
                    launchableList.add(packInfo);
                }
            }

            // Sorting happens before the items are built, so list positions follow label order.
            Collections.sort(launchableList, new NameAscCompare());

            for (PackageInfo packInfo : launchableList) {

                AppListItem mAppList = new AppListItem();
                mAppList.setAppName(packInfo.applicationInfo.loadLabel(packageManager).toString());
                String appPackage = packInfo.applicationInfo.packageName;
                mAppList.setAppPackage(appPackage);;
                try {
                    // If the package cannot be found at this point, the exception is caught and
                    // the item keeps no icon.
                    mAppList.setAppIcon(packageManager.getApplicationIcon(packInfo.applicationInfo.packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Example: with map {a: true}, package a is checked and package b is unchecked;
                // each pass of the inner loop sets the same value, and an empty map leaves every
                // item unchecked.
                if (hash != null && !hash.isEmpty()) {
                    for (int i = 0; i < hash.size(); i++) {
                        if (hash.containsKey(appPackage))
                        {
                            mAppList.setCheck(hash.get(appPackage));
                        }
                        else
                        {
                            mAppList.setCheck(false);
                        }
                    }
                } else {
                    mAppList.setCheck(false);
                }

                appItems.add(mAppList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the main thread, so the grid can safely re-read the list that was filled in
            // the background.
            adapter.notifyDataSetChanged();
            mProgressBar.hide();

        }

    }



    /**
     * Orders packages by their visible label rather than by package name, using a Korean-locale
     * collator.
     */
    private class NameAscCompare implements Comparator<PackageInfo> {
        Collator coll = Collator.getInstance(Locale.KOREAN);

        public int compare(PackageInfo arg0, PackageInfo arg1) {
            // PRIMARY strength ignores case and accent differences, so "Apple" and "apple" compare
            // equal and keep their original relative order, because Collections.sort is stable.
            coll.setStrength(Collator.PRIMARY);

            // Labels are loaded again on every comparison, not cached.
            String AppName1 = arg0.applicationInfo.loadLabel(packageManager).toString();
            String AppName2 = arg1.applicationInfo.loadLabel(packageManager).toString();

            return coll.compare(AppName1, AppName2);
        }
    }
    /**
     * Holds the subviews found when a cell is first inflated, stored as the view's tag so that
     * reused cells skip findViewById.
     */
    private class CustomViewHolder {
        public final TextView tv;
        public final ImageView iv;
        public final LinearLayout check;
        public CustomViewHolder(TextView tv, ImageView iv, LinearLayout check) {
            super();
            this.tv = tv;
            this.iv = iv;
            this.check = check;
        }

    }

    public class ImageAdapter extends BaseAdapter {

        ImageAdapter() {

        }

        public int getCount() {
            return appItems.size();
        }

        public AppListItem getItem(int position) {
            return appItems.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        // create or reuse the item view for each app in the list
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View view = convertView;

            // A new cell is inflated, bound, given a click listener and tagged with a holder; a
            // reused cell goes through the else branch and is rebound from its holder.
            if (view == null) {
                view = LayoutInflater.from(AppListActivity.this).inflate(
                        R.layout.applist_item, null);

                // 캐쉬를 위한 holder
                TextView tv = (TextView) view.findViewById(R.id.tv_grid);
                ImageView iv = (ImageView) view.findViewById(R.id.iv_grid);
                // Declared final so the click listener can change its visibility.
                final LinearLayout check = (LinearLayout) view.findViewById(R.id.check);
                final String appName;
                appName = appItems.get(position).getAppName();
                if (appItems.get(position).isCheck())
                {
                    check.setVisibility(View.VISIBLE);
                }
                else
                {
                    check.setVisibility(View.GONE);
                }
                tv.setText(appName);
                iv.setImageDrawable(appItems.get(position).getAppIcon());

                // The listener captures this binding's position; the else branch installs a new
                // listener whenever the view is reused, so a tap acts on the item currently shown.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Set on every tap, before the mark changes, whether the tap selects or
                        // deselects.
                        editor.putBoolean("isStoredPackageNameChanged", true);
                        editor.commit();

                        // An unchecked item becomes checked; otherwise the else branch unchecks
                        // it.
                        if (appItems.get(position).isCheck() == false)
                        {
                            check.setVisibility(View.VISIBLE);
                            appItems.get(position).setCheck(true);
                            hash.put(appItems.get(position).getAppPackage(), true);

                            try {
                                // The saved array is rebuilt from the item list filtered by the
                                // map, so it follows display order and drops packages not in the
                                // grid. Example: saved [c, x], where x is not listed; tapping a,
                                // which is shown before c, saves [a, c].
                                JSONArray tempArray = new JSONArray("[]");

                                for(int i = 0; i < appItems.size(); i++) {
                                    String tempString = appItems.get(i).getAppPackage();
                                    if(hash.containsKey(tempString))
                                        tempArray.put(tempString);
                                }

                                SharedPreferences.Editor editor2 = sharedPref.edit();
                                editor2.putString("selectedApp", tempArray.toString());
                                // commit writes synchronously on the main thread before the
                                // handler returns.
                                editor2.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            check.setVisibility(View.GONE);
                            appItems.get(position).setCheck(false);
                            // Removing the key is what deselects, because membership alone is
                            // checked when the array is rebuilt.
                            hash.remove(appItems.get(position).getAppPackage());

                            try {
                                JSONArray tempArray = new JSONArray("[]");

                                for(int i = 0; i < appItems.size(); i++) {
                                    String tempString = appItems.get(i).getAppPackage();
                                    if(hash.containsKey(tempString))
                                        tempArray.put(tempString);
                                }

                                SharedPreferences.Editor editor2 = sharedPref.edit();
                                editor2.putString("selectedApp", tempArray.toString());
                                editor2.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

                view.setTag(new CustomViewHolder(tv, iv, check));
            } else {
                // The holder was attached by the first branch when this cell was inflated.
                final CustomViewHolder vh = (CustomViewHolder) view.getTag();
                final String appName;
                appName = appItems.get(position).getAppName();
                if (appItems.get(position).isCheck())
                {
                    vh.check.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.check.setVisibility(View.GONE);
                }
                vh.tv.setText(appName);
                vh.iv.setImageDrawable(appItems.get(position).getAppIcon());

                // Replaces the listener left from the cell's earlier position, so the tap targets
                // this position.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isStoredPackageNameChanged", true);
                        editor.commit();

                        if (appItems.get(position).isCheck() == false)
                        {
                            vh.check.setVisibility(View.VISIBLE);
                            appItems.get(position).setCheck(true);
                            hash.put(appItems.get(position).getAppPackage(), true);

                            try {
                                JSONArray tempArray = new JSONArray("[]");

                                for(int i = 0; i < appItems.size(); i++) {
                                    String tempString = appItems.get(i).getAppPackage();
                                    if(hash.containsKey(tempString))
                                        tempArray.put(tempString);
                                }

                                SharedPreferences.Editor editor2 = sharedPref.edit();
                                editor2.putString("selectedApp", tempArray.toString());
                                editor2.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            vh.check.setVisibility(View.GONE);
                            appItems.get(position).setCheck(false);
                            hash.remove(appItems.get(position).getAppPackage());

                            try {
                                JSONArray tempArray = new JSONArray("[]");

                                for(int i = 0; i < appItems.size(); i++) {
                                    String tempString = appItems.get(i).getAppPackage();
                                    if(hash.containsKey(tempString))
                                        tempArray.put(tempString);
                                }

                                SharedPreferences.Editor editor2 = sharedPref.edit();
                                editor2.putString("selectedApp", tempArray.toString());
                                editor2.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }

            return view;
        }
    }

}
