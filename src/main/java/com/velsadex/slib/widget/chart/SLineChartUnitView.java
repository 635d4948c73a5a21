/*
 * Draws one unit of a line chart as its own view: a baseline through the vertical centre, a ringed
 * node for this unit's value, line segments toward the previous and next values, and the value as
 * a text label. setRange supplies the average and maximum that calcY maps to heights. setValue
 * supplies the values and which neighbours exist, and setTextFormat shapes the label. Each setter
 * stores fields and invalidates, and onDraw rebuilds the whole picture from those fields. init
 * builds every paint once from colour resources.
 */
package com.velsadex.slib.widget.chart;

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

import java.text.DecimalFormat;

public class SLineChartUnitView extends View {
    private static final String TAG = "SLineChartUnitView";
    private static final boolean DEBUG = false;

    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;
    private static final float LINE_STROKE_WIDTH_DP = 3f;
    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;

    /**
     * Held in dp and converted to pixels only when the line paint is set up in init.
     */
    private final float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;

    /**
     * True until the view first has a positive width, so setupViews runs once, either at
     * construction or from the first layout change that gives a width.
     */
    private boolean mLayoutPending;
    private boolean mIsRtl;

    private float mValue;
    private float mPrev;
    private float mNext;
    private boolean mHasPrev;
    private boolean mHasNext;

    private float mAvg;
    private float mMax;

    private int mTextSizeInDp = TEXT_SIZE_DP;

    private Paint mPaint;
    private Paint mPaintLine;
    private Paint mPaintNode;
    private Paint mPaintInner;
    private Paint mPaintText;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 3;

    /**
     * Cached label drawn by onDraw; it stays empty until setValue or setTextFormat calls
     * updateNodeText.
     */
    private String mUnitName = "";
    private int mDecimalNumber = 1;
    private String mNodeText = "";

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineChartUnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartUnitView(Context context) {
        this(context, null);
    }

    private void init() {
        // Read once at construction; onDraw mirrors the chart but not the label when this is true.
        mIsRtl = SScreen.isRTL();

        final int shadowColor =
                ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        float shadowRadius = SScreen.dpToPx(SHADOW_RADIUS);
        float shadowOffsetX = SScreen.dpToPx(SHADOW_OFFSET_X);
        float shadowOffsetY = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int color = ContextCompat.getColor(getContext(),
                R.color.slib_colorLine);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(SScreen.dp2Px(1f));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        color = ContextCompat.getColor(getContext(),
                R.color.colorLineChart);
        mPaintLine.setColor(color);
        // The shadow is drawn only by mPaintLine, so the connecting segments cast it but the node
        // circles do not.
        mPaintLine.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        // With a 4 dp stroke on a 3 dp radius, the node reaches beyond its radius; mPaintInner
        // then refills the same radius with the background colour, leaving a ring.
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintNode.setColor(color);

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorLineChartBg);
        mPaintInner.setColor(color);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        color = ContextCompat.getColor(getContext(), R.color.colorLineChartText);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // Software rendering is used so the shadow layer set on the line paint is rendered on
        // lines and not only on text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The layer bounds match the view, so segments that run past either edge toward a
        // neighbour are clipped at the edge.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // Mirrors around the centre so everything drawn before restoreToCount appears right to
        // left.
        if (mIsRtl) canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);

        // Reserves room above and below for the label: with the default 10 dp text, that is 10 + 5
        // + 3 + 4/2 = 20 dp. unitHeight is the centre height minus this reserve, and calcY maps
        // values into it.
        float textHeightInPx = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP +
                LINE_STROKE_WIDTH_DP + NODE_STROKE_WIDTH_DP / 2f);

        int viewWidth = getWidth();
        float viewCenterY = getHeight() / 2f;
        float unitHeight = viewCenterY - textHeightInPx;

        // Horizontal distance to the neighbouring nodes and x of this node
        float offsetX;
        float nodeX;
        // With only a previous value, the node sits at one third of the width, and with only a
        // next value, at two thirds. With both or neither, it is centred and offsetX is half the
        // width. For example, a 90 px view with both neighbours puts the node at 45, the previous
        // point at -45 and the next at 135.
        if (mHasPrev && !mHasNext) {
            offsetX = viewWidth / 3f;
            nodeX = offsetX;
        } else if (!mHasPrev && mHasNext) {
            offsetX = viewWidth / 3f;
            nodeX = viewWidth * 2f / 3f;
        } else {
            offsetX = viewWidth / 2f;
            nodeX = offsetX;
        }
        float nodeY = calcY(mValue, viewCenterY, unitHeight);

        float prevX;
        float prevY;
        if (mHasPrev) {
            prevY = calcY(mPrev, viewCenterY, unitHeight);
            prevX = -offsetX;
        } else {
            prevY = viewCenterY;
            prevX = 0;
        }

        float nextX;
        float nextY;
        if (mHasNext) {
            nextY = calcY(mNext, viewCenterY, unitHeight);
            nextX = viewWidth + offsetX;
        } else {
            nextX = viewWidth;
            nextY = viewCenterY;
        }
        canvas.drawLine(0, viewCenterY, viewWidth, viewCenterY, mPaint);

        canvas.drawLine(prevX, prevY, nodeX, nodeY, mPaintLine);
        canvas.drawLine(nodeX, nodeY, nextX, nextY, mPaintLine);

        // Draw order matters: the coloured ring first, then the background fill on top of its
        // centre.
        canvas.drawCircle(nodeX, nodeY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
        canvas.drawCircle(nodeX, nodeY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);
        // Restoring before the text keeps the label from being mirrored; its x is mirrored by hand
        // below instead.
        canvas.restoreToCount(saved);

        float textX = mIsRtl ? getWidth() - nodeX : nodeX;
        // A node below the baseline gets its label underneath, clearing the ring and line width.
        // Otherwise the label sits above the node by the default text size.
        float textY = nodeY > viewCenterY ?
                nodeY + SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP / 2f +
                    LINE_STROKE_WIDTH_DP + NODE_STROKE_WIDTH_DP / 2f) :
                nodeY - SScreen.dpToPx(TEXT_SIZE_DP);
        canvas.drawText(mNodeText, textX, textY, mPaintText);
    }

    private float calcY(float val, float viewCenterY, float unitHeight) {
        // Maps a value linearly so that avg lands on the centre line and avg±range land at the
        // edges of unitHeight, clamped beyond that. For example, avg 10, max 20, val 15, centre
        // 150 and unitHeight 100 give d 5 and y 150 - 5/10*100 = 100. A max not above avg flattens
        // every point to the centre.
        float range = mMax - mAvg;
        if (range <= 0) return viewCenterY;

        float d = val - mAvg;
        log("d - val : " + d + " - " + val);
        if (d >= range) return viewCenterY - unitHeight;
        else if (d <= -range) return viewCenterY + unitHeight;
        else return viewCenterY - d / range * unitHeight;
    }

    private void updateNodeText() {
        StringBuilder sb = new StringBuilder("#");
        // Builds "#" followed by "." and one zero per decimal, so 2 gives "#.00" and 15.5 formats
        // as "15.50". Zero or a negative count leaves "#", which formats the value as a whole
        // number.
        for (int i = 0; i < mDecimalNumber; i++) {
            if (i == 0) sb.append(".");
            sb.append("0");
        }
        DecimalFormat decimalFormat = new DecimalFormat(sb.toString());
        mNodeText = decimalFormat.format(mValue) + mUnitName;
    }

    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }

    /**
     * Changes only the heights used by calcY; the label does not depend on the range, so it is not
     * rebuilt.
     */
    public void setRange(float avg, float max) {
        this.mAvg = avg;
        this.mMax = max;
        invalidate();
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        this.mDecimalNumber = decimalNumber;
        this.mTextSizeInDp = textSizeInDp;
        // A size of zero or below falls back to the 10 dp default, so the paint never gets a
        // non-positive size.
        if (mTextSizeInDp <= 0) mTextSizeInDp = TEXT_SIZE_DP;
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        this.mUnitName = unitName;
        updateNodeText();
        invalidate();
    }

    /**
     * prev and next are used only when their flags are true; otherwise the segment on that side
     * runs flat to the baseline at the edge.
     */
    public void setValue(float value, float prev, float next, boolean hasPrev, boolean hasNext) {
        this.mValue = value;
        this.mPrev = prev;
        this.mNext = next;
        this.mHasPrev = hasPrev;
        this.mHasNext = hasNext;
        updateNodeText();
        invalidate();
    }
}
