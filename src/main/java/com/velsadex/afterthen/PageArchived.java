/*
 * Tab page listing archived records. init marks the archived list stale, and update rebuilds it
 * from DataController only while that flag is set and then clears it, so returning to the tab does
 * not reload an unchanged list. Tapping a row opens ViewActivity for that record. The top buttons
 * open settings or the editor.
 */
package com.velsadex.afterthen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class PageArchived extends STabFragmentBase {
    private static final String TAG             = "PageArchived";
    private static final boolean DEBUG          = false;

    private DataController mDc;

    private List<SListViewItem> mItemList;

    private Record mCurRecord;

    @Override
    protected int getLayoutRes() {
        return R.layout.page_archived;
    }

    @Override
    protected void init() {
        log("init");
        mDc = DataController.getInstance(getContext());
        // Setting the flag here makes the first update after the page is created build the list.
        mDc.setListUpdatedFlag(DataController.PAGE_ARCHIVE);
    }

    @Override
    public void update() {
        MainActivity owner = (MainActivity) getHost();
        // A null host is tolerated: only the background colour is skipped, and the list check
        // still runs.
        if (owner != null) {
            owner.setBgColor(Color.BLACK);
        }
        log("update " + mDc.isListUpdated(DataController.PAGE_ARCHIVE));
        if (mDc.isListUpdated(DataController.PAGE_ARCHIVE)) {
            updateList();
            mDc.clearListUpdatedFlag(DataController.PAGE_ARCHIVE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A view result of RESULT_FIRST_USER rebuilds the list at once, without waiting for the
        // stale flag.
        if (requestCode == MainActivity.REQUEST_CODE_VIEW && resultCode == Activity.RESULT_FIRST_USER) {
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
        // With no DataController yet, the view is initialised with an empty list. Otherwise
        // getRecords is called with true, where PageUnarchived passes false.
        if (mDc == null) {
            mItemList = new ArrayList<>();
        } else {
            mItemList = mDc.getRecords(true);
            // Handlers are attached per item, so they must be set on the new list before the view
            // is initialised with it.
            setupEventHandler();
        }
        SListView lv = findViewById(R.id.slv_arch_list);
        lv.init(mItemList, RecordItem.getLayoutResMap());
        lv.setEnterAnim(SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM);
    }

    private void setupEventHandler() {
        // Every item returned by getRecords is cast to RecordItem, so that list must hold only
        // RecordItem instances. A tap remembers the record in mCurRecord before the view screen
        // opens.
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
        if (owner != null)
            EditActivity.startActivityForResult(owner, -1);
    }

    private static void log(String cont) {
    }
}
