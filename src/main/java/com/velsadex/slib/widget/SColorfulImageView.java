/*
 * Shows a bitmap built by SPaintHelper.replaceColor from a foreground resource id, a color and a
 * background resource id. The three values come from XML attributes first, and the bitmap is
 * rebuilt whenever setup or setColor changes them. Side-panel hide, show and effect-listener calls
 * are passed on to a shared SSidePanelInterface.Helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SPaintHelper;

public class SColorfulImageView extends AppCompatImageView implements SSidePanelInterface {
    static final boolean DEBUG = false;
    static final String TAG = "SColorfulImageView";

    /**
     * Resource ids fall back to 0 and the color to Color.LTGRAY when the attribute is absent; all
     * three are passed unchanged to replaceColor.
     */
    private int mSrcResIdFg;
    private int mColor;
    private int mSrcResIdBg;

    private SPaintHelper mSPaintHelper;

    /**
     * The helper is built with this view, and every SSidePanelInterface method below delegates to
     * it.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SColorfulImageView(Context context) {
        this(context, null);
    }

    public SColorfulImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SColorfulImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initStyleable must run before init, because init builds the first bitmap from the fields
        // read here; in the other order it would get 0 for both ids and the color.
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SColorfulImageView,
                defStyleAttr, defStyleRes);
        mSrcResIdFg = a.getResourceId(R.styleable.SColorfulImageView_srcForeground, 0);
        mColor = a.getColor(R.styleable.SColorfulImageView_color, Color.LTGRAY);
        mSrcResIdBg = a.getResourceId(R.styleable.SColorfulImageView_srcBackground, 0);
        a.recycle();
    }

    private void init() {
        mSPaintHelper = new SPaintHelper(getContext());
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    /**
     * Replaces both resource ids but keeps the current color, then rebuilds the bitmap.
     */
    public void setup(int resIdFg, int resIdBg) {
        mSrcResIdFg = resIdFg;
        mSrcResIdBg = resIdBg;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    /**
     * Keeps the current resource ids and rebuilds the bitmap with the new color.
     */
    public void setColor(int color) {
        mColor = color;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    public int getColor() {
        return mColor;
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
}
