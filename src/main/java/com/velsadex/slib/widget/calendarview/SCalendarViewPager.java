/*
 * Shows one calendar month per page in a pager whose pages are keyed by month-begin depoch values
 * held in an SCalendarPagerAdapter. Creating pages is debounced: tryCreateFragment posts
 * mCreateRunnable after 500 ms, and the runnable fills in the current key plus nearby keys inside
 * the optional min/max range, then notifies the adapter once. Page selection updates mDepochBegin
 * from the selected fragment, reports it through EventHandler, and asks for more pages near either
 * end. Nothing works until init(host, fragment, calView) has built the adapter; setRange trims
 * existing pages and reset rebuilds them from the current month.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    private static final String TAG = "SCalendarViewPager";
    private static final boolean DEBUG = false;

    /**
     * Callbacks to the owner. onMonthChanged gets the month-begin depoch of the shown page, from
     * doInit and pageChanged. onScrollStatusChanged gets true while the pager is dragging or
     * settling and false once it is idle.
     */
    public interface EventHandler {
        void onMonthChanged(int newBeginDepoch);
        void onScrollStatusChanged(boolean isScrolling);
    }

    private EventHandler mEventHandler;

    /**
     * Number of forward steps the runnable takes from the current month; it also makes five
     * backward steps.
     */
    private static final int PAGE_PRELOAD_SPAN = 6;
    /**
     * A page within this many positions of either end of the adapter triggers a new preload.
     */
    private static final int PAGE_PRELOAD_EDGE = 2;

    private SCalendarPagerAdapter mAdapter;
    private SCalendarViewBase mCalView;

    /**
     * Month-begin key of the page being shown or targeted; both the runnable and setRange clamp it
     * to the range.
     */
    private int mDepochBegin;

    /**
     * Zero means no lower bound, and the same holds for mMaxDepoch and the upper bound.
     */
    private int mMinDepoch;
    private int mMaxDepoch;

    private boolean mHandlingPages;

    private Handler mCreateHandler = new Handler();
    /**
     * True while a create run is pending, so repeated requests don't keep pushing the 500 ms delay
     * further out.
     */
    private boolean mFetching = false;

    private Runnable mCreateRunnable = new Runnable() {
        @Override
        public void run() {
            // mAdapter stays null when init was never called or found neither a fragment nor a
            // host.
            if (mAdapter == null) return;

            boolean needNotify = false;
            log("==========================");
            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);
            // Cleared first so any tryCreateFragment from now on can schedule a new run.
            mFetching = false;

            int minBegin = 0;
            int maxBegin = 0;

            if (mMinDepoch > 0) {
                minBegin = getMonthBegin(mMinDepoch);
                if (mDepochBegin < minBegin) {
                    mDepochBegin = minBegin;
                    needNotify = true;
                }
            }

            if (mMaxDepoch > 0) {
                maxBegin = getMonthBegin(mMaxDepoch);
                if (mDepochBegin > maxBegin) {
                    mDepochBegin = maxBegin;
                    needNotify = true;
                }
            }
            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);
            log("getFragmentCount " + getFragmentCount());

            // The clamped current key is created first, because clamping may have moved it onto a
            // month that has no page yet.
            if (mAdapter.indexOfKey(mDepochBegin) < 0) {
                needNotify |= createFragment(mDepochBegin, minBegin, maxBegin);
            }
            log("needNotify 1 " + needNotify);

            int nextBegin = mDepochBegin;
            int prevBegin = mDepochBegin;
            // Trace: at i = 0 prevBegin is still the current key, which is already present, and
            // nextBegin is one month ahead. Over six passes this checks months +1 to +6 and months
            // 0 to −5, so the result is six later pages and five earlier ones. Keys out of range
            // are skipped by createFragment.
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i++) {
                // Adding 31 to a month-begin value and normalizing with getMonthBegin moves to the
                // next key. Subtracting one from a key and normalizing, as done below, moves to
                // the previous key.
                nextBegin += 31;
                nextBegin = getMonthBegin(nextBegin);

                log("[i] " + i);
                log("nextBegin " + nextBegin);
                if (mAdapter.indexOfKey(prevBegin) < 0) {
                    needNotify |= createFragment(prevBegin, minBegin, maxBegin);
                }
                log("needNotify 2 " + needNotify);
                prevBegin--;
                prevBegin = getMonthBegin(prevBegin);

                if (mAdapter.indexOfKey(nextBegin) < 0) {
                    needNotify |= createFragment(nextBegin, minBegin, maxBegin);
                }
                log("needNotify 3 " + needNotify);
            }
            log("mCreateRunnable " + needNotify);
            log("==========================");

            // The loop may add many keys, but the adapter is notified only once.
            if (needNotify) {
                log("notifyDataSetChanged 1");
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    public SCalendarViewPager(Context context) {
        this(context, null);
    }

    public SCalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHandlingPages = false;
        mFetching = false;
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                // While mHandlingPages is true, selection changes don't update the month or
                // trigger preloading.
                if (mHandlingPages) return;
                pageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                // Reaching idle lifts the pending-run guard, so the tryCreateFragment just after
                // it always reschedules the run.
                if (state == SCROLL_STATE_IDLE) mFetching = false;
                tryCreateFragment();
                if (mEventHandler != null) mEventHandler.onScrollStatusChanged(state > 0);
            }
        });
    }

    /**
     * The fragment's child fragment manager takes priority over the host's support manager. If
     * both are null the method returns, mAdapter stays null, and calView is not stored.
     */
    void init(SActivityBase host, Fragment fragment, SCalendarViewBase calView) {
        log("init");
        if (fragment != null) {
            log("NEW ADAPTER: viewPagerHost");
            mAdapter = new SCalendarPagerAdapter(fragment.getChildFragmentManager());
        } else if (host != null) {
            log("NEW ADAPTER: host");
            mAdapter = new SCalendarPagerAdapter(host.getSupportFragmentManager());
        } else {
            log("init failed!!");
            return;
        }
        mCalView = calView;
        doInit();
    }

    private void doInit() {
        mFetching = false;
        // Always starts from the month-begin key of depoch 0, the same value returnToday and
        // setRange use as the current depoch.
        mDepochBegin = getMonthBegin(SDateTime.getDepoch(0));
        // Bounds of zero let the first page in unconditionally, so the adapter already holds one
        // item when it is attached below.
        createFragment(mDepochBegin, 0, 0);

        // The handler receives this first month only if setEventHandler ran before init.
        if (mEventHandler != null) {
            mEventHandler.onMonthChanged(mDepochBegin);
        }

        setAdapter(mAdapter);
        tryCreateFragment();
    }

    void reset() {
        if (mAdapter == null) return;
        // The pager is detached before the pending run is cancelled and the adapter is cleared,
        // and doInit then reattaches it with a single fresh page.
        setAdapter(null);

        mCreateHandler.removeCallbacks(mCreateRunnable);
        mFetching = false;

        mAdapter.clear();
        doInit();
    }

    private void tryCreateFragment() {
        if (mFetching) return;
        mFetching = true;

        mCreateHandler.removeCallbacks(mCreateRunnable);
        // Any earlier post is removed first, so at most one run is queued.
        mCreateHandler.postDelayed(mCreateRunnable, 500);
    }

    /**
     * Returns true only when the key lies inside the bounds and was put; callers OR this into
     * needNotify.
     */
    private boolean createFragment(int beginDepoch, int minBegin, int maxBegin) {
        log("createFragment => " + minBegin + " ~ " + maxBegin);
        if (beginDayInRange(beginDepoch, minBegin, maxBegin)) {
            log("createFragment " + beginDepoch);
            mAdapter.put(beginDepoch, mCalView);
            return true;
        }
        log("createFragment FAILED " + beginDepoch);
        return false;
    }

    private SCalendarFragment getFragment(int position) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter)getAdapter();
        // Returns null for a position outside 0..count−1 or when no adapter is set.
        if (adapter == null || position < 0 || position >= adapter.getCount()) return null;
        return (SCalendarFragment)adapter.instantiateItem(this, position);
    }

    private int getFragmentCount() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter)getAdapter();
        if (adapter == null) return 0;
        return adapter.getCount();
    }

    private void update(int position) {
        SCalendarFragment fragment = getFragment(position);
        log("update: " + position);
        if (fragment == null) return;
        fragment.update();
    }

    void updateCurPage() {
        log("updateCurPage");
        update(getCurrentItem());
    }

    private void pageChanged() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter)getAdapter();
        if (adapter == null) return;
        int position = getCurrentItem();
        // The current month is read back from the selected fragment, not computed from the
        // position.
        mDepochBegin = ((SCalendarFragment)adapter.instantiateItem(this, position)).getBeginDepoch();
        if (mEventHandler != null) {
            mEventHandler.onMonthChanged(mDepochBegin);
        }
        // Example: with 12 pages, positions 0, 1, 10 and 11 trigger a preload, and positions 2 to
        // 9 do not.
        if (position < PAGE_PRELOAD_EDGE || position >= getFragmentCount() - PAGE_PRELOAD_EDGE)
            tryCreateFragment();
    }

    /**
     * Returns 0 when no adapter is attached.
     */
    int getCurMonthBegin() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter)getAdapter();
        if (adapter != null) {
            return ((SCalendarFragment)adapter.instantiateItem(this, getCurrentItem())).getBeginDepoch();
        }
        return 0;
    }

    void returnToday() {
        mDepochBegin = getMonthBegin(SDateTime.getDepoch(0));
        // Jumps to the index the adapter reports for today's month-begin key.
        setCurrentItem(mAdapter.getItemIndex(mDepochBegin));
    }

    /**
     * Normalizes any depoch value to its month-begin key by passing it through
     * SDateTime.getDayBeginEpoch, SDateTime.getMonthBegin and SDateTime.getDepoch.
     */
    private static int getMonthBegin(int dayDepoch) {
        int epoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(dayDepoch));
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    void setRange(int minDepoch, int maxDepoch) {
        if (mAdapter == null) return;
        int curDepoch = SDateTime.getDepoch(0);

        // A range that leaves out today's depoch is ignored and no state changes. Either bound may
        // be 0 to mean unbounded.
        if ((minDepoch > 0 && minDepoch > curDepoch) ||
            (maxDepoch > 0 && curDepoch > maxDepoch)) return;

        boolean needNotify = false;

        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;

        int minBegin = 0;
        int maxBegin = 0;

        if (minDepoch > 0) {
            // Bounds are widened to month-begin keys, so the page for the month holding minDepoch
            // or maxDepoch is kept.
            minBegin = getMonthBegin(minDepoch);
            if (mDepochBegin < minBegin) {
                mDepochBegin = minBegin;
                needNotify = true;
            }
        }

        if (mMaxDepoch > 0) {
            maxBegin = getMonthBegin(mMaxDepoch);
            if (mDepochBegin > maxBegin) {
                mDepochBegin = maxBegin;
                needNotify = true;
            }
        }

        int N = getFragmentCount();
        // Keys are removed from the highest index down, so each removal leaves the indexes still
        // to visit unchanged.
        for (int i = N - 1; i >= 0; i--) {
            int beginDepoch = mAdapter.keyAt(i);
            if (!beginDayInRange(beginDepoch, minBegin, maxBegin)) {
                mAdapter.remove(beginDepoch);
                needNotify = true;
            } else {
                log("begin: " + beginDepoch);
            }
        }
        if (needNotify) {
            log("notifyDataSetChanged 2");
            mAdapter.notifyDataSetChanged();
        }
    }

    PointF getCenterPoint(int w, int h) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter)getAdapter();
        if (adapter != null) {
            return ((SCalendarFragment)adapter.instantiateItem(this, getCurrentItem())).getCenterPoint(w, h);
        } else {
            return null;
        }
    }

    void setEventHandler(EventHandler eh) {
        mEventHandler = eh;
    }

    /**
     * Both bounds are inclusive, and a bound of 0 switches that side off. Example: min 0 and max
     * 500 accept 500 and reject 501.
     */
    private boolean beginDayInRange(int beginDepoch, int minBegin, int maxBegin) {
        if ((minBegin > 0 && beginDepoch < minBegin) ||
                (maxBegin > 0 && beginDepoch > maxBegin)) {
            return false;
        }
        return true;
    }

    private static void log(String msg) {
    }
}
