/*
 * Maps each sort-mode index (0 to 4) to its display-name string resource. Each SORT_BY constant is
 * the position of its string in SORT_TYPES_STRING_RES. getName turns an index into a localized
 * name and returns an empty string for any index it cannot map.
 */
package com.velsadex.afterthen;

import android.content.Context;
import android.util.Log;

public class SortType {
    private static final boolean DEBUG = false;
    private static final String TAG = "SortType";

    public static final int SORT_BY_DEPOCH_ASC = 0;
    public static final int SORT_BY_TITLE_ASC = 1;
    public static final int SORT_BY_TITLE_DESC = 2;
    public static final int SORT_BY_CREATE_TIME_ASC = 3;
    public static final int SORT_BY_CREATE_TIME_DESC = 4;

    /**
     * The order must match the SORT_BY constants, because the index is used directly as the array
     * position. size() returns this array's length, which SortTypeDialog uses to decide how many
     * rows to show.
     */
    private static final int[] SORT_TYPES_STRING_RES = new int[] {
            R.string.sort_by_depoch_asc,
            R.string.sort_by_title_asc,
            R.string.sort_by_title_desc,
            R.string.sort_by_create_time_asc,
            R.string.sort_by_create_time_desc
    };

    public int index;

    public SortType() {
        this.index = SORT_BY_DEPOCH_ASC;
    }

    public SortType(int index) {
        this.index = index;
    }

    public static int size() {
        return SORT_TYPES_STRING_RES.length;
    }

    public String getName(final Context context) {
        return getName(context, index);
    }

    /**
     * Returns "" for a null context, a negative index or an index past the array. For example,
     * index 5 gives "" and index 2 gives the sort_by_title_desc string. Resource lookup errors are
     * logged and also give "".
     */
    public static String getName(final Context context, int index) {
        String name = "";
        if (context != null && index >= 0) {
            try {
                if (index < SORT_TYPES_STRING_RES.length) {
                    name = context.getString(SORT_TYPES_STRING_RES[index]);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
        return name;
    }

    private static void log(String content) {
        if (DEBUG) {
            Log.i(TAG, content);
        }
    }
}
