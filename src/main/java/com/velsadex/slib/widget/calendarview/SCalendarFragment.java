package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One month page of a SCalendarViewPager. The month is kept in the arguments so a page restored
 * by the fragment manager still knows it; the month view comes from the SCalendarViewBase set
 * by the adapter.
 */
public class SCalendarFragment extends Fragment {
    private static final String ARG_BEGIN_DEPOCH = "beginDepoch";

    private SCalendarViewBase mCalView;

    static SCalendarFragment newInstance(int beginDepoch) {
        SCalendarFragment fragment = new SCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BEGIN_DEPOCH, beginDepoch);
        fragment.setArguments(args);
        return fragment;
    }

    void setCalView(SCalendarViewBase calView) {
        mCalView = calView;
    }

    /**
     * Depoch of the first day of this page's month.
     */
    int getBeginDepoch() {
        return getArguments().getInt(ARG_BEGIN_DEPOCH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page restored without its SCalendarViewBase has no view.
        if (mCalView == null) return null;
        return mCalView.onCreateMonthView(inflater, container, getBeginDepoch());
    }

    void update() {
        if (mCalView != null && getView() != null) mCalView.onUpdateMonthView(getView(), getBeginDepoch());
    }

    PointF getCenterPoint(int w, int h) {
        if (mCalView == null) return null;
        return mCalView.getCenterPoint(getView(), getBeginDepoch(), w, h);
    }
}
