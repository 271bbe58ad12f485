/*
 * Shows messages through two cached static toasts: a plain one reused across calls and a
 * custom-layout one rebuilt on each call. Plain calls decide reuse by comparing the caller's class
 * name with contextPath, which every show method updates. The custom toast is tinted from a stored
 * preference and can be dismissed with hide.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrabex.gametools.R;

public class CToast { 
	private static Toast mToast;
	private static Toast mCToast;
	/**
	 * Class name of the last context passed to any show method; empty until the first call, so the
	 * first plain call always builds a new toast.
	 */
	private static String contextPath="";
	
	public static void debugShow(Context arActivity, String message) {
	}	
    
    public static void makeTextAndShow(Context context, String msg, int duration) {
    	// Reuse is keyed on the class, not the instance, so two instances of one activity share
    	// the cached toast.
    	String typeName = context.getClass().getName(); 				
    	if (mToast != null && contextPath.equals(typeName)) {          // Reuse the toast while the context stays the same
    		mToast.setText(msg);
    	} else {    		
    		mToast = Toast.makeText(context, msg, duration);    		
    	}
    	contextPath = typeName;
    	mToast.show();
    }
    
    public static void makeTextAndShow(Context context, String text) {
        makeTextAndShow(context, text, Toast.LENGTH_SHORT);
    }
 
    public static void makeTextAndShow(Context context, int resId, int duration) {
    	String typeName = context.getClass().getName(); 				
    	if (mToast != null && contextPath.equals(typeName)) {
    		mToast.setText(resId); // Reuse the toast while the context stays the same
    	} else {
    		mToast = Toast.makeText(context, resId, duration);
    	}
    	contextPath = typeName;
    	mToast.show();
    }
    
    public static void makeTextAndShow(Context context, int resId) {
        makeTextAndShow(context, resId, Toast.LENGTH_SHORT);
    }
    
    @SuppressWarnings("deprecation")
	public static void makeTextAndShowCustom(Context context, String message, int duration) {
    	Toast toast;
    	// Cancels the previous custom toast only while its view is still visible, so the new
    	// message replaces it on screen.
    	if (mCToast != null){
    		if(mCToast.getView().getVisibility() == View.VISIBLE){
    			mCToast.cancel();
    		}
    	}    	
		String typeName = context.getClass().getName();

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View view = inflater.inflate(R.layout.ctoast, null);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.ctoast_layout);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Background comes from the "color" int in default shared preferences, with a fixed
        // default when unset.
        int hexColor = sharedPref.getInt("color", Color.parseColor("#656D78"));   
        layout.setBackgroundColor(hexColor);
    	TextView tv = (TextView)view.findViewById(R.id.tv_toast);
    	tv.setText(message);

    	toast = new Toast(context);
    	toast.setView(view);
    	// Centered, then moved 400 pixels below the middle by the y offset.
    	toast.setGravity(Gravity.CENTER, 0, 400);
    	toast.setDuration(duration);
    	mCToast = toast;

    	contextPath = typeName;
    	toast.show();    	
    }
    
    /**
     * Cancels only the custom toast; the plain mToast is left as is.
     */
    public static void hide() {
    	if(mCToast != null){
    		mCToast.cancel();
    	}
    }
}
