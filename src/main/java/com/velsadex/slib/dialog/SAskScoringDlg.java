/*
 * Scoring prompt dialog whose three buttons each report one EventHandler choice and then dismiss
 * it. Any other dismissal, such as the back key, is reported as onCancel. mDismissed is reset each
 * time the views are set up and tells onDismiss whether a button already reported.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SAskScoringDlg extends SDialogBase {
    private static final String TAG = "SAskScoringDlg";
    private static final boolean DEBUG = false;

    /**
     * Set by each button before dismiss(), so onDismiss does not send a second event after the
     * button's own.
     */
    private boolean mDismissed;
    private EventHandler mEventHandler;

    public interface EventHandler {
        void onGoScore();
        void onAskLater();
        void onCancel();
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ask_scoring;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mDismissed = false;

        dialog.findViewById(R.id.slib_dlg_as_stb_go_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) {
                    mEventHandler.onGoScore();
                }

                mDismissed = true;
                dismiss();
            }
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) {
                    mEventHandler.onCancel();
                }

                mDismissed = true;
                dismiss();
            }
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_ask_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) {
                    mEventHandler.onAskLater();
                }

                mDismissed = true;
                dismiss();
            }
        });

        // Overrides the base's touch-outside default, so only the buttons or the back key close
        // it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        // A button already reported its choice; only a dismissal with no button click falls
        // through to onCancel.
        if (mDismissed) {
            return;
        }
        if (mEventHandler != null) {
            mEventHandler.onCancel();
        }
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Goes through SDialogBase.showDialog, so a dialog already shown under TAG is reused and its
     * handler replaced by eventHandler.
     */
    public static void showDialog(SActivityBase activity, final EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T) new SAskScoringDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SAskScoringDlg askScoringDlg = (SAskScoringDlg) dlg;

                askScoringDlg.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
