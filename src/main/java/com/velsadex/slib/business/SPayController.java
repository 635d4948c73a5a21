/*
 * Drives one in-app purchase through a fixed sequence of states on top of a pluggable payment sdk,
 * and reports each step to the shop server. start copies the item into mPayment and calls next,
 * which picks the step from mState. Each step sets the following state, notifies the EventHandler
 * and hands work to the sdk, whose callback calls next again on success or payFailed on error. The
 * sequence is order creation, then payment, then a PYC report, then STATE_PAID. A separate async
 * record, filled by setAsyncPaymentInfo, is reported once the sdk finishes onResume. The single
 * instance comes from getInstance.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SPayController {

    /**
     * The states are numbered in flow order so that isPaying can test the range
     * STATE_PAYING_STARTED to STATE_PAYING_ENDED, and adding a state inside that range changes
     * what counts as paying.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAYING_STARTED = 1;
    public static final int STATE_MAKING_ORDER = 2;
    public static final int STATE_PAYING = 3;
    public static final int STATE_PAYING_ENDED = 4;
    public static final int STATE_PAID = 5;
    public static final int STATE_PAY_FAILED = 6;
    public static final int STATE_PAY_CANCELLED = 7;

    /**
     * These are the error codes stored by payFailed. ERR_CANCELLED (1) matches the sdk's
     * user-cancel code, and it alone leads to STATE_PAY_CANCELLED rather than STATE_PAY_FAILED.
     */
    public static final int ERR_CANCELLED = 1;
    public static final int ERR_TIME_OUT = 2;
    public static final int ERR_MAKE_ORDER_FAILED = 3;
    public static final int ERR_CONNECT_FAILED = 4;
    public static final int ERR_KEY_PARAM_WRONG = 5;
    public static final int ERR_AUTH_FAILED = 6;

    /**
     * None of the 100 and 200 range codes is set in this file, so they can only reach payFailed
     * through an sdk callback's errCode.
     */
    public static final int ERR_GP_OTHER_ERROR = 100;
    public static final int ERR_GP_CONNECT_SETUP_FAILED = 101;
    public static final int ERR_GP_SERVICE_DISCONNECTED = 102;
    public static final int ERR_GP_NO_PRODUCT_DETAILS = 103;
    public static final int ERR_GP_GET_PRODUCT_DETAILS_FAILED = 104;
    public static final int ERR_GP_BILLING_FLOW_FAILED = 105;
    public static final int ERR_GP_CONSUME_FAILED = 106;

    public static final int ERR_WX_OTHER_ERROR = 200;
    public static final int ERR_WX_NOT_INSTALLED = 201;
    public static final int ERR_WX_WRONG_APPID_OR_SIGN = 202;
    public static final int ERR_WX_WRONG_RESPONSE = 203;

    public static final boolean DEBUG = false;
    private static final String TAG = "SPayController";

    public interface EventHandler {
        void onStateUpdated(int newState);
    }

    /**
     * Parsed body of the shop/updprices response; only prices is used, and it is passed whole to
     * SMemberPrices.set.
     */
    public static class ApiUpdPricesResp extends SHttpApi.Resp {
        public static class _Body {
            public int timestamp;
            public int[] prices;
        }

        public _Body body;

        private ApiUpdPricesResp() {
        }
    }

    private static SPayController sInstance = null;

    /**
     * Only setSdk sets this, from the sdk's own check; while it is false, start and cancel return
     * without doing anything.
     */
    private boolean mAvailable;
    private int mState;
    private int mLastErr;
    private String mLastErrMsg;
    private int mAnoId;
    private String mAnoToken;
    /**
     * Copy of the purchase in progress. The sdk fills in its order and payment details through
     * setOrderInfo and setPaymentInfo, and those calls do nothing while it is null.
     */
    private SPayment mPayment;
    /**
     * Payment record that is reported separately on resume; it survives clear and is dropped once
     * it has been posted.
     */
    private SPayment mAsyncPayment;
    private EventHandler mEventHandler;

    private SPaySdkBase mPaySdk;

    private SPayController() {
    }

    /**
     * Creates the instance on first call and runs clear on it, so it starts in STATE_IDLE with no
     * payment.
     */
    public static SPayController getInstance() {
        if (sInstance == null) {
            sInstance = new SPayController();
            sInstance.clear();
        }
        return sInstance;
    }

    private static void log(String msg) {
    }

    public boolean available() {
        return mAvailable;
    }

    public boolean isIdle() {
        return mState == STATE_IDLE;
    }

    public boolean isPaying() {
        // True for states 1 to 4, that is from start until just before the final state is set.
        return mState >= STATE_PAYING_STARTED && mState <= STATE_PAYING_ENDED;
    }

    public boolean paymentFinished() {
        return mState == STATE_PAID || mState == STATE_PAY_FAILED || mState == STATE_PAY_CANCELLED;
    }

    public boolean paymentFailed() {
        return mState == STATE_PAY_FAILED;
    }

    public boolean paymentCancelled() {
        return mState == STATE_PAY_CANCELLED;
    }

    public int getLastErr() {
        return mLastErr;
    }

    public String getLastErrMsg() {
        return mLastErrMsg;
    }

    public int getItemId() {
        return mPayment != null ? mPayment.itemId : 0;
    }

    public String getItemSku() {
        return mPayment != null ? mPayment.sku : "";
    }

    /**
     * Resets only the flow and the anonymous credentials. The last error, handler, sdk,
     * availability and async record keep their values.
     */
    public void clear() {
        mState = STATE_IDLE;
        mAnoId = 0;
        mAnoToken = null;
        mPayment = null;
    }

    /**
     * These anonymous credentials are used by putIdToken only when no saved user account exists.
     */
    public void setAno(int id, String token) {
        mAnoId = id;
        mAnoToken = token;
    }

    public String paymentUnit() {
        return mPaySdk != null ? mPaySdk.paymentUnit() : "";
    }

    /**
     * Passing a null sdk clears mPaySdk but leaves mAvailable at its previous value.
     */
    public void setSdk(SPaySdkBase sdk, Context context) {
        mPaySdk = sdk;
        if (mPaySdk != null) {
            mAvailable = mPaySdk.available(context);
        }
    }

    public SPaySdkBase getSdk() {
        return mPaySdk;
    }

    public int payLogoRes() {
        return mPaySdk != null ? mPaySdk.payLogoRes() : 0;
    }

    public void setItemId(int id) {
        if (mPayment != null) {
            mPayment.itemId = id;
        }
    }

    /**
     * Creates the async record on first use; later calls overwrite the five fields set here, and
     * fields not set here, such as sku, keep their earlier values.
     */
    public void setAsyncPaymentInfo(int itemId, String paymentType, String paymentNo, String note, int paymentTime) {
        if (mAsyncPayment == null) {
            mAsyncPayment = new SPayment();
        }
        mAsyncPayment.itemId = itemId;
        mAsyncPayment.paymentType = paymentType;
        mAsyncPayment.paymentNo = paymentNo;
        mAsyncPayment.note = note;
        mAsyncPayment.paymentTime = paymentTime;
    }

    public void setOrderInfo(String orderId, String orderType, String note, int orderTime) {
        if (mPayment != null) {
            mPayment.orderId = orderId;
            mPayment.orderType = orderType;
            mPayment.note = note;
            mPayment.orderTime = orderTime;
        }
    }

    public void setPaymentInfo(String paymentType, String paymentNo, String note, int paymentTime) {
        if (mPayment != null) {
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = note;
            mPayment.paymentTime = paymentTime;
        }
    }

    /**
     * Same as the four-argument form, but also stores paymentId.
     */
    public void setPaymentInfo(String paymentId, String paymentType, String paymentNo, String note, int paymentTime) {
        if (mPayment != null) {
            mPayment.paymentId = paymentId;
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = note;
            mPayment.paymentTime = paymentTime;
        }
    }

    /**
     * Returns silently, without calling the handler, when payments are unavailable or payment is
     * null. Only itemId, sku, amount and unit are copied into a fresh SPayment, so order and
     * payment fields from an earlier run never carry over. The handler is replaced before the
     * first state change, so it sees STATE_PAYING_STARTED.
     */
    public void start(SActivityBase actBase, SPayment payment, EventHandler handler) {
        if (!mAvailable) return;
        if (payment == null) return;

        mPayment = new SPayment();
        mPayment.itemId = payment.itemId;
        mPayment.sku = payment.sku;
        mPayment.amount = payment.amount;
        mPayment.unit = payment.unit;

        mEventHandler = handler;

        setState(STATE_PAYING_STARTED);
        next(actBase);
    }

    public void cancel() {
        if (!mAvailable) return;
        if (mPaySdk != null) {
            // A cancel the sdk confirms becomes ERR_CANCELLED in onCancelResult; a cancel the sdk
            // reports as failed still ends the flow, with the sdk's error.
            mPaySdk.cancelPayment((errCode, errMsg) -> onCancelResult(errCode, errMsg));
        }
    }

    public void onResume(SActivityBase actBase) {
        if (mPaySdk == null) return;

        // Prices are reloaded (SShopItem.init loads them) and the shop items built before the sdk
        // resumes.
        SShopItem.init(actBase);
        // When the sdk has finished its resume work, onResumeResult posts the async record if one
        // is pending.
        mPaySdk.onResume(actBase, (errCode, errMsg) -> onResumeResult(actBase, errCode, errMsg));
    }

    public void clearAsyncPaymentInfo() {
        mAsyncPayment = null;
    }

    public void updatePrices(SActivityBase actBase) {
        if (actBase == null) return;

        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(actBase));
        params.put("pkg", actBase.getApplicationInfo().packageName);
        // The skus value is a JSON array text listing SShopItem's four skus in fixed order.
        params.put("skus", SShopItem.skus());

        // The purchase flow does not wait for this request. Errors are only logged and leave the
        // stored prices unchanged.
        actBase.httpApi.post("shop/updprices", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUpdPricesResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("updprices onDone resp ");
                if (resp != null) {
                    ApiUpdPricesResp respBean = (ApiUpdPricesResp)resp;
                    log("updprice ok: " + respBean.body.timestamp);
                    // Hands the server's price list to SMemberPrices. Shop items that
                    // SShopItem.init has already built keep the int amounts they copied.
                    SMemberPrices.set(respBean.body.prices);
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("updprices onError err " + err + " " + msg);
            }
        });
    }

    private void setState(int newState) {
        // Every step notification passes through here; assigning mState directly would skip the
        // handler.
        mState = newState;
        if (mEventHandler != null) mEventHandler.onStateUpdated(newState);
    }

    private void next(SActivityBase actBase) {
        // Each case runs the step that leaves the current state; for example, STATE_MAKING_ORDER
        // (order made) starts the payment. STATE_IDLE and the three final states do nothing.
        switch (mState) {
            case STATE_PAYING_STARTED:
                makeOrder(actBase);
                break;

            case STATE_MAKING_ORDER:
                makePayment(actBase);
                break;

            case STATE_PAYING:
                reportPaymentResult(actBase);
                break;

            case STATE_PAYING_ENDED:
                updateResult(actBase);
                break;
        }
    }

    private void next(SActivityBase actBase, int newState) {
        mState = newState;
        next(actBase);
    }

    /**
     * Nothing is sent when status is empty, when there is no order id yet, or when putIdToken
     * cannot supply an id and token. Optional fields are sent only when they are non-empty.
     */
    private void reportStatusChange(SActivityBase actBase, String status, String statusMsg) {
        if (actBase == null) return;
        if (status == null || status.isEmpty()) return;
        if (mPayment == null || mPayment.orderId == null || mPayment.orderId.isEmpty()) return;

        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != 0) return;
        params.put("gid", SAppInfo.getGroupId(actBase));
        params.put("pkg", actBase.getApplicationInfo().packageName);
        params.put("odr_id", mPayment.orderId);
        params.put("status", status);
        if (mPayment.orderType != null && !mPayment.orderType.isEmpty()) params.put("type", mPayment.orderType);
        if (mPayment.paymentType != null && !mPayment.paymentType.isEmpty()) params.put("payment_type", mPayment.paymentType);
        if (mPayment.paymentNo != null && !mPayment.paymentNo.isEmpty()) params.put("payment_no", mPayment.paymentNo);
        if (statusMsg != null && !statusMsg.isEmpty()) params.put("note", statusMsg);

        actBase.httpApi.post("shop/setstatus", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("setstatus onDone resp ");
            }

            @Override
            public void onError(int err, String msg) {
                log("setstatus onError err " + err + " " + msg);
            }
        });
    }

    private void reportAsyncStatus(SActivityBase actBase, String status) {
        if (actBase == null) return;
        if (status == null || status.isEmpty()) return;
        // Nothing is sent, and the record is kept, when there is no record, when its itemId is 0
        // or less, or when putIdToken fails.
        if (mAsyncPayment == null || mAsyncPayment.itemId <= 0) return;

        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != 0) return;
        params.put("gid", SAppInfo.getGroupId(actBase));
        params.put("pkg", actBase.getApplicationInfo().packageName);
        params.put("siid", "" + mAsyncPayment.itemId);
        params.put("status", status);
        if (mAsyncPayment.paymentType != null && !mAsyncPayment.paymentType.isEmpty()) params.put("payment_type", mAsyncPayment.paymentType);
        if (mAsyncPayment.paymentNo != null && !mAsyncPayment.paymentNo.isEmpty()) params.put("payment_no", mAsyncPayment.paymentNo);
        if (mAsyncPayment.note != null && !mAsyncPayment.note.isEmpty()) params.put("note", mAsyncPayment.note);
        if (mAsyncPayment.paymentTime > 0) params.put("payment_time", "" + mAsyncPayment.paymentTime);

        actBase.httpApi.post("shop/asyncstatus", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("asyncstatus onDone resp ");
            }

            @Override
            public void onError(int err, String msg) {
                log("asyncstatus onError err " + err + " " + msg);
            }
        });

        // Cleared as soon as the request is queued rather than when the server answers, so a post
        // that fails is not retried.
        clearAsyncPaymentInfo();
    }

    private void makeOrder(SActivityBase actBase) {
        setState(STATE_MAKING_ORDER);
        // On success the callback calls next while mState is still STATE_MAKING_ORDER, which moves
        // on to makePayment.
        if (mPaySdk != null) mPaySdk.makeOrder(mPayment, actBase, (errCode, errMsg) -> onMakeOrderResult(actBase, errCode, errMsg));
    }

    private void makePayment(SActivityBase actBase) {
        setState(STATE_PAYING);
        // Reported before the sdk call, so the server sees PAY even if the sdk then fails.
        reportStatusChange(actBase, "PAY", null);
        if (mPaySdk != null) {
            mPaySdk.makePayment(actBase, (errCode, errMsg) -> onMakePaymentResult(actBase, errCode, errMsg));
        }
    }

    /**
     * Reports PYC and goes straight on to updateResult, so the handler sees STATE_PAYING_ENDED and
     * then STATE_PAID.
     */
    private void reportPaymentResult(SActivityBase actBase) {
        setState(STATE_PAYING_ENDED);
        reportStatusChange(actBase, "PYC", null);
        next(actBase);
    }

    private void updateResult(SActivityBase actBase) {
        setState(STATE_PAID);
    }

    private void payFailed(int errCode, String msg) {
        mLastErr = errCode;
        mLastErrMsg = msg;
        // Example: errCode 1 gives STATE_PAY_CANCELLED, while errCode 104 gives STATE_PAY_FAILED.
        setState(errCode == ERR_CANCELLED ? STATE_PAY_CANCELLED : STATE_PAY_FAILED);
    }

    /**
     * Returns 0 after adding id and token, 1 for null params, and 2 when there is no saved account
     * and the anonymous id is 0 or less or its token is empty. A saved account is always used
     * ahead of the anonymous credentials. Callers skip their request on any nonzero result.
     */
    public int putIdToken(HashMap<String, String> params) {
        if (params == null) return 1;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isEmpty()) {
            if (mAnoId <= 0) return 2;
            if (mAnoToken == null || mAnoToken.isEmpty()) return 2;
            params.put("id", "" + mAnoId);
            params.put("token", mAnoToken);
        } else {
            params.put("id", "" + userAcc.id);
            params.put("token", userAcc.token);
        }
        return 0;
    }

    private void onMakeOrderResult(SActivityBase actBase, int errCode, String errMsg) {
        if (errCode == 0) {
            next(actBase);
        } else {
            log("Error: " + errCode + " " + errMsg);
            payFailed(errCode, errMsg);
        }
    }

    private void onMakePaymentResult(SActivityBase actBase, int errCode, String errMsg) {
        log("Error: " + errCode + " " + (errMsg != null ? errMsg : ""));
        if (errCode == 0) {
            next(actBase);
        } else {
            // errCode 1 reports CNC and any other error reports PYF, with errMsg sent as the note.
            reportStatusChange(actBase, errCode == 1 ? "CNC" : "PYF", errMsg);
            payFailed(errCode, errMsg);
        }
    }

    private void onCancelResult(int errCode, String errMsg) {
        if (errCode == 0) {
            // A cancel the sdk confirms is recorded as ERR_CANCELLED, so the final state is
            // STATE_PAY_CANCELLED.
            errCode = SPayController.ERR_CANCELLED;
            errMsg = "Payment was manually cancelled.";
        } else {
            log("Error: " + errCode + " " + errMsg);
        }

        payFailed(errCode, errMsg);
    }

    private void onResumeResult(SActivityBase actBase, int errCode, String errMsg) {
        log("onResume: " + errCode + " " + (errMsg != null ? errMsg : ""));
        // Maps the sdk's resume result the same way as a payment result: 0 gives PYC, 1 gives CNC
        // and anything else gives PYF.
        if (mAsyncPayment != null) {
            reportAsyncStatus(actBase, errCode == 0 ? "PYC" :
                    (errCode == 1 ? "CNC" : "PYF"));
        }
    }
}
