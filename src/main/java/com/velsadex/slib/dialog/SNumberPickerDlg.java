/*
 * Shows a dialog with one or two number pickers, a shared message line and an OK button. Each
 * picker is described by an Info with a title, a range, a start value and an optional listener.
 * The static showDialog overloads pass an Info list to a new instance. setupViews finds the views
 * and hands the list to updateInfoList, which fills the first picker group, and the second only
 * when the list has more than one entry. mValue1 and mValue2 track the pickers as they move, and
 * onDismiss reports both values along with whether OK was pressed.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final String TAG = "SNumberPickerDlg";
    private static final boolean DEBUG = false;

    /**
     * Describes one picker; setPickerGroup clamps minValue, maxValue and value in place, so the
     * caller's object is changed.
     */
    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public SNumberPickerDlg.OnEventListener listener;
    }

    /**
     * getDisplayValue labels each value, getMessage gives the text for the message line, and
     * onValueChanged is told of each change.
     */
    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal);
        String getDisplayValue(int val);
        String getMessage(int val);
    }

    public interface OnDismissListener {
        void onDismiss(SNumberPickerDlg dlg, int value1, int value2, boolean confirmed);
    }

    /**
     * True only after OK is pressed; reset each time views are set up.
     */
    private boolean mConfirmed;

    private TextView mTvMsg;

    private TextView[] mArrTvTitle = new TextView[2];
    private SNumberPicker[] mArrNumberPicker = new SNumberPicker[2];
    private View mLayPickerGroup2;

    private List<Info> mInfoList;
    /**
     * Latest values of the first and second picker; mValue2 stays 0 unless a second Info has been
     * shown.
     */
    private int mValue1, mValue2;

    private OnDismissListener mOnDismissListener;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mConfirmed = false;

        mTvMsg = dialog.findViewById(R.id.slib_dlg_np_tv_msg);

        mArrTvTitle[0] = dialog.findViewById(R.id.slib_dlg_np_tv_title1);
        mArrTvTitle[1] = dialog.findViewById(R.id.slib_dlg_np_tv_title2);

        mArrNumberPicker[0] = dialog.findViewById(R.id.slib_dlg_np_snp_picker1);
        mArrNumberPicker[1] = dialog.findViewById(R.id.slib_dlg_np_snp_picker2);

        mLayPickerGroup2 = dialog.findViewById(R.id.slib_dlg_np_lay_picker2);

        // Pickers are built from whatever list is held at this point; a null or empty list leaves
        // them unfilled.
        updateInfoList(mInfoList);

        dialog.findViewById(R.id.slib_dlg_np_stb_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmed = true;
                dismiss();
            }
        });
    }

    /**
     * Reports both values and the confirm flag; only the showDialog overload that takes an
     * OnDismissListener sets a listener.
     */
    @Override
    protected void onDismiss(SDialogBase sdialog) {
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(this, mValue1, mValue2, mConfirmed);
    }

    private void setPickerGroup(final int index) {
        // Only two picker groups exist, so any other index is ignored.
        if (index < 0 || index > 1)
            return;
        final Info info = mInfoList.get(index);
        TextView tvTitle = mArrTvTitle[index];
        tvTitle.setText(info.title);
        // Tapping a title closes the dialog without setting mConfirmed, so a dismiss listener gets
        // confirmed as false.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // The order matters: max is raised to min first, then value is pulled into range. With min
        // 1, max 5 and value 9, value becomes 5; with min 3 and max 2, both bounds become 3.
        if (info.maxValue < info.minValue) info.maxValue = info.minValue;
        if (info.value < info.minValue) info.value = info.minValue;
        if (info.value > info.maxValue) info.value = info.maxValue;
        // One label per value in the range, so min 1 and max 5 give five labels. Each comes from
        // getDisplayValue, or is the plain number when that returns null or empty.
        String[] sArr = new String[info.maxValue - info.minValue + 1];
        int v = info.minValue; int i = 0;
        while (v <= info.maxValue) {
            String str = "";
            if (info.listener != null)
                str = info.listener.getDisplayValue(v);
            if (str == null || str.isEmpty())
                str = v + "";
            sArr[i++] = str;
            v++;
        }
        SNumberPicker numberPicker = mArrNumberPicker[index];
        numberPicker.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Clearing the labels first keeps an earlier label array from being paired with the new
        // range while the bounds change; the new labels are set after min and max.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(info.minValue);
        numberPicker.setMaxValue(info.maxValue);
        numberPicker.setDisplayedValues(sArr);
        numberPicker.setValue(info.value);
        // The start value is stored right away, so onDismiss has a value even if the picker never
        // moves.
        if (index == 0)
            mValue1 = info.value;
        else
            mValue2 = info.value;
        updateMsg(info, info.value);
        numberPicker.setOnValueChangeListener(new SNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(SNumberPicker picker, int oldVal, int newVal) {
                if (index == 0)
                    mValue1 = newVal;
                else
                    mValue2 = newVal;
                // Values are stored even without a listener; the message line and the callback
                // only update when a listener is set.
                if (info.listener != null) {
                    updateMsg(info, newVal);
                    info.listener.onValueChanged(SNumberPickerDlg.this, oldVal, newVal);
                }
            }
        });
    }

    private void updateMsg(final Info info, int val) {
        // Without a listener the message line is left as it was; a null or empty message hides it.
        if (info.listener != null) {
            String msg = info.listener.getMessage(val);
            if (msg == null)
                msg = "";
            mTvMsg.setText(msg);
            if (msg.isEmpty())
                mTvMsg.setVisibility(View.GONE);
            else
                mTvMsg.setVisibility(View.VISIBLE);
        }
    }

    private void setInfoList(List<Info> list) {
        mInfoList = list;
    }

    /**
     * Replaces the held list and refills the picker groups. Entries after the second are not
     * shown, and the second group is hidden when the list has one entry.
     */
    public void updateInfoList(List<Info> list) {
        mInfoList = list;
        if (mInfoList != null && !mInfoList.isEmpty()) {
            setPickerGroup(0);
            if (mInfoList.size() > 1) {
                setPickerGroup(1);
                mLayPickerGroup2.setVisibility(View.VISIBLE);
            } else {
                mLayPickerGroup2.setVisibility(View.GONE);
            }
        }
    }

    private void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Passes the caller's list itself rather than a new one, and sets no dismiss listener.
     */
    public static void showDialog(SActivityBase activity, final List<Info> list) {
        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase sdialog) {
                ((SNumberPickerDlg) sdialog).setInfoList(list);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    /**
     * Wraps the single Info in a new list, so only the first picker group is shown.
     */
    public static void showDialog(SActivityBase activity, final SNumberPickerDlg.Info info) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase sdialog) {
                List<Info> infoList = new ArrayList<>();
                infoList.add(info);
                ((SNumberPickerDlg) sdialog).setInfoList(infoList);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    /**
     * Same as the single-Info form, but also registers the listener that onDismiss calls.
     */
    public static void showDialog(SActivityBase activity, final SNumberPickerDlg.Info info, final OnDismissListener listener) {
        showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase sdialog) {
                List<Info> infoList = new ArrayList<>();
                infoList.add(info);
                ((SNumberPickerDlg) sdialog).setInfoList(infoList);
                ((SNumberPickerDlg) sdialog).setOnDismissListener(listener);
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
