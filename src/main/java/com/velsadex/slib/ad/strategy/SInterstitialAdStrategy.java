/*
 * Counts ticks between ads: tick adds one and wraps to 0 once the count passes the shared
 * interval, so interval 5 gives 1 to 5 and then 0.
 */
package com.velsadex.slib.ad.strategy;

public class SInterstitialAdStrategy {
    private static final String TAG = "SInterstitialAdStrategy";
    private static final boolean DEBUG = false;
    private static final int DEFAULT_INTERVAL = 5;
    private static int sInterval = DEFAULT_INTERVAL;

    /**
     * Changes the interval for every caller, since it is static; the value is not range-checked.
     */
    public static void setup(int interval) {
        sInterval = interval;
    }

    public static int tick(int tickCnt) {
        int result = tickCnt + 1;
        return result > sInterval ? 0 : result;
    }
}
