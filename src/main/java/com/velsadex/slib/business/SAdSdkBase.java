/*
 * Abstract base for ad SDK adapters: subclasses supply showing, fetching, rewarded playback and
 * the member prompt. The base decides when ads are barred and tracks which dialogs are open. Ads
 * are barred for VIP accounts, or when server flags are present but carry neither "T" nor the
 * current channel's letter. onAppCreate has to run before adCtrlForbidden meets non-empty flags,
 * because the channel switch reads sChannel. A bitmask of open dialogs keeps ready false until
 * each opened dialog is marked closed.
 */
package com.velsadex.slib.business;

import android.app.Activity;
import android.app.Application;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

@SuppressWarnings( { "unused", "rawtypes" })
public abstract class SAdSdkBase {
    private static final String TAG = "SAdSdkBase";
    public static final boolean DEBUG = false;

    private static final int DIALOG_ID_MAX = SAdController.DIALOG_ID_MAX;
    // Bit i set means dialog id i is open; onAppStart clears the whole mask.
    private int mDialogMask = 0;

    private static String sChannel;

    public boolean forbidden() {
        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isVip()) {
            log("Skip ads for VIP -------------");
            return true;
        }
        return adCtrlForbidden();
    }

    public abstract void show(SActivityBase ctx);
    public abstract void fetch(SActivityBase ctx);
    public interface RewardedAdEventHandler {
        void onDone(boolean rewarded);
    }
    public abstract void playRewardedAd(SActivityBase ctx, RewardedAdEventHandler eventHandler);

    public abstract boolean askMemberOrWatchVideo();
    public abstract void askMemberOnFinished();

    public boolean popAdsEnabled() {return false;}

    // Example: flags "H" on channel "Huawei" allow ads, while flags "G" on "Play" bar them.
    // Unlisted channels follow the "Y" rule, and no flags at all means ads are allowed.
    public boolean adCtrlForbidden() {
        final String flags = SConfigsBase.getServerFlags();
        if (flags == null || flags.isEmpty()) return false;
        log("flags: " + flags);
        if (flags.contains("T")) return false;
        switch (sChannel) {
            case "Huawei":
                if (flags.contains("H")) return false;
                break;
            case "Play":
                if (flags.contains("Y")) return false;
                break;
            case "Global":
                if (flags.contains("G")) return false;
                break;
            default:
                if (flags.contains("Y")) return false;
                break;
        }
        return true;
    }

    public void onAppCreate(Application app) {
        sChannel = SAppInfo.getChannel(app);
    }

    public void onAppStart(Activity ctx) {
        mDialogMask = 0;
    }

    public void onAppMoveToForeground() {
    }

    //return true: can show at this moment (no dialog is opened)
    public boolean ready(SActivityBase ctx) {
        // Clears bits above the known ids before testing; with 4 ids, only bits 0 to 3 are kept.
        mDialogMask &= (1 << DIALOG_ID_MAX) - 1;
        return mDialogMask == 0;
    }

    //marks a dialog as opened or closed
    public final void setDialogOpened(int dialog, boolean opened) {
        log("misqinqin setDialogOpened " + dialog + " -> " + opened);
        // Ids outside 0 to DIALOG_ID_MAX-1 are ignored; for example, opening dialog 2 sets the bit
        // with value 4.
        if (dialog >= 0 && dialog < DIALOG_ID_MAX) {
            int flag = 1 << dialog;
            if (opened) mDialogMask |= flag;
            else mDialogMask &= ~flag;
        }
        log("misqinqin mask " + mDialogMask);
    }

    //----------------------------------------------------------

    private static void log(String msg) {
    }
}
