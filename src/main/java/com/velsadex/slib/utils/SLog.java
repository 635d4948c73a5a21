/*
 * Passes debug messages straight to the platform log with no filtering.
 */
package com.velsadex.slib.utils;

import android.util.Log;

public class SLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
