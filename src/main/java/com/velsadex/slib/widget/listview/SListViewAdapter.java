/*
 * Turns SListView's item list into rows: each item's ViewType selects a layout through the type
 * map, and the item's setupView fills the inflated view. An empty list shows one placeholder row
 * built from a library layout with the configured image and phrase. A loop count makes the list
 * repeat: getItemCount reports a larger count, and getItemViewType and onBindViewHolder reduce
 * positions modulo the list size. After binding, the Updater from SListView runs and an enter
 * animation may start.
 */
package com.velsadex.slib.widget.listview;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final String TAG = "SListViewAdapter";
    private static final boolean DEBUG = false;

    private SListView mListView;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    private int mLoopedCnt;
    private SparseIntArray mLayoutResMap;
    private List<SListViewItem> mItemList;

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }

    SListViewAdapter(SListView listView, int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        super();
        mListView = listView;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;

        mLoopedCnt = 0;
    }

    void updateEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
    }

    void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    void setItemList(final List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    void setLoopedCnt(final int loopedCnt) {
        mLoopedCnt = loopedCnt;
    }

    /**
     * True for any nonzero count, including 1 and negative values, so positions are reduced modulo
     * the size even when the count is not multiplied.
     */
    boolean isLooped() {
        return mLoopedCnt != 0;
    }

    private View.OnTouchListener mOnTouchListener = null;
    void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (parent == null || mListView == null) {
            return null;
        }

        int layoutResId;

        if (viewType == SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
            layoutResId = R.layout.slib_item_list_empty;
        } else {
            // SparseIntArray.get returns 0 for a missing key, so both a missing map and an unknown
            // type reach the exception below.
            layoutResId = (mLayoutResMap != null)? mLayoutResMap.get(viewType) : 0;
        }

        if (layoutResId == 0) {
            throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);

        // A row whose layout declares a height of 0 (vertical) or width of 0 (horizontal) gets the
        // list's cross size divided by the column count. For example, a list 1080 px wide with 3
        // columns gives 360 px rows. If this runs before layout, the list size is still 0.
        if (viewType != SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            int gridNum = mListView.getGridNum();
            if (gridNum <= 0) {
                gridNum = 1;
            }
            if (mListView.isVertical()) {
                if (lp.height == 0) {
                    lp.height = mListView.getWidth() / gridNum;
                    itemView.setLayoutParams(lp);
                }
            } else {
                if (lp.width == 0) {
                    lp.width = mListView.getHeight() / gridNum;
                    itemView.setLayoutParams(lp);
                }
            }
        }

        return new SListViewAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SListViewAdapter.ViewHolder holder, int position) {
        if (holder == null || mListView == null) {
            return;
        }

        // An empty list reports one row, so position 0 is the placeholder. When the loop count is
        // above 1, the count is size × count = 0, so no placeholder appears.
        if (position == 0 && mItemList.size() == 0) {
            setupEmptyItemView(holder.itemView);
        } else {
            if (isLooped() && mItemList.size() > 0) {
                // With 5 items, position 12 binds item 2.
                position %= mItemList.size();
            }
            if (position >= mItemList.size()) {
                throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }

            // Stores the reduced index on the item before setupView runs. In a looped list the
            // same item object gets the same value on every repeat.
            mItemList.get(position).position = position;
            View itemView = holder.itemView;
            // The wrapper reads mOnTouchListener at touch time, so a listener set later still
            // reaches rows already bound. With no listener it returns false and leaves the event
            // to the row.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
                }
            });

            mItemList.get(position).setupView(itemView);

            // Runs after setupView, so the colorful and font rules are applied last.
            if (mUpdater != null) {
                mUpdater.onUpdate(itemView);
            }

            setAnimation(holder.itemView, position);
        }
    }

    /**
     * The highest index animated so far. Only rows above it animate, so scrolling back does not
     * replay the animation. Since it receives reduced indexes, rows after the first pass of a
     * looped list never animate, and the value is not reset when the list changes.
     */
    private int mLastAnimPosition = -1;
    private void setAnimation(View viewToAnimate, int position) {
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED) {
            return;
        }

        if (position > mLastAnimPosition) {
            int animId;
            switch (mEnterAnim) {
                case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                    animId = R.anim.abc_slide_in_bottom;
                    break;

                case SListView.ENTER_ANIM_EN_FADE_IN:
                    animId = R.anim.abc_fade_in;
                    break;

                default:
                    return;
            }
            Animation animation = AnimationUtils.loadAnimation(mListView.getContext(), animId);
            viewToAnimate.startAnimation(animation);
            mLastAnimPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // A negative loop count with items gives Integer.MAX_VALUE rows, and a count above 1 gives
        // size × count. Otherwise the count is the list size, or 1 for the placeholder. The null
        // check creates an empty list so that the bind path can call size().
        if (mLoopedCnt < 0 && mItemList != null && mItemList.size() > 0) {
            return Integer.MAX_VALUE;
        } else if (mLoopedCnt > 1) {
            return mItemList.size() * mLoopedCnt;
        }

        if (mItemList == null) {
            mItemList = new ArrayList<>();
        }

        return (mItemList.size() > 0)? mItemList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList != null) {
            // Uses the same modulo reduction as onBindViewHolder, so both resolve an adapter
            // position to the same item.
            if (isLooped() && mItemList.size() > 0) {
                position %= mItemList.size();
            }
            if (position < mItemList.size()) {
                return mItemList.get(position).ViewType;
            } else if (position == 0 && mItemList.size() <= 0) {
                return SListViewItem.ITEM_TYPE_EMPTY_ITEM;
            } else {
                throw new IllegalArgumentException("[getItemViewType] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        } else {
            return super.getItemViewType(position);
        }
    }

    private void setupEmptyItemView(final View parent) {
        if (parent == null) {
            return;
        }

        ImageView imageView = (ImageView) parent.findViewById(R.id.slib_iv_list_empty);
        TextView phrase = (TextView) parent.findViewById(R.id.slib_tv_list_empty);
        if (imageView != null) {
            imageView.setImageResource(mEmptyResId);
        }
        if (phrase != null) {
            phrase.setText(mEmptyPhrase);
            phrase.setTextColor(mEmptyPhraseColor);
            // The size is stored in pixels, so it is converted back because setTextSize(float)
            // expects scaled-pixel units.
            phrase.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
        }
    }

    private int mEnterAnim = SListView.ENTER_ANIM_DISABLED;
    void setEnterAnim(final int enterAnim) {
        mEnterAnim = enterAnim;
    }

    /**
     * Set by SListView to apply colorful mode and font size to each freshly bound row.
     */
    interface Updater {
        void onUpdate(final View itemView);
    }
    private Updater mUpdater;
    void setUpdater(final Updater updater) {
        mUpdater = updater;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
