/*
 * Shows one of two image resources read from the srcSideA and srcSideB attributes, and hands the
 * question of which side is current, and what a selection does, to a SOptionInterface.Helper built
 * around this view. The constructor loads both ids, shows side A, then installs its own click
 * handler through the superclass. That handler calls onClick and then select on the helper. The
 * public setOnClickListener is overridden to do nothing, so callers cannot replace that handler,
 * while setToSideA and setToSideB keep the helper state and the shown image in step.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

/**
 * A SImageButton like widget with two sides <br/>
 * features an option selection status with which you can determine its side <br/>
 * its selection status can be decided with an untranslated click
 */
public class SImageOption extends SImageButton implements SOptionInterface {

    private static final boolean DEBUG = false;
    private static final String TAG = SImageOption.class.getSimpleName();

    private int mSideAResId, mSideBResId;

    public SImageOption(Context context) {
        this(context, null, 0);
    }

    public SImageOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageOption(final Context context, final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);
        initStyleable(context, attrs, defStyle, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        // Each id defaults to 0 when its attribute is absent; the TypedArray is recycled once both
        // reads are done.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions,
                defStyleAttr, defStyleRes);
        mSideAResId = a.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = a.getResourceId(R.styleable.SImageOptions_srcSideB, 0);
        a.recycle();
    }

    private void init() {
        setToSideA();
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper's onClick step runs before its select step on every tap, so swapping
                // these two calls changes the order in which the helper sees them.
                SImageOption.this.onClick();
                SImageOption.this.select();
            }
        });
    }

    /**
     * Only stores the id; the visible image stays as it is until setToSideA or setToSideB is
     * called.
     */
    public void setSrcSideA(int res) {
        mSideAResId = res;
    }
    public int getSrcSideA() { return mSideAResId; }
    public void setSrcSideB(int res) {
        mSideBResId = res;
    }
    public int getSrcSideB() { return mSideBResId; }

    /**
     * disabled
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
    }

    @Override
    public boolean isOnSideA() {
        return mSOptionInterfaceHelper.isOnSideA();
    }

    @Override
    public void setToSideA() {
        mSOptionInterfaceHelper.setToSideA();
        setImageResource(mSideAResId);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setImageResource(mSideBResId);
    }

    public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
        mSOptionInterfaceHelper.setOnOptionSelected(onOptionSelected);
    }

    /**
     * this method is recommended to implement inside your own onClickListener
     */
    @Override
    public void select() {
        mSOptionInterfaceHelper.select();
    }

    @Override
    public void onClick() {
        mSOptionInterfaceHelper.onClick();
    }

    /**
     * Although declared last, this is initialised right after the superclass constructor returns,
     * which is why setToSideA inside init can already use it.
     */
    private SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);
}
