/*
 * Drives the shared AdMob rewarded video for one owner activity, reading ids from manifest
 * meta-data and starting a load at construction. show() either plays a video that is already
 * loaded, or sets the static sWaitForShow flag, starts a load and opens a spinning waiting window.
 * The listener then plays the video once it loads or, past the retry limit, closes the window and
 * reports false. A reward reports true, and every close starts a fresh load. The owner forwards
 * onResume, onPause and onDestroy so the ad instance follows its lifecycle.
 */
package com.velsadex.slib.ad.activity.ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Description:
 *     A video ad with reward item.
 *
 * Usage:
 *     1. Add ad related stuff to AndroidManifest.xml.
 * <meta-data
 *      android:name="com.velsadex.video.ad.admob.app.id"
 *      android:value="Replace your id here." />
 * <meta-data
 *      android:name="com.velsadex.video.ad.admob.unit.id"
 *      android:value="Replace your id here." />
 *     2. Activity needs re-define the following.
 *     o onResume
 *     o onPause
 *     o onDestroy
 *     3. Create a SRewardVideoAd object in onCreate method.
 */

public class SRewardVideoAd {
    private static final String TAG = "SRewardVideoAd";
    private static final boolean DEBUG = false;

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    private static final String APP_ID = "com.velsadex.video.ad.admob.app.id";
    private static final String UNIT_ID = "com.velsadex.video.ad.admob.unit.id";
    /**
     * The first consecutive load failure raises mRetryCnt to 1 and reloads; the second raises it
     * to 2, which exceeds this limit and ends retrying.
     */
    private static final int RETRY_MAX = 1; //2 times: first try + 1

    private int mRetryCnt;
    private Activity mOwner;
    private RewardedVideoAd mRewardedVideoAd;
    private SWaitingWindow mSWaitingWindow;
    private OnRewardResult mOnRewardResult;
    private String mUnitId;
    /**
     * Both flags are static, so every instance shares them. sWaitForShow means a show was
     * requested before any video was loaded; sVideoPlaying means show() started a video and no
     * close has arrived yet.
     */
    private static boolean sWaitForShow = false;
    private static boolean sVideoPlaying = false;

    public SRewardVideoAd(Activity activity) {
        mOwner = activity;
        ViewGroup rootViewGroup = (ViewGroup) mOwner.getWindow().getDecorView();
        mSWaitingWindow = new SWaitingWindow(rootViewGroup, SWaitingWindow.ANIM_TYPE_SPINNING);

        ApplicationInfo app;
        String appId;
        try {
            app = mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData != null ? app.metaData : Bundle.EMPTY;
            appId = metaData.getString(APP_ID);
            mUnitId = metaData.getString(UNIT_ID);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
            mUnitId = "";
            // The ad object stays null here, and onResume, onPause and onDestroy skip it in that
            // case.
            return;
        }
        MobileAds.initialize(activity, appId);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mOwner);
        RewardedVideoAdListener listener = mRewardedVideoAd.getRewardedVideoAdListener();
        // A listener already set on the shared instance is replaced, so callbacks use the owner,
        // waiting window and reward callback of this object.
        if (listener != null) {
            log("replace old listener");
        }
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    log("onRewardedVideoAdLoaded");
                    // A successful load clears the failure count, so the next run of failures
                    // starts from zero.
                    mRetryCnt = 0;
                    // Only a pending show request plays the video here; a background load just
                    // leaves it ready for the next show().
                    if (sWaitForShow) {
                        sWaitForShow = false;
                        mRewardedVideoAd.show();
                        sVideoPlaying = true;
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    log("onRewardedVideoAdOpened");
                    // Removes the waiting window that show() opened, now that the video is on
                    // screen.
                    mSWaitingWindow.close();
                }

                @Override
                public void onRewardedVideoStarted() {
                    log("onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    log("onRewardedVideoAdClosed");
                    sVideoPlaying = false;
                    // Preloads the next video so a later show() can play it at once.
                    mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    log("onRewarded");
                    if (mOnRewardResult != null) mOnRewardResult.rewardResult(true);
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    log("onRewardedVideoAdLeftApplication");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int err) {
                    log("onRewardedVideoAdFailedToLoad " + err);
                    // A load failure that arrives while a video is marked as playing is ignored
                    // and does not count toward the retry limit.
                    if (sVideoPlaying) {
                        log("onRewardedVideoAdClosed sVideoPlaying");
                        return;
                    }
                    mRetryCnt++;
                    if (mRetryCnt > RETRY_MAX) {
                        mRetryCnt = 0;
                        // The reward callback receives false only when a caller is waiting; a
                        // failed background preload is dropped without notice.
                        if (sWaitForShow) {
                            mSWaitingWindow.close();
                            if (mOnRewardResult != null) mOnRewardResult.rewardResult(false);
                            sWaitForShow = false;
                        }
                    } else mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
        mRetryCnt = 0;
        // Another instance may already have loaded the shared ad, and in that case no new request
        // is sent.
        if (!mRewardedVideoAd.isLoaded()) {
            log("UnitId: " + mUnitId);
            mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
        }
    }

    public void onResume() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.resume(mOwner);
    }

    public void onPause() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.pause(mOwner);
    }

    public void onDestroy() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(mOwner);
        mSWaitingWindow.close();
    }

    public void show() {
        if (!mRewardedVideoAd.isLoaded()) {
            log("UnitId: " + mUnitId);
            sWaitForShow = true;
            mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
            // The window stays open until the listener closes it, either when the video opens or
            // when loading fails past the retry limit.
            mSWaitingWindow.open(mOwner, "");
        } else {
            // Showing directly resets the retry count and clears any stale waiting request.
            mRetryCnt = 0;
            sWaitForShow = false;
            mRewardedVideoAd.show();
            sVideoPlaying = true;
        }
    }

    public interface OnRewardResult {
        void rewardResult(boolean rewarded);
    }

    public void setOnRewardResult(OnRewardResult onRewardResult) {
        mOnRewardResult = onRewardResult;
    }
}
