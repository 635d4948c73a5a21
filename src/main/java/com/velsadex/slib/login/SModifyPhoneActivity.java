/*
 * Lets a signed-in account set a new password in two steps: a first button press requests a
 * verification code for the stored email, and after it arrives a second press sends that code with
 * a hashed new password. The flag mVcodeGot picks the step, and update() shows or hides the code
 * and password rows and relabels the single button to match. After each successful request a
 * shared runnable is posted two seconds later, and mUiDelaying makes the button ignore presses
 * meanwhile. The first such run moves to the password step; once that step is active, the next run
 * closes the screen.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPhoneActivity extends SActivityBase {
    private static final String TAG = "SModifyPhoneActivity";
    private static final boolean DEBUG = false;

    /**
     * Account loaded in onCreate; its id and token decide whether the screen may open, and its
     * email is both displayed and used for the code request.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    /**
     * False until the delay after a successful code request has elapsed; it selects the step in
     * update and modifyPassword and the branch taken by the delayed runnable.
     */
    private boolean mVcodeGot;
    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    /**
     * True during the two-second pause after a successful request, so button presses are dropped
     * until the runnable clears it or the screen closes.
     */
    private boolean mUiDelaying;
    /**
     * Created anew for each delayed post; onDestroy removes the pending runnable through it so the
     * runnable cannot update or finish a destroyed screen.
     */
    private Handler mHandler;
    /**
     * Runs two seconds after a successful request: after the code request it switches to the
     * password step and lets presses through again; after the password request, with mVcodeGot
     * already true, it finishes the activity.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot)
                finish();
            else {
                mVcodeGot = true;
                update();

                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_modify_phone);

        mUserAcc.load();

        mVcodeGot = false;

        View v = findViewById(R.id.slib_mpho_lay_frame);
        mWaitingWindow = new SWaitingWindow((ViewGroup) v, SWaitingWindow.ANIM_TYPE_SPINNING);
        mTipView = (STipTextView) findViewById(R.id.slib_mpho_stv_err);

        // Without a positive id and a non-empty token no request can be made, so the screen closes
        // at once; returning here also leaves the buttons without listeners.
        if ((mUserAcc.id <= 0) || (mUserAcc.token == null) || (mUserAcc.token.isEmpty())) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_mpho_stb_modify_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses during the two-second pause are ignored, so a request cannot be sent
                // again before the step changes.
                if (! mUiDelaying)
                    modifyPassword();
            }
        });

        // Default result for leaving the screen; nothing in this class sets another result.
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

        // Refreshes the rows and button label for the current step each time the screen comes back
        // to the front.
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
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    /**
     * False hides the code, password and repeat rows and labels the button for requesting a code;
     * true shows them and labels it for changing the password. The email line always shows the
     * loaded account's email.
     */
    private void update() {
        String text;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.VISIBLE);
            text = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.GONE);
            text = getString(R.string.slib_login_get_vcode);
        }

        TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(text);

        ((TextView) findViewById(R.id.slib_mpho_tv_email)).setText(mUserAcc.email);
    }

    private void modifyPassword() {
        // The one button drives both steps, and only mVcodeGot chooses between them.
        if (mVcodeGot)
            modifyPass();
        else
            getVcode();
    }

    private void getVcode() {
        // Flags are reset before the request, so a failure leaves the screen in the code step with
        // presses allowed.
        mVcodeGot = false;
        mUiDelaying = false;

        TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        // On success getVcodeDone starts the delay toward the password step; on failure the button
        // gets its request label back and an error is shown.
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
                tv.setText(getString(R.string.slib_login_get_vcode));

                // Uses the message mapped to this error code, falling back to a generic failure
                // text when getErrorMsgRes returns 0.
                int msgRes = SLoginApi.getErrorMsgRes(err);
                if (msgRes == 0)
                    msgRes = R.string.slib_login_get_vcode_fail;

                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, msgRes, err + ":" + errMsg);
            }
        });

        String text = getString(R.string.slib_plase_wait);
        // The waiting overlay is opened here and closed by whichever callback runs.
        mWaitingWindow.open(this, text);
    }

    private void getVcodeDone() {
        // Blocks presses until the delayed runnable has moved the screen to the password step.
        mUiDelaying = true;

        TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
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

    private void modifyPass() {
        // The email is read from the label that update filled from the account, not from an
        // editable field.
        final String email = ((TextView) findViewById(R.id.slib_mpho_tv_email)).getText().toString();

        EditText et = (EditText) findViewById(R.id.slib_mpho_ste_vcode);
        final String vcode = et.getText().toString();
        // Checks run in the order code, password, repeat; the first failure focuses that field,
        // shows an error and sends nothing.
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        et = (EditText) findViewById(R.id.slib_mpho_ste_password);
        final String passwd = et.getText().toString();
        if (passwd.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        et = (EditText) findViewById(R.id.slib_mpho_ste_repeat);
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
            // Only the MD5 form is passed to setPassword; if hashing throws, the error is shown
            // with focus on the repeat field, which et still refers to.
            pass_md5 = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());

            et.requestFocus();
            SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_passwd));

        // On success the delayed runnable finishes the screen two seconds later; on failure the
        // button returns to its change-password label and the user stays in this step.
        SLoginApi.setPassword(this, email, pass_md5, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
                tv.setText(getString(R.string.slib_login_modify_passwd));

                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_modifying_fail, err + ":" + errMsg);
            }
        });

        String text = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, text);
    }

    private void modifyPassDone() {
        mUiDelaying = true;

        TextView tv = (TextView) findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_done));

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
     * Opens this screen for a result with request code 10091 and slides it in from the right while
     * the caller stays put; a null caller does nothing.
     */
    public static void startActivityForResult(SActivityBase ab) {
        if (ab != null) {
            Intent intent = new Intent(ab, SModifyPhoneActivity.class);
            ab.startActivityForResult(intent, 10091);
            ab.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
