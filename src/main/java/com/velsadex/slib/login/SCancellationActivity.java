/*
 * Walks a signed-in user through cancelling the stored account. It loads the account, asks the
 * server for fresh details, and closes at once if the account has no positive id or no token. One
 * button hides the first page. The second page's button first requests a verification code by
 * email; once the code field is shown, the same button asks for confirmation and sends the
 * cancellation with the typed code. mVcodeGot, mUiDelaying and one delayed runnable link the
 * steps: each successful request shows a done label for two seconds, then the runnable moves the
 * page on or finishes.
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
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

@SuppressWarnings({"deprecation", "unused"})
public class SCancellationActivity extends SActivityBase {
    private static final String TAG = "SCancellationActivity";
    private static final boolean DEBUG = false;

    // Created anew for each delayed step; any earlier pending mRunnableUiDelay is removed first,
    // so only one is ever queued.
    private Handler mHandler;
    // True while a done label is on show and the delayed step is pending; the page-2 button
    // ignores taps then.
    private boolean mUiDelaying;
    // Stays false until the first code request succeeds and its delay ends. It decides whether the
    // button asks for a code or cancels, and whether the runnable shows the code field or
    // finishes.
    private boolean mVcodeGot;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    // Filled from local storage in onCreate and refreshed by updateInfo; its id, token and email
    // drive the entry check and the labels.
    private SUserAcc mUserAcc = new SUserAcc();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds this layout id while the base
        // class's onCreate runs.
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_cancellation);

        mUserAcc.load();
        // Starts a refresh whose success calls update(); the locally loaded values are shown until
        // then.
        updateInfo();

        mVcodeGot = false;

        ViewGroup layFrame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, SWaitingWindow.ANIM_TYPE_SPINNING);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        // Needs a positive id and a non-empty token; otherwise the screen closes before any
        // listener is set. Example: id 0 finishes even if a token is present.
        if ((mUserAcc.id <= 0) || (mUserAcc.token == null) || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.VISIBLE);

        findViewById(R.id.slib_canc_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_canc_stb_cancellation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPage2();
            }
        });

        findViewById(R.id.slib_canc_stb_page2_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the two-second done delay are dropped, so the same request is not
                // sent twice.
                if (!mUiDelaying) {
                    cancellation();
                }
            }
        });

        // Default result; only a successful cancellation replaces it with RESULT_CODE_CONFIRMED.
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
        // Rebuilds the labels from mVcodeGot each time the screen comes back.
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
        // Removes a pending delayed step so it cannot call finish() or update() after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    // Runs two seconds after a request succeeds. After the code request, mVcodeGot is still false,
    // so it sets the flag, shows the code field and re-enables the button. After a successful
    // cancellation the flag is already true, so it finishes.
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

    // Shows the code row and the cancel label once mVcodeGot is set; otherwise it hides the row
    // and offers to get a code. The email texts come from mUserAcc.
    private void update() {
        String info = getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email;
        TextView textView = findViewById(R.id.slib_canc_tv_info);
        textView.setText(info);

        String text;
        if (mVcodeGot) {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.VISIBLE);
            text = getString(R.string.slib_acc_cancellation);
        } else {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.GONE);
            text = getString(R.string.slib_login_get_vcode);
        }

        textView = findViewById(R.id.slib_canc_stb_page2_btn);
        textView.setText(text);

        textView = findViewById(R.id.slib_canc_tv_email);
        textView.setText(mUserAcc.email);
    }

    private void updateInfo() {
        // Errors are ignored, leaving the loaded values on screen.
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                update();
            }

            @Override
            public void onError(int err, String errMsg) {
            }
        });
    }

    private void gotoPage2() {
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.GONE);
    }

    // With a code, it confirms first: button 1 sends the cancellation and any other answer closes
    // the screen. Without one, it requests a code.
    private void cancellation() {
        if (mVcodeGot) {
            SPromptWindow promptWindow = new SPromptWindow(this);
            promptWindow.setupButtons(getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED,
                    getString(R.string.slib_cancel), SPromptWindow.BUTTON_HIGHLIGHT);
            promptWindow.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (option == SPromptWindow.ANSWER_BUTTON1) {
                        doCancellation();
                    } else {
                        finish();
                    }
                }
            });

            String title = getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email;
            String prompt = getString(R.string.slib_login_acc_cancellation_note);
            promptWindow.open(SPromptWindow.TYPE_SIMPLE, title, prompt);
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Reset so that the runnable takes its show-code-field branch after this request.
        mVcodeGot = false;
        mUiDelaying = false;

        TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
        buttonText.setText(getString(R.string.slib_login_getting_vcode));

        // The code goes to the account's own email. Either callback closes the waiting window
        // opened at the end of this method.
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
                buttonText.setText(getString(R.string.slib_login_get_vcode));

                // 0 means the error code has no specific message, so the generic failure text is
                // used.
                int resid = SLoginApi.getErrorMsgRes(err);
                if (resid == 0) {
                    resid = R.string.slib_login_get_vcode_fail;
                }
                SLoginApi.showError(SCancellationActivity.this, mTipView, resid, "" + err + ":" + errMsg);
            }
        });

        String prompt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, prompt);
    }

    private void getVcodeDone() {
        // Blocks the button until the delayed step runs.
        mUiDelaying = true;

        TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
        buttonText.setText(getString(R.string.slib_login_get_vcode_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    private void doCancellation() {
        EditText textEdit = findViewById(R.id.slib_canc_ste_vcode);
        String vcode = textEdit.getText().toString();
        // An empty code stops here with a tip and focus on the field; nothing is sent.
        if (vcode.isEmpty()) {
            textEdit.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
        buttonText.setText(getString(R.string.slib_acc_cancellation));

        SLoginApi.cancellation(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                // Set before the delay, so the caller receives the confirmed result when the
                // runnable finishes the screen.
                setResult(RESULT_CODE_CONFIRMED);
                doCancellationDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();

                TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
                buttonText.setText(getString(R.string.slib_acc_cancellation));

                SLoginApi.showError(SCancellationActivity.this, mTipView, R.string.slib_login_acc_cancellation_fail,
                        "" + err + ":" + errMsg);
            }
        });

        String prompt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, prompt);
    }

    private void doCancellationDone() {
        // mVcodeGot is already true here, so the runnable posted below finishes the screen after
        // two seconds.
        mUiDelaying = true;

        TextView buttonText = findViewById(R.id.slib_canc_stb_page2_btn);
        buttonText.setText(getString(R.string.slib_login_acc_cancellation_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUiDelay, 2000L);
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }

    // Does nothing for a null caller; the result comes back under REQUEST_CODE_CANCELLATION.
    public static void startActivityForResult(SActivityBase sActivity) {
        if (sActivity != null) {
            Intent intent = new Intent(sActivity, SCancellationActivity.class);
            sActivity.startActivityForResult(intent, REQUEST_CODE_CANCELLATION);
            sActivity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

}
