// Stand-in for the billing service SDK: no billing service is reachable here, so every payment ends unpaid.
package com.velsadex.slib.ad.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;

public class SPaySdk extends SPaySdkBase {

    public SPaySdk() {
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public String paymentUnit() {
        return "$";
    }

    /** No logo. */
    @Override
    public int payLogoRes() {
        return 0;
    }

    /** No order is made with a billing service, so no order id is set. */
    @Override
    public void makeOrder(SPayment payment, SActivityBase actBase, EventHandler handler) {
        handler.onDone(0, null);
    }

    /** Nothing is paid: the payment ends as cancelled. */
    @Override
    public void makePayment(SActivityBase actBase, EventHandler handler) {
        handler.onDone(SPayController.ERR_CANCELLED, "No billing service.");
    }

    @Override
    public void cancelPayment(EventHandler handler) {
        handler.onDone(0, null);
    }
}
