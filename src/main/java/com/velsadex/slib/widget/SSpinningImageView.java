/*
 * Turns the image through a full rotation every 1.5 seconds at a constant rate and repeats while
 * the view is visible. resume creates a fresh AnimatorSet and posts a runnable to a Handler. The
 * runnable starts the set, and the set's end listener posts the runnable again, so each turn is a
 * new start of the same set. pause drops the set, and release also drops the Handler; between them
 * they stop the loop.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collection;

public class SSpinningImageView extends AppCompatImageView {
    private static final String TAG = "SSpinningImageView";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_ANIM_DURATION = 1500;

    private Handler mHandler;
    private Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling a set still fires its end listener, which reposts this runnable. A null
            // set here is therefore what ends the loop after pause.
            if (mAnimatorSet == null)
                return;
            spinning();
        }
    };
    private AnimatorSet mAnimatorSet;

    public SSpinningImageView(Context context) {
        this(context, null);
    }

    public SSpinningImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSpinningImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Views are VISIBLE unless the attributes say otherwise, so a new view starts spinning at
        // once.
        if (getVisibility() == VISIBLE)
            resume();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            resume();
        } else {
            release();
        }
    }

    public void resume() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new android.animation.AnimatorSet();

        // This Handler binds to the calling thread's Looper, so resume must run on a thread that
        // has one, such as the UI thread.
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.post(mAnimRunnable);
    }

    public void pause() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            // The Handler is cleared before pause, so the end listener that cancel fires cannot
            // repost the runnable.
            mHandler = null;
        }

        pause();
    }

    private void spinning() {
        Collection<Animator> ac = new ArrayList<>();

        ObjectAnimator animator = new android.animation.ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("rotation");
        animator.setFloatValues(0.0f, 360.0f);
        ac.add(animator);

        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.setDuration(DEFAULT_ANIM_DURATION);
        // Listeners are cleared so that each turn leaves exactly one end listener on the reused
        // set.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                super.onAnimationEnd(animator);
                if (mHandler != null)
                    mHandler.post(mAnimRunnable);
            }
        });
        // Children are added only on a set's first turn. Later turns replay that first animator,
        // and the one built above is discarded.
        if (mAnimatorSet.getChildAnimations().isEmpty())
            mAnimatorSet.playTogether(ac);
        mAnimatorSet.start();
    }

    private static void log(String cont) {
    }
}
