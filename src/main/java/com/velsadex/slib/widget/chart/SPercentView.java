/*
 * Draws a circular progress ring with the percentage as bold text inside and an optional smaller
 * label below it. The setters store the percent or label and call invalidate so that onDraw
 * repaints. onDraw derives stroke width, text sizes and text positions from the view's current
 * width and height. The three Paint objects are created once in init and reused on every draw.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

public class SPercentView extends View {
    private static final String TAG = "SPercentView";
    private static final boolean DEBUG = false;

    /**
     * The ring's stroke is one fifteenth of the width, so a 60 px wide view gets a 4 px stroke.
     */
    private static final float STRIKE_WIDTH_RATE = (float) (1.0 / 15.0);

    /**
     * Text sizes also scale with width: a 60 px view gets a 17 px number and a 7 px label.
     */
    private static final float MAIN_TEXT_SIZE_RATE = (float) (17.0 / 60.0);
    private static final float LAB_TEXT_SIZE_RATE = (float) (7.0 / 60.0);

    private final RectF mRect = new RectF();
    private Paint mPaint;
    private Paint mPaintText;
    private Paint mPaintLab;
    private String mLab;
    private int mPercent;

    public SPercentView(Context context) {
        this(context, null);
    }

    public SPercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPercentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        int color = ContextCompat.getColor(getContext(), R.color.colorPercentViewAccent);
        mPaintText.setColor(color);

        mPaintLab = new Paint();
        mPaintLab.setAntiAlias(true);
        mPaintLab.setStyle(Paint.Style.FILL);
        mPaintLab.setTextAlign(Paint.Align.CENTER);
        color = ContextCompat.getColor(getContext(), R.color.colorPercentViewBase);
        mPaintLab.setColor(color);
    }

    private static void log(String msg) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w < 0 || h < 0) return;

        float strike = w * STRIKE_WIDTH_RATE;
        // The oval is inset by half the stroke so the stroke's outer edge meets the view bounds;
        // at 60 px the oval spans 2 to 58.
        mRect.set(strike / 2.0f, strike / 2.0f, w - strike / 2.0f, h - strike / 2.0f);

        int c;
        // At 100 or more the whole ring is drawn in the accent colour; below 100 it starts in the
        // base colour.
        if (mPercent >= 100) {
            c = R.color.colorPercentViewAccent;
        } else {
            c = R.color.colorPercentViewBase;
        }
        c = ContextCompat.getColor(getContext(), c);
        mPaint.setStrokeWidth(strike);
        mPaint.setColor(c);
        canvas.drawOval(mRect, mPaint);

        // The accent arc starts at twelve o'clock (-90 degrees) and runs clockwise; 25 percent
        // sweeps 90 degrees.
        if (mPercent > 0 && mPercent < 100) {
            c = ContextCompat.getColor(getContext(), R.color.colorPercentViewAccent);
            mPaint.setColor(c);
            canvas.drawArc(mRect, -90f, mPercent * 360f / 100f, false, mPaint);
        }

        float x, y;
        // Text is centre-aligned, so x is the text centre and y its baseline; without a label a
        // 60x60 view puts the number at (33, 36).
        if (mLab == null || mLab.isEmpty()) {
            x = (float) (33.0 / 60.0) * w;
            y = (float) (36.0 / 60.0) * h;
        } else {
            x = w / 2.0f;
            // With a label, the label sits low at 76 percent of the height and the number moves up
            // to 58 percent.
            y = 0.76f * h;

            mPaintLab.setTextSize(w * LAB_TEXT_SIZE_RATE);
            canvas.drawText(mLab, x, y, mPaintLab);

            x = 0.55f * w;
            y = 0.58f * h;
        }

        // The value is shown as stored, with no clamping to 0–100.
        String s = mPercent + "%";
        mPaintText.setTextSize(w * MAIN_TEXT_SIZE_RATE);
        canvas.drawText(s, x, y, mPaintText);
    }

    public void setLabel(String label) {
        mLab = label;
        invalidate();
    }

    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }
}
