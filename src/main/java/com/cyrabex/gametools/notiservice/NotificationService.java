/*
 * Watches system notifications, keeps only those from packages in a stored JSON list, drops
 * repeats, and records each accepted one in the database before broadcasting it to the UI over the
 * main-thread bus. onCreate loads preferences and the package list and registers a screen on/off
 * receiver. onNotificationPosted filters and dedups against mPrevSbn, then
 * showDefaultNotificationMessage builds NotificationData, GroupListVO, GroupListVO2 and a
 * NotificationEvent from one notification. onNotificationRemoved clears the unread count and posts
 * a read event. The "floating" preference decides whether the overlay services are started or
 * stopped here.
 */
package com.cyrabex.gametools.notiservice;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.models.GroupListVO2;
import com.cyrabex.gametools.services.NotificationUIInternet;
import com.cyrabex.gametools.services.NotificationUIInternetLand;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.FileUtil;
import com.cyrabex.gametools.utils.GameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationService extends NotificationListenerService {

    private PackageManager packageManager = null;
    private ProcessApplication mApp;
    private SharedPreferences sharedPref;
    /**
     * Package names to watch; null until initStoredPackage parses successfully, and reparsed
     * whenever the "isStoredPackageNameChanged" preference is true.
     */
    private JSONArray mArray = null;
    /**
     * Last notification that passed the filters; the next one is compared against its text to drop
     * repeats.
     */
    private StatusBarNotification mPrevSbn;
    /**
     * This service's own application icon, loaded in onCreate and left null if the lookup fails; a
     * local of the same name in showDefaultNotificationMessage shadows it.
     */
    Drawable appIcon;

    private String mGroupName;
    private DiscreteSeekBar sBar;

    @Override
    public void onCreate(){
        super.onCreate();
        mApp = (ProcessApplication)getApplication();
        packageManager = getPackageManager();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // On the first creation the flag is written true with commit, which writes synchronously,
        // before MainActivity opens, so later creations take the else branch.
        boolean isFirstServiceStart = sharedPref.getBoolean("isFirstServiceStart", false);
        if(isFirstServiceStart == false){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isFirstServiceStart", true);
            editor.commit();

            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because a Service has no task of its own to start
            // an activity into.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            if (sharedPref.getBoolean("floating", false)) {
                startService(new Intent(this, NotificationUI.class));
            }
        }
        // The package list must be loaded before any notification callback reads mArray.
        initStoredPackage();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(screenOnOff, filter);

        try {
           appIcon = packageManager.getApplicationIcon(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    public void onDestroy()
    {
        // The preference is read with default true here, so an absent "floating" key also stops
        // the overlay service.
        if(sharedPref.getBoolean("floating",true))
        {
            stopService(new Intent(this, NotificationUI.class));
        }
        if (null != screenOnOff) {
            unregisterReceiver(screenOnOff);
        }
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        // A settings change sets this flag; the list is reparsed and the flag cleared with apply,
        // so the reload happens once per change.
        boolean isStoredPackageNameChanged = sharedPref.getBoolean("isStoredPackageNameChanged", false);
        if(mArray == null || isStoredPackageNameChanged) {
            initStoredPackage();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isStoredPackageNameChanged", false);
            editor.apply();
        }

        if(mArray != null) {
            // An empty list matches no package, so nothing is marked read.
            if (mArray.length() <= 0) {
                return;
            }
            boolean isInclude = false;
            // Linear scan with no early exit; a JSONException on any entry abandons the whole
            // callback.
            for (int index = 0; index < mArray.length(); index++) {
                try {
                    String storedName = mArray.getString(index);
                    if (storedName != null && sbn.getPackageName() != null) {
                        if (sbn.getPackageName().equals(storedName)) {
                            isInclude = true;
                        }
                    }
                } catch (JSONException e) {
                    return;
                }
            }
            if(!isInclude) {
                return;
            }

            if(isInclude) {
                // Removal of any notification from a watched package resets the global unread
                // counter and posts EVENT_READ_CURRENT_LIST with icon size -1 and no data.
                ProcessApplication.unReadCount = 0;

                NotificationEvent notiEvent = new NotificationEvent();
                notiEvent.setEvent(NotificationUIExpand.EVENT_READ_CURRENT_LIST);
                notiEvent.setIconSize(-1);
                notiEvent.setNotiData(null);
                MainThreadBusProvider.getInstance().post(notiEvent);
            }
        }

    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    /**
     * While true, the next posted notification is only stored as mPrevSbn, skips the icon and
     * repeat checks, and clears the flag.
     */
    private boolean isFirstSbn = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Bundle extras = sbn.getNotification().extras;
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();

        boolean isStoredPackageNameChanged = sharedPref.getBoolean("isStoredPackageNameChanged", false);
        if(mArray == null || isStoredPackageNameChanged) {
            initStoredPackage();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isStoredPackageNameChanged", false);
            editor.apply();
        }

        // mArray is still null here only if the JSON parse failed, in which case nothing is
        // recorded.
        if (mArray == null || mArray.length() <= 0) {
            return;
        }
        boolean isInclude = false;
        for (int index = 0; index < mArray.length(); index++) {
            try {
                String storedName = mArray.getString(index);
                if (packageName != null) {
                    if (packageName.equals(storedName)) {
                        isInclude = true;
                    }
                }
            } catch (JSONException e) {
                return;
            }
        }
        if (!isInclude) {
            return;
        }

        // The group falls back to the title when summaryText is null or empty; title "Alice" with
        // no summary gives group "Alice".
        String title = extras.getString("android.title");
        String groupName = extras.getString("android.summaryText");
        if ((groupName == null || "".equals(groupName))) {
            groupName = title;
        }

        // For this one package, a title containing the marker text is cut at its first "(" and
        // trimmed, so "Team (marker…" becomes "Team" and serves as the group too.
        if(packageName != null && packageName.equals("org.telegram.messenger")) {
            if (title != null && !title.equals("")) {
                if (title.contains("(새 메시지")) {
                    title = title.split("\\(")[0].trim();
                    groupName = title;
                }
            }
        }

        //패키지명과 Group 을 합쳐서 key 값으로 Sbn 을 저장한다.
        mApp.putSbn(packageName + "_" + groupName, sbn);

        // The stored notification is saved before the repeat checks below, so even a notification
        // dropped there is kept under its package and group key.
        if( isFirstSbn ){
            mPrevSbn = sbn;
            isFirstSbn = false;
        } else {
            // The Icon getters used below exist from API 23. For other packages a notification is
            // dropped when its large or small icon is missing or the two compare equal; for the
            // literal package it is dropped when its text contains the marker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!sbn.getPackageName().equals("org.telegram.messenger") && notification != null) {
                    if (notification.getLargeIcon() == null || notification.getSmallIcon() == null
                            || notification.getLargeIcon().equals(notification.getSmallIcon())) {
                        return;
                    }
                } else {
                    String text = extras.getString("android.text");
                    if(text != null) {
                        if (text.contains("새 메시지")) {
                            return;
                        }
                    }
                }
                // Repeat check: same package as the last accepted notification and the new text
                // containing the previous text, e.g. previous "hi" and new "hi there", counts as
                // an update; mPrevSbn advances but nothing is shown. An empty previous text
                // matches any non-empty new text.
                if (mPrevSbn != null) {
                    if (extras.getCharSequence("android.text") != null) {
                        String bigText = extras.getString("android.summaryText");
                        // Bundle.getString returns null when the text is stored as a non-String
                        // CharSequence, and then the containment check is skipped.
                        String contents = extras.getString("android.text");

                        if (GameUtil.isKakaoPhoto(sbn.getPackageName(), contents) == false) {

                            Bundle prevExtras = mPrevSbn.getNotification().extras;
                            if (prevExtras.getCharSequence("android.text") != null) {
                                String prevContents = prevExtras.getCharSequence("android.text").toString();
                                if (sbn.getPackageName().equals(mPrevSbn.getPackageName()) &&
                                        contents != null && !"".equals(contents)) {
                                    if (contents.contains(prevContents)) {
                                        mPrevSbn = sbn;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Below API 23 there is no icon filter; the same repeat check runs, with the text
                // read as a CharSequence and converted.
                if (mPrevSbn != null) {
                    if (extras.getCharSequence("android.text") != null) {
                        String bigText = extras.getString("android.summaryText");
                        String contents = extras.getCharSequence("android.text").toString();

                        if (GameUtil.isKakaoPhoto(sbn.getPackageName(), contents) == false) {

                            Bundle prevExtras = mPrevSbn.getNotification().extras;
                            if (prevExtras.getCharSequence("android.text") != null) {
                                String prevContents = prevExtras.getCharSequence("android.text").toString();
                                if (sbn.getPackageName().equals(mPrevSbn.getPackageName()) &&
                                        contents != null && !"".equals(contents)) {
                                    if (contents.contains(prevContents)) {
                                        mPrevSbn = sbn;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each notification reaching here becomes the new comparison base before it is displayed.
        mPrevSbn = sbn;
        showDefaultNotificationMessage(sbn);
    }

    /**
     * Formats the current moment as 12-hour "a hh:mm" with an AM/PM marker, using Korean symbols
     * when the default language is "ko" and US symbols otherwise; 14:05 under US gives "PM 02:05".
     */
    private String getCurrentTime(){
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(currentTime);
        SimpleDateFormat sdf;
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "ko":
                sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
                break;
            default:
                sdf = new SimpleDateFormat(
                        "a hh:mm", Locale.US);
                break;
        }
        return sdf.format(date);
    }

    /**
     * A Bitmap is returned as is, an Icon is loaded and unwrapped from its BitmapDrawable, and a
     * Drawable is unwrapped the same way; null or any other type yields null. A non-bitmap
     * drawable makes the cast throw, which the caller's catch absorbs.
     */
    private Bitmap getBitmapFromParcelable(Object obj) {
        Bitmap bitmap = null;
        if (obj instanceof Bitmap) {
            bitmap = (Bitmap) obj;
        } else if (obj instanceof Icon) {
            bitmap = ((BitmapDrawable)((Icon) obj).loadDrawable(this)).getBitmap();
        } else if (obj instanceof Drawable) {
            bitmap = ((BitmapDrawable) obj).getBitmap();
        }
        return bitmap;
    }

    /**
     * Turns one accepted notification into a database row, an image record and three bus posts,
     * and bumps the unread counter. It records only notifications that carry text and a title.
     */
    private void showDefaultNotificationMessage(StatusBarNotification msg)
    {
        String pkgName = msg.getPackageName();
        Notification notification = msg.getNotification();
        Bundle extras = notification.extras;
        Drawable icon = null;

        String title = extras.getString("android.title");
        String group = extras.getString("android.summaryText");

        if ((group == null || "".equals(group))) {
            group = title;
        }

        if (extras.getCharSequence("android.text") != null) {
            String message = extras.getCharSequence("android.text").toString();
            if(title == null) {
                return;
            }
            // Single quotes are stripped, so "Bob's" becomes "Bobs". group cannot be null here
            // because it fell back to title, which was just checked.
            title = title.replaceAll("'", "");
            message = message.replaceAll("'","");
            group = group.replaceAll("'","");

            // A true boolean preference keyed by the group name suppresses that group entirely.
            // It is read with the stored (quote-stripped) name the list writes the flag under.
            if(sharedPref.getBoolean(group,false))
            {
                return;
            }

            // Large icon order: the legacy largeIcon bitmap, then on API 29 and above the
            // "app_label" extra or EXTRA_LARGE_ICON, otherwise the posting app's icon. An
            // exception leaves the icons unset and is only logged, so either may stay null.
            Drawable mLargeIcon = null;
            try {
                if(notification.largeIcon != null) {
                    mLargeIcon = new BitmapDrawable(getResources(), notification.largeIcon);
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Parcelable appIcon = extras.getParcelable("app_label");
                    if (appIcon == null) {
                        appIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
                    }
                    mLargeIcon = new BitmapDrawable(getResources(), getBitmapFromParcelable(appIcon));
                } else {
                    mLargeIcon = packageManager.getApplicationIcon(pkgName);
                }
                icon = packageManager.getApplicationIcon(pkgName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One timestamp is shared by the NotificationData, the database row and both list
            // objects.
            long currentTime = System.currentTimeMillis();

            NotificationData data = new NotificationData();
            String resultMsg = "";
            String resultImgPath = "";

            // For image messages, getPackageInfo throwing NameNotFoundException means the wearable
            // companion package is absent; then the content becomes the need_android_wear string
            // and no image is saved.
            if (GameUtil.isKakaoPhoto(pkgName, message) == true){
                try {
                    // 이미지 메시지는 Android Wear 앱이 설치되어 있어야 읽을 수 있다.
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);

                    resultMsg = message;
                    resultImgPath = getImagePath(msg);
                    // messageType 1 only when getImagePath saved a file; a null path becomes "" so
                    // later setters never receive null.
                    if(resultImgPath != null) {
                        data.setMessageType(1);
                    } else {
                        data.setMessageType(0);
                        resultImgPath = "";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    resultMsg = getString(R.string.need_android_wear);
                    resultImgPath = "";
                    data.setMessageType(0);
                }
            } else {
                resultMsg = message;
                resultImgPath = "";
                data.setMessageType(0);
            }

            // Repeats the title cut from onNotificationPosted on the quote-stripped title, so the
            // saved group is the trimmed title.
            if(msg.getPackageName().equals("org.telegram.messenger")) {
                if (title != null && !title.equals("")) {
                    if (title.contains("(새 메시지")) {
                        title = title.split("\\(")[0].trim();
                        group = title;
                    }
                }
            }

            data.setNotification(msg);
            data.setTitle(title);
            // Only the displayed content is swapped for the cannot-read string; the database row
            // and both list objects keep resultMsg.
            if (resultMsg.equals(getString(R.string.new_message))) {
                data.setContent(getString(R.string.new_message_but_cannot_read));
            } else {
                data.setContent(resultMsg);
            }
            data.setGroup(group);
            data.setIcon(mLargeIcon);
            data.setTime(getCurrentTime());
            data.setUnread(true);
            data.setPackageName(pkgName);
            data.setAppIcon(icon);
            data.setMilies(currentTime);
            data.setImgPath(resultImgPath);

            // The insert returns a long row id, narrowed to int and reused as the group id for the
            // data, the application map and both list objects.
            int groupId = (int)DatabaseManager.getInstance().insert(
                    title,resultMsg,
                    getCurrentTime(), false,
                    pkgName,"","",currentTime, group, 1, resultImgPath, false);

            // Icons are keyed by title and package joined with no separator, e.g. "Alice" and
            // "pkg" give "Alicepkg".
            DatabaseManager.getInstance().insertImageData(title + pkgName, mLargeIcon, icon, true);

            data.setGroupId(groupId);

            // Same "package_group" key format as putSbn in onNotificationPosted.
            mApp.putGroupId(pkgName + "_" + group, groupId);

            // GroupListVO and GroupListVO2 carry identical values and are posted separately on the
            // bus.
            GroupListVO vo = new GroupListVO();
            vo.setId(groupId);
            vo.setGroup(group);
            vo.setNewItem(true);
            vo.setContent(resultMsg);
            vo.setLongtime(currentTime);
            vo.setPackageName(pkgName);
            vo.setTitle(title);
            vo.setImagePath(resultImgPath);
            vo.setIcon(mLargeIcon);
            vo.setAppIcon(icon);
            MainThreadBusProvider.getInstance().post(vo);

            GroupListVO2 vo2 = new GroupListVO2();
            vo2.setId(groupId);
            vo2.setGroup(group);
            vo2.setNewItem(true);
            vo2.setContent(resultMsg);
            vo2.setLongtime(currentTime);
            vo2.setPackageName(pkgName);
            vo2.setTitle(title);
            vo2.setImagePath(resultImgPath);
            vo2.setIcon(mLargeIcon);
            vo2.setAppIcon(icon);
            MainThreadBusProvider.getInstance().post(vo2);

            // EVENT_UPDATE_CURRENT_LIST carries the new data, with icon size -1 as in the removal
            // path.
            NotificationEvent notiEvent = new NotificationEvent();
            notiEvent.setEvent(NotificationUIExpand.EVENT_UPDATE_CURRENT_LIST);
            notiEvent.setIconSize(-1);
            notiEvent.setNotiData(data);
            MainThreadBusProvider.getInstance().post(notiEvent);

            // The unread counter grows only while the overlay is enabled; onNotificationRemoved
            // resets it to 0.
            if(sharedPref.getBoolean("floating", false)) {
                ProcessApplication.unReadCount++;
            }

            //뱃지 카운트를 위해 처리
            ProcessApplication.isHidingRestart = false;
            // The launcher badge is set to 0, not to the unread count.
            ShortcutBadger.applyCount(mApp, 0);

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Wear 확장 정보의 이미지를 PNG 파일로 저장하고 그 경로를 돌려준다.
    private String getImagePath(StatusBarNotification sbn) {
        // Search order inside the wearable extension: the first page Notification carrying an
        // "android.picture" bitmap, otherwise, when there is no pages array, the "background"
        // bitmap. The first bitmap found is saved as a PNG and its path returned; null when
        // neither exists.
        String resultPath = null;

        Bundle extras = sbn.getNotification().extras;
        Bundle wearExtender = extras.getBundle("android.wearable.EXTENSIONS");

        if (wearExtender != null){
            Parcelable[] pages = wearExtender.getParcelableArray("pages");
            if (pages != null){
                for (Parcelable p : pages){
                    if (p instanceof Notification){
                        Notification pageNotify = (Notification) p;
                        Bitmap background = (Bitmap) pageNotify.extras.get("android.picture");

                        if (background != null ){
                            // Files are named by the current millisecond inside the application's
                            // image folder.
                            String path = FileUtil.getImageFolder(mApp) + "/" + System.currentTimeMillis()+".png";
                            File f = new File(path);

                            FileOutputStream out = null;
                            try {
                                f.createNewFile();
                                out = new FileOutputStream(f);
                                background.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A zero-length file means the write failed; the path becomes null, so
                            // the caller records a text message.
                            if( f.length() == 0 ) {
                                path = null;
                                CToast.debugShow(mApp, "FAIL IMAGE 1");
                            }

                            if( path == null ) {
                                CToast.debugShow(mApp, "FAIL IMAGE 2");
                                path = null;
                            }

                            resultPath = path;
                            return resultPath;

                        }
                    }
                }
            } else {
                // Used only when the extension has no pages array at all.
                Bitmap background = (Bitmap) wearExtender.getParcelable("background");
                if (background != null){
                    String path = FileUtil.getImageFolder(mApp) + "/" + System.currentTimeMillis()+".png";
                    File f = new File(path);

                    FileOutputStream out = null;
                    try {
                        f.createNewFile();
                        out = new FileOutputStream(f);
                        background.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    resultPath = path;
                    if( resultPath == null )
                        resultPath = "";
                    return resultPath;
                }
            }
        }

        return null;
    }

    /**
     * The built-in JSON list applies when "selectedApp" was never saved; a parse error leaves
     * mArray at its previous value, which is null at first.
     */
    private void initStoredPackage() {
        try {
            mArray = new JSONArray(sharedPref.getString("selectedApp", "[\"kr.co.vcnc.android.couple\", \"com.kakao.talk\", \"com.wonderabbit.couplete\", \"jp.naver.line.android\", \"com.android.mms\", \"com.kakao.story\", \"org.telegram.messenger\", \"com.facebook.orca\", \"com.google.android.talk\", \"Uxpp.UC\", \"com.whatsapp\", \"com.nhn.android.band\", \"com.twitter.android\"]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while "floating" is true: screen off stops six overlay and send services, and
     * screen on restarts just NotificationUI. The two constants mirror the Intent actions but
     * onReceive compares against Intent's own constants.
     */
    BroadcastReceiver screenOnOff = new BroadcastReceiver() {
        public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        public static final String SCREEN_ON = "android.intent.action.SCREEN_ON";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(sharedPref.getBoolean("floating", false)){
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stopService(new Intent(mApp, NotificationUIInternet.class));
                    stopService(new Intent(mApp, NotificationUIInternetLand.class));
                    stopService(new Intent(mApp,NotificationUI.class));
                    stopService(new Intent(mApp,NotificationUILandExpand.class));
                    stopService(new Intent(mApp,NotificationUIExpand.class));
                    stopService(new Intent(mApp,SendService.class));
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    startService(new Intent(mApp,NotificationUI.class));
                }
            }
        }
    };
}
