/*
 * Runs the login screen, which offers e-mail/password login and WeChat, QQ and Google sign-in.
 * Every third-party SDK handler sends success to signIn(), which reloads mUserAcc and calls
 * SLoginApi.signIn, while the e-mail path calls SLoginApi.login with an MD5 of the password.
 * Either success stores the returned params under EXTRA_LOGIN_RESULT with RESULT_CODE_OK and
 * finishes; otherwise the activity returns the cancel result set in onCreate. For WeChat, onResume
 * also polls the reloaded account until siid appears, then hands it to mWx.checkStatus. All paths
 * share mWaitingWindow, and onPause closes it and stops polling.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase {
    private static final String TAG = "SLoginActivity";
    private static final boolean DEBUG = false;

    /**
     * Key of the params string that a successful login or sign-in hands back to the caller in the
     * result Intent.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";
    /**
     * Polling interval in milliseconds. The first run comes 500 ms after onResume, and the timeout
     * fires on the 21st run, about 10.5 s later, once mTickCount has reached 20.
     */
    private static final int CHK_STATUS_TICK_TIME = 500;
    private static final int CHK_STATUS_TIMEOUT = 20;

    private SUserAcc mUserAcc = new SUserAcc();
    private SWechat mWx;
    private SGoogle mGg;
    /**
     * Non-null only while a status check is scheduled; it is set to null on success, on timeout
     * and in onPause.
     */
    private Handler mHandler;
    private int mTickCount;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance(this);
        // Success goes straight to signIn(). Only the "not_install" and "error" codes show a
        // message; any other code is ignored.
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String err, String errorDetail) {
                if (err.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_not_install_wx, errorDetail);
                } else if (err.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, errorDetail);
                }
            }
        });

        // QQ support is optional. When the static SUserAcc.qq is null, no handler is set and
        // onResume hides the QQ controls.
        if (SUserAcc.qq != null) {
            SUserAcc.qq.setEventHandler(new SQqSdkBase.EventHandler() {
                @Override
                public void onLoggedIn() {
                    signIn();
                }

                @Override
                public void onError(String err, String errorDetail) {
                    if (err.equals("error")) {
                        SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, errorDetail);
                    }
                }
            });
        }

        mGg = SGoogle.getInstance(this);
        // Only the "error" code produces a message here, using the Google-specific failure text.
        mGg.setEventHandler(new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String err, String errorDetail) {
                if (err.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_google_sign_in_fail, errorDetail);
                }
            }
        });

        ViewGroup frame = findViewById(R.id.slib_login_lay_frame);
        // The spinner is placed over the login frame and is opened and closed by every login path.
        mWaitingWindow = new SWaitingWindow(frame, SWaitingWindow.ANIM_TYPE_SPINNING);
        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.slib_login_stb_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SRegisterActivity.startActivityForResult(SLoginActivity.this);
            }
        });

        findViewById(R.id.slib_login_stb_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        findViewById(R.id.slib_login_stb_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever is typed now, possibly an empty string, so the reset screen can
                // start prefilled.
                EditText et = findViewById(R.id.slib_login_ste_email);
                String email = et.getText().toString();

                SFindPasswordActivity.startActivityForResult(SLoginActivity.this, email);
            }
        });

        findViewById(R.id.slib_login_sib_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryGoogleLogin();
            }
        });

        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tryWechatLogin();
            }
        });

        findViewById(R.id.slib_login_sib_qq).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tryQQLogin();
            }
        });

        findViewById(R.id.slib_login_stb_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SLoginActivity.this, STermsOfUseActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup layTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        View layWx = findViewById(R.id.slib_login_lay_sign_in);
        // The sign-in title and the WeChat layout are shown or hidden together, depending only on
        // mWx.available().
        if (mWx.available()) {
            layTitle.setVisibility(View.VISIBLE);
            layWx.setVisibility(View.VISIBLE);
        } else {
            layTitle.setVisibility(View.GONE);
            layWx.setVisibility(View.GONE);
        }

        // Cancel is the default result. Only the onDone callbacks replace it, so the back button
        // or any other finish reports cancel.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        SGoogle.getInstance(this).onStart(this);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Reloads the account on each resume. A stored type of "wx" means a WeChat sign-in is
        // pending, so polling and the waiting window start again.
        mUserAcc.load();

        log("mUserAcc.type " + mUserAcc.type);

        // Resetting here makes each resume get a full timeout window of its own.
        mTickCount = 0;
        if (mUserAcc.type.equals("wx")) {
            // A fresh Handler is created each time, because onPause drops the previous one after
            // removing its callback.
            mHandler = new Handler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);

            String txt = getString(R.string.slib_logining);
            mWaitingWindow.open(this, txt);
        }

        View layQQ = findViewById(R.id.slib_login_lay_qq);
        View sibQQ = findViewById(R.id.slib_login_sib_qq);
        // QQ visibility is checked again on each resume, based only on whether SUserAcc.qq is
        // null.
        if (SUserAcc.qq == null) {
            layQQ.setVisibility(View.GONE);
            sibQQ.setVisibility(View.GONE);
        }
        else {
            layQQ.setVisibility(View.VISIBLE);
            sibQQ.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Closing the window and cancelling the pending check means no tick runs while paused. If
        // the type is still "wx", onResume restarts polling from tick zero.
        if (mWaitingWindow != null) mWaitingWindow.close();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);

        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to the QQ and Google SDKs before the registration case is checked,
        // so their sign-in flows can finish and reach signIn() through their handlers.
        if (SUserAcc.qq != null) SUserAcc.qq.onActivityResult(requestCode, resultCode, data);
        if (mGg != null) mGg.onActivityResult(requestCode, resultCode, data);

        // Returning from registration: prefill the registered e-mail
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_CODE_OK) {
            if (data != null) {
                String email = data.getStringExtra(SRegisterActivity.EXTRA_REGISTER_EMAIL);
                if (email != null) {
                    EditText et = findViewById(R.id.slib_login_ste_email);
                    et.setText(email);
                }
            }
        }
    }

    /**
     * An empty e-mail or password only moves focus to that field, and no request is sent.
     */
    private void login() {
        EditText ste = findViewById(R.id.slib_login_ste_email);
        String email = ste.getText().toString();
        if (email.isEmpty()) {
            ste.requestFocus();
            return;
        }
        ste = findViewById(R.id.slib_login_ste_password);
        String password = ste.getText().toString();
        if (password.isEmpty()) {
            ste.requestFocus();
            return;
        }

        try {
            // Only the MD5 hash is sent. If hashing throws, the method focuses the password field
            // and stops.
            password = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            ste.requestFocus();
            return;
        }

        // onDone sets the result and finishes before closing the spinner. onError closes it and
        // shows the numeric code joined to the message, for example "3:bad password".
        SLoginApi.login(this, email, password, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, params);
                setResult(RESULT_CODE_OK, intent);
                finish();

                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();
                SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_login_fail_msg, err + ":" + errMsg);
            }
        });

        // The spinner opens after the request is issued, and both callbacks close it.
        String text = getString(R.string.slib_logining);
        mWaitingWindow.open(this,  text);
    }

    private void tryGoogleLogin() {
        if (mGg != null) mGg.signIn(this);
    }

    private void tryWechatLogin() {
        // When WeChat is marked as coming soon, a toast replaces the sign-in attempt.
        if (mWx.comingSoon()) {
            Toast.makeText(this, getString(R.string.slib_coming_soon), Toast.LENGTH_SHORT).show();
            return;
        }

        // The account object is passed in so the WeChat flow can record its state, which onResume
        // and the poller later read back through load().
        mWx.signIn(mUserAcc);
    }

    private void tryQQLogin() {
        if (SUserAcc.qq != null) {
            SUserAcc.qq.signIn(this);
        }
    }

    /**
     * Shared finish step for all three SDKs. It reloads the account first so the request carries
     * what the SDK stored.
     */
    private void signIn() {
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, params);
                setResult(RESULT_CODE_OK, intent);
                finish();

                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String errMsg) {
                mWaitingWindow.close();
                // A result of 0 from getErrorMsgRes means the code has no dedicated message, so
                // the generic sign-in failure text is used.
                int errRes = SLoginApi.getErrorMsgRes(err);
                if (errRes == 0) errRes = R.string.slib_sign_in_fail;
                SLoginApi.showError(SLoginActivity.this, mTipView, errRes, err + ":" + errMsg);
            }
        });

        String text = getString(R.string.slib_logining);
        mWaitingWindow.open(this, text);
    }

    // Polls the stored account until the WeChat sign-in fills in siid, giving up after the timeout
    private Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);

            mUserAcc.load();
            // An empty siid means WeChat has not finished yet. The runnable either counts another
            // tick or gives up.
            if ( mUserAcc.siid.isEmpty() ) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();

                    // Clearing the type and saving it stops the next onResume from restarting the
                    // poll for this failed attempt.
                    mUserAcc.type = "";
                    mUserAcc.save();
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                } else {
                    mTickCount++;
                    // The runnable schedules itself again, so exactly one check is pending at a
                    // time.
                    mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
                }
            } else {
                // Once siid is present, the rest of the work is handed to mWx.checkStatus, and
                // polling stops because nothing is reposted.
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    /**
     * Launches this screen under REQUEST_CODE_LOGIN with a slide-in animation. A null caller is
     * ignored, and the caller reads EXTRA_LOGIN_RESULT in its own onActivityResult.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SLoginActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * The body is empty, so log messages are built but never written anywhere.
     */
    private static void log(String cont) {
    }
}
