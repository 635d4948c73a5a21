/*
 * SQqSdkBase subclass whose overrides take their arguments and do nothing, and whose getInstance
 * returns null.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.opensdk.SQqSdkBase;

public class SQqSdk extends SQqSdkBase {
    private static final String TAG = "SQqSdk";
    private static final boolean DEBUG = false;

    /**
     * Returns null for any context, so callers must null-check the result before use.
     */
    public static SQqSdk getInstance(final Context context) {
        return null;
    }

    @Override
    public void logout(final Context context) {
    }

    @Override
    public void signIn(final SActivityBase host) {
    }

    @Override
    public void setEventHandler(EventHandler handler) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
