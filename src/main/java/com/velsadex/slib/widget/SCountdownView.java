/*
 * Draws a progress ring: a thin background circle, a foreground arc from the minimum to the
 * current value, and a thick short stroke that marks the current value. The ring starts at the top
 * of the circle and runs counterclockwise. Geometry depends on the view size, so it is computed
 * only once the width is nonzero. Until then mLayoutPending stops onDraw, and setColors,
 * setupMargins and update only store their values. A layout listener recomputes the geometry on
 * the first sized layout and again on every size change.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SCountdownView extends View {
    static final boolean DEBUG = false;
    static final String TAG = "SCountdownView";

    /**
     * Range used until update supplies one.
     */
    private static final float DEF_MIN_VALUE = 0;
    private static final float DEF_MAX_VALUE = 100;

    private static final int BG_LINE_STROKE_WIDTH_DP = 3;
    private static final int FG_LINE_STROKE_WIDTH_DP = 5;
    /**
     * The pad stroke is the thickest of the three, so with its round cap it shows as a dot on top
     * of the foreground arc.
     */
    private static final int PAD_STROKE_WIDTH_DP = 10;

    /**
     * In Canvas angles 0 is at three o'clock and positive values go clockwise, so -90 is the top
     * of the circle.
     */
    private static final float START_ANGLE = -90;
    private static final float TOTAL_ANGLE = 360;

    private RectF mViewRect = new RectF();
    private float mRadius;

    private int mBgColor = 0xffb7a79f;
    private int mFgColor = 0xffff5555;

    /**
     * Each margin is read by initViewRect either as a fraction of the view size or as dp; the
     * defaults of 30 are dp.
     */
    private float mMarginW = 30;
    private float mMarginTop = 30;

    private float mValue = 30;
    private float mValueMin = DEF_MIN_VALUE;
    private float mValueMax = DEF_MAX_VALUE;

    private Paint mPaintBg;
    private Paint mPaintFg;
    private Paint mPaintPad;

    /**
     * True until a layout gives the view a nonzero width; while it is set, onDraw draws nothing.
     */
    private boolean mLayoutPending;

    private View.OnClickListener mOnClickListener;

    public SCountdownView(Context context) {
        this(context, null);
    }

    public SCountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setStrokeWidth(SScreen.dp2Px(BG_LINE_STROKE_WIDTH_DP));

        mPaintFg = new Paint();
        mPaintFg.setAntiAlias(true);
        mPaintFg.setStyle(Paint.Style.STROKE);
        mPaintFg.setStrokeJoin(Paint.Join.ROUND);
        mPaintFg.setStrokeCap(Paint.Cap.ROUND);
        mPaintFg.setStrokeWidth(SScreen.dp2Px(FG_LINE_STROKE_WIDTH_DP));

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_STROKE_WIDTH_DP));

        // A view usually has no width while its constructor runs, so the pending branch is the
        // usual one.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on the first layout with a nonzero width and again whenever the size changes.
                if (getWidth() > 0 && (mLayoutPending || right - left != oldRight - oldLeft
                        || bottom - top != oldBottom - oldTop)) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        mPaintBg.setColor(mBgColor);
        mPaintFg.setColor(mFgColor);
        mPaintPad.setColor(mFgColor);

        initViewRect();
    }

    /**
     * For example, a width of 400 px and mMarginW of 0.1 give a margin of 40 px, a diameter of 320
     * and a radius of 160.
     */
    private void initViewRect() {
        int viewW = getWidth();
        int viewH = getHeight();

        float marginW,marginT;

        // Small margin values are ratios of the view size, larger ones are dp
        if (mMarginW > 0 && mMarginW < 0.5f)
            marginW = viewW * mMarginW;
        else
            marginW = SScreen.dpToPx(mMarginW);

        if (mMarginTop > 0 && mMarginTop < 1)
            marginT = viewH * mMarginTop;
        else
            marginT = SScreen.dpToPx(mMarginTop);

        // The diameter comes from the width alone; the height only affects the top margin when
        // that margin is a ratio.
        float size = viewW - (marginW * 2);
        mRadius = size / 2;
        mViewRect = new RectF(marginW, marginT, marginW + size, marginT + size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending)
            return;

        canvas.drawColor(0x00ffffff);
        drawBgCircle(canvas);
        // The arc and the pad are drawn only when the range is positive; otherwise only the
        // background circle appears.
        if (mValueMax > mValueMin) {
            drawFgArc(canvas);
            drawPad(canvas);
        }
    }

    private void drawBgCircle(Canvas canvas) {
        canvas.drawOval(mViewRect, mPaintBg);
    }

    private void drawFgArc(Canvas canvas) {
        // Starting at mValueMin makes getArcStart return exactly START_ANGLE, the top of the
        // circle.
        drawValueArc(canvas, mValueMin, mValue, mPaintFg);
    }

    private void drawPad(Canvas canvas) {
        // Start and end are the same value, so getArcSweep returns 0.1 degree; the round cap turns
        // that sliver into a dot.
        drawValueArc(canvas, mValue, mValue, mPaintPad);
    }

    private void drawValueArc(Canvas canvas, float valueStart, float value, Paint paint) {
        float startAngle = getArcStart(valueStart, value);
        float sweepAngle = getArcSweep(valueStart, value);
        // The sweep is negated, so the arc runs counterclockwise from its start angle.
        canvas.drawArc(mViewRect, startAngle, -sweepAngle, false, paint);
    }

    private float getArcStart(float valueStart, float value) {
        float range = mValueMax - mValueMin;
        float rate = range > 0 ? TOTAL_ANGLE / range : 0;
        // With min 0, max 100 and a start value of 30, the rate is 3.6 degrees per unit and the
        // start angle is -90 - 108 = -198.
        return START_ANGLE - (valueStart - mValueMin) * rate;
    }

    private float getArcSweep(float valueStart, float value) {
        float range = mValueMax - mValueMin;
        float rate = range > 0 ? TOTAL_ANGLE / range : 0;
        // A value above the maximum, or a range that is not positive, draws the full ring.
        if (rate == 0 || value > mValueMax)
            return TOTAL_ANGLE;
        else if (value <= valueStart)
            return 0.1f;
        else
            return (value - valueStart) * rate;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // A null listener clears click handling. Any other listener is stored in mOnClickListener,
        // and the view is given an empty listener in its place, which makes it clickable.
        mOnClickListener = listener;
        if (listener == null)
            super.setOnClickListener(null);
        else
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
    }

    public void setColors(int bgColor, int fgColor) {
        mBgColor = bgColor;
        mFgColor = fgColor;
        // Does not call invalidate, so the new colors appear on the next draw.
        if (!mLayoutPending) setupViews();
    }

    public void setupMargins(float marginW, float marginTop) {
        mMarginW = marginW;
        mMarginTop = marginTop;

        if (!mLayoutPending) setupViews();
    }

    /**
     * The int arguments are widened to float; the geometry is recomputed and redrawn at once if
     * layout has happened, and otherwise on the first layout.
     */
    public void update(int value, int min, int max) {
        mValue = value;
        mValueMin = min;
        mValueMax = max;

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String cont) {
    }
}
