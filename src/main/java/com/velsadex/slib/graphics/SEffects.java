/*
 * Draws a watermark directly onto a mutable bitmap. The mark is either a text label over a
 * translucent dark strip along the bottom edge, or an image placed near the lower-left corner.
 * Null or immutable bitmaps, and bitmaps too small for the mark, are left unchanged.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velsadex.slib.utils.SScreen;

public class SEffects {
    private static final String TAG = "SEffects";
    private static final boolean DEBUG = false;

    public static void printWaterMark(Bitmap bmp, String water) {
        if (bmp == null || !bmp.isMutable()) return;

        final float waterHeight = 88;
        final float waterLeft = 30;
        final float waterSize = 48;
        final float waterOffset = 2;

        // Text is drawn only when the bitmap is wider than 200 px (the 30 px left margin plus 170)
        // and taller than the 88 px strip.
        if (bmp.getWidth() > waterLeft + 170 && bmp.getHeight() > waterHeight) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            Canvas canvas = new Canvas(bmp);
            paint.setColor(0x33000000);
            canvas.drawRect(0, bmp.getHeight() - waterHeight, bmp.getWidth(), bmp.getHeight(), paint);
            paint.setTextSize(waterSize);
            // The baseline sits half the spare strip height above the bottom edge: for a 500 px
            // tall bitmap, 500 - (88 - 48) / 2 = 480.
            float topY = bmp.getHeight() - (waterHeight - waterSize)/2;
            paint.setColor(Color.GRAY);
            // The gray copy is shifted 2 px right and down and drawn first, so the white text
            // lands on top of it as a shadow.
            canvas.drawText(water, waterLeft+waterOffset, topY+waterOffset, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(water, waterLeft, topY, paint);
            canvas.save();
        }
    }

    public static void printWaterMark(Bitmap bmp, Bitmap waterMark) {
        if (bmp == null || !bmp.isMutable() || waterMark == null) return;

        final float waterMargin = 20;

        float w = SScreen.pxToDp(waterMark.getWidth());
        float h = SScreen.pxToDp(waterMark.getHeight());

        if (bmp.getWidth() > w + waterMargin && bmp.getHeight() > h + waterMargin) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            Canvas canvas = new Canvas(bmp);
            Rect rect1 = new Rect(0, 0, waterMark.getWidth(), waterMark.getHeight());
            float topY = bmp.getHeight() - h - waterMargin;
            // The destination keeps a 20 px margin from the left and bottom edges and takes the
            // converted size w by h. The source rectangle covers the whole mark, so the mark is
            // scaled to fit.
            Rect rect2 = new Rect((int)waterMargin, (int)topY, (int)w + (int)waterMargin, (int)(topY + h));
            canvas.drawBitmap(waterMark, rect1, rect2, paint);
            canvas.save();
        }
    }
}
