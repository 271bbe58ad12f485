/*
 * Sets up this app's Android notification channels and builds its notifications: a general message
 * that opens the main screen, a silent notice that sends an action to a service, a stop prompt for
 * a running recording, and an edit prompt once a recording ends. It also builds a timestamped file
 * name from saved preferences. Every builder does its work only on API 26 and above. Below that,
 * the void methods do nothing and the methods that return a Notification return null. Call
 * createChannel before posting, because on API 26+ the system drops notifications sent to a
 * channel that doesn't exist.
 */
package com.cyrabex.gametools.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.EditVideoActivity;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.services.GameUtilService;
import com.cyrabex.gametools.services.RecorderService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationManager {

  /**
   * Marks String parameters that expect one of these channel ids. SOURCE retention means the
   * marker is gone after compilation and nothing checks it at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Channel {
    String NOTICE = "notice";
    String MESSAGE = "message";
    String SILENCE = "silence";
    String RECORDING = "recording";
  }

  /**
   * Used as both the id and the visible name of the one channel group that all four channels join.
   */
  private static final String GROUP = "gameutils";

  public static void createChannel(Context context) {

    // Channel APIs exist only from API 26. Calling this again with the same ids is allowed, but
    // the system keeps importance and sound from the first creation, so editing those settings
    // here won't change channels that are already installed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelGroup group =
          new NotificationChannelGroup(GROUP, GROUP);
      getManager(context).createNotificationChannelGroup(group);

      // The only channel that keeps the default sound and vibration. Private lockscreen visibility
      // hides its content on a locked screen.
      NotificationChannel messageChannel =
          new NotificationChannel(Channel.MESSAGE, "title",
              android.app.NotificationManager.IMPORTANCE_DEFAULT);
      messageChannel.setDescription("content");
      messageChannel.setGroup(GROUP);
      messageChannel.setLightColor(Color.GREEN);
      messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      getManager(context).createNotificationChannel(messageChannel);

      // Sound and vibration are cleared, so notifications posted here are silent.
      // sendNotificationService posts to this channel.
      NotificationChannel silenceChannel =
          new NotificationChannel(Channel.SILENCE, "title",
              android.app.NotificationManager.IMPORTANCE_DEFAULT);
      silenceChannel.setDescription("content");
      silenceChannel.setGroup(GROUP);
      silenceChannel.setLightColor(Color.BLUE);
      silenceChannel.setSound(null, null);
      silenceChannel.setVibrationPattern(null);
      silenceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      getManager(context).createNotificationChannel(silenceChannel);

      // High importance lets these notifications appear as heads-up pop-ups, but they still play
      // no sound or vibration.
      NotificationChannel noticeChannel =
          new NotificationChannel(Channel.NOTICE, "title",
              android.app.NotificationManager.IMPORTANCE_HIGH);
      noticeChannel.setDescription("content");
      noticeChannel.setGroup(GROUP);
      noticeChannel.setLightColor(Color.RED);
      noticeChannel.setSound(null, null);
      noticeChannel.setVibrationPattern(null);
      noticeChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      getManager(context).createNotificationChannel(noticeChannel);

      // Shared by both recording notifications, the stop prompt and the edit prompt.
      NotificationChannel recordingChannel =
          new NotificationChannel(Channel.RECORDING, "title",
              android.app.NotificationManager.IMPORTANCE_DEFAULT);
      recordingChannel.setDescription("content");
      recordingChannel.setGroup(GROUP);
      recordingChannel.setLightColor(Color.BLUE);
      recordingChannel.setSound(null, null);
      recordingChannel.setVibrationPattern(null);
      recordingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      getManager(context).createNotificationChannel(recordingChannel);

    }

  }

  private static android.app.NotificationManager getManager(Context context) {
    return (android.app.NotificationManager) context.getSystemService(
        android.content.Context.NOTIFICATION_SERVICE);
  }

  /**
   * Does nothing below API 26. After a deletion, createChannel must run again before anything can
   * be posted to that id.
   */
  public static void deleteChannel(Context context, @Channel String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getManager(context).deleteNotificationChannel(channelId);
    }
  }

  /**
   * requestCode doubles as the notification id. Two calls with code 1 leave one notification,
   * while codes 1 and 2 leave two. The PendingIntent always uses request code 0 with
   * FLAG_UPDATE_CURRENT, so every call shares and refreshes one intent.
   */
  public static void sendNotification(Context context, int requestCode, @Channel String channelId,
      String title, String content) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent(context, MainActivity.class);
      // The extra is always 9999, whatever requestCode the caller passes.
      intent.putExtra("notificationId", 9999); //전달할 값
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      Notification.Builder nb = new Notification.Builder(context, channelId)
          .setContentTitle(title)
          .setContentText(content)
          .setContentIntent(pendingIntent)
          .setSmallIcon(getSmallIcon())
          .setAutoCancel(true);

      getManager(context).notify(requestCode, nb.build());
    }

  }

  /**
   * Builds the notification but does not post it; the caller does that. Tapping it delivers the
   * "showIcon" action to GameUtilService.
   */
  public static Notification sendNotificationService(Context context) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent(context, GameUtilService.class);
      intent.setAction("showIcon");
      PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

      return new Notification.Builder(context, Channel.SILENCE)
          .setContentTitle(context.getString(R.string.app_name))
          .setContentText("플로팅 버튼으로 표시하려면 여기를 누르세요.")
          .setContentIntent(pendingIntent)
          .setSmallIcon(getSmallIcon())
          .setAutoCancel(true)
          .build();
    }
    return null;
  }

  /**
   * Always posts under id 5002, so a newer finished recording replaces the earlier prompt. With
   * request code 0 and FLAG_UPDATE_CURRENT, the latest dirPath also replaces the "edit_video"
   * extra in any older pending intent.
   */
  public static void sendNotificationRecodingAfter(Context context, String dirPath) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Decodes the launcher icon and scales it to 128x128 without filtering, to use as the large
      // icon.
      Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(),
          R.mipmap.ic_launcher);

      Intent intent = new Intent(context, EditVideoActivity.class);

      intent.putExtra("edit_video", dirPath);

      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      Notification.Builder nb = new Notification.Builder(context, Channel.RECORDING)
          .setContentTitle("녹화를 편집하려면 여기를 누르세요")
          .setContentIntent(pendingIntent)
          .setSmallIcon(R.mipmap.notification)
          .setUsesChronometer(false)
          .setLargeIcon(Bitmap.createScaledBitmap(defaultIcon, 128, 128, false))
          .setAutoCancel(true);

      getManager(context).notify(5002, nb.build());
    }
  }

  /**
   * Returns the notification for an ongoing recording without posting it. The chronometer counts
   * up from the notification's time, which defaults to when it was built. Tapping it sends the
   * stop action to RecorderService.
   */
  public static Notification sendNotificationRecording(Context context) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(),
          R.mipmap.ic_launcher);

      Intent intent = new Intent(context, RecorderService.class);
      intent.setAction("com.orpheusdroid.screenrecorder.services.action.stoprecording");

      PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

     return  new Notification.Builder(context, Channel.RECORDING)
          .setContentTitle("녹화를 중단하려면 여기를 누르세요")
          .setContentIntent(pendingIntent)
          .setSmallIcon(R.mipmap.notification)
          .setUsesChronometer(true)
          .setLargeIcon(Bitmap.createScaledBitmap(defaultIcon, 128, 128, false))
          .setAutoCancel(true)
          .build();
    }
    return null;
  }

  /**
   * The name is prefix + "_" + current time in the preferred pattern, formatted in the default
   * locale. With the defaults, a recording at 15:05:09 gets a name ending in _030509, because hh
   * is the 12-hour field. An invalid saved pattern makes SimpleDateFormat throw
   * IllegalArgumentException.
   */
  public static String getFileSaveName(Context context) {
    String filenameFormat =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString(
                context.getString(R.string.filename_key),
                "yyyyMMdd_hhmmss"); //Get the shared pref containing format string for file name
    String prefix =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.fileprefix_key), "recording");
    String name;
    Date currentTime = Calendar.getInstance().getTime();
    SimpleDateFormat dateFormat = new SimpleDateFormat(filenameFormat);
    String formattedDate = dateFormat.format(currentTime);
    name = prefix + "_" + formattedDate;
    return name;
  }

  private static int getSmallIcon() {
    return R.mipmap.notification;
  }
}
