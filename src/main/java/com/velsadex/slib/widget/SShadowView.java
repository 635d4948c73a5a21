/*
 * Draws a transparent filled shape whose only visible part is its shadow, sized to the view or,
 * through setTarget, to another view. Attributes supply the shape name, the shadow radius, the
 * shadow color and the corner radius. Both radii are given in dp and converted to pixels once. The
 * drawing rectangle is rebuilt on the first sized layout and on every size change, and onDraw
 * draws nothing until the rectangle exists.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SShadowView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "SShadowView";

    private static final float DEFAULT_SHAPE_RADIUS_IN_DP = 5.0f;

    private String mShape;
    private float mShadowR;
    private int mShadowColor;
    private float mShapeRadius;
    /**
     * True until the first layout with a nonzero width; while it is true, layout changes on the
     * target are ignored.
     */
    private boolean mLayoutPending;
    private Paint mPaint;
    private RectF mRectF;

    public SShadowView(@NonNull Context context) {
        this(context, null, 0);
    }

    public SShadowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SShadowView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SShadowView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SShadowView, defStyleAttr, defStyleRes);
        mShape = a.getString(R.styleable.SShadowView_shape);
        // The defaults give no blur, an opaque black shadow and 5 dp corners.
        mShadowR = a.getFloat(R.styleable.SShadowView_shadowR, 0.0f);
        mShadowR = SScreen.dpToPx(mShadowR);
        mShadowColor = a.getColor(R.styleable.SShadowView_shadowColor, 0xff000000);
        mShapeRadius = a.getFloat(R.styleable.SShadowView_shapeRadius, DEFAULT_SHAPE_RADIUS_IN_DP);
        mShapeRadius =  SScreen.dpToPx(mShapeRadius);
        a.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // The paint color is transparent, so the shape's body is invisible and only the shadow
        // layer shows.
        mPaint.setShadowLayer(mShadowR, 0, 0, mShadowColor);
        mPaint.setColor(Color.TRANSPARENT);
        // Software rendering is used so the shadow layer is drawn on non-text shapes, which
        // hardware-accelerated canvases may skip.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on the first sized layout and on any later change in width or height; this
                // is how a resize made by updateFromTarget reaches the rectangle.
                if (getWidth() > 0 && (mLayoutPending || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        int w = getWidth();
        int h = getHeight();

        // The rectangle is inset by the shadow radius on every side so the blur stays inside the
        // view. For example, a 100 by 50 px view with a 4 px radius gives (4, 4, 96, 46).
        mRectF = new RectF(mShadowR, mShadowR, w - mShadowR, h - mShadowR);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mRectF == null) return;

        // Without a shape attribute, fall back to a plain rectangle
        String shape = mShape != null ? mShape : "";

        // "circle" draws an oval filling the rectangle and "roundRect" uses the corner radius;
        // "rect", any other value, or no attribute at all draws a plain rectangle.
        switch (shape) {
            case "circle":
                canvas.drawOval(mRectF, mPaint);
                break;
            case "roundRect":
                canvas.drawRoundRect(mRectF, mShapeRadius, mShapeRadius, mPaint);
                break;
            default:
            case "rect":
                canvas.drawRect(mRectF, mPaint);
                break;
        }
    }

    /**
     * A null target is ignored. The listener is never removed, and each call adds another one.
     */
    public void setTarget(final View v) {
        if (v == null) return;

        v.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!mLayoutPending) {
                    updateFromTarget(v);
                }
            }
        });

    }

    private void updateFromTarget(View v) {
        // Needs this view to already have layout params, meaning it is in a parent. setupViews
        // here still reads the old size, and the size-change listener rebuilds the rectangle after
        // the new layout.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = v.getWidth();
        lp.height = v.getHeight();
        setLayoutParams(lp);
        setupViews();
        invalidate();
    }

    private static void log(String cont) {
    }
}
