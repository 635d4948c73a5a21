package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Month view of a SCalendarViewPager. One object serves every month page: each SCalendarFragment
 * asks it for the view of its month, keyed by the depoch of the month's first day.
 */
public abstract class SCalendarViewBase {

    /**
     * Builds the view that shows the month starting on beginDepoch.
     */
    protected abstract View onCreateMonthView(LayoutInflater inflater, ViewGroup container, int beginDepoch);

    /**
     * Refreshes a view made by onCreateMonthView for the month starting on beginDepoch.
     */
    protected abstract void onUpdateMonthView(View monthView, int beginDepoch);

    /**
     * The point of the month starting on beginDepoch that the calendar centres on, for a page of
     * w by h pixels. monthView is null while the page has no view.
     */
    protected abstract PointF getCenterPoint(View monthView, int beginDepoch, int w, int h);
}
