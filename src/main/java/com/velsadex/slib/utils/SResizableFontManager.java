/*
 * Keeps TextView ids, each with three font sizes, and applies the size for a chosen level to those
 * views found under an Activity or View. Items are added and removed by id; sizes reach the views
 * only when update runs.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SResizableFontManager {
    private static final String TAG = "SResizableFontManager";
    private static final boolean DEBUG = false;
    private static void log(String cont) {if (DEBUG) SLog.d(TAG, cont);}

    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_MAX_IN_DP = 100;

    public class FontItem {
        int id;
        int[] fontSize;

        public FontItem() {
            fontSize = new int[3];
        }
    }

    private ArrayList<FontItem> mFontItemList;

    public SResizableFontManager() {
        mFontItemList = new ArrayList<>();
        mFontItemList.clear();
    }

    /**
     * Adds without a duplicate check and keeps the caller's array, so later changes to it show up
     * in update; the four-int overload skips ids already present.
     */
    public void addItem(int id, int[] fontSize) {
        FontItem item = new FontItem();
        item.id = id;
        item.fontSize = fontSize;
        mFontItemList.add(item);
    }

    public void addItem(int id, int small, int normal, int large) {
        if (findItem(id) < 0) {
            addItem(id, new int[]{small, normal, large});
        }
    }

    /**
     * Removes only the first item with that id, which matters when the array overload added
     * duplicates.
     */
    public void removeItem(int id) {
        int pos = findItem(id);
        if (pos >= 0) mFontItemList.remove(pos);
    }

    private int findItem(int id) {
        for (int i = 0; i < mFontItemList.size(); i++) {
            if (mFontItemList.get(i).id == id) return i;
        }
        return -1;
    }

    /**
     * Update fonts.
     * @param parent An Activity or a ViewGroup.
     * @param level 0: small; 1: normal; 2: big
     */
    public void update(Object parent, int level) {
        if (parent == null) return;

        // Levels are clamped to 0..2; items with id 0, an array too short for the level or a size
        // outside 6..100 are skipped. Example: sizes {12, 14, 18} at level 5 become level 2 and
        // set 18 sp.
        if (level < 0) level = 0;
        if (level >= 3) level = 2;
        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);

            if(item.id == 0) {continue;}
            int size = 0;
            if (item.fontSize != null && item.fontSize.length > level) {
                size = item.fontSize[level];
            }

            if (size < FONT_SIZE_MIN_IN_DP || size > FONT_SIZE_MAX_IN_DP) continue;

            TextView tv = null;
            // A view under that id that is not a TextView throws ClassCastException at the
            // assignment, which is caught and logged so the remaining items still update.
            try {
                if (parent instanceof Activity) {
                    tv = ((Activity)parent).findViewById(item.id);
                } else if (parent instanceof View) {
                    tv = ((View)parent).findViewById(item.id);
                }
                if (tv != null) {
                    tv.setTextSize(size);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

}
