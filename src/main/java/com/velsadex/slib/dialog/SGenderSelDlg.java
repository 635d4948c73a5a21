/*
 * Shows three gender options, highlights the one that matches the current value and reports the
 * option the user taps. showDialog passes the starting gender and the handler through
 * onShowDialog. setupViews resolves the highlight colour before update paints the backgrounds and
 * sets a click listener on each option. A tap stores the value, repaints, notifies the handler and
 * dismisses the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SGenderSelDlg extends SDialogBase {
    private static final String TAG = "SGenderSelDlg";
    private static final boolean DEBUG = false;

    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;

    /**
     * Resolved in setupViews before the first update call; until then it is 0.
     */
    private int mColorMaskHightlight;

    /**
     * Options map to values 1 to 3, so the default of 0 highlights none of them.
     */
    private int mGender = 0;
    private EventHandler mEventHandler;

    private static final int[] TYPE_TV_ID = new int[] {
            R.id.slib_dlg_gs_tv_0,
            R.id.slib_dlg_gs_tv_1,
            R.id.slib_dlg_gs_tv_2
    };

    public interface EventHandler {
        void onSelected(int gender);
    }

    private static void log(String s) {
    }

    /**
     * The view repaints before the handler runs; with a null handler the dialog simply closes.
     */
    private void handleGenderOptionClicked(int gender, Dialog dlg, View view) {
        mGender = gender;
        update(dlg);

        if (mEventHandler != null)
            mEventHandler.onSelected(mGender);
        dismiss();
    }

    public static void onGenderOptionClicked(SGenderSelDlg dlg, int gender, Dialog dlgInner, View view) {
        dlg.handleGenderOptionClicked(gender, dlgInner, view);
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private void setGender(int gender) {
        mGender = gender;
    }

    @Override
    public void setupViews(Dialog dlg) {
        mColorMaskHightlight = ContextCompat.getColor(dlg.getContext(), R.color.colorCtrlAccentMask);
        update(dlg);
    }

    private void update(Dialog dlg) {
        View vType;
        // With three ids, i = 0, 1, 2 gives genders 1, 2, 3, and only the option equal to mGender
        // gets the highlight colour.
        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            vType = dlg.findViewById(TYPE_TV_ID[i]);
            // Option at index i stands for gender value i + 1
            int thisGender = i + 1;
            if (thisGender > TYPE_TV_ID.length)
                thisGender = 0;
            if (thisGender == mGender) {
                vType.setBackgroundColor(mColorMaskHightlight);
            } else {
                vType.setBackgroundColor(COLOR_BG_NORMAL);
            }
            // A final copy for each iteration, so each listener reports its own option's value.
            final int gender = thisGender;
            vType.setOnClickListener(v -> onGenderOptionClicked(this, gender, dlg, v));
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_gender_sel;
    }

    public static void showDialog(
            SActivityBase activity, int gender, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SGenderSelDlg newInstance() {
                return new SGenderSelDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialogBase) {
                // The gender and handler are set here, before setupViews reads mGender in its
                // first update.
                SGenderSelDlg dlg = (SGenderSelDlg)dialogBase;
                dlg.setGender(gender);
                dlg.setEventHandler(handler);
            }
        });
    }
}
