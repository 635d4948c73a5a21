/*
 * Tab page listing in-process records, with an empty-state view that also starts a new record.
 * update first looks for a record due for notification; if it finds one and the host is present,
 * it fires the notification and opens that record's view screen instead of refreshing. Otherwise
 * it rebuilds the list while DataController's stale flag is set, or else only syncs the empty
 * view. onActivityResult patches the list after the editor reports an added, updated or deleted
 * record, and a deletion uses mCurRecord.
 */
package com.velsadex.afterthen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class PageUnarchived extends STabFragmentBase {
    private static final String TAG             = "PageUnarchived";
    private static final boolean DEBUG          = false;

    private DataController mDc;

    private View mEmptyView;

    private List<SListViewItem> mItemList;

    /**
     * The record last opened from this page, either by a row tap or through the notification path
     * in update. A deleted result under REQUEST_CODE_EDIT removes this record.
     */
    private Record mCurRecord;

    @Override
    protected int getLayoutRes() {
        return R.layout.page_unarchived;
    }

    @Override
    protected void init() {
        log("init");
        mDc = DataController.getInstance(getContext());
        mEmptyView = findViewById(R.id.lay_unarc_empty);
        // The empty-state view is clickable and starts the same flow as the add button.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewRecord();
            }
        });
        mDc.setListUpdatedFlag(DataController.PAGE_UNARCHIVE);
    }

    @Override
    public void update() {
        MainActivity owner = (MainActivity) getHost();
        if (owner != null) {
            owner.setBgColor(Color.BLACK);
        }
        log("update " + mDc.isListUpdated(DataController.PAGE_UNARCHIVE));
        // Checked on every update. The early return skips the list refresh and leaves the stale
        // flag as it was, so a later update still rebuilds the list.
        Record record = mDc.getNotifyRecord();
        if (record != null) {
            mDc.notify(record);
            if (owner != null) {
                mCurRecord = record;
                ViewActivity.startActivityForResult(owner, record.id);
                return;
            }
        }
        if (mDc.isListUpdated(DataController.PAGE_UNARCHIVE)) {
            updateList();
            mDc.clearListUpdatedFlag(DataController.PAGE_UNARCHIVE);
        } else if (mItemList != null) {
            if (mItemList.size() > 0)
                mEmptyView.setVisibility(View.GONE);
            else
                mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_CODE_EDIT) {
            // ADDED and UPDATED reload the records and swap them into the existing view with
            // setItemList, keeping its layout map and animation. Both act only when data is
            // non-null, and handlers are reattached before the swap.
            if (resultCode == SActivityBase.RESULT_CODE_ADDED) {
                log("RESULT_CODE_ADDED");
                if (data != null) {
                    mItemList = mDc.getRecords(false);
                    SListView lv = findViewById(R.id.slv_unarc_list);
                    setupEventHandler();
                    lv.setItemList(mItemList);
                    // A missing extra gives -1. The loop stops at the first matching id; if none
                    // matches, position ends equal to the size and no scroll happens. Example: for
                    // ids [5, 9, 12], id 9 gives position 1 and a scroll, while id 7 gives 3,
                    // which is not less than 3.
                    int id = data.getIntExtra(EditActivity.EXTRA_RESULT_ID, -1);
                    int position = 0;
                    log("id " + id);
                    for(; position < mItemList.size(); position++) {
                        if (((RecordItem)mItemList.get(position)).record.id == id)
                            break;
                    }
                    log("position " + position);
                    if (position < mItemList.size())
                        lv.scrollToPosition(position);
                }
            } else if (resultCode == SActivityBase.RESULT_CODE_UPDATED) {
                if (data != null) {
                    mItemList = mDc.getRecords(false);
                    SListView lv = findViewById(R.id.slv_unarc_list);
                    setupEventHandler();
                    lv.setItemList(mItemList);
                }
            } else if (resultCode == SActivityBase.RESULT_CODE_DELETED) {
                // Deletes the record held in mCurRecord, then rebuilds the whole view through
                // updateList.
                mDc.delRecord(mCurRecord);
                updateList();
            }
        } else if (requestCode == MainActivity.REQUEST_CODE_VIEW && resultCode == Activity.RESULT_FIRST_USER) {
            updateList();
        }
    }

    @Override
    public void onTopBtnClick() {
        addNewRecord();
    }

    @Override
    public void onTopBtnLeftClick() {
        MainActivity owner = (MainActivity) getHost();
        if (owner != null) {
            Intent intent = new Intent(owner, SettingsActivity.class);
            startActivity(intent);
        }
    }

    private void updateList() {
        if (mDc == null) {
            mItemList = new ArrayList<>();
        } else {
            mItemList = mDc.getRecords(false);
            setupEventHandler();
        }
        SListView lv = findViewById(R.id.slv_unarc_list);
        lv.init(mItemList, RecordItem.getLayoutResMap());
        lv.setEnterAnim(SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM);
        // Unlike on the archived page, the empty view here follows the size of the rebuilt list.
        if (mItemList.size() > 0)
            mEmptyView.setVisibility(View.GONE);
        else
            mEmptyView.setVisibility(View.VISIBLE);
    }

    private void setupEventHandler() {
        // Each item is cast to RecordItem, and a tap stores its record in mCurRecord before
        // ViewActivity opens.
        for (SListViewItem eachItem : mItemList) {
            ((RecordItem) eachItem).setEventHandler(new RecordItem.EventHandler() {
                @Override
                public void onClick(RecordItem item, View parent) {
                    MainActivity owner = (MainActivity) getHost();
                    mCurRecord = item.record;
                    ViewActivity.startActivityForResult(owner, mCurRecord.id);
                }
            });
        }
    }

    private void addNewRecord() {
        MainActivity owner = (MainActivity) getHost();
        if (owner != null) {
            // The empty view is hidden before the editor opens, and -1 is passed in place of a
            // record id.
            findViewById(R.id.lay_unarc_empty).setVisibility(View.GONE);
            EditActivity.startActivityForResult(owner, -1);
        }
    }

    private static void log(String cont) {
    }
}
