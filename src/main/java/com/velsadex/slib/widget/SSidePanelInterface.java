/*
 * Describes panels that slide off screen toward an edge or corner and slide back, with Helper
 * doing the work for one view. hide turns a direction into translation targets that put the view
 * just beyond the screen edge, and show animates both translations back to zero. Each runs a 500
 * ms decelerating animation and reports finished to the listener when it ends. A hide asked for
 * before the view has a size is stored and replayed by a layout listener, and mHidAlready keeps
 * hide and show alternating.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public interface SSidePanelInterface {
    enum HideDirection {
        /**
         * Corner values combine one vertical edge with one horizontal edge; START is computed
         * against the left edge and END against the right.
         */
        TOP, BOTTOM, START, END, TOPSTART, BOTTOMSTART, TOPEND, BOTTOMEND
    }

    void show();
    void hide(HideDirection dir);
    void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying);

    class Helper {
        private static final boolean DEBUG = false;
        private static final String TAG = "SSidePanelInterface";

        private View mView;
        private AnimatorSet mAnimatorSet;
        private float mTargetX;
        private float mTargetY;
        /**
         * True from the start of a hide until show begins; a hide while it is true does not
         * animate.
         */
        private boolean mHidAlready;
        /**
         * Direction waiting for the view's first nonzero size; cleared by show, by the replay, and
         * when a hide starts.
         */
        private HideDirection mToHideDir;
        private SOnEffectPlaying mOnEffectPlaying;

        public Helper(View v) {
            mView = v;
            mHidAlready = false;
            mToHideDir = null;

            if (v != null) {
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Replays the pending hide once the view has a size. If that hide is
                        // refused again, clearing the field afterwards drops it, so a hide asked
                        // for while already hidden is discarded at the next layout.
                        if (mToHideDir != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
                            hide(mToHideDir);
                            mToHideDir = null;
                        }
                    }
                });
            }
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
            mOnEffectPlaying = onEffectPlaying;
        }

        public void hide(HideDirection dir) {
            if (mView == null || mHidAlready || mView.getWidth() <= 0 || mView.getHeight() <= 0) {
                mToHideDir = dir;
                return;
            } else {
                mHidAlready = true;
                mToHideDir = null;
            }

            float toX = 0;
            float toY = 0;
            // Targets are absolute translations from the laid-out position. TOP puts the view's
            // bottom at the parent's top; for example, top 100 and height 50 give -150.
            if (dir == HideDirection.TOP || dir == HideDirection.TOPSTART || dir == HideDirection.TOPEND) {
                toY = -mView.getTop() - mView.getHeight();
            }
            if (dir == HideDirection.BOTTOM || dir == HideDirection.BOTTOMSTART || dir == HideDirection.BOTTOMEND) {
                // BOTTOM puts the view's top at the screen height below the parent's top; for
                // example, a screen height of 1920 and a top of 1500 give 420.
                toY = SScreen.screenHeight - mView.getTop();
            }
            if (dir == HideDirection.START || dir == HideDirection.TOPSTART || dir == HideDirection.BOTTOMSTART) {
                // START and END work the same way horizontally, using getLeft, the width and the
                // screen width; a direction with no horizontal part leaves toX at 0.
                toX = -mView.getLeft() - mView.getWidth();
            }
            if (dir == HideDirection.END || dir == HideDirection.BOTTOMEND || dir == HideDirection.TOPEND) {
                toX = SScreen.screenWidth - mView.getLeft();
            }

            // Stops any running hide or show so that only one set drives the translations.
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();

            Collection<Animator> animators = new ArrayList<>();

            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(mView);
            objectAnimatorX.setPropertyName("translationX");
            mTargetX = toX;
            // Starts from the current translation, so a hide that interrupts a show begins from
            // wherever the view is.
            objectAnimatorX.setFloatValues(mView.getTranslationX(), mTargetX);
            animators.add(objectAnimatorX);

            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(mView);
            objectAnimatorY.setPropertyName("translationY");
            mTargetY = toY;
            objectAnimatorY.setFloatValues(mView.getTranslationY(), mTargetY);
            animators.add(objectAnimatorY);

            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            mAnimatorSet.setDuration(500);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Sets the exact target values when the set ends, then notifies the listener.
                    mView.setTranslationX(mTargetX);
                    mView.setTranslationY(mTargetY);
                    if (mOnEffectPlaying != null) {
                        mOnEffectPlaying.finished();
                    }
                }
            });
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }

        public void show() {
            mToHideDir = null;
            // Does nothing unless a hide has started, though a pending hide is cancelled either
            // way.
            if (mView == null || !mHidAlready) return;
            mHidAlready = false;

            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();

            Collection<Animator> animators = new ArrayList<>();

            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(mView);
            objectAnimatorX.setPropertyName("translationX");
            // Zero translation returns the view to its laid-out position.
            mTargetX = 0.0f;
            objectAnimatorX.setFloatValues(mView.getTranslationX(), mTargetX);
            animators.add(objectAnimatorX);

            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(mView);
            objectAnimatorY.setPropertyName("translationY");
            mTargetY = 0.0f;
            objectAnimatorY.setFloatValues(mView.getTranslationY(), mTargetY);
            animators.add(objectAnimatorY);

            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            mAnimatorSet.setDuration(500);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mView.setTranslationX(mTargetX);
                    mView.setTranslationY(mTargetY);
                    if (mOnEffectPlaying != null) {
                        mOnEffectPlaying.finished();
                    }
                }
            });
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }

        private static void log(String cont) {
        }
    }
}
