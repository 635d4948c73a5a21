/*
 * Screen that shows a paged list of articles with infinite scrolling. The list always ends with
 * one status row, which starts as "loading". load requests the next page from "articles/ls". It
 * inserts article rows before the status row, with a timestamp row wherever consecutive times are
 * more than ten minutes apart. It then updates the status row to "loading", "end of list" or a
 * tap-to-retry message. Scrolling near the end calls load again, and mLoadState keeps requests
 * from overlapping. Tapping an article opens it in SBrowserActivity with share text.
 */
package com.velsadex.slib.content;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class SDiscoveryActivity extends SActivityBase {
    private static final String TAG = "SDiscoveryActivity";
    static final boolean DEBUG = false;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    private static final int LOAD_STATE_IDLE = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_FAIL = 2;

    /**
     * Gap in seconds between article times above which a timestamp row is inserted.
     */
    private static final int TIMESTAMP_INTERVAL_MIN = 600;
    private static final int LOAD_LIST_SIZE = 5;
    /**
     * Number of rows from the end at which scrolling starts the next load.
     */
    private static final int LOAD_BUFFER_SIZE = 2;

    private SListView mSlvList;
    private List<SListViewItem> mItemList;
    private int mLoadState;
    /**
     * updated_at of the article that last received a timestamp row. It starts at 0, so the first
     * article with a positive time above 600 gets one.
     */
    private int mLastTimestamp;

    @Keep
    private class ApiArticleList extends SHttpApi.Resp {
        SArticle[] body;
        int total_pages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base onCreate runs.
        passwordProtectLayResId = R.id.slib_discovery_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_discovery);

        mItemList = new ArrayList<>();
        // The initial status row. Later article rows are inserted before it, so it stays last.
        SDiscoveryItem item = new SDiscoveryItem();
        item.setText(getString(R.string.slib_loading));
        mItemList.add(item);
        mSlvList = findViewById(R.id.slib_discovery_slv_cont);
        mSlvList.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView self) {
            }
            @Override
            public void onEndScroll(SListView self) {
            }
            @Override
            public void onScrolled(SListView self, int dx, int dy) {
                // Loads once the last visible row comes within LOAD_BUFFER_SIZE of the end. For
                // example, with 8 rows, position 3 and 4 visible, 7 > 6 triggers a load. load
                // returns early while a request is in flight.
                if (mSlvList.getPosition() + mSlvList.getVisibleCount() > mItemList.size() - LOAD_BUFFER_SIZE) {
                    load();
                }
            }
        });
        mSlvList.init(mItemList, SDiscoveryItem.getLayoutResMap());

        findViewById(R.id.slib_discovery_sib_back).setOnClickListener(v -> finish());

        parseIntentExtra();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Plays the slide-out animation when this screen leaves.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // startActivity always puts EXTRA_TITLE, possibly null, and a null title falls back to
            // the default "discover" string.
            String title = extras.getString(EXTRA_TITLE, null);
            if (title == null) {
                title = getString(R.string.slib_discover);
            }
            ((TextView)findViewById(R.id.slib_discovery_tv_title)).setText(title);
        }
    }

    private void refresh() {
        load();
    }

    private void load() {
        // Only LOADING blocks a new request. After a failure, scrolling or tapping the retry row
        // can start one again.
        if (mLoadState == LOAD_STATE_LOADING) return;
        mLoadState = LOAD_STATE_LOADING;

        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        // The offset counts only rows that hold an article, so timestamp rows and the status row
        // are skipped. For example, 7 rows with 5 articles request from start 5.
        int start = 0;
        for (SListViewItem item : mItemList) {
            if (((SDiscoveryItem)item).article != null) start++;
        }
        params.put("start", "" + start);
        params.put("total", "" + LOAD_LIST_SIZE);
        httpApi.post("articles/ls", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleList.class;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // Reset before the null check, so a null response still allows the next load.
                mLoadState = LOAD_STATE_IDLE;
                log("onDone resp ");
                if (resp == null) return;

                final ApiArticleList r = (ApiArticleList) resp;
                log("total_pages: " + r.total_pages);
                log("body: " + r.body.length);
                int insertPos;
                int newestTimestamp = 0;
                for (final SArticle art : r.body) {
                    // Recomputed for each article as the index just before the trailing status
                    // row, so articles keep server order and the status row stays last.
                    insertPos = mItemList.size() - 1;
                    if (insertPos < 0) insertPos = 0;
                    if (newestTimestamp < art.updated_at) newestTimestamp = art.updated_at;
                    // Compared by absolute difference against the last timestamp row. For example,
                    // with times 1000 then 900 and mLastTimestamp 0, the first gap is 1000 > 600
                    // and gets a row. The second gap is 100, so it gets none.
                    int span = art.updated_at - mLastTimestamp;
                    if (span < 0) span = -span;
                    if (span > TIMESTAMP_INTERVAL_MIN) {
                        SDiscoveryItem timestampItem = new SDiscoveryItem(art.getTimestamp(SDiscoveryActivity.this));
                        mItemList.add(insertPos, timestampItem);
                        mLastTimestamp = art.updated_at;
                        // The article goes after its new timestamp row, still before the status
                        // row.
                        insertPos++;
                    }
                    SDiscoveryItem item = new SDiscoveryItem(art);
                    item.setEventHandler(new SDiscoveryItem.EventHandler() {
                        @Override
                        public void onClick(SDiscoveryItem self) {
                            // The page address uses the same getResUrl prefix scheme as the cover
                            // image.
                            String url = SAppInfo.getResUrl(SDiscoveryActivity.this, art.url) + art.url;
                            String title = getString(R.string.slib_discovery_share_title);
                            String text = art.name + "\n" + art.wx_url + "\n" +
                                    getString(R.string.slib_discovery_welcome_to_our_wxgzh);
                            SBrowserActivity.startActivity(SDiscoveryActivity.this, "", url, title, text);
                        }
                    });
                    log("Cover: " + art.cover);
                    mItemList.add(insertPos, item);
                }
                // Records the newest time on this page, so a later SDiscovery.check counts only
                // articles after it.
                SDiscovery.setTimestamp(newestTimestamp);

                // The last row is the status row. The end-of-list text is shown only when the
                // server reports pages and this page came back short of LOAD_LIST_SIZE. The retry
                // click handler is cleared.
                SDiscoveryItem updateItem = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                if (updateItem != null) {
                    updateItem.setText((r.total_pages > 0 && r.body.length < LOAD_LIST_SIZE) ?
                            getString(R.string.slib_load_at_bottom) : getString(R.string.slib_loading));
                    updateItem.setEventHandler(null);
                }

                mSlvList.notifyDataChange();
            }
            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                // FAIL, unlike LOADING, lets later scrolling call load again.
                mLoadState = LOAD_STATE_FAIL;
                SDiscoveryItem updateItem = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                if (updateItem != null) {
                    updateItem.setText(getString(R.string.slib_load_fail_retry));
                    updateItem.setEventHandler(new SDiscoveryItem.EventHandler() {
                        @Override
                        public void onClick(SDiscoveryItem self) {
                            // Resets the status row's text and redraws only that row before
                            // retrying.
                            self.setText(getString(R.string.slib_loading));
                            mSlvList.notifyDataChanged(mItemList.size() - 1);
                            load();
                        }
                    });
                    mSlvList.notifyDataChanged(mItemList.size() - 1);
                }
            }
        });
    }

    private void update() {
    }

    public static void startActivity(SActivityBase owner, @Nullable String title) {
        if (owner != null) {
            final Intent intent = new Intent(owner, SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            owner.startActivity(intent);
            owner.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Variant for starting from a dialog. The animation is applied to the dialog's activity, which
     * is cast to SActivityBase, when there is one.
     */
    public static void startActivity(SDialogBase owner, @Nullable String title) {
        if (owner != null) {
            final Intent intent = new Intent(owner.getContext(), SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            owner.startActivity(intent);
            SActivityBase activity = (SActivityBase) owner.getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
            }
        }
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
