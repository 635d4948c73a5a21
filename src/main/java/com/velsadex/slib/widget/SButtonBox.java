/*
 * Collapses a group of child views onto one anchor child and expands them back, moving the other
 * children only through translation so their laid-out positions stay unchanged. foldUp() and
 * unfold() animate the move, optionally on one axis only and optionally spinning, keep every child
 * disabled while it runs, and on end restore enabled states, record or reapply visibility, update
 * mFolded and notify the SOnEffectPlaying callback. showMin() and showMax() set the folded and
 * unfolded states at once without animating. mVisibleList carries each child's visibility by index
 * from folding to unfolding, so the child order should not change in between. Side-panel show and
 * hide calls go to a helper built around this view.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SButtonBox extends RelativeLayout implements SSidePanelInterface {
    private static final String TAG = "SButtonBox";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_ANIM_DURATION = 500;

    /**
     * Child the others fold onto; when null, the fold and show methods take child 0.
     */
    private View mAnchorView;
    private AnimatorSet mAnimatorSet;
    /**
     * mHorizontalOnly skips the Y move and mVerticalOnly skips the X move; with both set, other
     * children do not move but are still hidden after folding.
     */
    private boolean mHorizontalOnly;
    private boolean mVerticalOnly;
    private boolean mFolded = false;
    /**
     * Adds two full turns (720 degrees) of rotation to the fold and winds them back on unfold.
     */
    private boolean mSpinning;
    private int mDuration;
    /**
     * Per child index, whether the child was VISIBLE when folding finished; reapplied by unfold()
     * and showMax().
     */
    private List<Boolean> mVisibleList;
    /**
     * Per child index, the enabled state saved when an animation starts and restored when it ends,
     * since every child is disabled while moving.
     */
    private List<Boolean> mEnabledList;
    private SOnEffectPlaying mOnEffectPlaying;

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SButtonBox(Context context) {
        this(context, null, 0);
    }

    public SButtonBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mFolded = false;
        mDuration = DEFAULT_ANIM_DURATION;
    }

    /**
     * A duration of zero or less falls back to the 500 ms default.
     */
    public void setup(View anchor, boolean horizontalOnly, boolean verticalOnly, boolean spinning, int duration) {
        mAnchorView = anchor;
        mHorizontalOnly = horizontalOnly;
        mVerticalOnly = verticalOnly;
        mSpinning = spinning;
        if(duration > 0) {
            mDuration = duration;
        } else {
            mDuration = DEFAULT_ANIM_DURATION;
        }
    }

    public boolean isFolded() {
        return mFolded;
    }

    public void setOnEffectPlaying(SOnEffectPlaying effectPlaying) {
        mOnEffectPlaying = effectPlaying;
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        mHorizontalOnly = horizontalOnly;
    }

    public void setVerticalOnly(boolean verticalOnly) {
        mVerticalOnly = verticalOnly;
    }

    /**
     * Children past the end of the saved list, or all children when there is no list, become
     * enabled.
     */
    private void setEnabledByList() {
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if ((mEnabledList != null) && (idx < mEnabledList.size())) {
                child.setEnabled(mEnabledList.get(idx));
            } else {
                child.setEnabled(true);
            }
        }
    }

    public void foldUp() {
        // With zero or one child nothing moves, so it jumps straight to the folded state;
        // showMin() itself does nothing when there are no children.
        if(getChildCount() <= 1) {
            showMin();
            return;
        }

        if(mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        // Draws the anchor on top so folded children pass beneath it; it also becomes the last
        // child index before the lists below are filled, so list indices follow the order after
        // this move.
        mAnchorView.bringToFront();

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if(DEBUG) Log.d(TAG, "foldUp");

        mAnimatorSet = new AnimatorSet();
        mEnabledList = new ArrayList<>();
        Collection<Animator> animatorArray = new ArrayList<>();

        float anX = mAnchorView.getX();
        float anY = mAnchorView.getY();

        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);

            // for enable: store and disable
            mEnabledList.add(child.isEnabled());
            child.setEnabled(false);

            // Offset from the child's current position to the anchor's; getX() already includes
            // translation, so adding this to the current translation lands the child on the
            // anchor. Example: anchor at x 0, child at x 120 with translation 0 gives xx -120, so
            // translationX animates 0 to -120.
            float xx = anX - child.getX();
            float yy = anY - child.getY();

            if(child != mAnchorView) {
                if (!mVerticalOnly) {
                    ObjectAnimator oaX = new ObjectAnimator();
                    oaX.setTarget(child);
                    oaX.setPropertyName("translationX");
                    oaX.setFloatValues(child.getTranslationX(), child.getTranslationX() + xx);
                    animatorArray.add(oaX);
                }
                if (!mHorizontalOnly) {
                    ObjectAnimator oaY = new ObjectAnimator();
                    oaY.setTarget(child);
                    oaY.setPropertyName("translationY");
                    oaY.setFloatValues(child.getTranslationY(), child.getTranslationY() + yy);
                    animatorArray.add(oaY);
                }
                if(mSpinning) {
                    ObjectAnimator oaR = new ObjectAnimator();
                    oaR.setTarget(child);
                    oaR.setPropertyName("rotation");
                    // Rotation always starts from 0, not from the child's current angle.
                    oaR.setFloatValues(0, 2 * 360);
                    animatorArray.add(oaR);
                }
            }
        }
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // AnimatorSet.cancel() also calls onAnimationEnd, so a fold interrupted by a later
                // fold or unfold still marks the box folded and hides the other children here.
                mFolded = true;
                mVisibleList = new ArrayList<>();
                for(int idx = 0; idx < getChildCount(); idx++) {
                    View child = getChildAt(idx);
                    // Visibility is recorded before hiding, so unfolding brings back only children
                    // that were visible.
                    mVisibleList.add(child.getVisibility() == View.VISIBLE);
                    if (child == mAnchorView) {
                        child.setVisibility(View.VISIBLE);
                    } else {
                        child.setVisibility(View.INVISIBLE);
                    }
                }

                // Restores the enabled states saved when the fold began.
                setEnabledByList();

                if (mOnEffectPlaying != null) {
                    mOnEffectPlaying.finished();
                }
            }
        });
        mAnimatorSet.playTogether(animatorArray);
        mAnimatorSet.start();
    }

    public void unfold() {
        if(getChildCount() <= 1) {
            showMax();
            return;
        }

        if(mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        mAnchorView.bringToFront();

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if(DEBUG) Log.d(TAG, "unfold");

        mAnimatorSet = new AnimatorSet();
        mEnabledList = new ArrayList<>();
        Collection<Animator> animatorArray = new ArrayList<>();

        for(int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);

            // for enable: store and disable
            mEnabledList.add(child.isEnabled());
            child.setEnabled(false);

            // set visibility as stored ones
            if ((mVisibleList != null) && (idx < mVisibleList.size())) {
                child.setVisibility(mVisibleList.get(idx) ? View.VISIBLE : View.INVISIBLE);
            } else {
                child.setVisibility(View.VISIBLE);
            }

            if(child != mAnchorView) {
                if (!mVerticalOnly) {
                    ObjectAnimator oaX = new ObjectAnimator();
                    oaX.setTarget(child);
                    oaX.setPropertyName("translationX");
                    // Goes back to zero translation, the laid-out position, whatever offset the
                    // fold left behind.
                    oaX.setFloatValues(child.getTranslationX(), 0);
                    animatorArray.add(oaX);
                }
                if (!mHorizontalOnly) {
                    ObjectAnimator oaY = new ObjectAnimator();
                    oaY.setTarget(child);
                    oaY.setPropertyName("translationY");
                    oaY.setFloatValues(child.getTranslationY(), 0);
                    animatorArray.add(oaY);
                }
                if(mSpinning) {
                    ObjectAnimator oaR = new ObjectAnimator();
                    oaR.setTarget(child);
                    oaR.setPropertyName("rotation");
                    oaR.setFloatValues(2 * 360, 0);
                    animatorArray.add(oaR);
                }
            }
        }
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mFolded = false;
                setEnabledByList();
                if (mOnEffectPlaying != null) {
                    mOnEffectPlaying.finished();
                }
            }
        });
        mAnimatorSet.playTogether(animatorArray);
        mAnimatorSet.start();
    }

    /**
     * Folds at once with no animation, enable handling, rotation or callback; translations are
     * added to the current ones as in foldUp().
     */
    public void showMin() {
        if(getChildCount() == 0) {
            return;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if(DEBUG) Log.d(TAG, "showMin");

        if(mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }

        mVisibleList = new ArrayList<>();

        float anX = mAnchorView.getX();
        float anY = mAnchorView.getY();

        mFolded = true;
        for(int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            float xx = anX - child.getX();
            float yy = anY - child.getY();

            if(child != mAnchorView) {
                if (!mVerticalOnly) {
                    child.setTranslationX(child.getTranslationX() + xx);
                }
                if (!mHorizontalOnly) {
                    child.setTranslationY(child.getTranslationY() + yy);
                }

                mVisibleList.add(child.getVisibility() == View.VISIBLE);
                child.setVisibility(View.INVISIBLE);
            } else {
                mVisibleList.add(child.getVisibility() == View.VISIBLE);
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unfolds at once: reapplies saved visibility and zeroes translation on the allowed axes, plus
     * rotation when spinning, without the callback.
     */
    public void showMax() {
        if(getChildCount() == 0) {
            return;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if(DEBUG) Log.d(TAG, "showMax");

        if(mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }

        mFolded = false;
        for(int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);

            if ((mVisibleList != null) && (idx < mVisibleList.size())) {
                child.setVisibility(mVisibleList.get(idx) ? View.VISIBLE : View.INVISIBLE);
            } else {
                child.setVisibility(View.VISIBLE);
            }

            if(child != mAnchorView) {
                if (!mVerticalOnly) {
                    child.setTranslationX(0);
                }
                if (!mHorizontalOnly) {
                    child.setTranslationY(0);
                }
                if (mSpinning) {
                    child.setRotation(0);
                }
            }
        }
    }

    /**
     * Changes a child's visibility and keeps its mVisibleList entry in step, so a folded child set
     * VISIBLE also comes back on the next unfold; views that are not children are ignored.
     */
    public void setVisibility(View child, int visibility) {
        for (int idx = 0; idx < getChildCount(); idx++) {
            View view = getChildAt(idx);
            if (view == child) {
                if ((mVisibleList != null) && (idx < mVisibleList.size())) {
                    mVisibleList.set(idx, (visibility == View.VISIBLE));
                }
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection hd) {
        helper.hide(hd);
    }

    @Override
    public void show() {
        helper.show();
    }

    /**
     * Created during field initialization, before the constructor bodies run, and used by the
     * three side-panel methods above.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
}
