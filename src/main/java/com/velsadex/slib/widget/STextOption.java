/*
 * A two-state text button in which each side has its own text and colour. The values come from the
 * STextOptions styleable attributes or from the setters. setToSideA() and setToSideB() apply a
 * side's text and colour and record the side in a SOptionInterface.Helper. The constructor starts
 * on side A and installs the class's own click listener, which calls onClick() and then select(),
 * both delegated to the helper. Listeners passed to setOnClickListener are dropped.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

public class STextOption extends STextButton implements SOptionInterface {
    private static final String TAG = "STextOption";
    private static final boolean DEBUG = false;

    private int mSideAColor;
    private int mSideBColor;
    private String mSideAStr;
    private String mSideBStr;

    /**
     * Holds the side state and the selection listener. It is created before init(), because init's
     * setToSideA() writes into it.
     */
    private SOptionInterface.Helper mSOptionInterfaceHelper;

    public STextOption(Context context) {
        this(context, null);
    }

    public STextOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSOptionInterfaceHelper = new SOptionInterface.Helper(this);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STextOptions, defStyleAttr, defStyleRes);

        // Missing colour attributes become 0; missing strings become null.
        mSideAColor = a.getColor(R.styleable.STextOptions_textColorSideA, 0);
        mSideBColor = a.getColor(R.styleable.STextOptions_textColorSideB, 0);
        mSideAStr = a.getString(R.styleable.STextOptions_textSideA);
        mSideBStr = a.getString(R.styleable.STextOptions_textSideB);

        a.recycle();
    }

    private void init() {
        setToSideA();

        // super is needed because this class's setOnClickListener override discards its argument.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper's onClick step runs before its select step on every click.
                STextOption.this.onClick();
                STextOption.this.select();
            }
        });
    }

    /**
     * The side setters only store values; the shown text and colour change on the next
     * setToSideA() or setToSideB().
     */
    public void setTextColorSideA(int color) {
        mSideAColor = color;
    }

    public int getTextColorSideA() {
        return mSideAColor;
    }

    public void setTextColorSideB(int color) {
        mSideBColor = color;
    }

    public int getTextColorSideB() {
        return mSideBColor;
    }

    public void setTextSideA(String str) {
        mSideAStr = str;
    }

    public String getTextSideA() {
        return mSideAStr;
    }

    public void setTextSideB(String str) {
        mSideBStr = str;
    }

    public String getTextSideB() {
        return mSideBStr;
    }

    // Clicks are handled internally; external listeners are ignored.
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
        setText(mSideAStr);
        setTextColor(mSideAColor);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setText(mSideBStr);
        setTextColor(mSideBColor);
    }

    public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
        mSOptionInterfaceHelper.setOnOptionSelected(onOptionSelected);
    }

    @Override
    public void select() {
        mSOptionInterfaceHelper.select();
    }

    @Override
    public void onClick() {
        mSOptionInterfaceHelper.onClick();
    }
}
