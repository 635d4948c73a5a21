/*
 * Shows a line of text with a small dot placed just past the end of its first line, using views
 * inflated from the library layout. The text view's layout must exist before the dot can be
 * placed, so placement waits until this view first has a nonzero width. mLayoutPending records
 * that wait, and setText repositions the dot only once the wait is over. Visibility is set only by
 * setRedDot, and every placement applies it again.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SRedDotTextView extends RelativeLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRedDotTextView";

    private static final int TAIL_MARGIN_DP = 2;

    /**
     * True until the first sized layout places the dot. After that the layout listener does
     * nothing, and only setText moves the dot.
     */
    private boolean mLayoutPending;
    private boolean mRedDotShown;

    public SRedDotTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SRedDotTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SRedDotTextView(@NonNull Context context) {
        this(context, null, 0);
    }

    public SRedDotTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mRedDotShown = false;
        inflate(getContext(), R.layout.slib_lay_red_dot_text_view, this);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        View rd = findViewById(R.id.slib_rdtv_v_red_dot);
        TextView tv = findViewById(R.id.slib_rdtv_tv_content);

        // x is the first line's width plus a 2 dp gap. For example, a 40 px line with 2 dp as 4 px
        // gives 44. In RTL the value is measured from the right, so a 200 px wide view gives 156.
        float x = tv.getLayout().getLineWidth(0) + SScreen.dp2Px(TAIL_MARGIN_DP);
        if (SScreen.isRTL()) {
            x = getWidth() - x;
        }
        // Lines the dot's top up with the top of the text inside the text view's padding.
        float y = tv.getTotalPaddingTop();
        rd.setX(x);
        rd.setY(y);

        updateRedDot();
    }

    private void updateRedDot() {
        View rd = findViewById(R.id.slib_rdtv_v_red_dot);
        if (mRedDotShown) {
            rd.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the dot but keeps its space in the layout.
            rd.setVisibility(View.INVISIBLE);
        }
    }

    public void setRedDot(boolean en) {
        mRedDotShown = en;
        updateRedDot();
    }

    /**
     * A null text is ignored entirely. A size of 0 or less, or a color resource of 0, leaves the
     * current size or color as it is.
     */
    public void setText(String text, int textSizeInSp, int colorRes) {
        if (text == null) return;

        TextView tv = findViewById(R.id.slib_rdtv_tv_content);
        tv.setText(text);
        if (textSizeInSp > 0) {
            tv.setTextSize(textSizeInSp);
        }
        if (colorRes != 0) {
            tv.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
        // A change in text width moves the dot, but only after the first placement has run.
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void setBold(boolean en) {
        TextView tv = findViewById(R.id.slib_rdtv_tv_content);
        if (en) {
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    private static void log(String cont) {
    }
}
