/*
 * Walks a signed-in user through changing the bound email in up to three pages: show the current
 * address, prove ownership of it with a code sent there, then send a code to the new address and
 * submit both. Four booleans hold the step: mModifyingEmail and mEmailVerified pick the page,
 * mVcodeGot picks whether that page's code field shows, and mUiDelaying locks the single action
 * button. bindEmail routes each tap to the request for the current step. Each success posts
 * mRunnableUiDelay, which advances the flags and redraws through update. An account with no email
 * starts directly on the new-address page.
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
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyEmailActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyEmailActivity";

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    private SUserAcc mUserAcc = new SUserAcc();
    private boolean mModifyingEmail;  // false: show current email, true: modify new email
    private boolean mEmailVerified;  // true: enter new email, false: verify current email first
    /**
     * Whether a code has been sent for the current page; it shows that page's code field and makes
     * the next tap submit instead of requesting another code.
     */
    private boolean mVcodeGot;
    /**
     * True while a success label is on the button and mRunnableUiDelay is pending; the click
     * listener ignores taps during that time so a step cannot be sent twice.
     */
    private boolean mUiDelaying;
    private Handler mHandler;
    /**
     * New address read at submit time and kept so modifyEmailDone stores the same value that was
     * sent, even if the field is edited while the request runs.
     */
    private String mNewEmail;

    /**
     * Advances one step and redraws. Trace for an account with an email: page0 turns on
     * mModifyingEmail; page1 without a code shows the code field; page1 with a code (after verify)
     * sets mEmailVerified and clears mVcodeGot; page2 without a code shows the new code field;
     * page2 with a code (after binding) finishes. The finish branch leaves mUiDelaying true, so no
     * more taps are handled while the activity closes.
     */
    private Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mModifyingEmail) {
                if (mEmailVerified) {
                    if (mVcodeGot) {
                        finish();
                    } else {
                        mVcodeGot = true;
                        update();
                        mUiDelaying = false;
                    }
                } else {
                    if (mVcodeGot) {
                        mEmailVerified = true;
                        // Cleared so the new-address page starts by requesting a fresh code
                        // instead of reusing the state of the code sent to the old address.
                        mVcodeGot = false;
                    } else {
                        mVcodeGot = true;
                    }
                    update();
                    mUiDelaying = false;
                }
            } else {
                mModifyingEmail = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // runs its own setup.
        passwordProtectLayResId = R.id.slib_meml_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_email);

        // Loads the saved account and then starts an asynchronous refresh; the flags below come
        // from the cached email and are recomputed by updateInfo's callback if fresh data arrives.
        mUserAcc.load();
        updateInfo();
        // A missing or empty email skips the ownership check. With both flags true and mVcodeGot
        // false, the first page shown is page2, asking for a code for the new address.
        mModifyingEmail = mUserAcc.email == null || mUserAcc.email.isEmpty();
        mEmailVerified = mUserAcc.email == null || mUserAcc.email.isEmpty();
        mVcodeGot = false;

        ViewGroup vgFrame = findViewById(R.id.slib_meml_lay_frame);
        mWaitingWindow = new SWaitingWindow(vgFrame, SWaitingWindow.ANIM_TYPE_SPINNING);

        mTipView = findViewById(R.id.slib_meml_stv_err);

        // Closes at once unless the account has a positive id and a non-empty token; the return
        // skips wiring the listeners.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_meml_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_meml_stb_modify_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a success label is showing and the next step is still
                // pending.
                if (!mUiDelaying) {
                    bindEmail();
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
        // Redraws on every resume so the visible page always matches the current flags.
        update();
    }

    @Override
    public void onPause() {
        // Hides the waiting window whenever the activity leaves the foreground.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        super.onPause();
        // Exit animation that pairs with the slide-in set in startActivityForResult.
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
     * Shows one of the three pages based on mModifyingEmail and mEmailVerified, toggles that
     * page's code field from mVcodeGot, and sets the button label for the next action. It only
     * reads the flags and changes no state.
     */
    private void update() {
        String text;
        if (!mModifyingEmail) {
            findViewById(R.id.slib_meml_lay_page0).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
            findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);
            text = getString(R.string.slib_login_modify_bind_email);
            ((TextView) findViewById(R.id.slib_meml_tv_cur_email)).setText(mUserAcc.email);
        } else {
            if (mEmailVerified) {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.VISIBLE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.VISIBLE);
                    text = getString(R.string.slib_login_modify_bind_email);
                } else {
                    // Before a code is sent, focus goes to the new-address field, which getVcode
                    // reads when called with null.
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.GONE);
                    text = getString(R.string.slib_login_get_vcode);
                    ((EditText) findViewById(R.id.slib_meml_ste_new_email)).requestFocus();
                }
            } else {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.VISIBLE);
                    text = getString(R.string.slib_login_verify_email);
                } else {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.GONE);
                    text = getString(R.string.slib_login_get_vcode);
                }
                ((TextView) findViewById(R.id.slib_meml_tv_email)).setText(mUserAcc.email);
            }
        }
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(text);
    }

    /**
     * Refreshes mUserAcc from the server. On success both page flags are recomputed from the fresh
     * email and the view is redrawn. Errors are ignored and the cached values stay in use.
     * mVcodeGot is left unchanged.
     */
    private void updateInfo() {
        SLoginApi.updateUserInfo(SModifyEmailActivity.this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                mModifyingEmail = mUserAcc.email == null || mUserAcc.email.isEmpty();
                mEmailVerified = mUserAcc.email == null || mUserAcc.email.isEmpty();
                update();
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Routes a tap to the request for the current step. From page0 no request is sent; only a
     * short delayed run of the runnable opens the next page.
     */
    private void bindEmail() {
        if (mModifyingEmail) {
            if (mEmailVerified) {
                if (mVcodeGot) {
                    modifyEmail();
                } else {
                    // Null makes getVcode read the address typed into the new-email field; false
                    // is the flag sent for the new address.
                    getVcode(null, false);
                }
            } else {
                if (mVcodeGot) {
                    verifyEmail();
                } else {
                    // Code for the stored current address, sent with true, unlike the new-address
                    // request.
                    getVcode(mUserAcc.email, true);
                }
            }
        } else {
            mHandler = new Handler();
            // Opens the next page through the runnable after 20 ms instead of calling update
            // directly.
            mHandler.postDelayed(mRunnableUiDelay, 20);
        }
    }

    /**
     * Requests a code for email, or for the typed new address when email is null. An empty typed
     * address only moves focus and sends nothing. The button shows a sending label and the waiting
     * window opens after the request is issued. Success leads to getVcodeDone; failure restores
     * the get-code label and shows a message.
     */
    private void getVcode(String email, boolean isForLogin) {
        if (email == null) {
            EditText newEmailEdit = (EditText) findViewById(R.id.slib_meml_ste_new_email);
            String newEmail = newEmailEdit.getText().toString();
            if (newEmail.isEmpty()) {
                newEmailEdit.requestFocus();
                return;
            } else {
                email = newEmail;
            }
        }

        // Both flags are cleared before sending, so the page stays in its no-code state and the
        // button stays usable until the request succeeds.
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(SModifyEmailActivity.this, email, isForLogin, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(errCode);
                // A zero resource id means getErrorMsgRes has no specific text for this code, so
                // the generic get-code failure text is used; the raw code and message go along as
                // the second argument.
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId == 0 ? R.string.slib_login_get_vcode_fail : resId, errCode + ":" + errMsg);
            }
        });
        String tipWait = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SModifyEmailActivity.this, tipWait);
    }

    /**
     * Shows the done label, locks the button and schedules the runnable after 2000 ms. Any earlier
     * pending post is removed first, so only one step advance is queued.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Sends the code typed on page1 to verify the current address. An empty code focuses the field
     * and shows an error without sending a request.
     */
    private void verifyEmail() {
        EditText vcodeEdit = (EditText) findViewById(R.id.slib_meml_ste_vcode);
        String vcode = vcodeEdit.getText().toString();
        if (vcode.isEmpty()) {
            vcodeEdit.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verifying_email));
        SLoginApi.verifyEmail(SModifyEmailActivity.this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                verifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verify_email));
                int resId = SLoginApi.getErrorMsgRes(errCode);
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId == 0 ? R.string.slib_login_verify_email_fail : resId, errCode + ":" + errMsg);
            }
        });
        String tipWait = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SModifyEmailActivity.this, tipWait);
    }

    /**
     * Same lock and 2000 ms delay as getVcodeDone; for this state the runnable then marks the
     * address verified and opens the new-address page.
     */
    private void verifyEmailDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verify_email_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Checks the new address first, then the code sent to it, and sends both for the account. An
     * empty field stops the request and focuses that field; an empty code also shows an error.
     */
    private void modifyEmail() {
        EditText newEmailEdit = (EditText) findViewById(R.id.slib_meml_ste_new_email);
        mNewEmail = newEmailEdit.getText().toString();
        if (mNewEmail.isEmpty()) {
            newEmailEdit.requestFocus();
            return;
        }

        EditText vcodeEdit = (EditText) findViewById(R.id.slib_meml_ste_new_vcode);
        String vcode = vcodeEdit.getText().toString();
        if (vcode.isEmpty()) {
            vcodeEdit.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_binding_email));
        SLoginApi.modifyEmail(SModifyEmailActivity.this, mUserAcc, mNewEmail, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String ret) {
                modifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_modify_bind_email));
                int resId = SLoginApi.getErrorMsgRes(errCode);
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId == 0 ? R.string.slib_login_bind_email_fail : resId, errCode + ":" + errMsg);
            }
        });
        String tipWait = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SModifyEmailActivity.this, tipWait);
    }

    /**
     * Stores the new address in the saved account before scheduling the runnable, whose branch for
     * this state finishes the activity 2000 ms later.
     */
    private void modifyEmailDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_bind_email_done));
        mUserAcc.email = mNewEmail;
        mUserAcc.save();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Opens this screen from caller with a slide-in from the right; a null caller does nothing.
     * The caller's result handler can match the result by the request code passed here.
     */
    public static void startActivityForResult(SActivityBase caller) {
        if (caller != null) {
            Intent intent = new Intent(caller, SModifyEmailActivity.class);
            caller.startActivityForResult(intent, 10091);
            caller.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Empty body, so calls to log have no effect.
     */
    private static void log(String msg) {
    }
}
