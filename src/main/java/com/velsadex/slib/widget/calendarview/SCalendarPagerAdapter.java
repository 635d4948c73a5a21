/*
 * Supplies calendar pages to a ViewPager from a SparseArray of fragments keyed by an int depoch,
 * which keeps them sorted by key. Page positions map to array indexes directly, or mirrored when
 * the screen is right-to-left. The smallest key is therefore the first page in LTR and the last in
 * RTL.
 */
package com.velsadex.slib.widget.calendarview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;

import com.velsadex.slib.utils.SScreen;

class SCalendarPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "SCalendarPagerAdapter";
    private static final boolean DEBUG = false;

    /**
     * Sorted ascending by depoch; a put with an existing key replaces that fragment.
     */
    private SparseArray<SCalendarFragment> mFragments = new SparseArray<>();
    private boolean mIsRtl;

    SCalendarPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragments.clear();
        mIsRtl = SScreen.isRTL();
    }

    @Override
    public Fragment getItem(int position) {
        log("getItem position " + position);
        if (position >= 0 && position < mFragments.size()) {
            // In RTL, position 0 of 3 pages maps to index 2, the largest key.
            return mFragments.valueAt(
                    mIsRtl ? mFragments.size() - 1 - position : position);
        } else {
            return null; // fail
        }
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof SCalendarFragment) {
            // Fragments no longer in the array get POSITION_NONE, so the pager drops their pages
            // on the next notifyDataSetChanged.
            int index = mFragments.indexOfValue((SCalendarFragment)object);
            if (index >= 0) {
                log("getItemPosition " + index);
                return mIsRtl ? mFragments.size() - 1 - index : index;
            } else {
                log("getItemPosition NONE ");
                return POSITION_NONE;
            }
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < mFragments.size()) {
            // The depoch key serves as the item id, so each fragment stays tied to its own key
            // rather than its position.
            int depoch = mFragments.keyAt(mIsRtl ? mFragments.size() - 1 - position : position);
            log("getItemId at " + position + " is " + depoch);
            return depoch;
        } else {
            log("getItemId 000 0");
            return 0;
        }
    }

    void clear() {
        mFragments.clear();
        // Only clear notifies the pager; changes made by put and remove appear once
        // notifyDataSetChanged is called.
        notifyDataSetChanged();
    }

    int getItemIndex(int depoch) {
        int index = mFragments.indexOfKey(depoch);
        return mIsRtl ? mFragments.size() - 1 - index : index;
    }

    /**
     * Unlike getItemIndex this returns the raw array index, not mirrored for RTL; keyAt takes the
     * same raw index.
     */
    int indexOfKey(int depoch) {
        return mFragments.indexOfKey(depoch);
    }

    void put(int depoch, SCalendarViewBase calView) {
        SCalendarFragment calendarFragment = SCalendarFragment.newInstance(depoch);
        calendarFragment.setCalView(calView);
        mFragments.put(depoch, calendarFragment);
    }

    int keyAt(int index) {
        return mFragments.keyAt(index);
    }

    void remove(int depoch) {
        mFragments.remove(depoch);
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
