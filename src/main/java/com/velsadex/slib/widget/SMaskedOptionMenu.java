/*
 * Shows up to four icon options over a backdrop inflated from slib_lay_masked_opt_menu. Opening
 * pops the icons in with a scale animation; closing shrinks them and then hides the view. Icon ids
 * come from XML attributes or the setSrcOpt setters, and an option whose id is 0 is hidden and
 * left out of both animations. Wiring of the child views waits for the first layout with a nonzero
 * width, tracked by mLayoutPending. Option taps are ignored while an animation runs, and results
 * reach the EventHandler as onClick(index) or onClosed().
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.Collection;

public class SMaskedOptionMenu extends LinearLayout {
    private static final String TAG = "SMaskedOptionMenu";
    private static final boolean DEBUG = false;

    /**
     * True until setupViews has run. Both init and the layout listener check it, so setupViews
     * runs at most once.
     */
    private boolean mLayoutPending;
    /**
     * Drawable ids for options 1 to 4; 0 means the option is hidden and never animated.
     */
    private int mOpt1ResId;
    private int mOpt2ResId;
    private int mOpt3ResId;
    private int mOpt4ResId;
    /**
     * Read only inside setupViews; 0 selects the translucent black fill instead of a drawable.
     */
    private int mBgResId;
    /**
     * Set while an enter or exit set is running; the option click listeners drop taps while it is
     * true.
     */
    private boolean mAnimPlaying;
    private EventHandler mEventHandler;
    private AnimatorSet mAnimatorSet;

    public SMaskedOptionMenu(Context context) {
        this(context, null, 0);
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs);
        init();
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs);
        init();
    }

    /**
     * Any attribute left unset yields 0, which hides that option or selects the default
     * background.
     */
    private void initStyleable(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SMaskedOptionMenu);
        mOpt1ResId = ta.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt1, 0);
        mOpt2ResId = ta.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt2, 0);
        mOpt3ResId = ta.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt3, 0);
        mOpt4ResId = ta.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt4, 0);
        mBgResId = ta.getResourceId(R.styleable.SMaskedOptionMenu_srcBg, 0);
        ta.recycle();
    }

    /**
     * The trailing close() starts the exit animation at once, so a freshly built menu ends up GONE
     * after 300 ms. No handler is set yet at that point, so no onClosed call is made.
     */
    private void init() {
        inflate(getContext(), R.layout.slib_lay_masked_opt_menu, this);
        mAnimPlaying = false;
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        close();

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("addOnLayoutChangeListener.onLayoutChange: left,top,right,bottom: " + left + " -- " + top + " -- " + right + " -- " + bottom);
                // After setupViews has run once, later layout changes are ignored, so size changes
                // do not re-apply the background or the listeners.
                if (mLayoutPending) {
                    if (getWidth() > 0) {
                        mLayoutPending = false;
                        setupViews();
                    }
                }
            }
        });
    }

    private void setupViews() {
        if (mBgResId != 0)
            setBackgroundResource(mBgResId);
        else
            setBackgroundColor(0x66000000);

        // The indexes 0 to 3 passed here are what EventHandler.onClick receives for options 1 to
        // 4.
        setOptImageView(R.id.slib_mom_sib_opt1, R.id.slib_mom_v_opt1, mOpt1ResId, 0);
        setOptImageView(R.id.slib_mom_sib_opt2, R.id.slib_mom_v_opt2, mOpt2ResId, 1);
        setOptImageView(R.id.slib_mom_sib_opt3, R.id.slib_mom_v_opt3, mOpt3ResId, 2);
        setOptImageView(R.id.slib_mom_sib_opt4, R.id.slib_mom_v_opt4, mOpt4ResId, 3);

        // A tap on the backdrop root layout closes the menu.
        findViewById(R.id.slib_lay_masked_opt_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Each option image is paired with a companion view (viewId) that shows and hides with it. A
     * nonzero srcId makes both visible, sets the image and installs a click listener bound to
     * callbackIndex; 0 sets both GONE.
     */
    private void setOptImageView(int imageViewId, int viewId, int srcId, final int callbackIndex) {
        ImageView iv = findViewById(imageViewId);
        View v = findViewById(viewId);
        if (srcId != 0) {
            iv.setVisibility(VISIBLE);
            v.setVisibility(VISIBLE);
            iv.setImageResource(srcId);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mAnimPlaying)
                        onOptClick(callbackIndex);
                }
            });
        } else {
            iv.setVisibility(GONE);
            v.setVisibility(GONE);
        }
    }

    private void onOptClick(int index) {
        if (mEventHandler != null)
            mEventHandler.onClick(index);
    }

    /**
     * Takes effect immediately, even before setupViews has run. A later open() or close() animates
     * this option only if resId is nonzero.
     */
    public void setSrcOpt1(int resId) {
        mOpt1ResId = resId;
        setOptImageView(R.id.slib_mom_sib_opt1, R.id.slib_mom_v_opt1, mOpt1ResId, 0);
    }

    public void setSrcOpt2(int resId) {
        mOpt2ResId = resId;
        setOptImageView(R.id.slib_mom_sib_opt2, R.id.slib_mom_v_opt2, mOpt2ResId, 1);
    }

    public void setSrcOpt3(int resId) {
        mOpt3ResId = resId;
        setOptImageView(R.id.slib_mom_sib_opt3, R.id.slib_mom_v_opt3, mOpt3ResId, 2);
    }

    public void setSrcOpt4(int resId) {
        mOpt4ResId = resId;
        setOptImageView(R.id.slib_mom_sib_opt4, R.id.slib_mom_v_opt4, mOpt4ResId, 3);
    }

    /**
     * Only stores the id; the background itself is applied inside setupViews.
     */
    public void setBgResId(int resId) {
        mBgResId = resId;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void release() {
        setVisibility(GONE);
        mAnimPlaying = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * The view is made visible before the enter set starts, so the options grow from 0.1 to full
     * scale on screen.
     */
    public void open() {
        setVisibility(VISIBLE);
        playEnterAnim();
    }

    public void close() {
        playExitAnim();
    }

    /**
     * Listeners are removed before cancelling because AnimatorSet.cancel also reports
     * onAnimationEnd. Without this, an interrupted exit set would still hide the view and report
     * onClosed after open().
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        setupAnim(R.id.slib_mom_sib_opt1, mOpt1ResId, 0.1f, 1.0f, animators);
        setupAnim(R.id.slib_mom_sib_opt2, mOpt2ResId, 0.1f, 1.0f, animators);
        setupAnim(R.id.slib_mom_sib_opt3, mOpt3ResId, 0.1f, 1.0f, animators);
        setupAnim(R.id.slib_mom_sib_opt4, mOpt4ResId, 0.1f, 1.0f, animators);
        // Overshoot tension 2.2 makes the icons grow past scale 1.0 and then settle back within
        // the 300 ms.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2.2f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimPlaying = false;
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    /**
     * Adds one scaleX and one scaleY animator, both from v0 to v1, for a single option view.
     * Options with id 0, or with no matching view, add nothing, so the set animates only the
     * visible options.
     */
    private void setupAnim(int viewId, int srcId, float v0, float v1, Collection<Animator> animators) {
        if (srcId == 0) {
            if (DEBUG) log("setupAnim: null for view " + viewId);
            return;
        }
        View v  = findViewById(viewId);
        if (v == null) {
            if (DEBUG) log("setupAnim: null for find view " + viewId);
            return;
        }

        ObjectAnimator sX = new ObjectAnimator();
        sX.setTarget(v);
        sX.setPropertyName("scaleX");
        sX.setFloatValues(v0, v1);
        animators.add(sX);

        ObjectAnimator sY = new ObjectAnimator();
        sY.setTarget(v);
        sY.setPropertyName("scaleY");
        sY.setFloatValues(v0, v1);
        animators.add(sY);
    }

    /**
     * Here cancel runs without removing listeners. An interrupted enter set's end listener
     * therefore clears mAnimPlaying and mAnimatorSet before they are set again below.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        setupAnim(R.id.slib_mom_sib_opt1, mOpt1ResId, 1.0f, 0.1f, animators);
        setupAnim(R.id.slib_mom_sib_opt2, mOpt2ResId, 1.0f, 0.1f, animators);
        setupAnim(R.id.slib_mom_sib_opt3, mOpt3ResId, 1.0f, 0.1f, animators);
        setupAnim(R.id.slib_mom_sib_opt4, mOpt4ResId, 1.0f, 0.1f, animators);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The view is hidden only after the shrink finishes; the handler is then told the
                // menu is closed.
                setVisibility(GONE);
                mAnimPlaying = false;
                mAnimatorSet = null;
                if (mEventHandler != null)
                    mEventHandler.onClosed();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }

    /**
     * Receives option taps as an index from 0 to 3, plus a call after each exit animation that
     * finishes.
     */
    public interface EventHandler {
        void onClick(int index);
        void onClosed();
    }
}
