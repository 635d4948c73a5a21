/*
 * Shows one bitmap on a black background, fitted to the view, and lets the user zoom, pan and
 * rotate it. Drawing copies a source rectangle of the bitmap, mImageRect, onto a destination
 * rectangle of the view, mViewRect. A new scale needs initImageRect and then initViewRect, in that
 * order, because the second reads the first's result; a new bitmap or size needs initScale before
 * both. Touches go to an SGestureDetector for taps, double taps and pinches. Once zoomed or
 * pinched, leftover drags pan the image, and releasing animates it back inside the bitmap. Zoom,
 * rotation and that rebound share one ValueAnimator, so starting one cancels another.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.InputStream;

import com.velsadex.slib.android.SGestureDetector;

public class SPhotoView extends View {
    private static final String TAG                 = "SPhotoView";
    static final         boolean DEBUG              = false;
    /**
     * Zoom limits as multiples of the fit scale; isValidScale also caps the lower limit at 1.
     */
    private static final float   SCALE_MAX               = 3.0f;
    private static final float   SCALE_MIN               = 0.5f;

    /**
     * The destination on screen in view pixels, centered and never larger than the view.
     */
    private RectF   mViewRect       = new RectF();
    /**
     * The source area of the bitmap in bitmap pixels; while panning it may run past the bitmap's
     * edges until rebounce pulls it back.
     */
    private Rect    mImageRect      = new Rect();
    private Paint   mPaint          = new Paint();
    private Path    mPath           = new Path();
    private Bitmap  mBmpImage;
    private boolean mLayoutPending;
    /**
     * View pixels per bitmap pixel.
     */
    private float   mScale          = 1.0f;
    /**
     * The scale that fits the whole bitmap inside the view, recomputed by initScale.
     */
    private float   mInitScale      = 1.0f;
    private float   mTargetScale    = 1.0f;
    /**
     * Set by initImageRect when the source area is smaller than the bitmap on some axis; drags
     * then pan the source area instead of the drawn rectangle, and only then does rebounce act.
     */
    private boolean mImageOutBounds = false;

    /**
     * The scale at the start of the current pinch; pinch ratios multiply this base rather than the
     * running scale, so they don't compound.
     */
    private float   mStartScale     = 1.0f;
    private boolean mRotating       = false;
    private boolean mAnimPlaying    = false;
    private boolean mAutoMoving     = false;

    private float   mMoveX;
    private float   mMoveY;

    private SGestureDetector mGestureDetector;

    private ValueAnimator mValueAnimator;
    /**
     * Set by a pinch or by zooming in; while it is set, drags pan the image and every touch event
     * is reported as consumed. Cleared by zooming out and by setupViews.
     */
    private boolean mReviewing      = false;
    private View.OnClickListener mOnClickListener;

    private float   mDegree;
    private float   mTargetDegree;
    private Bitmap  mRotateInitBitmap;

    /**
     * The distance rebounce moves the source area, and the area it starts from.
     */
    private float   mDeltaX;
    private float   mDeltaY;
    private Rect    mStartImageRect = new Rect();

    public SPhotoView(Context context) {
        this(context, null, 0);
    }

    public SPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPhotoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * In a constructor getWidth is normally still 0, so setup is usually left to the layout
     * listener below.
     */
    private void init() {
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(true);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                performClick();
                if (mOnClickListener != null)
                    mOnClickListener.onClick(SPhotoView.this);
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
                // At exactly the fit scale a double tap zooms to three times that scale; at any
                // other scale it returns to the fit scale.
                zoom(mScale == mInitScale);
            }

            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {
                log("onPinched " + scale);
                // A reported ratio of exactly 1 is taken as a new pinch, and the current scale is
                // captured as its base. Example: base 0.27 and ratio 2 give 0.54, applied only if
                // isValidScale accepts it; otherwise the frame is dropped and the scale stays as
                // it was.
                if (scale == 1.0f) {
                    mStartScale = mScale;
                }
                float nextScale = mStartScale * scale;
                if (isValidScale(nextScale)) {
                    mReviewing = true;
                    mScale = nextScale;
                    initImageRect();
                    initViewRect();
                    invalidate();
                }
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dirX, SGestureDetector.SwipeDirection dirY) {
                log("onSwipe");
            }
        });

        // Runs setup once, on the first layout with a non-zero width; later size changes don't
        // recompute the fit scale or the rectangles.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && (getWidth() > 0)) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        initScale();
        initImageRect();
        initViewRect();
        mReviewing = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Until the first layout finishes, only black is drawn. During a rotation the whole canvas
        // turns about the view center, while the bitmap itself stays unrotated until the animation
        // ends.
        canvas.drawColor(0xFF000000);
        if (!mLayoutPending) {
            if (mRotating)
                canvas.rotate(mDegree, getWidth()/2f, getHeight()/2f);
            drawBackgroundBitmap(canvas);
        }
    }

    private void drawBackgroundBitmap(Canvas canvas) {
        if (mBmpImage != null) {
            if (!mImageRect.isEmpty()) {
                int width = mBmpImage.getWidth();
                int height = mBmpImage.getHeight();
                Rect rect = new Rect(mImageRect);
                try {
                    // Scales the source area onto mViewRect; a failure only loses this frame's
                    // image and is logged when DEBUG is on.
                    canvas.drawBitmap(mBmpImage, rect, mViewRect, mPaint);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Picks the smaller of the two axis ratios so that the whole bitmap fits. Example: a 4000x3000
     * bitmap in a 1080x1920 view gives min(0.27, 0.64) = 0.27. Without a bitmap or a size the
     * scale falls back to 1. Either way mScale is reset to the fit scale.
     */
    private void initScale() {
        float vw = getWidth();
        float vh = getHeight();
        if ((mBmpImage != null) && (vw > 0) && (vh > 0)) {
            float scaleWidth = vw / mBmpImage.getWidth();
            float scaleHeight = vh / mBmpImage.getHeight();
            if (scaleWidth < scaleHeight)
                mInitScale = scaleWidth;
            else
                mInitScale = scaleHeight;
        } else
            mInitScale = 1.0f;
        mScale = mInitScale;
    }

    private void initImageRect() {
        if (mBmpImage != null) {
            mImageOutBounds = false;
            float vw = getWidth();
            float vh = getHeight();
            // How many bitmap pixels fit across and down the view at the current scale, rounded.
            // At scale 0.81 in a 1080x1920 view this is 1333 by 2370.
            int displayWidth = (int) (vw/mScale + 0.5f);
            int displayHeight = (int) (vh/mScale + 0.5f);
            int width = mBmpImage.getWidth();
            int height = mBmpImage.getHeight();
            float viewHWRatio = (float) displayHeight / displayWidth;
            // Crops each axis that is too large while keeping the view's aspect. Continuing the
            // example with a 4000x3000 bitmap, the width becomes 1333 and the height about 2370;
            // that is under 3000, so the height stays.
            if (width > displayWidth) {
                int tmpHeight = (int) (displayWidth * viewHWRatio + 0.5f);
                if (tmpHeight > height)
                    tmpHeight = height;
                height = tmpHeight;
                width = displayWidth;
            }
            if (height > displayHeight) {
                int tmpWidth = (int) (displayHeight/viewHWRatio + 0.5f);
                if (tmpWidth <= mBmpImage.getWidth())
                    width = tmpWidth;
                height = displayHeight;
            }

            int offsetX = 0;
            int offsetY = 0;
            // Centers the crop. Example: offsetX = (4000 - 1333) / 2 = 1333 and offsetY = (3000 -
            // 2370) / 2 = 315, and the image counts as out of bounds. At the fit scale 0.27
            // nothing is cropped and both offsets stay 0.
            if (mBmpImage.getWidth() > width) {
                mImageOutBounds = true;
                offsetX = (mBmpImage.getWidth() - width)/2;
            }
            if (mBmpImage.getHeight() > height) {
                mImageOutBounds = true;
                offsetY = (mBmpImage.getHeight() - height)/2;
            }
            mImageRect.set(offsetX, offsetY, width+offsetX, height+offsetY);
        }
    }

    /**
     * Sizes the destination as the source area times the scale, clipped to the view, and centers
     * it. At scale 0.27 a 4000x3000 source gives 1080x810, placed at (0, 555).
     */
    private void initViewRect() {
        int vw = getWidth();
        int vh = getHeight();
        float w = mImageRect.width() * mScale;
        float h = mImageRect.height() * mScale;

        if (w > vw)
            w = vw;
        if (h > vh)
            h = vh;

        float startX = (vw-w)/2f;
        float startY = (vh-h)/2f;
        mViewRect.set(startX, startY, w+startX, h+startY);
    }

    /**
     * The range is mInitScale times 0.5 to mInitScale times 3, except that the lower end never
     * exceeds 1. Example: with a fit scale of 4 the range is 1 to 12; with 0.27 it is 0.135 to
     * 0.81.
     */
    private boolean isValidScale(float scale) {
        float minScale = mInitScale * SCALE_MIN;
        if (minScale > 1.0f)
            minScale = 1.0f;
        float maxScale = mInitScale * SCALE_MAX;
        if ((scale < minScale) || (scale > maxScale))
            return false;
        return true;
    }

    /**
     * Animates mScale to the target over 500 ms and recomputes both rectangles on each frame. The
     * view is disabled, and touches are ignored, while it runs.
     */
    private void scaleEffect(float scale) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        mTargetScale = scale;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mScale, mTargetScale);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (float) animation.getAnimatedValue();
                initImageRect();
                initViewRect();
                invalidate();
            }
        });

        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimPlaying = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                // Both end and cancel jump straight to the target scale, so an interrupted zoom
                // still finishes at its target.
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mValueAnimator.start();
    }

    /**
     * Rebuilds the displayed bitmap by rotating the copy taken when the rotation started. Example:
     * a zoom ratio of 3 at fit 0.27; after a 4000x3000 bitmap turns to 3000x4000 in a 1080x1920
     * view, the fit scale becomes 0.36 and the scale 1.08.
     */
    private void rotateDegree(float degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);

        mBmpImage = Bitmap.createBitmap(mRotateInitBitmap, 0, 0, mRotateInitBitmap.getWidth(), mRotateInitBitmap.getHeight(), matrix, false);
        // The fit scale follows the new orientation; the zoom relative to it is kept.
        float ratio = mScale / mInitScale;
        initScale();
        mScale = mInitScale * ratio;
    }

    private void rotateEffect(float degree) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        // Requires a loaded bitmap. A mutable ARGB_8888 copy is kept as the source for
        // rotateDegree, while the animation itself only turns the canvas.
        mRotateInitBitmap = mBmpImage.copy(Bitmap.Config.ARGB_8888, true);
        mTargetDegree = degree;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0f, mTargetDegree);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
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
                // The animation and the real rotation both use mTargetDegree, so the rebuilt
                // bitmap matches the last drawn frame; mRotating is cleared first so the next draw
                // no longer turns the canvas.
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mValueAnimator.start();
    }

    /**
     * The listener is stored and called from the gesture detector's tap callback. Super only
     * receives an empty listener, which keeps the view clickable so that the performClick call
     * there has a click to perform.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
        if (l == null)
            super.setOnClickListener(null);
        else {
            super.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        log("dispatchTouchEvent " + mReviewing);
        return onTouchEvent(event) || mReviewing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first layout, events are declined; when the view is disabled, or while a zoom
        // or rotation is animating, they are swallowed.
        if (mLayoutPending)
            return false;
        if (!isEnabled())
            return true;

        if (mAnimPlaying || mRotating)
            return true;

        float areaX = event.getX();
        float areaY = event.getY();
        log("onTouchEvent " + areaX + ", " + areaY);
        boolean ret;
        ret = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + ret);
        // Outside reviewing, only gestures matter; while reviewing, panning below handles only the
        // events the detector leaves unconsumed.
        if (!mReviewing) {
            return ret;
        }

        if (!ret) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops a running rebound, so the finger takes over from the
                    // image's current position.
                    if (mAutoMoving) {
                        if (mValueAnimator != null) {
                            mValueAnimator.cancel();
                            mValueAnimator = null;
                        }
                    }
                    mMoveX = areaX;
                    mMoveY = areaY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveImage(areaX - mMoveX, areaY - mMoveY);
                    invalidate();
                    mMoveX = areaX;
                    mMoveY = areaY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    rebounce();
                    break;
            }
        }
        return true;
    }

    /**
     * Example at scale 0.81: a drag of 81 px to the right moves the source area 100 bitmap pixels
     * left, so the image follows the finger. When the image isn't cropped, the drawn rectangle
     * moves instead, until the next initViewRect centers it again.
     */
    private void moveImage(float dx, float dy) {
        if (mImageOutBounds && mScale > 0) {
            int width = mBmpImage.getWidth();
            int height = mBmpImage.getHeight();
            mImageRect.offset(-Math.round(dx/mScale), -Math.round(dy/mScale));
            initViewRect();
        } else {
            mViewRect.offset(dx, dy);
        }
    }

    /**
     * Only a cropped image is pulled back. The shift needed on each axis is computed once, with
     * the left and top edges checked before the right and bottom, and is then animated from the
     * start area over 500 ms. Example: a left edge at -120 gives mDeltaX 120 and a 60 px shift
     * halfway through.
     */
    private void rebounce() {
        if (mImageOutBounds) {
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
                mValueAnimator = null;
            }

            int iw = mBmpImage.getWidth();
            int ih = mBmpImage.getHeight();

            mDeltaX = 0;
            mDeltaY = 0;

            mStartImageRect.set(mImageRect);
            if (mImageRect.left < 0)
                mDeltaX = -mImageRect.left;
            else if (mImageRect.right > iw)
                mDeltaX = iw - mImageRect.right;

            if (mImageRect.top < 0)
                mDeltaY = -mImageRect.top;
            else if (mImageRect.bottom > ih)
                mDeltaY = ih - mImageRect.bottom;

            mValueAnimator = new ValueAnimator();
            mValueAnimator.setFloatValues(0f, 1f);
            mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
            mValueAnimator.setDuration(500);
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    mImageRect.set(mStartImageRect);
                    mImageRect.offset((int) (mDeltaX*fraction + 0.5f), (int) (mDeltaY*fraction + 0.5f));
                    initViewRect();
                    invalidate();
                }
            });

            mValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mAutoMoving = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAutoMoving = false;
                    // Rounding can leave the area short of the edge: a delta of -120 at fraction 1
                    // gives (int)(-119.5) = -119, so this final clamp moves the last pixel.
                    int offsetX = 0;
                    if (mImageRect.left < 0)
                        offsetX = -mImageRect.left;
                    else if (mImageRect.right > iw)
                        offsetX = iw - mImageRect.right;

                    int offsetY = 0;
                    if (mImageRect.top < 0)
                        offsetY = -mImageRect.top;
                    else if (mImageRect.bottom > ih)
                        offsetY = ih - mImageRect.bottom;

                    mImageRect.offset(offsetX, offsetY);
                    initViewRect();
                    invalidate();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mAutoMoving = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            mValueAnimator.start();
        }
    }

    /**
     * A string starting with / is decoded as a file path; anything else is parsed as a URI and
     * read through the ContentResolver, with the stream closed by try-with-resources. A null
     * string does nothing. If opening or decoding throws, the old bitmap stays and the error is
     * only logged. A decode that returns null leaves no image to draw.
     */
    public void setImage(String uri) {
        if (uri != null) {
            if (uri.indexOf("/") == 0) {
                mBmpImage = BitmapFactory.decodeFile(uri);
                reset();
            } else {
                Uri localUri;
                localUri = Uri.parse(uri);
                if (localUri != null) {
                    try (InputStream in = getContext().getContentResolver().openInputStream(localUri)) {
                        mBmpImage = BitmapFactory.decodeStream(in);
                        reset();
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    public boolean isReviewing() {
        return mReviewing;
    }

    /**
     * Before the first layout this does nothing, because the layout listener runs setupViews then.
     * Setup restores the fit scale and leaves reviewing mode.
     */
    public void reset() {
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    public void zoom(boolean in) {
        float nextScale = in ? mInitScale*SCALE_MAX : mInitScale;
        scaleEffect(nextScale);
        // Set after the animation starts; zooming out ends reviewing, so drags stop panning.
        mReviewing = in;
    }

    /**
     * The degree is relative to the bitmap as it is now, because each rotation copies the current
     * bitmap; two finished calls with 90 turn the image 180 in total.
     */
    public void rotate(float degree) {
        initViewRect();
        initImageRect();
        rotateEffect(degree);
    }

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }
}
