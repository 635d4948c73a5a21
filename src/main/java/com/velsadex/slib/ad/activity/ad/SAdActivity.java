package com.velsadex.slib.ad.activity.ad;

import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SAdActivityBase;

/**
 * Description:
 *
 *     Provide an activity to reuse interstitial ad. Normally, there are two ways
 * to show ad.
 *         1. Put interstitial ad related stuff to current client project.
 *         2. Use this pre-defined one in this lib.
 *
 * Usage:
 *
 *     1. Add the following to AndroidManifest.xml.
 * <activity android:name="com.velsadex.slib.ad.activity.ad.SAdActivity" />
 *
 *     2. Use SAdActivityBase to show ad.
 */

public class SAdActivity extends SAdActivityBase {
    private static final String TAG = "SAdActivity";
    private static final boolean DEBUG = true;

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    private SInterstitialAd mSInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created before super.onCreate, so mSInterstitialAd is already set when
        // any base-class step runs; showAd dereferences it without a null check.
        mSInterstitialAd = new SInterstitialAd(this, new SInterstitialAd.AdEventHandler() {
            @Override
            public void done() {
                log("done");
                close();
            }

            @Override
            public void fail(String err) {
                log("ERR: "  + err);
                // Only NOT_READY_YET closes the activity. A LOAD_FAIL leaves it open, and an ad
                // that is later shown still ends it through done().
                if (err.equals(SInterstitialAd.ERR_NOT_READY_YET)) close();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showAd() {
        super.showAd();
        mSInterstitialAd.show();
    }
}
