/*
 * A text view that pulses each time setText(String) is called. The text switches to the hint
 * colour, scales up to 2x over 300 ms, scales back to 1x over 150 ms, then returns to its original
 * text colour. Both colours are captured once in the constructor. mAnimatorSet holds whichever
 * stage is running, so a new setText can cancel it and start again.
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

import java.util.ArrayList;
import java.util.Collection;

public class STotalScoreView extends AppCompatTextView {
    static final String TAG = "STotalScoreView";
    static final boolean DEBUG = false;

    private int mTextColor;
    private int mHintColor;
    private AnimatorSet mAnimatorSet;

    public STotalScoreView(Context context) {
        this(context, null, 0);
    }

    public STotalScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STotalScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Captured only at construction, so a colour set later with setTextColor is replaced by
        // this value at the end of every pulse.
        mTextColor = getCurrentTextColor();
        mHintColor = getCurrentHintTextColor();
    }

    /**
     * Only this String overload starts the pulse; the CharSequence overloads inherited from
     * TextView do not.
     */
    public void setText(String text) {
        super.setText(text);
        effect();
    }

    private void effect() {
        if (mAnimatorSet != null) {
            // Listeners are removed before cancel() so the cancelled stage's end callback does not
            // start turnNormal() or restore the colour. The new pulse restarts from scale 1, so a
            // mid-pulse call jumps back to normal size.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        setTextColor(mHintColor);
        turnBigger();
    }

    private void turnBigger() {
        if (DEBUG) Log.d(TAG, "turnBigger");

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> al = new ArrayList<>();
        ObjectAnimator oa;

        oa = new ObjectAnimator();
        oa.setTarget(STotalScoreView.this);
        oa.setPropertyName("scaleX");
        oa.setFloatValues(1f, 2f);
        al.add(oa);

        oa = new ObjectAnimator();
        oa.setTarget(STotalScoreView.this);
        oa.setPropertyName("scaleY");
        oa.setFloatValues(1f, 2f);
        al.add(oa);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        // When the grow stage ends, turnNormal() replaces mAnimatorSet with the shrink stage,
        // chaining the two.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (DEBUG) Log.d(TAG, "turnBigger animEnd");

                turnNormal();
            }
        });

        mAnimatorSet.playTogether(al);
        mAnimatorSet.start();
    }

    private void turnNormal() {
        if (DEBUG) Log.d(TAG, "turnNormal");

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> al = new ArrayList<>();
        ObjectAnimator oa;

        oa = new ObjectAnimator();
        oa.setTarget(STotalScoreView.this);
        oa.setPropertyName("scaleX");
        oa.setFloatValues(2f, 1f);
        al.add(oa);

        oa = new ObjectAnimator();
        oa.setTarget(STotalScoreView.this);
        oa.setPropertyName("scaleY");
        oa.setFloatValues(2f, 1f);
        al.add(oa);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (DEBUG) Log.d(TAG, "turnNormal animEnd");

                // The original colour comes back only after the shrink completes, so the hint
                // colour is shown for the whole 450 ms pulse.
                setTextColor(mTextColor);
                mAnimatorSet = null;
            }
        });

        mAnimatorSet.playTogether(al);
        mAnimatorSet.start();
    }
}
