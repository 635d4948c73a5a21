/*
 * Plain holder of resource ids and link strings describing one tab page, whose fields are set and
 * read directly.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

public class STabPageInfo {
    private static final String TAG = "STabPageInfo";
    private static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }

    public int tabNameResId;
    public int pageBgIconResId;
    public int pageHiIconResId;
    public int titleResId;
    public int titleColorResId;
    public int titleDrawableLeftResId = 0;
    public int titleDrawableRightResId = 0;
    public int pageTopBtnResId;
    public String pageTopBtnUrl;
    public int pageTopBtnLeftResId;
    /**
     * Package-private, unlike the other fields, so only classes in this package can set it.
     */
    String title;
    public String pageTopBtnLeftUrl;
}
