package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker that reports value changes typed as SNumberPicker.
 */
public class SNumberPicker extends NumberPicker {
    public interface OnValueChangeListener {
        void onValueChange(SNumberPicker picker, int oldVal, int newVal);
    }

    public SNumberPicker(Context context) {
        super(context);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangeListener(final OnValueChangeListener l) {
        // The cast to SNumberPicker holds because the platform passes this view back. A null
        // listener is allowed.
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (l != null) l.onValueChange((SNumberPicker) picker, oldVal, newVal);
            }
        });
    }
}
