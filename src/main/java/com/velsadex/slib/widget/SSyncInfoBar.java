/*
 * Shows a 36 dp bar that slides down from above its resting place while pushing a body view down
 * by the same height, then slides both back up to hide. setup supplies the body and places both
 * views in the hidden position. show and hide animate translationY on the bar and the body
 * together, and at the end of each move the body sits one bar height below the bar's offset.
 * mIsShowing records the requested state, so repeated calls do nothing, and mTargetY carries the
 * end position to the animation's end listener. Clicks on the text view go to an EventHandler,
 * which is also told when an animated hide finishes.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SSyncInfoBar extends LinearLayout {
    private static final String TAG = "SSyncInfoBar";
    private static final boolean DEBUG = false;

    private static final int HEIGHT_IN_DP = 36;

    private SActivityBase mHost;
    private View mViewBody;
    /**
     * This is the end position of the current animation and is read by its end listener. show sets
     * it to 0, and hide sets it to minus the bar height.
     */
    private float mTargetY;

    private String mContent;
    private AnimatorSet mAnimatorSet;
    private EventHandler mEventHandler;
    private boolean mIsShowing;
    /**
     * This stays true until the view has a positive height, so setupViews runs once: either right
     * away or on the first layout that has a height.
     */
    private boolean mLayoutPending;

    public SSyncInfoBar(Context context) {
        this(context, null, 0);
    }

    public SSyncInfoBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSyncInfoBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SSyncInfoBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mContent = null;

        inflate(getContext(), R.layout.slib_lay_sync_info, this);

        findViewById(R.id.slib_scb_stb_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null)
                    mEventHandler.onClick();
            }
        });

        if (getHeight() <= 0) {
            mLayoutPending = true;
        } else {
            mLayoutPending = false;
            setupViews();
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!mLayoutPending || getHeight() <= 0)
                    return;

                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        update();
    }

    public void setup(SActivityBase host, View body) {
        mHost = host;
        mViewBody = body;

        // In the hidden position the bar sits one bar height above its place and the body is at
        // translation 0.
        resetTranslation(0 - SScreen.dpToPx(HEIGHT_IN_DP));
    }

    public boolean isEmpty() {
        return mContent == null || mContent.isEmpty();
    }

    public void setText(String content) {
        mContent = content;
        update();
    }

    public void update() {
        TextView item = (TextView) findViewById(R.id.slib_scb_stb_info);
    }

    public void release() {
        if (mAnimatorSet != null) {
            // This does nothing unless an animation has been created. Both views are moved to the
            // hidden offsets before the set is cancelled.
            resetTranslation(0 - SScreen.dpToPx(HEIGHT_IN_DP));

            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void show() {
        if (mIsShowing)
            return;
        mIsShowing = true;

        if (mAnimatorSet != null) {
            // Cancelling fires the old set's end listener first. A cancelled hide therefore sets
            // the bar INVISIBLE and snaps it to the hidden offset. Setting VISIBLE after that
            // keeps the bar shown, and the show then starts from the hidden offset.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> ac = new ArrayList<>();

        ObjectAnimator animator = new android.animation.ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("translationY");
        mTargetY = 0;
        animator.setFloatValues(this.getTranslationY(), mTargetY);
        ac.add(animator);

        if (mViewBody != null) {
            ObjectAnimator animatorBody = new android.animation.ObjectAnimator();
            animatorBody.setTarget(mViewBody);
            animatorBody.setPropertyName("translationY");
            // The body moves to one bar height, 36 dp in pixels, below the bar's target.
            animatorBody.setFloatValues(mViewBody.getTranslationY(), mTargetY + SScreen.dpToPx(HEIGHT_IN_DP));
            ac.add(animatorBody);
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                super.onAnimationEnd(animator);
                // This reapplies the final offsets so that both views end exactly on target,
                // including when the animation is cancelled part way.
                setVisibility(View.VISIBLE);
                resetTranslation(mTargetY);
            }
        });
        mAnimatorSet.playTogether(ac);
        mAnimatorSet.start();
    }

    public void hide() {
        if (!mIsShowing)
            return;
        mIsShowing = false;

        if (mAnimatorSet != null) {
            // A cancelled show's end listener runs while mTargetY is still 0, so this hide starts
            // from the fully shown offsets.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> ac = new ArrayList<>();

        ObjectAnimator animator = new android.animation.ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("translationY");
        mTargetY = 0 - SScreen.dpToPx(HEIGHT_IN_DP);
        animator.setFloatValues(this.getTranslationY(), mTargetY);
        ac.add(animator);

        if (mViewBody != null) {
            ObjectAnimator animatorBody = new android.animation.ObjectAnimator();
            animatorBody.setTarget(mViewBody);
            animatorBody.setPropertyName("translationY");
            // mTargetY plus the bar height is 0 here, so the body returns to its untranslated
            // place.
            animatorBody.setFloatValues(mViewBody.getTranslationY(), mTargetY + SScreen.dpToPx(HEIGHT_IN_DP));
            ac.add(animatorBody);
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(350);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                super.onAnimationEnd(animator);
                setVisibility(View.INVISIBLE);
                resetTranslation(mTargetY);

                // A show() that cancels this hide has already set mIsShowing again.
                if (mEventHandler != null && !mIsShowing)
                    mEventHandler.onHide();
            }
        });
        mAnimatorSet.playTogether(ac);
        mAnimatorSet.start();
    }

    public void hide(boolean immediately) {
        // This jumps straight to the hidden state with no animation and no onHide call. A running
        // animation is not cancelled, so its end listener can still move the views afterwards.
        if (immediately) {
            mIsShowing = false;
            setVisibility(View.INVISIBLE);
            resetTranslation(0 - SScreen.dpToPx(HEIGHT_IN_DP));
        } else {
            hide();
        }
    }

    public void hideBarOnly() {
        // Only the bar is moved to its hidden offset; the body's translation and any running
        // animation are left as they are.
        mIsShowing = false;
        setTranslationY(0 - SScreen.dpToPx(HEIGHT_IN_DP));
        setVisibility(View.INVISIBLE);
    }

    private void resetTranslation(float value) {
        setTranslationY(value);
        // The body always goes one bar height below the given bar offset. A value of 0 puts the
        // body at 36 dp in pixels, and minus the bar height puts it at 0.
        if (mViewBody != null)
            mViewBody.setTranslationY(value + SScreen.dpToPx(HEIGHT_IN_DP));
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onClick();
        void onHide();
    }

    private static void log(String cont) {
    }
}
