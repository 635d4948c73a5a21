/*
 * Represents one row of a discovery list in one of three kinds: an article card, a text row (the
 * timestamp type) or a bottom row. The constructor used fixes the row's view type, and
 * getLayoutResMap maps each type to its layout. When the list calls setupView, it binds that
 * layout: extra top margin for the first row, a body click forwarded to the event handler, the
 * name text, and the article cover.
 */
package com.velsadex.slib.content;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SDiscoveryItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDiscoveryItem";

    /**
     * Each constructor sets one of these codes, and getLayoutResMap keys its layouts by them, so
     * they must stay distinct.
     */
    private static final int ITEM_TYPE_CARD = 1;
    private static final int ITEM_TYPE_TIMESTAMP = 2;
    private static final int ITEM_TYPE_BOTTOM = 3;

    private static final int TOP_MARGIN_DP = 14;

    SArticle article;
    private String text;
    private EventHandler mEventHandler;

    SDiscoveryItem(SArticle art) {
        super();
        article = art;
        ViewType = ITEM_TYPE_CARD;
    }

    SDiscoveryItem(String t) {
        super();
        text = t;
        ViewType = ITEM_TYPE_TIMESTAMP;
    }

    SDiscoveryItem() {
        super();
        ViewType = ITEM_TYPE_BOTTOM;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray arr = new SparseIntArray();
        arr.put(ITEM_TYPE_CARD, R.layout.slib_item_dsc_card);
        arr.put(ITEM_TYPE_TIMESTAMP, R.layout.slib_item_dsc_timestamp);
        arr.put(ITEM_TYPE_BOTTOM, R.layout.slib_item_dsc_bottom);
        return arr;
    }

    @Override
    protected void setupView(View view) {
        if (null != view) {
            // Only the row at position 0 gets the extra top margin. The view's layout params must
            // be MarginLayoutParams, or the cast fails.
            if (position == 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.topMargin = SScreen.dp2Px(TOP_MARGIN_DP);
                view.setLayoutParams(layoutParams);
            }

            View vbody = view.findViewById(R.id.item_lay_body);
            if (vbody != null) {
                // The handler is read at click time, so setEventHandler may be called before or
                // after binding.
                vbody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != mEventHandler)
                            mEventHandler.onClick(SDiscoveryItem.this);
                    }
                });
            }

            TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
            if (null != tvName) {
                // Card rows show the article name. Other rows show text, which stays null for a
                // bottom row unless setText was called.
                if (null != article)
                    tvName.setText(article.name);
                else
                    tvName.setText(text);
            }

            ImageView ivCover = (ImageView) view.findViewById(R.id.item_iv_cover);
            // Only card rows hold an article, so only they load a cover image.
            if (null != article) {
                article.showCover(view.getContext(), ivCover);
            }
        }
    }

    void setText(String t) {
        text = t;
    }

    void setEventHandler(EventHandler h) {
        mEventHandler = h;
    }

    private static void log(String cont) {
    }

    interface EventHandler {
        void onClick(SDiscoveryItem item);
    }
}
