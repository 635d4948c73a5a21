/*
 * Lists the repeat rules as three text rows and reports the user's pick. showDialog hands the
 * starting index and handler to the new instance through onShowDialog, and setupViews labels each
 * row with Record.repeatName and highlights the row at mCurIndex. Unlike the icon dialog it
 * changes no Record. A tap on another row moves the highlight, stores the index and notifies the
 * handler, and a tap on the current row closes the dialog.
 */
package com.velsadex.afterthen;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SelRepeatDialog extends SDialogBase {
    private static final String TAG = "SelRepeatDialog";
    private static final boolean DEBUG = false;

    /**
     * Selected repeat index; it starts at REPEAT_NONE and also locates the highlighted row.
     */
    private int mCurIndex;
    public interface EventHandler {
        void onSelChanged(int index);
    }

    private EventHandler mEventHandler;

    /**
     * One row per repeat rule, in the order of the REPEAT_ constants.
     */
    private static final int[] TYPE_TV_ID = {
            R.id.srp_dlg_tv_0,
            R.id.srp_dlg_tv_1,
            R.id.srp_dlg_tv_2,
    };
    private int mColorMaskHightlight;

    /**
     * 0 as an ARGB color is fully transparent, so unselected rows show the dialog behind them.
     */
    private final static int COLOR_BG_NORMAL = 0;

    public SelRepeatDialog() {
        mCurIndex = Record.REPEAT_NONE;
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_repeat;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // Resolved here because it needs the dialog's context.
        mColorMaskHightlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);

        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            TextView tv = (TextView) dialog.findViewById(TYPE_TV_ID[i]);
            // Rows at or past REPEAT_MAX are hidden; with three rows and REPEAT_MAX of 3, all are
            // shown.
            if (i < Record.REPEAT_MAX) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Record.repeatName(dialog.getContext(), i));

                if (i == mCurIndex) {
                    tv.setBackgroundColor(mColorMaskHightlight);
                } else {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                }

                final int index = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCurIndex == index) {
                            dismiss();
                        } else {
                            // The row for the old mCurIndex is unmarked before the new index
                            // replaces it.
                            dialog.findViewById(TYPE_TV_ID[mCurIndex]).setBackgroundColor(COLOR_BG_NORMAL);
                            dialog.findViewById(TYPE_TV_ID[index]).setBackgroundColor(mColorMaskHightlight);
                            mCurIndex = index;
                            if (mEventHandler != null) {
                                mEventHandler.onSelChanged(index);
                            }
                        }
                    }
                });
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * index should be a REPEAT_ value, since the click handler uses it to index TYPE_TV_ID.
     */
    public static void showDialog(SActivityBase context, final int index, final EventHandler eventHandler) {
        showDialog(context, new OnShowDialogListener() {

            @Override
            public SelRepeatDialog newInstance() {
                return new SelRepeatDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SelRepeatDialog d = (SelRepeatDialog)dialog;
                d.setIndex(index);
                d.setEventHandler(eventHandler);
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
