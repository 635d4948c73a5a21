/*
 * Connects RecyclerView scrolling to Glide's ListPreloader, which is driven by AbsListView-style
 * callbacks. The owning view registers it as a scroll listener. Scroll-state changes are mapped to
 * AbsListView constants. Position updates are forwarded as the first visible index, the visible
 * span and the item count, with null passed as the list view.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.velsadex.slib.info.SMediaInfo;

final class SMediaLibPreloader extends RecyclerView.OnScrollListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibPreloader";

    /**
     * Passed to the preloader when RecyclerView reports a state other than dragging, settling or
     * idle; Integer.MIN_VALUE matches none of the AbsListView constants.
     */
    private static final int UNKNOWN_SCROLL_STATE = Integer.MIN_VALUE;

    private ListPreloader<SMediaInfo> mListPreloader;

    /**
     * Last values forwarded to the preloader; the NO_POSITION and -1 starting values make the
     * first onScrolled call forward.
     */
    private int lastFirstVisible = RecyclerView.NO_POSITION;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    /**
     * maxPreload caps how many items Glide preloads beyond the visible range; SMediaLibView passes
     * its column count times six.
     */
    SMediaLibPreloader(Context context,
                       SMediaLibViewAdapter adapter,
                       int maxPreload) {
        // The adapter provides both the preload models and their sizes
        mListPreloader = new ListPreloader<SMediaInfo>(Glide.with(context),
                adapter, adapter, maxPreload);
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // Translate RecyclerView scroll states into AbsListView scroll states
        int state = UNKNOWN_SCROLL_STATE;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                state = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                state = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            default:
                break;
        }
        mListPreloader.onScrollStateChanged(null, state);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // The cast holds for the grid SMediaLibView installs, since GridLayoutManager extends
        // LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int numItemsVisible = Math.abs(firstVisibleItem - layoutManager.findLastVisibleItemPosition());
        int itemCount = view.getAdapter().getItemCount();
        // onScrolled fires for each scroll step, so the preloader is called only when one of the
        // three values changed; moving within rows that keep first visible 8 and span 11 forwards
        // nothing.
        if (firstVisibleItem != lastFirstVisible || numItemsVisible != lastVisibleCount || itemCount != lastItemCount) {
            mListPreloader.onScroll(null, firstVisibleItem, numItemsVisible, itemCount);
            lastFirstVisible = firstVisibleItem;
            lastVisibleCount = numItemsVisible;
            lastItemCount = itemCount;
        }
    }
}
