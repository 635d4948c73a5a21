/*
 * Draws a bar chart of up to ITEM_MAX float values above a horizontal baseline, with optional
 * labels under it. setup stores labels, unit name and decimal count, and update copies the values.
 * Both recompute geometry through setupViews only after a layout has happened; before that, the
 * layout listener does it when the view first gets a width, and again on each size change.
 * setupViews derives the bar width, usable bar height, baseline position and largest value. onDraw
 * uses these to draw each bar as a full-height base stroke with the value stroke over it.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SBarChart extends View {
    private static final String TAG = "SBarChart";
    private static final boolean DEBUG = false;

    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }

    public static final int ITEM_MAX = 60;
    private static final int DECIMAL_NUMBER_MAX = 4;
    private static final int TEXT_SIZE_DP = 10;
    private static final int W_MARGIN_DP = 3;
    private static final int INNER_MARGIN_DP = 4;
    private static final int TEXT_AREA_DP = 14;
    private static final int TEXT_MARGIN_DP = 5;

    private boolean mLayoutPending;
    private Paint mPaint, mPaintBase, mPaintLine, mPaintText;
    /**
     * Only the first mArrItemSize entries are current; later entries may hold older values.
     */
    private float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;
    private String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;
    private String mUnitName = "";
    private int mDecimalNumber = 1;
    private float mMarginW;
    private float mUnitWidth, mUnitHeight;
    private float mLineY;
    private float mValueMax;

    public SBarChart(Context context) {
        this(context, null, 0);
    }

    public SBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(colorPrimary);
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.ROUND);
        int colorBase = ContextCompat.getColor(getContext(), R.color.colorChartBase);
        mPaintBase.setColor(colorBase);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        int colorLine = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintLine.setColor(colorLine);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(1));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        int colorText = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(colorText);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // During construction the width is normally still 0, so geometry waits for the layout
        // listener.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else
            mLayoutPending = true;

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Geometry is recomputed on the first layout with a width and whenever width or
                // height changes after that.
                if (getWidth() > 0 && (mLayoutPending || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        // Zeroing the unit sizes first makes drawBarChart skip the bars when there are no items,
        // while the baseline is still placed 20 dp above the bottom.
        mUnitWidth = 0;
        mUnitHeight = 0;
        mLineY = getHeight() - SScreen.dpToPx(20);
        if (mArrItemSize <= 0) return;

        int width = getWidth();
        int height = getHeight();

        mMarginW = SScreen.dpToPx(W_MARGIN_DP);
        float textArea = SScreen.dpToPx(24);

        // Each item gets two units of the inner width: one for the bar stroke and one for the gap.
        // E.g. width 400, margin 10 and 10 items give ((400 - 20) / 2) / 10 = 19 px per unit.
        mUnitWidth = ((width - mMarginW * 2) / 2) / mArrItemSize;
        mPaint.setStrokeWidth(mUnitWidth);
        mPaintBase.setStrokeWidth(mUnitWidth);
        // Bar height leaves 24 dp for labels and one unit at top and bottom, which is room for the
        // round caps that reach half a stroke past each end.
        mUnitHeight = height - textArea - mUnitWidth * 2;

        float dpMargin = SScreen.dpToPx(20);
        mLineY = height - dpMargin;

        // mArrItemSize is above 0 here, so index 0 is a valid starting point.
        mValueMax = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > mValueMax)
                mValueMax = mArrItem[i];
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float marginW = SScreen.dpToPx(W_MARGIN_DP);
        canvas.drawLine(marginW, mLineY, width - marginW, mLineY, mPaintLine);
    }

    private void drawBarChart(Canvas canvas) {
        if (mUnitWidth <= 0) return;

        float x, y;
        for (int i = 0; i < mArrItemSize; i++) {
            // Bar i is centred one unit into its two-unit slot; with margin 10 and unit 19, bars
            // sit at x = 29, 67, 105 and so on.
            x = mMarginW + mUnitWidth + 2 * mUnitWidth * i;
            canvas.drawLine(x, mUnitWidth, x, mUnitWidth + mUnitHeight, mPaintBase);
            // Offset from the top, scaled to mValueMax: the largest value gets y = 0 (full height)
            // and 0 gets y = mUnitHeight. E.g. max 8, value 2 and height 100 give y = 75, a bar a
            // quarter as tall.
            y = (mValueMax - mArrItem[i]) / mValueMax * mUnitHeight;
            canvas.drawLine(x, y + mUnitWidth, x, mUnitWidth + mUnitHeight, mPaint);

            // Missing or empty labels are skipped.
            String axis = i < mArrAxisSize ? mArrAxis[i] : "";
            if (!axis.isEmpty()) {
                // The last label is right-aligned at 2*margin + 2*unit*n, which equals the view
                // width, and the first is left-aligned at x = 0, so edge labels stay inside the
                // view. The rest are centred under their bars, and each branch sets the alignment
                // because the paint is shared.
                if (i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    x += mMarginW + mUnitWidth;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    x -= mMarginW + mUnitWidth;
                } else
                    mPaintText.setTextAlign(Paint.Align.CENTER);

                canvas.drawText(axis, x, mLineY + SScreen.dpToPx(15), mPaintText);
            }
        }
    }

    public void setup(String[] arrUnit, String unit, int decimalNumber) {
        if (arrUnit != null) {
            // Copies at most ITEM_MAX labels; a null array keeps the previous ones.
            for (mArrAxisSize = 0; mArrAxisSize < arrUnit.length && mArrAxisSize < ITEM_MAX; mArrAxisSize++)
                mArrAxis[mArrAxisSize] = arrUnit[mArrAxisSize];
        }

        if (unit != null)
            mUnitName = unit;

        // Capped at DECIMAL_NUMBER_MAX, with no lower bound.
        mDecimalNumber = decimalNumber;
        if (mDecimalNumber > DECIMAL_NUMBER_MAX)
            mDecimalNumber = DECIMAL_NUMBER_MAX;

        // Before the first layout the values are only stored, and the layout listener computes
        // geometry later.
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    public void update(float[] arrNum) {
        if (arrNum != null) {
            // Copies at most ITEM_MAX values; null keeps the previous values and count.
            for (mArrItemSize = 0; mArrItemSize < arrNum.length && mArrItemSize < ITEM_MAX; mArrItemSize++)
                mArrItem[mArrItemSize] = arrNum[mArrItemSize];
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
