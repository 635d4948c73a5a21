/*
 * Binds one row of an option list and forwards row clicks to an EventHandler. From its fields it
 * sets the divider line size, the title height and text style, and an optional icon. SOptionMenu
 * copies an Item's fields into a new SOptionItem and sets its handler. getLayoutResMap gives the
 * list the layout for this row's view type.
 */
package com.velsadex.slib.dialog;

import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SOptionItem extends SListViewItem {
    private static final String TAG = "SOptionItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_OPTION = 1;

    /**
     * Total row height in dp; the title gets this minus the line thickness.
     */
    static final float ITEM_HEIGHT_DP = 48;

    /**
     * icon and title are resource ids where 0 means unset; a zero title makes the row show cont
     * instead.
     */
    int icon;
    int title;
    String cont;
    int fontSizeDp = 14;
    int fontColor = 0xFF666666;
    float lineSizeDp = 0.5f;
    int lineMarginDp = 15;
    boolean centerText = false;

    /**
     * ViewType must match the key in getLayoutResMap so the list can pick this row's layout.
     */
    SOptionItem() {
        ViewType = ITEM_TYPE_OPTION;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_OPTION, R.layout.slib_item_option);
        return layoutResMap;
    }

    interface EventHandler {
        void onClick(SOptionItem item);
    }

    private EventHandler mEventHandler;

    @Override
    protected void setupView(final View view) {
        // A null view has nothing to bind.
        if (view == null)
            return;

        View mainView = view.findViewById(R.id.slib_item_option);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null)
                    mEventHandler.onClick(SOptionItem.this);
            }
        });

        View layLine = view.findViewById(R.id.slib_lay_item_line);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layLine.getLayoutParams();
        layoutParams.height = SScreen.dp2Px(lineSizeDp);
        layoutParams.leftMargin = SScreen.dp2Px(lineMarginDp);
        layoutParams.rightMargin = SScreen.dp2Px(lineMarginDp);
        layLine.setLayoutParams(layoutParams);

        TextView tvTitle = view.findViewById(R.id.slib_iv_item_title);
        layoutParams = (ViewGroup.MarginLayoutParams) tvTitle.getLayoutParams();
        // The title and the divider share the row height: with the default 0.5 dp line the title
        // is 47.5 dp tall, so the row stays 48 dp.
        layoutParams.height = SScreen.dp2Px(ITEM_HEIGHT_DP - lineSizeDp);
        layoutParams.leftMargin = SScreen.dp2Px(lineMarginDp);
        layoutParams.rightMargin = SScreen.dp2Px(lineMarginDp);
        tvTitle.setLayoutParams(layoutParams);
        String itemTitle = title != 0 ? view.getContext().getString(title) : cont;
        // Centered text is centered on both axes; otherwise it is only centered vertically.
        tvTitle.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        tvTitle.setTextColor(fontColor);
        tvTitle.setText(itemTitle);

        ImageView ivIcon = view.findViewById(R.id.slib_iv_item_icon);
        // An icon id of 0 hides the image view instead of loading a resource.
        if (icon == 0)
            ivIcon.setVisibility(View.GONE);
        else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(icon);
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String cont) {
    }
}
