/*
 * Runs a two-step password reset: the first step checks an email address and asks the login
 * service for a verification code, and the second collects that code plus a new password and sends
 * the password's MD5 hash. mVcodeGot picks the current step both for what update() shows and for
 * what the main button does. Each successful request shows a done label, then waits 2 seconds
 * through the shared mRunnableUiDelay before moving to the second step or, after a reset, closing
 * the screen. mUiDelaying makes the button ignore clicks during that pause.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindPasswordActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SFindPasswordActivity";

    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private boolean mVcodeGot;
    private boolean mUiDelaying;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the value is already in place during the base
        // class's own creation step.
        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_find_pass);

        // Every new instance starts at the email step, whatever the saved state holds.
        mVcodeGot = false;

        ViewGroup frameView = findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(frameView, SWaitingWindow.ANIM_TYPE_SPINNING);

        mTipView = findViewById(R.id.slib_fpwd_stv_err);
        parseIntentExtra();

        findViewById(R.id.slib_fpwd_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_fpwd_stb_find_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped during the 2-second pause after a success, so a second
                // request or a second scheduled switch cannot start.
                if (!mUiDelaying) findPassword();
            }
        });

        // No other result is set anywhere in this class, so the caller gets the cancel code even
        // after a successful reset.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Redraws the fields for the current step each time the screen comes back to the front.
        update();
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null) mWaitingWindow.close();

        super.onPause();

        // Runs after super.onPause so this screen leaves with the slide-out animation.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending switch so the runnable cannot finish the activity or touch its views
        // after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An extras bundle without the key leaves the field empty; with no extras at all the
            // field keeps its layout text.
            String email = bundle.getString(EXTRA_EMAIL, "");
            ((EditText)findViewById(R.id.slib_fpwd_ste_email)).setText(email);
        }
    }

    /**
     * The first step shows only the editable email field, and the second swaps it for a read-only
     * copy and reveals the code, password and repeat groups; the button label follows the step.
     */
    private void update() {
        String buttonText;

        if (mVcodeGot) {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.VISIBLE);
            buttonText = getString(R.string.slib_login_find_passwd);
        } else {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.GONE);
            buttonText = getString(R.string.slib_login_get_vcode);
        }

        ((TextView)findViewById(R.id.slib_fpwd_stb_find_pass)).setText(buttonText);
    }

    /**
     * Runs 2 seconds after a success. Before the code is obtained it moves to the second step,
     * copies the typed email into the read-only view, frees the button and focuses the code field.
     * Once the code step is done it closes the screen instead.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;

                EditText editText = findViewById(R.id.slib_fpwd_ste_email);
                ((TextView)(findViewById(R.id.slib_fpwd_tv_email))).setText(editText.getText().toString());

                update();
                mUiDelaying = false;
                editText = findViewById(R.id.slib_fpwd_ste_vcode);
                editText.requestFocus();
            }
        }
    };

    private void findPassword() {
        if (mVcodeGot) {
            findPass();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Starting over clears both flags, so a failed request leaves the screen at the first step
        // with the button usable.
        mVcodeGot = false;
        mUiDelaying = false;

        EditText editText = findViewById(R.id.slib_fpwd_ste_email);
        String email = editText.getText().toString();
        // An invalid address sends no request; focus returns to the field and the error tip is
        // shown.
        if (!SText.validEmailAddr(email)) {
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        ((TextView)findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_getting_vcode));

        // On success the step switch is scheduled before the waiting window closes; on failure the
        // button label is restored for another try.
        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String info) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_get_vcode));

                int resId = SLoginApi.getErrorMsgRes(error);
                // A zero resource id means the error code has no mapped message, so the generic
                // failure text is used.
                if (resId == 0) resId = R.string.slib_login_get_vcode_fail;

                SLoginApi.showError(SFindPasswordActivity.this, mTipView, resId, "" + error + ":" + errMsg);
            }
        });

        String waitMsg = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitMsg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView)findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_get_vcode_done));

        // Cancelling the old handler's pending run first leaves at most one scheduled switch.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Checks the code, then the password, then the repeat, and stops at the first failure by
     * focusing that field and showing its tip. For example, password "abc" with repeat "abd" stops
     * at the repeat field with the mismatch message.
     */
    private void findPass() {
        String email = ((TextView)findViewById(R.id.slib_fpwd_tv_email)).getText().toString();

        EditText editText = findViewById(R.id.slib_fpwd_ste_vcode);
        String vcode = editText.getText().toString();
        if (vcode.isEmpty()) {
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        editText = findViewById(R.id.slib_fpwd_ste_password);
        String password = editText.getText().toString();
        if (password.isEmpty()) {
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        editText = findViewById(R.id.slib_fpwd_ste_repeat);
        String repeat = editText.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(password)) {
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same,
                    "repeat:" + repeat);
            return;
        }

        String md5Passwd;
        try {
            // Only the MD5 hash of the new password goes to the service, never the plain text.
            md5Passwd = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        ((TextView)findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_modifying_passwd));

        SLoginApi.setPassword(this, email, md5Passwd, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String info) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_find_passwd));
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, R.string.slib_login_modifying_fail, "" + error + ":" + errMsg);
            }
        });

        String waitMsg = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitMsg);
    }

    /**
     * mVcodeGot is still true here, so the delayed runnable finishes the activity after the
     * 2-second pause.
     */
    private void findPassDone() {
        mUiDelaying = true;
        ((TextView)findViewById(R.id.slib_fpwd_stb_find_pass)).setText(getString(R.string.slib_login_modifying_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * A null source does nothing; otherwise the new screen opens under the find-password request
     * code and slides in from the right while the caller stays in place.
     */
    public static void startActivityForResult(SActivityBase src, String email) {
        if (src != null) {
            Intent intent = new Intent(src, SFindPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, email);
            src.startActivityForResult(intent, REQUEST_CODE_FIND_PASSWORD);

            int id_in = R.anim.anim_activity_in_from_right;
            int id_out = R.anim.anim_activity_stay_put;
            src.overridePendingTransition(id_in, id_out);
        }
    }

    /**
     * Discards every message, so log calls have no effect.
     */
    private static void log(String info) {
    }
}
