/*
 * Converts between time units and shifts timestamps using the default calendar and time zone; it
 * also checks elapsed time and local night hours. The unit converters divide in float and round to
 * the nearest whole unit.
 */
package com.quavotro.lib.utils.core;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UtilDate {


  public static final long SECOND_MILLIS = 1000;
  public static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
  public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
  public static final long DAY_MILLIS = HOUR_MILLIS * 24;

  public static final long MINUTE_SECONDS = 60;
  public static final long HOUR_SECONDS = MINUTE_SECONDS * 60;
  public static final long DAY_SECONDS = HOUR_SECONDS * 24;




  /**
   * Returns null after printing the stack trace when the pattern or the text cannot be parsed.
   */
  public static Date getDate (String date, String pattern) {

    try {
      SimpleDateFormat ssdf = new SimpleDateFormat (pattern);
      return ssdf.parse (date);
    } catch (Throwable e) {
      e.printStackTrace ();
    }

    return null;
  }


  /**
   * Rounds to the nearest day: 129,600,000 ms is 1.5 days and gives 2.
   */
  public static long getDays (long millis) {
    return Math.round (millis / (float) (DAY_MILLIS));
  }


  public static long getHours (long seconds) {
    return Math.round (seconds / (float) (HOUR_SECONDS));
  }


  public static long getMillis (long seconds) {
    return seconds * 1000;
  }


  public static long getMillisElapsed (long timeInMillis) {
    return System.currentTimeMillis () - timeInMillis;
  }


  public static long getMinutes (long seconds) {
    return Math.round (seconds / (float) (MINUTE_SECONDS));
  }


  public static long getSeconds (long millis) {
    return Math.round (millis / (float) (SECOND_MILLIS));
  }


  public static long getSecondsElapsed (long timeInMillis) {
    return getSeconds (getMillisElapsed(timeInMillis));
  }


  public static long getTimeAfterDays (long timeInMillis, int days) {
    Calendar c = Calendar.getInstance ();
    c.setTimeInMillis (timeInMillis);
    // Adding to the day of year carries over into months and years.
    c.add (Calendar.DAY_OF_YEAR, days);

    return c.getTimeInMillis ();
  }


  public static long getTimeAfterMillis (long timeInMillis, long millis) {
    Calendar c = Calendar.getInstance ();
    c.setTimeInMillis (timeInMillis);
    // Only whole seconds are added, so 1,500 ms moves the time by 1 second.
    c.add (Calendar.SECOND, (int) (millis / 1000));

    return c.getTimeInMillis ();
  }


  public static long getTimeAfterMonths (long timeInMillis, int months) {
    Calendar c = Calendar.getInstance ();
    c.setTimeInMillis (timeInMillis);
    c.add (Calendar.MONTH, months);

    return c.getTimeInMillis ();
  }


  /**
   * Subtracts the default zone's offset at that instant, with daylight saving included; in a zone
   * two hours ahead this removes 7,200,000 ms.
   */
  public static long getTimeUTC (long timeInMillis) {
    Calendar calendarUTC = Calendar.getInstance ();
    TimeZone timeZoneUTC = calendarUTC.getTimeZone ();
    int offsetFromUTC = timeZoneUTC.getOffset (timeInMillis);

    return timeInMillis - offsetFromUTC;
  }


  public static String getYear () {
    // Kept as the result when formatting throws.
    String result = "2020";

    try {
      SimpleDateFormat ssdf = new SimpleDateFormat ("yyyy");
      result = ssdf.format (new Date ());
    } catch (Throwable e) {
      Log.e("UtilDate", "getYear: ", e);
    }

    return result;
  }




  public static boolean isSleepTime () {
    int timeHour = Calendar.getInstance ().get (Calendar.HOUR_OF_DAY);
    // True from hour 21 through 23 and from 0 through 8, local time.
    return timeHour > 20 || timeHour < 9;
  }


  public static boolean isTimeElapsed (long timeInMillis, long elapsedTimeInMillis) {
    return isTimeElapsed (timeInMillis, elapsedTimeInMillis, false);
  }


  /**
   * With elapsedOnZero, a zero timestamp counts as elapsed. Otherwise the test is whether now
   * minus timeInMillis reaches the threshold, e.g. a time 10,000 ms ago with a threshold of 5,000
   * gives true.
   */
  public static boolean isTimeElapsed (long timeInMillis, long elapsedTimeInMillis, boolean elapsedOnZero) {
    boolean result = false;

    if (elapsedOnZero && 0 == timeInMillis) {
      result = true;
    } else {
      result = UtilDate.getMillisElapsed (timeInMillis) >= elapsedTimeInMillis;
    }

    return result;
  }


}
