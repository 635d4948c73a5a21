/*
 * Shows a series of float values as a horizontally scrolling row of chart units. Each unit is an
 * SLineChartItem that knows its own value, its neighbours' values, its label, a shared average and
 * maximum, and a width taken from this view's current width. updateList rebuilds every item
 * whenever values are set or the width changes, then scrolls to the last item. With no values it
 * shows the empty view instead.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SLineChart extends RelativeLayout {
    private static final String TAG = "SLineChart";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_SHOW_UNITS = 6;

    /**
     * Default lists are empty, so the inflate-time updateList shows the empty view.
     */
    private List<Float> mValueList = new ArrayList<>();
    private List<String> mLabList = new ArrayList<>();
    private int mShowUnits = DEFAULT_SHOW_UNITS;
    private int mTextSizeInDp = 0;
    private String mUnitName = "";
    private int mDecimalNumber = 1;

    public SLineChart(Context context) {
        this(context, null);
    }

    public SLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.slib_lay_line_chart, this);
        updateList();
    }

    private void updateList() {
        // Each value is paired with its left and right neighbours, and the hasPrev and hasNext
        // flags tell an edge from a real zero neighbour.
        List<SListViewItem> items = new ArrayList<>();
        log("mValueList.size() " + mValueList.size());
        float sum = 0.0f;
        // Starts at 0, so a list of only negative values gives a max of 0.
        float max = 0.0f;
        for (int i = 0; i < mValueList.size(); i++) {
            float val = mValueList.get(i);
            sum += val;
            if (val > max) max = val;
            float prev = 0.0f;
            boolean hasPrev = false;
            if (i > 0) {
                prev = mValueList.get(i - 1);
                hasPrev = true;
            }
            float next = 0.0f;
            boolean hasNext = false;
            if (i < mValueList.size() - 1) {
                next = mValueList.get(i + 1);
                hasNext = true;
            }
            String lab = "";
            // Values beyond the end of the label list get an empty label.
            if (i < mLabList.size()) lab = mLabList.get(i);
            items.add(new SLineChartItem(val, prev, next, hasPrev, hasNext, lab));
        }

        View tvEmpty = findViewById(R.id.slib_lc_tv_empty);
        SListView list = (SListView) findViewById(R.id.slib_lc_slv_list);

        if (items.size() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);

            // Example: width 700, ten values and showUnits 6 give units 7 and uw 100. The first
            // and last items, which are fat, get 150 and the rest get 100. One value gives units
            // 1, so that item takes the full width.
            int units = items.size();
            if (units > mShowUnits) units = mShowUnits;
            if (units > 1) units += 1; //保留前后两个半个单元的空间

            // Uses the current width, which is 0 before the first layout; onSizeChanged runs this
            // again once the width is known.
            int uw = getWidth() / units;

            float avg = sum / mValueList.size();
            log("avg " + avg);
            log("max " + max);

            // The shared average, maximum and text format are copied into every item before the
            // list is built.
            for (SListViewItem item : items) {
                SLineChartItem lci = (SLineChartItem) item;
                lci.setup(units > 1 && lci.isFat() ? uw / 2 + uw : uw, avg, max);
                lci.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
            }

            list.setVisibility(VISIBLE);
            list.setOrientation(false);
            list.init(items, SLineChartItem.getLayoutResMap());
            // Scrolling to the end keeps the last value in view after each rebuild.
            list.scrollToPosition(items.size() - 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width changes matter, because heights are not used. The rebuild is posted to run
        // after this size callback instead of inside it.
        if (w != oldw) post(this::updateList);
    }

    /**
     * A null value list is ignored, and a null label list gives every value an empty label. The
     * given lists are kept, not copied. setup and setTextFormat only take effect on the next call
     * here.
     */
    public void setValues(List<Float> vals, List<String> labs) {
        if (vals == null) return;
        mValueList = vals;
        mLabList = labs != null ? labs : new ArrayList<String>();
        updateList();
    }

    public void setup(int showUnits) {
        // Zero or negative falls back to 6.
        mShowUnits = showUnits > 0 ? showUnits : DEFAULT_SHOW_UNITS;
    }

    public void setTextFormat(int decimalN, int textSizeInDp, String unitName) {
        this.mDecimalNumber = decimalN;
        this.mTextSizeInDp = textSizeInDp;
        this.mUnitName = unitName;
    }

    private static void log(String msg) {
    }
}
