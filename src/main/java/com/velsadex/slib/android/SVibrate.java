package com.velsadex.slib.android;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

/**
 * Durations are in milliseconds; vibrating needs the VIBRATE permission.
 */
public class SVibrate {
    private static final String TAG = "SVibrate";
    private static final boolean DEBUG = false;

    /**
     * Preset durations for vibrate(Context, long).
     */
    public static final long SHORT_VIB = 50;
    public static final long NORMAL_VIB = 100;
    public static final long LONG_VIB = 200;

    public static void vibrate(Context context, long mills) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(mills);
    }

    /**
     * Compose a vibrate effect.
     * @param context   Context
     * @param pattern   An array of longs of times for which to turn the vibrator on or off, starting with off.
     * @param repeat    The index in pattern to repeat from. If set to -1 then there is no repeat.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat);
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
