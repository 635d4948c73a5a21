/*
 * A RecyclerView grid shows media items from an SMediaLibrary produced by a support-library loader
 * owned by an SActivityBase. Call initLoader first; when the load finishes, the library is stored
 * and the adapter, cell size and Glide preloader are rebuilt, and refreshTo later rebuilds them
 * for another folder. Building waits for a nonzero width, retried from a layout-change listener.
 * Listeners and pending selections are kept in fields so they outlive each adapter rebuild. A
 * scroll switch decides whether touches reach the children or only the blank-area callback.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.media.SMediaLibraryLoader;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibView extends RecyclerView implements
        LoaderManager.LoaderCallbacks<SMediaLibrary> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibView";

    /**
     * Bounds for the XML attributes: columns are clamped to 1..6 and the selection limit to 0..16.
     */
    private static final int GRID_NUM_MAX = 6;
    private static final int GRID_NUM_MIN = 1;
    private static final int SELECTION_MAX_VAL_MIN = 0;
    private static final int SELECTION_MAX_VAL_MAX = 16;

    /**
     * Preload budget per column, so 4 columns preload up to 24 items.
     */
    private static final int PRELOAD_MAX_PER_GRID = GRID_NUM_MAX;

    public static final float DEFAULT_GRID_MARGIN = 2f;

    public interface OnLoadFinished {
        void onLoadFinished(SMediaLibrary mediaLibrary);
    }

    private String mCurFolderPath;
    private String[] mPathArr;
    private SActivityBase mOwner;
    private int mGridNum = 0;  // grid number displayed in one row
    private float mGridWidth = 0; // specified grid width, 0 for complying with oth size automatically
    private float mGridHeight = 0; // specified grid height, 0 for square grid by getWidth() / mGridNum
    private float mGridMargin = 0; // grid margin
    private int mSelMax = 0;

    private SMediaLibPreloader mPreloader;

    /**
     * True until the adapter has been built with a measured width; tryInitLayout clears it.
     */
    private boolean mLayoutPending = true;
    private boolean mVertical = false;

    private SMediaLibViewAdapter mAdapter;
    private SMediaLibrary mMediaLibrary;

    private OnClickListener mOnClickListener;
    private OnLoadFinished mOnLoadFinished;

    public SMediaLibView(Context context) {
        this(context, null);
    }

    public SMediaLibView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMediaLibView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SMediaLibView, defStyleAttr, defStyleRes);
        // gridMax is clamped, e.g. 9 becomes 6 and 0 becomes 1.
        mGridNum = a.getInt(R.styleable.SMediaLibView_gridMax, GRID_NUM_MIN);
        if (mGridNum < GRID_NUM_MIN) mGridNum = GRID_NUM_MIN;
        if (mGridNum > GRID_NUM_MAX) mGridNum = GRID_NUM_MAX;
        // These are read as plain floats with no unit conversion, unlike gridMargin below, which
        // resolves a dimension with a 2dp default.
        mGridWidth = a.getFloat(R.styleable.SMediaLibView_gridWidth, 0f);
        mGridHeight = a.getFloat(R.styleable.SMediaLibView_gridHeight, 0f);
        mGridMargin = a.getDimension(R.styleable.SMediaLibView_gridMargin, SScreen.dp2Px(DEFAULT_GRID_MARGIN));
        // Clamped to 0..16, e.g. -3 becomes 0 and 20 becomes 16.
        mSelMax = a.getInt(R.styleable.SMediaLibView_selectionMax, SELECTION_MAX_VAL_MIN);
        if (mSelMax <= SELECTION_MAX_VAL_MIN) mSelMax = SELECTION_MAX_VAL_MIN;
        if (mSelMax >= SELECTION_MAX_VAL_MAX) mSelMax = SELECTION_MAX_VAL_MAX;
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.Orientation, defStyleAttr, defStyleRes);
        mVertical = a.getBoolean(R.styleable.Orientation_vertical, false);
        a.recycle();
    }

    private void init() {
        // Span count and orientation are fixed here, so later changes to mGridNum or mVertical
        // take effect only through another init call, as setup does.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), mGridNum);
        gridLayoutManager.setOrientation(mVertical ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL);
        setLayoutManager(gridLayoutManager);
        setHasFixedSize(true);

        mCurFolderPath = "";
        mLayoutPending = true;

        // Before the first layout the width is 0, so nothing is built then and the listener below
        // retries; when setup runs on a laid-out view, the build happens at once.
        tryInitLayout();

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the first layout with a real size triggers a build; after mLayoutPending is
                // cleared, size changes are ignored.
                if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                    tryInitLayout();
                }
            }
        });
    }

    /**
     * Values are used as given, without the clamping initStyleable applies; gridNum must be at
     * least 1, since the grid span and cell size depend on it.
     */
    public void setup(int gridNum, int selectionMax, boolean vertical) {
        mGridNum = gridNum;
        mSelMax = selectionMax;
        mVertical = vertical;
        init();
    }

    private void tryInitLayout() {
        if (getWidth() > 0) {
            mLayoutPending = false;
            initRecycleView();
        }
    }

    /**
     * Does nothing until a library has loaded. Each call builds a fresh adapter for the current
     * folder, falling back to the whole library's list when the folder lookup returns null, and
     * reapplies the stored listeners and any pending selection.
     */
    private void initRecycleView() {
        if (mMediaLibrary != null) {
            List<SMediaInfo> list = mMediaLibrary.getMediaInfoList(mCurFolderPath);
            if (list == null) list = mMediaLibrary.mediaInfoList;

            boolean hasAdapter = mAdapter != null;
            mAdapter = new SMediaLibViewAdapter(mOwner, list, (int) mGridMargin, mSelMax);
            if (mPathArr != null) {
                mAdapter.setSelectedItems(mPathArr);
            }
            mAdapter.setOnClickListener(mOnClickListener);
            mAdapter.setOnLongClickListener(mOnLongClickListener);
            mAdapter.setOnTouchListener(mOnTouchListener);
            // Cell size along the scroll axis: vertical grids use mGridHeight or the width shared
            // among columns, horizontal grids use mGridWidth or the height shared among rows.
            float viewSize;
            if (mVertical) {
                if (mGridHeight > 0) {
                    viewSize = mGridHeight;
                } else {
                    // Integer division drops the remainder, e.g. width 1081 with 4 columns gives
                    // 270.
                    viewSize = getWidth() / mGridNum;
                }
            } else {
                if (mGridWidth > 0) {
                    viewSize = mGridWidth;
                } else {
                    viewSize = getHeight() / mGridNum;
                }
            }
            mAdapter.setupViewSize(mVertical, viewSize);
            // The old preloader is detached before one bound to the new adapter is added, so
            // scroll events drive only the current adapter.
            removeOnScrollListener(mPreloader);
            mPreloader = new SMediaLibPreloader(getContext(), mAdapter, mGridNum * PRELOAD_MAX_PER_GRID);
            addOnScrollListener(mPreloader);

            // Once an adapter has existed, swapAdapter with true removes and recycles the old
            // adapter's views.
            if (hasAdapter) {
                this.swapAdapter(mAdapter, true);
            } else {
                setAdapter(mAdapter);
            }
        }
    }

    /**
     * Without an owner, nothing is registered and the callback is not stored. LoaderManager reuses
     * an existing loader with the same id, so these arguments apply only when no such loader
     * exists yet.
     */
    public void initLoader(SActivityBase owner, String folderPath, int matchType, OnLoadFinished onLoadFinished) {
        mOwner = owner;
        if (mOwner != null) {
            mOnLoadFinished = onLoadFinished;

            Bundle args = new Bundle();
            args.putString("folderPath", folderPath);
            args.putInt("loadType", matchType);
            mOwner.getSupportLoaderManager().initLoader(R.id.slib_media_lib_loader_id, args, this);
        }
    }

    /**
     * Empties the current library's folder and item lists, then restarts the loader with new
     * arguments; does nothing unless initLoader set an owner.
     */
    public void restartLoader(String folderPath, int matchType) {
        if (mOwner != null) {
            if (mMediaLibrary != null) {
                mMediaLibrary.mediaFolderList.clear();
                mMediaLibrary.mediaInfoList.clear();
            }
            Bundle args = new Bundle();
            args.putString("folderPath", folderPath);
            args.putInt("loadType", matchType);
            mOwner.getSupportLoaderManager().restartLoader(R.id.slib_media_lib_loader_id, args, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<SMediaLibrary> loader) {
    }

    /**
     * Ignored until the first adapter exists. A null path keeps the current folder and just
     * rebuilds; child views are removed before the adapter is replaced.
     */
    public void refreshTo(String folderPath) {
        if (mAdapter != null) {
            removeAllViews();
            if (folderPath != null) {
                mCurFolderPath = folderPath;
            }
            initRecycleView();
        }
    }

    @Override
    public Loader<SMediaLibrary> onCreateLoader(int id, Bundle args) {
        Loader<SMediaLibrary> loader = null;

        if (id == R.id.slib_media_lib_loader_id) {
            // The folder path is recorded here so the rebuild in onLoadFinished shows that folder;
            // the loader itself receives only the load type.
            mCurFolderPath = args.getString("folderPath", "");
            args.getBoolean("needToLoadFolders");
            int loadType = args.getInt("loadType", 0);
            loader = new SMediaLibraryLoader(this.getContext(), loadType);
        }

        // Null for any other id.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SMediaLibrary> loader, SMediaLibrary mediaLibrary) {
        if (DEBUG) log("onLoadFinished");
        // The adapter is rebuilt before the callback runs, so the callback can already query the
        // new selection state.
        mMediaLibrary = mediaLibrary;
        initRecycleView();

        if (mOnLoadFinished != null) {
            mOnLoadFinished.onLoadFinished(mediaLibrary);
        }
    }

    private static void log(String cont) {
        if (!DEBUG) return;
        Log.d(TAG, cont);
    }

    private View.OnClickListener mOnBlankClickListener;

    public void setOnBlankClickListener(View.OnClickListener l) {
        mOnBlankClickListener = l;
    }

    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        if (mAdapter != null) mAdapter.setOnClickListener(l);
    }

    private OnLongClickListener mOnLongClickListener;

    public void setOnLongClickListener(SMediaLibView.OnLongClickListener l) {
        mOnLongClickListener = l;
        if (mAdapter != null) mAdapter.setOnLongClickListener(l);
    }

    private OnTouchListener mOnTouchListener;

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        if (mAdapter != null) mAdapter.setOnTouchListener(l);
        mOnTouchListener = l;
    }

    private boolean mScrollEnabled = true;

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        boolean result;
        Log.i(TAG, "dispatchTouchEvent " + action);
        // A disabled view consumes every event without passing it on. With scrolling off, children
        // are bypassed and the event goes straight to onTouchEvent, where it only fires the
        // blank-area listener.
        if (!isEnabled()) {
            result = true;
        } else if (mScrollEnabled) {
            result = super.dispatchTouchEvent(ev);
        } else {
            result = onTouchEvent(ev);
            Log.i(TAG, "d result " + result);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (mScrollEnabled)  {
            // A single tap recognised by the gesture detector counts as a blank-area click; other
            // events fall through to normal RecyclerView handling.
            result = mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        } else {
            // With scrolling off, every event arriving here calls the blank listener and reports
            // itself unhandled.
            if (mOnBlankClickListener != null) mOnBlankClickListener.onClick(this);
        }
        return result;
    }

    /**
     * Field initialisers run after the superclass constructor, so getContext() already returns the
     * view's context here.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) mOnBlankClickListener.onClick(SMediaLibView.this);
            return true;
        }
    });

    /**
     * Returns an empty list rather than null before any adapter exists.
     */
    public List<SMediaInfo> getSelectedItems() {
        if (mAdapter != null) return mAdapter.getSelectedItems();
        return new ArrayList<>();
    }

    /**
     * Before the first adapter exists, the paths are kept and applied by initRecycleView;
     * afterwards they go straight to the adapter and the pending array is dropped.
     */
    public void setSelectedItems(String[] pathArr) {
        if (mAdapter != null) {
            mPathArr = null;
            mAdapter.setSelectedItems(pathArr);
        } else {
            mPathArr = pathArr;
        }
    }

    public void selectItem(int index) {
        if (mAdapter != null) mAdapter.selectItem(index);
    }

    public static String getLastTakePhotoFileName() {
        return SMediaLibViewAdapter.getLastTakePhotoFileName();
    }

    public interface OnClickListener {
        void onClick(SMediaInfo mediaInfo, int index);
    }

    public interface OnLongClickListener {
        boolean onLongClick(SMediaInfo mediaInfo, boolean selected);
    }
}
