/*
 * Full-screen text editor that other screens or dialogs open with a title, starting text, hint and
 * maximum length, passed as intent extras. onCreate wires the views, sets a default cancel result
 * and then reads the extras; each edit refreshes a length counter. Done returns the text under
 * EXTRA_TEXT_INPUT_RESULT with RESULT_CODE_OK, and back returns RESULT_CODE_CANCEL. The two static
 * starters accept only request ids inside the input range.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;

public class STextInputActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "STextInputActivity";

    /**
     * Public key under which callers read the edited text from the result intent.
     */
    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    /**
     * Private extra keys, written by the static starters and read back only by parseIntentExtra.
     */
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";

    private static void log(String cont) {
    }

    private STextEditor mSteText;
    private TextView mTvTitle;
    private TextView mTvCount;

    /**
     * 0 (also the default when the extra is missing) means no limit; then no filter is set and the
     * counter text is never written.
     */
    private int mMaxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_text_input);

        mTvTitle = findViewById(R.id.slib_tia_tv_title);
        mSteText = findViewById(R.id.slib_tia_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, including the setText calls in parseIntentExtra and in
                // updateCount, so the counter stays current.
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvCount = findViewById(R.id.slib_tia_tv_count);

        findViewById(R.id.slib_tia_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CODE_CANCEL);
                finish();
            }
        });
        findViewById(R.id.slib_tia_sib_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra(EXTRA_TEXT_INPUT_RESULT, mSteText.getText().toString());
                setResult(RESULT_CODE_OK, data);
                finish();
            }
        });

        // A default of cancel means leaving the screen any way other than Done reports cancel; the
        // Done handler overrides it.
        setResult(RESULT_CODE_CANCEL);
        // Must run after the findViewById calls above, because it writes the title, text, hint and
        // counter into those views.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first one, passing this activity.
        mSteText.open(this);
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, the title and text stay as the layout sets them and mMaxLength stays 0,
        // so no limit applies.
        if (bundle == null)
            return;

        String title = bundle.getString(EXTRA_TITLE, "");
        String content = bundle.getString(EXTRA_CONTENT, "");
        String hint = bundle.getString(EXTRA_HINT, "");

        mMaxLength = bundle.getInt(EXTRA_MAX_LENGTH, 0);
        // LengthFilter stops typed or pasted text from going past mMaxLength.
        if (mMaxLength > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(mMaxLength);
            mSteText.setFilters(filters);
        }

        mTvTitle.setText(title);

        mSteText.setText(content);
        mSteText.setHint(hint);

        updateCount();
    }

    private void updateCount() {
        // Example: limit 10 and text "hello" show "(5/10)"; longer text is cut to the first 10
        // characters and set back, which runs this method again.
        if (mMaxLength > 0) {
            String str = mSteText.getText().toString();
            if (str.length() > mMaxLength) {
                str = str.substring(0, mMaxLength);
                mSteText.setText(str);
            }
            str = "(" + str.length() + "/" + mMaxLength + ")";
            mTvCount.setText(str);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * @param activity   caller
     * @param requestId  request id
     * @param title      title to displayed
     * @param content    text to be modified
     * @param hint       hint to be displayed
     * @param max_length maximum text length, 0 means no limitation
     */
    public static void startActivityForResult(SActivityBase activity,
                                              int requestId,
                                              String title,
                                              String content,
                                              String hint,
                                              int max_length) {
        // Ids outside REQUEST_CODE_INPUT_START__..REQUEST_CODE_INPUT_END__ or a null activity
        // start nothing, and the caller gets no feedback.
        if ((activity != null) &&
                (requestId >= REQUEST_CODE_INPUT_START__) && (requestId <= REQUEST_CODE_INPUT_END__)) {
            Intent intent = new Intent(activity, STextInputActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CONTENT, content);
            intent.putExtra(EXTRA_HINT, hint);
            intent.putExtra(EXTRA_MAX_LENGTH, max_length);
            activity.startActivityForResult(intent, requestId);
            // Fade transition matches the one onPause applies when the editor closes.
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    /**
     * Same extras as startActivityForResult, but built from the dialog's context and routed
     * through dialog.startActivityForResult; no transition animation is set here.
     */
    public static void startActivityFromDialog(SDialogBase dialog, int request_id, String title,
                                               String text_def, String hint, int max_len) {
        if ((dialog != null)
                && (request_id >= REQUEST_CODE_INPUT_START__) && (request_id <= REQUEST_CODE_INPUT_END__)) {
            Intent intent = new Intent(dialog.getContext(), STextInputActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CONTENT, text_def);
            intent.putExtra(EXTRA_HINT, hint);
            intent.putExtra(EXTRA_MAX_LENGTH, max_len);
            dialog.startActivityForResult(intent, request_id);
        }
    }
}
