/*
 * Plane helpers for PointF: distance returns 0 when either point is null, and radian gives the
 * direction from p1 to p2 in [0, 2π), answering vertical vectors and identical points (π/2)
 * without atan.
 */
package com.velsadex.slib.utils;

import android.graphics.PointF;

public class SGeometry {
    private static final String TAG = "SGeometry";
    private static final boolean DEBUG = false;

    public static double distance(PointF p1, PointF p2) {
        if (p1 != null && p2 != null) {
            return Math.hypot(p2.x - p1.x, p2.y - p1.y);
        }
        return 0.0;
    }

    public static double radian(PointF p1, PointF p2) {
        double val;

        if (p2.x == p1.x) {
            if (p1.y > p2.y) return Math.PI * 3 / 2.0;
            return Math.PI / 2.0;
        }
        // From (0, 0) to (-1, -1), atan gives π/4, and p1.x > p2.x adds π for 5π/4.
        val = Math.atan((p2.y - p1.y) / (p2.x - p1.x));
        if (p1.x > p2.x) val += Math.PI;
        return val < 0 ? val + Math.PI * 2.0 : val;
    }

    public static double radian(PointF p2) {
        return radian(new PointF(0, 0), p2);
    }
}
