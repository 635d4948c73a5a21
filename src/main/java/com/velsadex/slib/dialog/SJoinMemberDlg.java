/*
 * Shows an offer that lets a signed-in user either watch a rewarded ad or buy the weekly
 * membership (chosen by ActType), or open the full membership dialog, and redraws itself from the
 * shared SPayController state. Every button first goes through SLogin.verify: a cancelled login
 * dismisses, and a verified one starts the ad, the purchase or SBuyMemberDlg. Click and async
 * callbacks reach the instance through static on* helpers that forward to private methods. A
 * delayed runnable on mHandler clears a finished payment and redraws the buttons. onDismiss
 * cancels that runnable, resets the ad flag, clears the open mark in SAdController and notifies
 * the caller's EventHandler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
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

public class SJoinMemberDlg extends SDialogBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "SJoinMemberDlg";
    /**
     * Delay in milliseconds before a finished payment is cleared. update uses it as is (1000 ms),
     * and buyWeekMemberPaid triples it (3000 ms), so its cancelled or failed text stays shown for
     * 3000 ms before the buttons return.
     */
    private static final int CLEAR_PAYMENT_DELAY = 1000;

    private ActType mActType;
    private EventHandler mEventHandler;
    /**
     * Set from the moment a rewarded ad is requested until the ad reports not done or the dialog
     * closes. While it is set, updateButtons shows the loading panel whatever the payment state
     * is.
     */
    private boolean mWatchingVideo;
    /**
     * Holds the pending clear runnable and is null when nothing is scheduled. Each scheduling path
     * removes the old callback first, so at most one clear is pending.
     */
    private SHandler mHandler;
    /**
     * One runnable instance is kept in a field so that removeCallbacks cancels exactly what
     * postDelayed queued.
     */
    private final Runnable mRunnable = () -> onPaymentCleared(this);

    public interface EventHandler {
        void onDismiss();
    }

    public enum ActType {
        WATCH_VIDEO, WEEK_MEMBER
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_join_member;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);

        log("onDismiss");
        // Every piece of state the dialog set is undone here. A pending clear is cancelled because
        // it would otherwise still clear the payment after the dialog has closed. The caller's
        // handler is told last.
        mWatchingVideo = false;
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_JOIN_MEMBER, false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        if (mEventHandler != null) {
            mEventHandler.onDismiss();
        }
    }

    @Override
    public void setupViews(final Dialog dialog) {
        log("setupViews");
        // Wires all four buttons through the static forwarders, blocks dismissal by touches
        // outside the dialog, and draws the first state through update.
        mWatchingVideo = false;

        View btnWatchVideo = dialog.findViewById(R.id.slib_dlg_jm_stb_watch_video);
        TextView btnWeekMember = dialog.findViewById(R.id.slib_dlg_jm_stb_week_member);
        btnWatchVideo.setOnClickListener(v -> onWatchVideoClicked(this, dialog, v));
        btnWeekMember.setOnClickListener(v -> onBuyWeekMemberClicked(this, dialog, v));

        dialog.findViewById(R.id.slib_dlg_jm_lay_join_now).setOnClickListener(v -> onJoinNowClicked(this, dialog, v));
        dialog.findViewById(R.id.slib_dlg_jm_stb_skip).setOnClickListener(v -> onSkipClicked(this, v));

        dialog.setCanceledOnTouchOutside(false);

        update(dialog);
    }

    public static void showDialog(SActivityBase activity, final ActType actType, final EventHandler handler) {
        // Without an available payment controller the dialog is never shown, but the handler still
        // receives onDismiss, just as after a normal close.
        if (!SPayController.getInstance().available()) {
            if (handler != null) {
                handler.onDismiss();
            }
            return;
        }

        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SJoinMemberDlg newInstance() {
                return new SJoinMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // Paired with setDialogOpened(DIALOG_JOIN_MEMBER, false) in onDismiss.
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_JOIN_MEMBER, true);
                // Both values are stored on the shown instance: update and updateButtons read
                // mActType, and onDismiss calls mEventHandler.
                SJoinMemberDlg currDlg = (SJoinMemberDlg) dialog;
                currDlg.setActType(actType);
                currDlg.setEventHandler(handler);
            }
        });
    }

    private void setActType(ActType actType) {
        mActType = actType;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Full redraw: mActType picks the visible action button and the text that fills XXX.
     * WATCH_VIDEO shows the video button with slib_ad_dlg_ad. Any other value, including null,
     * shows the week-member button with slib_ad_dlg_pmt. It then prices the week-member button and
     * hands visibility to updateButtons.
     */
    private void update(Dialog dialog) {
        View btnWatchVideo = dialog.findViewById(R.id.slib_dlg_jm_stb_watch_video);
        TextView btnWeekMember = dialog.findViewById(R.id.slib_dlg_jm_stb_week_member);

        TextView tvText = dialog.findViewById(R.id.slib_dlg_jm_tv_text);
        String text = dialog.getContext().getString(R.string.slib_ad_dlg_text);

        int resId;
        if (mActType == ActType.WATCH_VIDEO) {
            btnWatchVideo.setVisibility(View.VISIBLE);
            btnWeekMember.setVisibility(View.GONE);
            resId = R.string.slib_ad_dlg_ad;
        } else {
            btnWatchVideo.setVisibility(View.GONE);
            btnWeekMember.setVisibility(View.VISIBLE);
            resId = R.string.slib_ad_dlg_pmt;
        }
        text = text.replace("XXX", dialog.getContext().getString(resId));
        tvText.setText(text);

        // The WEEKMEMBER shop item's price is formatted and written over the XX placeholder in the
        // button label.
        String price = SMemberPrices.getPriceAmountString(SShopItem.get("WEEKMEMBER").priceAmount, true);
        String detail = dialog.getContext().getString(R.string.slib_ad_dlg_week_member);
        detail = detail.replace("XX", price);
        btnWeekMember.setText(detail);

        // Runs after the visibility set above and may hide both action buttons again when a
        // payment is in progress or has ended.
        updateButtons(dialog);

        // If the controller reports a finished payment when the dialog is redrawn, for example on
        // resume, its state is cleared after 1000 ms. Any earlier pending clear is cancelled
        // first.
        if(SPayController.getInstance().paymentFinished()) {
            //do clear later
            if(mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, CLEAR_PAYMENT_DELAY);
        }
    }

    @Override
    public void onResume() {
        // Redraws on return to the foreground, because SPayController state may have changed since
        // the last draw. getDialog is null when no dialog exists, and then nothing happens.
        super.onResume();

        Dialog dialog = getDialog();
        if(dialog == null) {
            return;
        }
        update(dialog);
    }

    /**
     * Picks one of four layouts in priority order. Watching an ad shows the loading panel. An idle
     * controller shows skip, the act-type button and join-now. Paying shows the paying panel. Any
     * other state shows a cancelled or failed message. Skip is only visible when the controller is
     * idle.
     */
    private void updateButtons(Dialog dlg) {
        if (mWatchingVideo) {
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.VISIBLE);
            TextView tvPaying = dlg.findViewById(R.id.slib_dlg_jm_tv_paying);
            tvPaying.setText(dlg.getContext().getString(R.string.slib_loading));
        } else {
            if(SPayController.getInstance().isIdle()) {
                dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail).setVisibility(View.GONE);
                if(mActType == ActType.WATCH_VIDEO) {
                    dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.VISIBLE);
                    dlg.findViewById(R.id.slib_dlg_jm_stb_week_member).setVisibility(View.GONE);
                } else {
                    dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.GONE);
                    dlg.findViewById(R.id.slib_dlg_jm_stb_week_member).setVisibility(View.VISIBLE);
                }
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
                dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.VISIBLE);
                // Returning here keeps the hide-all block at the end from undoing the idle layout;
                // every other branch falls through to it.
                return;
            }

            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.INVISIBLE);
            TextView tvFail = dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail);
            if(SPayController.getInstance().isPaying()) {
                tvFail.setVisibility(View.GONE);
                TextView tvPaying = dlg.findViewById(R.id.slib_dlg_jm_tv_paying);
                tvPaying.setText(dlg.getContext().getString(R.string.slib_pay_paying));
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.VISIBLE);
            } else {
                String text;
                // A state that is neither idle nor paying is treated as an outcome: a cancelled
                // payment gets its own text, and every other outcome is shown as failed.
                if(SPayController.getInstance().paymentCancelled()) {
                    text = dlg.getContext().getString(R.string.slib_pay_payment_cancelled);
                } else {
                    text = dlg.getContext().getString(R.string.slib_pay_payment_failed);
                }
                tvFail.setText(text);
                tvFail.setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
            }
        }
        dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.GONE);
        dlg.findViewById(R.id.slib_dlg_jm_stb_week_member).setVisibility(View.GONE);
        dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.GONE);
    }

    private void watchVideoClicked(Dialog dlg, View view) {
        tryWatchVideo(dlg);
    }

    private void buyWeekMemberClicked(Dialog dlg, View view) {
        tryBuyWeekMember(dlg);
    }

    private void joinNowClicked(Dialog dlg, View view) {
        tryJoinNow(dlg);
    }

    private void skipClicked(View view) {
        dismiss();
    }

    /**
     * Each try* method needs the hosting activity and does nothing when there is none. Login
     * verification always comes before the real action.
     */
    private void tryWatchVideo(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        SLogin.verify(activity, (verified, canceled) -> onWatchVideoVerified(this, dlg, verified, canceled));
    }

    private void tryBuyWeekMember(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        SLogin.verify(activity, (verified, canceled) -> onBuyWeekMemberVerified(this, dlg, verified, canceled));
    }

    private void tryJoinNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        SLogin.verify(activity, (verified, canceled) -> onJoinNowVerified(this, dlg, verified, canceled));
    }

    private void watchVideoAdResult(final Dialog dlg, boolean done) {
        // A completed ad counts like a payment and goes through the account check-in before the
        // dialog closes. Otherwise the ad flag is dropped so the normal buttons return.
        if(done) {
            paidDismiss();
        } else {
            mWatchingVideo = false;
            updateButtons(dlg);
        }
    }

    /**
     * Checks the account in through SCoreApi and closes when its callback arrives. With no
     * activity it closes at once, without a check-in.
     */
    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) {
            dismiss();
            return;
        }

        SCoreApi.getInstance().accountCheckIn(activity, (err, msg) -> dismissOnPaid(this, err, msg));
    }

    private void watchVideo(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        // The flag is set and drawn before the ad is requested, so the loading panel covers the
        // buttons while the ad loads and plays.
        mWatchingVideo = true;
        updateButtons(dlg);
        SAdController.getInstance().playRewardedAd(activity, done -> onWatchVideoAdResult(this, dlg, done));
    }

    private void buyWeekMember(final Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) {
            return;
        }

        // The payment is built once and passed both to the controller and, through the callback,
        // to the result dialog.
        SPayment payment = SShopItem.get("WEEKMEMBER").makePayment();
        SPayController.getInstance().start(activity, payment, ret -> onBuyWeekMemberPaid(this, dlg, activity, payment, ret));

        // Redrawn right after start, so the layout follows whatever state start put the controller
        // in.
        updateButtons(dlg);
    }

    private void joinNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) {
            return;
        }

        View bodyView = dlg.findViewById(R.id.slib_dlg_jm_lay_body);
        SBuyMemberDlg.EventHandler callback = isMem -> onJoinNowResult(this, bodyView, isMem);
        com.velsadex.slib.dialog.SBuyMemberDlg.showDialog(activity, callback);
        // The body is hidden instead of the dialog being dismissed, so this dialog stays under
        // SBuyMemberDlg. joinNowResult then dismisses it on membership or shows the body again.
        bodyView.setVisibility(View.INVISIBLE);
    }

    private void joinNowResult(View bodyView, boolean isMem) {
        if(isMem) {
            dismiss();
        } else {
            bodyView.setVisibility(View.VISIBLE);
        }
    }

    private void buyWeekMemberVerified(final Dialog dlg, boolean verified, boolean canceled) {
        // A cancelled login closes the dialog. A verification that fails without being cancelled
        // leaves it open and unchanged; the other *Verified methods follow the same rule.
        if(canceled) {
            dismiss();
        } else if(verified) {
            buyWeekMember(dlg);
        }
    }

    /**
     * Result code 5 opens SPaymentResultDlg for this payment and hides this body; closing that
     * dialog runs paidDismiss. Codes 6 and 7 redraw the buttons and schedule the clear after 3000
     * ms. Any other code changes nothing here.
     */
    private void buyWeekMemberPaid(Dialog dlg, SActivityBase activity, SPayment payment, int resultCode) {
        View bodyView = dlg.findViewById(R.id.slib_dlg_jm_lay_body);

        if(resultCode == 5) {
            SPaymentResultDlg.showDialog(activity, payment, () -> dismissAsPaid(this));
            bodyView.setVisibility(View.INVISIBLE);
        } else if(resultCode == 6 || resultCode == 7) {
            updateButtons(dlg);

            if(mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            //do clear later
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, CLEAR_PAYMENT_DELAY * 3);
        }
    }

    private void joinNowVerified(Dialog dlg, boolean verified, boolean canceled) {
        if(canceled) {
            dismiss();
        } else if(verified) {
            joinNow(dlg);
        }
    }

    private void handlePaidDismiss(int dlgId, String result) {
        // The check-in outcome is not inspected; the dialog closes whatever err and msg hold.
        dismiss();
    }

    private void clearPaymentAndUpdate() {
        // The controller is cleared even when the dialog is already gone; only the redraw needs a
        // live dialog.
        SPayController.getInstance().clear();
        Dialog dlg = getDialog();
        if(dlg == null) {
            return;
        }
        updateButtons(dlg);
    }

    /**
     * These static helpers let lambdas and callbacks reach the private instance methods; each one
     * only passes its arguments on.
     */
    public static void onPaymentCleared(SJoinMemberDlg dialog) {
        dialog.clearPaymentAndUpdate();
    }

    public static void onJoinNowClicked(SJoinMemberDlg dialog, Dialog dlg, View view) {
        dialog.joinNowClicked(dlg, view);
    }

    public static void onSkipClicked(SJoinMemberDlg dialog, View view) {
        dialog.skipClicked(view);
    }

    public static void onWatchVideoClicked(SJoinMemberDlg dialog, Dialog dlg, View view) {
        dialog.watchVideoClicked(dlg, view);
    }

    public static void onBuyWeekMemberClicked(SJoinMemberDlg dialog, Dialog dlg, View view) {
        dialog.buyWeekMemberClicked(dlg, view);
    }

    public static void onWatchVideoAdResult(SJoinMemberDlg dialog, Dialog dlg, boolean done) {
        dialog.watchVideoAdResult(dlg, done);
    }

    public static void dismissAsPaid(SJoinMemberDlg dialog) {
        dialog.paidDismiss();
    }

    public static void onWatchVideoVerified(SJoinMemberDlg dialog, Dialog dlg, boolean verified, boolean canceled) {
        dialog.watchVideoVerified(dlg, verified, canceled);
    }

    private void watchVideoVerified(Dialog dlg, boolean verified, boolean canceled) {
        if(canceled) {
            dismiss();
        } else if(verified) {
            watchVideo(dlg);
        }
    }

    public static void onJoinNowResult(SJoinMemberDlg dialog, View bodyView, boolean isMem) {
        dialog.joinNowResult(bodyView, isMem);
    }

    public static void onJoinNowVerified(SJoinMemberDlg dialog, Dialog dlg, boolean verified, boolean canceled) {
        dialog.joinNowVerified(dlg, verified, canceled);
    }

    public static void dismissOnPaid(SJoinMemberDlg dialog, int dId, String result) {
        dialog.handlePaidDismiss(dId, result);
    }

    public static void onBuyWeekMemberVerified(SJoinMemberDlg dialog, Dialog dlg, boolean verified, boolean canceled) {
        dialog.buyWeekMemberVerified(dlg, verified, canceled);
    }

    public static void onBuyWeekMemberPaid(SJoinMemberDlg dialog, Dialog dlg, SActivityBase activity, SPayment payment, int resultCode) {
        dialog.buyWeekMemberPaid(dlg, activity, payment, resultCode);
    }

    private static void log(String msg) {}
}
