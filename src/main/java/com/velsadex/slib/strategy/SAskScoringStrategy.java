package com.velsadex.slib.strategy;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SNet;

/**
 * Asks for a rating once the screens have been resumed ASK_AT_COUNT times, until the user has
 * scored. "Later" and cancel put the question off by starting the count again.
 */
public class SAskScoringStrategy {
    private static final int ASK_AT_COUNT = 30;

    public static void check(final SActivityBase activity) {
        if (SConfigsBase.isAlreadyScored()) return;
        int count = SConfigsBase.getScoreCheckCount() + 1;
        SConfigsBase.setScoreCheckCount(count);
        if (count < ASK_AT_COUNT) return;

        SAskScoringDlg.showDialog(activity, new SAskScoringDlg.EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(activity);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onAskLater() {
                SConfigsBase.setScoreCheckCount(0);
            }

            @Override
            public void onCancel() {
                SConfigsBase.setScoreCheckCount(0);
            }
        });
    }
}
