/*
 * Produces a tinted copy of a foreground image: the fill color is kept only where the foreground
 * is opaque, and an optional background image is composited behind it. The resource-id and
 * drawable overloads all lead into the canvas method that does the compositing. The
 * bitmap-returning overload allocates an output bitmap and renders into it through the shared
 * canvas. The paint, canvas and rectangles are fields reused by every call on one instance, so
 * each call relies on the previous one resetting the paint's transfer mode.
 */
package com.velsadex.slib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class SPaintHelper {
    private static final String TAG = "SPaintHelper";
    static final boolean DEBUG = false;

    private Context mContext;
    private Paint mPaint;
    private Canvas mCanvas;
    private Rect mRectA;
    private Rect mRectB;
    private PorterDuffXfermode mPorterDuffXfermodeDstIn;
    private PorterDuffXfermode mPorterDuffXfermodeDstOver;

    public SPaintHelper(Context context) {
        mContext = context;
        mPaint = new Paint();
        mCanvas = new Canvas();
        mRectA = new Rect();
        mRectB = new Rect();
        mPorterDuffXfermodeDstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mPorterDuffXfermodeDstOver = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    }

    public Bitmap replaceColor(int fgResId, int fillColor, int bgResId) {
        // A missing context, or a foreground id of zero or below, yields null. A background id of
        // zero or below just means no background.
        if ((mContext == null) || (fgResId <= 0)) {
            return null;
        }

        // The cast throws ClassCastException if the resource is not a bitmap drawable.
        BitmapDrawable fgBmp = (BitmapDrawable) ContextCompat.getDrawable(mContext, fgResId);
        BitmapDrawable bgBmp = bgResId > 0 ? (BitmapDrawable) ContextCompat.getDrawable(mContext, bgResId) : null;
        return replaceColor(fgBmp, fillColor, bgBmp);
    }

    public Bitmap replaceColor(BitmapDrawable fgDrawable, int fillColor, BitmapDrawable bgDrawable) {
        if (fgDrawable == null) {
            return null;
        }

        // The output takes the foreground's pixel size and has an alpha channel, so areas outside
        // the shape stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(
                fgDrawable.getBitmap().getWidth(), fgDrawable.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(bitmap);
        replaceColor(mCanvas, fgDrawable, fillColor, bgDrawable);
        mCanvas.save();
        mCanvas.restore();
        return bitmap;
    }

    public void replaceColor(Canvas canvas, int fgResId, int fillColor, int bgResId) {
        if ((mContext == null) || (fgResId <= 0)) {
            return;
        }

        BitmapDrawable fgBmp = (BitmapDrawable) ContextCompat.getDrawable(mContext, fgResId);
        BitmapDrawable bgBmp = bgResId > 0 ? (BitmapDrawable) ContextCompat.getDrawable(mContext, bgResId) : null;
        replaceColor(canvas, fgBmp, fillColor, bgBmp);
    }

    public void replaceColor(Canvas canvas, BitmapDrawable fgDrawable, int fillColor, BitmapDrawable bgDrawable) {
        if (DEBUG) log("replaceColor >>> canvas = " + canvas + " fgDrawable = " + fgDrawable);
        if ((canvas == null) || (fgDrawable == null)) {
            return;
        }

        Bitmap fgbmp = fgDrawable.getBitmap();
        // An offscreen layer the size of the foreground keeps the DST_IN and DST_OVER steps from
        // mixing with pixels already on the canvas. restoreToCount below composites the layer
        // back.
        int saveCount = canvas.saveLayer(0, 0, fgbmp.getWidth(), fgbmp.getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mPaint.setFilterBitmap(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(fillColor);
        canvas.drawRect(0, 0, fgbmp.getWidth(), fgbmp.getHeight(), mPaint);
        mPaint.setXfermode(mPorterDuffXfermodeDstIn);
        // DST_IN keeps the filled rectangle only where the foreground has alpha, scaled by that
        // alpha, which leaves the shape in the fill color.
        canvas.drawBitmap(Bitmap.createBitmap(fgbmp), 0, 0, mPaint);
        if (bgDrawable != null) {
            Bitmap bgbmp = bgDrawable.getBitmap();
            mPaint.setXfermode(mPorterDuffXfermodeDstOver);
            mRectA.set(0, 0, bgbmp.getWidth(), bgbmp.getHeight());
            mRectB.set(0, 0, fgbmp.getWidth(), fgbmp.getHeight());
            // DST_OVER puts the background behind the tinted shape, stretched to the foreground's
            // size.
            canvas.drawBitmap(bgbmp, mRectA, mRectB, mPaint);
        }
        // The mode is cleared because mPaint is shared; otherwise the next call's fill rectangle
        // would be drawn with the last transfer mode.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);

        if (DEBUG) log("replaceColor <<<");
    }

    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }
}
