/*
 * Draws a strip of 6 to 16 colour columns, vertical or horizontal, with a selection marker and an
 * optional palette button after the last column, and lets the user pick a column by tapping or
 * dragging. Layout values (padding, column length, handle centre) are computed by setupHandle and
 * calcSize only after the view has a non-zero length along its axis; until then mLayoutPending
 * holds back handle rebuilding, size recalculation and touch input. Touches flow through
 * SGestureDetector into setHandlePos, which moves the marker, recolours the handle bitmap and
 * notifies the colour listener. The palette button opens SPaletteWindow, whose result replaces the
 * colour set through setColors. Side-panel show and hide are delegated to a helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.graphics.SPaintHelper;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.palettewindow.SPaletteWindow;

public class SColorBar extends View implements SSidePanelInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SColorBar";

    /**
     * Outline colour used for the selection rectangle when no handle bitmap is available.
     */
    private static final int SIMPLE_SEL_COLOR = 0xd0333333;

    /**
     * Receives the newly selected column colour whenever the selection or the colour under it
     * changes.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Receives the whole colour set chosen in the palette window.
     */
    public interface OnColorSetChangedListener {
        void colorSetChanged(int[] colorSet);
    }

    /**
     * setColors ignores lists shorter than COLUMN_MIN; entries beyond COLUMN_MAX are dropped.
     */
    private static final int COLUMN_MIN = 6;
    private static final int COLUMN_MAX = 16;

    /**
     * Gap between the last column and the palette button when the button is shown.
     */
    private static final int PADDING_BR_WITH_PALETTE = SScreen.dp2Px(5);
    /**
     * Extent of the palette button's touch zone measured from the end of the columns.
     */
    private static final int PALETTE_SIZE_MAX = SScreen.dp2Px(35);

    /**
     * Leading padding used without a handle bitmap when the shadow is thinner than this.
     */
    private static final int PADDING_DEFAULT = SScreen.dp2Px(3);
    private static final int COLUMN_LEN_MIN = SScreen.dp2Px(10);
    private static final int COLUMN_LEN_MAX = SScreen.dp2Px(25);
    /**
     * Half the stroke width of the selection outline, since the stroke is centred on the
     * rectangle's edge.
     */
    private static final float SIMPLE_SEL_SIZE = SScreen.dpToPx(0.75f);

    /**
     * Initial selection into DEF_FG_COLORS, so the fifth entry starts selected.
     */
    private static final int DEF_FG_INIT_INDEX = 4;
    /**
     * Default foreground set, taken from the shared SColors list.
     */
    private static final int[] DEF_FG_COLORS = new int[] {
            SColors.COLOR_LIST[175],
            SColors.COLOR_LIST[169],
            SColors.COLOR_LIST[126],
            SColors.COLOR_LIST[120],
            SColors.COLOR_LIST[114],
            SColors.COLOR_LIST[192],
            SColors.COLOR_LIST[184],
            SColors.COLOR_LIST[6],
            SColors.COLOR_LIST[0],
            SColors.COLOR_LIST[2],
    };

    /**
     * Used instead of the foreground defaults when the initBgColorSet attribute is true.
     */
    private static final int DEF_BG_INIT_INDEX = 1;
    private static final int[] DEF_BG_COLORS = new int[] {
            SColors.COLOR_LIST[9],
            SColors.COLOR_LIST[21],
            SColors.COLOR_LIST[128],
            SColors.COLOR_LIST[35],
            SColors.COLOR_LIST[27],
            SColors.COLOR_LIST[12],
            SColors.COLOR_LIST[2],
            SColors.COLOR_LIST[13],
            SColors.COLOR_LIST[148],
            SColors.COLOR_LIST[0],
    };

    /**
     * Number of valid entries in mColumnColorArr; zero until a colour set is accepted.
     */
    private int mColumnNum = 0;
    /**
     * Selected column; setColors, setColIndex and getColor clamp it into 0..mColumnNum-1.
     */
    private int mColumnIndex;
    /**
     * Fixed capacity of COLUMN_MAX; only the first mColumnNum entries are meaningful.
     */
    private int[] mColumnColorArr = new int[COLUMN_MAX];
    private int mColSize; //Column size (width / height)
    private int mColLength; //Column length (width / height)

    /**
     * Starts true so that setColors and setColIndex, called from initStyleable before init creates
     * the paint helper, skip the handle rebuilding that needs it.
     */
    private boolean mLayoutPending = true;
    private int mShadowSize = 0;

    /**
     * Set only while a hold gesture started on the columns, so moves elsewhere do not drag the
     * handle.
     */
    private boolean mHandleDragging = false;

    private NinePatchDrawable mNpDrawableShadow;
    private int mPaddingLT = 0;
    private int mPaddingBR = 0;
    private RectF mRectF = new RectF();
    private Paint mPaint;
    private Paint mClearPaint;
    private Paint mSelPaint;
    private SPaintHelper mPaintHelper;

    /**
     * Reused to repaint the existing handle bitmap in place when the selection changes.
     */
    private Canvas mCanvas;

    /**
     * Pixel position of the handle centre along the bar's axis, from the view's leading edge.
     */
    private int mHandleCenterPos = 0;
    private int mHandleSize = 0;
    private Bitmap mBmpHandle;
    private Bitmap mBmpPalette;

    private boolean mVertical;
    private int mHandleResId;
    private int mHandleBgResId;
    private int mPaletteResId;
    private boolean mHandleOn;
    private boolean mPaletteButtonOn;

    /**
     * Delivers clicks and hold gestures; its listeners are installed in init.
     */
    private SGestureDetector mGestureDetector;
    private OnColorChangedListener mOnColorChangedListener;
    private OnColorSetChangedListener mOnColorSetChangedListener;

    /**
     * Side-panel calls on this view are forwarded to this helper.
     */
    SSidePanelInterface.Helper helper = new Helper(this);

    /**
     * Reads the attributes first so the colour set and resource ids exist before init builds
     * bitmaps from them.
     */
    public SColorBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Passes 0 as the default style resource.
     */
    public SColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyleable(context, attrs, defStyle, 0);
        init();
    }

    public SColorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SColorBar(Context context){
        this(context,null);
    }

    /**
     * Falls back to built-in drawables, a default column size, and both handle and palette enabled
     * when attributes are absent.
     */
    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SColorBar, defStyleAttr, defStyleRes);

        mHandleResId = a.getResourceId(R.styleable.SColorBar_srcHandle, R.drawable.img_color_bar);
        mHandleBgResId = a.getResourceId(R.styleable.SColorBar_srcHandleBg, R.drawable.img_color_bar_sw);
        mPaletteResId = a.getResourceId(R.styleable.SColorBar_srcPalette, R.drawable.img_add_color);
        mColSize = (int) a.getDimension(R.styleable.SColorBar_colSize, getResources().getDimension(R.dimen.slib_def_col_size));
        mHandleOn = a.getBoolean(R.styleable.SColorBar_handleOn, true);
        mPaletteButtonOn = a.getBoolean(R.styleable.SColorBar_paletteButtonOn, true);
        // Picks which default colour set and initial index are applied at the end of this method.
        Boolean initBgColorSet = a.getBoolean(R.styleable.SColorBar_initBgColorSet, false);
        a.recycle();

        // Orientation comes from a separate styleable and defaults to vertical.
        a = context.obtainStyledAttributes(attrs, R.styleable.Orientation, defStyleAttr, defStyleRes);
        mVertical = a.getBoolean(R.styleable.Orientation_vertical, true);
        a.recycle();

        // Layout is still pending here, so these calls only store the colours and clamp the index
        // without touching bitmaps.
        if (initBgColorSet) {
            this.setColors(DEF_BG_COLORS);
            this.setColIndex(DEF_BG_INIT_INDEX);
        } else {
            this.setColors(DEF_FG_COLORS);
            this.setColIndex(DEF_FG_INIT_INDEX);
        }
    }

    /**
     * Order matters: the paint helper and shadow size must exist before setupHandle, and
     * setupPalette must run first because the trailing padding depends on whether the palette
     * bitmap exists.
     */
    private void init(){
        mCanvas = new Canvas();
        mClearPaint  = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.FILL);

        mSelPaint = new Paint();
        mSelPaint.setAntiAlias(true);
        mSelPaint.setStyle(Paint.Style.STROKE);
        mSelPaint.setColor(SIMPLE_SEL_COLOR);
        mSelPaint.setStrokeJoin(Paint.Join.ROUND);
        mSelPaint.setStrokeWidth(SIMPLE_SEL_SIZE * 2f);

        // Builds the tinted handle bitmaps in setupHandle and setHandlePos.
        mPaintHelper = new SPaintHelper(getContext());

        mNpDrawableShadow = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.img_color_bar_shadow);
        mShadowSize = (int) getResources().getDimension(R.dimen.slib_color_bar_shadow_size);

        setupPalette();
        setupHandle();

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(false);
        // A zero hold delay makes a press become a hold at once, so dragging starts without
        // waiting.
        mGestureDetector.setHoldCheckDelay(0);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                // A tap on the handle itself is ignored; otherwise the palette button wins over
                // the columns.
                if (!onTopOfHandle(x, y)) {
                    if (onTopOfPalette(x, y)) {
                        onPaletteClicked();
                    } else {
                        if (onTopOfColumns(x, y)) {
                            setHandlePos(x, y);
                        }
                    }
                }
            }

            @Override
            public void onPinched(float zoomScale, float fx, float fy, float px, float py) {

            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection x, SGestureDetector.SwipeDirection y) {

            }

            @Override
            public void onDoubleClicked(float x, float y) {

            }
        });
        mGestureDetector.setOnExtGestureListener(new SGestureDetector.OnExtGestureListener() {
            @Override
            public void onHoldStart(float x, float y) {
                // A hold on the palette opens it; any other hold inside the columns starts a drag
                // and jumps the handle to the touch point.
                if (!onTopOfHandle(x, y) && onTopOfPalette(x, y)) {
                    onPaletteClicked();
                } else {
                    if (onTopOfColumns(x, y)) {
                        mHandleDragging = true;
                        setHandlePos(x, y);
                    }
                }
            }

            @Override
            public boolean onHoldMove(float x, float y) {
                // Returning true reports the move as consumed only during a drag.
                if (mHandleDragging) {
                    setHandlePos(x, y);
                    return true;
                }
                return false;
            }

            @Override
            public void onHoldEnd() {
                // Ends the drag so later moves are ignored until the next hold on the columns.
                mHandleDragging = false;
            }

            @Override
            public void onPinchStart() {

            }

            @Override
            public void onPinchEnd() {

            }
        });
        // Covers a view that already has a size; otherwise the layout listener below finishes the
        // setup.
        if ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0)) { // SColorBar already initialized
            mLayoutPending = false;
            setupViews();
            calcSize();
        } else { // wait onLayoutChanged to initialize
            mLayoutPending = true;
        }

        // Runs the deferred setup once; setupHandle is repeated so the handle is tinted with the
        // index chosen while layout was pending.
        addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            if (mLayoutPending) {
                if ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0)) {
                    mLayoutPending = false;
                    setupViews();
                    setupHandle();
                    calcSize();
                    invalidate();
                }
            }
        });
    }

    /**
     * The palette bitmap is loaded only when the button is enabled and a resource id is set; null
     * hides the button and removes its touch zone.
     */
    private void setupPalette() {
        if (mPaletteButtonOn && mPaletteResId != 0) {
            mBmpPalette = BitmapFactory.decodeResource(getResources(), mPaletteResId);
        } else {
            mBmpPalette = null;
        }
    }

    /**
     * Rebuilds the handle bitmap in the selected colour and derives the paddings that calcSize and
     * drawing use.
     */
    private void setupHandle() {
        if (mHandleOn && mHandleResId != 0) {
            int color;
            // Falls back to white when the index is outside the valid columns, such as before any
            // colour set is accepted.
            if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
                color = mColumnColorArr[mColumnIndex];
            } else {
                color = 0xffffffff;
            }
            mBmpHandle = mPaintHelper.replaceColor(mHandleResId, color, mHandleBgResId);
        } else {
            mBmpHandle = null;
        }
        if (mBmpHandle != null) {
            if (mVertical) {
                mHandleSize = mBmpHandle.getHeight();
            } else {
                mHandleSize = mBmpHandle.getWidth();
            }
            // Half the handle length as leading padding lets the handle centre sit on the first
            // column without the bitmap being cut off; for example, a 40 px handle gives 20 px.
            mPaddingLT = mHandleSize / 2;
        } else {
            mHandleSize = 0;
            // Without a handle, the padding is the larger of the shadow size and PADDING_DEFAULT
            // so the shadow stays visible.
            if (mShadowSize > PADDING_DEFAULT) {
                mPaddingLT = mShadowSize;
            } else {
                mPaddingLT = PADDING_DEFAULT;
            }
        }
        // Trailing padding mirrors the leading one unless the palette button follows the columns.
        if (mBmpPalette == null) {
            mPaddingBR = mPaddingLT;
        } else {
            mPaddingBR = PADDING_BR_WITH_PALETTE;
        }
    }

    /**
     * Does nothing while there are no columns, leaving the previous column length and handle
     * centre.
     */
    private void calcSize() {
        if (mColumnNum > 0) {
            int len;
            int available;
            if (mVertical) {
                available = getHeight();
                if (mBmpPalette != null) {
                    available -= mBmpPalette.getHeight();
                }
            } else {
                available = getWidth();
                if (mBmpPalette != null) {
                    available -= mBmpPalette.getWidth();
                }
            }
            // Example, vertical: height 400, palette 35, paddings 20 and 5 give len 340, so ten
            // columns get 34 px each before the COLUMN_LEN_MAX cap; the integer-division remainder
            // stays empty at the end.
            len = available - mPaddingLT - mPaddingBR;
            mColLength = len / mColumnNum;
            if (mColLength > COLUMN_LEN_MAX) {
                mColLength = COLUMN_LEN_MAX;
            }
            if (mBmpHandle != null) {
                // Centres the handle on the selected column; with padding 20, length 25 and index
                // 2 this is 20 + 50 + 12 = 82.
                mHandleCenterPos = mPaddingLT + mColumnIndex * mColLength + mColLength / 2;
            } else {
                mHandleCenterPos = 0;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawColumns(canvas);
        drawPalette(canvas);
        drawHandle(canvas);
    }

    /**
     * Columns run along the axis from mPaddingLT and are centred across it using mColSize.
     */
    private void drawColumns(Canvas canvas) {
        float beginX, beginY, endX, endY;
        if (mVertical) {
            beginX = (getWidth() - mColSize) / 2;
            beginY = mPaddingLT;
            endX = beginX + mColSize;
            endY = beginY + mColumnNum * mColLength;
        } else {
            beginX = mPaddingLT;
            beginY = (getHeight() - mColSize) / 2;
            endX = beginX + mColumnNum * mColLength;
            endY = beginY + mColSize;
        }
        // The shadow is drawn first and extended by mShadowSize on each side so the columns cover
        // its middle, leaving only the border showing.
        if (mNpDrawableShadow != null) {
            mNpDrawableShadow.setBounds(
                    (int)(beginX - mShadowSize + 0.5f),
                    (int)(beginY - mShadowSize + 0.5f),
                    (int)(endX + mShadowSize + 0.5f),
                    (int)(endY + mShadowSize + 0.5f)
            );
            mNpDrawableShadow.draw(canvas);
        }
        for (int i = 0; i < mColumnNum; i++) {
            if (mVertical) {
                mRectF.set(beginX, beginY + mColLength * i, endX, beginY + mColLength * (i + 1));
            } else {
                mRectF.set(beginX + mColLength * i, beginY, beginX + mColLength * (i + 1), endY);
            }
            int color = mColumnColorArr[i];
            mPaint.setColor(color);
            canvas.drawRect(mRectF, mPaint);
        }
    }

    /**
     * The button is placed after the last column plus the trailing padding and centred across the
     * axis.
     */
    private void drawPalette(Canvas canvas) {
        if (mBmpPalette != null) {
            float x, y;
            if (mVertical) {
                x = (getWidth() - mBmpPalette.getWidth()) / 2;
                y = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
            } else {
                x = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
                y = (getHeight() - mBmpPalette.getHeight()) / 2;
            }
            canvas.drawBitmap(mBmpPalette, x, y, null);
        }
    }

    /**
     * Draws the handle bitmap centred on mHandleCenterPos, otherwise an outline around the
     * selected column.
     */
    private void drawHandle(Canvas canvas) {
        if (mBmpHandle != null) {
            float x, y;
            if (mVertical) {
                x = (getWidth() - mBmpHandle.getWidth()) / 2;
                y = mHandleCenterPos - mBmpHandle.getHeight() / 2;
            } else {
                x = mHandleCenterPos - mBmpHandle.getWidth() / 2;
                y = (getHeight() - mBmpHandle.getHeight()) / 2;
            }
            canvas.drawBitmap(mBmpHandle, x, y, null);
        } else {
            // Without a bitmap the outline follows mColumnIndex rather than mHandleCenterPos, so
            // it snaps to whole columns.
            float offset = SIMPLE_SEL_SIZE * 0.8f;
            if (mVertical) {
                float x = (getWidth() - mColSize) / 2;
                float y = mPaddingLT + mColumnIndex * mColLength;
                mRectF.set(x - offset, y - offset, x + mColSize + offset, y + mColLength + offset);
            } else {
                float x = mPaddingLT + mColumnIndex * mColLength;
                float y = (getHeight() - mColSize) / 2;
                mRectF.set(x, y, x + mColLength, y + mColSize);
            }
            canvas.drawRect(mRectF, mSelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) return false;
        if (!isEnabled()) {
            return true;
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Only the coordinate along the axis is tested, so the whole cross-axis width counts as the
     * handle.
     */
    private boolean onTopOfHandle(float x, float y) {
        if (mBmpHandle!= null) {
            float pos = mVertical ? y : x;
            return pos >= mHandleCenterPos - mHandleSize / 2
                    && pos <= mHandleCenterPos + mHandleSize / 2;
        }
        return false;
    }

    /**
     * The handle follows the touch freely within the columns, while the selection snaps to whole
     * columns.
     */
    private void setHandlePos(float x, float y) {
        int newPos = (int) (mVertical ? y + 0.5f : x + 0.5f);
        // Clamps to the column span; with padding 20, length 25 and ten columns, positions end up
        // between 20 and 269.
        if (newPos < mPaddingLT) {
            newPos = mPaddingLT;
        }
        if (newPos >= mPaddingLT + mColLength * mColumnNum) {
            newPos = mPaddingLT + mColLength * mColumnNum - 1;
        }
        mHandleCenterPos = newPos;
        // The index is computed from the raw touch point, not from the clamped position.
        int newColIndex = calcColIndex(x, y);
        if (mColumnIndex != newColIndex) {
            mColumnIndex = newColIndex;
            int color = mColumnColorArr[mColumnIndex];
            // Repaints the existing handle bitmap: it is cleared, then the tinted handle is drawn
            // into it again, so no new bitmap is allocated per change.
            mCanvas.setBitmap(mBmpHandle);
            mCanvas.drawPaint(mClearPaint);
            mPaintHelper.replaceColor(mCanvas, mHandleResId, color, mHandleBgResId);
            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(color);
            }
        }
        invalidate();
    }

    /**
     * The palette zone starts where the columns end and extends PALETTE_SIZE_MAX along the axis.
     */
    private boolean onTopOfPalette(float x, float y) {
        if (mBmpPalette != null) {
            float pos = mVertical ? y : x;
            return pos >= mPaddingLT + mColLength * mColumnNum
                    && pos <= mPaddingLT + mColLength * mColumnNum + PALETTE_SIZE_MAX;
        }
        return false;
    }

    /**
     * Covers the leading padding, the columns and the trailing padding along the axis.
     */
    private boolean onTopOfColumns(float x, float y) {
        float pos = mVertical ? y : x;
        return pos >= 0 && pos < mPaddingLT + mColLength * mColumnNum + mPaddingBR;
    }

    /**
     * The palette window is attached to the parent view and starts from a copy of the current
     * colours.
     */
    private void onPaletteClicked() {
        SPaletteWindow palette = new SPaletteWindow((View) getParent(), getColors());
        palette.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int cmd) {
                int[] colorSet = palette.getColorSet();
                setColors(colorSet);
                if (mOnColorSetChangedListener != null) {
                    mOnColorSetChangedListener.colorSetChanged(colorSet);
                }
            }
        });
        palette.open();
    }

    /**
     * Maps an axis position to a column; with padding 20 and length 25, position 80 gives (80 -
     * 20) / 25 = 2, and positions past the end give the last column.
     */
    private int calcColIndex(float x, float y) {
        float pos = mVertical ? y : x;
        if (pos < mPaddingLT) {
            return 0;
        }
        int index = ((int) (pos - mPaddingLT)) / mColLength;
        if (index >= mColumnNum) {
            index = mColumnNum - 1;
        }
        return index;
    }

    private void setupViews() {
    }

    public void setSrcHandle(int resId, int bgResId) {
        mHandleResId = resId;
        mHandleBgResId = bgResId;
        setupHandle();
        calcSize();
        invalidate();
    }

    public void setSrcPaletteButton(int resId) {
        mPaletteResId = resId;
        setupPalette();
        calcSize();
        invalidate();
    }

    /**
     * Copies up to COLUMN_MAX colours, keeps the index inside the new count, and reports a colour
     * change only when the colour under the index differs.
     */
    public void setColors(int[] colorList) {
        int oldColor;
        if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
            oldColor = mColumnColorArr[mColumnIndex];
        } else {
            oldColor = 0;
        }
        int oldColNum = mColumnNum;
        // A null list or one shorter than COLUMN_MIN is ignored completely, including the redraw.
        if (colorList!=null && colorList.length >= COLUMN_MIN) {
            int i;
            for (i = 0; i < colorList.length && i < COLUMN_MAX; i++) {
                mColumnColorArr[i] = colorList[i];
            }
            mColumnNum = i;
            // Example: ten columns with index 9, then a six-colour list, gives index 5.
            if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            }
            if (mColumnIndex < 0) {
                mColumnIndex = 0;
            }
            int newColor = mColumnColorArr[mColumnIndex];
            // Both the handle rebuild and the notification wait until layout is done.
            if (oldColor != newColor && !mLayoutPending) {
                setupHandle();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.colorChanged(newColor);
                }
            }
            // A new count changes the column length and handle centre, so sizes are recomputed.
            if (oldColNum != mColumnNum && !mLayoutPending) {
                calcSize();
            }
            invalidate();
        }
    }

    /**
     * Ignored while there are no columns; out-of-range values are clamped, and no colour listener
     * is notified.
     */
    public void setColIndex(int index){
        if (mColumnNum > 0) {
            mColumnIndex = index;
            if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            } else if (mColumnIndex < 0) {
                mColumnIndex = 0;
            }
            if (!mLayoutPending) {
                setupHandle();
                calcSize();
                invalidate();
            }
        }
    }

    /**
     * Selects the first column holding exactly this colour and returns it; otherwise returns the
     * current colour and leaves the selection unchanged.
     */
    public int setColor(int color) {
        for (int i = 0; i < mColumnNum; i++) {
            if (mColumnColorArr[i] == color) {
                setColIndex(i);
                return color;
            }
        }
        return mColumnColorArr[mColumnIndex];
    }

    /**
     * Returns a new array holding only the valid entries, so callers cannot change the bar's own
     * storage through it.
     */
    public int[] getColors() {
        int validNum = mColumnNum > mColumnColorArr.length ?
                mColumnColorArr.length : (mColumnNum < 0 ? 0 : mColumnNum);
        int[] colorSet = new int[validNum];
        System.arraycopy(mColumnColorArr, 0, colorSet, 0, validNum);
        return colorSet;
    }

    /**
     * Also clamps the stored index; white is returned when no colours are set.
     */
    public int getColor(){
        if (mColumnNum > 0) {
            if (mColumnIndex < 0) {
                mColumnIndex = 0;
            } else if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            }
            return mColumnColorArr[mColumnIndex];
        } else {
            return 0xffffffff;
        }
    }

    /**
     * Returns the stored index without clamping.
     */
    public int getIndex() {
        return mColumnIndex;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    public void setOnColorSetChangedListener(OnColorSetChangedListener listener) {
        mOnColorSetChangedListener = listener;
    }


    /**
     * The three side-panel methods only forward to the helper.
     */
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
}
