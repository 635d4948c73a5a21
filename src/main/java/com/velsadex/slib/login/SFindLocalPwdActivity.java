/*
 * Resets the local password after the user proves they own the locally saved account email. One
 * button drives three stages, chosen by flags. First it requests a code for the typed email, which
 * must be well formed and equal the saved email. Next it verifies the code through
 * SLoginApi.productCmd, then opens SPasswordActivity to set the new password. Each success shows a
 * done label while mUiDelaying blocks taps, and the shared delayed runnable moves to the next
 * stage; an OK result from the password screen marks the reset done, and the screen closes two
 * seconds later.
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
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

@SuppressWarnings({"deprecation", "unused"})
public class SFindLocalPwdActivity extends SActivityBase {
    private static final String TAG = "SFindLocalPwdActivity";
    private static final boolean DEBUG = false;

    private Handler mHandler;
    // True while a done label is shown and a delayed step is pending; the button ignores taps
    // then.
    private boolean mUiDelaying;
    // Set when the code request's delay ends; switches the page from email entry to code entry.
    private boolean mVcodeGot;
    // True once the password screen has been opened after a verified code; from then on the button
    // reopens that screen instead of sending requests.
    private boolean mWaitingResetResult;
    // Set only by an OK result from the password screen; makes the runnable finish and makes
    // update show the done text.
    private boolean mResetDone;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_find_local_pass);

        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;

        ViewGroup layFrame = findViewById(R.id.slib_flpw_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, SWaitingWindow.ANIM_TYPE_SPINNING);
        mTipView = findViewById(R.id.slib_flpw_stv_err);

        findViewById(R.id.slib_flpw_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_flpw_stb_reset_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUiDelaying) {
                    findPassword();
                }
            }
        });

        // This class sets no other result, so the caller gets this however the screen closes.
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
        // On return, onActivityResult runs just before onResume, so this shows the reset-done text
        // once mResetDone has been set.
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
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("requestCode " + requestCode);
        log("resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only the password-setting screen's result matters. While waiting for it, OK marks the
        // reset done and schedules the closing step. Any other result leaves the flags as they
        // are, so the button can reopen that screen. If the activity is not waiting, it closes.
        if (requestCode == REQUEST_CODE_PWD_SET) {
            if (mWaitingResetResult) {
                if (resultCode == RESULT_CODE_OK) {
                    mWaitingResetResult = false;
                    mResetDone = true;
                    mUiDelaying = true;

                    if (mHandler != null) {
                        mHandler.removeCallbacks(mRunnableUiDelay);
                        mHandler = null;
                    }
                    mHandler = new Handler();
                    mHandler.postDelayed(mRunnableUiDelay, 2000L);
                }
            } else {
                finish();
            }
        }
    }

    // Moves the flow on. If the reset is done, it finishes. If the code is verified but the reset
    // is not done, it locks the code field and opens the password screen. Otherwise it switches to
    // code entry: it copies the typed email into the read-only email view and focuses the code
    // field. Example: after getVcodeDone it takes the last branch; after findPassDone it takes the
    // middle one.
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mResetDone) {
                finish();
            } else if (mVcodeGot) {
                mWaitingResetResult = true;
                mResetDone = false;

                EditText textEdit = findViewById(R.id.slib_flpw_ste_vcode);
                textEdit.setEnabled(false);

                // Cleared before the password screen opens, so the button works again if that
                // screen returns without OK.
                mUiDelaying = false;

                SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this);
            } else {
                mVcodeGot = true;
                mWaitingResetResult = false;
                mResetDone = false;

                EditText textEdit = findViewById(R.id.slib_flpw_ste_email);
                TextView textView = findViewById(R.id.slib_flpw_tv_email);
                textView.setText(textEdit.getText().toString());
                update();
                mUiDelaying = false;
                findViewById(R.id.slib_flpw_ste_vcode).requestFocus();
            }
        }
    };

    // When mResetDone is set, only the button text changes; the fields stay as the code stage left
    // them.
    private void update() {
        String text;
        if (mResetDone) {
            text = getString(R.string.slib_login_reset_passwd_done);
        } else if (mVcodeGot) {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.VISIBLE);
            text = getString(R.string.slib_login_reset_passwd);
        } else {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.GONE);
            text = getString(R.string.slib_login_get_vcode);
        }

        TextView textView = findViewById(R.id.slib_flpw_stb_reset_pass);
        textView.setText(text);
    }

    // Chooses the step from the flags, checking the most advanced stage first.
    private void findPassword() {
        if (mWaitingResetResult) {
            SPasswordActivity.goSetPassword(this);
        } else if (mVcodeGot) {
            verifyVcode();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;
        mUiDelaying = false;

        EditText textEdit = findViewById(R.id.slib_flpw_ste_email);
        String email = textEdit.getText().toString();
        // A badly formed address stops here with a tip; no request is sent.
        if (!SText.validEmailAddr(email)) {
            textEdit.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        // Uses equals, so the typed address must match the saved account email exactly, including
        // case.
        if (!email.equals(userAcc.email)) {
            textEdit.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_wrong_email, "");
            return;
        }

        TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
        buttonText.setText(getString(R.string.slib_login_getting_vcode));

        // Both callbacks close the waiting window opened at the end of this method.
        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
                buttonText.setText(getString(R.string.slib_login_get_vcode));

                // 0 means the error code has no specific message, so the generic failure text is
                // used.
                int resid = SLoginApi.getErrorMsgRes(err);
                if (resid == 0) {
                    resid = R.string.slib_login_get_vcode_fail;
                }
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, resid, "" + err + ":" + errMsg);
            }
        });

        String prompt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, prompt);
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
        buttonText.setText(getString(R.string.slib_login_get_vcode_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        // Shows the done label for two seconds before the runnable reveals the code field.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    private void verifyVcode() {
        // Reads the address the runnable copied from the email field when the code field appeared.
        TextView textView = findViewById(R.id.slib_flpw_tv_email);
        String email = textView.getText().toString();

        EditText textEdit = findViewById(R.id.slib_flpw_ste_vcode);
        String vcode = textEdit.getText().toString();
        if (vcode.isEmpty()) {
            textEdit.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
        buttonText.setText(getString(R.string.slib_login_modifying_passwd));

        // Sends the email, the code, the command text as shown, and a new 12-character random
        // string from SText on each call.
        SLoginApi.productCmd(this, email, vcode, "UNLCK", SText.getRandomString(12),
                new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
                buttonText.setText(getString(R.string.slib_login_reset_passwd));

                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, R.string.slib_login_verifying_info_fail,
                        "" + err + ":" + errMsg);
            }
        });

        String prompt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, prompt);
    }

    private void findPassDone() {
        mUiDelaying = true;

        TextView buttonText = findViewById(R.id.slib_flpw_stb_reset_pass);
        buttonText.setText(getString(R.string.slib_login_verifying_info_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        // Waits only one second here; then the runnable's middle branch opens the password screen.
        mHandler.postDelayed(mRunnableUiDelay, 1000L);
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }

    // Does nothing for a null caller; the result arrives under REQUEST_CODE_RESET_LOCAL_PASSWORD.
    public static void startActivityForResult(SActivityBase sActivity) {
        if (sActivity != null) {
            Intent intent = new Intent(sActivity, SFindLocalPwdActivity.class);
            sActivity.startActivityForResult(intent, REQUEST_CODE_RESET_LOCAL_PASSWORD);
            sActivity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

}
