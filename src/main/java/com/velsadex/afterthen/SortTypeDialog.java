/*
 * Shows a dialog with one row per sort type and highlights the current one. Changes are reported
 * to the caller through EventHandler. showDialog creates the dialog through SDialogBase and passes
 * in the starting index and the handler; setupViews then fills, highlights and wires up the rows.
 * Tapping the highlighted row closes the dialog. Tapping any other row moves the highlight and
 * notifies the handler, and the dialog stays open.
 */
package com.velsadex.afterthen;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SortTypeDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SortTypeDialog";

    public interface EventHandler {
        void onSelChanged(int index);
    }

    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;
    /**
     * One view id per row. Rows from SortType.size() onward are hidden, so this array needs at
     * least as many ids as there are sort types.
     */
    private static final int[] TYPE_TV_ID = new int[] {
        R.id.sts_dlg_tv_0,
        R.id.sts_dlg_tv_1,
        R.id.sts_dlg_tv_2,
        R.id.sts_dlg_tv_3,
        R.id.sts_dlg_tv_4
    };

    /**
     * Read from resources in setupViews, because a context is needed to resolve the color.
     */
    private int mColorMaskHightlight;

    /**
     * Index of the highlighted row. It is set by setIndex before display and updated on each
     * accepted tap.
     */
    private int mCurIndex = 0;

    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sort_type;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mColorMaskHightlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);
        for (int i=0;i<TYPE_TV_ID.length;i++) {
            final TextView tv = dialog.findViewById(TYPE_TV_ID[i]);
            // Rows with no matching sort type are made INVISIBLE rather than GONE, so they still
            // take up space in the layout.
            if (i < SortType.size()) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(SortType.getName(dialog.getContext(), i));
                if (i == mCurIndex) {
                    tv.setBackgroundColor(mColorMaskHightlight);
                } else {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                }
                final int index = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, with mCurIndex 0, tapping row 3 clears row 0, highlights
                        // row 3, sets mCurIndex to 3 and reports 3 to the handler. Tapping row 3
                        // again then closes the dialog.
                        if (mCurIndex == index) {
                            dismiss();
                        } else {
                            // mCurIndex still holds the previous selection at this point, so the
                            // old row has to be found before the index is overwritten below.
                            TextView tvOld = dialog.findViewById(TYPE_TV_ID[mCurIndex]);
                            tvOld.setBackgroundColor(COLOR_BG_NORMAL);
                            tv.setBackgroundColor(mColorMaskHightlight);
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
        this.mCurIndex = index;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(final SActivityBase activity, final int index, final EventHandler handler) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public SortTypeDialog newInstance() {
                return new SortTypeDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            // Passes in the caller's current index and handler; setupViews highlights the row that
            // mCurIndex holds when it runs.
            @Override
            public void onShowDialog(SDialogBase dialog) {
                SortTypeDialog sortTypeDialog = (SortTypeDialog) dialog;
                sortTypeDialog.setIndex(index);
                sortTypeDialog.setEventHandler(handler);
            }
        });
    }

    private static void log(String content) {
        if (DEBUG) {
            Log.i(TAG, content);
        }
    }
}
