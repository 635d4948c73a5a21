/*
 * Converts between int epoch seconds, minutes after midnight, day numbers (depoch) and display
 * strings, and methods taking epochTime read 0 as the current time. A depoch counts whole days
 * from 1970-01-01 to a local calendar date, found by re-reading that date on a GMT calendar, so
 * depoch math has no zone offset while the begin and end methods work in the default time zone.
 * getDayBeginEpoch turns a depoch back into local seconds, and getDepochWeekday and
 * getWeekdayNameResId share a Sunday-first index from 0 to 6.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.velsadex.slib.BuildConfig;
import com.velsadex.slib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SDateTime {
    private static final String TAG = "SDateTime";
    private static final boolean DEBUG = false;

    private static final int MID_DAY_CLOCK = 12 * 60;   //中午
    public static final int CLOCK_VALUE_MAX = 24 * 60;
    public static final int DAY_SECOND = 24 * 60 * 60;

    /**
     * Day 0, 1970-01-01, was a Thursday, which is index 4 when Sunday is 0 as in
     * getWeekdayNameResId.
     */
    private static final int DEPOCH_FIRST_WEEKDAY = 4;  //知识点：第一个day从哪个weekday开始

    /**
     * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    public static String getTimeString(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        return min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * clockMin is minutes after midnight, wrapped by 1440 for the hour and AM/PM; 870 gives
     * "14:30" in 24-hour mode or "2:30 PM" otherwise, 0 gives "12:00 AM", and a negative value
     * gives "".
     */
    public static String getClockString(Context context, int clockMin) {
        if (clockMin >= 0) {
            String format;
            int hour;
            int min;
            if (DateFormat.is24HourFormat(context)) {
                format = "%02d:%02d";
                hour = (clockMin % CLOCK_VALUE_MAX) / 60;
            } else {
                format = "%d:%02d %cM";
                hour = (clockMin % CLOCK_VALUE_MAX) / 60 % 12;
                if (hour == 0) hour = 12;
            }
            min = clockMin % 60;
            char ap = ((clockMin % CLOCK_VALUE_MAX) < MID_DAY_CLOCK) ? 'A' : 'P';
            return String.format(Locale.getDefault(), format, hour, min, ap);
        }
        return "";
    }

    /**
     * Minutes after local midnight for epoch in the default time zone; 09:15 yields 9 * 60 + 15 =
     * 555.
     */
    public static int getClock(int epoch) {
        Calendar calendar = Calendar.getInstance();
        // The long multiply keeps epoch * 1000 from overflowing int.
        long r = epoch * 1000L;

        calendar.setTimeInMillis(r);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        log("------------>>> hour: " + hour);
        log("------------>>> min: " + min);
        return hour * 60 + min;
    }

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Parses "yyyy-MM-dd" as local midnight in the default time zone; null, empty or unparsable
     * input returns 0, which the other methods here read as the current time.
     */
    public static int getEpoch(String dateStr) {
        if (dateStr != null && !dateStr.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(formatter.parse(dateStr));
            } catch (ParseException e) {
                log("ParseException: " + e.getMessage());
                return 0;
            }

            return (int) (calendar.getTimeInMillis() / 1000L);
        }
        return 0;
    }

    /**
     * Returns the first second of the month containing epochTime, in the default time zone.
     */
    public static int getMonthBegin(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(valLong);

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Milliseconds are never reset, but the division by 1000 drops them.
        int epoch = (int) (calendar.getTimeInMillis() / 1000L);
        log("getMonthBegin: " + epoch);
        return epoch;
    }

    public static int getMonthEnd(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(valLong);

        // Moving to day 1 and then one month ahead lands on 00:00:00 of the following month, with
        // December rolling into the next year; minus one second is 23:59:59 on the last day of the
        // input's month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int epoch = (int) (calendar.getTimeInMillis() / 1000L) - 1;
        log("getMonthEnd: " + epoch);
        return epoch;
    }

    /**
     * Counts the days in the month holding epochTime: the local year and month are copied onto a
     * GMT calendar so its midnights are exact multiples of DAY_SECOND, and the day numbers of the
     * first and last day are subtracted; a 30-day month gives 29 + 1 = 30.
     */
    public static int getMonthDayMax(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();
        int gYear;
        int gMonth;

        calendar.setTimeInMillis(valLong);
        gYear = calendar.get(Calendar.YEAR);
        gMonth = calendar.get(Calendar.MONTH);
        // The zone changes only after year and month are read, so they stay those of the local
        // date.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, gYear);
        calendar.set(Calendar.MONTH, gMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long t0 = calendar.getTimeInMillis();
        int epoch0 = (int) (t0 / 1000L);
        int depoch0 = epoch0 / DAY_SECOND;
        log("getMonthBegin: " + depoch0);

        // The calendar was changed above, so the same setup runs again before stepping to the last
        // day.
        calendar.setTimeInMillis(valLong);
        gYear = calendar.get(Calendar.YEAR);
        gMonth = calendar.get(Calendar.MONTH);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, gYear);
        calendar.set(Calendar.MONTH, gMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        long t1 = calendar.getTimeInMillis();
        int epoch1 = (int) (t1 / 1000L);
        int depoch1 = epoch1 / DAY_SECOND;
        log("getMonthEnd: " + depoch1);

        return depoch1 - depoch0 + 1;
    }

    public static int getYearBegin(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(valLong);

        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int epoch = (int) (calendar.getTimeInMillis() / 1000L);
        log("getYearBegin: " + epoch);
        return epoch;
    }

    /**
     * Rolls to January 1 of the next year and subtracts one second, giving 23:59:59 on December 31
     * local time.
     */
    public static int getYearEnd(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(valLong);

        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int epoch = (int) (calendar.getTimeInMillis() / 1000L) - 1;
        log("getYearEnd: " + epoch);
        return epoch;
    }

    /**
     * Fourteen digits of local date and time, the form isTimestampSuffix accepts.
     */
    public static String getTimestampSuffix() {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getInstance();
        formatter.applyPattern("yyyyMMddHHmmss");
        return formatter.format(new Date());
    }

    /**
     * Only a non-null 14-character string is rebuilt as "yyyy-MM-dd HH:mm:ss" and parsed with
     * Locale.US; the result is true when that parse succeeds.
     */
    public static boolean isTimestampSuffix(String str) {
        String s;
        if (str == null) return false;
        if (str.length() != 14) return false;
        s = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8);
        s += " " + str.substring(8, 10) + ":" + str.substring(10, 12) + ":" + str.substring(12, 14);
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public static int getWeekdayNameResId(Calendar date) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
        // Sunday-first index 0 to 6.
        int day = date.get(Calendar.DAY_OF_WEEK) - 1;
        return getWeekdayNameResId(day);
    }

    /**
     * Indexes 0 to 6 map to the seven weekday strings; any other value returns 0, which is not a
     * valid resource id.
     */
    public static int getWeekdayNameResId(int weekday) {
        switch (weekday) {
            case 0:
                return R.string.slib_ww0;
            case 1:
                return R.string.slib_ww1;
            case 2:
                return R.string.slib_ww2;
            case 3:
                return R.string.slib_ww3;
            case 4:
                return R.string.slib_ww4;
            case 5:
                return R.string.slib_ww5;
            case 6:
                return R.string.slib_ww6;
            default:
                return 0;
        }
    }

    /**
     * For depoch >= 0 the result is 0 to 6 with Sunday as 0; depoch 0 gives 4 and depoch 3 gives
     * 0.
     */
    public static int getDepochWeekday(int depoch) {
        return (depoch + DEPOCH_FIRST_WEEKDAY) % 7;
    }

    /**
     * The local year, month and day are moved onto a GMT calendar; whatever time of day remains is
     * dropped by the integer division by DAY_SECOND, so a local date three days after 1970-01-01
     * yields 3.
     */
    public static int getDepoch(int epochTime) {
        long valLong = epochTime == 0 ? System.currentTimeMillis() : epochTime * 1000L;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(valLong);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        int epoch0 = (int) (calendar.getTimeInMillis() / 1000L);
        int depoch0 = epoch0 / DAY_SECOND;
        log("depoch " + depoch0);

        return depoch0;
    }

    public static int getDayBeginEpoch(int depoch) {
        // Zero and negative values stand for today, so day 0 itself cannot be requested.
        if (depoch <= 0) {
            depoch = getDepoch(0);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        // The long cast comes first because depoch * 86400 * 1000 overflows int; reading the
        // fields at GMT recovers the date getDepoch encoded.
        calendar.setTimeInMillis((long) depoch * DAY_SECOND * 1000L);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // A fresh default-zone calendar turns that date into local midnight; its leftover
        // milliseconds vanish in the division by 1000.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * The one-argument overload takes a depoch, while the two-argument one takes epoch seconds.
     */
    public static String getDateString(int depoch) {
        int epoch = getDayBeginEpoch(depoch);
        return getDateString(epoch, null);
    }

    /**
     * Formats in the default time zone, with a null delimiter giving yyyy-MM-dd; format(Object)
     * reads the Long as milliseconds since the epoch, and any formatting exception yields "".
     */
    public static String getDateString(int epoch, String delimiter) {
        if (delimiter == null) delimiter = "-";

        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getInstance();
        formatter.applyPattern("yyyy" + delimiter + "MM" + delimiter + "dd");

        long epochMs = epoch * 1000L;
        try {
            return formatter.format(epochMs);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    public static String getDateStringWithPattern(int epoch, String pattern) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getInstance();
        formatter.applyPattern(pattern);
        try {
            return formatter.format(epoch * 1000L);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Prints only when both the build debug flag and the local DEBUG constant are true.
     */
    private static void log(String cont) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
