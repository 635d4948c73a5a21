/*
 * A plain View whose four constructors all end in an empty init(); with no drawing or touch
 * handling of its own, it shows only what View itself draws, such as a background.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SCircleSlider extends View {
    private static final String TAG = "SCircleSlider";
    private static final boolean DEBUG = false;

    public SCircleSlider(Context context) {
        this(context, null);
    }

    public SCircleSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCircleSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCircleSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }

    /**
     * Writes to logcat only when DEBUG is true.
     */
    private static void log(String cont) {
        if(DEBUG) Log.d(TAG, cont);
    }
}
