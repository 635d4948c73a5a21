/*
 * Wraps a SeekBar whose integer progress runs from 0 to 100 and presents it as a float value
 * between a minimum and a maximum, snapped to whole steps, with an image on each side.
 * Construction reads the start value and both images from XML attributes, inflates the layout, and
 * pushes the range and value onto the bar before attaching the progress listener. setValue turns a
 * value into progress, and the listener turns progress back into a snapped value and reports it.
 * Hide and show calls are forwarded to a Helper built around this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velsadex.slib.R;

public class SSlider extends RelativeLayout implements SSidePanelInterface {
    private static final String TAG = "SSlider";
    private static final boolean DEBUG = false;

    private static final int SEEK_BAR_MAX = 100;

    private SeekBar mSeekBar;
    /**
     * The XML value attribute replaces this. setValue stores it unsnapped, while the progress
     * listener stores the snapped result.
     */
    private float mValue = 30.0f;
    private int mSrcResIdL;
    private int mSrcResIdR;

    /**
     * The defaults give eleven positions, from 0 to 100 in steps of 10.
     */
    private float mMin = 0.0f;
    private float mMax = 100.0f;
    private float mStepSpan = 10.0f;

    private OnValueChangedListener mOnValueChangedListener;

    Helper helper;

    public interface OnValueChangedListener {
        void onValueChanged(SSlider slider, float value);
    }

    public SSlider(Context context) {
        this(context, null);
    }

    public SSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        helper = new Helper(this);
        initStyleable(context, attrs, defStyle, 0);
        init();
    }

    public SSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        helper = new Helper(this);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SSlider, defStyleAttr, defStyleRes);
        mValue = typedArray.getFloat(R.styleable.SSlider_value, 30.0f);
        mSrcResIdL = typedArray.getResourceId(R.styleable.SSlider_srcLeft, R.drawable.img_dot_small);
        mSrcResIdR = typedArray.getResourceId(R.styleable.SSlider_srcRight, R.drawable.img_dot_big);
        typedArray.recycle();
    }

    private void init() {
        inflate(getContext(), R.layout.slib_lay_slider, this);

        mSeekBar = (SeekBar) findViewById(R.id.slib_sb_level_sel);
        mSeekBar.setMax(SEEK_BAR_MAX);
        // setRange must run before setValue, because setValue rejects values outside the current
        // range and divides by both the step and the span.
        setRange(mMin, mMax, mStepSpan);
        setValue(mValue);
        ((ImageView) findViewById(R.id.slib_iv_small)).setImageResource(mSrcResIdL);
        ((ImageView) findViewById(R.id.slib_iv_big)).setImageResource(mSrcResIdR);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mOnValueChangedListener != null) {
                    // Progress is mapped to the nearest step. With range 0 to 100, step 10 and
                    // progress 37, 0.37 * 100 / 10 = 3.7, and adding 0.5 then truncating gives 4,
                    // so the value is 40. This also fires for setProgress calls, and mValue is
                    // refreshed only while a listener is set.
                    int step = (int) ((float) progress / SEEK_BAR_MAX * (mMax - mMin) / mStepSpan + 0.5f);
                    mValue = mMin + mStepSpan * step;
                    mOnValueChangedListener.onValueChanged(SSlider.this, mValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }

    public void setRange(float min, float max, float step) {
        // An invalid range is dropped silently: min must be below max, and the step must be
        // positive and smaller than the span. The bar position is not recomputed here; it changes
        // on the next setValue.
        if (min < max && step > 0 && step < max - min) {
            mMin = min;
            mMax = max;
            mStepSpan = step;
        }
    }

    public void setValue(float value) {
        // An out-of-range value is ignored and leaves both mValue and the bar unchanged.
        if (value < mMin || value > mMax) {
            return;
        }
        mValue = value;
        // The value is snapped to the nearest step and then scaled to progress. With min 20, max
        // 70, step 5 and value 33, (33 - 20) / 5 = 2.6, plus 0.5 truncates to step 3. Then v = 15
        // / 50 * 100 = 30.
        int step = (int) ((value - mMin) / mStepSpan + 0.5f);
        float v = (step * mStepSpan) / (mMax - mMin) * SEEK_BAR_MAX;
        mSeekBar.setProgress((int) (v + 0.5f));
    }

    public float getValue() {
        return mValue;
    }

    public void setSrcLeft(int resId) {
        mSrcResIdL = resId;
        ((ImageView) findViewById(R.id.slib_iv_small)).setImageResource(mSrcResIdL);
    }

    public int getSrcLeft() {
        return mSrcResIdL;
    }

    public void setSrcRight(int resId) {
        mSrcResIdR = resId;
        ((ImageView) findViewById(R.id.slib_iv_big)).setImageResource(mSrcResIdR);
    }

    public int getSrcRight() {
        return mSrcResIdR;
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection dir) {
        helper.hide(dir);
    }

    @Override
    public void show() {
        helper.show();
    }
}
