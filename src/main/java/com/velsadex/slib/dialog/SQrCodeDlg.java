/*
 * Shows a fixed QR code image, and tapping it shares the image with a caption from a string
 * resource through SShare. A close button dismisses the dialog, and touches outside do not.
 * onDismiss hands off to the base class first.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;

public class SQrCodeDlg extends SDialogBase {
    private static final String TAG = "SQrCodeDlg";
    private static final boolean DEBUG = false;

    /**
     * Reset in setupViews and set only when the close button is pressed.
     */
    private boolean mDismissed;

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_qr_code;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mDismissed = false;

        dialog.findViewById(R.id.slib_dlg_qc_iv_qrcode)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption and the image are fixed resources, so each share sends the same
                // content.
                String share = getContext().getString(R.string.slib_share_qrcode);
                // The cast expects the hosting activity to be an SActivityBase, the type
                // showDialog is given.
                SShare.shareImage((SActivityBase) getActivity(), share, R.drawable.img_slfview_qrcode);
            }
        });
        dialog.findViewById(R.id.slib_dlg_qc_sib_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDismissed = true;
                        dismiss();
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase sdialog) {
        // The base class's dismissal handling runs before this class's own.
        super.onDismiss(sdialog);
        if (mDismissed) {
        }
    }

    public static void showDialog(SActivityBase activity) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SQrCodeDlg();
            }

            // No setup is needed for each instance, since this dialog takes no arguments.
            @Override
            public void onShowDialog(SDialogBase sdialog) {
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String cont) {
    }
}
