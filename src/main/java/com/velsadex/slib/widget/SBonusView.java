/*
 * Shows a short text popup that rises while fading in, then grows while fading out, and hides
 * itself. setText(String) makes the view visible and starts the effect. effect cancels any running
 * animation, floatUp plays the rise, and the rise's end listener starts fadeOut. The end listener
 * of fadeOut hides the view, resets the scale and calls the SOnEffectPlaying callback. While a
 * phase runs, mAnimatorSet holds that phase, so a new setText can cancel whichever one is playing.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SBonusView extends AppCompatTextView {
    private static final String TAG = "SBonusView";
    static final boolean DEBUG = false;

    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }

    /**
     * Rise distance in pixels; a value of zero or less is replaced by DEFAULT_PITCH converted from
     * dp on the next floatUp.
     */
    private float mPitch = DEFAULT_PITCH;
    public static final float DEFAULT_PITCH = 30;
    private AnimatorSet mAnimatorSet;
    private SOnEffectPlaying mOnEffectPlaying;

    public SBonusView(Context context) {
        this(context, null, 0);
    }

    public SBonusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBonusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Hidden until the first setText.
        setVisibility(INVISIBLE);
        // Runs before floatUp uses SScreen.dpToPx.
        SScreen.load(getContext());
    }

    public void setText(String content) {
        super.setText(content);
        setVisibility(VISIBLE);
        effect();
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    private void effect() {
        // Listeners are removed before cancel because cancelling ends the set, which would
        // otherwise run its end listener and start fadeOut or report finished. Scale is reset
        // because fadeOut may have stopped partway through its growth.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
            setScaleX(1);
            setScaleY(1);
        }
        floatUp();
    }

    private void floatUp() {
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animators = new ArrayList<>();
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(SBonusView.this);
        animator.setPropertyName("translationY");
        if (mPitch <= 0) mPitch = SScreen.dpToPx(DEFAULT_PITCH);
        // The target is clamped so the view's top does not go above 0; e.g. top 50 and pitch 80
        // give targetY 0, a move of -50 instead of -80. translationY always starts from 0, which
        // undoes a previous rise.
        float targetY = getTop() - mPitch;
        if (targetY < 0) targetY = 0;
        animator.setFloatValues(0, targetY - getTop());
        animators.add(animator);
        animator = new ObjectAnimator();
        animator.setTarget(SBonusView.this);
        animator.setPropertyName("alpha");
        // Fades in from 0.2 alpha during the 600 ms decelerating rise.
        animator.setFloatValues(0.2f, 1);
        animators.add(animator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(600);

        mAnimatorSet.removeAllListeners();
        // Starts the second phase once the rise completes.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fadeOut();
            }
        });

        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private void fadeOut() {
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animators = new ArrayList<>();
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(SBonusView.this);
        animator.setPropertyName("alpha");
        animator.setFloatValues(1, 0);
        animators.add(animator);
        animator = new ObjectAnimator();
        animator.setTarget(SBonusView.this);
        animator.setPropertyName("scaleX");
        animator.setFloatValues(1, 1.5f);
        animators.add(animator);
        animator = new ObjectAnimator();
        animator.setTarget(SBonusView.this);
        animator.setPropertyName("scaleY");
        animator.setFloatValues(1, 1.5f);
        animators.add(animator);
        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(800);

        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // translationY stays at the risen position; only visibility and scale are reset
                // here.
                setVisibility(INVISIBLE);
                setScaleX(1);
                setScaleY(1);
                if (mOnEffectPlaying != null)
                    mOnEffectPlaying.finished();

                // Cleared so the next effect finds nothing to cancel.
                mAnimatorSet = null;
            }
        });

        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    public void setOnFinished(SOnEffectPlaying onEffectPlaying) {
        mOnEffectPlaying = onEffectPlaying;
    }
}
