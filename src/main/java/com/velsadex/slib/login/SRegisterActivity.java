/*
 * Signs up a new account in two steps: the user enters an email and requests a verification code,
 * then enters the code and a password that is hashed before registration. The register button
 * stays disabled until the terms checkbox is ticked, and the checkbox is locked once a request is
 * started. mVcodeGot selects the step and update() shows the matching fields and button label.
 * After each successful request a shared runnable is posted two seconds later while mUiDelaying
 * ignores presses. Its first run copies the email into a read-only label and opens the password
 * step; after registration it finishes the screen, returning the email.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRegisterActivity extends SActivityBase {
    private static final String TAG = "SRegisterActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra key under which the registered email is returned together with RESULT_CODE_OK.
     */
    public static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    private boolean mVcodeGot;
    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    private boolean mUiDelaying;
    private Handler mHandler;
    /**
     * First run, with mVcodeGot false: copies the typed email into the read-only label, switches
     * to the code and password step, lets presses through, unlocks the terms checkbox and focuses
     * the code field. A run after registration finishes the activity with the result that signUp's
     * success callback set.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot)
                finish();
            else {
                mVcodeGot = true;

                TextView tv = (TextView) findViewById(R.id.slib_reg_tv_email);
                EditText et = (EditText) findViewById(R.id.slib_reg_ste_email);
                tv.setText(et.getText().toString());
                update();

                mUiDelaying = false;

                findViewById(R.id.slib_reg_cb_policy).setEnabled(true);

                et = (EditText) findViewById(R.id.slib_reg_ste_vcode);
                et.requestFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_register);

        mVcodeGot = false;

        View v = findViewById(R.id.slib_reg_lay_frame);
        mWaitingWindow = new SWaitingWindow((ViewGroup) v, SWaitingWindow.ANIM_TYPE_SPINNING);
        mTipView = (STipTextView) findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unticked on each creation; its click handler enables the register button only while it
        // is ticked, and the explicit setBtnEnabled(false) puts the button in the matching
        // starting state.
        final CheckBox cb = (CheckBox) findViewById(R.id.slib_reg_cb_policy);
        cb.setChecked(false);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = ((CheckBox) v).isChecked();
                setBtnEnabled(enabled);
            }
        });
        setBtnEnabled(false);

        findViewById(R.id.slib_reg_stb_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses during the two-second pause are ignored, so a request cannot be repeated
                // before the step changes.
                if (! mUiDelaying)
                    reg();
            }
        });

        findViewById(R.id.slib_reg_stb_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the terms of use on top of this screen; no result is read back from it.
                Intent intent = new Intent(SRegisterActivity.this, STermsOfUseActivity.class);
                startActivity(intent);
            }
        });

        // Default result; only the success callback in signUp replaces it with RESULT_CODE_OK.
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

        // Refreshes the fields and button label for the current step each time the screen comes
        // back to the front.
        update();
    }

    @Override
    public void onPause() {
        // The waiting overlay is closed and the tip view released whenever the screen leaves the
        // foreground, and the exit transition is replaced by a slide out to the left.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        super.onPause();

        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending delayed run so it cannot touch views or finish the activity after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Step false shows the editable email, hides the other rows and labels the button for
     * requesting a code; step true swaps the editable email for its read-only copy, shows the
     * code, password and repeat rows and labels the button for registering.
     */
    private void update() {
        String text = "";
        if (mVcodeGot) {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.VISIBLE);

            text = getString(R.string.slib_register);
        } else {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.GONE);

            text = getString(R.string.slib_login_get_vcode);
        }

        TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
        tv.setText(text);
    }

    private void reg() {
        // The terms checkbox is locked for the request; only the delayed runnable after a
        // successful code request turns it back on.
        findViewById(R.id.slib_reg_cb_policy).setEnabled(false);

        if (mVcodeGot)
            signUp();
        else
            getVcode();
    }

    /**
     * Changes both the enabled state and the background drawable, so the button's look follows its
     * state.
     */
    private void setBtnEnabled(boolean enabled) {
        View btnReg = findViewById(R.id.slib_reg_stb_reg);
        btnReg.setEnabled(enabled);
        if (enabled)
            btnReg.setBackgroundResource(R.drawable.xml_login_button);
        else
            btnReg.setBackgroundResource(R.drawable.xml_login_btn_disabled);
    }

    private void getVcode() {
        // Flags are reset first, so a failed or rejected request leaves the screen in the email
        // step with presses allowed.
        mVcodeGot = false;
        mUiDelaying = false;

        EditText et = (EditText) findViewById(R.id.slib_reg_ste_email);
        final String email = et.getText().toString();
        // An address rejected by SText.validEmailAddr stops here with focus on the email field,
        // and no request is sent.
        if (! SText.validEmailAddr(email)) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        // On success getVcodeDone starts the delay toward the password step; on failure the button
        // label is restored and the mapped message is shown, with a generic failure text when
        // getErrorMsgRes returns 0.
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
                tv.setText(getString(R.string.slib_login_get_vcode));

                int msgRes = SLoginApi.getErrorMsgRes(err);
                if (msgRes == 0)
                    msgRes = R.string.slib_login_get_vcode_fail;

                SLoginApi.showError(SRegisterActivity.this, mTipView, msgRes, err + ":" + errMsg);
            }
        });

        String text = getString(R.string.slib_plase_wait);
        // The waiting overlay is opened here and closed by whichever callback runs.
        mWaitingWindow.open(this, text);
    }

    private void getVcodeDone() {
        // Blocks presses until the delayed runnable has opened the password step.
        mUiDelaying = true;

        TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_get_vcode_done));

        // Any earlier pending run is cancelled first so only one is outstanding; the new Handler
        // is bound to the calling thread's looper.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void signUp() {
        // Reads the email that the delayed runnable copied into the label, so registration uses
        // that copy rather than the now hidden edit field.
        final String email = ((TextView) findViewById(R.id.slib_reg_tv_email)).getText().toString();

        EditText et = (EditText) findViewById(R.id.slib_reg_ste_vcode);
        final String vcode = et.getText().toString();
        // Checks run in the order code, password, repeat; the first failure focuses that field,
        // shows an error and sends nothing.
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        et = (EditText) findViewById(R.id.slib_reg_ste_password);
        final String passwd = et.getText().toString();
        if (passwd.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        et = (EditText) findViewById(R.id.slib_reg_ste_repeat);
        String repeat = et.getText().toString();
        // The repeat must match exactly: password "abc1" with repeat "abc2" fails here and focuses
        // the repeat field.
        if (repeat.isEmpty() || (! repeat.equals(passwd))) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        String pass_md5;
        try {
            // Only the MD5 form is passed to register; if hashing throws, the error is shown with
            // focus on the repeat field, which et still refers to.
            pass_md5 = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());

            et.requestFocus();
            SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_registering));

        // On success the result intent carrying the email is set before signUpDone starts the
        // delay, so it is in place when the runnable finishes the screen; on failure the button
        // label reverts and the step stays the same.
        SLoginApi.register(this, email, pass_md5, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_REGISTER_EMAIL, email);
                setResult(RESULT_CODE_OK, intent);

                signUpDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
                tv.setText(getString(R.string.slib_register));

                SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_register_fail, err + ":" + errMsg);
            }
        });

        String text = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, text);
    }

    private void signUpDone() {
        // Blocks presses until the delayed runnable closes the screen, which happens because
        // mVcodeGot is already true.
        mUiDelaying = true;

        TextView tv = (TextView) findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_register_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private static void log(String cont) {
        if (DEBUG)
            Log.d(TAG, cont);
    }

    /**
     * Opens the screen for a result with REQUEST_CODE_REGISTER; on RESULT_CODE_OK the caller finds
     * the email under EXTRA_REGISTER_EMAIL. A null caller does nothing.
     */
    public static void startActivityForResult(SActivityBase ab) {
        if (ab != null) {
            Intent intent = new Intent(ab, SRegisterActivity.class);
            ab.startActivityForResult(intent, REQUEST_CODE_REGISTER);
            ab.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
