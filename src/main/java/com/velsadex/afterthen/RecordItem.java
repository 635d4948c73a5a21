/*
 * Binds one Record to a list row built from one of two layouts, chosen by view type. setupView
 * sets the row's padding, click listener, pin flag, colors, drawables and texts from the record,
 * and passes taps to the EventHandler given through setEventHandler. The position field inherited
 * from SListViewItem decides both the top padding and whether the date shows the weekday.
 */
package com.velsadex.afterthen;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class RecordItem extends SListViewItem {
    private final static String TAG = "RecordItem";
    private final static boolean DEBUG = false;

    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_BIG = 2;

    Record record;
    private EventHandler mEventHandler;

    /**
     * Any type other than ITEM_TYPE_BIG becomes ITEM_TYPE_NORMAL, so ViewType always has a key in
     * getLayoutResMap.
     */
    RecordItem(int type) {
        if (type == RecordItem.ITEM_TYPE_BIG) {
            ViewType = RecordItem.ITEM_TYPE_BIG;
        } else {
            ViewType = RecordItem.ITEM_TYPE_NORMAL;
        }
    }

    /**
     * Maps each view type to its row layout; the keys must match the values ViewType can take.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_list_unit);
        map.put(ITEM_TYPE_BIG, R.layout.item_list_unit_big);
        return map;
    }

    protected void setupView(final View view) {
        if (view != null) {
            final View viewLayItem = view.findViewById(R.id.item_lay_item);
            // Only the first row gets 10dp of top space; every other row has its padding set to
            // zero.
            if (position > 0) {
                viewLayItem.setPadding(0,0,0, 0);
            } else {
                viewLayItem.setPadding(0,SScreen.dp2Px(10),0, 0);
            }
            // The handler is read at click time, so one set after binding still gets the tap; with
            // no handler the tap is ignored.
            viewLayItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null) {
                        mEventHandler.onClick(RecordItem.this, view);
                    }
                }
            });

            View atTopFlag = view.findViewById(R.id.item_iv_at_top);
            // The pin flag is shown only for an atTop record; otherwise, including when record is
            // null, it is GONE and takes no space.
            if (record != null && record.atTop) {
                atTopFlag.setVisibility(View.VISIBLE);
            } else {
                atTopFlag.setVisibility(View.GONE);
            }
            if (record != null) {
                boolean isArchived = record.archived;
                int bgId, iconId;
                String title, date, days;
                int textColor;
                // Archived rows use white text at alpha 0xCC, about 80 percent, over the dark
                // drawables; other rows use opaque black over the light ones.
                if (isArchived) {
                    textColor = 0xCCFFFFFF;
                    bgId = record.getBgDarkDrawableRes();
                    iconId = record.getIconDarkDrawableRes();
                } else {
                    textColor = 0xFF000000;
                    bgId = record.getBgLightDrawableRes();
                    iconId = record.getIconLightDrawableRes();
                }
                title = record.title;
                boolean isToday = false;
                // Only an unarchived record in the first row shows the weekday in its date.
                if (!record.archived && position == 0) {
                    isToday = true;
                }
                date = record.getDateString(isToday);
                days = record.getDaysString(view.getContext());
                view.findViewById(R.id.item_lay_body).setBackgroundResource(bgId);
                ImageView iv_icon = (ImageView) view.findViewById(R.id.item_iv_icon);
                iv_icon.setImageResource(iconId);
                TextView tv_title = (TextView) view.findViewById(R.id.item_tv_title);
                tv_title.setTextColor(textColor);
                tv_title.setText(title);
                TextView tv_date = (TextView) view.findViewById(R.id.item_tv_date);
                tv_date.setTextColor(textColor);
                tv_date.setText(date);
                TextView tv_days = (TextView) view.findViewById(R.id.item_tv_days);
                tv_days.setTextColor(textColor);
                tv_days.setText(days);
            }
        }
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    interface EventHandler {
        void onClick(RecordItem item, final View view);
    }

    private static void log(String cont) {
    }
}
