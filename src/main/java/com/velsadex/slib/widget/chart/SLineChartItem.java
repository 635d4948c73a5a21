/*
 * Holds one value of a line chart together with its neighbours' values and flags saying whether
 * each neighbour exists. setupView applies the stored width, range and text format to the row's
 * SLineChartUnitView and label. setup and setTextFormat must run before the view is bound, as
 * SLineChart does for each item before passing the list on.
 */
package com.velsadex.slib.widget.chart;

import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SLineChartItem extends SListViewItem {
    private static final String TAG = "SLineChartItem";
    private static final boolean DEBUG = false;
    /**
     * The only view type, mapped to its layout in getLayoutResMap.
     */
    private static final int ITEM_TYPE_NORMAL = 1;

    private final float mValue;
    private final float mPrev;
    private final float mNext;
    private final boolean mHasPrev;
    private final boolean mHasNext;
    private final String mLab;

    private int mWidth;
    private float mAvg;
    private float mMax;

    private int mDecimalNumber;
    private int mTextSizeInDp;
    private String mUnitName;

    public SLineChartItem(float value, float prev, float next,
                          boolean hasPrev, boolean hasNext, String lab) {
        ViewType = ITEM_TYPE_NORMAL;
        mValue = value;
        mPrev = prev;
        mNext = next;
        mHasPrev = hasPrev;
        mHasNext = hasNext;
        mLab = lab;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_NORMAL, R.layout.slib_item_line_chart_unit);
        return layoutResMap;
    }

    @Override
    protected void setupView(View convertView) {
        if (convertView == null) return;

        // The row width is forced to the width chosen in setup.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        params.width = mWidth;
        convertView.setLayoutParams(params);

        SLineChartUnitView unit = (SLineChartUnitView) convertView.findViewById(R.id.item_cuv_unit);
        unit.setRange(mAvg, mMax);
        unit.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
        unit.setValue(mValue, mPrev, mNext, mHasPrev, mHasNext);

        TextView tv = (TextView) convertView.findViewById(R.id.item_tv_lab);
        // The last item (neighbour only on the left) pads its label on the right, and the first
        // item pads on the left, each by a third of the width, e.g. 50 px for a width of 150. A
        // single item or a middle item gets no padding.
        if (mHasPrev && !mHasNext) {
            tv.setPadding(0, 0, mWidth / 3, 0);
        } else if (!mHasPrev && mHasNext) {
            tv.setPadding(mWidth / 3, 0, 0, 0);
        } else {
            tv.setPadding(0, 0, 0, 0);
        }

        // Zero or less keeps the layout's text size.
        if (mTextSizeInDp > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeInDp);
        tv.setText(mLab);
    }

    public boolean isFat() {
        // True for the first item, the last item, or an item that is alone in the list.
        return !mHasPrev || !mHasNext;
    }

    public void setup(int width, float avg, float max) {
        mWidth = width;
        mAvg = avg;
        mMax = max;
    }

    public void setTextFormat(int decimalN, int textSizeInDp, String unitName) {
        this.mDecimalNumber = decimalN;
        this.mTextSizeInDp = textSizeInDp;
        this.mUnitName = unitName;
    }

    private static void log(String msg) {
    }
}
