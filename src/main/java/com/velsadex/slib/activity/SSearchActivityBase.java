/*
 * A TextWatcher on the editor launches a SearchTask for every change, empty text included,
 * cancelling the previous one. The single-thread executor runs these tasks one at a time in order.
 * cancel(false) never interrupts a search already running; it only keeps a cancelled task's
 * onPostExecute from firing, so only tasks that were not replaced refresh the list from
 * getItemList(). search() and getItemList() must share their result through subclass state, since
 * the task's return value is ignored.
 */
package com.velsadex.slib.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search screen that runs the subclass's search and shows getItemList() once it returns. search()
 * runs on a background thread, for typed text and when the text becomes empty.
 */
public abstract class SSearchActivityBase extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SSearchActivityBase";

    private STextEditor mSteText;
    private View mClearButton;
    private SListView mSlvResult;

    protected abstract void search(String keyword);
    protected abstract List<SListViewItem> getItemList();
    protected abstract SparseIntArray getLayoutResMap();

    private String mHintText = "";
    protected int inputMaxLength = 200;
    /**
     * With one worker, searches never overlap and a newer keyword cannot finish before an older
     * one.
     */
    private final ExecutorService mSearchExecutor = Executors.newSingleThreadExecutor();
    private AsyncTask mSearchTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base class's onCreate
        // runs.
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_search);

        mSteText = (STextEditor) findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    // Empty text is searched through the executor too, after any pending search.
                    if (mSearchTask != null) {
                        mSearchTask.cancel(false);
                    }
                    mSearchTask = new SearchTask().executeOnExecutor(mSearchExecutor, "");
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    // A task cancelled before its turn on the executor never calls search(). One
                    // already running completes, but its onPostExecute is skipped.
                    if (mSearchTask != null) {
                        mSearchTask.cancel(false);
                        mSearchTask = null;
                    }
                    mSearchTask = new SearchTask().executeOnExecutor(mSearchExecutor, s.toString());
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.slib_sra_sib_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with empty text, which hides this button
                // and searches with "".
                mSteText.open(SSearchActivityBase.this);
                mSteText.setText("");
            }
        });
        mClearButton.setVisibility(View.INVISIBLE);

        mSlvResult = (SListView) findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on each resume, so a subclass must set inputMaxLength before onResume for a new
        // limit to take effect.
        mSteText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);
        mSteText.open(this);
        // Binds the list to the subclass's current items and row layouts. Later searches swap
        // items in through setItemList.
        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        // Cancelled tasks still queued will not run search(). shutdown then refuses new work but
        // lets a search in progress finish.
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSearchTask.cancel(false);
        }
        mSearchExecutor.shutdown();
        super.onDestroy();
    }

    private final class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(String... target) {
            // The result lives in the subclass, so null is returned and onPostExecute reads
            // getItemList() instead.
            search(target[0]);
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> objects) {
            super.onPostExecute(objects);
            mSlvResult.setItemList(getItemList());
        }
    }

    /**
     * Meant for search() to poll. It reflects the most recently launched task and reports true
     * when none has been launched.
     */
    protected boolean isCancelled() {
        return mSearchTask != null ? mSearchTask.isCancelled() : true;
    }

    /**
     * Needs mSteText, so call it after onCreate. The stored text is also reapplied on each resume.
     */
    protected void setHint(String text) {
        mHintText = text;
        mSteText.setHint(mHintText);
    }

    private static void log(String cont) {
    }
}
