/*
 * Shows a blocking wait overlay inside a given ViewGroup and, for the spinning type, keeps
 * rotating its wait image until closed. open builds the overlay once and reuses it. It sets the
 * message text, brings the overlay to the front and posts a Runnable that plays one 1.5 s
 * rotation, whose end listener posts it again. close drops the Handler, cancels the set, removes
 * the overlay and notifies the closed callback. The overlay, Handler and AnimatorSet live between
 * open and close, and open may be called again to change the text.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SWaitingWindow {
    private static final String TAG = "SWaitingWindow";
    private static final boolean DEBUG = false;

    public static final int ANIM_TYPE_NONE = 0;
    public static final int ANIM_TYPE_SPINNING = 1;
    public static final int ANIM_TYPE_MAX = 2;

    private static final int DEFAULT_ANIM_DURATION = 1500;

    /**
     * Runs one round for the current type; it is reposted after each round ends, so the spin
     * repeats until close drops the Handler.
     */
    private Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnimType == ANIM_TYPE_SPINNING) {
                spinning();
            }
        }
    };

    private ViewGroup mOwner;
    private RelativeLayout mLayWindow;
    private SOnWindowClosed mOnWindowClosed;
    private int mAnimType;
    private Handler mHandler;
    private AnimatorSet mAnimatorSet;


    public SWaitingWindow(ViewGroup owner, int animType) {
        mOwner = owner;
        // Out-of-range types fall back to no animation, e.g. 2 or -1 becomes ANIM_TYPE_NONE.
        if (animType < 0 || animType >= ANIM_TYPE_MAX) {
            animType = ANIM_TYPE_NONE;
        }
        mAnimType = animType;
    }

    public void open(final Activity activity, String info) {
        SScreen.closeSoftKeyboard(activity);

        if (mOwner != null) {
            if (mLayWindow == null) {
                mLayWindow = new RelativeLayout(mOwner.getContext());
                mOwner.addView(mLayWindow);
                View.inflate(mOwner.getContext(), R.layout.slib_lay_waiting_window, mLayWindow);
                // The empty listener makes the inner layout clickable, so taps on the overlay are
                // consumed instead of reaching views under it.
                mLayWindow.findViewById(R.id.sib_ww_lay_waiting_window).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            ((TextView)mLayWindow.findViewById(R.id.slib_ww_tv_info)).setText(info);

            mLayWindow.setVisibility(View.VISIBLE);
            mLayWindow.bringToFront();

            // Listeners are removed before cancel because cancel fires onAnimationEnd, whose
            // listener would post another round of the old spin.
            if (mAnimatorSet != null) {
                mAnimatorSet.removeAllListeners();
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            if (mAnimType != ANIM_TYPE_NONE) {
                mAnimatorSet = new AnimatorSet();

                if (mHandler == null) {
                    // Created on the calling thread, so open has to run on a thread with a Looper,
                    // normally the UI thread.
                    mHandler = new Handler();
                }
                mHandler.post(mAnimRunnable);
            }
        }
    }

    public void close() {
        if (mOwner != null) {
            if (mHandler != null) {
                // The Handler is dropped before the set is cancelled, so the end listener fired by
                // cancel sees null and posts nothing.
                mHandler.removeCallbacks(mAnimRunnable);
                mHandler = null;
            }

            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }

            if (mLayWindow != null) {
                mLayWindow.setVisibility(View.GONE);
                mOwner.removeView(mLayWindow);
                mLayWindow = null;
            }

            if (mOnWindowClosed != null) {
                // The closed callback always receives 0 here.
                mOnWindowClosed.onClosed(0);
            }
        }
    }

    public void setOnWindowClosed(SOnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }

    /**
     * Each round rotates the image from 0 to 360 degrees linearly over DEFAULT_ANIM_DURATION ms;
     * it needs the mAnimatorSet and mLayWindow that open creates.
     */
    private void spinning() {
        Collection<Animator> animators = new ArrayList<>();
        ObjectAnimator rotation = new ObjectAnimator();
        rotation.setTarget(mLayWindow.findViewById(R.id.slib_ww_iv_waiting));
        rotation.setPropertyName("rotation");
        rotation.setFloatValues(0f, 360f);
        animators.add(rotation);

        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.setDuration(DEFAULT_ANIM_DURATION);

        // Clearing first keeps one end listener on the reused set, so each round posts exactly one
        // next round.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mHandler != null) {
                    mHandler.post(mAnimRunnable);
                }
            }
        });

        // The set is reused across rounds, so a rotation is added only in the first round; in
        // later rounds the first rotation replays.
        if (mAnimatorSet.getChildAnimations().isEmpty())
            mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }


    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
