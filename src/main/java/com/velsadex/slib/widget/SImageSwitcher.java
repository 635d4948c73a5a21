/*
 * Toggles between two image resources on each tap and keeps its own side flag, unlike
 * SImageOption, which leaves that state to a helper. The internal click handler, registered
 * through the superclass, flips mOnSideA and swaps the image. It then calls the side-changed
 * listener and finally the caller's click listener, which setOnClickListener only stores.
 * setToSideA and setToSideB change side and image without notifying either listener. Drawing is
 * mirrored horizontally when SScreen.isRTL returned true at construction, and hide/show calls are
 * passed on to an SSidePanelInterface.Helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A SImageButton like widget with two sides <br/>
 * unlike {@link SImageOption}, it's not just a switch you selected, <br/>
 * it keeps tracking of the switch status
 */
public class SImageSwitcher extends SImageButton implements SSidePanelInterface {

    private static final boolean DEBUG = false;
    private static final String TAG = SImageSwitcher.class.getSimpleName();

    private static void log(final String cont) {
    }

    private int mSideAResId, mSideBResId;
    private boolean mOnSideA;
    private boolean mIsRtl;
    private OnClickListener mOnClickListener;
    private OnSideChangedListener mOnSideChangedListener;

    public SImageSwitcher(Context context) {
        this(context, null, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        super(context, attrs, defStyle);
        initStyleable(context, attrs, defStyle, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        // Reads the same SImageOptions attributes as SImageOption, defaulting each id to 0 when
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions,
                defStyleAttr, defStyleRes);
        mSideAResId = a.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = a.getResourceId(R.styleable.SImageOptions_srcSideB, 0);
        a.recycle();
    }

    private void init() {
        // Read once here, so a later direction change does not reach this view's drawing.
        mIsRtl = SScreen.isRTL();
        mOnSideA = true;
        setImageResource(mSideAResId);

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: starting on side A, a tap sets mOnSideA to false, shows mSideBResId,
                // and the side listener then receives false.
                if (mOnSideA) {
                    mOnSideA = false;
                    setImageResource(mSideBResId);
                } else {
                    mOnSideA = true;
                    setImageResource(mSideAResId);
                }
                // The side listener runs before the caller's click listener, so by the time that
                // onClick fires, isOnSideA already reflects this tap.
                if (null != mOnSideChangedListener) mOnSideChangedListener.sideChanged(mOnSideA);
                if (null != mOnClickListener) mOnClickListener.onClick(v);
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Scaling x by -1 around the horizontal centre flips the image left to right in place; it
        // has to happen before super.onDraw to affect what is drawn.
        if (mIsRtl) canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
    }

    /**
     * Only stores the id; the image changes on the next tap or the next setToSideA/setToSideB
     * call.
     */
    public void setSrcSideA(int res) {
        mSideAResId = res;
    }

    public int getSrcSideA() { return mSideAResId; }

    public void setSrcSideB(int res) {
        mSideBResId = res;
    }

    public int getSrcSideB() { return mSideBResId; }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept instead of passed to super, so the internal toggling handler stays installed and
        // calls l after it has switched sides.
        mOnClickListener = l;
    }

    public boolean isOnSideA() { return mOnSideA; }

    /**
     * Changes side silently: neither the side listener nor the click listener is called.
     */
    public void setToSideA() {
        mOnSideA = true;
        setImageResource(mSideAResId);
    }

    public void setToSideB() {
        mOnSideA = false;
        setImageResource(mSideBResId);
    }

    /**
     * this interface only limit to two sides
     */
    public interface OnSideChangedListener {
        /**
         * @param isSideA true if the switcher is now on side A
         */
        void sideChanged(boolean isSideA);
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        this.mOnSideChangedListener = listener;
    }

    ///////////////////////////////////////////////////////////////
    // hide/show panel methods
    ///////////////////////////////////////////////////////////////
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    /**
     * All three side-panel calls go straight to helper, which was built around this view.
     */
    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }
}
