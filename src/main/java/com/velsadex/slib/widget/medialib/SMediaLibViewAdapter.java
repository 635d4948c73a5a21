/*
 * Shows media entries in a RecyclerView grid with Glide thumbnails and keeps an ordered
 * multi-selection, capped at a maximum. Selection is stored as adapter positions in the order they
 * were picked, and each selected cell shows its 1-based place in that order. Callers should call
 * setupViewSize before any cell is created, because the size is applied only when a cell is
 * inflated. setSelectedItems, selectItem and the per-cell selector all change the same position
 * list and then rebind. Clicks, long clicks and touches on a cell are passed to the listeners set
 * from outside, if any.
 */
package com.velsadex.slib.widget.medialib;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SMediaLibViewAdapter extends RecyclerView.Adapter<SMediaLibViewAdapter.ViewHolder>
        implements ListPreloader.PreloadSizeProvider<SMediaInfo>,
        ListPreloader.PreloadModelProvider<SMediaInfo> {
    private static final String TAG = SMediaLibViewAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }

    private static final int CORNER_RADIUS_DP = 2;
    private static final int VIEW_TYPE_PICTURE = 1;

    private float mViewSize;
    private SActivityBase mOwner;
    /**
     * Entries are looked up by adapter position, so position stays the key for selection, ids and
     * clicks.
     */
    private final List<SMediaInfo> mMediaInfoList;
    /**
     * Selected positions in selection order, with no duplicates and never more than mSelMax
     * entries; a value's index plus one is the number shown on that cell.
     */
    private List<Integer> mSelItemIndexList = new ArrayList<>();
    private boolean mVertical = true;
    private int mMarginSize;
    private int mSelMax;
    private static String sLastTakePhotoFileName = "";
    private SMediaLibView.OnClickListener mOnClickListener = null;
    private SMediaLibView.OnLongClickListener mOnLongClickListener = null;
    private View.OnTouchListener mOnTouchListener = null;

    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private View mItemView;

        ViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;

            imageView = itemView.findViewById(R.id.item_iv_img);
        }

        View getItemView() {
            return mItemView;
        }
    }

    SMediaLibViewAdapter(SActivityBase owner, List<SMediaInfo> mediaInfoList, int marginSize, int selMax) {
        this.mOwner = owner;
        this.mMediaInfoList = mediaInfoList;
        this.mMarginSize = marginSize;
        this.mSelMax = selMax;
        this.mSelItemIndexList.clear();

        // Stable ids come from getItemId, which returns each entry's raw id, so those ids must be
        // unique within the list.
        setHasStableIds(true);
    }

    /**
     * Only cells inflated after this call get the new size. In vertical mode it sets the cell
     * height and otherwise the width, rounded to the nearest pixel, e.g. 120.6 becomes 121.
     */
    void setupViewSize(boolean vertical, float size) {
        this.mVertical = vertical;
        this.mViewSize = size;
    }

    void setOnClickListener(SMediaLibView.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    void setOnLongClickListener(SMediaLibView.OnLongClickListener onLongClickListener) {
        this.mOnLongClickListener = onLongClickListener;
    }

    void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }

    /**
     * Returns entries in the order they were selected and skips stored positions that no longer
     * fall inside the list.
     */
    List<SMediaInfo> getSelectedItems() {
        List<SMediaInfo> selectedItems = new ArrayList<>();
        for (int pos : mSelItemIndexList) {
            if (pos >= 0 && pos < mMediaInfoList.size()) {
                selectedItems.add(mMediaInfoList.get(pos));
            }
        }

        return selectedItems;
    }

    /**
     * A null or empty array leaves the current selection as it is; otherwise the selection is
     * rebuilt in the order of the given paths.
     */
    void setSelectedItems(String[] paths) {
        if (paths != null && paths.length > 0) {
            mSelItemIndexList.clear();

            for (String path : paths) {
                if (path != null) {
                    log("path " + path);
                    for (int i = 0; i < mMediaInfoList.size(); i++) {
                        SMediaInfo info = mMediaInfoList.get(i);
                        // A path that starts with "/" may match the entry's file path, and any
                        // path may match the entry's URI string; matches past the cap or already
                        // chosen are dropped.
                        if (info != null &&
                                ((path.indexOf("/") == 0 && path.equals(info.filePath))
                                        || (path.equals(info.uri.toString())))) {
                            int index = mSelItemIndexList.indexOf(i);

                            if (index < 0 && mSelItemIndexList.size() < mSelMax) {
                                mSelItemIndexList.add(i);
                            }
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    void selectItem(int pos) {
        log("selectItem " + pos);
        int index = mSelItemIndexList.indexOf(pos);

        log("index " + index);
        // Does nothing when the position is already selected or the cap is reached.
        if (index < 0 && mSelItemIndexList.size() < mSelMax) {
            mSelItemIndexList.add(pos);

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_PICTURE;
    }

    @Override
    public SMediaLibViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        @LayoutRes int layoutResId = R.layout.slib_item_media_lib_recycle_view;

        // Inflated with the parent but not attached, so the parent's layout params apply to the
        // cell.
        View item = LayoutInflater.from(mOwner).inflate(layoutResId, parent, false);

        ViewHolder holder = new ViewHolder(item);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        // The margin is set on every side of the image, which leaves a gap between neighbouring
        // thumbnails.
        params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        holder.imageView.setLayoutParams(params);

        if (mViewSize > 0) {
            ViewGroup.LayoutParams itemParams = item.getLayoutParams();
            if (mVertical) {
                itemParams.height = (int) (mViewSize + 0.5f);
            }
            else {
                itemParams.width = (int) (mViewSize + 0.5f);
            }
            item.setLayoutParams(itemParams);
        }

        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        if (pos < mMediaInfoList.size()){
            View itemView = holder.getItemView();

            SMediaInfo mediaInfo = mMediaInfoList.get(pos);
            // The signature joins MIME type, modification time and orientation into Glide's cache
            // key, so a changed file gets a new thumbnail instead of a cached one.
            MediaStoreSignature signature = new MediaStoreSignature(
                    mediaInfo.mimeType,
                    mediaInfo.dateModified,
                    mediaInfo.orientation);

            Glide.with(mOwner)
                    .load(mediaInfo.uri)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .transforms(new CenterCrop(), new RoundedCorners(SScreen.dp2Px(CORNER_RADIUS_DP)))
                            .signature(signature))
                    .into(holder.imageView);

            // The listeners capture the position at bind time; they stay correct because every
            // selection change calls notifyDataSetChanged and rebinds the cells.
            holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnLongClickListener != null) {
                        return mOnLongClickListener.onLongClick(mMediaInfoList.get(pos), false);
                    }
                    return false;
                }
            });

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(mMediaInfoList.get(pos), pos);
                    }
                }
            });

            View selView = holder.getItemView().findViewById(R.id.item_lay_sel);
            int index = mSelItemIndexList.indexOf(pos);

            if (selView != null) {
                // The selector is shown only when more than one item may be picked, and then only
                // while there is room or on cells already selected. Example with mSelMax 3: with
                // two picked every selector shows; with three picked only those three show.
                if ((mSelMax > 1) && ((mSelItemIndexList.size() < mSelMax) || (index >= 0))) {
                    selView.setVisibility(View.VISIBLE);
                } else {
                    selView.setVisibility(View.GONE);
                }

                selView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = mSelItemIndexList.indexOf(pos);
                        // Adding the item that reaches the cap rebinds every cell so the
                        // unselected selectors hide. Below the cap, only this cell's number is
                        // updated in place.
                        if (index < 0 && (mSelItemIndexList.size() < mSelMax)) {
                            mSelItemIndexList.add(pos);
                            if (mSelItemIndexList.size() >= mSelMax) {
                                notifyDataSetChanged();
                            }
                        }
                        else if (index >= 0) {
                            mSelItemIndexList.remove(index);
                            notifyDataSetChanged();
                        }

                        // The number view is looked up inside the clicked selector, then set from
                        // the position's new index.
                        TextView tvNum = v.findViewById(R.id.item_tv_num);
                        index = mSelItemIndexList.indexOf(pos);
                        setupNumTextView(tvNum, index);
                    }
                });
            }

            TextView tvNum = holder.getItemView().findViewById(R.id.item_tv_num);
            if (tvNum != null) {
                setupNumTextView(tvNum, index);
            }

            holder.getItemView().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    log("onTouch " + event.getAction());
                    if (mOnTouchListener != null) {
                        return mOnTouchListener.onTouch(v, event);
                    }
                    else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Unselected cells show an empty 15dp marker; selected cells show a 20dp badge with the
     * 1-based order, e.g. index 0 shows "1".
     */
    private void setupNumTextView(TextView tvNum, int index) {
        if (tvNum != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvNum.getLayoutParams();
            if (index < 0) {
                params.width = SScreen.dp2Px(15);
                params.height = SScreen.dp2Px(15);
                tvNum.setText("");
                tvNum.setBackgroundResource(R.drawable.xml_media_lib_unsel_bg);
            } else {
                params.width = SScreen.dp2Px(20);
                params.height = SScreen.dp2Px(20);
                tvNum.setText("" + (index + 1));
                tvNum.setBackgroundResource(R.drawable.xml_media_lib_sel_bg);
            }
            tvNum.setLayoutParams(params);
        }
    }

    @Override
    public long getItemId(int position) {
        return mMediaInfoList.get(position).getRawId();
    }

    @Override
    public int getItemCount() {
        return mMediaInfoList.size();
    }

    @Override
    public int[] getPreloadSize(@NonNull SMediaInfo item, int adapterPosition, int perItemPosition) {
        return null;
    }

    @NonNull
    @Override
    public List<SMediaInfo> getPreloadItems(int position) {
        // A negative position preloads nothing. Any other position preloads the list entry at that
        // position.
        if (position < 0) {
            return new ArrayList<>();
        }

        return Collections.singletonList(mMediaInfoList.get(position));
    }

    @NonNull
    @Override
    public RequestBuilder getPreloadRequestBuilder(@NonNull SMediaInfo item) {
        // Uses the same signature as onBindViewHolder so that a preload and a bind of the same
        // entry share Glide's cache key.
        MediaStoreSignature signature = new MediaStoreSignature(
                item.mimeType,
                item.dateModified,
                item.orientation);

        return Glide.with(mOwner)
                .load(item.uri)
                .apply(new RequestOptions()
                        .centerCrop()
                        .signature(signature));
    }

    static String getLastTakePhotoFileName() {
        return sLastTakePhotoFileName;
    }
}
