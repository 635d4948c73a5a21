package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Payment backend driven by SPayController. The controller advances or ends a payment only when a
 * handler is called.
 */
public abstract class SPaySdkBase {

    public interface EventHandler {
        // errCode: 0 if no error
        // errCode: 1 if user cancelled
        // errCode other than 0: if other error occurred
        // errMsg: can be null if no error (errCode == 0)
        // errMsg: an error description filled up if error occurred (errCode != 0)
        void onDone(int errCode, String errMsg);
    }

    public static final boolean DEBUG = false;
    private static final String TAG = "SPaySdkBase";

    public abstract boolean available(Context context);
    public abstract String paymentUnit();
    public abstract int payLogoRes();
    public abstract void makeOrder(SPayment payment, SActivityBase actBase, EventHandler handler);
    public abstract void makePayment(SActivityBase actBase, EventHandler handler);
    /**
     * The default never calls the handler, so no async status is reported.
     */
    public void onResume(SActivityBase actBase, EventHandler handler) {
    }
    public abstract void cancelPayment(EventHandler handler);

    private static void log(String msg) {
    }
}
