// Stand-in for the ad network SDK: no ad network is reachable here, so there is never an ad to show.
package com.velsadex.slib.ad.business;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdSdkBase;

public class SAdSdk extends SAdSdkBase {

    public SAdSdk() {
    }

    @Override
    public void show(SActivityBase ctx) {
    }

    @Override
    public void fetch(SActivityBase ctx) {
    }

    /** No video can be played, so the watch ends unrewarded. */
    @Override
    public void playRewardedAd(SActivityBase ctx, RewardedAdEventHandler eventHandler) {
        if (eventHandler != null) eventHandler.onDone(false);
    }

    /** With no videos, the join-member dialog offers the week member instead. */
    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    @Override
    public void askMemberOnFinished() {
    }
}
