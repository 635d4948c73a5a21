/*
 * Shows or hides red-dot indicators in one activity, keyed by an integer code. register stores how
 * each dot is delivered: to a callback, to an SRedDotTextView, or as a separate dot view placed
 * over a host view. The host activity calls onResume, which decides visibility for every
 * registered FAQ code from the stored FAQ check time and passes it to setRedDot. A dot placed
 * before its host view is laid out waits on a layout listener, kept per dot view so listeners do
 * not pile up.
 */
package com.velsadex.slib.platform;

import android.util.SparseArray;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SRedDotTextView;

public class SRedDotManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRedDotManager";

    /**
     * Only these two codes are handled in onResume; any other registered code is stored but never
     * updated there.
     */
    public static final int RED_DOT_CODE_FAQ = 1;
    public static final int RED_DOT_CODE_FAQ_MENU = 2;

    private static final int FAQ_RENEW_EPOCH = 1591574400; // epoch for 2020-06-08T00:00:00Z

    private static final int RED_DOT_SIZE_DP = 8;

    private SActivityBase mHost;
    /**
     * Keyed by code. Registering the same code again replaces the earlier entry.
     */
    private SparseArray<Info> mRegList = new SparseArray<>();
    /**
     * Keyed by dot view id, so each dot view has at most one pending layout listener.
     */
    private SparseArray<View.OnLayoutChangeListener> mLayoutListeners = new SparseArray<>();

    public interface EventHandler {
        void onUpdate(boolean isNeedShow);
    }

    /**
     * resId names the dot view or SRedDotTextView. hostResId 0 means no host view. The dx/dy
     * offsets are in dp from the host's top-left.
     */
    private static class Info {
        int resId;
        int hostResId;
        EventHandler handler;
        float dxDp;
        float dyDp;
    }

    public SRedDotManager(SActivityBase host) {
        mHost = host;
    }

    /**
     * Both FAQ codes share one rule, so both dots always agree.
     */
    public void onResume() {
        log("onResume IN");
        Info info;
        for (int i = 0; i < mRegList.size(); i++) {
            int code = mRegList.keyAt(i);
            info = mRegList.valueAt(i);
            log("onResume check ==>> " + code);
            switch (code) {
                case RED_DOT_CODE_FAQ:
                    onFaqResume(info);
                    break;
                case RED_DOT_CODE_FAQ_MENU:
                    onFaqResume(info);
                    break;
            }
        }
    }

    /**
     * With a handler, setRedDot calls it and performs no view lookups.
     */
    public void register(int code, EventHandler handler) {
        Info info = new Info();
        info.resId = 0;
        info.hostResId = 0;
        info.handler = handler;
        info.dxDp = 0;
        info.dyDp = 0;
        mRegList.put(code, info);
    }

    /**
     * hostResId stays 0, so resId must name an SRedDotTextView.
     */
    public void register(int code, int resId) {
        Info info = new Info();
        info.resId = resId;
        info.hostResId = 0;
        info.handler = null;
        info.dxDp = 0;
        info.dyDp = 0;
        mRegList.put(code, info);
    }

    /**
     * The view at resId is toggled visible and moved so its centre sits dxDp/dyDp from the host's
     * top-left corner.
     */
    public void register(int code, int resId, int hostResId, float dxDp, float dyDp) {
        Info info = new Info();
        info.resId = resId;
        info.hostResId = hostResId;
        info.handler = null;
        info.dxDp = dxDp;
        info.dyDp = dyDp;
        mRegList.put(code, info);
    }

    /**
     * A handler takes priority over views. Views are looked up in mHost on every call, and a
     * missing view is skipped silently.
     */
    private void setRedDot(Info info, boolean isNeedShow) {
        if (info == null)
            return;

        log("setRedDot");
        if (info.handler != null) {
            log("info.handler");
            info.handler.onUpdate(isNeedShow);
        } else {
            if ((mHost != null) && (info.resId != 0)) {
                View v = mHost.findViewById(info.resId);
                if (v == null)
                    return;

                if (info.hostResId == 0) { // without a host view the red dot is drawn by an SRedDotTextView
                    log("v instanceof SRedDotTextView");
                    // The generic findViewById result is assigned to SRedDotTextView, so a view of
                    // any other type here throws ClassCastException.
                    SRedDotTextView rdV = mHost.findViewById(info.resId);
                    rdV.setRedDot(isNeedShow);
                } else {
                    View hv = mHost.findViewById(info.hostResId);
                    if (hv == null)
                        return;

                    log("setRedDot(hv, v, shown)");
                    if (isNeedShow)
                        v.setVisibility(View.VISIBLE);
                    else
                        v.setVisibility(View.INVISIBLE);
                    // The position is set whether the dot is shown or hidden.
                    setRedDotPosition(hv, v, info.dxDp, info.dyDp);
                }
            }
        }
    }

    /**
     * The dot size is subtracted at half, so the dot's centre lands on the offset. Example at
     * density 2: dxDp 20 and dyDp 0 give dx = 40 - 8 = 32 px and dy = 0 - 8 = -8 px. setX and getX
     * are each relative to the view's own parent, so the dot lines up only when it shares a parent
     * with the host.
     */
    private void setRedDotPosition(final View hv, final View v, final float dxDp, final float dyDp) {
        if ((hv == null) || (v == null))
            return;

        if (hv.getWidth() > 0) {
            float dx = SScreen.dpToPx(dxDp);
            float dy = SScreen.dpToPx(dyDp);
            dx -= SScreen.dpToPx(RED_DOT_SIZE_DP) * 0.5f;
            dy -= SScreen.dpToPx(RED_DOT_SIZE_DP) * 0.5f;
            v.setX(hv.getX() + dx);
            v.setY(hv.getY() + dy);
        } else {
            // A width of 0 means the host has not been laid out yet. One listener is kept per
            // dot view, and it also repositions the dot after every later layout of the host.
            View.OnLayoutChangeListener old = mLayoutListeners.get(v.getId());
            if (old != null)
                hv.removeOnLayoutChangeListener(old);
            View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                public void onLayoutChange(final View hv, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    setRedDotPosition(hv, v, dxDp, dyDp);
                }
            };
            // put replaces any earlier entry for this dot view, keeping the map in step with the
            // listener removed above.
            mLayoutListeners.put(v.getId(), listener);
            hv.addOnLayoutChangeListener(listener);
        }
    }

    /**
     * The dot shows while the stored FAQ check time is at or before FAQ_RENEW_EPOCH. A stored time
     * of 0 therefore shows it.
     */
    private void onFaqResume(Info info) {
        int timestamp = SConfigsBase.getFaqCheckTimestamp();
        boolean needShow = (timestamp <= FAQ_RENEW_EPOCH);
        setRedDot(info, needShow);
    }

    private static void log(String cont) {
    }

    public int getCurrentRedDotCode() {
        return RED_DOT_CODE_FAQ;
    }
}
