/*
 * Shows a bitmap under a dimmed mask with a see-through crop frame shaped as a rectangle, rounded
 * rectangle or circle. The user can zoom, pan and rotate the picture under the frame, and the
 * framed pixels come back as a new bitmap. setup() supplies the bitmap and shape. Once the view
 * has a width, a fit scale is computed and three rectangles are built in fixed order: the bitmap
 * pixels shown (mImageRect), where they land on screen (mViewRect), then the frame (mClipRect),
 * each from the one before. Gestures change mScale or move a rectangle, and while an animation
 * runs touches are swallowed. getBitmap() inverts the same mapping.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.utils.SScreen;

public class SClipFrame extends View {
    /**
     * Gates every call to log(); when false, nothing is written.
     */
    final static boolean DEBUG = false;

    private final static String TAG = "SClipFrame";

    /**
     * The frame is kept at least this far from each view edge.
     */
    private final static float CLIP_MARGIN = SScreen.dpToPx(30);
    private final static float STROKE_LINE_WIDTH = SScreen.dpToPx(1);
    /**
     * Frame height divided by frame width, so by default the frame is about 1.78 times taller than
     * it is wide.
     */
    private final static float DEF_HEIGHT_WIDTH_RATIO = 16 / 9.f;
    /**
     * The three scale constants are multiples of mInitScale, not absolute zoom factors.
     */
    private final static float SCALE_MAX = 3.f;
    private final static float SCALE_MIN = 0.6f;
    private final static float SCALE_PRESENT = 0.8f;

    public final static int SHAPE_RECT = 0;
    public final static int SHAPE_ROUND_RECT = 1;
    public final static int SHAPE_CIRCLE = 2;

    /**
     * Replaced by a rotated copy each time a rotation finishes.
     */
    private Bitmap mBmpBackground;
    private int mShape;
    /**
     * Forced to 1 by setup() for circles, but setHeightWidthRatio() can still change it
     * afterwards.
     */
    private float mHeightWidthRatio = DEF_HEIGHT_WIDTH_RATIO;
    /**
     * Corner radius for rounded rectangles; for circles getBitmap() uses it as the output side
     * length.
     */
    private float mRadius;
    /**
     * Frame in view coordinates.
     */
    private RectF mClipRect = new RectF();
    /**
     * Screen area the shown bitmap pixels are stretched into.
     */
    private RectF mViewRect = new RectF();
    /**
     * Source rectangle in bitmap pixels; after a drag it may start before or end past the bitmap
     * edges.
     */
    private Rect mImageRect = new Rect();
    private Paint mPaint = new Paint();
    private Paint mStrokePaint = new Paint();
    private int mMaskColor;
    /**
     * Erases the mask wherever the frame shape is drawn, leaving a hole.
     */
    private Paint mMaskPaint;
    private Path mPath = new Path();

    /**
     * Screen pixels per bitmap pixel.
     */
    private float mScale = 1.f;
    /**
     * Cover-fit scale from initScale(); zoom limits and presets are relative to it.
     */
    private float mInitScale = 1.f;
    private float mTargetScale = 1.f;

    /**
     * True until the view first has a width; drawing, touches and setupViews() wait on it.
     */
    private boolean mLayoutPending;
    private SGestureDetector mGestureDetector;
    private View.OnClickListener mOnClickListener;
    /**
     * Last touch position, so each move event pans by the distance since the previous one.
     */
    private float mMoveX;
    private float mMoveY;
    /**
     * Set by initImageRect() when the source rectangle is smaller than the bitmap; it picks the
     * panning mode in moveImage().
     */
    private boolean mImageOutBounds = false;

    private ValueAnimator mValueAnimator;
    /**
     * Scale at the start of a pinch; pinch factors multiply this, not the live scale.
     */
    private float mStartScale = 1.f;

    //for rotate
    private float mDegree;
    /**
     * mDegree drives the canvas turn while mRotating is true. mRotateInitBitmap is the unrotated
     * base that mTargetDegree is applied to once the turn ends.
     */
    private float mTargetDegree;
    private boolean mRotating = false;
    private Bitmap mRotateInitBitmap;

    //for enable control
    private boolean mAnimPlaying = false;

    /**
     * Every constructor ends in init().
     */
    public SClipFrame(Context context) {
        this(context, null, 0);
    }

    public SClipFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds the paints and listeners. In a constructor the width is normally still 0, so setup is
     * deferred to the layout listener.
     */
    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        // With DST_OUT, a white shape drawn on the mask layer removes the mask there, so the
        // bitmap shows through.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskColor = ContextCompat.getColor(getContext(), R.color.colorClipFrameMask);

        mStrokePaint.setStyle(Paint.Style.STROKE); //空心矩形
        mStrokePaint.setStrokeWidth(STROKE_LINE_WIDTH);
        int color = ContextCompat.getColor(getContext(), R.color.colorClipFrameStroke);
        mStrokePaint.setColor(color);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // The detector reports clicks, double clicks and pinches; drags it does not handle fall
        // through to onTouchEvent().
        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                // performClick() runs the empty listener given to super, so accessibility and
                // click sounds behave; the caller's listener is invoked directly here.
                SClipFrame.this.performClick();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(SClipFrame.this);
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
                float targetScale;
                // Toggles between the preset and the maximum zoom. With mInitScale 2, a double tap
                // at any scale other than 1.6 animates to 1.6, and one at 1.6 animates to 6. The
                // exact float match can hold because a finished animation stores the target value
                // itself into mScale.
                if (mScale != mInitScale * SCALE_PRESENT) {
                    targetScale = mInitScale * SCALE_PRESENT;
                } else {
                    targetScale = mInitScale * SCALE_MAX;
                }
                scaleEffect(targetScale);
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dirX, SGestureDetector.SwipeDirection dirY) {
                log("onSwipe");
            }

            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {
                log("onPinched " + scale);
                // A reported factor of exactly 1 records the current scale as the base that later
                // factors multiply.
                if (scale == 1) {
                    mStartScale = mScale;
                }
                float scaleNew = mStartScale * scale;
                // Out-of-range results are ignored, not clamped. With mInitScale 2, pinched scales
                // must stay between 1.2 and 6.
                if (scaleNew >= mInitScale * SCALE_MIN && scaleNew <= mInitScale * SCALE_MAX) {
                    mScale = scaleNew;
                    // All three rectangles are rebuilt so the frame follows the resized view
                    // rectangle.
                    initImageRect();
                    initViewRect();
                    initClipRect();
                    invalidate();
                }
            }
        });
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the first layout with a width runs setup; later layout changes are ignored.
                if (!mLayoutPending) return;
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * The order matters: each init step reads the rectangle the previous one produced. The final
     * call animates from the fit scale down to 80% of it and blocks touches while it runs.
     */
    private void setupViews() {
        initScale();
        initImageRect();
        initViewRect();
        initClipRect();
        scaleEffect(mInitScale * SCALE_PRESENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before the first real layout, since the rectangles are not computed
        // yet.
        if (mLayoutPending) return;

        // Black fills whatever the bitmap does not cover.
        canvas.drawColor(Color.BLACK);
        if (mRotating) {
            // During a rotation the whole canvas turns about the view centre, frame included; the
            // bitmap itself is only rotated when the animation ends.
            canvas.rotate(mDegree, getWidth()/2.f, getHeight()/2.f);
        }
        drawBackgroundBitmap(canvas);
        drawClip(canvas);
    }

    private void drawBackgroundBitmap(Canvas canvas) {
        if (mBmpBackground == null || mImageRect.isEmpty()) return;

        int bmpWidth = mBmpBackground.getWidth();
        int bmpHeight = mBmpBackground.getHeight();

        // mImageRect pixels are stretched into mViewRect, so the drawn zoom is their size ratio.
        Rect rectSrc = new Rect(mImageRect);
        canvas.drawBitmap(mBmpBackground, rectSrc, mViewRect, mPaint);
    }

    private void drawClip(Canvas canvas) {
        if (mClipRect.isEmpty()) return;

        // The mask and its hole are drawn on a separate layer. Without it, DST_OUT would also
        // erase the bitmap drawn underneath.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(mMaskColor);

        switch (mShape) {
            case SHAPE_ROUND_RECT: {
                canvas.drawRoundRect(mClipRect, mRadius, mRadius, mMaskPaint);
                break;
            }
            case SHAPE_CIRCLE: {
                canvas.drawOval(mClipRect, mMaskPaint);
                break;
            }
            case SHAPE_RECT:
            default: {
                canvas.drawRect(mClipRect, mMaskPaint);
                break;
            }
        }

        // Composites the punched mask over the bitmap; the outline is drawn afterwards so the mask
        // cannot cover it.
        canvas.restoreToCount(saveCount);

        switch (mShape) {
            case SHAPE_ROUND_RECT: {
                canvas.drawRoundRect(mClipRect, mRadius, mRadius, mStrokePaint);
                break;
            }
            case SHAPE_CIRCLE: {
                canvas.drawOval(mClipRect, mStrokePaint);
                break;
            }
            case SHAPE_RECT:
            default: {
                canvas.drawRect(mClipRect, mStrokePaint);
                break;
            }
        }
    }

    /**
     * Cover fit: the larger ratio makes the bitmap fill both view dimensions. For a 1080x1920 view
     * and a 2000x1000 bitmap, 0.54 and 1.92 give 1.92. mScale is reset to it as well.
     */
    private void initScale() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float scaleWidth, scaleHeight;
        if (mBmpBackground != null && viewWidth > 0 && viewHeight > 0) {
            scaleWidth = viewWidth / (float)mBmpBackground.getWidth();
            scaleHeight = viewHeight / (float)mBmpBackground.getHeight();
            mInitScale = ((scaleWidth > scaleHeight) ? scaleWidth : scaleHeight);
        } else {
            mInitScale = 1.f;
        }
        mScale = mInitScale;
    }

    //计算源图中需要显示的部分
    private void initImageRect() {
        if (mBmpBackground == null) return;

        mImageOutBounds = false;
        // View size in bitmap pixels at the current scale: 1080/1.92 rounds to 563 and 1920/1.92
        // to 1000.
        int viewWidth = (int) (getWidth() / mScale + 0.5f);
        int viewHeight = (int) (getHeight() / mScale + 0.5f);
        int width = mBmpBackground.getWidth();
        int height = mBmpBackground.getHeight();

        int showWidth = 0;
        int showHeight = 0;
        float viewHWRatio = viewHeight / (float)viewWidth;
        // A bitmap wider than the view shows one view width of pixels, with the height from the
        // view's aspect ratio capped at the bitmap height. Otherwise the whole bitmap is shown,
        // before the height check below.
        if (width > viewWidth) {
            int newHeight = (int) (viewWidth * viewHWRatio + 0.5f);
            if (newHeight > height) {
                showHeight = height;
            } else {
                showHeight = newHeight;
            }
            showWidth = viewWidth;
        } else {
            showWidth = width;
            showHeight = height;
        }
        // A height still taller than the view is cut to the view height. The width follows the
        // aspect ratio only if it fits the bitmap.
        if (showHeight > viewHeight) {
            int newWidth = (int) (viewHeight / viewHWRatio + 0.5f);
            if (newWidth <= width) {
                showWidth = newWidth;
            }
            showHeight = viewHeight;
        }

        int left = 0;
        int top = 0;
        // The shown part is centred in the bitmap. With a 2000x1000 bitmap showing 563x1000 the
        // result is (718, 0, 1281, 1000), and panning becomes possible.
        if (width > showWidth) {
            mImageOutBounds = true;
            left = (width - showWidth) / 2;
        }
        if (height > showHeight) {
            mImageOutBounds = true;
            top = (height - showHeight) / 2;
        }
        mImageRect.set(left, top, showWidth + left, showHeight + top);
    }

    //计算页面中显示源图的矩形区域
    private void initViewRect() {
        // The shown pixels are scaled to the screen, capped at the view size and centred. 563x1000
        // at 1.92 gives 1080.96x1920, capped to 1080x1920 at (0, 0).
        int width = getWidth();
        int height = getHeight();
        float imgWidth = mImageRect.width() * mScale;
        float imgHeight = mImageRect.height() * mScale;
        imgWidth = (imgWidth > width) ? width : imgWidth;
        imgHeight = (imgHeight > height) ? height : imgHeight;

        float left = (width - imgWidth) / 2;
        float top = (height - imgHeight) / 2;
        mViewRect.set(left, top, left + imgWidth, top + imgHeight);
    }

    //计算页面选取框区域（跟随viewRect变化）
    private void initClipRect() {
        // With an empty view rectangle the previous frame is kept unchanged.
        float viewWidth = mViewRect.width();
        float viewHeight = mViewRect.height();
        if (viewWidth <= 0 || viewHeight <= 0) return;

        // The frame must fit both the view minus margins and the shown image, then takes the
        // requested aspect ratio by shrinking one side. With 90px margins on 1080x1920: 900x1740
        // available, 16/9 asks 1600 high, so the frame is 900x1600 at (90, 160).
        viewWidth = getWidth() - CLIP_MARGIN * 2;
        viewHeight = getHeight() - CLIP_MARGIN * 2;

        float rectWidth = mViewRect.width();
        float rectHeight = mViewRect.height();
        rectWidth = (rectWidth > viewWidth) ? viewWidth : rectWidth;
        rectHeight = (rectHeight > viewHeight) ? viewHeight : rectHeight;

        float v_h_ratio = mHeightWidthRatio;
        float targetHeight = rectWidth * v_h_ratio;
        if (rectHeight < rectWidth * v_h_ratio) {
            rectWidth = rectHeight / v_h_ratio;
        } else {
            rectHeight = targetHeight;
        }
        float left = (getWidth() - rectWidth) / 2;
        float top = (getHeight() - rectHeight) / 2;
        mClipRect.set(left, top, left + rectWidth, top + rectHeight);
    }

    /**
     * Cancelling first makes the old animation's cancel and end callbacks snap mScale to the old
     * target, because mTargetScale is only replaced afterwards. The new animation then starts from
     * there.
     */
    private void scaleEffect(float targetScale) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mTargetScale = targetScale;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mScale, mTargetScale);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5F));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame rebuilds only the image and view rectangles; the frame is recomputed
                // once the animation ends or is cancelled.
                mScale = (float) animation.getAnimatedValue();
                SClipFrame.this.initImageRect();
                SClipFrame.this.initViewRect();
                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Disabling the view makes onTouchEvent() swallow touches until the animation
                // stops.
                mAnimPlaying = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mValueAnimator.start();
    }

    private void rotateDegree(float degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        // createBitmap with a rotation matrix sizes the result to the rotated bounds, so turning a
        // 2000x1000 bitmap by 90 degrees gives 1000x2000.
        mBmpBackground = Bitmap.createBitmap(mRotateInitBitmap, 0, 0, mRotateInitBitmap.getWidth(), mRotateInitBitmap.getHeight(), matrix, false);
        // The fit scale follows the new orientation; the zoom relative to it is kept.
        float ratio = mScale / mInitScale;
        initScale();
        mScale = mInitScale * ratio;
    }

    /**
     * The turn is relative to the current bitmap: the base is a copy of it and the animation
     * always starts at 0. Calling rotate(90) twice ends at 180 degrees in total.
     */
    private void rotateEffect(float targetDegree) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        // Needs a bitmap from setup(); the copy is the base for the final rotation.
        mRotateInitBitmap = mBmpBackground.copy(Bitmap.Config.ARGB_8888, true);
        mTargetDegree = targetDegree;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0, mTargetDegree);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5F));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDegree = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mRotating = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabled(true);
                mRotating = false;
                // The rotation is baked into a new bitmap, then the rectangles are rebuilt for its
                // new size.
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mValueAnimator.start();
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        if (onClickListener == null) {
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
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before layout leaves the touch to the parent.
        if (mLayoutPending) return false;
        if (!isEnabled()) return true;
        // During an animation touches are consumed but ignored.
        if (mAnimPlaying || mRotating) return true;

        float x = event.getX();
        float y = event.getY();
        log("onTouchEvent " + x + ", " + y);
        boolean handled = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + handled);
        // Drags are handled here only when the detector did not consume the event.
        if (!handled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mMoveX = x;
                    mMoveY = y;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    moveImage(x - mMoveX, y - mMoveY);
                    invalidate();
                    mMoveX = x;
                    mMoveY = y;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Two panning modes. If the bitmap is cropped, the source rectangle moves against the finger
     * in bitmap pixels. Otherwise the screen rectangle itself moves. Both are clamped so the
     * bitmap edges cannot move inside the frame.
     */
    private void moveImage(float dx, float dy) {
        if (mImageOutBounds && mScale > 0) {
            int width = mBmpBackground.getWidth();
            int height = mBmpBackground.getHeight();
            // Finger movement is converted to bitmap pixels: a 96px drag at scale 1.92 moves the
            // source by 50px the other way.
            mImageRect.offset(-Math.round(dx / mScale), -Math.round(dy / mScale));
            initViewRect();

            // The lower limit lets the source start before the bitmap edge by the screen gap
            // between view rectangle and frame, in bitmap pixels. That stops the bitmap edge at
            // about the frame edge. With view left 0, frame left 90 and scale 1.92, (-46.875 +
            // 0.5) truncates to -46.
            int left = (int) ((mViewRect.left - mClipRect.left) / mScale + 0.5f);
            if (mImageRect.left < left) {
                mImageRect.offset(left - mImageRect.left, 0);
            }

            int top = (int) ((mViewRect.top - mClipRect.top) / mScale + 0.5f);
            log("top " + top);
            if (mImageRect.top < top) {
                mImageRect.offset(0, top - mImageRect.top);
            }

            log("mImageRect " + mImageRect);

            // The upper limits are the bitmap size plus the matching gap on the far side.
            int right = (int) (width + (mViewRect.right - mClipRect.right) / mScale + 0.5f);
            if (mImageRect.right > right) {
                mImageRect.offset(right - mImageRect.right, 0);
            }

            int bottom = (int) (height + (mViewRect.bottom - mClipRect.bottom) / mScale + 0.5f);
            if (mImageRect.bottom > bottom) {
                mImageRect.offset(0, bottom - mImageRect.bottom);
            }
        } else {
            mViewRect.offset(dx, dy);

            // Each edge check pushes the screen rectangle back so it covers the frame. If it is
            // narrower than the frame, both horizontal checks fire and the later right-edge check
            // decides.
            if (mViewRect.left > mClipRect.left) {
                mViewRect.offset(mClipRect.left - mViewRect.left, 0);
            }
            if (mViewRect.right < mClipRect.right) {
                mViewRect.offset(mClipRect.right - mViewRect.right, 0);
            }
            if (mViewRect.top > mClipRect.top) {
                mViewRect.offset(0, mClipRect.top - mViewRect.top);
            }
            if (mViewRect.bottom < mClipRect.bottom) {
                mViewRect.offset(0, mClipRect.bottom - mViewRect.bottom);
            }
        }
    }

    /**
     * If the view is already laid out the rectangles are rebuilt now; otherwise the layout
     * listener does it. A circle always gets a square frame here.
     */
    public void setup(Bitmap bmp, int shape, float heightWidthRatio, float cornerSize) {
        mBmpBackground = bmp;
        mShape = shape;
        if (shape == SHAPE_CIRCLE) {
            mHeightWidthRatio = 1.f;
        } else {
            mHeightWidthRatio = heightWidthRatio;
        }
        mRadius = cornerSize;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Only the frame is recomputed; scale and image rectangles keep their values.
     */
    public void setHeightWidthRatio(float ratio) {
        mHeightWidthRatio = ratio;
        initClipRect();
        invalidate();
    }

    public void rotate(float degree) {
        // Rebuilds the rectangles so they match the current scale before the rotation starts.
        initViewRect();
        initImageRect();
        rotateEffect(degree);
    }

    //返回选取框的Bitmap
    public Bitmap getBitmap() {
        // Without a bitmap there is nothing to crop, so null is returned.
        if (mBmpBackground == null) return null;

        log("========================");
        int w_out, h_out;
        int x, y;
        int w, h;
        // The frame is mapped back into bitmap pixels by undoing initViewRect(). With frame (90,
        // 160, 990, 1760), view left/top 0, scale 1.92 and source left 718, x = 47 + 718 = 765, y
        // = 83, w = 469 and h = 833. If a rectangle is empty or the scale is not positive, the
        // whole bitmap is used.
        if (!mImageRect.isEmpty() && !mClipRect.isEmpty() && !(mScale <= 0)) {
            log("mClipRect " + mClipRect);
            log("mViewRect " + mViewRect);
            log("mImageRect " + mImageRect);

            x = (int) ((mClipRect.left - mViewRect.left) / mScale + 0.5f);
            log("left " + x);
            x += mImageRect.left;
            if (x < 0) x = 0;
            w = w_out = (int) (mClipRect.width() / mScale + 0.5f);
            y = (int) ((mClipRect.top - mViewRect.top) / mScale + 0.5f);
            log("top " + y);
            y += mImageRect.top;
            if (y < 0) y = 0;
            h = h_out = (int) (mClipRect.height() / mScale + 0.5f);
        } else {
            log("empty!!!");
            w = w_out = mBmpBackground.getWidth();
            h = h_out = mBmpBackground.getHeight();
            x = y = 0;
        }
        log("x " + x);
        log("y " + y);
        log("w " + w);
        log("h " + h);
        log("========================");

        Bitmap bmp;
        if (mShape == SHAPE_CIRCLE || mShape == SHAPE_ROUND_RECT) {
            Rect rectSrc = new Rect(x, y, x + w, y + h);
            // A circle with a positive radius produces a square whose side is the radius, so the
            // 469x833 crop is stretched into it. Otherwise the output is the crop size.
            if ((mShape == SHAPE_CIRCLE) && (mRadius > 0)) {
                w_out = (int) (mRadius + 0.5f);
                h_out = (int) (mRadius + 0.5f);
            }
            bmp = Bitmap.createBitmap(w_out, h_out, Bitmap.Config.ARGB_8888);

            RectF rectDst = new RectF(0.f, 0.f, w_out, h_out);

            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.BLACK);

            Canvas canvas = new Canvas(bmp);

            canvas.drawARGB(255, 0, 0, 0);
            if (mShape == SHAPE_CIRCLE) {
                canvas.drawOval(rectDst, paint);
            } else {
                canvas.drawRoundRect(rectDst, mRadius, mRadius, paint);
            }

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            log("rectSrc " + rectSrc);
            canvas.drawBitmap(mBmpBackground, rectSrc, rectDst, paint);
        } else {
            // x and y are clamped to zero above. The width and height come from the frame size,
            // limited so the crop stays inside the bitmap.
            bmp = Bitmap.createBitmap(mBmpBackground, x, y,
                    Math.min(w, mBmpBackground.getWidth() - x), Math.min(h, mBmpBackground.getHeight() - y));
        }
        return bmp;
    }

    /**
     * Debug output, written only when DEBUG is true.
     */
    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
