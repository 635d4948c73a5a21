/*
 * An image view that carries six integer anchor values: top, bottom, start, end, x and y. They are
 * read from the SVineFruitView styleable attributes and exposed through plain getters and setters.
 * Nothing in the class uses them for drawing or layout.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velsadex.slib.R;

public class SVineFruitView extends AppCompatImageView {
    private static final String TAG = "SVineFruitView";
    private static final boolean DEBUG = false;

    private int mAnchorTop;
    private int mAnchorBottom;
    private int mAnchorStart;
    private int mAnchorEnd;
    private int mAnchorX;
    private int mAnchorY;

    public SVineFruitView(Context context) {
        this(context, null);
    }

    public SVineFruitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVineFruitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SVineFruitView, defStyleAttr, defStyleRes);

        // Each anchor is read with getColor, so it is resolved as a colour or integer value and
        // falls back to 0 when the attribute is absent.
        mAnchorTop = a.getColor(R.styleable.SVineFruitView_anchorTop, 0);
        mAnchorBottom = a.getColor(R.styleable.SVineFruitView_anchorBottom, 0);
        mAnchorStart = a.getColor(R.styleable.SVineFruitView_anchorStart, 0);
        mAnchorEnd = a.getColor(R.styleable.SVineFruitView_anchorEnd, 0);
        mAnchorX = a.getColor(R.styleable.SVineFruitView_anchorX, 0);
        mAnchorY = a.getColor(R.styleable.SVineFruitView_anchorY, 0);

        a.recycle();
    }

    /**
     * The anchor setters only store the value; they neither request a layout nor redraw the view.
     */
    public void setAnchorTop(int a) {mAnchorTop = a;}
    public int getAnchorTop() {return mAnchorTop;}
    public void setAnchorBottom(int a) {mAnchorBottom = a;}
    public int getAnchorBottom() {return mAnchorBottom;}
    public void setAnchorStart(int a) {mAnchorStart = a;}
    public int getAnchorStart() {return mAnchorStart;}
    public void setAnchorEnd(int a) {mAnchorEnd = a;}
    public int getAnchorEnd() {return mAnchorEnd;}
    public void setAnchorX(int x) {mAnchorX = x;}
    public int getAnchorX() {return mAnchorX;}
    public void setAnchorY(int y) {mAnchorY = y;}
    public int getAnchorY() {return mAnchorY;}

    private void init() {

    }
}
