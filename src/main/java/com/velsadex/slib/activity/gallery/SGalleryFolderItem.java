/*
 * Represents one folder row in the gallery's folder list. It holds the folder's data, binds the
 * cover image, name and image count into the row layout, and passes row taps to a registered
 * handler. getLayoutResMap maps the single view type to its row layout, and the selected flag
 * gives the row a tinted background.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SGalleryFolderItem extends SListViewItem {
    private static final String TAG = "SGalleryFolderItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Drives the background tint in setupView; the caller sets it and rebinds the view.
     */
    boolean selected;
    int index;
    String path;
    String name;
    int num;
    Uri uri;

    SGalleryFolderItem(int index, String path, String name, int num, Uri uri) {
        this.index = index;
        this.path = path;
        this.name = name;
        this.num = num;
        this.uri = uri;
        selected = false;
        // Inherited view type; getLayoutResMap maps this value to the row layout.
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray ret = new SparseIntArray();
        ret.put(ITEM_TYPE_NORMAL, R.layout.slib_item_gal_folder);
        return ret;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) {
            return;
        }

        View lay = view.findViewById(R.id.item_lay_item);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered handler, taps on the row are ignored.
                if (mEventHandler != null) {
                    mEventHandler.onClick(SGalleryFolderItem.this);
                }
            }
        });

        ImageView ivImg = view.findViewById(R.id.slib_aga_iv_folder_img);
        Glide.with(view.getContext())
                .load(uri)
                .into(ivImg);

        TextView tvName = view.findViewById(R.id.slib_aga_tv_folder_name);
        tvName.setText(name);

        TextView tvNum = view.findViewById(R.id.slib_aga_tv_folder_num);
        // Plural unit only when num > 1, so 0 and 1 use the singular, e.g. 3 gives "3" plus the
        // plural unit.
        String format = (num > 1)
                ? "%d" + view.getContext().getString(R.string.slib_aga_pic_unit_s)
                : "%d" + view.getContext().getString(R.string.slib_aga_pic_unit);
        tvNum.setText(String.format(format, num));

        if (selected) {
            // Keeps the RGB of the primary color and sets alpha to 0x18 (24 of 255); e.g.
            // 0xFF3F51B5 becomes 0x183F51B5.
            int color = ContextCompat.getColor(view.getContext(), R.color.colorPrimary) & 0x00ffffff | 0x18000000;
            view.setBackgroundColor(color);
        } else {
            // A transparent background resets views reused from selected rows.
            view.setBackgroundColor(0);
        }
    }

    /**
     * Callback through which the list learns which folder row was tapped.
     */
    public interface EventHandler {
        void onClick(SGalleryFolderItem item);
    }

    private EventHandler mEventHandler;

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String text) {
    }
}
