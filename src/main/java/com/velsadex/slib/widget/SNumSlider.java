/*
 * Draws the integers from mMinValue to mMaxValue as a horizontal row of equal cells, with mCellNum
 * cells filling the width. The user can drag or fling the row and tap a cell to select it. mOffset
 * shifts the row in onDraw and rests between -mMaxSpan and 0. Touch handling sets it directly
 * while dragging and through a ValueAnimator for flings and snap-backs. setupViews derives cell
 * size and scroll range from the view size and value range; it reruns on size changes and in
 * setValue. The EventHandler supplies the labels and receives each tapped value.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

public class SNumSlider extends View {
    private static final String TAG = "SNumSlider";
    private static final boolean DEBUG = false;

    /**
     * setBg falls back to CELL_NUM_DEFAULT for any cell count outside 1 to CELL_NUM_MAX.
     */
    private static final int CELL_NUM_MAX = 9;
    private static final int CELL_NUM_DEFAULT = 5;

    private boolean mAnimating;
    private ValueAnimator mValueAnimator;
    private boolean mLayoutPending;
    private int mCurValue = 5;
    private int mMinValue = 1;
    private int mMaxValue = 9;
    private int mRoundRadiusDp = 0;
    private boolean mRoundTop;
    private boolean mRoundBottom;
    private int mCellNum = CELL_NUM_DEFAULT;
    private int mBgColor = 0xff222222;
    private boolean mShadowTop;
    private boolean mShadowBottom;
    private int mFontColor = 0x7fffffff;
    private int mFontSizeDp = 16;
    private int mFontColorSel = 0xffffffff;
    private int mFontSizeDpSel = 24;
    private Paint mPaintBg;
    private Paint mPaintShadow;
    private Paint mPaintFont;
    private Paint mPaintFontSel;
    /**
     * Width of one cell, getWidth()/mCellNum. It stays 0 until a sized layout, and onDraw skips
     * the labels while it is 0.
     */
    private float mCellWidth;
    private float mCellHeight;
    /**
     * Example: width 500 px and 5 cells give 100 px cells, and values 1 to 9 give a span of
     * 9*100-500 = 400. mOffset then rests between -400 and 0.
     */
    private float mMaxSpan;
    private RectF mRectF = new RectF();
    /**
     * A negative offset shows later numbers. mOffset0 and mX0 hold the offset and touch x at
     * ACTION_DOWN, so each move is measured from the press.
     */
    private float mOffset;
    private float mOffset0;
    private float mX0;
    private VelocityTracker mVt;
    /**
     * A horizontal move larger than this, in either direction, turns the gesture into a drag
     * rather than a tap.
     */
    private static final float CLICK_MOV_TOLERANCE = SScreen.dpToPx(4);
    private boolean mMoved = false;
    private EventHandler mEventHandler;

    public SNumSlider(Context context) {
        this(context, null, 0);
    }

    public SNumSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SNumSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SNumSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * mVt is obtained once here and recycled in release(). The software layer is set because
     * hardware acceleration on older Android releases does not draw setShadowLayer on shapes.
     */
    private void init() {
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        mVt = VelocityTracker.obtain();
        mAnimating = false;
        mOffset = 0.0f;
        initPaints();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("addOnLayoutChangeListener.onLayoutChange: left,top,right,bottom: " + left + " -- " + top + " -- " + right + " -- " + bottom);
                // Reruns setupViews on every width or height change, so cell size and scroll range
                // follow the view.
                if (mLayoutPending || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    if (getWidth() > 0 && getHeight() > 0) {
                        mLayoutPending = false;
                        setupViews();
                        invalidate();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds all four paints from the current fields, which is how setBg and setFont take
     * effect. The shadow paint fills with the background colour and casts a soft dark shadow
     * offset downward.
     */
    private void initPaints() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setColor(mBgColor);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.FILL);
        mPaintShadow.setStrokeJoin(Paint.Join.ROUND);
        mPaintShadow.setStrokeCap(Paint.Cap.ROUND);
        mPaintShadow.setShadowLayer(SScreen.dpToPx(7), 0, SScreen.dpToPx(5), 0x26000000);
        mPaintShadow.setColor(mBgColor);

        mPaintFont = new Paint();
        mPaintFont.setAntiAlias(true);
        mPaintFont.setStyle(Paint.Style.FILL);
        mPaintFont.setTextAlign(Paint.Align.CENTER);
        mPaintFont.setTextSize(SScreen.dpToPx(mFontSizeDp));
        mPaintFont.setColor(mFontColor);
        mPaintFont.setTypeface(Typeface.SANS_SERIF);

        mPaintFontSel = new Paint();
        mPaintFontSel.setAntiAlias(true);
        mPaintFontSel.setStyle(Paint.Style.FILL);
        mPaintFontSel.setTextAlign(Paint.Align.CENTER);
        mPaintFontSel.setTextSize(SScreen.dpToPx(mFontSizeDpSel));
        mPaintFontSel.setColor(mFontColorSel);
        mPaintFontSel.setTypeface(Typeface.SANS_SERIF);

        invalidate();
    }

    /**
     * Cell height is the full view height. mMaxSpan is the total row width minus the view width,
     * clamped to 0 when all values fit; for example, values 1 to 3 in five 100 px cells give
     * 300-500 < 0, so the row cannot scroll.
     */
    private void setupViews() {
        mCellWidth = (float) getWidth() / mCellNum;
        mCellHeight = getHeight();
        mMaxSpan = (mMaxValue - mMinValue + 1) * mCellWidth - getWidth();
        if (mMaxSpan < 0)
            mMaxSpan = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int ro = 0;
        // A rounded rect covers the whole view. A plain rect of height ro then squares off the
        // edge whose corners should stay sharp.
        if (mRoundRadiusDp > 0 && (mRoundTop || mRoundBottom)) {
            ro = SScreen.dp2Px(mRoundRadiusDp);
            mRectF.set(0, 0, w, h);
            canvas.drawRoundRect(mRectF, ro, ro, mPaintBg);
            if (!mRoundTop)
                canvas.drawRect(0, 0, w, ro, mPaintBg);
            if (!mRoundBottom)
                canvas.drawRect(0, h - ro, w, h, mPaintBg);
        } else {
            canvas.drawPaint(mPaintBg);
        }

        // The shadow comes from a 1 px strip at the edge drawn with the shadow paint. It is inset
        // by ro so the strip stays clear of rounded corners.
        if (mShadowTop)
            canvas.drawRect(ro, 0, w - ro, 1, mPaintShadow);

        if (mShadowBottom)
            canvas.drawRect(ro, h - 1, w - ro, h, mPaintShadow);

        if (mCellWidth <= 0 || mCellHeight <= 0)
            return;

        // The background is drawn before this translate, so only the labels scroll.
        canvas.translate(mOffset, 0);

        // One baseline serves both paints: half the unselected text size below the vertical
        // centre.
        float y = SScreen.dpToPx(mFontSizeDp) * 0.5f + mCellHeight * 0.5f;
        for (int i = mMinValue;i <= mMaxValue;i ++) {
            int idx = i - mMinValue;
            // Cells start at x 0 in content space; with 100 px cells, value mMinValue+2 is centred
            // at 250 before the offset applies.
            float x = mCellWidth * (idx + 0.5f);
            String s;
            if (mEventHandler != null) {
                s = mEventHandler.onItemDisplay(i);
            } else {
                s = "" + i;
            }
            if (i == mCurValue)
                canvas.drawText(s, x, y, mPaintFontSel);
            else
                canvas.drawText(s, x, y, mPaintFont);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            // Ending a running animator jumps mOffset to its target, so the new gesture starts
            // from a settled position.
            case MotionEvent.ACTION_DOWN: {
                mMoved = false;
                if (mAnimating)
                    mValueAnimator.end();
                mX0 = x;
                mOffset0 = mOffset;
                mVt.clear();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float span = x - mX0;
                if (span > CLICK_MOV_TOLERANCE || span < -CLICK_MOV_TOLERANCE)
                    mMoved = true;
                // Past either end, the half-distance position span/2 + mOffset0 is used only when
                // it lies further out than the current offset. Otherwise the offset follows the
                // finger exactly.
                if (mOffset > 0 && span > 0) {
                    float off = span / 2 + mOffset0;
                    if (off > mOffset)
                        mOffset = off;
                    else
                        mOffset = mOffset0 + span;
                } else if (mOffset < -mMaxSpan && span < 0) {
                    float off = span / 2 + mOffset0;
                    if (off < mOffset)
                        mOffset = off;
                    else
                        mOffset = mOffset0 + span;
                } else {
                    mOffset = mOffset0 + span;
                }
                invalidate();
                // Only move events feed the velocity tracker, which is cleared on each press.
                mVt.addMovement(event);
            }
            break;
            case MotionEvent.ACTION_UP: {
                // A tap maps the touch x back to content space and picks the cell under it. Offset
                // -150, x 120 and 100 px cells give xx 270, index 2 and value mMinValue+2. A
                // negative xx falls in the first cell, and an index past the end is clamped to
                // mMaxValue.
                if (isEnabled() && !mMoved) {
                    float xx = x - mOffset;
                    if (xx < 0)
                        xx = 0;
                    int idx = 0;
                    if (mCellWidth > 0)
                        idx = (int) (xx / mCellWidth);
                    mCurValue = idx + mMinValue;
                    if (mCurValue > mMaxValue)
                        mCurValue = mMaxValue;
                    invalidate();
                    if (mEventHandler != null)
                        mEventHandler.onSelected(mCurValue);
                }

                // A release outside the range snaps back to the nearest end in 300 ms; inside the
                // range, the release velocity decides whether to fling.
                if (mOffset > 0) {
                    startOffsetAnimator(0, new DecelerateInterpolator(1.0f), 300);
                } else if (mOffset < -mMaxSpan) {
                    startOffsetAnimator(-mMaxSpan, new DecelerateInterpolator(1.0f), 300);
                } else {
                    // Velocity is in px per 100 ms. The duration is that speed truncated to whole
                    // hundreds, so below 100 no fling starts, and the distance is xv*dur/500. xv
                    // 250 gives 200 ms and 100 px. A fling that would pass an end is shortened to
                    // reach the end at the same rate: offset -40 with xv 250 takes 80 ms to reach
                    // 0.
                    mVt.computeCurrentVelocity(100);
                    float xv = mVt.getXVelocity();
                    int dur = (int) (Math.abs(xv) / 100) * 100;
                    float toV = mOffset + xv * dur / 500;
                    if (toV > 0) {
                        dur = (int) (mOffset * 500 / -xv);
                        toV = 0;
                    } else if (toV < -mMaxSpan) {
                        dur = (int) ((-mMaxSpan - mOffset) * 500 / xv);
                        toV = -mMaxSpan;
                    }
                    if (dur > 0)
                        startOffsetAnimator(toV, new DecelerateInterpolator(1.0f), dur);
                }
            }
            mMoved = false;
            break;
            // A cancelled gesture only snaps back from beyond the ends; it never selects a value
            // or flings.
            case MotionEvent.ACTION_CANCEL:
                if (mOffset > 0)
                    startOffsetAnimator(0, new DecelerateInterpolator(1.0f), 300);
                else if (mOffset < -mMaxSpan)
                    startOffsetAnimator(-mMaxSpan, new DecelerateInterpolator(1.0f), 300);
                mMoved = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Each call builds a new animator from the current offset to toV. mAnimating is true from its
     * start until its end or cancel, and ACTION_DOWN uses it to decide whether to end the
     * animator.
     */
    private void startOffsetAnimator(float toV, TimeInterpolator interpolator, int duration) {
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mOffset, toV);
        mValueAnimator.setInterpolator(interpolator);
        mValueAnimator.setDuration(duration);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mOffset = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mValueAnimator.start();
    }

    /**
     * Cancels the offset animator and recycles the velocity tracker obtained in init.
     */
    public void release() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        if (mVt != null)
            mVt.recycle();
    }

    /**
     * The new cell count reaches the cell width only when setupViews next runs, on a size change
     * or in setValue.
     */
    public void setBg(int color, int cellNum, int roundRadiusDp, boolean roundTop, boolean roundBottom) {
        if (cellNum <= 0 || cellNum > CELL_NUM_MAX)
            cellNum = CELL_NUM_DEFAULT;
        mCellNum = cellNum;
        mBgColor = color;
        mRoundRadiusDp = roundRadiusDp;
        mRoundTop = roundTop;
        mRoundBottom = roundBottom;
        initPaints();
    }

    public void setShadow(boolean shadowTop, boolean shadowBottom) {
        mShadowTop = shadowTop;
        mShadowBottom = shadowBottom;
        invalidate();
    }

    /**
     * Sizes are in dp and are converted when initPaints rebuilds the text paints.
     */
    public void setFont(int fontSizeDp, int fontSizeDpSel, int fontColor, int fontColorSel) {
        mFontSizeDp = fontSizeDp;
        mFontColor = fontColor;
        mFontSizeDpSel = fontSizeDpSel;
        mFontColorSel = fontColorSel;
        initPaints();
    }

    public int getValue() {
        return mCurValue;
    }

    /**
     * Bounds given in reverse are swapped, then the value is clamped, so setValue(12, 10, 3) gives
     * the range 3 to 10 and the value 10. mOffset is not reset.
     */
    public void setValue(int value, int minValue, int maxValue) {
        mCurValue = value;
        if (minValue > maxValue) {
            int vi = minValue;
            minValue = maxValue;
            maxValue = vi;
        }
        if (mCurValue < minValue) {
            mCurValue = minValue;
        } else if (mCurValue > maxValue) {
            mCurValue = maxValue;
        }

        mMinValue = minValue;
        mMaxValue = maxValue;
        setupViews();
        invalidate();
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * As a non-static inner class it must be instantiated against a slider, as slider.new
     * EventHandler() {...}. onItemDisplay defaults to the decimal value, and onSelected gets each
     * tapped value already clamped to the range.
     */
    public abstract class EventHandler {
        public String onItemDisplay(int value) {
            return "" + value;
        }

        public abstract void onSelected(int value);
    }

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }
}
