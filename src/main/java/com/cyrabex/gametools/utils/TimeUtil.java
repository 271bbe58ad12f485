/*
 * Turns epoch-millisecond timestamps into display strings. calculateTime gives a relative label by
 * dividing the elapsed seconds through the constants below, moving up one unit each time the count
 * reaches that unit's limit. The two convert methods show only a clock time for today and add
 * month and day otherwise. One uses a 24-hour clock on one line; the other uses a 12-hour clock
 * with an AM/PM marker and a line break.
 */
package com.cyrabex.gametools.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

  /**
   * Each constant is how many of one unit make the next unit up. A month is taken as 30 days, so
   * months and years are approximate.
   */
  public static final int SEC = 60;
  public static final int MIN = 60;
  public static final int HOUR = 24;
  public static final int DAY = 30;
  public static final int MONTH = 12;

  /**
   * Each division truncates. For example, a 7,500 s gap becomes 125 minutes, then 2 hours, so the
   * hours label shows 2. A 400-day gap becomes 13 months and is shown as 1 year. A future time
   * gives a negative gap, which stays under 60 and is shown in seconds.
   */
  public static String calculateTime(long time) {
    String msg;
    long curTime = System.currentTimeMillis();
    long gapTime = ((curTime - time) / 1000);

    if (gapTime < SEC) // 1분 미만
    {
      msg = gapTime + "초전";
    } else {
      gapTime /= SEC;

      if (gapTime < MIN) // 1시간 미만
      {

        System.out.println(gapTime);
        msg = gapTime + "분전";
      } else {
        gapTime /= MIN;

        if (gapTime < HOUR) // 1일 미만
        {
          msg = gapTime + "시간전";
        } else {
          gapTime /= HOUR;

          if (gapTime < DAY) // 1달 미만
          {
            msg = gapTime + "일전";
          } else {
            gapTime /= DAY;

            if (gapTime < MONTH) {
              msg = (gapTime) + "달전";
            } else {
              msg = (gapTime / MONTH) + "년전";
            }

          }
        }
      }
    }

    return msg;
  }

  @SuppressLint("SimpleDateFormat")
  public static String convertDateFormatNoWrap(long time) {
    // Zero is treated as "no time" and returns an empty string.
    if (time == 0) {
      return "";
    }
    Calendar curCalendar = Calendar.getInstance();
    curCalendar.setTimeInMillis(time);
    @SuppressLint("SimpleDateFormat") int day_msg = curCalendar.get(Calendar.DATE);
    int month_msg = curCalendar.get(Calendar.MONTH);
    int year_msg = curCalendar.get(Calendar.YEAR);

    Calendar cal = Calendar.getInstance();
    int day = cal.get(Calendar.DATE);
    int month = cal.get(Calendar.MONTH) + 1;
    int year = cal.get(Calendar.YEAR);

    // Both sides compare 1-based months, since each adds 1 to the zero-based Calendar.MONTH.
    boolean isToday = day_msg == day && month_msg + 1 == month && year_msg == year;
    Date msgDate = new Date(time);
    SimpleDateFormat dateFormat;
    if (isToday) {
      // For these digit-only patterns, the Korean and US locales give the same output.
      switch (Locale.getDefault().getLanguage()) {
        case "ko":
          dateFormat = new SimpleDateFormat("HH:mm", Locale.KOREA);
          break;
        default:
          dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
      }
    } else {
      switch (Locale.getDefault().getLanguage()) {
        case "ko":
          dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.KOREA);
          break;
        default:
          dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
      }
    }
    return dateFormat.format(msgDate);
  }

  @SuppressLint("SimpleDateFormat")
  public static String convertDateFormat(long time) {
    if (time == 0) {
      return "";
    }
    Calendar curCalendar = Calendar.getInstance();
    curCalendar.setTimeInMillis(time);
    int day_msg = curCalendar.get(Calendar.DATE);
    int month_msg = curCalendar.get(Calendar.MONTH);
    int year_msg = curCalendar.get(Calendar.YEAR);

    Calendar cal = Calendar.getInstance();
    int day = cal.get(Calendar.DATE);
    int month = cal.get(Calendar.MONTH) + 1;
    int year = cal.get(Calendar.YEAR);

    boolean isToday = day_msg == day && month_msg + 1 == month && year_msg == year;
    Date msgDate = new Date(time);
    SimpleDateFormat dateFormat;
    if (isToday) {
      switch (Locale.getDefault().getLanguage()) {
        case "ko":
          dateFormat = new SimpleDateFormat("a hh:mm", Locale.KOREA);
          break;
        default:
          dateFormat = new SimpleDateFormat("a hh:mm", Locale.US);
      }
    } else {
      switch (Locale.getDefault().getLanguage()) {
        case "ko":
          dateFormat = new SimpleDateFormat("MM/dd\na hh:mm", Locale.KOREA);
          break;
        default:
          dateFormat = new SimpleDateFormat("MM/dd\na hh:mm", Locale.US);
      }
    }
    return dateFormat.format(msgDate);
  }
}
