/*
 * Image view used as a button, with press feedback while touched. The COLOR effect multiplies the
 * drawable, or the background if there is none, by the response color. The SCALE effect shrinks
 * the view to 70% and restores it on release. Disabling tints with the disable color and enabling
 * clears the tint. Side-panel calls are passed to a shared helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;

public class SImageButton extends AppCompatImageView implements SSidePanelInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SImageButton";

    public enum Effect {
        COLOR, SCALE
    }

    private static final float SCALE_SIZE = 0.7f;

    private Effect mEffect = Effect.COLOR;
    /**
     * Colors come from the SButtons styleable and default to LTGRAY for response and WHITE for
     * disable.
     */
    private int mResponseColor;
    private int mDisableColor;

    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SImageButton(Context context) {
        this(context, null);
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SButtons, defStyleAttr, defStyleRes);
        mResponseColor = a.getColor(R.styleable.SButtons_responseColor, Color.LTGRAY);
        mDisableColor = a.getColor(R.styleable.SButtons_disableColor, Color.WHITE);
        a.recycle();
    }

    private void init() {
        // The empty listener makes the view clickable, so super.onTouchEvent keeps the gesture and
        // the UP or CANCEL that undoes the effect arrives here.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        // A long press fires while the finger is still down, so the COLOR tint is cleared before
        // the caller's listener runs; a SCALE shrink is not reset here. A null listener still
        // installs the wrapper, which returns false.
        super.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                removeFilter();
                if (listener != null)
                    return listener.onLongClick(v);
                return false;
            }
        });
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
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled touches apply no effect, so the disable tint stays in place.
        if (!isEnabled())
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mEffect == Effect.COLOR)
                    setFilter(mResponseColor);
                else {
                    setScaleX(SCALE_SIZE);
                    setScaleY(SCALE_SIZE);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            // Both release and cancel undo the effect, so a gesture taken over by a parent does
            // not leave the button tinted or shrunk.
            case MotionEvent.ACTION_CANCEL: {
                if (mEffect == Effect.COLOR)
                    removeFilter();
                else {
                    setScaleX(1);
                    setScaleY(1);
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling clears every color filter, including a press tint.
        if (!enabled)
            setFilter(mDisableColor);
        else
            removeFilter();
    }

    private void setFilter(int color) {
        Drawable d = getDrawable();
        // Falls back to the background when no image drawable is set; with neither, nothing is
        // tinted.
        if (d == null)
            d = getBackground();
        if (d != null)
            d.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void removeFilter() {
        Drawable d = getDrawable();
        if (d == null) d = getBackground();
        if (d != null) d.clearColorFilter();
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying l) {
        helper.setOnPanelEffectPlaying(l);
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }

    private static void log(String cont) {
    }
}
