package com.velsadex.slib.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view whose left and right drawables are set by resource id; 0 leaves that side empty.
 */
public class STextView extends AppCompatTextView {
    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawables(int leftResId, int rightResId) {
        setCompoundDrawablesWithIntrinsicBounds(leftResId, 0, rightResId, 0);
    }
}
