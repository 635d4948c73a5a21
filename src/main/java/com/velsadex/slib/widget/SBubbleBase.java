/*
 * Abstract bubble layout that picks a frame layout by getType(), then, once it has a nonzero
 * width, sizes the body container from getBodyParams(), inflates the subclass item layout into it
 * and stays invisible. show() places the bubble and its pointer image relative to a point, keeping
 * it within anchorView's width or height, then calls goingToShow(), makes the view visible and
 * plays an overshooting scale-up. hide() calls goingToHide() and runs a shrink-and-fade that ends
 * invisible. mShowing and the single mAnimatorSet are shared by both paths, and each new animation
 * cancels the one before it.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SBubbleBase extends RelativeLayout {
    private static final String TAG = "SBubbleBase";
    private static final boolean DEBUG = false;

    /**
     * Width and height for the body container, in the values LayoutParams accepts (pixels or
     * MATCH_PARENT/WRAP_CONTENT), applied in setupViews().
     */
    public static class BodyParams {
        public int width;
        public int height;
    }

    /**
     * Chooses both the frame layout inflated in init() and the positioning rule used by show();
     * any other value falls back to the drop-down behaviour.
     */
    public static final int TYPE_DROP_DOWN = 0;
    public static final int TYPE_POP_UP = 1;
    public static final int TYPE_PUSH_LEFT = 2;
    public static final int TYPE_PUSH_RIGHT = 3;

    /**
     * Start scale of the pop-up, end scale of the hide, and also the alpha the hide fades down to.
     */
    private static final float SCALE_EDGE = 0.5f;
    private AnimatorSet mAnimatorSet;
    /**
     * True from show() until hide() begins its fade; setupViews() resets it to false.
     */
    private boolean mShowing;
    /**
     * Set when construction happened before the view had a width, so the layout listener still has
     * to run setupViews().
     */
    private boolean mLayoutPending;

    protected abstract int getItemLayout();
    protected abstract BodyParams getBodyParams();
    protected abstract void goingToShow();
    protected abstract void goingToHide();
    /**
     * Called from the constructor through init(), so an override runs before subclass field
     * initializers and should return a constant.
     */
    protected int getType() { return TYPE_DROP_DOWN; }

    public SBubbleBase(Context context) {
        this(context, null);
    }

    public SBubbleBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        int layId;
        switch(getType()) {
            case TYPE_POP_UP:
                layId = R.layout.slib_lay_bubble_up_view_base;
                break;
            case TYPE_PUSH_LEFT:
                layId = R.layout.slib_lay_bubble_left_view_base;
                break;
            case TYPE_PUSH_RIGHT:
                layId = R.layout.slib_lay_bubble_right_view_base;
                break;
            default:
                layId = R.layout.slib_lay_bubble_view_base;
                break;
        }
        // Inflates the frame straight into this view as root, so the body and pointer ids can be
        // found on this view below.
        inflate(getContext(), layId, this);

        // A freshly built view reports width 0, so body setup normally waits for the first layout
        // pass handled by the listener below.
        if(getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The flag is cleared before setupViews() runs, so later layout passes never
                // inflate the item content a second time.
                if(mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        RelativeLayout rl = findViewById(R.id.slib_bub_lay_body);
        LayoutParams layoutParams = (LayoutParams) rl.getLayoutParams();
        BodyParams bodyParams = getBodyParams();
        layoutParams.width = bodyParams.width;
        layoutParams.height = bodyParams.height;
        rl.setLayoutParams(layoutParams);
        // Item content goes into the body container only after its size is set.
        inflate(getContext(), getItemLayout(), rl);

        mShowing = false;
        // Starts hidden and not showing until show() is called.
        this.setVisibility(INVISIBLE);
    }

    /**
     * x and y are the point the pointer should meet, in parent coordinates; a non-null anchorView
     * limits the bubble along the axis across the pointer. Placement reads getWidth()/getHeight(),
     * so it needs the bubble to have been laid out.
     */
    public void show(View anchorView, float x, float y) {
        mShowing = true;

        switch(getType()) {
            case TYPE_POP_UP:
                setupUpType(anchorView, x, y);
                break;
            case TYPE_PUSH_LEFT:
                setupLeftType(anchorView, x, y);
                break;
            case TYPE_PUSH_RIGHT:
                setupRightType(anchorView, x, y);
                break;
            default:
                setupDownType(anchorView, x, y);
                break;
        }

        goingToShow();
        this.setVisibility(VISIBLE);
        popUp();
    }

    /**
     * Puts the pointer in the middle, then moves the bubble so the pointer's left edge lands on x,
     * and slides the bubble back inside 0..anchorView width while the pointer moves the other way.
     * Example: w 200, aw 20 gives ax 90; x 50 gives xx -40, clamped to xx 0, ax 50. With pw 300
     * and x 250, xx 160 overflows by 60, giving xx 100, ax 150, still summing to 250.
     */
    private void setupVerticalType(View anchorView, float x, float y) {
        View anchor = findViewById(R.id.slib_bub_iv_anc);

        float aw = anchor.getWidth();
        log("aw " + aw);

        float w = getWidth();
        log("w " + w);

        float ax = (w - aw) / 2f;
        log("ax " + ax);

        float xx = x - ax;
        log("x " + xx);

        if(xx < 0) {
            ax += xx;
            xx = 0;

            if(DEBUG) log("xx " + xx);
        }

        if(anchorView != null) {
            float pw = anchorView.getWidth();
            log("pw " + pw);

            if(xx + w > pw) {
                float diff = xx + w - pw;
                log("diff " + diff);

                xx -= diff;
                log("x " + xx);

                ax += diff;
                log("ax " + ax);
            }
        }

        setX(xx);

        anchor.setX(ax);

        // Pivot at the pointer on the top edge, so the scale animations grow the bubble out from
        // the pointer.
        setPivotX(ax);
        setPivotY(0);
    }

    private void setupDownType(View anchorView, float x, float y) {
        if(DEBUG) log("y " + y);
        if(DEBUG) log("x " + x);

        setY(y);

        setupVerticalType(anchorView, x, y);
    }

    private void setupUpType(View anchorView, float x, float y) {
        if(DEBUG) log("y " + y);
        if(DEBUG) log("x " + x);

        // The pop-up sits above the point, so its bottom edge lands on y.
        setY(y - getHeight());

        setupVerticalType(anchorView, x, y);
    }

    /**
     * Same clamping as setupVerticalType() on the Y axis: the pointer's top edge lands on y and
     * the bubble is kept within 0..anchorView height.
     */
    private void setupHorizontalType(View anchorView, float x, float y) {
        View anchor = findViewById(R.id.slib_bub_iv_anc);

        float ah = anchor.getHeight();
        log("ah " + ah);

        float h = getHeight();
        log("h " + h);

        float ay = (h - ah) / 2f;
        log("ay " + ay);

        float yy = y - ay;
        log("y " + yy);

        if(yy < 0) {
            ay += yy;
            yy = 0;

            if(DEBUG) log("yy " + yy);
        }

        if(anchorView != null) {
            float ph = anchorView.getHeight();
            log("ph " + ph);

            if(yy + h > ph) {
                float diff = yy + h - ph;
                log("diff " + diff);

                yy -= diff;
                log("y " + yy);

                ay += diff;
                log("ay " + ay);
            }
        }

        setY(yy);

        anchor.setY(ay);

        // Pivot on the left edge at the pointer's height.
        setPivotX(0);
        setPivotY(ay);
    }

    private void setupLeftType(View anchorView, float x, float y) {
        if(DEBUG) log("y " + y);
        if(DEBUG) log("x " + x);

        setX(x);

        setupHorizontalType(anchorView, x, y);
    }

    private void setupRightType(View anchorView, float x, float y) {
        if(DEBUG) log("y " + y);
        if(DEBUG) log("x " + x);

        // The right-push bubble ends at the point, so its right edge lands on x.
        setX(x - getWidth());

        setupHorizontalType(anchorView, x, y);
    }

    private void popUp() {
        // Listeners are dropped before cancel() because cancel() calls onAnimationEnd, and a
        // running hide's listener would otherwise make the view invisible right after this show.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if (DEBUG) log("popUp");

        // Restores full alpha, since an interrupted fade can leave it lowered.
        setAlpha(1f);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorArray = new ArrayList<>();

        ObjectAnimator oaSX = new ObjectAnimator();
        oaSX.setTarget(this);
        oaSX.setPropertyName("scaleX");
        oaSX.setFloatValues(SCALE_EDGE, 1f);
        animatorArray.add(oaSX);

        ObjectAnimator oaSY = new ObjectAnimator();
        oaSY.setTarget(this);
        oaSY.setPropertyName("scaleY");
        oaSY.setFloatValues(SCALE_EDGE, 1f);
        animatorArray.add(oaSY);

        // Overshoot tension 2 pushes the scale past 1 before it settles; the set's 200 ms applies
        // to both scale animators.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (DEBUG) log("popUp.end");
            }
        });
        mAnimatorSet.playTogether(animatorArray);
        mAnimatorSet.start();
    }

    public void hide() {
        // Not showing: stops any animation at once and hides without calling goingToHide();
        // listeners are kept, so a running fade's end listener also fires and leaves the same
        // state.
        if (!mShowing) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            this.setVisibility(INVISIBLE);
            if (DEBUG) log("hide now");
            setAlpha(1f);
            return;
        }

        if (DEBUG) log("hide");
        // Cleared before the fade starts, so a second hide() during the fade takes the immediate
        // branch above.
        mShowing = false;
        goingToHide();
        scaleFadeOut();
    }

    private void scaleFadeOut() {
        // Unlike popUp(), listeners are kept, so cancelling a running pop-up only triggers its
        // logging end listener.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if (DEBUG) log("scaleFadeOut");

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorArray = new ArrayList<>();

        ObjectAnimator oaSX = new ObjectAnimator();
        oaSX.setTarget(this);
        oaSX.setPropertyName("scaleX");
        oaSX.setFloatValues(1f, SCALE_EDGE);
        animatorArray.add(oaSX);

        ObjectAnimator oaSY = new ObjectAnimator();
        oaSY.setTarget(this);
        oaSY.setPropertyName("scaleY");
        oaSY.setFloatValues(1f, SCALE_EDGE);
        animatorArray.add(oaSY);

        ObjectAnimator oaA = new ObjectAnimator();
        oaA.setTarget(this);
        oaA.setPropertyName("alpha");
        // Alpha falls only to SCALE_EDGE; the end listener then hides the view and resets alpha to
        // 1 for the next show.
        oaA.setFloatValues(1f, SCALE_EDGE);
        animatorArray.add(oaA);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (DEBUG) log("scaleFadeOut.end");
                setVisibility(INVISIBLE);
                setAlpha(1f);
            }
        });
        mAnimatorSet.playTogether(animatorArray);
        mAnimatorSet.start();
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Logs only when DEBUG is true; callers still build the message string.
     */
    private static void log(String cont) {
        if(DEBUG) Log.d(TAG, cont);
    }
}
