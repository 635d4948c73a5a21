/*
 * Static drawing helpers for an Android Canvas: a smoothed path through a list of points, single
 * hexagons, honeycomb rings numbered outward from a center, honeycomb and square tilings that fill
 * a rectangle with per-cell colors from a callback, and rendering a View into a bitmap. Two
 * DrawHexagonUnit objects hold the geometry of each hexagon orientation (outline, neighbor
 * offsets, grid snapping, line starts), so both drawHoneycomb methods run one algorithm for either
 * orientation. The methods write into shared static Path, PointF and RectF objects and return them
 * by reference, so a returned object is overwritten by the next call and calls should not run on
 * several threads at once.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.List;

public class SCanvas {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCanvas";

    /**
     * A hexagon with circumradius r spans SQRT3 * r between opposite flat sides, which sets
     * neighbor spacing along that axis.
     */
    private static final float SQRT3 = (float) Math.sqrt(3.0);
    /**
     * Direction in which drawHoneycomb steps from the center to the first cell of each ring: right
     * for the vertical unit, up for the horizontal one.
     */
    private static final int DIR_LEVEL_INIT = 4;

    /**
     * Scratch objects reused on every call: getRelatedCenter returns sPointF, getLineStart returns
     * sLineStartCenter, and the range helpers fill sCenterBounds.
     */
    private static PointF sPointF = new PointF();
    private static PointF sLineStartCenter = new PointF();
    private static PointF sCenter = new PointF();
    private static RectF sCenterBounds = new RectF();

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }

    private static Path sDoodlePath = new Path();

    /**
     * Returns null for a null list or fewer than two points; otherwise rebuilds the shared
     * sDoodlePath, which the next call resets.
     */
    public static Path getDoodlePath(List<PointF> points) {
        if (points != null && points.size() > 1) {
            sDoodlePath.reset();
            final int l = points.size();
            PointF p0 = points.get(0);
            for (int i = 0; i < l; i++) {
                PointF p = points.get(i);
                if (i == 0) {
                    sDoodlePath.moveTo(p.x, p.y);
                } else {
                    // Each later point ends a quadratic segment at the midpoint between it and the
                    // previous point, with the previous point as control, so corners are rounded.
                    // For A, B, C the path runs from A to mid(A,B) via A, then to mid(B,C) via B.
                    sDoodlePath.quadTo(p0.x, p0.y, (p0.x + p.x) / 2, (p0.y + p.y) / 2);
                }
                p0 = p;
            }
            // The midpoint scheme stops half a segment short, so a straight line reaches the last
            // point.
            sDoodlePath.lineTo(p0.x, p0.y);
            return sDoodlePath;
        } else {
            return null;
        }
    }

    private static Path sHexagonUnitPath = new Path();

    // Hexagon centered at (x, y) with circumradius r: vertical has a vertex on top, horizontal a flat top.
    public static void drawHexagon(Canvas canvas, float r, float x, float y, boolean vertical, Paint paint) {
        // A null canvas or paint draws nothing; the outline returns to its first vertex instead of
        // calling close(), and it shares sHexagonUnitPath with the honeycomb units.
        if (canvas == null || paint == null) {
            return;
        }
        sHexagonUnitPath.reset();
        if (vertical) {
            sHexagonUnitPath.moveTo(x, y - r);
            sHexagonUnitPath.lineTo(x + SQRT3 * r / 2, y - r / 2);
            sHexagonUnitPath.lineTo(x + SQRT3 * r / 2, y + r / 2);
            sHexagonUnitPath.lineTo(x, y + r);
            sHexagonUnitPath.lineTo(x - SQRT3 * r / 2, y + r / 2);
            sHexagonUnitPath.lineTo(x - SQRT3 * r / 2, y - r / 2);
            sHexagonUnitPath.lineTo(x, y - r);
        } else {
            sHexagonUnitPath.moveTo(x - r, y);
            sHexagonUnitPath.lineTo(x - r / 2, y + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x + r / 2, y + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x + r, y);
            sHexagonUnitPath.lineTo(x + r / 2, y - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x - r / 2, y - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x - r, y);
        }
        canvas.drawPath(sHexagonUnitPath, paint);
    }

    /**
     * Geometry of one hexagon orientation. Directions 0 to 5 run clockwise on screen, so a ring is
     * walked by taking them in order; the bounded drawHoneycomb calls getCenterBounds once, then
     * getLineStart repeatedly, zigzagging along each line with getNextDirInLine and
     * getRelatedCenter.
     */
    private interface DrawHexagonUnit {
        void draw(Canvas canvas, float r, float x, float y, Paint paint);
        // Center of the hexagon 'level' steps away in direction 'dir' (0-5); null for an unknown dir.
        PointF getRelatedCenter(float x, float y, float r, int dir, int level);
        /**
         * Alternates 0 and 5 (any value other than 0 maps to 0), so steps zigzag: down-left and
         * down-right for the vertical unit, down-right and up-right for the horizontal one.
         */
        int getNextDirInLine(int curDir);
        // Fills the range of hexagon centers covering the bounds and returns the start direction of a line.
        int getCenterBounds(RectF bounds, RectF matrixBounds, float sx, float sy, float r);
        /**
         * Returns the first center of the next line, or of the first line when start is null;
         * returns null once the new start passes the far edge of centerBounds, which ends the
         * outer loop.
         */
        PointF getLineStart(RectF centerBounds, PointF start, int startDir, float r);
    }

    /**
     * Pointy-top hexagons: neighbors in a row are SQRT3 * r apart and rows are 3r/2 apart,
     * alternate rows shifted by half that width.
     */
    private static DrawHexagonUnit sDrawHexagonUnitVertical = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float r, float x, float y, Paint paint) {
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(x, y - r);
            sHexagonUnitPath.lineTo(x + SQRT3 * r / 2, y - r / 2);
            sHexagonUnitPath.lineTo(x + SQRT3 * r / 2, y + r / 2);
            sHexagonUnitPath.lineTo(x, y + r);
            sHexagonUnitPath.lineTo(x - SQRT3 * r / 2, y + r / 2);
            sHexagonUnitPath.lineTo(x - SQRT3 * r / 2, y - r / 2);
            sHexagonUnitPath.lineTo(x, y - r);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float x, float y, float r, int dir, int level) {
            // A level of zero or less returns the point unchanged without checking dir. Directions
            // are 0 down-left, 1 left, 2 up-left, 3 up-right, 4 right, 5 down-right, each scaled
            // by level.
            if (level > 0) {
                switch (dir) {
                    case 0:
                        x -= level * SQRT3 * r / 2;
                        y += 3 * level * r / 2;
                        break;
                    case 1:
                        x -= level * SQRT3 * r;
                        break;
                    case 2:
                        x -= level * SQRT3 * r / 2;
                        y -= 3 * level * r / 2;
                        break;
                    case 3:
                        x += level * SQRT3 * r / 2;
                        y -= 3 * level * r / 2;
                        break;
                    case 4:
                        x += level * SQRT3 * r;
                        break;
                    case 5:
                        x += level * SQRT3 * r / 2;
                        y += 3 * level * r / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(x, y);
            return sPointF;
        }

        @Override
        public int getCenterBounds(RectF centerBounds, RectF matrixBounds, float sx, float sy, float r) {
            // Works in grid coordinates (bounds plus the offset sx, sy), snapping left and top
            // down to multiples of the half-width SQRT3 * r / 2 and the row pitch 3r/2, then
            // converting back. Example: r = 10, sx = 0, left = 25 gives a pitch of about 8.66, idx
            // = 2 and cLeft about 17.32.
            final double left = sx + matrixBounds.left;
            final int idx = (int) Math.floor(left / (SQRT3 * (double) r / 2));
            final float cLeft = idx * (SQRT3  * r / 2) - sx;

            final double top = sy + matrixBounds.top;
            final int idy = (int) Math.floor(top / (3 * r / 2));
            final float cTop = idy * (3 * r / 2) - sy;

            final double right = sx + matrixBounds.right;
            // The +1 before ceil pushes the far limits one pitch further so cells straddling the
            // edge are still drawn. With right = 100 and r = 10, 100 / 8.66 + 1 rounds up to 13,
            // so cRight is about 112.6.
            final int idx2 = (int) Math.ceil(right / ((double) r * SQRT3 / 2) + 1);
            final float cRight = idx2 * (r * SQRT3 / 2) - sx;

            final double bottom = sy + matrixBounds.bottom;
            final int idy2 = (int) Math.ceil(bottom / (3 * r / 2) + 1);
            final float cBottom = idy2 * (3 * r / 2) - sy;

            centerBounds.set(cLeft, cTop, cRight, cBottom);
            // An even column index returns 5, odd returns 0; getLineStart shifts the first line
            // half a cell right when given 0.
            if (idx % 2 == 0) {
                return 5;
            }
            return 0;
        }

        @Override
        public PointF getLineStart(RectF centerBounds, PointF start, int startDir, float r) {
            float x;
            float y;
            // The first line starts at the top-left of the range; each later line is one full
            // hexagon width to the right on the same top row, and only the right edge ends the
            // sequence.
            if (start == null) {
                x = centerBounds.left;
                y = centerBounds.top;
                if (startDir == 0) {
                    x += r * SQRT3 / 2;
                }
            } else {
                x = start.x + r * SQRT3;
                y = start.y;
            }
            if (x > centerBounds.right) {
                return null;
            }
            sLineStartCenter.set(x, y);
            return sLineStartCenter;
        }

        @Override
        public int getNextDirInLine(int curDir) {
            if (curDir == 0) {
                return 5;
            }
            return 0;
        }
    };

    /**
     * Flat-top hexagons: neighbors in a column are SQRT3 * r apart and columns are 3r/2 apart,
     * alternate columns shifted by half a cell height.
     */
    private static DrawHexagonUnit sDrawHexagonUnitHorizontal = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float r, float x, float y, Paint paint) {
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(x - r, y);
            sHexagonUnitPath.lineTo(x - r / 2, y + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x + r / 2, y + SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x + r, y);
            sHexagonUnitPath.lineTo(x + r / 2, y - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x - r / 2, y - SQRT3 * r / 2);
            sHexagonUnitPath.lineTo(x - r, y);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float x, float y, float r, int dir, int level) {
            // Same contract as the vertical unit, with directions 0 down-right, 1 down, 2
            // down-left, 3 up-left, 4 up, 5 up-right.
            if (level > 0) {
                switch (dir) {
                    case 0:
                        x += 3 * level * r / 2;
                        y += SQRT3 * r * level / 2;
                        break;
                    case 1:
                        y += SQRT3 * r * level;
                        break;
                    case 2:
                        x -= 3 * level * r / 2;
                        y += SQRT3 * r * level / 2;
                        break;
                    case 3:
                        x -= 3 * level * r / 2;
                        y -= SQRT3 * r * level / 2;
                        break;
                    case 4:
                        y -= SQRT3 * r * level;
                        break;
                    case 5:
                        x += 3 * level * r / 2;
                        y -= SQRT3 * r * level / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(x, y);
            return sPointF;
        }

        @Override
        public int getCenterBounds(RectF centerBounds, RectF matrixBounds, float sx, float sy, float r) {
            // Same snapping as the vertical unit with the axes swapped: pitch 3r/2 along x,
            // half-height SQRT3 * r / 2 along y.
            final double left = sx + matrixBounds.left;
            final int idx = (int) Math.floor(left / (3 * r / 2));
            final float cLeft = idx * (3 * r  / 2) - sx;

            final double top = sy + matrixBounds.top;
            final int idy = (int) Math.floor(top / (SQRT3 * (double) r / 2));
            final float cTop = idy * (r * SQRT3 / 2) - sy;

            final double right = sx + matrixBounds.right;
            final int idx2 = (int) Math.ceil(right / (3 * r / 2) + 1);
            final float cRight = idx2 * (3 * r / 2) - sx;

            final double bottom = sy + matrixBounds.bottom;
            final int idy2 = (int) Math.ceil(bottom / ((double) r * SQRT3 / 2) + 1);
            final float cBottom = idy2 * (r * SQRT3 / 2) - sy;

            centerBounds.set(cLeft, cTop, cRight, cBottom);
            // Parity comes from the row index here; an even row returns 0, which makes
            // getLineStart lower the first line by half a cell.
            if (idy % 2 == 0) {
                return 0;
            }
            return 5;
        }

        @Override
        public PointF getLineStart(RectF centerBounds, PointF start, int startDir, float r) {
            float x;
            float y;
            // Lines are rows: the first starts at the top-left of the range, each later one a full
            // cell height lower, and the bottom edge ends the sequence.
            if (start == null) {
                x = centerBounds.left;
                y = centerBounds.top;
                if (startDir == 0) {
                    y += r * SQRT3 / 2;
                }
            } else {
                x = start.x;
                y = start.y + r * SQRT3;
            }
            if (y > centerBounds.bottom) {
                return null;
            }
            sLineStartCenter.set(x, y);
            return sLineStartCenter;
        }

        @Override
        public int getNextDirInLine(int curDir) {
            if (curDir == 0) {
                return 5;
            }
            return 0;
        }
    };

    // Range of cell centers for a square grid with pitch d inside the bounds, offset by (sx, sy).
    private static RectF getSquareMatrixBoundsCenter(RectF bounds, float sx, float sy, float d) {
        // Snaps the first center so a cell reaching half a pitch past the left or top edge is
        // still included. Example: d = 10, sx = 0, left = 13 gives ceil(0.8) = 1 and cLeft = 10, a
        // cell from 5 to 15 that drawSquareMatrix clamps to 13 to 15.
        final float halfPitch = d / 2;

        final double left = bounds.left + sx - halfPitch;
        final int idx = (int) Math.ceil(left / d);
        final float cLeft = idx * d - sx;

        final double top = bounds.top + sy - halfPitch;
        final int idy = (int) Math.ceil(top / d);
        final float cTop = idy * d - sy;

        // Half a pitch beyond right and bottom lets the strict less-than loops reach cells
        // straddling the far edge; the result is the shared sCenterBounds.
        final float cRight = bounds.right + halfPitch;
        final float cBottom = bounds.bottom + halfPitch;

        sCenterBounds.set(cLeft, cTop, cRight, cBottom);
        return sCenterBounds;
    }

    public interface ColorByCenterCallback {
        int getColor(int x, int y);
    }

    public static void drawSquareMatrix(Canvas canvas, RectF bounds, float sx, float sy, float d, float m, Paint paint, ColorByCenterCallback callback) {
        if (canvas == null || bounds == null ||
                d <= 0 || paint == null) {
            return;
        }
        // Negative margins count as zero; centers are d plus margin apart while each cell is d
        // wide, leaving a margin-wide gap.
        float margin = m < 0 ? 0 : m;
        float step = d + margin;
        RectF mc = getSquareMatrixBoundsCenter(bounds, sx, sy, step);
        for (float y = mc.top; y < mc.bottom; y += step) {
            for (float x = mc.left; x < mc.right; x += step) {
                // Each cell is clamped to bounds so edge cells are drawn partially instead of
                // spilling outside.
                float l = x - d / 2;
                if (l < bounds.left) {
                    l = bounds.left;
                }
                float t = y - d / 2;
                if (t < bounds.top) {
                    t = bounds.top;
                }

                float r = x + d / 2;
                if (r > bounds.right) {
                    r = bounds.right;
                }
                float b = y + d / 2;
                if (b > bounds.bottom) {
                    b = bounds.bottom;
                }
                int c = Color.BLACK;
                if (callback != null) {
                    // The callback gets the cell center in grid coordinates, rounded to an
                    // integer; without a callback every cell is black.
                    c = callback.getColor((int)(sx + x + 0.5f), (int)(sy + y + 0.5f));
                }
                paint.setColor(c);
                canvas.drawRect((int)(l + 0.5f), (int)(t + 0.5f), (int)(r + 0.5f), (int)(b + 0.5f), paint);
            }
        }
    }

    public interface ColorByIdCallback {
        int getColor(int id);
    }

    public static void drawHoneycomb(Canvas canvas, float r, float x, float y, boolean vertical, float m, int level, Paint paint, ColorByIdCallback callback) {
        // Draws level rings: level 1 is only the center, level 3 draws 1 + 6 + 12 = 19 hexagons.
        if (canvas == null || level < 1 || r <= 0 || paint == null) {
            return;
        }

        float margin = m < 0 ? 0 : m;
        // Spacing uses the radius enlarged by half the margin while each hexagon is drawn with r.
        // Example: vertical, r = 10, m = 4 gives initR = 12, centers about 20.8 apart against a
        // 17.3 width, a gap near 3.5.
        float initR = r + margin / 2;

        float startX = x;
        float startY = y;
        DrawHexagonUnit drawHexagon = vertical ? sDrawHexagonUnitVertical : sDrawHexagonUnitHorizontal;
        // The center has id 0.
        paint.setColor(callback != null ? callback.getColor(0) : Color.BLACK);
        drawHexagon.draw(canvas, r, startX, startY, paint);
        for (int i = 1; i < level; i++) {
            // Each ring starts i steps from the center and walks its 6 sides of i hexagons each
            PointF p = drawHexagon.getRelatedCenter(startX, startY, initR, DIR_LEVEL_INIT, i);
            if (p == null) {
                Log.d(TAG, "drawHoneycomb found wrong parameters!");
                return;
            }
            x = p.x;
            y = p.y;
            // Ring i holds 6i cells, i per side.
            final int max = i * 6;
            for (int j = 0; j < max; j++) {
                // Rings before i hold 3i(i-1) cells plus the center, so ring 1 has ids 1 to 6 and
                // ring 2 starts at 7.
                int id = ((i - 1) * i / 2) * 6 + 1 + j;
                paint.setColor(callback != null ? callback.getColor(id) : Color.BLACK);
                drawHexagon.draw(canvas, r, p.x, p.y, paint);
                // The last cell of a ring takes no step, since the next would be the ring's first
                // cell again.
                if (j < max - 1) {
                    // Here steps is the count along the side (1..i) and j / i picks the side
                    // direction. For i=2, j=3 that means side 1, two steps from the corner.
                    int steps = j % i + 1;
                    p = drawHexagon.getRelatedCenter(x, y, initR, j / i, steps);
                    if (p == null ) {
                        Log.d(TAG, "drawHoneycomb found wrong parameters!");
                        return;
                    }
                    // The corner (x, y) moves only at the end of a side, so each step counts from
                    // that side's starting corner.
                    if (steps >= i) {
                        x = p.x;
                        y = p.y;
                    }
                }
            }
        }
    }

    public static void drawHoneycomb(Canvas canvas, RectF bounds, boolean vertical, float sx, float sy, float r, float m, Paint paint, ColorByCenterCallback callback) {
        // Center positions come from a fixed lattice in grid coordinates (canvas plus sx, sy), so
        // changing the offset moves the pattern. A null canvas, bounds or paint, or r not
        // positive, draws nothing.
        if (canvas == null || bounds == null ||
                r <= 0 || paint == null) {
            return;
        }
        DrawHexagonUnit drawHexagon = vertical ? sDrawHexagonUnitVertical : sDrawHexagonUnitHorizontal;
        float margin = m < 0 ? 0 : m;
        float initR = r + margin / 2;

        // Clipping trims partial hexagons at the edges; the clip is not restored before returning,
        // so it stays on the canvas.
        canvas.clipRect(bounds);
        int dir = drawHexagon.getCenterBounds(sCenterBounds, bounds, sx, sy, initR);
        PointF cStart = null;
        while (true) {
            // Each pass draws one line, a column for vertical and a row for horizontal, until
            // getLineStart runs past the range.
            cStart = drawHexagon.getLineStart(sCenterBounds, cStart, dir, initR);
            if (cStart == null) {
                break;
            }
            // Every line restarts from the same dir, so all lines share one zigzag pattern.
            int lineDir = dir;
            PointF center = cStart;
            while (center != null) {
                int c = Color.BLUE;
                if (callback != null) {
                    // Colors come from the center in grid coordinates rounded to integers; the
                    // default is blue.
                    c = callback.getColor((int)(sx + center.x + 0.5f), (int)(sy + center.y + 0.5f));
                }
                paint.setColor(c);
                drawHexagon.draw(canvas, r, center.x, center.y, paint);

                // A line ends when its next center passes the right or bottom of the range; left
                // and top are not checked.
                lineDir = drawHexagon.getNextDirInLine(lineDir);
                PointF p = drawHexagon.getRelatedCenter(center.x, center.y, initR, lineDir, 1);
                if (p == null) {
                    center = null;
                } else if (p.x > sCenterBounds.right) {
                    center = null;
                } else if (p.y > sCenterBounds.bottom) {
                    center = null;
                } else {
                    // The step result lives in sPointF, so it is copied into sCenter before the
                    // next getRelatedCenter call.
                    sCenter.set(p.x, p.y);
                    center = sCenter;
                }
            }
        }
    }

    public static Bitmap convertViewToBitmap(View v, int bitmapWidth, int bitmapHeight) {
        // Bitmap dimensions must be positive or createBitmap throws; the view draws at its current
        // layout, and anything beyond the bitmap is cut off.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));

        return bitmap;
    }
}
