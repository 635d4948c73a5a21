/*
 * Shows a list of options under a title strip, sized to a given height, and reports which option
 * was tapped. The static showDialog stores the title, Item list, height and listener on a new
 * instance. setupViews sizes the title strip and the container, then waits until the container has
 * a non-zero size. tryInitLayout then builds SOptionItem rows from the Items and starts the list.
 * Tapping a row reports its position and title resource and dismisses the dialog, and updateTitle
 * and updateItemList change the content after the dialog is open.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SOptionMenu extends SDialogBase {
    private static final String TAG = "SOptionMenu";
    private static final boolean DEBUG = false;

    /**
     * Style and content for one option, copied field by field into an SOptionItem when the list is
     * built.
     */
    public static class Item {
        public int icon;
        public int title;
        public String cont;
        public int fontSizeDp = 14;
        public int fontColor = 0xFF666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp = 15;
        public boolean centerText = false;
        /**
         * Icon rows keep left-aligned text and a 15 dp inset divider.
         */
        public Item (int iconRes, int titleRes) {
            icon = iconRes;
            title = titleRes;
        }
        /**
         * Text-only rows center their text and draw the divider edge to edge.
         */
        public Item (int titleRes) {
            title = titleRes;
            centerText = true;
            lineMarginDp = 0;
        }
        /**
         * Rows made from a string report a title of 0 on click, since title stays unset.
         */
        public Item (String str) {
            title = 0;
            cont = str;
            centerText = true;
            lineMarginDp = 0;
        }
        public void line(int size) {
            lineSizeDp = size;
        }
        public void font(int size) {
            fontSizeDp = size;
        }
    }
    public interface OnEventListener {
        void onClick(int position, int titleRes);
    }

    /**
     * Title strip heights in dp are 50 with a title and 10 without. Another 10 dp is reserved at
     * the bottom, and 340 dp is used when the requested height is too small.
     */
    private static final int TITLE_SIZE_DP = 50;
    private static final int MIN_TITLE_SIZE_DP = 10;
    private static final int BOTTOM_SIZE_DP = 10;
    private static final int DEFAULT_SIZE_DP = 340;

    private String mTitle;
    private int mSizeDp;
    private int mTitleSizeDp = 0;
    private List<Item> mItemList;
    private OnEventListener mOnEventListener;

    /**
     * Keeps the list from being initialized more than once.
     */
    private boolean mLayoutPending = true;

    private TextView mTvTitle;
    private SListView mListView;
    private List<SListViewItem> mOptionList = new ArrayList<>();

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_option_menu;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mTvTitle = dialog.findViewById(R.id.slib_dlg_om_tv_title);
        // An empty title still keeps a 10 dp strip above the list.
        if (mTitle == null || mTitle.isEmpty()) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText("");
            mTitleSizeDp = MIN_TITLE_SIZE_DP;
        } else {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(mTitle);
            mTitleSizeDp = TITLE_SIZE_DP;
        }
        ViewGroup.LayoutParams layoutParams = mTvTitle.getLayoutParams();
        layoutParams.height = SScreen.dp2Px(mTitleSizeDp);
        mTvTitle.setLayoutParams(layoutParams);

        ViewGroup layoutMain = dialog.findViewById(R.id.slib_opd_lay_main);
        // A height that leaves no room for the list is replaced: with a title, any value up to 60
        // dp, including 0, becomes 340 dp.
        if (mSizeDp <= (mTitleSizeDp + BOTTOM_SIZE_DP))
            mSizeDp = DEFAULT_SIZE_DP;
        layoutParams = layoutMain.getLayoutParams();
        layoutParams.height = SScreen.dp2Px(mSizeDp);
        layoutMain.setLayoutParams(layoutParams);

        // The list needs a measured container, so init waits for the first non-empty layout
        mLayoutPending = true;
        layoutMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending) {
                    if (v.getWidth() <= 0 || v.getHeight() <= 0)
                        return;
                    tryInitLayout(dialog);
                }
            }
        });

        // If the container already has a size, no later layout change may arrive, so init runs
        // right away.
        if (layoutMain.getWidth() > 0 && layoutMain.getHeight() > 0) {
            tryInitLayout(dialog);
        }
    }

    private void tryInitLayout(final Dialog dialog) {
        // Cleared first, so layout passes caused by the init below don't run it again.
        mLayoutPending = false;

        mListView = dialog.findViewById(R.id.slib_dlg_om_slv_list);
        // The list gets what remains after the title and bottom space, for example 340 − 10 − 50 =
        // 280 dp with a title.
        mListView.setSizeDp(mSizeDp - BOTTOM_SIZE_DP - mTitleSizeDp);

        if (mItemList != null && !mItemList.isEmpty())
            setupItemList();
        mListView.init(mOptionList, SOptionItem.getLayoutResMap());
    }

    private void setupItemList() {
        // A null or empty list returns before clearing, so the earlier options stay.
        if (mItemList == null || mItemList.isEmpty())
            return;
        mOptionList.clear();
        for (int i = 0; i < mItemList.size(); i++) {
            final Item item = mItemList.get(i);
            SOptionItem optionItem = new SOptionItem();
            optionItem.icon = item.icon;
            optionItem.title = item.title;
            optionItem.cont = item.cont;
            optionItem.fontSizeDp = item.fontSizeDp;
            optionItem.fontColor = item.fontColor;
            optionItem.lineSizeDp = item.lineSizeDp;
            optionItem.lineMarginDp = item.lineMarginDp;
            optionItem.centerText = item.centerText;
            // Captured for each row so its handler reports its own index.
            final int position = i;
            optionItem.setEventHandler(new SOptionItem.EventHandler() {
                @Override
                public void onClick(SOptionItem item) {
                    // The title passed is a resource id, 0 for rows made from a string; the
                    // listener runs before the dialog closes.
                    if (mOnEventListener != null)
                        mOnEventListener.onClick(position, item.title);
                    dismiss();
                }
            });
            mOptionList.add(optionItem);
        }
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setItemList(List<Item> itemList) {
        mItemList = itemList;
    }

    private void setSizeDp(int height) {
        mSizeDp = height;
    }

    private void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Only the text changes; the strip height chosen in setupViews stays the same.
     */
    public void updateTitle(String title) {
        mTitle = title;
        if (mTvTitle != null)
            mTvTitle.setText(title);
    }

    /**
     * Before the list view exists, the rows are only built here; tryInitLayout builds them again
     * from mItemList.
     */
    public void updateItemList(List<Item> itemList) {
        mItemList = itemList;
        setupItemList();
        if (mListView != null)
            mListView.setItemList(mOptionList);
    }

    /**
     * Height estimate for a menu. For example, 3 items with a title give 50 + 48 × 3 + 10 = 204 dp,
     * and no items give 0.
     */
    public static float getItemsHeightDp(int itemNum, String title) {
        if (itemNum > 0)
            return (title == null || title.isEmpty() ? MIN_TITLE_SIZE_DP : TITLE_SIZE_DP) + SOptionItem.ITEM_HEIGHT_DP * itemNum + BOTTOM_SIZE_DP;
        return 0;
    }

    /**
     * sizeDp is the whole dialog height in dp; getItemsHeightDp gives a value that fits a given
     * item count.
     */
    public static void showDialog(SActivityBase activity, final String title, final List<Item> itemList,
                                  final int sizeDp, final OnEventListener eventListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SOptionMenu newInstance() {
                return new SOptionMenu();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SOptionMenu)dlg).setTitle(title);
                ((SOptionMenu)dlg).setItemList(itemList);
                ((SOptionMenu)dlg).setSizeDp(sizeDp);
                ((SOptionMenu)dlg).setOnEventListener(eventListener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String cont) {
    }
}
