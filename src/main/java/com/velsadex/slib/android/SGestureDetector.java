/*
 * Turns a stream of MotionEvents into click, double-click, hold, pinch and swipe callbacks, driven
 * by one state field (mClickEventStatus) and two runnables posted on Handlers as timeouts.
 * onTouchEvent must receive a gesture's events in order, starting with ACTION_DOWN. It records
 * finger positions, moves the state forward, and then either calls a listener at once or schedules
 * mRunnable (press and hold timing) or mRunnableClick (click confirmation). The Handlers use the
 * no-argument constructor, so they bind to the calling thread's Looper. Helper wraps a detector
 * for one View: it forwards the view's touches, turns relative pinch ratios into a clamped
 * absolute scale, and animates double-tap zoom toggling.
 */
package com.velsadex.slib.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SGeometry;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;

import java.util.ArrayList;
import java.util.Collection;

/*
// Single finger:
//  ACTION_DOWN -> [CLICK] -> ACTION_UP >> [DOUBLE CLICK] -> ACTION_UP
//  ACTION_DOWN -> [DELAY_CHECK] -> [HOLD START] -> [HOLD MOVE]+ -> ACTION_UP >> [HOLD END]
//
// Double finger:
//  ACTION_DOWN -> ACTION_POINTER_DOWN -> ACTION_MOVE+ -> [PINCH START] -> [PINCH]+ >> [PINCH END]
 */

public class SGestureDetector {
    private static final String TAG = "SGestureDetector";
    private static final boolean DEBUG = false;

    /**
     * Delays are in milliseconds. With the defaults and double click enabled, a hold starts about
     * 2400 ms after the press: the first timer runs 400 ms, then the hold timer runs 2000 ms. With
     * double click disabled it is 80 + 2000 = 2080 ms.
     */
    private static final int HOLD_DELAY_MIN = 2000;
    /**
     * After a release with double click enabled, the single click is confirmed 150 ms later unless
     * a second press arrives first.
     */
    private static final int CLICK_DELAY_MAX = 150;
    private static final int DOUBLE_CLICK_DELAY_MAX = 400;
    /**
     * First timer length when double click is disabled, capped by mHoldCheckDelay through
     * Math.min.
     */
    private static final int BASIC_DOWN_DELAY = 80;

    /**
     * A single finger that moves farther than about 4 dp from mDownAtPoint abandons click and hold
     * detection.
     */
    private static final float MOVE_DISTANCE_TOLERANCE = SScreen.dpToPx(4f);
    /**
     * Pinch ratios that differ from the last reported one by 0.005 or less are not reported.
     */
    private static final float PINCH_SCALE_TOLERANCE = 0.005f;
    /**
     * Compared against velocities from computeCurrentVelocity(1000), so the unit is pixels per
     * second, checked on each axis separately.
     */
    private static final float SWIPE_MIN_SPEED = 21f;

    /**
     * DOWN is a first press waiting on the timer; DOWN_DOUBLE is a press that came while a click
     * was awaiting confirmation; CHECK_HOLD waits for the hold delay; HOLD_HAPPENED means the hold
     * is active; CLICK_HAPPENED means released but not yet reported. BIZARRE is set after too much
     * movement or an extra finger, and no click or hold fires from it.
     */
    private enum ClickEventStatus {
        IDLE, DOWN, CHECK_HOLD, HOLD_HAPPENED, CLICK_HAPPENED, DOWN_DOUBLE, BIZARRE
    }

    /**
     * onSwipe receives one value per axis, and NONE marks an axis whose speed stayed under
     * SWIPE_MIN_SPEED.
     */
    public enum SwipeDirection {
        NONE, UP, DOWN, LEFT, RIGHT
    }

    /**
     * Coordinates come from MotionEvent.getX/getY. onPinched's scale is the current finger
     * distance divided by the distance at pinch start, and each pinch first reports exactly 1f.
     */
    public interface OnBasicGestureListener {
        void onClicked(float x, float y);
        void onDoubleClicked(float x, float y);

        // x1, y1 and x2, y2 are the positions of the first and second finger
        void onPinched(float scale, float x1, float y1, float x2, float y2);
        void onSwipe(SwipeDirection x, SwipeDirection y);
    }

    /**
     * The value returned by onHoldMove becomes the return value of onTouchEvent for that move.
     */
    public interface OnExtGestureListener {
        void onHoldStart(float x, float y);
        boolean onHoldMove(float x, float y);
        void onHoldEnd();
        void onPinchStart();
        void onPinchEnd();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }

    public interface OnPinchListener {
        void onPinch(View v, float scale);
    }

    /**
     * Latest positions of pointers 0 and 1, overwritten on every event; additional pointers are
     * ignored.
     */
    private PointF[] mFingerAtPoints = new PointF[] {new PointF(), new PointF()};
    /**
     * Position of the first finger at ACTION_DOWN; click coordinates and the move tolerance are
     * measured from it.
     */
    private PointF mDownAtPoint = new PointF();
    private OnBasicGestureListener mOnBasicGestureListener;
    private OnExtGestureListener mOnExtGestureListener;
    private ClickEventStatus mClickEventStatus = ClickEventStatus.IDLE;
    private boolean mPinchDetected = false;
    private double mPinchInitDistance = 0;
    /**
     * Last scale passed to onPinched, kept so that tiny changes can be filtered.
     */
    private float mPinchPrevScale = 1f;
    /**
     * Becomes true as soon as any event carries two or more pointers, and stays true until
     * ACTION_UP, ACTION_CANCEL or the next ACTION_DOWN.
     */
    private boolean mMultiTouched = false;
    /**
     * Separate Handlers let the press/hold timer and the click confirmation be cancelled
     * independently; each one is created lazily and set to null when released.
     */
    private Handler mHandler;
    private Handler mHandlerClick;
    /**
     * Obtained at each ACTION_DOWN and recycled at ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker mVt;
    private boolean mDoubleClickEnabled = true;
    private int mHoldCheckDelay = HOLD_DELAY_MIN;

    /**
     * Press timer with three stages. It reports a click still awaiting confirmation, or turns a
     * press into CHECK_HOLD and reposts itself for mHoldCheckDelay, or starts the hold once that
     * second delay passes.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // A click released before this timer fired and not yet reported by mRunnableClick is
            // reported here. mRunnableClick then finds IDLE and does nothing.
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                mClickEventStatus = ClickEventStatus.IDLE;
            } else if (mClickEventStatus == ClickEventStatus.DOWN ||
                    mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                mClickEventStatus = ClickEventStatus.CHECK_HOLD;
                startDelayProcess(mHoldCheckDelay);
            } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                if (mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldStart(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                }
                mClickEventStatus = ClickEventStatus.HOLD_HAPPENED;
            }
        }
    };

    /**
     * Confirms a single click once no second press arrived within the delay set on release.
     */
    private Runnable mRunnableClick = new Runnable() {
        @Override
        public void run() {
            log("mRunnableClick " + mClickEventStatus);
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                // Cancels the press timer so it cannot report the same click a second time.
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.IDLE;
            }
        }
    };


    /**
     * Returns true for pointer down/up and for multi-touch moves, returns onHoldMove's result
     * while a hold is active, and returns false otherwise.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        int index = ev.getActionIndex();
        int cnt = ev.getPointerCount();

        // Saved before the update below, so that ACTION_MOVE can detect the first move that
        // carries two pointers when no earlier event had set the flag.
        boolean wasMultiTouched = mMultiTouched;
        if (cnt >= 2) {
            mFingerAtPoints[0].set(ev.getX(0), ev.getY(0));
            mFingerAtPoints[1].set(ev.getX(1), ev.getY(1));
            mMultiTouched = true;
        } else if (cnt == 1) {
            mFingerAtPoints[0].set(ev.getX(), ev.getY());
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh tracker for each gesture.
                mVt = VelocityTracker.obtain();
                mVt.clear();
                mDownAtPoint.set(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                mMultiTouched = false;
                mPinchDetected = false;

                log("ACTION_DOWN " + mClickEventStatus);
                // A second press inside the confirmation window keeps the first press's timer
                // running. Example: down at 0 ms fires the timer at 400. With an up at 100, the
                // confirmation lands at 250. A second down before 250 and an up before 400 gives a
                // double click; if the up comes after 400, the state has become CHECK_HOLD and the
                // release is reported as a single click.
                if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                    mClickEventStatus = ClickEventStatus.DOWN_DOUBLE;
                } else {
                    mClickEventStatus = ClickEventStatus.DOWN;
                    if (mDoubleClickEnabled) {
                        startDelayProcess(DOUBLE_CLICK_DELAY_MAX);
                    } else {
                        startDelayProcess(Math.min(BASIC_DOWN_DELAY, mHoldCheckDelay));
                    }
                }
                // Drops the pending confirmation so that the earlier tap is not also reported as a
                // single click.
                releaseClickDelay();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                log("ACTION_POINTER_DOWN " + index);
                // Index 1 is the second finger and starts a pinch; a third or later finger ends
                // it. In both cases the timers stop and the state becomes BIZARRE, so no click or
                // hold follows.
                if (index == 1) {
                    pinchInit();
                } else if (index > 1) {
                    pinchEndIfNecessary();
                }
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.BIZARRE;
                mMultiTouched = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mVt != null) {
                    mVt.addMovement(ev);
                }
                if (mMultiTouched) {
                    if (!wasMultiTouched) {
                        pinchInit();
                    }
                    if (mPinchDetected) {
                        double pinchDistance = SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1]);
                        // Example: a start distance of 200 px and a current distance of 300 px
                        // give 1.5, reported only if it differs from mPinchPrevScale by more than
                        // 0.005.
                        float pinchScale = (float) (pinchDistance / mPinchInitDistance);
                        if (Math.abs(pinchScale - mPinchPrevScale) > PINCH_SCALE_TOLERANCE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onPinched(pinchScale,
                                        mFingerAtPoints[0].x, mFingerAtPoints[0].y,
                                        mFingerAtPoints[1].x, mFingerAtPoints[1].y);
                            }
                            mPinchPrevScale = pinchScale;
                        }
                    }
                    return true;
                } else if (mClickEventStatus == ClickEventStatus.DOWN ||
                        mClickEventStatus == ClickEventStatus.DOWN_DOUBLE ||
                        mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                    // Moving too far cancels the timers, so neither click nor hold can fire for
                    // this press.
                    if (SGeometry.distance(mDownAtPoint, mFingerAtPoints[0]) > MOVE_DISTANCE_TOLERANCE) {
                        releaseDelayProcess();
                        mClickEventStatus = ClickEventStatus.BIZARRE;
                    }
                } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED) {
                    if (mOnExtGestureListener != null) {
                        return mOnExtGestureListener.onHoldMove(
                                mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                log("ACTION_POINTER_UP " + index);
                // Lifting one of the first two fingers ends the pinch. mMultiTouched stays true,
                // so the remaining finger's moves take the multi-touch branch and report nothing.
                if (index == 0 || index == 1) {
                    pinchEndIfNecessary();
                }
                return true;
            case MotionEvent.ACTION_UP:
                log("ACTION_UP " + index);
                if (mVt != null) {
                    // Swipe is evaluated for every gesture, single or multi-touch, before the
                    // click handling. Example: xv = 500 and yv = -10 give RIGHT and NONE.
                    mVt.computeCurrentVelocity(1000);
                    float xv = mVt.getXVelocity();
                    float yv = mVt.getYVelocity();
                    SwipeDirection dirx = SwipeDirection.NONE;
                    SwipeDirection diry = SwipeDirection.NONE;
                    if (xv >= SWIPE_MIN_SPEED) {
                        dirx = SwipeDirection.RIGHT;
                    } else if (xv <= -SWIPE_MIN_SPEED) {
                        dirx = SwipeDirection.LEFT;
                    }
                    if (yv >= SWIPE_MIN_SPEED) {
                        diry = SwipeDirection. DOWN;
                    } else if (yv <= -SWIPE_MIN_SPEED) {
                        diry = SwipeDirection.UP;
                    }
                    log("xv " + xv + ", yv" + yv + ", dirx " + dirx + ", diry " + diry);
                    if (dirx != SwipeDirection.NONE || diry != SwipeDirection.NONE) {
                        if (mOnBasicGestureListener != null) {
                            mOnBasicGestureListener.onSwipe(dirx, diry);
                        }
                    }
                }

                // A gesture that ever had two fingers never produces a click, double click or hold
                // end.
                if (mMultiTouched) {
                    log("ACTION_UP mMultiTouched");
                    pinchEndIfNecessary();
                    mClickEventStatus = ClickEventStatus.IDLE;
                } else {
                    log("ACTION_UP mClickEventStatus " + mClickEventStatus);
                    log("ACTION_UP mDoubleClickEnabled " + mDoubleClickEnabled);
                    // Released while the first timer is still pending: the click waits for
                    // confirmation, or is posted at once when double click is disabled.
                    if (mClickEventStatus == ClickEventStatus.DOWN) {
                        mClickEventStatus = ClickEventStatus.CLICK_HAPPENED;
                        if (mDoubleClickEnabled) {
                            startClickDelay(CLICK_DELAY_MAX);
                        } else {
                            startClickDelay(0);
                        }
                    } else {
                        // Every other state is settled here and reset to IDLE; BIZARRE simply
                        // resets. From CHECK_HOLD, the release came after the first timer but
                        // before the hold began, so it counts as a click at once.
                        if (mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onDoubleClicked(
                                        mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onClicked(
                                        mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED) {
                            if (mOnExtGestureListener != null) {
                                mOnExtGestureListener.onHoldEnd();
                            }
                        }
                        releaseClickDelay();
                        releaseDelayProcess();
                        mClickEventStatus = ClickEventStatus.IDLE;
                    }
                    log("ACTION_UP mClickEventStatus after: " + mClickEventStatus);
                }
                mMultiTouched = false;
                mPinchDetected = false;
                recycleVt();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A hold that had started gets onHoldEnd, so listeners can close it as they would
                // on release.
                releaseDelayProcess();
                pinchEndIfNecessary();
                if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED
                        && mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldEnd();
                }
                mClickEventStatus = ClickEventStatus.IDLE;
                mMultiTouched = false;
                recycleVt();
                break;
        }
        return false;
    }

    /**
     * Nulls the tracker only if recycle succeeds.
     */
    private void recycleVt() {
        if (mVt != null) {
            try {
                mVt.recycle();
                mVt =  null;
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Records the baseline distance and reports scale 1f, which Helper uses to capture its
     * starting scale.
     */
    private void pinchInit() {
        mPinchDetected = true;
        mPinchInitDistance = SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1]);
        mPinchPrevScale = 1f;
        if (mOnExtGestureListener != null) {
            mOnExtGestureListener.onPinchStart();
        }
        if (mOnBasicGestureListener != null) {
            mOnBasicGestureListener.onPinched(1f,
                    mFingerAtPoints[0].x, mFingerAtPoints[0].y,
                    mFingerAtPoints[1].x, mFingerAtPoints[1].y);
        }
    }

    /**
     * Guarded by mPinchDetected, so onPinchEnd fires at most once per pinch, even though the up,
     * pointer-up and cancel paths all call it.
     */
    private void pinchEndIfNecessary() {
        if (mPinchDetected) {
            mPinchDetected = false;
            if (mOnExtGestureListener != null) {
                mOnExtGestureListener.onPinchEnd();
            }
        }
    }

    /**
     * A delay of zero or less posts the runnable for the next loop iteration rather than running
     * it inline.
     */
    private void startDelayProcess(int delay) {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (delay <= 0) {
            mHandler.post(mRunnable);
        } else {
            mHandler.postDelayed(mRunnable, delay);
        }
    }

    /**
     * Removes the pending runnable and drops the Handler; the next start creates a new one.
     */
    private void releaseDelayProcess() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    private void startClickDelay(int delay) {
        if (mHandlerClick == null) {
            mHandlerClick = new Handler();
        }
        if (delay <= 0) {
            mHandlerClick.post(mRunnableClick);
        } else {
            mHandlerClick.postDelayed(mRunnableClick, delay);
        }
    }

    private void releaseClickDelay() {
        if (mHandlerClick != null) {
            mHandlerClick.removeCallbacks(mRunnableClick);
            mHandlerClick = null;
        }
    }

    /**
     * True if this event has several pointers or if an earlier event in the gesture did.
     */
    public boolean isMultiTouched(MotionEvent ev) {
        return ev.getPointerCount() > 1 || mMultiTouched;
    }

    public void setOnBasicGestureListener(OnBasicGestureListener l) {
        mOnBasicGestureListener = l;
    }

    public void setOnExtGestureListener(OnExtGestureListener l) {
        mOnExtGestureListener = l;
    }

    public void setDoubleClickEnabled(boolean en) {
        mDoubleClickEnabled = en;
    }

    /**
     * Besides the hold delay, this also caps the first timer when double click is disabled; for
     * example, 50 ms gives min(80, 50) = 50.
     */
    public void setHoldCheckDelay(int ms) {
        mHoldCheckDelay = ms;
    }

    /**
     * The body is empty, so every log call does nothing.
     */
    private static void log(String cont) {
    }

    /**
     * Binds a detector to one View and maps its callbacks to click, double-click and pinch
     * listeners that receive the view.
     */
    public static class Helper {
        public static final float DEFAULT_SCALE_MIN = 0.5f;
        public static final float DEFAULT_SCALE_MAX = 3f;

        private View mOwner;
        private SGestureDetector mGestureDetector;
        private View.OnClickListener mOnClickListener;
        private OnDoubleClickListener mOnDoubleClickListener;
        private OnPinchListener mOnPinchListener;
        private float mScaleMin;
        private float mScaleMax;
        private float mStartScale;
        private float mScale;
        private AnimatorSet mAnimatorSet;

        public Helper(View owner) {
            this(owner, 1f, 0, 0);
        }

        /**
         * Values of zero or less fall back to defaults; for example, (v, 0, 0, 0) gives a range of
         * 0.5 to 3 and a scale of 1.
         */
        public Helper(View owner, float initScale, float scaleMin, float scaleMax) {
            mOwner = owner;
            mScaleMin = scaleMin <= 0 ? DEFAULT_SCALE_MIN : scaleMin;
            mScaleMax = scaleMax <= 0 ? DEFAULT_SCALE_MAX : scaleMax;
            mScale = initScale <= 0 ? 1f : initScale;
            mStartScale = mScale;
            init();
        }

        private void init() {
            mGestureDetector = new SGestureDetector();
            mGestureDetector.setOnBasicGestureListener(
                    new SGestureDetector.OnBasicGestureListener() {
                @Override
                public void onClicked(float x, float y) {
                    SGestureDetector.log("onClicked");
                    mOwner.performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(mOwner);
                    }
                }

                @Override
                public void onDoubleClicked(float x, float y) {
                    SGestureDetector.log("onDoubleClicked");
                    if (mOnDoubleClickListener != null) {
                        mOnDoubleClickListener.onDoubleClick(mOwner);
                    }
                }

                @Override
                public void onPinched(float scale, float x1, float y1, float x2, float y2) {
                    SGestureDetector.log("onPinched " + scale
                            + " (" + x1 + "," + y1 + "," + x2 + "," + y2 + ")");
                    // A relative 1f marks the start of a pinch, so the current absolute scale
                    // becomes the base. Example: mScale 2 and a ratio of 1.25 give 2.5, which is
                    // within range and reported. A ratio of 1.6 gives 3.2, which is above the
                    // maximum, so it is dropped and mScale stays unchanged.
                    if (scale == 1f) mStartScale = mScale;
                    scale *= mStartScale;
                    if (mOnPinchListener != null
                            && scale >= mScaleMin && scale <= mScaleMax) {
                        mScale = scale;
                        mOnPinchListener.onPinch(mOwner, mScale);
                    }
                }

                @Override
                public void onSwipe(SwipeDirection x, SwipeDirection y) {
                    SGestureDetector.log("onSwipe");
                }
            });
            if (mOwner != null) {
                // Returning true keeps the view receiving the rest of each gesture; performClick
                // is then triggered through onClicked instead of the view's own handling.
                mOwner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev) {
                        mGestureDetector.onTouchEvent(ev);
                        return true;
                    }
                });
            }
        }

        /**
         * For owners that route events manually rather than through the installed touch listener.
         */
        public boolean onTouchEvent(MotionEvent ev) {
            return mGestureDetector.onTouchEvent(ev);
        }

        public void setOnClickListener(View.OnClickListener l) {
            mOnClickListener = l;
        }

        public void setOnDoubleClickListener(OnDoubleClickListener l) {
            mOnDoubleClickListener = l;
        }

        public void setOnPinchListener(OnPinchListener l) {
            mOnPinchListener = l;
        }

        /**
         * Toggles the view between two scales. Example: scaleX 1 with defaultScale 1 and no
         * translation selects toggleScale 2; any other state selects 1. If the view already sits
         * at the target with no translation, only finished() is called. The return value is the
         * chosen target.
         */
        public float scaleOnDoubleClick(final View v,
                                        float defaultScale, float toggleScale,
                                        final SOnEffectPlaying callback) {
            float targetScale;
            if (v.getScaleX() == defaultScale && v.getTranslationX() == 0f && v.getTranslationY() == 0f) {
                targetScale = toggleScale;
            } else {
                targetScale = defaultScale;
            }
            if (v.getScaleX() == targetScale && v.getTranslationX() == 0f && v.getTranslationY() == 0f) {
                if (callback != null) callback.finished();
            } else {
                startScaleEffect(v, targetScale, callback);
            }
            return targetScale;
        }

        /**
         * Cancelling a running set makes it call onAnimationEnd, which snaps the view to its
         * earlier target and calls finished() on its callback. The new animators then start from
         * those snapped values, and only properties that differ from the target are animated.
         */
        private void startScaleEffect(View v, final float targetScale, final SOnEffectPlaying callback) {
            final View targetView = v;
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();
            Collection<Animator> animatorList = new ArrayList<Animator>();
            ObjectAnimator oa;
            if (v.getScaleX() != targetScale) {
                oa = new ObjectAnimator();
                oa.setTarget(targetView);
                oa.setPropertyName("scaleX");
                oa.setFloatValues(targetView.getScaleX(), targetScale);
                animatorList.add(oa);
            }
            if (v.getScaleY() != targetScale) {
                oa = new ObjectAnimator();
                oa.setTarget(targetView);
                oa.setPropertyName("scaleY");
                oa.setFloatValues(targetView.getScaleY(), targetScale);
                animatorList.add(oa);
            }
            if (v.getTranslationX() != 0f) {
                oa = new ObjectAnimator();
                oa.setTarget(targetView);
                oa.setPropertyName("translationX");
                oa.setFloatValues(targetView.getTranslationX(), 0);
                animatorList.add(oa);
            }
            if (v.getTranslationY() != 0f) {
                oa = new ObjectAnimator();
                oa.setTarget(targetView);
                oa.setPropertyName("translationY");
                oa.setFloatValues(targetView.getTranslationY(), 0);
                animatorList.add(oa);
            }
            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            mAnimatorSet.setDuration(500);
            // The end listener writes exact final values, because interpolated floats may not land
            // exactly on the target; the equality checks in scaleOnDoubleClick depend on exact
            // values.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    targetView.setScaleX(targetScale);
                    targetView.setScaleY(targetScale);
                    targetView.setTranslationX(0f);
                    targetView.setTranslationY(0f);
                    if (callback != null) {
                        callback.finished();
                    }
                }
            });
            mAnimatorSet.playTogether(animatorList);
            mAnimatorSet.start();
            // started() runs after start(), and finished() comes later from the end listener.
            if (callback != null) {
                callback.started();
            }
        }

        /**
         * Applies the scale to both axes as given, with no clamping.
         */
        public void scaleOnPinch(View v, float pinchScale) {
            v.setScaleX(pinchScale);
            v.setScaleY(pinchScale);
        }

        public boolean isMultiTouched(MotionEvent ev) {
            return mGestureDetector.isMultiTouched(ev);
        }

    }
}
