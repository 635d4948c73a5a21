/*
 * Abstract base for list rows. The adapter reads ViewType to choose a layout from SListView's type
 * map, writes position with the item's index, and then calls setupView on the inflated row.
 * ITEM_TYPE_EMPTY_ITEM selects the library placeholder layout.
 */
package com.velsadex.slib.widget.listview;

import android.util.Log;
import android.view.View;

@SuppressWarnings("PointlessBooleanExpression")
public abstract class SListViewItem {
    private static final String TAG = "SListViewItem";
    private static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }

    public static final int ITEM_TYPE_DEFAULT = 0;
    public static final int ITEM_TYPE_EMPTY_ITEM = -100;

    public static final int ITEM_TYPE_LOAD_MORE = -2;
    public static final int ITEM_TYPE_BLANK = -1;

    public int ViewType = ITEM_TYPE_DEFAULT;
    public int position;

    protected abstract void setupView(View view);
}
