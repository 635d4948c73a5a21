/*
 * Holds a group of option views and passes side-A resets and option clicks straight to an
 * OptionsContainerHelper, which holds the selection logic.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SSelector extends RelativeLayout implements SOptionsContainerInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSelector";

    /**
     * Built by the field initializer, so it exists before init() runs in every constructor; it
     * gets this view and a null second argument.
     */
    private OptionsContainerHelper mHelper = new OptionsContainerHelper(this, null);

    public SSelector(Context context) {
        this(context, null, 0);
    }

    public SSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void setCurOptionSideA() {
        mHelper.setCurOptionSideA();
    }

    @Override
    public void onOptionClicked(View opt) {
        mHelper.onOptionClicked(opt);
    }

    private void init() {

    }
}
