/*
 * Draws a line chart of up to ITEM_MAX float values, with a shaded area under the line, a baseline
 * near the bottom and optional axis labels below it. update and setup copy values and labels into
 * fixed arrays. setupViews then turns them into point coordinates and a closed fill path. onDraw
 * paints the fill, baseline, connecting lines, point markers and labels from those cached results.
 * Because the geometry depends on the view size, mLayoutPending defers the first setupViews to a
 * layout listener, and calls to setup or update before then only store data.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SLineBarChart extends View {

    /**
     * Capacity of both the value and label arrays; update and setup drop any input beyond this
     * many entries.
     */
    public static final int ITEM_MAX = 20;

    ///////////////////////////////////////
    private static final String TAG = "SLineBarChart";
    private static final boolean DEBUG = false;

    private static void log(final String cont) {
    }

    private static final int W_MARGIN_DP = 3;
    private static final int TEXT_AREA_DP = 14;

    /**
     * setup clamps decimalNumber down to this; smaller and negative values pass through unchanged.
     */
    private static final int DECIMAL_NUMBER_MAX = 4;

    private static final float PAD_RADIUS_DP = 3.0f;
    private static final float LINE_STROKE_DP = 1.5f;

    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;

    private Paint mPaint;
    private Paint mPaintPad;
    private Paint mPaintLine;
    private Paint mPaintBg;
    private Paint mPaintBase;
    private Paint mPaintText;

    private Path mPath;
    private PointF[] mArrPoints;
    private float mUnitWidth;
    private float mMarginW;
    private float mLineY;

    /**
     * Only the first mArrItemSize entries are current; later slots may still hold values from a
     * longer earlier update and are ignored.
     */
    private float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;

    private String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;

    private String mUnitName = "";
    private int mDecimalNumber = 1;

    /**
     * True until a layout with a positive width has been seen; while set, setupViews is left to
     * the layout listener.
     */
    private boolean mLayoutPending;

    public SLineBarChart(Context context) {
        this(context, null);
    }

    public SLineBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        int normalColor = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(normalColor);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        normalColor = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintPad.setColor(normalColor);
        // With FILL_AND_STROKE, this stroke extends each marker drawn with mPaintPad by half its
        // width beyond the radius, leaving a line-coloured ring around the mPaint fill drawn on
        // top.
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_RADIUS_DP));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        normalColor = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintLine.setColor(normalColor);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_DP));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        normalColor = ContextCompat.getColor(getContext(), R.color.colorChartBg);
        mPaintBg.setColor(normalColor);
        mPaintBg.setStrokeWidth(0.0f);

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.BUTT);
        normalColor = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintBase.setColor(normalColor);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(1.0f));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        normalColor = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(normalColor);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // Inside the constructor the view is normally not laid out yet, so this usually sets
        // mLayoutPending and leaves the work to the listener.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // setupViews runs here at most once, on the first layout with a positive width;
                // later size changes do not rebuild the points until setup or update is called
                // again.
                if (mLayoutPending) {
                    if (getWidth() > 0) {
                        mLayoutPending = false;
                        setupViews();
                    }
                }
            }
        });
    }

    private void setupViews() {
        // Resetting mUnitWidth and mPath first makes onDraw skip the line, markers and fill when
        // there are fewer than two values, since at least two are needed to divide the width.
        mUnitWidth = 0;
        mPath = null;
        if (mArrItemSize <= 1) return;

        int length = getWidth();
        int height = getHeight();
        float wMargin = SScreen.dpToPx(W_MARGIN_DP);
        mMarginW = SScreen.dpToPx(7.5f);
        float textArea = SScreen.dpToPx(20.0f);
        // Points are spread evenly between the two mMarginW margins: with two values, a 200px
        // width and a 7.5px margin, the step is (200 - 15) / 1 = 185, giving x = 7.5 and 192.5.
        mUnitWidth = (length - mMarginW * 2f) / (mArrItemSize - 1);
        float barH = height - textArea;
        float barLine = barH - SScreen.dpToPx(4.5f);
        // The baseline sits textArea above the bottom to leave room for labels; it equals barH.
        mLineY = height - textArea;

        //find out the max item
        float max = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > max) max = mArrItem[i];
        }
        //unitM : 0 -> max
        mPath = new Path();

        mArrPoints = new PointF[mArrItemSize];
        for (int i = 0; i < mArrItemSize; i ++) {
            // Scales each value against the largest: the maximum lands 4.5dp from the top and 0
            // lands on mLineY, since barLine plus 4.5dp equals barH. For values {2, 4}, 4 gives y
            // = 4.5dp and 2 gives half of barLine plus 4.5dp. When max is 0 every point goes on
            // the baseline, which also avoids dividing by zero.
            float unitHeight = max == 0 ? barLine : (max - mArrItem[i]) / max * barLine;
            float x = mMarginW + i * mUnitWidth;
            float y = unitHeight + SScreen.dpToPx(4.5f);
            PointF point = new PointF(x, y);
            mArrPoints[i] = point;

            // The fill starts at the 3dp edge margin, outside the 7.5dp point margin, so the area
            // runs flat from the left edge to the first point, and the last iteration likewise
            // runs it flat from the last point to the right edge.
            if (i == 0) mPath.moveTo(wMargin, y);
            mPath.lineTo(x, y);
            if (i == mArrItemSize - 1) mPath.lineTo(length - wMargin, y);
        }
        //finish the rect
        mPath.lineTo(length - wMargin, mLineY);
        // Closes the shape down to the baseline and back to the start, so filling it shades
        // everything between the line and mLineY.
        mPath.lineTo(wMargin, mLineY);
        mPath.lineTo(wMargin, mArrPoints[0].y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int length = getWidth();
        int height = getHeight();
        float wMargin = SScreen.dpToPx(W_MARGIN_DP);

        // no path until at least two items have been laid out
        if (mPath != null) canvas.drawPath(mPath, mPaintBg);

        // Drawn even with fewer than two values, at the last computed mLineY, which stays 0 until
        // setupViews has run with two or more values.
        canvas.drawLine(wMargin, mLineY, length - wMargin, mLineY, mPaintBase);
    }

    private void drawBarChart(Canvas canvas) {
        // mUnitWidth is 0 when setupViews stopped early for fewer than two values, or negative on
        // a view narrower than both margins; in those cases mArrPoints may be null or left from an
        // earlier, longer update.
        if (mUnitWidth <= 0) return;

        //draw lines
        for (int i = 1; i < mArrItemSize; i ++) {
            // Each segment joins a point to the one before it, so n values give n - 1 segments.
            canvas.drawLine(mArrPoints[i - 1].x, mArrPoints[i - 1].y, mArrPoints[i].x, mArrPoints[i].y, mPaintLine);
        }

        //draw the item
        String item;
        for (int i = 0; i < mArrItemSize; i++) {
            float x = mArrPoints[i].x;
            float y = mArrPoints[i].y;
            float padRadius = SScreen.dpToPx(PAD_RADIUS_DP);
            // Both circles share one radius: the stroked pad circle gives the outer ring in the
            // line colour and the filled mPaint circle covers its centre.
            canvas.drawCircle(x, y, padRadius, mPaintPad);
            canvas.drawCircle(x, y, padRadius, mPaint);

            // Labels are matched to points by index; a point with no label, or an empty one, gets
            // no text.
            if (i < mArrAxisSize) {
                item = mArrAxis[i];

            } else {
                item = "";
            }

            if (!item.isEmpty()) {
                // The end labels are aligned inwards and shifted by mMarginW, so the last one ends
                // at the view's right edge (x = width - mMarginW + mMarginW) and the first starts
                // at x = 0. Every branch sets the alignment because mPaintText is shared across
                // iterations.
                if (i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    x += mMarginW;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    x -= mMarginW;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }

                // The text baseline is 15dp below mLineY, inside the 20dp strip reserved under the
                // chart.
                canvas.drawText(item, x, mLineY + SScreen.dpToPx(TEXT_MARGIN_DP + 10f), mPaintText);
            }
        }
    }

    /**
     * A null axis keeps the previous labels and a null unitName keeps the previous name, while a
     * longer axis array is cut to ITEM_MAX. The chart is recomputed and redrawn at once only after
     * the first layout.
     */
    public void setup(String[] axis, String unitName, int decimalNumber) {
        if (null != axis) {
            for (mArrAxisSize = 0; mArrAxisSize < axis.length && mArrAxisSize < ITEM_MAX; mArrAxisSize++) mArrAxis[mArrAxisSize] = axis[mArrAxisSize];
        }
        if (null != unitName) mUnitName = unitName;
        if (decimalNumber > DECIMAL_NUMBER_MAX) decimalNumber = DECIMAL_NUMBER_MAX;
        mDecimalNumber = decimalNumber;

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * A null items array leaves the previous values in place but still recomputes and redraws.
     * Otherwise the first ITEM_MAX values are copied, so later changes to the caller's array do
     * not affect the chart.
     */
    public void update(float[] items) {
        if (null != items) {
            for (mArrItemSize = 0; mArrItemSize < items.length && mArrItemSize < ITEM_MAX; mArrItemSize++) mArrItem[mArrItemSize] = items[mArrItemSize];
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
