/*
 * Draws arrow shapes as paths on a Canvas, stretched from a start point to an end point. Each
 * style is an outline of points held in static tables and turned into polar vectors of (length,
 * angle), indexed by the ARROW_ID_ constants. drawArrow scales the chosen head, and for the pin
 * style its tail as well, so that the tip lands on the end point. It builds the outlines in shared
 * static Paths through setPath, then draws them once per paint. Width grows only with the square
 * root of the scale, so long arrows stay slimmer than a uniform scale would make them.
 */
package com.velsadex.slib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.velsadex.slib.utils.SGeometry;

public class SArrows {
    private static final String TAG = "SArrows";
    private static final boolean DEBUG = false;

    public static final int ARROW_ID_CHIC = 0;
    public static final int ARROW_ID_THICK = 1;
    public static final int ARROW_ID_THIN = 2;
    public static final int ARROW_ID_PIN = 3;
    public static final int ARROW_ID_MAX = 4;

    private static final float PATH_TYPE_ARC_CIRCLE = -1f;

    //"_VTS_xxx" are the outline points of the arrows; the derived vector arrays
    //hold the length in Point.x and the angle in Point.y.
    //Each "_VTS_xxx" is a *closed* path
    private static final PointF[] _VTS_CHIC = {
            new PointF(    0f, 625f),
            new PointF(   98f, 464f),
            new PointF(   33f, 477f),
            //inner arc
            new PointF(   10f,   0f),
            new PointF(   10f, -10f),
            //inner arc end
            new PointF(    0f, -10f),
            new PointF(  -10f, -10f),
            new PointF(  -10f,   0f),
            //---
            new PointF(  -33f, 477f),
            new PointF( -98f, 464f)
    };
    /**
     * This is the polar form of _VTS_CHIC: x is the length and y the angle from SGeometry.radian.
     * Entries 4 and 6 are negated to mark them as quad-curve control points, which round the two
     * corners of the inner arc at the base.
     */
    private static final PointF[] VECTORS_CHIC = {
            new PointF(_VTS_CHIC[0].length(), (float)SGeometry.radian(_VTS_CHIC[0])),
            new PointF(_VTS_CHIC[1].length(), (float)SGeometry.radian(_VTS_CHIC[1])),
            new PointF(_VTS_CHIC[2].length(), (float)SGeometry.radian(_VTS_CHIC[2])),
            new PointF(_VTS_CHIC[3].length(), (float)SGeometry.radian(_VTS_CHIC[3])),
            new PointF(-_VTS_CHIC[4].length(), (float)SGeometry.radian(_VTS_CHIC[4])),
            new PointF(_VTS_CHIC[5].length(), (float)SGeometry.radian(_VTS_CHIC[5])),
            new PointF(-_VTS_CHIC[6].length(), (float)SGeometry.radian(_VTS_CHIC[6])),
            new PointF(_VTS_CHIC[7].length(), (float)SGeometry.radian(_VTS_CHIC[7])),
            new PointF(_VTS_CHIC[8].length(), (float)SGeometry.radian(_VTS_CHIC[8])),
            new PointF(_VTS_CHIC[9].length(), (float)SGeometry.radian(_VTS_CHIC[9]))
    };

    private static final PointF[] _VTS_THICK = {
            new PointF(    0f, 497f),
            new PointF(   52f, 418f),
            new PointF(   14f, 418f),
            //---
            new PointF(   14f,   0f),
            new PointF(  -14f,   0f),
            //---
            new PointF(  -14f, 418f),
            new PointF(  -52f, 418f)
    };
    private static final PointF[] VECTORS_THICK = {
            new PointF(_VTS_THICK[0].length(), (float)SGeometry.radian(_VTS_THICK[0])),
            new PointF(_VTS_THICK[1].length(), (float)SGeometry.radian(_VTS_THICK[1])),
            new PointF(_VTS_THICK[2].length(), (float)SGeometry.radian(_VTS_THICK[2])),
            new PointF(_VTS_THICK[3].length(), (float)SGeometry.radian(_VTS_THICK[3])),
            new PointF(_VTS_THICK[4].length(), (float)SGeometry.radian(_VTS_THICK[4])),
            new PointF(_VTS_THICK[5].length(), (float)SGeometry.radian(_VTS_THICK[5])),
            new PointF(_VTS_THICK[6].length(), (float)SGeometry.radian(_VTS_THICK[6]))
    };

    private static final PointF[] _VTS_THIN = {
            new PointF(    0f, 597f),
            new PointF(   70f, 527f),
            new PointF(   54f, 510f),
            new PointF(   12f, 551f),
            //---
            new PointF(   12f,   0f),
            new PointF(  -12f,   0f),
            //---
            new PointF(  -12f, 551f),
            new PointF(  -54f, 510f),
            new PointF(  -70f, 527f)
    };
    private static final PointF[] VECTORS_THIN = {
            new PointF(_VTS_THIN[0].length(), (float)SGeometry.radian(_VTS_THIN[0])),
            new PointF(_VTS_THIN[1].length(), (float)SGeometry.radian(_VTS_THIN[1])),
            new PointF(_VTS_THIN[2].length(), (float)SGeometry.radian(_VTS_THIN[2])),
            new PointF(_VTS_THIN[3].length(), (float)SGeometry.radian(_VTS_THIN[3])),
            new PointF(_VTS_THIN[4].length(), (float)SGeometry.radian(_VTS_THIN[4])),
            new PointF(_VTS_THIN[5].length(), (float)SGeometry.radian(_VTS_THIN[5])),
            new PointF(_VTS_THIN[6].length(), (float)SGeometry.radian(_VTS_THIN[6])),
            new PointF(_VTS_THIN[7].length(), (float)SGeometry.radian(_VTS_THIN[7])),
            new PointF(_VTS_THIN[8].length(), (float)SGeometry.radian(_VTS_THIN[8]))
    };

    private static final PointF[] _VTS_PIN = {
            new PointF(    0f, 487f),
            new PointF(    0f, 455f)
    };
    /**
     * It has only two vectors, so setPath draws it as a circle instead of an outline, with the
     * radius taken from the gap between the two entries.
     */
    private static final PointF[] HEAD_VECTORS_PIN = {
            new PointF(_VTS_PIN[0].length(), (float)SGeometry.radian(_VTS_PIN[0])),
            new PointF(_VTS_PIN[1].length(), (float)SGeometry.radian(_VTS_PIN[1]))
    };

    /**
     * The table is indexed by arrow id, so its order must follow the ARROW_ID_ constants. Entry 0
     * of each table is the tip, and its length is the unscaled arrow length that drawArrow divides
     * by.
     */
    private static final PointF[][] HEAD_VECTORS = {
            VECTORS_CHIC,
            VECTORS_THICK,
            VECTORS_THIN,
            HEAD_VECTORS_PIN
    };

    private static final PointF[] _T_VTS_PIN ={
            new PointF(   -7f, 455f),
            new PointF(   -7f,   0f),
            //---
            new PointF(    7f,   0f),
            new PointF(    7f, 455f)
    };
    /**
     * This is the shaft of the pin: a 14-unit-wide rectangle running from the base up to 455, the
     * length of the head's second point. setPath builds it through its outline branch.
     */
    private static final PointF[] TAIL_VECTORS_PIN = {
            new PointF(_T_VTS_PIN[0].length(), (float)SGeometry.radian(_T_VTS_PIN[0])),
            new PointF(_T_VTS_PIN[1].length(), (float)SGeometry.radian(_T_VTS_PIN[1])),
            new PointF(_T_VTS_PIN[2].length(), (float)SGeometry.radian(_T_VTS_PIN[2])),
            new PointF(_T_VTS_PIN[3].length(), (float)SGeometry.radian(_T_VTS_PIN[3]))
    };

    /**
     * A null entry means the style has no separate tail, so drawArrow leaves sPathTail empty and
     * skips drawing it.
     */
    private static final PointF[][] TAIL_VECTORS = {
            null, //head only
            null,
            null,
            TAIL_VECTORS_PIN
    };

    /**
     * These Paths are reused by every drawArrow call instead of allocating new ones, and each call
     * resets them before rebuilding.
     */
    private static Path sPathHead = new Path();
    private static Path sPathTail = new Path();
    /**
     * It holds a pending control point in setPath between a negative vector and the next positive
     * one.
     */
    private static PointF sCtrlPoint = new PointF();

    public static void drawArrow(Canvas canvas, int id, PointF ptS, PointF ptE, float w, Paint[] paints) {
        // Nothing is drawn for any null argument, an id outside 0..ARROW_ID_MAX-1, or a
        // non-positive width.
        if (canvas == null
                || id < 0 || id >= ARROW_ID_MAX
                || ptS == null || ptE == null
                || w <= 0 || paints == null)
            return;

        final PointF headVs[] = HEAD_VECTORS[id];
        final PointF tailVs[] = TAIL_VECTORS[id];
        final double dist = SGeometry.distance(ptS, ptE);
        // sh scales the shape so the tip reaches ptE. With the chic tip at length 625, a distance
        // of 1250 gives sh 2. sw grows with the square root, so sh 4 and w 1 give sw 2, half of
        // what a uniform scale would give.
        final double sh = dist / headVs[0].x;
        final double sw = Math.pow(sh, 0.5) * w; //slow widen with length
        final double rad = SGeometry.radian(ptS, ptE);
        setPath(sPathHead, headVs, ptS, rad, headVs[0].x, sh, sw);
        sPathTail.reset();
        if (tailVs != null) {
            // The tail uses the head's tip length as its base, so both pieces share the same
            // scale.
            setPath(sPathTail, tailVs, ptS, rad, headVs[0].x, sh, sw);
        }

        Paint paint;
        // Paints are drawn from last to first, so paints[0] ends up on top, and null entries are
        // skipped.
        for (int i = paints.length - 1; i >= 0; i--) {
            paint = paints[i];
            if (paint == null)
                continue;
            canvas.drawPath(sPathHead, paint);
            if (!sPathTail.isEmpty())
                canvas.drawPath(sPathTail, paint);
        }
    }

    public static void drawArrow(Canvas canvas, int id, PointF ptS, PointF ptE, float w, Paint paint, Paint paint2) {
        // paint is required and is drawn last, on top. paint2 may be null; when it is given, it is
        // drawn beneath paint.
        if (paint == null)
            return;
        drawArrow(canvas, id, ptS, ptE, w, new Paint[]{paint, paint2});
    }

    /**
     * Rebuilds path from polar vectors around ptS, rotated by radOffset, with lengths scaled by sh
     * and widths by sw. Three or more vectors give a closed outline and exactly two give a circle.
     * Fewer vectors leave the path empty after the reset.
     */
    private static void setPath(Path path, PointF[] vs, PointF ptS, double radOffset,
                                double baseLength, double sh, double sw) {
        path.reset();
        double x = 0;
        double y = 0;
        final double tipDistance = baseLength * sh;
        float extraLen = 0;

        if (vs.length > 2) {
            // widen is the width scale relative to the length scale. With sh 4 and sw 2 it is 0.5,
            // so outlines come out half as wide as a uniform scale would make them.
            final double widen = sw / sh;
            float dis;
            double rad;
            PointF newVT, lastVT = null;
            for (PointF vt : vs) {
                // A negative length flags only a control point, and its magnitude is still used
                // for the position.
                dis = ((vt.x < 0) ? (-vt.x) : vt.x) * (float)sh;
                rad = vt.y - Math.PI / 2f;
                // For points ahead of the start, the distance back from the tip is scaled by widen
                // while the tip stays put: h = tipDistance - widen * (tipDistance - along).
                if (rad > -Math.PI / 2f && rad < Math.PI / 2f) {
                    double l = Math.sin(rad) * widen * dis;
                    double h = Math.cos(rad) * widen * dis;
                    h += (tipDistance * (1f - widen));
                    // Worked example: with tipDistance 1250 and widen 0.5, a point 1000 along
                    // gives h = 500 + 625 = 1125, which sits 125 back from the tip instead of 250.
                    // The atan and the division turn the adjusted offsets back into an angle and a
                    // length.
                    rad = Math.atan(l / h);
                    dis = (float)(l / Math.sin(rad)); //recalc the width-modified length
                } else {
                    // Points a quarter turn or more off the axis, such as the base corners, are
                    // only scaled by widen, so the base narrows along with the rest of the width.
                    dis = (float)(dis * widen);
                }
                // Subtracting from radOffset turns the shape-relative angle into a canvas angle
                // around ptS.
                rad = (float)(radOffset - rad);

                newVT =new PointF(ptS.x + (float) (dis * Math.cos(rad)), ptS.y + (float) (dis * Math.sin(rad)));
                if (vt.x < 0) { //negative length marks the control point of a quad curve
                    sCtrlPoint.set(newVT.x, newVT.y);
                    lastVT = sCtrlPoint;
                } else {
                    // The first positive point opens the path and is kept in x and y, so the final
                    // lineTo can close the outline back to it.
                    if (path.isEmpty()) {
                        x = newVT.x;
                        y = newVT.y;
                        path.moveTo((float)x, (float)y);
                    } else {
                        if (lastVT != null) {
                            path.quadTo(lastVT.x, lastVT.y, newVT.x, newVT.y);
                            lastVT = null;
                        } else {
                            path.lineTo(newVT.x, newVT.y);
                        }
                    }
                }
            }
            path.lineTo((float)x, (float)y);
        } else if (vs.length == 2) {
            //Two vectors: a circle placed so that its edge reaches the tip
            PointF v = vs[0];
            // The radius is the gap between the two entries scaled by sw, so the circle widens
            // like the outlines do. With sh 4 the pin's tip at 487 moves out to 1948, and the
            // centre sits rCir short of that.
            float rCir =(float) (SGeometry.distance(vs[1], v) * sw);
            extraLen = (v.x * (float)sh) - rCir;
            x = ptS.x + (float) (extraLen * Math.cos(radOffset));
            y = ptS.y + (float) (extraLen * Math.sin(radOffset));
            path.moveTo((float)x, (float)y);
            path.addCircle((float)x, (float)y, rCir, Path.Direction.CCW);
        }
    }
}
