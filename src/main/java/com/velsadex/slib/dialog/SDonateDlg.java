/*
 * Shows a donation dialog with two fixed items, "DONATIONA" and "DONATIONB", on top of the shared
 * SPayController singleton. showDialog first checks that payments are available, then sets the ad
 * controller's DIALOG_DONATE flag and attaches the caller's handler. setupViews wires the clicks,
 * and update picks a card from the controller's current SKU, fills in prices and draws the idle,
 * paying or failed state. Paying runs an anonymous login check, then starts the payment for the
 * selected item. Result 5 shows a result dialog and an account check-in before closing; results 6
 * or 7 redraw the failure state and schedule a controller clear three seconds later.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SMemberPrices;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLogin;

public class SDonateDlg extends SDialogBase {
    public interface EventHandler {
        void onDismiss(boolean bought);
    }

    private static final String TAG = "SDonateDlg";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;
    private SHandler mHandler;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the clear that was
     * posted earlier; when it runs it clears the controller and redraws the buttons.
     */
    private final Runnable mRunnable = () -> onClearPayment(this);
    private SShopItem mSelItem;

    /**
     * Becomes true only when a pay result of 5 arrives, is reset in setupViews, and is what
     * EventHandler.onDismiss receives.
     */
    private boolean mPaid;

    /**
     * When this is false, showDialog calls the handler with onDismiss(false) at once and shows
     * nothing.
     */
    public static boolean available() {
        return SPayController.getInstance().available();
    }

    /**
     * The controller is cleared even when the dialog is already gone; the redraw happens only if a
     * Dialog still exists, since getDialog() can return null.
     */
    private void clearPaymentAndRefresh() {
        SPayController.getInstance().clear();

        Dialog dlg = getDialog();
        if (dlg == null)
            return;

        updateButtons(dlg);
    }

    /**
     * The check-in's code and info are ignored, so the dialog closes whatever the check-in outcome
     * is.
     */
    private void handlePaidDismissResult(int resultCode, String info) {
        dismiss();
    }

    private void handlePayResult(Dialog dlg, SActivityBase activity, SPayment payment, int result) {
        View vTop = dlg.findViewById(R.id.slib_dlg_dnt_lay_body);
        View vBody = dlg.findViewById(R.id.slib_dlg_dnt_lay_top);

        // 5 is treated as a successful payment; 6 and 7 lead to the failure redraw; any other
        // value changes nothing here.
        if (result == 5) {
            mPaid = true;
            SPaymentResultDlg.showDialog(activity, payment, () -> onPaidDismiss(this));
            // Both layouts are hidden so that only the result dialog is visible until its dismiss
            // callback runs paidDismiss.
            vTop.setVisibility(View.INVISIBLE);
            vBody.setVisibility(View.INVISIBLE);
        } else if (result == 6 || result == 7) {
            updateButtons(dlg);

            // Any earlier scheduled clear is cancelled before a new handler replaces it, so at
            // most one clear stays pending.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }

            mHandler = new SHandler();
            // The failure or cancel message stays visible for 3000 ms, then mRunnable clears the
            // controller and the idle buttons come back.
            mHandler.postDelayed(mRunnable, 3000);
        }
    }

    private static void log(String s) {
    }

    /**
     * These static forwarders are the targets of the lambdas and callbacks; each passes the dialog
     * instance explicitly and calls the matching private handle method.
     */
    public static void onPaidDismiss(SDonateDlg dlg) {
        dlg.paidDismiss();
    }

    public static void onCloseClicked(SDonateDlg dlg, View view) {
        dlg.handleCloseClicked(view);
    }

    public static void onPaidDismissResult(SDonateDlg dlg, int resultCode, String info) {
        dlg.handlePaidDismissResult(resultCode, info);
    }

    public static void onPayNowResult(SDonateDlg dlg, Dialog dlgInner, int resultLoginCode, String info) {
        dlg.handlePayNowResult(dlgInner, resultLoginCode, info);
    }

    public static void onPayResult(SDonateDlg dlg, Dialog dlgInner, SActivityBase activity,
                                   SPayment payment, int result) {
        dlg.handlePayResult(dlgInner, activity, payment, result);
    }

    public static void onTryPayClicked(SDonateDlg dlg, Dialog dlgInner, View view) {
        dlg.handleTryPayClicked(dlgInner, view);
    }

    public static void onSelectCardA(SDonateDlg dlg, Dialog dlgInner, View view) {
        dlg.handleSelectCardA(dlgInner, view);
    }

    public static void onSelectCardB(SDonateDlg dlg, Dialog dlgInner, View view) {
        dlg.handleSelectCardB(dlgInner, view);
    }

    public static void onClearPayment(SDonateDlg dlg) {
        dlg.clearPaymentAndRefresh();
    }

    private void handleCloseClicked(View view) {
        dismiss();
    }

    /**
     * If an activity exists and a saved account loads as non-empty, dismissal waits for
     * accountCheckIn's callback (handlePaidDismissResult); otherwise the dialog closes at once.
     */
    private void paidDismiss() {
        SActivityBase activity = (SActivityBase)getActivity();
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (activity != null && !userAcc.isEmpty()) {
            SCoreApi.getInstance().accountCheckIn(activity, (code, info) -> onPaidDismissResult(this, code, info));
            return;
        }
        dismiss();
    }

    private void handleTryPayClicked(Dialog dlg, View view) {
        tryPayNow(dlg);
    }

    private void tryPayNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase)getActivity();
        if (activity == null)
            return;
        // The login callback only logs its code; payNow runs whatever the anonymous check
        // returned.
        SLogin.checkAnonymous(activity, (code, info) -> onPayNowResult(this, dlg, code, info));
    }

    private void handlePayNowResult(Dialog dlg, int resultCode, String info) {
        log("Result: (" + resultCode + ") " + (info == null ? "" : info));
        payNow(dlg);
    }

    private void payNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase)getActivity();
        if (activity == null)
            return;

        // The payment is built from whichever card selectCard chose last; update sets this during
        // setupViews, before any pay click can happen.
        SPayment payment = mSelItem.makePayment();
        // The callback captures this payment and activity so that handlePayResult can show the
        // result dialog for that exact payment.
        SPayController.getInstance().start(activity, payment, ret -> onPayResult(this, dlg, activity, payment, ret));
        // Redrawn immediately after start so the cards are disabled and the paying layout shows as
        // soon as the controller leaves its idle state.
        updateButtons(dlg);
    }

    private void handleSelectCardA(Dialog dlg, View view) {
        selectCard(dlg, false);
    }

    private void handleSelectCardB(Dialog dlg, View view) {
        selectCard(dlg, true);
    }

    /**
     * isB true selects DONATIONB. The chosen card gets the _h background and its selection marks,
     * the other card is reset, and the bottom price and unit show the chosen item.
     */
    private void selectCard(Dialog dlg, boolean isB) {
        if (isB) {
            mSelItem = SShopItem.get("DONATIONB");

            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a_sel).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_iv_sel_a).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b_sel).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_iv_sel_b).setVisibility(View.VISIBLE);
        } else {
            mSelItem = SShopItem.get("DONATIONA");

            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a_sel).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_iv_sel_a).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b_sel).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_iv_sel_b).setVisibility(View.INVISIBLE);
        }

        TextView tvAmount = dlg.findViewById(R.id.slib_dlg_dnt_tv_pay_amount);
        tvAmount.setText(SMemberPrices.getPriceAmountString(mSelItem.priceAmount));

        TextView tvUnit = dlg.findViewById(R.id.slib_dlg_dnt_tv_pay_unit);
        tvUnit.setText(SPayController.getInstance().paymentUnit());
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_donate;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    /**
     * Returns the controller's paying flag, so the answer follows the payment state rather than
     * anything held in this dialog.
     */
    @Override
    public boolean onBackPressed() {
        return SPayController.getInstance().isPaying();
    }

    /**
     * Pending delayed work is removed so it cannot run after dismissal. Ad flag DIALOG_DONATE is released
     * here, matching the set in showDialog.
     */
    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_DONATE, false);
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        mHandler = null;
        // The caller learns whether a payment succeeded during this showing; mPaid stays false for
        // a close, a failure or a cancel.
        if (mEventHandler != null)
            mEventHandler.onDismiss(mPaid);
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dlg = getDialog();
        if (dlg == null)
            return;

        // Runs the full refresh again on resume, so the cards and buttons match the controller's
        // state after anything that happened while paused.
        update(dlg);
    }

    @Override
    public void setupViews(Dialog dlg) {
        log("setupViews");

        // Reset for each new view setup, so a fresh showing never reports an earlier success.
        mPaid = false;

        dlg.findViewById(R.id.slib_dlg_dnt_sib_back).setOnClickListener(v -> onCloseClicked(this, v));
        dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setOnClickListener(v -> onSelectCardA(this, dlg, v));
        dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setOnClickListener(v -> onSelectCardB(this, dlg, v));

        dlg.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setOnClickListener(v -> onTryPayClicked(this, dlg, v));

        // A touch outside the dialog does not close it; only the back view's click or a paid
        // dismissal calls dismiss.
        dlg.setCanceledOnTouchOutside(false);

        update(dlg);
    }

    private void update(Dialog dlg) {
        String sku = SPayController.getInstance().getItemSku();
        // A null or empty SKU, or "DONATIONB", selects card B; any other SKU, for example
        // "DONATIONA", selects card A.
        selectCard(dlg, sku == null || sku.isEmpty() || sku.equals("DONATIONB"));
        updateCards(dlg);
        updateButtons(dlg);
        // A finished payment found on refresh is cleared after 1000 ms, sooner than the 3000 ms
        // used after a live failure result.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null)
                mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * When the controller is idle, both cards are enabled with the selected one highlighted, and
     * the back view, pay button and logo are shown. Otherwise the cards are disabled, the
     * unselected one is drawn with the _d background, the back view is hidden, and either the
     * paying layout or a failure message is shown.
     */
    private void updateButtons(Dialog dlg) {
        if (SPayController.getInstance().isIdle()) {
            // A null mSelItem, or any SKU other than DONATIONA, is drawn as card B being selected.
            if (mSelItem != null && mSelItem.sku.equals("DONATIONA")) {
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg);
            } else {
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg);
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dlg.findViewById(R.id.slib_dlg_dnt_sib_back).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setEnabled(true);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setEnabled(true);
            dlg.findViewById(R.id.slib_dlg_dnt_tv_pay_fail).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setVisibility(View.VISIBLE);

            ImageView ivLogo = dlg.findViewById(R.id.slib_dlg_dnt_iv_pay_logo);
            int logoRes = SPayController.getInstance().payLogoRes();
            // A logo resource id of 0 means there is no logo, so the image view is removed from
            // the layout rather than showing an empty image.
            if (logoRes != 0) {
                ivLogo.setImageResource(logoRes);
                ivLogo.setVisibility(View.VISIBLE);
            } else {
                ivLogo.setVisibility(View.GONE);
            }
        } else {
            if (mSelItem != null && mSelItem.sku.equals("DONATIONA")) {
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
            } else {
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
                dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dlg.findViewById(R.id.slib_dlg_dnt_sib_back).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_a).setEnabled(false);
            dlg.findViewById(R.id.slib_dlg_dnt_v_card_b).setEnabled(false);

            TextView tvFail = dlg.findViewById(R.id.slib_dlg_dnt_tv_pay_fail);
            if (SPayController.getInstance().isPaying()) {
                tvFail.setVisibility(View.GONE);
                dlg.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.VISIBLE);
            } else {
                // Not idle and not paying means the payment ended without success; the text
                // depends on whether the controller marks it as cancelled.
                int idString = SPayController.getInstance().paymentCancelled() ?
                        R.string.slib_pay_payment_cancelled :
                        R.string.slib_pay_payment_failed;
                tvFail.setText(dlg.getContext().getString(idString));
                tvFail.setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.GONE);
            }

            dlg.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setVisibility(View.GONE);
        }
    }

    /**
     * Fills both cards' amounts from their shop items, whichever card is selected; both use the
     * same payment unit.
     */
    private void updateCards(Dialog dlg) {
        TextView tvUnitA = dlg.findViewById(R.id.slib_dlg_dnt_tv_unit_a);
        tvUnitA.setText(SPayController.getInstance().paymentUnit());

        SShopItem item = SShopItem.get("DONATIONA");
        TextView tvAmountA = dlg.findViewById(R.id.slib_dlg_dnt_tv_amount_a);
        tvAmountA.setText(SMemberPrices.getPriceAmountString(item.priceAmount));

        TextView tvUnitB = dlg.findViewById(R.id.slib_dlg_dnt_tv_unit_b);
        tvUnitB.setText(SPayController.getInstance().paymentUnit());

        item = SShopItem.get("DONATIONB");
        TextView tvAmountB = dlg.findViewById(R.id.slib_dlg_dnt_tv_amount_b);
        tvAmountB.setText(SMemberPrices.getPriceAmountString(item.priceAmount));
    }

    public static void showDialog(SActivityBase activity, EventHandler handler) {
        // If payments are unavailable, the handler (when not null) still gets one
        // onDismiss(false), so callers always receive a single completion call.
        if (!available()) {
            if (handler != null)
                handler.onDismiss(false);
            return;
        }

        showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SDonateDlg newInstance() {
                return new SDonateDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialogBase) {
                // Ad flag DIALOG_DONATE stays set while the dialog is open and is cleared in onDismiss.
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_DONATE, true);
                ((SDonateDlg)dialogBase).setEventHandler(handler);
            }
        });
    }
}
