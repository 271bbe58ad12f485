/*
 * Receives Firebase data messages and shows them as notifications. Messages whose "userid" equals
 * the current user's uid are dropped. For the rest, the notification id, title and message are
 * read from the data payload. From Android O on, display is handed to the app's
 * NotificationManager helper with the "silence" channel. Below O, a NotificationCompat
 * notification is built here that opens MainActivity, and then the launcher badge count stored in
 * preferences is updated. onMessageReceived sets sharedPref and noti_id before calling
 * NotificationSomethings, which reads both.
 */
package com.cyrabex.gametools.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";
    private SharedPreferences sharedPref;
    /**
     * Used as the notification id, so a message with the same id replaces the notification already
     * shown.
     */
    private int noti_id=0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must be set before NotificationSomethings runs, because its pre-O branch reads the badge
        // count from it.
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Drops messages the current user sent.
        if(remoteMessage.getData().get("userid")!=null && remoteMessage.getData().get("userid").equals(ProcessApplication.getUid())) {
            return;

        }


        // Integer.parseInt throws on a non-numeric value, and the exception leaves this method. A
        // missing key falls back to a fixed id, so all such messages share one notification slot.
        if(remoteMessage.getData().get("noti_id") != null) noti_id = Integer.parseInt(remoteMessage.getData().get("noti_id"));
        else noti_id = 31231231;


        String title = remoteMessage.getData().get("title");

        String message = remoteMessage.getData().get("message");

        // The image URL is null, so the plain-style branch is taken below O.
        NotificationSomethings(title, message, null);
    }
    public void NotificationSomethings( String title, String body,  String urlData) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            com.cyrabex.gametools.utils.NotificationManager.sendNotification(this,noti_id, "silence", title, body);


        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            NotificationCompat.BigPictureStyle bigPictureStyle = null;
            // The big-picture style needs a non-empty URL. The image is downloaded on the calling
            // thread, and a failed download passes a null bitmap.
            if(urlData != null && !"".equals(urlData)) {
                bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                bigPictureStyle.bigPicture(getBitmapfromUrl(urlData)).setBigContentTitle(getResources().getString(R.string.desc_emailpassword)).setSummaryText(getResources().getString(R.string.desc_anonymous_auth));
            }

            Resources res = getResources();

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("notificationId", 9999);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent, whose extras are replaced each time.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if(urlData != null && !"".equals(urlData) && bigPictureStyle != null) {

                builder.setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)

                        .setSmallIcon(R.mipmap.notification)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSound(null)
                        .setVibrate(null)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(bigPictureStyle)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                ;
            }else{

                builder.setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)

                        .setSmallIcon(R.mipmap.notification)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSound(null)
                        .setVibrate(null)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_LIGHTS)


                ;
            }

            // Category, priority and visibility are set only from API 21 on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_MESSAGE)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            notificationManager.notify(noti_id, builder.build());

            // Shows the stored count, 1 by default, then stores count + 1. For example, with
            // nothing stored the badge shows 1 and 2 is saved, and the next message shows 2.
            ShortcutBadger.applyCount(this, sharedPref.getInt("badge_count", 1));

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("badge_count", sharedPref.getInt("badge_count", 1) + 1);
            // commit writes synchronously, so the new count is saved before the method returns.
            editor.commit();

        }
    }

    /**
     * Returns null on any exception. BitmapFactory.decodeStream also returns null when the data is
     * not a decodable image.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }
}
