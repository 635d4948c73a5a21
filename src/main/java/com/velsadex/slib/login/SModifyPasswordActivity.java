/*
 * Lets a signed-in user set a new password in two steps: request a code for the account's stored
 * email, then enter that code along with the new password typed twice. mVcodeGot selects the step,
 * update shows or hides the input fields to match, and modifyPassword routes each button tap.
 * After each successful request a success label shows for two seconds while mUiDelaying blocks
 * taps. mRunnableUiDelay then either reveals the fields or closes the activity.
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
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPasswordActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyPasswordActivity";

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    private SUserAcc mUserAcc = new SUserAcc();
    /**
     * False until a code has been sent; it decides both which fields are visible and what the next
     * tap does.
     */
    private boolean mVcodeGot;
    /**
     * True from a success until the runnable runs; taps on the action button are ignored during
     * that time.
     */
    private boolean mUiDelaying;
    private Handler mHandler;

    /**
     * After the code request succeeds it reveals the input fields. After the password change
     * succeeds, with mVcodeGot already true, it finishes and leaves mUiDelaying true so no further
     * tap is handled.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // runs its own setup.
        passwordProtectLayResId = R.id.slib_mpwd_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_pass);

        mUserAcc.load();
        mVcodeGot = false;

        ViewGroup vgFrame = findViewById(R.id.slib_mpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(vgFrame, SWaitingWindow.ANIM_TYPE_SPINNING);

        mTipView = findViewById(R.id.slib_mpwd_stv_err);

        // Closes at once unless the account has a positive id and a non-empty token; the return
        // skips wiring the listeners.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpwd_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_mpwd_stb_modify_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUiDelaying) {
                    modifyPassword();
                }
            }
        });

        // Cancel is the default result, so leaving through back or any finish reports it to the
        // caller.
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
        update();
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) {
            mTipView.release();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending step so the runnable cannot call update or finish after the activity
        // is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the code, password and repeat fields only after a code has been sent and sets the
     * matching button label. It also writes the stored email into the text view that modifyPass
     * later reads back.
     */
    private void update() {
        String text;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.VISIBLE);
            text = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.GONE);
            text = getString(R.string.slib_login_get_vcode);
        }

        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(text);
        ((TextView) findViewById(R.id.slib_mpwd_tv_email)).setText(mUserAcc.email);
    }

    private void modifyPassword() {
        if (mVcodeGot) {
            modifyPass();
        } else {
            getVcode();
        }
    }

    /**
     * Sends to the stored email with true; no address is typed on this screen.
     */
    private void getVcode() {
        // Both flags are cleared, so a failed request leaves the screen in its first step with the
        // button still usable.
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(SModifyPasswordActivity.this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(errCode);
                // A zero resource id falls back to the generic get-code failure text, with the raw
                // code and message passed along.
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, resId == 0 ? R.string.slib_login_get_vcode_fail : resId, errCode + ":" + errMsg);
            }
        });
        String tipWait = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SModifyPasswordActivity.this, tipWait);
    }

    /**
     * Locks the button, shows the done label and schedules the runnable after 2000 ms, removing
     * any earlier pending post first.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Reads the email back from the text view that update filled, then checks the code, the
     * password and the repeat in that order, stopping at the first failure with focus and an
     * error. Example: password abc with repeat abd fails the equality check and nothing is sent.
     */
    private void modifyPass() {
        String email = ((TextView) findViewById(R.id.slib_mpwd_tv_email)).getText().toString();

        EditText vcodeEdit = (EditText) findViewById(R.id.slib_mpwd_ste_vcode);
        String vcode = vcodeEdit.getText().toString();
        if (vcode.isEmpty()) {
            vcodeEdit.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText passEdit = (EditText) findViewById(R.id.slib_mpwd_ste_password);
        String pass = passEdit.getText().toString();
        if (pass.isEmpty()) {
            passEdit.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + pass);
            return;
        }

        EditText repeatEdit = (EditText) findViewById(R.id.slib_mpwd_ste_repeat);
        String repeat = repeatEdit.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(pass)) {
            repeatEdit.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_not_same, "repeat:");
            return;
        }

        // Only the digest from SEncryption.md5 is sent, not the typed text. If hashing throws, the
        // request is not made.
        String passwd = "";
        try {
            passwd = SEncryption.md5(pass);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            repeatEdit.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:");
            return;
        }

        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_passwd));
        SLoginApi.setPassword(SModifyPasswordActivity.this, email, passwd, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modify_passwd));
                // Failures always show the generic modify-failure text; unlike the code request,
                // no specific message is looked up from the error code.
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_modifying_fail, errCode + ":" + errMsg);
            }
        });
        String tipWait = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SModifyPasswordActivity.this, tipWait);
    }

    /**
     * Runs after a successful change. Because mVcodeGot is already true, the runnable scheduled
     * here finishes the activity 2000 ms later.
     */
    private void modifyPassDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Opens this screen with REQUEST_CODE_MODIFY_PASSWORD so the caller's result handler can tell
     * it apart; a null caller does nothing.
     */
    public static void startActivityForResult(SActivityBase caller) {
        if (caller != null) {
            Intent intent = new Intent(caller, SModifyPasswordActivity.class);
            caller.startActivityForResult(intent, REQUEST_CODE_MODIFY_PASSWORD);
            caller.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Empty body, so calls to log have no effect.
     */
    private static void log(String msg) {
    }
}
