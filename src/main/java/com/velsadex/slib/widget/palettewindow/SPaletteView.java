/*
 * Draws a color picker: a background image, a hexagon outline and a honeycomb of colored hexagons
 * rendered once into an off-screen bitmap. Setup waits until the view has a width, from the
 * constructor or a later layout pass, and mLayoutPending blocks drawing and touch until then. A
 * touch reads the honeycomb bitmap's pixel under the finger; a non-transparent pixel becomes the
 * current color and shows as a round tip to the left of the finger. The listener is told only when
 * the picked color differs from the previous one, and lifting the finger hides the tip.
 */
package com.velsadex.slib.widget.palettewindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.utils.SScreen;

public class SPaletteView extends View {
    private static final String TAG = SPaletteView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final boolean FRAME_HEXAGON_VERTICAL = true;
    private static final boolean HONEYCOMB_HORIZONTAL = false;
    private static final int HONEYCOMB_LEVEL = 9;
    private static final float FRAME_HEXAGON_MARGIN = SScreen.dpToPx(10);
    private static final float FRAME_HEXAGON_LINE_WIDTH = SScreen.dpToPx(1);

    private static final float HONEYCOMB_TOP_MARGIN = SScreen.dpToPx(2.5f);
    private static final float HONEYCOMB_MARGIN = SScreen.dpToPx(0.5f);
    private static final float TIP_PAD_SIZE = SScreen.dpToPx(15);
    private static final float TIP_PAD_STROKE = SScreen.dpToPx(4);
    private static final float TIP_PAD_OUTER_STROKE = SScreen.dpToPx(1);

    private static final float TIP_PAD_AWAY_W = SScreen.dpToPx(42);
    /**
     * The tip sits TIP_PAD_AWAY_W to the left of the finger at the same height.
     */
    private static final float TIP_PAD_AWAY_H = 0;

    /**
     * Stays at the first palette color until a touch picks another.
     */
    private int mCurColor = SColors.COLOR_LIST[0];
    private Bitmap mBmpBackground;
    private Bitmap mBmpHoneycomb;

    private Paint mPaint;
    private Paint mPaintTip;
    private Paint mPaintTipStroke;
    private Paint mPaintTipOuterStroke;
    private OnColorChangedListener mOnColorChangedListener;
    private RectF mTipRect;
    private RectF mTipOuterRect;
    private boolean mLayoutPending = true;

    private float mFrameHexagonR = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;

    public SPaletteView(Context context) {
        this(context, null);
    }

    public SPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        float w;

        mLayoutPending = true;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(FRAME_HEXAGON_LINE_WIDTH);

        mPaintTip = new Paint();
        mPaintTip.setAntiAlias(true);
        mPaintTip.setStyle(Paint.Style.FILL);

        mPaintTipStroke = new Paint();
        mPaintTipStroke.setAntiAlias(true);
        mPaintTipStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipStroke.setColor(0xFFDCDCDC);
        mPaintTipStroke.setStrokeWidth(TIP_PAD_STROKE);

        mPaintTipOuterStroke = new Paint();
        mPaintTipOuterStroke.setAntiAlias(true);
        mPaintTipOuterStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipOuterStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipOuterStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipOuterStroke.setColor(0xFF3A3A3A);
        mPaintTipOuterStroke.setStrokeWidth(TIP_PAD_OUTER_STROKE);

        // In a constructor the width is usually still zero, so setup normally runs from the layout
        // listener added below.
        w = getWidth();

        if (w > 0) {
            mLayoutPending = false;
            setupView();
            invalidate();
        }
        else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The flag makes setup run once, on the first layout that gives a non-zero width.
                if(mLayoutPending) {
                    int w = getWidth();
                    if (w > 0) {
                        mLayoutPending = false;

                        setupView();
                        invalidate();
                    }
                }
            }
        });
    }

    private void setupView() {
        float w;
        float h;
        mBmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_palette_bg);

        if (mBmpBackground != null) {
            ViewGroup.LayoutParams params = getLayoutParams();

            // The view's height is forced to the background image's height, and every later
            // vertical measure uses that height.
            params.height = mBmpBackground.getHeight();

            setLayoutParams(params);

            w = getWidth();
            h = mBmpBackground.getHeight();

            mCenterX = w / 2;
            mCenterY = h / 2;

            // The frame hexagon fills the height less a 10dp margin above and below.
            mFrameHexagonR = mCenterY - FRAME_HEXAGON_MARGIN;

            float radius;
            float contentH;

            contentH = (mFrameHexagonR - HONEYCOMB_TOP_MARGIN) * 2;

            // Fits 2*LEVEL-1 cells and 2*LEVEL-2 gaps into the frame's inner height; dividing by
            // sqrt(3) turns the cell's width across flats into its radius. Example with one pixel
            // per dp and a 200px image: R 90, contentH 175, (175 - 16*0.5) / 17 ≈ 9.82, radius ≈
            // 5.67.
            radius = (contentH - (HONEYCOMB_LEVEL * 2 - 2) * HONEYCOMB_MARGIN) /
                    (HONEYCOMB_LEVEL * 2 - 1);

            radius /= (float) Math.sqrt(3.0);

            if (radius > 0) {
                mBmpHoneycomb = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);

                Canvas canvas = new Canvas(mBmpHoneycomb);

                SCanvas.drawHoneycomb(canvas, radius, mCenterX, mCenterY,
                        HONEYCOMB_HORIZONTAL, HONEYCOMB_MARGIN, HONEYCOMB_LEVEL, paint,
                        new SCanvas.ColorByIdCallback() {
                            @Override
                            public int getColor(int id) {
                                // Ids beyond the palette get color 0, a fully transparent pixel,
                                // which update treats as "no color here".
                                if ((id >= 0) && (id < SColors.COLOR_LIST.length)) {
                                    return SColors.COLOR_LIST[id];
                                } else {
                                    return 0;
                                }
                            }
                        });

                canvas.save();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) {
            return;
        }

        float x;

        if (mBmpBackground != null) {
            // The background is centered horizontally; the honeycomb bitmap is as wide as the view
            // was at setup, so it usually starts at x 0.
            x = (getWidth() - mBmpBackground.getWidth()) / 2.f;
            canvas.drawBitmap(mBmpBackground, x, 0, mPaint);
        }

        if (mFrameHexagonR > 0) {
            SCanvas.drawHexagon(canvas, mFrameHexagonR, mCenterX, mCenterY, FRAME_HEXAGON_VERTICAL, mPaint);
        }

        if (mBmpHoneycomb != null) {
            x = (getWidth() - mBmpHoneycomb.getWidth()) / 2.f;
            canvas.drawBitmap(mBmpHoneycomb, x, 0, mPaint);
        }

        // The dark outer ring is drawn first, then the light gray stroked disc and the picked
        // color on top, so the tip shows a two-tone border.
        if (mTipOuterRect != null) {
            canvas.drawOval(mTipOuterRect, mPaintTipOuterStroke);
        }

        if (mTipRect != null) {
            canvas.drawOval(mTipRect, mPaintTipStroke);
            canvas.drawOval(mTipRect, mPaintTip);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true below keeps move and up events coming to this view for the rest
                // of the gesture.
                mTipOuterRect = new RectF();
                update(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                update(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTipRect = null;
                mTipOuterRect = null;
                invalidate();
                break;
        }
        return true;
    }

    private void update(float x, float y) {
        // View coordinates are used as bitmap coordinates directly, since the honeycomb bitmap is
        // drawn at the view's top-left when widths match. A touch outside the bitmap hides the
        // tip.
        if ((mBmpHoneycomb != null) && (x >= 0) && (x < mBmpHoneycomb.getWidth()) &&
                (y >= 0) && (y < mBmpHoneycomb.getHeight())) {
            int color = mBmpHoneycomb.getPixel((int)x, (int)y);

            // Transparent pixels (gaps between cells and the area outside the honeycomb) hide the
            // tip and keep the current color.
            if (color != 0) {
                if (color != mCurColor) {
                    if (mOnColorChangedListener != null) {
                        mOnColorChangedListener.colorChanged(color);
                    }
                }
                mCurColor = color;

                mPaintTip.setColor(color);

                float r = TIP_PAD_SIZE;

                if (mTipRect == null) {
                    mTipRect = new RectF();
                }

                mTipRect.set(x - TIP_PAD_AWAY_W - r,
                        y - TIP_PAD_AWAY_H - r,
                        x - TIP_PAD_AWAY_W + r,
                        y - TIP_PAD_AWAY_H + r);

                // The outer ring's radius is the tip radius plus half the 4dp stroke, 15 + 2 =
                // 17dp, so its 1dp line sits just outside the gray stroke.
                r += TIP_PAD_STROKE / 2;

                if (mTipOuterRect == null) {
                    mTipOuterRect = new RectF();
                }

                mTipOuterRect.set(x - TIP_PAD_AWAY_W - r,
                        y - TIP_PAD_AWAY_H - r,
                        x - TIP_PAD_AWAY_W + r,
                        y - TIP_PAD_AWAY_H + r);
            }
            else {
                mTipRect = null;
                mTipOuterRect = null;
            }
        }
        else {
            mTipRect = null;
            mTipOuterRect = null;
        }
    }

    public int getColor() {
        return mCurColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
}
