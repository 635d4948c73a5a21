/*
 * A RecyclerView that owns its adapter and layout manager. Callers hand it a list of SListViewItem
 * and a map from view type to layout resource through init or setItemList. It then installs a
 * linear or grid manager and attaches the internal SListViewAdapter. Layout work waits until the
 * view has a nonzero width or height; at that point the stored size in dp is applied and the
 * adapter is set up. Touch events go through a gesture detector that reports taps on the list
 * itself, and scrolling can be turned off so that events skip RecyclerView handling. Each bound
 * row gets the current colorful mode and font size from SConfigsBase.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SColorfulModeInterface;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class SListView extends RecyclerView implements SColorfulModeInterface {
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;

    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    public static final int ENTER_ANIM_DISABLED = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;

    public static final int LOOP_UNLIMITED = -1;

    /**
     * Stays true until tryInitLayout sees a nonzero size. While it is true, setSizeDp only stores
     * its value and the layout-change listener keeps retrying.
     */
    private boolean mLayoutPending = true;

    private boolean mVertical = true;
    private int mSizeDp;
    private int mGridNum;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    private SparseIntArray mLayoutResMap;
    private List<SListViewItem> mItemList;
    private int mLoopedCnt;
    /**
     * Records whether super.setAdapter has been called with mAdapter. The first notify call
     * attaches the adapter, and later calls only notify it.
     */
    private boolean mAdapterAlreadySet = false;
    private boolean mScrollEnabled = true;
    private int mEnterAnim;

    private View.OnClickListener mOnBlankClickListener;
    private View.OnTouchListener mOnTouchListener;
    private SListViewAdapter mAdapter;
    private ScrollHandler mScrollHandler;
    private SColorfulModeInterface.Helper mColorfulModeHelper = new SColorfulModeInterface.Helper();
    private SResizableFontManager mResizableFontManager = new SResizableFontManager();

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The order matters. initRecycleView must create mAdapter before tryInitLayout, because
     * update() uses it. setupLayoutManager(null) installs a plain manager before any list exists.
     */
    private void init() {
        mLayoutPending = true;
        setupLayoutManager(null);
        mAdapterAlreadySet = false;
        initRecycleView();

        tryInitLayout();

        // In the constructor the view normally has zero size, so this listener retries once layout
        // gives it one. After the first success mLayoutPending is false and the listener does
        // nothing more.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("onLayoutChange " + getWidth() + "," + getHeight());
                if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                    log("onLayoutChange in");
                    tryInitLayout();
                }
            }
        });
    }

    private void tryInitLayout() {
        log("tryInitLayout");
        if (getWidth() > 0 || getHeight() > 0) {
            log("tryInitLayout in");
            // Cleared before setSizeDp, because setSizeDp only touches layout params when nothing
            // is pending.
            mLayoutPending = false;

            setSizeDp(mSizeDp);

            update();
        }
    }

    private void initRecycleView() {
        log("initRecycleView");

        // Uses the empty-view values read by initStyleable, which is why the constructor calls
        // initStyleable before init.
        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        // Runs on every bind of a non-placeholder row and reads the global modes each time, so a
        // change in SConfigsBase shows up as rows are rebound.
        mAdapter.setUpdater(new SListViewAdapter.Updater() {
            @Override
            public void onUpdate(View itemView) {
                //update colorful mode
                int newColorfulMode = SConfigsBase.getColorfulMode();
                mColorfulModeHelper.updateColorfulMode(itemView, newColorfulMode);

                //update font size
                int mode = SConfigsBase.getFontSize();
                mResizableFontManager.update(itemView, mode);
            }
        });

        // Clearing first leaves this single internal scroll listener, which forwards events to
        // mScrollHandler.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);

                if (mScrollHandler != null) {
                    // Any state other than idle counts as a start. Dragging followed by settling
                    // therefore calls onStartScroll twice before one onEndScroll.
                    if (newState == SCROLL_STATE_IDLE) {
                        mScrollHandler.onEndScroll((SListView) recyclerView);
                    } else {
                        mScrollHandler.onStartScroll((SListView) recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);

                if (mScrollHandler != null) {
                    mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
                }
            }
        });

        if (mOnTouchListener != null) {
            mAdapter.setOnTouchListener(mOnTouchListener);
        }
    }

    private void update() {
        if (mItemList != null) {
            if (mAdapterAlreadySet) {
                mAdapter.notifyDataSetChanged();
            } else {
                setupLayoutManager(mItemList);
                mAdapter.init(mItemList, mLayoutResMap);
                mAdapter.setLoopedCnt(mLoopedCnt);
                mAdapter.setEnterAnim(mEnterAnim);
                super.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mAdapterAlreadySet = true;

                notifyDataChange();
            }
        }
    }

    /**
     * Encodes the installed manager's shape: +1 for grid, +10 for vertical, and -1 before any is
     * set. For example, a vertical grid is 11 and a horizontal linear list is 0.
     */
    private int mLayoutManagerId = -1;
    private void setupLayoutManager(List<SListViewItem> list) {
        LinearLayoutManager layoutManager;
        int gridNum = mGridNum;
        int id = 0;

        // An empty list forces a linear manager, so the single placeholder row is not laid out as
        // a grid cell.
        if (list != null && list.isEmpty()) {
            gridNum = 0;
        }

        if (gridNum > 1) {
            layoutManager = new GridLayoutManager(getContext(), gridNum);
            id += 1;
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        if (mVertical) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            id += 10;
        } else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        // The manager is swapped only when the shape code changes. Calling again with the same
        // settings keeps the installed manager and drops the new one. Going from a 3-column
        // vertical grid (11) to an empty list (10) installs a linear manager.
        if (mLayoutManagerId != id) {
            mLayoutManagerId = id;
            super.setLayoutManager(layoutManager);
        }
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);

        mGridNum = a.getInt(R.styleable.SListView_gridNum, 1);
        // Clamps to 1..6. For example, 0 or a negative value becomes 1, and 9 becomes 6.
        if (mGridNum <= GRID_NUM_MIN) {
            mGridNum = GRID_NUM_MIN;
        }
        if (mGridNum >= GRID_NUM_MAX) {
            mGridNum = GRID_NUM_MAX;
        }

        // empty view
        mEmptyResId = a.getResourceId(R.styleable.SListView_srcEmpty, 0);
        mEmptyPhrase = a.getString(R.styleable.SListView_textEmpty);
        if (mEmptyPhrase == null) {
            mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        }
        // If the attributes are absent, the defaults are opaque gray text at 14dp, converted to
        // pixels.
        mEmptyPhraseColor = a.getColor(R.styleable.SListView_textEmptyColor, 0xff666666);
        mEmptyPhraseSize = a.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14));

        a.recycle();
    }

    /**
     * Only stores the flag. It takes effect at the next setupLayoutManager call that changes the
     * shape code, and in setSizeDp.
     */
    public void setOrientation(final boolean vert) {
        mVertical = vert;
    }

    /**
     * Sets the height when vertical and the width when horizontal. For example, with 200 the
     * height becomes SScreen.dp2Px(200). Values of 0 or below leave the layout params alone. While
     * layout is pending, tryInitLayout reapplies the stored value later.
     */
    public void setSizeDp(final int sizeDp) {
        log("setSizeDp");
        mSizeDp = sizeDp;
        if (mSizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (mVertical) {
                lp.height = SScreen.dp2Px(mSizeDp);
            } else {
                lp.width = SScreen.dp2Px(mSizeDp);
            }
            setLayoutParams(lp);
        }
    }

    /**
     * Package-private accessors that the adapter uses to size rows.
     */
    boolean isVertical() {
        return mVertical;
    }

    int getGridNum() {
        return mGridNum;
    }

    /**
     * A null phrase, a zero color or a size of 0 or below keeps the current value, but the image
     * resource is always replaced. The adapter gets the merged values, which show the next time
     * the placeholder is bound.
     */
    public void setEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        if (emptyPhrase != null) {
            mEmptyPhrase = emptyPhrase;
        }
        if (emptyPhraseColor != 0) {
            mEmptyPhraseColor = emptyPhraseColor;
        }
        if (emptyPhraseSize > 0) {
            mEmptyPhraseSize = emptyPhraseSize;
        }
        if (mAdapter != null) {
            mAdapter.updateEmptyUi(emptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        }
    }

    public int getPosition() {
        // The cast holds because setupLayoutManager only installs LinearLayoutManager or its
        // subclass GridLayoutManager, and the public setter ignores any other manager. In a looped
        // list this is the raw adapter position, not the item index.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.findFirstVisibleItemPosition();
        }

        return 0;
    }

    /**
     * Returns -1 for a null view or when there is no manager. Otherwise it returns the view's
     * adapter position.
     */
    public int getPosition(View view) {
        if (view != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null) {
                return layoutManager.getPosition(view);
            }
        }

        return -1;
    }

    /**
     * Counts the child views the layout manager has attached, which can include partly visible
     * rows.
     */
    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.getChildCount();
        }

        return 0;
    }

    public void setOnBlankClickListener(OnClickListener onBlankClickListener) {
        mOnBlankClickListener = onBlankClickListener;
    }

    /**
     * Does not call super, so the listener is never set on the view itself. It is stored so that
     * rows bound by the adapter forward to it and so that onTouchEvent can use it when scrolling
     * is off.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        if (mAdapter != null) {
            mAdapter.setOnTouchListener(onTouchListener);
        }
        mOnTouchListener = onTouchListener;
    }

    /**
     * Only sees events that reach this view's onTouchEvent while scrolling is enabled. Every
     * single tap-up calls the blank-click listener, if one is set.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SListView.this);
            }
            return true;
        }
    });

    /**
     * On the first call of any notify method, the adapter is attached and no notification is sent,
     * since setting an adapter already makes RecyclerView relayout. notifyDataChanged also calls
     * refreshDrawableState on later calls.
     */
    public void notifyDataChange() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataChanged() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
            refreshDrawableState();
        }
    }

    /**
     * The position is the adapter position; in a looped list it is not the item index.
     */
    public void notifyDataChanged(final int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemChanged(position);
            refreshDrawableState();
        }
    }

    public void notifyDataInserted(final int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemInserted(position);
            refreshDrawableState();
        }
    }

    public void notifyDataRemoved(final int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemRemoved(position);
            refreshDrawableState();
        }
    }

    /**
     * Returns true only when a vertical manager is installed, since both installed manager types
     * allow scrolling only along their orientation.
     */
    public boolean canScrollVertically() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        return layoutManager != null && layoutManager.canScrollVertically();
    }

    /**
     * Stores the list and type map so update() can use them once layout is ready. Each map key is
     * a ViewType and its value a layout resource; the adapter throws for a type with no entry.
     * Because this attaches the adapter, a later tryInitLayout takes update's notify-only branch.
     */
    public void init(final List<SListViewItem> itemList, final SparseIntArray layoutResMap) {
        log("init");
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
        log("init in");
        setupLayoutManager(itemList);
        mAdapter.init(itemList, layoutResMap);

        notifyDataChange();
    }

    /**
     * Keeps the existing type map, so new items must use view types already in it.
     */
    public void setItemList(final List<SListViewItem> itemList) {
        mItemList = itemList;
        setupLayoutManager(itemList);
        mAdapter.setItemList(itemList);
        notifyDataChange();
    }

    /**
     * A negative count such as LOOP_UNLIMITED gives Integer.MAX_VALUE rows for a non-empty list. A
     * count above 1 repeats the list; for example, 4 items with a count of 3 gives 12 rows. A
     * count of 0 or 1 shows the list once. No notification is sent here.
     */
    public void setLoopedCnt(final int loopedCnt) {
        mLoopedCnt = loopedCnt;
        mAdapter.setLoopedCnt(loopedCnt);
    }

    public boolean isLooped() {
        return mAdapter.isLooped();
    }

    public void setEnterAnim(final int enterAnim) {
        mEnterAnim = enterAnim;
        mAdapter.setEnterAnim(enterAnim);
    }

    /**
     * Ignored; only the internal adapter is attached, through super.setAdapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        Log.w(TAG, "No need to setAdapter anymore.");
    }

    @Override
    public final void setLayoutManager(LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    public void setScrollEnabled(final boolean enable) {
        mScrollEnabled = enable;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public interface ScrollHandler {
        void onStartScroll(final SListView view);
        void onEndScroll(final SListView view);
        void onScrolled(final SListView view, int dx, int dy);
    }

    public void setScrollHandler(final ScrollHandler handler) {
        mScrollHandler = handler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled list consumes every event, and none reach its children.
        if (!isEnabled()) {
            return true;
        }

        if (mScrollEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            // When scrolling is off, events skip the children and RecyclerView's dispatch and go
            // straight to onTouchEvent below.
            return onTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScrollEnabled) {
            // When the detector reports an event as handled, as on the release of a single tap,
            // super.onTouchEvent is skipped for that event.
            return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
        } else {
            // With scrolling off, only the stored touch listener can consume events. Without one,
            // the event is reported as unhandled.
            return mOnTouchListener != null && mOnTouchListener.onTouch(this, ev);
        }
    }

    /**
     * Does nothing; per-row colors are applied by the adapter's Updater when each row is bound.
     */
    @Override
    public void updateColorfulMode(int mode) {

    }

    /**
     * Registers a rule with the helper that the Updater applies to each bound row.
     */
    @Override
    public void addColorfulItem(int id, int srcMode, ColorfulType type, int colorMode) {
        mColorfulModeHelper.addColorfulItem(id, srcMode, type, colorMode);
    }

    /**
     * Registers an id with three sizes in the font manager, which the Updater applies to each
     * bound row using SConfigsBase.getFontSize().
     */
    public void addResizableFontItem(int id, int small, int normal, int large) {
        mResizableFontManager.addItem(id, small, normal, large);
    }
}
