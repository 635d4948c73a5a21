/*
 * A tip label that animates in and hides itself after a delay. show() cancels any pending hide and
 * running animation, marks the view as showing and plays a 300 ms fade-in, with a scale from 0.3
 * for ANIM_TYPE_SCALE. When that ends, a Handler posts hide() after the auto-hide time. hide()
 * plays a 500 ms fade-out, then makes the view invisible, clears the showing flag and calls
 * SOnEffectPlaying.finished(). release() stops everything at once, with no exit animation and no
 * callback.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collection;

public class STipTextView extends AppCompatTextView {
    private static final String TAG = "STipTextView";
    static final boolean DEBUG = false;

    /**
     * Any value other than ANIM_TYPE_SCALE animates alpha only.
     */
    public static final int ANIM_TYPE_SCALE = 0;
    public static final int ANIM_TYPE_FADE = 1;

    private AnimatorSet mAnimatorSet;
    private SOnEffectPlaying mOnEffectPlaying;

    /**
     * Set by show() and cleared when the exit animation ends or by release(), so it is still true
     * during the fade-out.
     */
    private boolean mIsShowing;

    /**
     * Used whenever show() receives a delay of zero or less, which the no-argument show() always
     * does.
     */
    private static final int AUTO_HIDE_TIME = 1000;
    private int mAnimType = ANIM_TYPE_SCALE;
    private int mAutoHideTime = AUTO_HIDE_TIME;
    private Handler mHandler;
    /**
     * Posted by the enter animation's end listener, so hide() follows automatically after the
     * delay.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public STipTextView(Context context) {
        this(context, null, 0);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setVisibility(INVISIBLE);
    }

    public void show(int animType, int autoHideTime) {
        if (DEBUG) log("show " + animType);

        mAnimType = animType;
        mAutoHideTime = autoHideTime;

        // Dropping the pending hide first stops a timer from an earlier show() cutting this one
        // short.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        setVisibility(VISIBLE);
        // Listeners are removed before cancel() because cancel still fires onAnimationEnd. That
        // would otherwise post a hide or mark the view hidden. Scale is reset because the
        // cancelled set may have stopped partway.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            setScaleX(1f);
            setScaleY(1f);
            mAnimatorSet = null;
        }

        mIsShowing = true;

        enterEffect();
    }

    public void show() {
        show(ANIM_TYPE_SCALE, 0);
    }

    /**
     * There is no check of mIsShowing, so a call on an already hidden view still plays the
     * fade-out and calls finished().
     */
    public void hide() {
        if (DEBUG) log("hide");

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        exitEffect();
    }

    /**
     * Unlike hide(), this never calls finished(), and the view disappears without animation.
     */
    public void release() {
        if (DEBUG) log("release");

        mIsShowing = false;

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
            setScaleX(1f);
            setScaleY(1f);
        }

        setVisibility(INVISIBLE);
    }

    private void enterEffect() {
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> al = new ArrayList<>();
        ObjectAnimator oa;

        oa = new ObjectAnimator();
        oa.setTarget(STipTextView.this);
        oa.setPropertyName("alpha");
        oa.setFloatValues(0f, 1f);
        al.add(oa);

        if (mAnimType == ANIM_TYPE_SCALE) {
            oa = new ObjectAnimator();
            oa.setTarget(STipTextView.this);
            oa.setPropertyName("scaleX");
            oa.setFloatValues(0.3f, 1f);
            al.add(oa);

            oa = new ObjectAnimator();
            oa.setTarget(STipTextView.this);
            oa.setPropertyName("scaleY");
            oa.setFloatValues(0.3f, 1f);
            al.add(oa);
        }

        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (DEBUG) log("enterEffect animEnd");

                setScaleX(1f);
                setScaleY(1f);
                // Cleared so that later show(), hide() or release() calls do not cancel a finished
                // set.
                mAnimatorSet = null;

                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }

                // A new Handler is bound to the looper of the thread delivering this callback,
                // which is where hide() will run.
                mHandler = new Handler();
                // The no-argument show() passes 0, so this writes 1000 back to mAutoHideTime.
                // show(ANIM_TYPE_FADE, 2500) keeps 2500 ms.
                if (mAutoHideTime <= 0) mAutoHideTime = AUTO_HIDE_TIME;
                mHandler.postDelayed(mRunnable, mAutoHideTime);
            }
        });

        mAnimatorSet.playTogether(al);
        mAnimatorSet.start();
    }

    private void exitEffect() {
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> al = new ArrayList<>();
        ObjectAnimator oa;

        oa = new ObjectAnimator();
        oa.setTarget(STipTextView.this);
        oa.setPropertyName("alpha");
        oa.setFloatValues(1f, 0f);
        al.add(oa);

        if (mAnimType == ANIM_TYPE_SCALE) {
            oa = new ObjectAnimator();
            oa.setTarget(STipTextView.this);
            oa.setPropertyName("scaleX");
            oa.setFloatValues(1f, 0.3f);
            al.add(oa);

            oa = new ObjectAnimator();
            oa.setTarget(STipTextView.this);
            oa.setPropertyName("scaleY");
            oa.setFloatValues(1f, 0.3f);
            al.add(oa);
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (DEBUG) log("exitEffect animEnd");

                // Scale is reset to 1 so the invisible view is left at normal size.
                setVisibility(INVISIBLE);
                setScaleX(1f);
                setScaleY(1f);
                mIsShowing = false;

                if (mOnEffectPlaying != null) {
                    mOnEffectPlaying.finished();
                }

                mAnimatorSet = null;
            }
        });

        mAnimatorSet.playTogether(al);
        mAnimatorSet.start();
    }

    public void setOnEffectFinished(SOnEffectPlaying onEffect) {
        mOnEffectPlaying = onEffect;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }
}
