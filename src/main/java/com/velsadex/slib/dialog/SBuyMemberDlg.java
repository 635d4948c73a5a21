/*
 * Shows a membership purchase dialog with a weekly and an annual card, a pay-now button, and a
 * donation button as an alternative. showDialog sets the ad controller's open flag and the result
 * handler. setupViews wires the clicks and calls update(), which picks the card from the payment
 * controller's current item, fills in the prices and redraws the buttons from the controller's
 * state. A purchase goes from login verification to SPayController.start to onBuyNowResult. A paid
 * result runs the account check-in and then dismisses. onDismiss clears the ad flag, cancels the
 * pending clear timer and reports mPaid to the handler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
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
import com.velsadex.slib.login.SLogin;

/**
 * Most UI state is read from the SPayController singleton on each redraw, so the dialog can be
 * rebuilt by update() at any time, including after onResume.
 */
public class SBuyMemberDlg extends SDialogBase {
    /**
     * Called once from onDismiss; paid is true only after result code 5 or a reported donation.
     */
    public interface EventHandler {
        void onDismiss(boolean paid);
    }

    private static final String TAG = "SBuyMemberDlg";
    private static final boolean DEBUG = false;
    private EventHandler mEventHandler;
    /**
     * Non-null only while a delayed mRunnable may be pending; each reschedule cancels the previous
     * one first, so at most one clear is queued.
     */
    private SHandler mHandler;
    /**
     * Reset in setupViews and read only by onDismiss.
     */
    private boolean mPaid;
    /**
     * Set only by selectYearCard, which update() calls from setupViews, so it is non-null before
     * any pay click can reach buyNow.
     */
    private SShopItem mSelItem;

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Runs from mRunnable after the delay: resets the controller, then redraws with the idle
     * layout. The dialog can already be gone, hence the null check.
     */
    private void onClearPaymentDone() {
        SPayController.getInstance().clear();
        Dialog d = getDialog();
        if (d != null) {
            updateButtons(d);
        }
    }

    /**
     * style and code are ignored, so the dialog closes whatever the check-in reports.
     */
    private void onPaidDismiss(int style, String code) {
        dismiss();
    }

    /**
     * Only codes 5, 6 and 7 have effects; any other code leaves the view unchanged until a later
     * update().
     */
    private void onBuyNowResult(Dialog dialog, SActivityBase activity, SPayment payment, int ret) {
        View v = dialog.findViewById(R.id.slib_dlg_bm_lay_body);
        // Code 5 is the only result that marks the purchase paid; the body is hidden behind the
        // result dialog, whose dismissal leads to paidDismiss.
        if (ret == 5) {
            mPaid = true;
            SPaymentResultDlg.showDialog(activity, payment, this::paidDismiss);
            v.setVisibility(View.INVISIBLE);
        } else if (ret == 6 || ret == 7) {
            // Redraw first so the failure or cancel text shows, then clear the controller 3000 ms
            // later; after that, onClearPaymentDone restores the idle buttons.
            updateButtons(dialog);
            // Drop any pending clear so two timers cannot reset the controller twice.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 3000);
        }
    }

    /**
     * Either flag is enough to start the purchase; if both are false nothing happens and the
     * buttons stay idle.
     */
    private void onTryBuyNowResult(Dialog dialog, boolean verified, boolean loggedIn) {
        if (verified || loggedIn) {
            buyNow(dialog);
        }
    }

    /**
     * A declined donation keeps the dialog open; an accepted one counts as paid for the handler.
     */
    private void onSupportAuthorsResult(boolean donated) {
        if (donated) {
            mPaid = true;
            dismiss();
        }
    }

    private void onBackClicked(View v) {
        dismiss();
    }

    private void onSelectWeekClicked(Dialog dialog, View v) {
        selectYearCard(dialog, false);
    }

    private void onSelectYearClicked(Dialog dialog, View v) {
        selectYearCard(dialog, true);
    }

    private void onSupportAuthorsClicked(Dialog dialog, View v) {
        supportAuthors(dialog);
    }

    private void onTryBuyNowClicked(Dialog dialog, View v) {
        tryBuyNow(dialog);
    }

    /**
     * Both cards are filled on every call, whichever one is selected. SShopItem.get must return an
     * item for both SKUs or this throws. The period label is a slash plus the localized week or
     * year string, for example "/" followed by slib_week.
     */
    private void updateCards(Dialog dialog) {
        SShopItem item = SShopItem.get("WEEKMEMBER");
        TextView tv = dialog.findViewById(R.id.slib_dlg_bm_tv_name_wk);
        tv.setText(item.desc);

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_period_wk);
        tv.setText("/" + dialog.getContext().getString(R.string.slib_week));

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_unit_wk);
        tv.setText(SPayController.getInstance().paymentUnit());

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_amount_wk);
        tv.setText(SMemberPrices.getPriceAmountString(item.priceAmount));

        item = SShopItem.get("ANNUALMEMBER");
        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_name_yr);
        tv.setText(item.desc);

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_period_yr);
        tv.setText("/" + dialog.getContext().getString(R.string.slib_year));

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_unit_yr);
        tv.setText(SPayController.getInstance().paymentUnit());

        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_amount_yr);
        tv.setText(SMemberPrices.getPriceAmountString(item.priceAmount));
    }

    /*私有方法*/
    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            dismiss();
            return;
        } else {
            SCoreApi.getInstance().accountCheckIn(activity, (style, code) -> onPaidDismiss(style, code));
        }
    }

    /**
     * Two layouts. When idle, the cards are enabled, the selected card uses bg_h and the other bg,
     * and back, donate and pay-now are shown. Otherwise, the cards are disabled, the unselected
     * card uses bg_d, and back, donate and pay-now are hidden. Example: not idle and isPaying()
     * false with paymentCancelled() true gives the cancelled text and no paying layout.
     */
    private void updateButtons(Dialog dialog) {
        if (SPayController.getInstance().isIdle()) {
            // A null selection falls to the else branch, so the annual card is highlighted by
            // default.
            if (mSelItem != null && mSelItem.sku.equals("WEEKMEMBER")) {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg);
            } else {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dialog.findViewById(R.id.slib_dlg_bm_sib_back).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setEnabled(true);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setEnabled(true);
            TextView tvFail = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_fail);
            tvFail.setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setVisibility(View.VISIBLE);

            ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_bm_iv_pay_logo);
            // A resource id of 0 means there is no logo to show, so the view is removed from the
            // layout.
            int logoRes = SPayController.getInstance().payLogoRes();
            if (logoRes == 0) {
                ivLogo.setVisibility(View.GONE);
            } else {
                ivLogo.setImageResource(logoRes);
                ivLogo.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSelItem != null && mSelItem.sku.equals("WEEKMEMBER")) {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
            } else {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dialog.findViewById(R.id.slib_dlg_bm_sib_back).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setEnabled(false);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setEnabled(false);
            TextView tvFail = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_fail);
            // Not idle and not paying means the attempt has ended, so the failure text replaces
            // the progress layout.
            if (SPayController.getInstance().isPaying()) {
                tvFail.setVisibility(View.GONE);
                dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.VISIBLE);
            } else {
                int failRes = R.string.slib_pay_payment_failed;
                if (SPayController.getInstance().paymentCancelled()) {
                    failRes = R.string.slib_pay_payment_cancelled;
                }
                tvFail.setText(dialog.getContext().getString(failRes));
                tvFail.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setVisibility(View.GONE);
        }
    }

    private void buyNow(Dialog dialog) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        // mSelItem is the card chosen last; start's callback captures this dialog and payment for
        // onBuyNowResult.
        SPayment payment = mSelItem.makePayment();
        SPayController.getInstance().start(activity, payment,
                ret -> onBuyNowResult(dialog, activity, payment, ret));
        // Redraw right after start so the buttons follow whatever state start left the controller
        // in, for example the disabled paying layout.
        updateButtons(dialog);
    }

    private void supportAuthors(Dialog dialog) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        // The result arrives asynchronously through onSupportAuthorsResult.
        SDonateDlg.showDialog(activity, donated -> onSupportAuthorsResult(donated));
    }

    private void tryBuyNow(Dialog dialog) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        // Buying is gated on this callback; buyNow is never called directly from a click.
        SLogin.verify(activity, (verified, loggedIn) -> onTryBuyNowResult(dialog, verified, loggedIn));
    }

    /**
     * sel true picks the annual item and false the weekly one. The pay-now unit and amount below
     * always follow the new mSelItem.
     */
    private void selectYearCard(Dialog dialog, boolean sel) {
        if (sel) {
            mSelItem = SShopItem.get("ANNUALMEMBER");

            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk_sel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_wk).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr_sel).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_yr).setVisibility(View.VISIBLE);
        } else {
            mSelItem = SShopItem.get("WEEKMEMBER");

            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk_sel).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_wk).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr_sel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_yr).setVisibility(View.INVISIBLE);
        }
        TextView tv = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_unit);
        tv.setText(SPayController.getInstance().paymentUnit());
        tv = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_amount);
        tv.setText(SMemberPrices.getPriceAmountString(mSelItem.priceAmount));
    }

    /**
     * Rebuilds the whole view from the controller and runs again on each resume.
     */
    private void update(Dialog dialog) {
        String itemSku = SPayController.getInstance().getItemSku();
        // With no SKU stored in the controller, the annual card is the default selection.
        if (itemSku == null || itemSku.isEmpty()) {
            itemSku = "ANNUALMEMBER";
        }
        // Must run before updateButtons, which reads mSelItem to choose the highlighted card.
        selectYearCard(dialog, itemSku.equals("ANNUALMEMBER"));
        updateCards(dialog);
        updateButtons(dialog);
        // A finished payment found on entry or resume is cleared after 1000 ms, which returns the
        // view to the idle layout.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * A single final instance, so removeCallbacks can find the exact Runnable that was posted.
     */
    private final Runnable mRunnable = this::onClearPaymentDone;

    /*系统方法*/
    @Override
    public void setupViews(Dialog dialog) {
        log("setupViews");

        // A new view setup starts unpaid, so a stale true does not reach the handler.
        mPaid = false;

        dialog.findViewById(R.id.slib_dlg_bm_sib_back).setOnClickListener(this::onBackClicked);
        dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setOnClickListener(v -> onSelectWeekClicked(dialog, v));
        dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setOnClickListener(v -> onSelectYearClicked(dialog, v));
        dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setOnClickListener(v -> onSupportAuthorsClicked(dialog, v));
        dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setOnClickListener(v -> onTryBuyNowClicked(dialog, v));

        // Only the back button or a completed flow closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        update(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Resync with the controller, whose state may have changed while another screen covered
        // this one.
        update(dialog);
    }

    @Override
    public boolean onBackPressed() {
        if (SPayController.getInstance().isPaying()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        log("onDismiss");
        // Pairs with setDialogOpened(DIALOG_BUY_MEMBER, true) in showDialog.
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_BUY_MEMBER, false);
        // Stop a pending clear so onClearPaymentDone does not run after the dialog is closed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // The handler can be null if the dialog was created without going through showDialog.
        if (mEventHandler != null) {
            mEventHandler.onDismiss(mPaid);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_buy_member;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    /*静态方法*/
    public static void showDialog(final SActivityBase activity, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SBuyMemberDlg newInstance() {
                return new SBuyMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                // Set here on show; the flag is turned off again in onDismiss.
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_BUY_MEMBER, true);
                ((SBuyMemberDlg) dlg).setEventHandler(handler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
