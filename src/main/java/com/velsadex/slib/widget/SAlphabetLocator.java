/*
 * Draws a vertical strip of index characters centred in the view and reports which one a finger is
 * over. A 40-slot char array holds the candidate characters: two top extra slots, ten digit slots,
 * the letters A to Z and two bottom extra slots, where a zero marks an empty slot. setupViews
 * turns the non-zero slots into the displayed string and derives one row height from the view
 * height. onDraw and onTouchEvent both use that string and row height, so the drawn rows and the
 * touch hit-test line up. Digits start empty, and setAlphabetChar and setPlusChar fill or clear
 * slots and then rebuild the string.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SAlphabetLocator extends View {
    private static final String TAG = "SAlphabetLocator";
    private static final boolean DEBUG = false;

    private static final float FONT_SIZE_PERCENT = 0.7f; // of column height
    private static final int COLUMN_HEIGHT_MAX = SScreen.dp2Px(18);
    private static final float FONT_SIZE_MIN = SScreen.dpToPx(9);

    private boolean mLayoutPending = true;
    private Paint mPaint;
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    private int mTextColor = DEFAULT_TEXT_COLOR;

    /**
     * Character under the finger, or 0 when there is none. onDraw highlights it, and it stops
     * repeat listener calls for the same row.
     */
    private char mLastChar = 0;

    /**
     * Location codes accepted by setPlusChar; any other value is ignored.
     */
    public static final int COLUMN_TOP_PLUS1 = -1;
    public static final int COLUMN_TOP_PLUS2 = -2;
    public static final int COLUMN_BOTTOM_PLUS1 = -3;
    public static final int COLUMN_BOTTOM_PLUS2 = -4;
    private String mColumnStr = "";
    private static final int COLUMN_MAX = 40;
    /**
     * Slot layout set in init: 0-1 top extras, 2-11 digits, 12-37 letters, 38-39 bottom extras.
     * The index math in setAlphabetChar and setPlusChar depends on this layout.
     */
    private char[] mColumnArr = new char[COLUMN_MAX];
    private int mColumnTotal;
    private int mColumnHeight;

    private OnLocPointedListener mOnLocPointedListener;

    public interface OnLocPointedListener {
        void onLocationPointed(char location);
    }

    public SAlphabetLocator(Context context) {
        this(context, null, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.textColor,
        });

        // Index 0 refers to the single requested attribute, textColor. The array is recycled right
        // after reading.
        mTextColor = ta.getColor(0, DEFAULT_TEXT_COLOR);
        ta.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        int index = 0;
        mColumnArr[index++] =  0; // top first
        mColumnArr[index++] =  0; // top second
        // Digit slots start empty, so digits only appear after setAlphabetChar checks them.
        for (char ch = '0'; ch <= '9'; ch++)
            mColumnArr[index++] =  0;
        for (char ch = 'A'; ch <= 'Z'; ch++)
            mColumnArr[index++] = ch;
        mColumnArr[index++] =  0; // bottom second
        mColumnArr[index++] =  0; // bottom first

        // During construction the height is normally still 0, so setup waits for the first layout
        // with a positive height.
        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else
            mLayoutPending = true;

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Setup runs only once, the first time a positive height is seen; later size
                // changes do not recompute the row height.
                if (mLayoutPending && getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        // The string is rebuilt first because the row height is computed from its length.
        mColumnStr = getColumnStr(mColumnArr);
        mColumnHeight = getColumnHeight(mColumnStr.length());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mColumnStr.isEmpty()) return;
        if (mColumnHeight <= 0) return;

        float fontSize = mColumnHeight * FONT_SIZE_PERCENT;
        if (fontSize < FONT_SIZE_MIN) fontSize = FONT_SIZE_MIN;
        mPaint.setTextSize(fontSize);
        // Baseline of the first row: the block of rows is centred vertically, and the baseline
        // sits half of (row height + font size) below the block top. E.g. height 600, row 20 and
        // 26 rows give a block top of (600-520)/2 = 40; with font 14 the first baseline is 40 + 17
        // = 57.
        float textY = (getHeight() - mColumnHeight * (float)mColumnStr.length()) / 2 +
                (mColumnHeight + fontSize) / 2;
        for (int i = 0; i < mColumnStr.length(); i++) {
            // The pointed character gets alpha 0xCC with RGB bits taken from mTextColor / 2; every
            // other row uses mTextColor.
            if (mColumnStr.charAt(i) == mLastChar)
                mPaint.setColor(0xCC000000 | (mTextColor / 2 & 0xFF0000) | (mTextColor / 2 & 0xFF00) | (mTextColor / 2 & 0xFF));
            else
                mPaint.setColor(mTextColor);
            float textW = mPaint.measureText(mColumnStr, i, i + 1);
            // Each glyph is centred horizontally on its own measured width.
            float textX = (getWidth() - textW) / 2;
            canvas.drawText(mColumnStr, i, i + 1, textX, textY, mPaint);
            textY += mColumnHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before the first setup, or while the view is disabled, are consumed without
        // effect.
        if (mLayoutPending)
            return true;

        if (!isEnabled())
            return true;

        // Returning false here leaves the gesture unconsumed when there are no rows.
        if (mColumnHeight <= 0)
            return false;

        // Lifting or cancelling clears the highlight without notifying the listener.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastChar = 0;
            invalidate();
            return true;
        }

        // Uses the same block top as onDraw, so row i covers top + i*row up to top + (i+1)*row.
        // With top 40 and row 20, y = 85 gives (85-40)/20 = 2.25, which truncates to row 2.
        int index = (int)((event.getY() - (getHeight() - mColumnHeight * (float)mColumnStr.length()) / 2) / mColumnHeight);
        if (index >= 0 && index < mColumnStr.length()) {
            char ch = mColumnStr.charAt(index);
            // The listener fires only when the row changes, so a drag within one row calls it
            // once.
            if (ch != mLastChar) {
                if (mOnLocPointedListener != null)
                    mOnLocPointedListener.onLocationPointed(ch);

                mLastChar = ch;
                invalidate();
            }
        } else {
            // Moving outside the column drops the highlight but sends no callback.
            if (mLastChar != 0) {
                mLastChar = 0;
                invalidate();
            }
        }

        return true;
    }

    private String getColumnStr(char[] arr) {
        String str = "";
        for (char ch : arr) {
            // Keeps slot order and skips zero (empty) slots.
            if (ch != 0) str += String.valueOf(ch);
        }

        return str;
    }

    private int getColumnHeight(int columnTotal) {
        // Returns 0 before layout or when there are no characters, which stops drawing and touch
        // handling.
        if (getHeight() <= 0 || columnTotal <= 0) return 0;

        int height;
        float rowHeight = getHeight() / (float)columnTotal;
        // Rows stretch to fill the height but never exceed COLUMN_HEIGHT_MAX. E.g. height 300 over
        // 26 rows is 11.54, rounded to 12 if that is below the cap. A capped column is shorter
        // than the view, and onDraw centres it.
        if (rowHeight >= COLUMN_HEIGHT_MAX)
            height = COLUMN_HEIGHT_MAX;
        else
            height = (int)(rowHeight + 0.5f);

        return height;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setPlusChar(int location, char ch) {
        // char is unsigned, so only 0 is rejected; 0 would mean an empty slot.
        if (ch <= 0) return;

        switch (location) {
            case COLUMN_TOP_PLUS1:
                mColumnArr[0] = ch;
                break;
            case COLUMN_TOP_PLUS2:
                mColumnArr[1] = ch;
                break;
            case COLUMN_BOTTOM_PLUS1:
                // BOTTOM_PLUS1 writes the second-to-last slot and BOTTOM_PLUS2 the last one.
                mColumnArr[mColumnArr.length - 2] = ch;
                break;
            case COLUMN_BOTTOM_PLUS2:
                mColumnArr[mColumnArr.length - 1] = ch;
                break;
            default:
                return;
        }

        setupViews();
        invalidate();
    }

    public void setAlphabetChar(char[] arr, boolean checked) {
        final int NUM_INDEX_OFFSET = 2; // '0' is mapped to 2
        final int ALPHABET_LOWER_INDEX_OFFSET = 12; // 'a' is mapped to 12, 13, 14
        final int ALPHABET_NONELOWER_INDEX_OFFSET = 12; // 'A' is mapped to 12, 13, 14

        for (char ch : arr) {
            int index = -1;
            // Digits map to slots 2-11, e.g. '7' goes to slot 9.
            if (ch >= '0' && ch <= '9')
                index = ch + NUM_INDEX_OFFSET - '0';
            else if (ch >= 'a' && ch <= 'z') {
                // Lower-case letters share the upper-case slots and are stored upper-cased, e.g.
                // 'c' goes to slot 14 as 'C'.
                index = ch + ALPHABET_LOWER_INDEX_OFFSET - 'a';
                ch = Character.toUpperCase(ch);
            } else if (ch >= 'A' && ch <= 'Z')
                index = ch + ALPHABET_NONELOWER_INDEX_OFFSET - 'A';

            // Any other character is skipped.
            if (index < 0) continue;

            // checked stores the character so it shows, and unchecked empties the slot. A repeated
            // character just rewrites the same slot.
            if (checked)
                mColumnArr[index] = ch;
            else
                mColumnArr[index] = 0;
        }

        setupViews();
        invalidate();
    }

    public void setOnLocPointedListener(OnLocPointedListener listener) {
        mOnLocPointedListener = listener;
    }
}
