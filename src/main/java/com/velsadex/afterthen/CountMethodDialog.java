/*
 * Dialog that lists count methods as text rows, highlights the current one and reports a new
 * choice through EventHandler. showDialog hands the starting index and the handler to the new
 * instance through the base class's listener, and setupViews reads mCurIndex when it colors the
 * rows. Tapping the highlighted row closes the dialog. Tapping another row moves the highlight and
 * reports the new index while the dialog stays open.
 */
package com.velsadex.afterthen;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class CountMethodDialog extends SDialogBase {
    private static final String TAG = "CountMethodDialog";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onSelChanged(int index);
    }

    /**
     * The highlighted row. It also indexes TYPE_TV_ID to find the row whose highlight is cleared,
     * so it has to stay between 0 and TYPE_TV_ID.length - 1.
     */
    private int mCurIndex = 0;
    private EventHandler mEventHandler;

    /**
     * Row i in the layout shows count method i.
     */
    private static final int[] TYPE_TV_ID = {
            R.id.scm_dlg_tv_0,
            R.id.scm_dlg_tv_1,
            R.id.scm_dlg_tv_2,
    };

    /**
     * A color int of 0 is fully transparent, so setting it removes the highlight.
     */
    private static final int COLOR_BG_NORMAL = 0;
    private int mColorMaskHighlight;

    private static void log(String cont) {
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_count_method;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // Resolved from the dialog's own context each time the views are set up.
        mColorMaskHighlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);

        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            final TextView item = dialog.findViewById(TYPE_TV_ID[i]);
            // Only the first three count methods are shown
            if (i < Record.METHOD_COUNT_MAX) {
                item.setVisibility(View.VISIBLE);
                item.setText(Record.countMethodName(dialog.getContext(), i));
                if (i == mCurIndex)
                    item.setBackgroundColor(mColorMaskHighlight);
                else
                    item.setBackgroundColor(COLOR_BG_NORMAL);
                // Copies the loop index into a final local, so each listener keeps its own row's
                // index.
                final int index = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCurIndex == index) {
                            dismiss();
                        } else {
                            // The old row is cleared before mCurIndex changes, because it is found
                            // by that index. Going from 0 to 2 clears row 0, highlights row 2,
                            // sets mCurIndex to 2 and reports 2.
                            TextView prev = dialog.findViewById(TYPE_TV_ID[mCurIndex]);
                            prev.setBackgroundColor(COLOR_BG_NORMAL);
                            item.setBackgroundColor(mColorMaskHighlight);
                            mCurIndex = index;
                            if (mEventHandler != null)
                                mEventHandler.onSelChanged(index);
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the unused slot's space in the layout.
                item.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * index picks the row highlighted first, and handler receives later changes.
     */
    public static void showDialog(SActivityBase activity, final int index, final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return CountMethodDialog.TAG;
            }

            @Override
            public CountMethodDialog newInstance() {
                return new CountMethodDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                CountMethodDialog cmDlg = (CountMethodDialog) dialog;
                cmDlg.setIndex(index);
                cmDlg.setEventHandler(handler);
            }
        });
    }
}
