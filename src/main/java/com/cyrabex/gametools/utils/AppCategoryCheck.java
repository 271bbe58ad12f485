/*
 * Looks up an installed app's store category by fetching its Google Play details page with Jsoup
 * on a background AsyncTask. The constructor starts the task at once, and the category string
 * reaches the callback on the main thread.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppCategoryCheck {

    private Context mContext;

    public interface onVersionCheckCallback{
        void onCheckComplete(String category);
    }

    private onVersionCheckCallback mCallback ;

    public AppCategoryCheck(Context context, String pkgName, onVersionCheckCallback callback){
        this.mContext = context;
        this.mCallback = callback;


        new CategoryCheckTask().execute(pkgName);
    }


    private class CategoryCheckTask extends AsyncTask<String, String, String> {

        PackageInfo pi ;
        @Override
        protected String doInBackground(String... params) {

            String result = "";

            try {

                String url = "https://play.google.com/store/apps/details?id="+params[0];

                Document doc = Jsoup.connect(url).get();

                result = "";
                Elements mElementsHead = doc.select(".category");

                // When several elements carry the category class, the last one wins; when none do,
                // or the fetch fails with an IOException, the result stays "".
                for(Element e : mElementsHead){
                    result = e.text().trim();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {


            // Always called, even with an empty string, so callers must treat "" as an unknown
            // category.
            mCallback.onCheckComplete(s);
        }
    }


}
