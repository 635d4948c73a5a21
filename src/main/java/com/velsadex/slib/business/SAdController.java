/*
 * Lazily created singleton that fronts whichever SAdSdkBase was installed through setSdk. Until
 * one is set, every call returns early, ready reports false and adCtrlForbidden reports true.
 * onResume drives display: it prefetches ads, then picks at most one of a pending show request, a
 * pop ad, or a join-member prompt after an ad was just shown. Rewarded ads report through SCoreApi
 * before the caller's handler sees the SDK's rewarded flag, and dialog open or close flags are
 * forwarded to the SDK, which uses them for readiness.
 */
package com.velsadex.slib.business;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.dialog.SJoinMemberDlg;

@SuppressWarnings({"unused", "rawtypes"})
public class SAdController {
    private static final String TAG = "SAdController";
    public static final boolean DEBUG = false;

    // Created on the first getInstance call and kept in this static field afterwards.
    private static SAdController sInstance = null;

    // When true, onResume skips the pop-ad branch.
    private boolean mStartFromInsider;
    // Set by setAdJustShown and consumed by onResume, which then prompts the user to join as a
    // member once.
    private boolean mAdJustShown;
    // One-shot request from toShow; onResume clears it before showing.
    private boolean mToShow;

    private SAdSdkBase mAdSdk;

    public static SAdController getInstance() {
        if (sInstance == null) sInstance = new SAdController();
        return sInstance;
    }

    private SAdController() { }

    public void setStartFromInsider(boolean startFromInsider) {
        mStartFromInsider = startFromInsider;
    }

    public void setAdJustShown() {
        mAdJustShown = true;
    }

    // Reads a manifest meta-data string under key; missing meta-data, a null value, a value of one
    // character or less, or a lookup failure all yield an empty string.
    public static String getUnitId(Context ctx, String key) {
        String unitId = "";
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) unitId = appInfo.metaData.getString(key);
            if (unitId == null || unitId.length() <= 1) unitId = "";
            else log( "unitId: ***");
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return unitId;
    }

    private void askMemberFinished() {
        mAdSdk.askMemberOnFinished();
    }

    // The coin count and extra JSON from the report are dropped; the handler receives only the
    // rewarded flag that came from the ad SDK.
    private static void rewardDone(SAdSdkBase.RewardedAdEventHandler eventHandler, boolean isRewardCorrect, int rewardCoins, @Nullable String extraJson) {
        if (eventHandler != null) eventHandler.onDone(isRewardCorrect);
    }

    private static void reportWatchedRewardedAd(SActivityBase ctx, SAdSdkBase.RewardedAdEventHandler eventHandler, boolean isRewardedAd) {
        // The caller's handler runs from this report callback, so it fires only when SCoreApi
        // invokes the callback.
        SCoreApi.getInstance().reportWatchedRewardedAd(ctx, (code, msg) -> rewardDone(eventHandler, isRewardedAd, code, msg));
    }

    public boolean ready(SActivityBase ctx) {
        if (mAdSdk == null) return false;
        return mAdSdk.ready(ctx);
    }

    public void toShow() {
        mToShow = true;
    }

    public void askJoinMember(SActivityBase ctx) {
        if (mAdSdk == null) return;
        SJoinMemberDlg.showDialog(ctx, mAdSdk.askMemberOrWatchVideo() ? SJoinMemberDlg.ActType.WATCH_VIDEO : SJoinMemberDlg.ActType.WEEK_MEMBER, this::askMemberFinished);
    }

    public void playRewardedAd(SActivityBase ctx, SAdSdkBase.RewardedAdEventHandler eventHandler) {
        if (mAdSdk == null) return;
        mAdSdk.playRewardedAd(ctx, rewarded -> reportWatchedRewardedAd(ctx, eventHandler, rewarded));
    }

    public void onResume(SActivityBase ctx) {
        if (mAdSdk == null) return;
        // The two conditions are checked independently, so both can trigger a fetch on the same
        // resume.
        if (ctx.needLoadAds()) mAdSdk.fetch(ctx);
        if (mAdSdk.popAdsEnabled()) mAdSdk.fetch(ctx);
        // Once the activity reports its resume finished, only the prefetching above happens.
        if (ctx.resumeFinished()) return;
        // At most one branch runs per resume: an explicit request first, then pop ads unless
        // started from inside, then a join-member prompt after an ad was just shown.
        if (mToShow) {
            mToShow = false;
            show(ctx);
        } else if (mAdSdk.popAdsEnabled() && !mStartFromInsider) {
            show(ctx);
        } else if (mAdJustShown) {
            mAdJustShown = false;
            askJoinMember(ctx);
        }
    }

    public void show(SActivityBase ctx) {
        if (mAdSdk == null) return;
        // forbidden also blocks VIP accounts, not only the server flags.
        if (mAdSdk.forbidden()) return;
        mAdSdk.show(ctx);
    }

    public boolean adCtrlForbidden() {
        if (mAdSdk == null) return true;
        return mAdSdk.adCtrlForbidden();
    }

    public void setSdk(SAdSdkBase sdk) {
        mAdSdk = sdk;
    }

    public SAdSdkBase getSdk() {
        return mAdSdk;
    }

    //dialog ids & count
    public static final int DIALOG_ID_MAX = 4;
    // These ids are bit positions in the SDK's dialog mask, so each must stay below DIALOG_ID_MAX.
    public static final int DIALOG_JOIN_MEMBER = 0;
    public static final int DIALOG_BUY_MEMBER = 1;
    public static final int DIALOG_DONATE = 2;
    public static final int DIALOG_PAY_RESULT = 3;
    public void setDialogOpened(int dialog, boolean opened) {
        if (mAdSdk == null) return;
        mAdSdk.setDialogOpened(dialog, opened);
    }

    private static void log(String msg) {
    }
}
