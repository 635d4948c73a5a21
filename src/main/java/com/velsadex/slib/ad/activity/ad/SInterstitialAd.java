/*
 * Wraps one AdMob interstitial whose app and unit ids come from the application's manifest
 * meta-data, loading it at construction and again after each close. Callers either show it
 * directly with show(), which reports ERR_NOT_READY_YET when nothing is loaded, or call check(),
 * which lets SInterstitialAdStrategy.tick decide from a stored counter whether this call shows the
 * ad. Both paths record the current epoch time through SConfigsBase before showing. Close and
 * load-failure callbacks go to the AdEventHandler, which setAdEventHandler can replace at any
 * time.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.velsadex.slib.ad.strategy.SInterstitialAdStrategy;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

/**
 * Description:
 *     The strategy is defined in SInterstitialAdStrategy.
 *
 * Usage:
 *     1. Add ad related info to AndroidManifest.xml.
 * <meta-data
 *      android:name="com.velsadex.ad.admob.appid"
 *      android:value="[APP_ID]" />
 * <meta-data
 *      android:name="com.velsadex.ad.admob.unitid"
 *      android:value="[UNIT_ID]" />
 *     2. Add the play-services-ads dependency to build.gradle (app).
 *     3. Sync project after adding/modifying dependencies.
 *     4. Create a SInterstitialAd instance and add ad event handle method.
 */

public class SInterstitialAd {
    private static final String TAG = "SInterstitialAd";
    private static final boolean DEBUG = true;

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    /**
     * done() follows a closed ad; fail() receives ERR_LOAD_FAIL from a failed load, or
     * ERR_NOT_READY_YET from show() when no ad is loaded.
     */
    public interface AdEventHandler {
        void done();
        void fail(String err);
    }

    private static final String AD_APP_ID = "com.velsadex.ad.admob.appid";
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.unitid";

    public static final String ERR_NOT_READY_YET = "NOT_READY_YET";
    public static final String ERR_LOAD_FAIL = "LOAD_FAIL";

    private InterstitialAd mInterstitialAd;
    private AdEventHandler mAdEventHandler;
    /**
     * Passed to SInterstitialAdStrategy.tick on each check() that finds a loaded ad; it starts at
     * -1, and the ad is shown only when tick returns 0.
     */
    private int mTickCnt = -1;

    public SInterstitialAd(Context context, AdEventHandler adEventHandler) {
        mAdEventHandler = adEventHandler;
        String appId, unitId;
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing meta-data falls back to an empty bundle, so both ids come back null instead
            // of throwing.
            Bundle metaData = app.metaData != null ? app.metaData : Bundle.EMPTY;
            appId = metaData.getString(AD_APP_ID);
            unitId = metaData.getString(AD_UNIT_ID);
            log("appId: ***");
            log("unitId: ***");
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
            // Returning here skips MobileAds setup, so mInterstitialAd stays null, load() does
            // nothing and show() reports ERR_NOT_READY_YET.
            return;
        }

        MobileAds.initialize(context, appId);
        // A null or empty unit id skips creating the ad object, which gives the same not-ready
        // outcome.
        if (unitId != null && !unitId.isEmpty()) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(unitId);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    log("onAdClosed");
                    super.onAdClosed();
                    //set next ad
                    load();
                    if (mAdEventHandler != null) mAdEventHandler.done();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    log("onAdFailedToLoad " + i);
                    super.onAdFailedToLoad(i);
                    // Load failures are reported but not retried; the only other load comes after
                    // a close.
                    if (mAdEventHandler != null) mAdEventHandler.fail(ERR_LOAD_FAIL);
                }

                @Override
                public void onAdLeftApplication() {
                    log("onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    log("onAdOpened");
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    log("onAdLoaded");
                    super.onAdLoaded();
                }
            });
            load();
        }
    }

    private void load() {
        if (mInterstitialAd != null) mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void setAdEventHandler(AdEventHandler eventHandler) {
        mAdEventHandler = eventHandler;
    }

    public void show() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            mInterstitialAd.show();
        } else {
            if (mAdEventHandler != null) mAdEventHandler.fail(ERR_NOT_READY_YET);
        }
    }

    /**
     * Returns true only when an ad is loaded and the strategy counter lands on 0, and the ad is
     * shown in that case. With no loaded ad, mTickCnt is left unchanged and the handler hears
     * nothing.
     */
    public boolean check() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mTickCnt = SInterstitialAdStrategy.tick(mTickCnt);
            if (mTickCnt == 0) {
                SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
                mInterstitialAd.show();
                return true;
            }
        }
        return false;
    }
}
