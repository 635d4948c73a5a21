/*
 * Bottom dialog that asks for a code in an STextEditor, with title, hint and maximum length stored
 * by showDialog before the views are set up. The done button's color tracks whether the field is
 * empty. Done passes non-empty text to EventHandler.onDone and then dismisses, while cancel and
 * the back key close the dialog without calling the handler. Since windowAt is not overridden, the
 * window spans the screen width at the bottom.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.STextEditor;

public class SInputCodeDlg extends SDialogBase {
    private static final String TAG = "SInputCodeDlg";
    private static final boolean DEBUG = false;

    private String mTitle;
    private String mHint;
    private int mMaxLen;

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onDone(String code);
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_input_code;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // A tap outside does not close it; only cancel, done or the back key do.
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) dialog.findViewById(R.id.slib_dlg_ic_tv_title)).setText(mTitle);

        // Gives the done button its empty-field color before any text is typed.
        updateDoneButton(dialog, "");

        dialog.findViewById(R.id.slib_dlg_ic_stb_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final STextEditor ste = (STextEditor) dialog.findViewById(R.id.slib_dlg_ic_ste_input);

        dialog.findViewById(R.id.slib_dlg_ic_stb_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = "";
                if (ste.getText() != null) {
                    code = ste.getText().toString();
                }

                // Done on an empty field does nothing and keeps the dialog open.
                if (code.isEmpty()) {
                    return;
                }

                if (mEventHandler != null) {
                    mEventHandler.onDone(code);
                }

                dismiss();
            }
        });

        ste.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recolors on each edit, so the done button shows the accent color only while text
                // is present.
                String code = s.toString();
                updateDoneButton(dialog, code);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The values come from showDialog, which sets them before the dialog is built.
        ste.setMaxLength(mMaxLen);
        ste.setHint(mHint);
        ste.open(dialog);

        dialog.findViewById(R.id.slib_dlg_ic_ste_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ste.setText("");
            }
        });
    }

    /**
     * Empty text uses colorCiDlgSubText and any other text colorCiDlgAccent; the button stays
     * clickable either way, since the empty check lives in its click handler.
     */
    private void updateDoneButton(final Dialog dialog, String code) {
        TextView tvDone = dialog.findViewById(R.id.slib_dlg_ic_stb_done);
        int resId = code.isEmpty() ? R.color.colorCiDlgSubText : R.color.colorCiDlgAccent;
        tvDone.setTextColor(ContextCompat.getColor(dialog.getContext(), resId));
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setHint(String hint) {
        mHint = hint;
    }

    private void setMaxLen(int maxLen) {
        mMaxLen = maxLen;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Reuses a dialog already shown under TAG and overwrites its title, hint, length and handler;
     * the views read these only when the dialog is next built.
     */
    public static void showDialog(SActivityBase activity,
                                  final String title,
                                  final String hint,
                                  final int maxLen,
                                  final EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T) new SInputCodeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SInputCodeDlg codeInputDlg = (SInputCodeDlg) dlg;

                codeInputDlg.setTitle(title);
                codeInputDlg.setHint(hint);
                codeInputDlg.setMaxLen(maxLen);
                codeInputDlg.setEventHandler(eventHandler);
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
