/*
 * Gates ad display on the time since the last shown ad, read from SConfigsBase as epoch seconds
 * and compared against a threshold held in static state that setup() replaces for every later
 * call.
 */
package com.velsadex.slib.strategy;

import android.util.Log;

import com.velsadex.slib.BuildConfig;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdStrategy {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdStrategy";

    private static final int DEFAULT_PROB_PASS = 5;
    private static final int DEFAULT_MIN_INTERVAL = 180;

    private static int sMinInterval = DEFAULT_MIN_INTERVAL;

    public static void setup(int minInterval) {
        sMinInterval = minInterval;
    }

    /**
     * Returns true only when 0 <= now - last < sMinInterval; with 180, last 1000 and now 1100 the
     * gap of 100 passes, while a gap of 180 or a last time later than now gives false.
     */
    public static boolean pass() {
        int curTime = SDateTime.getEpochTime();
        int lastTime = SConfigsBase.getLastShowAdTime();
        int interval = curTime - lastTime;

        if (interval < sMinInterval) {
            if (curTime < lastTime) {
                log("interval DENIED curTime" + curTime + " last" + lastTime + " interval" + interval);
                return false;
            } else {
                log("interval PASS curTime" + curTime + " last" + lastTime + " interval" + interval);
                return true;
            }
        }

        log("DENIED");

        return false;
    }

    private static void log(String cont) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
