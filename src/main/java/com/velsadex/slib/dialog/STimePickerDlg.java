/*
 * Lets the user pick an hour and a minute in a dialog and passes the pair to a callback when OK is
 * pressed. The static showDialog gives the base class a factory that creates the dialog and a hook
 * that stores the starting hour, minute and listener in the new instance. setupViews later loads
 * the two pickers from mHour and mMin and writes each change back to those fields. The OK handler
 * then reports whatever the fields hold at that moment.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

public class STimePickerDlg extends SDialogBase {
    private final static String TAG = "STimePickerDlg";
    private final static boolean DEBUG = false;

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    /**
     * These hold the current selection. setupViews reads them once to place the pickers, so
     * setHour or setMin calls made after that do not move pickers already on screen.
     */
    private int mHour = 0;
    private int mMin = 0;

    private OnTimeSetListener mOnTimeSetListener;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_time_picker_temp;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // Labels are two-digit strings indexed by value, so 7 shows as "07" and 15 as "15".
        final String[] values = new String[24];
        for (int i = 0; i < 24; i++) {
            values[i] = (i<10? ("0"+i) : ("" +i))  ;
        }
        final SNumberPicker snpHour = (SNumberPicker) dialog.findViewById(R.id.slib_dlg_tp_snp_hour);
        snpHour.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Displayed values are cleared before the range changes and set again afterwards, so the
        // label array is attached only once the 0..23 range is in place.
        snpHour.setDisplayedValues(null);
        snpHour.setMinValue(0);
        snpHour.setMaxValue(23);
        snpHour.setDisplayedValues(values);
        snpHour.setValue(mHour);
        snpHour.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker picker, int oldVal, int newVal) {
                mHour = newVal;
            }
        });

        final String[] valuesMin = new String[60];
        for (int i = 0; i < 60; i++) {
            valuesMin[i] = (i<10? ("0"+i) : ("" +i));
        }
        final SNumberPicker snpMin = (SNumberPicker) dialog.findViewById(R.id.slib_dlg_tp_snp_min);
        snpMin.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        snpMin.setDisplayedValues(null);
        snpMin.setMinValue(0);
        snpMin.setMaxValue(59);
        snpMin.setDisplayedValues(valuesMin);
        snpMin.setValue(mMin);
        snpMin.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker picker, int oldVal, int newVal) {
                mMin = newVal;
            }
        });

        dialog.findViewById(R.id.slib_dlg_tp_stb_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional, and the dialog is dismissed whether or not one was
                // set.
                if (mOnTimeSetListener != null) {
                    mOnTimeSetListener.onTimeSet(mHour, mMin);
                }
                dismiss();
            }
        });
    }

    private void setHour(int hour) {
        mHour = hour;
    }

    private void setMin(int min) {
        mMin = min;
    }

    private void setOnTimeSetListener(OnTimeSetListener listener) {
        mOnTimeSetListener = listener;
    }

    /**
     * hour, min and listener are captured by the anonymous callback and copied into the new dialog
     * in onShowDialog. TAG is the tag this dialog hands to the base class.
     */
    public static void showDialog(SActivityBase activity, final int hour, final int min, final OnTimeSetListener listener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new STimePickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                final STimePickerDlg timePickerDlg = (STimePickerDlg) dialog;
                timePickerDlg.setHour(hour);
                timePickerDlg.setMin(min);
                timePickerDlg.setOnTimeSetListener(listener);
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
