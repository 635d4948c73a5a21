/*
 * Shows a shareable card for a single record, whose id arrives as an int extra. onCreate reads the
 * id and then fills the card from the record held by DataController, or closes the screen if the
 * id is not positive. The share base class uses getInfoString for a caption based on the with-you
 * day count. The hide and show hooks around sharing are left empty. Callers start this screen
 * through the static startActivityForResult.
 */
package com.velsadex.afterthen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;

public class ShareActivity extends SShareActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ShareActivity";

    /**
     * Key written by startActivityForResult and read in parseIntentExtra.
     */
    private static final String EXTRA_ID = "EXTRA_ID";

    /**
     * Stays 0 when the intent has no extras, and becomes -1 when the extras lack the key; update()
     * closes the screen in both cases.
     */
    private int mRecordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        parseIntentExtra();

        update();
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRecordId = extras.getInt(EXTRA_ID, -1);
        }
    }

    private void update() {
        if (mRecordId <= 0) {
            finish();
            return;
        }
        Record record = DataController.getInstance(this).getRecord(mRecordId);
        // If no record has this id, the screen stays open and shows the layout's own default
        // content.
        if (record != null) {
            findViewById(R.id.lay_share_body).setBackgroundResource(Record.getBgDrawableRes(record.bg));
            ImageView ivIcon = findViewById(R.id.iv_share_icon);
            ivIcon.setImageResource(Record.getIconDrawableRes(record.icon));
            TextView tvDays = findViewById(R.id.tv_share_days);
            tvDays.setText(record.getDaysString(this));
            TextView tvTitle = findViewById(R.id.tv_share_title);
            tvTitle.setText(record.title);
            TextView tvDate = findViewById(R.id.tv_share_date);
            tvDate.setText(record.getDateString(true));
            TextView tvSomething = findViewById(R.id.tv_share_desc);
            tvSomething.setText(record.something);
        }
    }

    @Override
    protected void hideBeforeShare() {

    }

    @Override
    protected void showAfterShare() {

    }

    @Override
    protected String getInfoString() {
        // For example, 0 or 1 day gives the logo text, while 12 days gives the slib_with_you_info
        // string with its "XX" placeholder replaced by "12".
        int days = DataController.getInstance(this).getWithYouDays();
        if (days <= 1) {
            return getString(R.string.text_logo);
        }
        return getString(R.string.slib_with_you_info).replace("XX", "" + days);
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.i(TAG, cont);
        }
    }

    /**
     * Entry point: puts the record id in the intent and launches through the base class's static
     * helper.
     */
    public static void startActivityForResult(SActivityBase from, int recordId) {
        Intent intent = new Intent(from, ShareActivity.class);
        intent.putExtra(EXTRA_ID, recordId);
        startActivityForResult(from, intent);
    }
}
