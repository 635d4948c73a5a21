/*
 * Binds one sync record row in a list: the row shows a description and a selected or unselected
 * icon, and clicks on its body are passed to an EventHandler together with the item. The setters
 * only store state, and setupView applies it to the row views, so a change appears only after the
 * view is set up again.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SSyncItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final int ITEM_TYPE_RECORD       = 1;
    private static final String TAG = "SSyncItem";

    private final int mId;
    private String mDesc;
    private boolean mSelected;
    private EventHandler mEventHandler;

    // layouts
    // slib_item_sync_recrod
    //  item_lay_body, item_iv_selected, item_tv_desc

    public SSyncItem(int id) {
        super();
        mId = id;
        mDesc = "";
        mSelected = false;
        ViewType = ITEM_TYPE_RECORD;
    }

    /**
     * The map holds a single entry, pairing the record view type assigned in the constructor with
     * its layout.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray resMap = new SparseIntArray();
        resMap.put(ITEM_TYPE_RECORD, R.layout.slib_item_sync_recrod);
        return resMap;
    }

    @Override
    protected void setupView(final View convertView) {
        // Each lookup below is null-checked, so a layout lacking any of the three views still
        // binds the rest.
        if (convertView == null) return;
        // set event trigger
        View layBody = convertView.findViewById(R.id.item_lay_body);
        if (layBody != null)
            layBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler is read when the click happens, not when the listener is
                    // attached, so a handler set later still receives clicks.
                    if (mEventHandler != null) mEventHandler.onClick(SSyncItem.this);
                }
            });
        TextView tvDesc = convertView.findViewById(R.id.item_tv_desc);
        if (tvDesc != null) tvDesc.setText(mDesc);
        ImageView ivSelected = convertView.findViewById(R.id.item_iv_selected);
        if (ivSelected != null) ivSelected.setImageResource(mSelected ? R.drawable.img_sync_selected : R.drawable.img_sync_unselected);
    }

    /* ======================== methods ======================== */
    public int getId() {
        return mId;
    }

    public void setDesc(String desc) {
        mDesc = desc;
        // Null becomes an empty string so setupView never passes null to setText.
        if (mDesc == null) mDesc = "";
        log("setDesc: " + mDesc);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        log("setSelected: " + mSelected);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /* ======================== callback handler ======================== */
    public interface EventHandler {
        void onClick(SSyncItem syncItem);
    }

    /* ==================== method about log ==================== */
    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }
}
