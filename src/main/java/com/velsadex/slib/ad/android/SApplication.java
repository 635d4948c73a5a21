/*
 * Application subclass that stores itself in a static field in onCreate, after the base class
 * setup, so getInstance returns it; before onCreate runs, getInstance returns null.
 */
package com.velsadex.slib.ad.android;

import android.app.Application;
import android.util.Log;

import com.velsadex.slib.android.SApplicationBase;

public class SApplication extends SApplicationBase {
    private static final String TAG = "SAdApplication";
    private static final boolean DEBUG = false;

    private static SApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        config(this);
    }

    public static SApplication getInstance() {
        return instance;
    }

    private void config(Application host) {
    }

    private static void log(String cont) {
        // DEBUG is a compile-time false constant, so these logs are never written.
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
