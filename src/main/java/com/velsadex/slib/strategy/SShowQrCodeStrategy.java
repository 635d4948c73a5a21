package com.velsadex.slib.strategy;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

/**
 * Shows the QR code dialog once every INTERVAL_DAYS days, counted from the day it was last shown
 * (the first day the app runs counts as shown).
 */
public class SShowQrCodeStrategy {
    private static final int INTERVAL_DAYS = 30;

    public static void check(SActivityBase activity) {
        int today = SDateTime.getDepoch(0);
        int last = SConfigsBase.getShowQrCodeDepoch();
        if (last > 0 && today - last < INTERVAL_DAYS) return;
        SConfigsBase.setShowQrCodeDepoch(today);
        if (last > 0) {
            SQrCodeDlg.showDialog(activity);
        }
    }
}
