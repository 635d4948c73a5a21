/*
 * Date picker built on the platform DatePickerDialog from "yyyy-MM-dd" strings for the current,
 * minimum and maximum dates. showDialog stores these and the listener before showing.
 * onCreateDialog parses them, starts on the current date raised to the minimum if it is earlier,
 * and applies both limits, then onDateSet forwards the picked date. It replaces the base
 * onCreateDialog, so the base layout, setupViews and back-key hooks are not used here.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends SDialogBase implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "SDatePicker";
    private static final boolean DEBUG = false;

    /**
     * Set only by showDialog, so a picker the system rebuilds has them null and opens on today
     * with no limits.
     */
    private String mCurDate;
    private String mMinDate;
    private String mMaxDate;
    private OnDateSetListener mOnDateSetListener;

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private void setDate(String curDate, String minDate, String maxDate) {
        mCurDate = curDate;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    private void setOnDateSetListener(OnDateSetListener listener) {
        mOnDateSetListener = listener;
    }

    /**
     * A picker that the system rebuilds, after a rotation or a process restart, has lost its
     * listener: then the host activity takes the date if it is one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mOnDateSetListener == null && context instanceof OnDateSetListener) {
            mOnDateSetListener = (OnDateSetListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        //初始化选定日期
        Calendar calendarToday, calendarTarget, calendarTemp;
        calendarToday = Calendar.getInstance();
        // A null or unparsable current date falls back to today.
        try {
            calendarToday.setTime(sdf.parse(mCurDate));
        } catch (Exception e) {
            calendarToday.setTime(new Date());
        }
        calendarTemp = Calendar.getInstance();

        //初始化最小日期
        Long minDate = null;
        try {
            calendarTemp.setTime(sdf.parse(mMinDate));
            minDate = calendarTemp.getTimeInMillis();
        } catch (Exception e) {
        }
        //确保选定日期正确
        if (minDate != null) {
            if (calendarToday.after(calendarTemp)) {
                calendarTarget = calendarToday;
            } else {
                // Cloned because calendarTemp is reused just below for the maximum; sharing it
                // would move the start date to the maximum.
                calendarTarget = (Calendar) calendarTemp.clone();
            }
        } else {
            calendarTarget = calendarToday;
        }

        //初始化最大日期
        Long maxDate = null;
        // The maximum only limits the picker; a start date past it is not clamped here.
        try {
            calendarTemp.setTime(sdf.parse(mMaxDate));
            maxDate = calendarTemp.getTimeInMillis();
        } catch (Exception e) {
        }

        int year = calendarTarget.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is what DatePickerDialog takes and what onDateSet
        // passes back to the listener.
        int month = calendarTarget.get(Calendar.MONTH);
        int day = calendarTarget.get(Calendar.DAY_OF_MONTH);

        Context context = getContext();
        if (context == null) {
            throw new IllegalArgumentException("获取不到Context，无法创建对话框！");
        }
        DatePickerDialog dlg = new DatePickerDialog(context, this, year, month, day);
        DatePicker picker = dlg.getDatePicker();
        if (minDate != null) {
            picker.setMinDate(minDate);
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate);
        }

        return dlg;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mOnDateSetListener != null) {
            mOnDateSetListener.onDateSet(year, month, dayOfMonth);
        }
    }

    /**
     * Always creates a new picker; unlike the dialogs using SDialogBase.showDialog, it does not
     * reuse one shown under the same tag.
     */
    public static void showDialog(AppCompatActivity activity, String curDate, String minDate, String maxDate, OnDateSetListener listener) {
        SDatePicker datePicker = new SDatePicker();
        datePicker.setDate(curDate, minDate, maxDate);
        datePicker.setOnDateSetListener(listener);
        datePicker.show(activity.getSupportFragmentManager(), TAG);
    }

    private void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
