/*
 * A text view that acts as a button with press feedback: in COLOR mode it swaps the text color
 * while touched, and in SCALE mode it shrinks to 70 percent. While disabled it shows a disable
 * color instead. setFilter and removeFilter share mTextColor and mFiltered, so the original color
 * is saved once before any replacement and restored when the replacement is lifted. Panel hide and
 * show calls are forwarded to a Helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;

public class STextButton extends AppCompatTextView implements SSidePanelInterface {
    private final static String TAG = "STextButton";
    static final boolean DEBUG = false;

    private static final float SCALE_SIZE = 0.7f;

    private int mResponseColor;
    private int mDisableColor;
    /**
     * This is meaningful only while mFiltered is true; removeFilter resets it to -1.
     */
    private int mTextColor = -1;
    // Whether mTextColor holds the saved original color
    private boolean mFiltered;

    private Effect mEffect = Effect.COLOR;

    public enum Effect {
        COLOR,
        SCALE
    }

    Helper helper;

    public STextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        helper = new Helper(this);
        initStyleable(context, attrs, defStyle, 0);
        init();
        // setEnabled is skipped during base construction, so a view created disabled gets its
        // disable color here, after the colors have been read.
        if (!isEnabled())
            setFilter(mDisableColor);
    }

    public STextButton(Context context) {
        this(context, null, 0);
    }

    public STextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // An empty listener makes the view clickable, so the base onTouchEvent consumes
        // ACTION_DOWN and the later ACTION_UP or ACTION_CANCEL reaches this view to undo the
        // effect.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SButtons, defStyle, defStyleRes);
        mResponseColor = typedArray.getColor(R.styleable.SButtons_responseColor, 0xFFCCCCCC);
        // Without this attribute the disable color equals the text color at construction, so
        // disabling shows no visible change.
        mDisableColor = typedArray.getColor(R.styleable.SButtons_disableColor, getCurrentTextColor());
        typedArray.recycle();
    }

    public void setEffect(Effect effect) {
        mEffect = effect;
    }

    public void setResponseColor(int color) {
        mResponseColor = color;
    }

    public int getResponseColor() {
        return mResponseColor;
    }

    public void setDisableColor(int color) {
        mDisableColor = color;
    }

    public int getDisableColor() {
        return mDisableColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A disabled view gets no press effect but still passes the event on to the base class.
        // getAction is not masked, so only these exact actions are handled.
        if (isEnabled()) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mEffect == Effect.COLOR)
                        setFilter(mResponseColor);
                    else {
                        setScaleX(SCALE_SIZE);
                        setScaleY(SCALE_SIZE);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (mEffect == Effect.COLOR)
                        removeFilter();
                    else {
                        setScaleX(1.0f);
                        setScaleY(1.0f);
                    }
                    break;
            }
        }

        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Called by the base constructor before fields are set; the constructor applies the filter.
        if (helper == null)
            return;

        // Enabling restores the original color that was saved before the disable color was
        // applied.
        if (!enabled)
            setFilter(mDisableColor);
        else
            removeFilter();
    }

    private void setFilter(int color) {
        // Only the first of stacked filters saves the color. A press followed by a disable
        // therefore still restores the original later, not the response color.
        if (!mFiltered) {
            mTextColor = getCurrentTextColor();
            mFiltered = true;
        }
        setTextColor(color);
    }

    private void removeFilter() {
        if (mFiltered) {
            setTextColor(mTextColor);
            mFiltered = false;
        }
        mTextColor = -1;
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

    private static void log(String cont) {
    }
}
