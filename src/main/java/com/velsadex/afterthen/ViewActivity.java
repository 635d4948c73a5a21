/*
 * Shows one record as a card and lets the user page through the records that share its archived
 * state, with back, edit, delete, share, pin-to-top and archive actions. onCreate reads the record
 * id from the intent, loads the record, finishes at once if none is found, and wires the buttons.
 * onResume calls update, which reloads the list, positions the CardViewer and refreshes the index
 * label and icons; paging swaps mRecord through the viewer's handler. The caller learns the
 * outcome through the result code: RESULT_CODE_CLOSE by default, RESULT_CODE_DELETED after delete,
 * RESULT_FIRST_USER after archiving.
 */
package com.velsadex.afterthen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;

import java.util.List;

public class ViewActivity extends SActivityBase {
    private static final String TAG = "ViewActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra key carrying the record id; a missing extra leaves the id at -1.
     */
    private static final String EXTRA_ID = "EXTRA_ID";

    private DataController mDc;

    private STipTextView mTtvTip;
    /**
     * Set once archive is toggled, so further taps are ignored while the tip plays and the
     * activity closes.
     */
    private boolean mDisabled;

    /**
     * Id used to load mRecord when it is null; paging changes mRecord but not this, and only an
     * edit result updates it.
     */
    private int mViewRecordId = -1;

    private CardViewer mCardViewer;

    /**
     * Current card list, rebuilt by update; mRecord is the card now shown and must be one of its
     * entries for the index label to be right.
     */
    private List<Record> mRecordList;
    private Record mRecord;

    /**
     * Empty body, so every log call discards its text.
     */
    private static void log(String cont) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);

        parseIntentExtra();

        mDisabled = false;

        mDc = DataController.getInstance(this);

        // A negative id means no usable extra, so mRecord stays null and the activity finishes
        // before any view is wired.
        if(mViewRecordId >= 0) {
            mRecord = mDc.getRecord(mViewRecordId);
        }
        if(mRecord == null) {
            finish();
            return;
        }
        mCardViewer = findViewById(R.id.cv_view_cards);
        mCardViewer.setEventHandler(new CardViewer.EventHandler() {
            @Override
            public void onPageChanged(int pos) {
                // Positions outside the list, such as -1, are ignored so mRecord never goes out of
                // range.
                if(pos >= 0 && pos < mRecordList.size()) {
                    mRecord = mRecordList.get(pos);
                    updateControls();
                }
            }

            @Override
            public void onClick(int position) {

            }
        });

        mTtvTip = findViewById(R.id.ttv_view_tip);

        // The title is set once from the opening record and is not refreshed on paging.
        String titleTxt = mRecord.archived ? getString(R.string.archived) : getString(R.string.in_process);
        TextView tv = findViewById(R.id.tv_view_title);
        tv.setText(titleTxt);

        findViewById(R.id.sib_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.sib_view_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisabled) {
                    return;
                }
                EditActivity.startActivityForResult(ViewActivity.this, mRecord.id);
            }
        });

        findViewById(R.id.sib_view_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisabled) {
                    return;
                }
                checkDel();
            }
        });

        findViewById(R.id.sib_view_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisabled) {
                    return;
                }
                ShareActivity.startActivityForResult(ViewActivity.this, mRecord.id);
            }
        });

        findViewById(R.id.sib_view_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisabled) {
                    return;
                }
                // Flips the pin, saves it, flags the list as changed and calls update so the list
                // is reloaded and the index label follows the record's new position.
                if(null != mRecord) {
                    String tip;
                    if (mRecord.atTop) {
                        mRecord.atTop = false;
                        tip = getString(R.string.un_top_note);
                    } else {
                        mRecord.atTop = true;
                        tip = getString(R.string.at_top_note);
                    }
                    mDc.editRecord(mRecord);
                    mDc.setListUpdatedFlag();
                    update();
                    DataController.updateServiceNotification(ViewActivity.this);
                    DataController.updateWidgets(ViewActivity.this);

                    mTtvTip.setText(tip);
                    mTtvTip.show();
                }
            }
        });

        findViewById(R.id.sib_view_archive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisabled) {
                    return;
                }
                if(null != mRecord) {
                    // Disabled before anything else so a second tap cannot toggle the state back
                    // before the activity closes.
                    mDisabled = true;
                    String tip;
                    if (mRecord.archived) {
                        mRecord.archived = false;
                        tip = getString(R.string.unarchived_note);
                    } else {
                        mRecord.archived = true;
                        tip = getString(R.string.archived_note);
                    }
                    mDc.archive(mRecord, mRecord.archived);
                    mDc.setListUpdatedFlag();
                    DataController.updateServiceNotification(ViewActivity.this);
                    DataController.updateWidgets(ViewActivity.this);

                    mTtvTip.setText(tip);
                    // The activity only closes after the tip effect ends, reporting
                    // RESULT_FIRST_USER to the caller.
                    mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
                        @Override
                        public void finished() {
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }
                    });
                    mTtvTip.show();
                }
            }
        });

        // Counted once per onCreate for the opening id, not for records reached by paging.
        mDc.addViewCount(mViewRecordId);

        // Default result; delete and archive overwrite it before finishing.
        setResult(RESULT_CODE_CLOSE);
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from edit or share shows a freshly loaded list.
        update();
    }

    public void onPause() {
        super.onPause();

        // zoom animation
        overridePendingTransition(0, R.anim.anim_activity_zoom_exit);
        // The tip view is released whenever the activity pauses.
        mTtvTip.release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log("requestCode " + requestCode);

        // After a successful edit the id of the card now shown is kept and mRecord cleared, so the
        // update in the following onResume reloads that record from the DataController.
        if(requestCode == MainActivity.REQUEST_CODE_EDIT && resultCode == RESULT_CODE_UPDATED) {
            mViewRecordId = mRecord.id;
            mRecord = null;
        }
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            mViewRecordId = extras.getInt(EXTRA_ID, -1);
        }
    }

    private void update() {
        int position;

        // Reload only when cleared, otherwise the card chosen by paging stays current.
        if(mRecord == null)
            mRecord = mDc.getRecord(mViewRecordId);
        if(mRecord != null) {
            log("update record list");
            mRecordList = mDc.getRecordList(mRecord.archived);
            log("update record list " + mRecordList.size());
            // This finds the shown record in the fresh list. If no id matches, position ends equal
            // to the list size.
            for(position = 0; position < mRecordList.size(); position ++) {
                Record record = mRecordList.get(position);
                if(record != null) {
                    if(record.id == mRecord.id) {
                        break;
                    }
                }
            }
            // init must come before setCurPos so the position applies to the new list.
            mCardViewer.init(this, mRecordList);
            mCardViewer.setCurPos(position);
            updateControls();
        }
    }

    private void updateControls() {
        TextView tv = findViewById(R.id.tv_view_index);
        int index;
        // Same id search as in update; with three records and a match at index 1 the label reads
        // "2/3", while no match leaves index at the size and gives "4/3".
        for(index = 0; index < mRecordList.size(); index ++) {
            Record record = mRecordList.get(index);
            if(record != null) {
                if(record.id == mRecord.id) {
                    break;
                }
            }
        }
        tv.setText((index + 1) + "/" + mRecordList.size());

        if(null != mRecord) {
            View editView = findViewById(R.id.sib_view_edit);
            ImageView archiveView = findViewById(R.id.sib_view_archive);
            // Archived records hide the edit button and show the unarchive icon; active ones show
            // edit and the archive icon.
            if(mRecord.archived) {
                editView.setVisibility(View.INVISIBLE);
                archiveView.setImageResource(R.drawable.img_unarchive);
            } else {
                editView.setVisibility(View.VISIBLE);
                archiveView.setImageResource(R.drawable.img_archive);
            }

            ImageView topView = findViewById(R.id.sib_view_top);
            // The icon shows the action a tap will take: un-pin for pinned records, pin otherwise.
            if(mRecord.atTop) {
                topView.setImageResource(R.drawable.img_un_top);
            } else {
                topView.setImageResource(R.drawable.img_at_top);
            }
        }
    }

    private void checkDel() {
        SPromptWindow window = new SPromptWindow(this);
        // Button 1 is OK and button 2 Cancel; only ANSWER_BUTTON1 leads to deletion, any other
        // answer leaves the record alone.
        window.setupButtons(getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED,
                getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED);
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int option) {
                if (option == SPromptWindow.ANSWER_BUTTON1) {
                    // Deletes the record shown, sets the deleted result, refreshes the
                    // notification and widgets, then closes.
                    mDc.delRecord(mRecord);
                    setResult(RESULT_CODE_DELETED);
                    DataController.updateServiceNotification(ViewActivity.this);
                    DataController.updateWidgets(ViewActivity.this);
                    finish();
                }
            }
        });
        window.open(SPromptWindow.TYPE_SIMPLE, getString(R.string.del_question), null);
    }

    /**
     * Launches the viewer for a record id; a null owner does nothing. REQUEST_CODE_VIEW lets the
     * owner tell these results apart in its onActivityResult.
     */
    public static void startActivityForResult(SActivityBase owner, int viewRecordId) {
        if(null != owner) {
            Intent intent = new Intent(owner, ViewActivity.class);
            intent.putExtra(EXTRA_ID, viewRecordId);
            owner.startActivityForResult(intent, MainActivity.REQUEST_CODE_VIEW);

            // zoom animation
            owner.overridePendingTransition(R.anim.anim_activity_zoom_enter, 0);
        }
    }
}
