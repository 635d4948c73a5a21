/*
 * Screen for creating or editing one Record, launched by startActivityForResult with a record id.
 * In update, an id of zero or more loads that record from the DataController, and a negative id
 * builds the record from a static draft that lasts between launches. Widget listeners and picker
 * dialogs write straight into mRecord, then call updateBgIcon or updateContent to redraw from it.
 * The save button calls save, which checks the title and date, adds or edits the record, clears
 * the draft and returns the record id to the caller.
 */
package com.velsadex.afterthen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;

public class EditActivity extends SActivityBase implements SDatePicker.OnDateSetListener {
    private static final String TAG = "EditActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_RESULT_ID = "EXTRA_RESULT_ID";

    /**
     * View ids of the background colour choices, in order, so position i in this array is the
     * value stored in mRecord.bg when that view is tapped.
     */
    private static final int[] SIB_BG_SEL_ID_RES = {R.id.sib_edit_sel_icon0, R.id.sib_edit_sel_icon1, R.id.sib_edit_sel_icon2, R.id.sib_edit_sel_icon3, R.id.sib_edit_sel_icon4, R.id.sib_edit_sel_icon5};
    private ImageView[] mIvBgSelArr = new ImageView[SIB_BG_SEL_ID_RES.length];

    private DataController mDc;
    private STipTextView mTtvTip;

    /**
     * Id passed in by the caller; a negative value means a new record is being added. If the
     * intent has no extras at all, this keeps the int default of zero and is treated as an edit of
     * record zero.
     */
    private int mEditRecordId;
    private Record mRecord;

    /**
     * Draft for new records, held statically so it outlives this activity; each add screen builds
     * mRecord from it, and only a successful save sets it back to null.
     */
    private static Record sBufferedRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, presumably so the base class reads it while it initialises.
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);

        // Must run before any listener or onResume reads mEditRecordId.
        parseIntentExtra();

        mDc = DataController.getInstance(this);
        mTtvTip = (STipTextView) findViewById(R.id.ttv_edit_tip);

        findViewById(R.id.sib_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                finish();
            }
        });

        // Each listener captures its own final copy of i, so tapping the third view always selects
        // index 2.
        for (int i = 0; i < mIvBgSelArr.length; i++) {
            mIvBgSelArr[i] = (ImageView) findViewById(SIB_BG_SEL_ID_RES[i]);
            final int index = i;
            mIvBgSelArr[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryCloseKeyboard();
                    selectBg(index);
                }
            });
        }

        EditText et = (EditText) findViewById(R.id.et_edit_title);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log("beforeTextChanged " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log("onTextChanged " + s);
                // mRecord is not built until onResume, so text events fired before then are
                // skipped.
                if (mRecord != null) {
                    mRecord.title = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                log("afterTextChanged");
            }
        });

        findViewById(R.id.lay_edit_cont_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();

                String title = ((TextView) findViewById(R.id.tv_edit_cont_date)).getText().toString();
                // The current label of the date row is passed as the dialog title; the picked date
                // comes back through onDateSet.
                SDatePicker.showDialog(EditActivity.this,
                        title,
                        null,
                        null,
                        EditActivity.this
                );
            }
        });

        findViewById(R.id.sib_edit_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                openSelIconDialog();
            }
        });

        findViewById(R.id.lay_edit_cont_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                openCountMethodDialog();
            }
        });

        findViewById(R.id.lay_edit_cont_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                openSelRepeatDialog();
            }
        });

        SImageSwitcher is_edit_at_top = (SImageSwitcher) findViewById(R.id.sis_edit_cont_at_top);
        is_edit_at_top.setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean sideA) {
                tryCloseKeyboard();
                if (mRecord != null) {
                    // The switcher's side B means "at top", matching updateContent, which puts the
                    // switcher on side B when atTop is true.
                    mRecord.atTop = !sideA;
                    updateContent();
                }
            }
        });

        findViewById(R.id.lay_edit_cont_something).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                // Opens a separate text input screen for the description, limited to
                // RECORD_SOMETHING_MAX; the text comes back in onActivityResult.
                STextInputActivity.startActivityForResult(EditActivity.this,
                        REQUEST_CODE_INPUT,
                        getString(R.string.description),
                        mRecord.something,
                        getString(R.string.description_hint),
                        DataController.RECORD_SOMETHING_MAX
                );
            }
        });

        findViewById(R.id.stb_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseKeyboard();
                // Notification and widgets are refreshed, and the screen closed, only when save
                // accepted the record; otherwise the error tip stays visible.
                if (save()) {
                    DataController.updateServiceNotification(EditActivity.this);
                    DataController.updateWidgets(EditActivity.this);
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, and loads the record on the first one.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the exit animation that mirrors the slide-in set up in startActivityForResult.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        mTtvTip.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);
        // Only OK results with data change the description; a cancelled input keeps the old text.
        if (requestCode == REQUEST_CODE_INPUT) {
            if (resultCode == RESULT_CODE_OK) {
                if (data != null) {
                    String inputResult = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                    mRecord.something = inputResult;
                    updateContent();
                }
            }
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        mRecord.setDepoch(year, month, dayOfMonth);
        updateContent();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A bundle without EXTRA_ID gives -1, the add-new case.
            mEditRecordId = bundle.getInt(EXTRA_ID, -1);
        }
    }

    private void update() {
        TextView tv = (TextView) findViewById(R.id.tv_edit_title);
        tv.setText(getString(mEditRecordId >= 0 ? R.string.slib_edit : R.string.slib_add_new));

        // Loads the record only once, so returning from the input screen or a dialog keeps unsaved
        // edits in mRecord.
        if (mRecord == null) {
            if (mEditRecordId >= 0) {
                mRecord = mDc.getRecord(mEditRecordId);
                // The id no longer matches a stored record, so the screen closes instead of
                // editing nothing.
                if (mRecord == null) {
                    finish();
                    return;
                }
            } else {
                // The first add screen creates the draft, with type set to the current type index
                // plus one; later add screens reuse whatever that draft holds.
                if (sBufferedRecord == null) {
                    sBufferedRecord = new Record();
                    sBufferedRecord.type = mDc.getCurTypeIndex() + 1;
                }
                mRecord = new Record(sBufferedRecord);
            }
        }

        updateBgIcon();
        updateContent();
    }

    /**
     * Draws the chosen background and icon on the preview, then marks only the background choice
     * whose index equals mRecord.bg with a check image. Resource 0 clears the image on the others.
     */
    private void updateBgIcon() {
        int bgDrawableId = mRecord.getBgSelDrawableRes();
        int iconDrawableId = mRecord.getIconLightDrawableRes();
        ImageView iv_edit_icon = (ImageView) findViewById(R.id.sib_edit_icon);
        iv_edit_icon.setBackgroundResource(bgDrawableId);
        iv_edit_icon.setImageResource(iconDrawableId);
        for (int i = 0; i < mIvBgSelArr.length; i++) {
            ImageView iv = mIvBgSelArr[i];
            if (i == mRecord.bg) {
                iv.setImageResource(R.drawable.img_check);
            } else {
                iv.setImageResource(0);
            }
        }
    }

    /**
     * Pushes every field of mRecord into its view; called after any change that may alter more
     * than one row.
     */
    private void updateContent() {
        SImageSwitcher is_edit_at_top = (SImageSwitcher) findViewById(R.id.sis_edit_cont_at_top);
        if (mRecord.atTop) {
            is_edit_at_top.setToSideB();
        } else {
            is_edit_at_top.setToSideA();
        }

        TextView tv_edit_cont_date = (TextView) findViewById(R.id.tv_edit_cont_date);
        String s_date = mRecord.getDateString(false);
        int color;
        // An empty date string means no date is set yet, so the row shows the set_date prompt in
        // the accent colour instead.
        if (!s_date.isEmpty()) {
            color = ContextCompat.getColor(this, R.color.colorSubText);
        } else {
            s_date = getString(R.string.set_date);
            color = ContextCompat.getColor(this, R.color.colorAccent);
        }
        tv_edit_cont_date.setTextColor(color);
        tv_edit_cont_date.setText(s_date);

        EditText et_edit_title = (EditText) findViewById(R.id.et_edit_title);
        // setText fires the title TextWatcher, which writes the same text back into mRecord.title;
        // the selection then puts the cursor at the end of the title.
        et_edit_title.setText(mRecord.title);
        et_edit_title.setSelection(mRecord.title.length());

        TextView tv_edit_cont_something = (TextView) findViewById(R.id.tv_edit_cont_something);
        String descr = mRecord.something.isEmpty() ? getString(R.string.description_hint) : mRecord.something;
        tv_edit_cont_something.setText(descr);

        TextView tv_edit_cont_method = (TextView) findViewById(R.id.tv_edit_cont_method);
        tv_edit_cont_method.setText(mRecord.getMethodName(this));

        TextView tv_edit_cont_repeat = (TextView) findViewById(R.id.tv_edit_cont_repeat);
        tv_edit_cont_repeat.setText(mRecord.getRepeatName(this));

        View v_repeat = findViewById(R.id.lay_edit_cont_repeat);
        View v_repeat_line = findViewById(R.id.lay_edit_line_repeat);
        // The repeat row and its divider are shown only for the countdown method, so choosing
        // another method in the dialog hides them.
        if (mRecord.method == Record.METHOD_COUNTDOWN) {
            v_repeat.setVisibility(View.VISIBLE);
            v_repeat_line.setVisibility(View.VISIBLE);
        } else {
            v_repeat.setVisibility(View.GONE);
            v_repeat_line.setVisibility(View.GONE);
        }
    }

    /**
     * index comes from the position in SIB_BG_SEL_ID_RES, from 0 to 5.
     */
    private void selectBg(int index) {
        mRecord.bg = index;
        updateBgIcon();
    }

    private void openSelIconDialog() {
        SelIconDialog.showDialog(this, mRecord, new SelIconDialog.EventHandler() {
            @Override
            public void onSelChanged(int val) {
                mRecord.icon = val;
                updateBgIcon();
            }
        });
    }

    private void openCountMethodDialog() {
        CountMethodDialog.showDialog(this, mRecord.method, new CountMethodDialog.EventHandler() {
            @Override
            public void onSelChanged(int val) {
                mRecord.method = val;
                updateContent();
            }
        });
    }

    private void openSelRepeatDialog() {
        SelRepeatDialog.showDialog(this, mRecord.repeat, new SelRepeatDialog.EventHandler() {
            @Override
            public void onSelChanged(int val) {
                mRecord.repeat = val;
                updateContent();
            }
        });
    }

    private boolean save() {
        // A record is accepted only with a non-empty title and a depoch above zero; for example,
        // an untitled record with a date shows the edit_err_msg tip and returns false.
        if (!mRecord.title.isEmpty() && mRecord.depoch > 0) {
            int resultCode;
            if (mEditRecordId < 0) {
                resultCode = RESULT_CODE_ADDED;
                mDc.addRecord(mRecord);
            } else {
                resultCode = RESULT_CODE_UPDATED;
                mDc.editRecord(mRecord);
            }
            // Clearing the draft means the next add screen starts from a fresh Record.
            sBufferedRecord = null;
            Intent data = new Intent();
            // mRecord.id is read after addRecord or editRecord, so the caller gets the id the
            // DataController assigned or kept.
            data.putExtra(EXTRA_RESULT_ID, mRecord.id);
            setResult(resultCode, data);
            return true;
        } else {
            String tip = getString(R.string.edit_err_msg);
            mTtvTip.setText(tip);
            mTtvTip.show();
            return false;
        }
    }

    private void tryCloseKeyboard() {
        STextEditor.closeSoftKeyboard((EditText) findViewById(R.id.et_edit_title));
    }

    /**
     * Pass a negative editItemId to add a new record. The result returns under
     * MainActivity.REQUEST_CODE_EDIT with RESULT_CODE_ADDED or RESULT_CODE_UPDATED and
     * EXTRA_RESULT_ID; a null activity does nothing.
     */
    public static void startActivityForResult(SActivityBase activity, int editItemId) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditActivity.class);
            intent.putExtra(EXTRA_ID, editItemId);
            activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Writes to the debug log only when DEBUG is true, and logs a null message as the text "null".
     */
    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont != null ? cont : "null");
        }
    }
}
