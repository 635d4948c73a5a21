/*
 * Shows a message dialog with an optional icon, an optional message and up to two buttons, using
 * the base class's showDialog flow. The static showDialog supplies a factory for a new instance.
 * In onShowDialog it copies the icon, texts and handler into fields, and setupViews later reads
 * those fields to fill the layout. Each button tells the handler which side was tapped and then
 * dismisses the dialog, and touches outside the dialog do not cancel it.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SMsgDlg extends SDialogBase {
    private static final String TAG = "SMsgDlg";
    private static final boolean DEBUG = false;

    /**
     * Receives which button closed the dialog: true for the left button, false for the right.
     */
    public interface EventHandler {
        void onClick(boolean isLeft);
    }

    /**
     * Reset to false each time views are set up, and set to true just before a button dismisses
     * the dialog.
     */
    private boolean mDismissed;

    /**
     * A resource id where zero means no icon.
     */
    private int mIconResId;
    private String mMsg;
    private String mLeftBtn;
    private String mRightBtn;
    private EventHandler mEventHandler;

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_msg;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mDismissed = false;

        ImageView imageView = dialog.findViewById(R.id.slib_dlg_msg_iv_icon);
        // A zero resource id hides the icon instead of loading an image, so the dialog can show
        // text only.
        if (mIconResId == 0)
            imageView.setVisibility(View.GONE);
        else {
            imageView.setImageResource(mIconResId);
            imageView.setVisibility(View.VISIBLE);
        }

        TextView textView = dialog.findViewById(R.id.slib_dlg_msg_tv_msg);
        if (mMsg == null || mMsg.isEmpty())
            textView.setVisibility(View.GONE);
        else {
            textView.setText(mMsg);
            textView.setVisibility(View.VISIBLE);
        }

        TextView leftBtnView = dialog.findViewById(R.id.slib_dlg_msg_stb_btn_left);
        // A null or empty label hides the button, so passing one label gives a single-button
        // dialog; the click listener is attached either way.
        if (mLeftBtn == null || mLeftBtn.isEmpty())
            leftBtnView.setVisibility(View.GONE);
        else {
            leftBtnView.setText(mLeftBtn);
            leftBtnView.setVisibility(View.VISIBLE);
        }
        leftBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler runs before dismiss, so it sees the dialog still open; with a null
                // handler the tap only closes the dialog.
                if (mEventHandler != null)
                    mEventHandler.onClick(true);
                mDismissed = true;
                dismiss();
            }
        });

        TextView rightBtnView = dialog.findViewById(R.id.slib_dlg_msg_stb_btn_right);
        if (mRightBtn == null || mRightBtn.isEmpty())
            rightBtnView.setVisibility(View.GONE);
        else {
            rightBtnView.setText(mRightBtn);
            rightBtnView.setVisibility(View.VISIBLE);
        }
        rightBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null)
                    mEventHandler.onClick(false);
                mDismissed = true;
                dismiss();
            }
        });

        // Tapping outside does not close the dialog, so closing it by touch needs one of the
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void setup(int iconResId, String msg, String leftBtn, String rightBtn) {
        mIconResId = iconResId;
        mMsg = msg;
        mLeftBtn = leftBtn;
        mRightBtn = rightBtn;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(SActivityBase activity, int iconResId, String msg, String leftBtn, String rightBtn,
                                  EventHandler handler) {
        // The anonymous listener captures the arguments, and they reach the new instance only
        // through setup and setEventHandler in onShowDialog.
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SMsgDlg();
            }

            @Override
            public void onShowDialog(SDialogBase sdialog) {
                ((SMsgDlg) sdialog).setup(iconResId, msg, leftBtn, rightBtn);
                ((SMsgDlg) sdialog).setEventHandler(handler);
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
