/*
 * Draws a full-view background colour with a transparent hole punched out of it, and reports a
 * click only when a tap lands inside the hole. The hole can be a rectangle, a rounded rectangle or
 * a circle. It is a square computed from the view width and the margins given to setup. That
 * computation waits until the view has a non-zero width, which mLayoutPending tracks. Touches go
 * to an SGestureDetector, whose click callback tests the hit against the hole before calling the
 * stored click listener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.utils.SScreen;

public class SWindowView extends View {
    private static final String TAG = "SWindowView";
    static final boolean DEBUG = false;

    public static final int SHAPE_RECT              = 0;
    public static final int SHAPE_ROUND_RECT        = 1;
    public static final int SHAPE_CIRCLE            = 2;



    public SWindowView(Context context) {
        this(context, null);
    }

    public SWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        // DST_OUT with an opaque paint clears destination pixels wherever the mask is drawn, which
        // is what cuts the hole out of the background.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // During construction the width is normally still 0, so the geometry is deferred to the
        // layout listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                if (DEBUG) {
                    log("onClicked " + x + ", " + y);
                }
                // Taps outside the hole are ignored; performClick only runs the empty listener
                // given to super, so the stored listener is called once, here.
                if (insideWindow(x, y)) {
                    performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(SWindowView.this);
                    }
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                if (DEBUG) {
                    log("onDoubleClicked " + x + ", " + y);
                }
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dx, SGestureDetector.SwipeDirection dy) {
                if (DEBUG) {
                    log("onSwipe");
                }
            }

            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {
                if (DEBUG) {
                    log("onPinched " + scale);
                }
            }
        });

        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The deferred setup runs once, at the first layout with a width; later size
                // changes keep the existing geometry until setup is called.
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;

                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        initViewRect();
    }

    private void initViewRect() {
        int width = getWidth();
        int height = getHeight();

        float l, t,s;
        // A horizontal margin strictly between 0 and 0.5 is a fraction of the width, anything else
        // is in dp; e.g. width 1080 and 0.1 give l = 108, while the default 30 means 30 dp.
        float margin_w = mMarginW;
        if (margin_w > 0 && margin_w < 0.5f) {
            l = width * margin_w;
        } else {
            l = SScreen.dpToPx(margin_w);
        }
        float margin_top = mMarginTop;
        // The top margin is a fraction of the height when strictly between 0 and 1, otherwise dp.
        if (margin_top > 0 && margin_top < 1.f) {
            t = height * margin_top;
        } else {
            t = SScreen.dpToPx(margin_top);
        }
        // The hole is a square whose side leaves l on both sides, e.g. 1080 - 2 * 108 = 864 with
        // radius 432, so 2 * l has to stay below the width.
        s = width - l * 2.f;
        mRadius = s / 2.f;
        mWindowRect = new RectF(l, t, l + s , t + s);
    }

    private boolean insideWindow(float x, float y) {
        // A point counts as inside the circle when its distance from the square's centre is below
        // the radius; with the 864 square at l = 108 the centre is (540, t + 432).
        if (mShape == SHAPE_CIRCLE) {
            double dist = Math.hypot((x - (mWindowRect.left + mRadius)), (y - (mWindowRect.top + mRadius)));
            return (dist < mRadius);
        } else {
            return mWindowRect.contains(x, y);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!mLayoutPending) {
            canvas.drawColor(0x00FFFFFF);

            drawWindow(canvas);
        }
    }

    private void drawWindow(Canvas canvas) {
        // The offscreen layer confines the DST_OUT mask to the background drawn here, so the hole
        // shows what lies behind the view instead of erasing it.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(mBgColor);

        switch (mShape) {
            case SHAPE_RECT:
            // Unknown shape values are drawn as a plain rectangle, matching the rectangle hit test
            // in insideWindow.
            default:
                canvas.drawRect(mWindowRect, mMaskPaint);
                break;
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(mWindowRect, mRadius, mRadius, mMaskPaint);
                break;
            case SHAPE_CIRCLE:
                canvas.drawOval(mWindowRect, mMaskPaint);
                break;
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The real listener is kept here and called only from the gesture callback; super gets an
        // empty listener so the view stays clickable.
        mOnClickListener = l;
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Before layout the view declines touches so they reach views beneath it; when disabled or
        // while mAnimPlaying is set it swallows them.
        if (mLayoutPending) {
            return false;
        } else if (!isEnabled()) {
            return true;
        } else if (mAnimPlaying) {
            return true;
        } else {
            if (DEBUG) {
                log("onTouchEvent " + ev.getX() + ", " + ev.getY());
            }

            boolean consumed = mGestureDetector.onTouchEvent(ev);
            if (DEBUG) {
                log("mGestureDetector " + consumed);
            }

            // Returns true whatever the detector reports, so this view keeps receiving the rest of
            // the gesture.
            return true;
        }
    }

    /**
     * Stores colour, shape and margins; if the view is already laid out it recomputes the hole and
     * redraws, otherwise the layout listener applies them later.
     */
    public void setup(int bgColor, int shape, float margin_w, float margin_top) {
        mBgColor = bgColor;
        mShape = shape;
        mMarginW = margin_w;
        mMarginTop = margin_top;
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }


    private SGestureDetector mGestureDetector;

    private Paint mMaskPaint;
    private int mBgColor = Color.WHITE;
    private int mShape = SHAPE_CIRCLE;
    private float mMarginW = 30.f;
    private float mMarginTop = 30.f;
    private RectF mWindowRect = new RectF();
    private float mRadius;

    private boolean mLayoutPending;
    private boolean mAnimPlaying = false;
    private OnClickListener mOnClickListener;
}
