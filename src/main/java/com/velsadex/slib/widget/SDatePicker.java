/*
 * Extends the platform DatePicker to restyle the selection divider of every NumberPicker in its
 * view tree when it is built. On Q and later it uses the public divider-height setter; on earlier
 * releases it sets NumberPicker's private fields by reflection. Date-change callbacks are wrapped
 * so that listeners receive the SDatePicker itself. The string overloads of setMinDate and
 * setMaxDate parse yyyy-MM-dd text and pass it on as milliseconds.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SDatePicker extends DatePicker {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDatePicker";

    /**
     * Gives listeners the view typed as SDatePicker, so they do not need to cast.
     */
    public interface OnDateChangedListener {
        void onDateChanged(SDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public SDatePicker(Context context) {
        super(context);
        // Each constructor styles the dividers after super returns, once the date picker has built
        // its child pickers.
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    /**
     * Depth-first search; a NumberPicker is styled, but its own children are not searched.
     */
    private static void setupDivider(final ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof NumberPicker) {
                setupNumberPickerDivider((NumberPicker) child);
            } else if (child instanceof ViewGroup) {
                setupDivider((ViewGroup) child);
            }
        }
    }

    private static void setupNumberPickerDivider(final NumberPicker picker) {
        // Bit 0 is set when mSelectionDivider is found and bit 1 when mSelectionDividerHeight is
        // found; the loop stops once both are set (0b11).
        int breakMask = 0b00;

        if (SBuild.isQ()) {
            // On Q and later only the height changes, and the method returns before any
            // reflection.
            picker.setSelectionDividerHeight(SScreen.dp2Px(0.5f));
            return;
        }

        // Before Q the divider can only be changed through the private fields
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (final Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                breakMask |= 0b01;
                pf.setAccessible(true);
                try {
                    // Failures are printed and the loop goes on, so a picker that cannot be styled
                    // keeps its stock divider.
                    pf.set(picker, new ColorDrawable(0xffe8e8e8));
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }

            if (pf.getName().equals("mSelectionDividerHeight")) {
                breakMask |= 0b10;
                pf.setAccessible(true);
                try {
                    // The pixel value is boxed for Field.set; any error, such as a type mismatch,
                    // is caught so construction continues.
                    pf.set(picker, SScreen.dp2Px(1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (breakMask == 0b11)
                break;
        }
    }

    public void init(int year, int monthOfYear, int dayOfMonth,
                     final OnDateChangedListener l) {
        // A null l still installs the wrapper, which then ignores date changes.
        super.init(year, monthOfYear, dayOfMonth,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The platform passes this picker as view, so the cast to SDatePicker
                        // holds.
                        if (l != null)
                            l.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
                    }
                });
    }

    public void setOnDateChangedListener(final OnDateChangedListener l) {
        // DatePicker.setOnDateChangedListener exists only from Oreo on. Earlier releases re-run
        // init with the current date just to install the listener.
        if (SBuild.isOreo())
            super.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (l != null) l.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
                }
            });
        else
            super.init(getYear(), getMonth(), getDayOfMonth(),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (l != null)
                                l.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
                        }
                    });
    }

    public void setMinDate(String date) {
        if (date == null || date.isEmpty()) return;
        // The date is parsed in the default locale and time zone. SimpleDateFormat is lenient by
        // default, so an out-of-range month or day rolls over instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        long time = Long.MIN_VALUE;
        try {
            c.setTime(format.parse(date));
            time = c.getTimeInMillis();
        } catch (Exception ex) {
        }
        // Input that could not be parsed leaves time unset and is ignored; dates before the
        // epoch are applied.
        if (time != Long.MIN_VALUE)
            setMinDate(time);
    }

    public void setMaxDate(String date) {
        // Follows the same parsing and sentinel rules as setMinDate.
        if (date == null || date.isEmpty()) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        long time = Long.MIN_VALUE;
        try {
            c.setTime(format.parse(date));
            time = c.getTimeInMillis();
        } catch (Exception ex) {
        }
        if (time != Long.MIN_VALUE)
            setMaxDate(time);
    }

    private static void log(String cont) {
    }
}
