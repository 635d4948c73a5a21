// Stand-in for Google Mobile Ads (legacy API): no ad network is reachable, so nothing is set up.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static RewardedVideoAd sRewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    /** One shared instance for the app, as the real SDK hands out. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideoAd == null) sRewardedVideoAd = new RewardedVideoAd();
        return sRewardedVideoAd;
    }
}
