/*
 * Shows a confirmation after a successful purchase or donation, styled by the payment's SKU, with
 * one OK button that closes it. showDialog marks the pay-result dialog as open in SAdController
 * and gives the payment and the caller's handler to the shown instance. setupViews reads the
 * payment to choose the title, note, backgrounds and logo. onDismiss clears the open mark and
 * notifies the handler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.info.SUserAcc;

public class SPaymentResultDlg extends SDialogBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "SPaymentResultDlg";

    private SPayment mPayment;
    private EventHandler mEventHandler;

    public interface EventHandler {
        void onDismiss();
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_payment_result;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);

        log("onDismiss");
        // Paired with setDialogOpened(DIALOG_PAY_RESULT, true) in showDialog.
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_PAY_RESULT, false);
        if (mEventHandler != null) {
            mEventHandler.onDismiss();
        }
    }

    @Override
    public void setupViews(Dialog dialog) {
        log("setupViews");

        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.slib_dlg_pmi_tv_ok).setOnClickListener(v -> onOkClicked(this, v));

        // With no payment, or with an SKU that is not listed below, every id stays 0, and the
        // titleId check then keeps the layout's own content.
        if(mPayment != null) {
            int titleId = 0, textId = 0, bgOutId = 0, bgInId = 0, resId = 0;
            String owner = "";
            switch (mPayment.sku) {
                case "WEEKMEMBER":
                    titleId = R.string.slib_pay_Congratulations;
                    textId = R.string.slib_pay_payment_succeeded;
                    bgOutId = R.drawable.xml_pay_wk_pad_out;
                    bgInId = R.drawable.xml_pay_wk_pad_in;
                    resId = R.drawable.img_pay_vip_logo_wk;
                    break;
                case "ANNUALMEMBER":
                    titleId = R.string.slib_pay_Congratulations;
                    textId = R.string.slib_pay_payment_succeeded;
                    bgOutId = R.drawable.xml_pay_yr_pad_out;
                    bgInId = R.drawable.xml_pay_yr_pad_in;
                    resId = R.drawable.img_pay_vip_logo;
                    break;
                case "DONATIONA":
                case "DONATIONB":
                    // Donations name the donor: the stored account's uname, or the anonymous
                    // string when the loaded account is empty.
                    SUserAcc acc = new SUserAcc();
                    acc.load();
                    owner = acc.isEmpty() ? dialog.getContext().getString(R.string.slib_pay_anonymous) : acc.uname;
                    titleId = R.string.slib_pay_thank_you;
                    textId = R.string.slib_pay_donate_succeeded;
                    bgOutId = R.drawable.xml_pay_yr_pad_out;
                    bgInId = R.drawable.xml_pay_yr_pad_in;
                    resId = R.drawable.img_pay_donate_logo;
                    break;
            }

            if(titleId != 0) {
                String title = dialog.getContext().getString(titleId);
                TextView tvTitle = dialog.findViewById(R.id.slib_dlg_pmi_tv_title);
                tvTitle.setText(title);

                String note = dialog.getContext().getString(textId);
                String replacement;
                TextView tvNote = dialog.findViewById(R.id.slib_dlg_pmi_tv_note);
                // The placeholder depends on owner. Membership notes have XX replaced by the
                // payment name, and donation notes have every X replaced by the donor. A donation
                // whose uname is an empty string also takes the XX path.
                if(owner.isEmpty()) {
                    replacement = "XX";
                    owner = mPayment.name();
                } else {
                    replacement = "X";
                }
                note = note.replace(replacement, owner);
                tvNote.setText(note);

                View vPadOut = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_out);
                vPadOut.setBackgroundResource(bgOutId);
                View vPadIn = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_in);
                vPadIn.setBackgroundResource(bgInId);

                ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_pmi_siv_logo);
                ivLogo.setImageResource(resId);
            }
        }
    }

    public static void showDialog(SActivityBase activity, final SPayment payment, final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SPaymentResultDlg newInstance() {
                return new SPaymentResultDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_PAY_RESULT, true);
                SPaymentResultDlg currDlg = (SPaymentResultDlg) dialog;
                // setupViews styles the dialog only if mPayment is not null when it runs.
                currDlg.setPayment(payment);
                currDlg.setEventHandler(handler);
            }
        });
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private void setPayment(SPayment payment) { mPayment = payment; }

    private void okClicked(View view) { dismiss(); }

    /**
     * Used by the OK listener. Dismissing runs onDismiss, which calls the handler that was given
     * to showDialog.
     */
    public static void onOkClicked(SPaymentResultDlg dialog, View view) {
        dialog.okClicked(view);
    }

    private static void log(String msg) {}
}
