/*
 * Shows an account security screen whose rows open the email, phone and password editing screens,
 * or close the account. Each time it resumes, it reloads the stored account and finishes if there
 * is no valid id or token. Otherwise it refreshes the row notes and shows or hides the password
 * row. The closing row signs out through a prompt when the account has no email, and otherwise
 * opens the closing screen. A confirmed result from that screen is passed back to this screen's
 * caller before it finishes.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

public class SSecurityCenterActivity extends SActivityBase {

    private static final String TAG = "SSecurityCenterActivity";
    private static final boolean DEBUG = false;
    private static void log(String cont) {
    }

    /**
     * Shared by update, the closing row and signOut, and reloaded with load() before each use so
     * it reflects the stored account rather than a value from onCreate.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_security_center);
        SScreen.setStatusBarLightTheme(this, false);

        // The phone row and its divider are hidden, so the phone listener set below cannot be
        // reached from the screen, although update still sets the phone note text.
        findViewById(R.id.slib_secc_lay_bind_phone).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_lay_bind_phone_line).setVisibility(View.GONE);

        findViewById(R.id.slib_secc_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.slib_secc_lay_bind_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyEmail();
            }
        });
        findViewById(R.id.slib_secc_lay_bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyPhone();
            }
        });
        findViewById(R.id.slib_secc_lay_modify_passwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyPasswd();
            }
        });
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded here so that an email bound a moment ago in the email screen decides
                // between the sign-out prompt and the closing screen.
                mUserAcc.load();
                if (mUserAcc.email == null || mUserAcc.email.isEmpty()) {
                    signOut();
                } else {
                    cancellation();
                }
            }
        });
        // Default result for the caller when the user just backs out; the confirmed paths in
        // onActivityResult and signOut overwrite it with RESULT_CODE_CONFIRMED.
        setResult(RESULT_CODE_CLOSE);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        setupSystemBars(this, R.id.slib_secc_lay_status_bar, R.id.slib_secc_lay_navigation_bar);
        // Runs on every resume, including a return from a child screen, so email or phone changes
        // made there show up here.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        // Runs on every pause, not only on finish, so this animation pair is requested for
        // whatever transition pauses the screen.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // Only a confirmed result from the closing screen is passed back; results from the email,
        // phone and password screens are ignored here, and update in onResume refreshes the rows
        // instead.
        if (requestCode == REQUEST_CODE_CANCELLATION && resultCode == RESULT_CODE_CONFIRMED) {
            setResult(RESULT_CODE_CONFIRMED);
            finish();
        }
    }

    private void update() {
        mUserAcc.load();
        // An id of 0 or below, or a null or empty token, means no signed-in account, so the screen
        // closes without filling its views.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.slib_secc_tv_bind_email_note))
                .setText((mUserAcc.email == null || mUserAcc.email.isEmpty())
                    ? getString(R.string.slib_login_bind_email_empty)
                    : getString(R.string.slib_login_bind_email_note));
        ((TextView)findViewById(R.id.slib_secc_tv_bind_phone_note))
                .setText((mUserAcc.phone == null || mUserAcc.phone.isEmpty())
                        ? getString(R.string.slib_login_bind_phone_empty)
                        : getString(R.string.slib_login_bind_phone_note));

        View modifyPasswdLay = findViewById(R.id.slib_secc_lay_modify_passwd);
        View modifyPasswdLine = findViewById(R.id.slib_secc_lay_modify_passwd_line);
        View cancellationLay = findViewById(R.id.slib_secc_lay_cancellation);
        View cancellationLine = findViewById(R.id.slib_secc_lay_cancellation_line);

        // The password row is shown if either email or phone is non-empty, e.g. email "" with
        // phone null hides it along with its divider.
        if ((mUserAcc.email != null && !mUserAcc.email.isEmpty())
                || (mUserAcc.phone != null && !mUserAcc.phone.isEmpty())) {
            modifyPasswdLay.setVisibility(View.VISIBLE);
            modifyPasswdLine.setVisibility(View.VISIBLE);
        } else {
            modifyPasswdLay.setVisibility(View.GONE);
            modifyPasswdLine.setVisibility(View.GONE);
        }
    }

    private void modifyEmail() {
        SModifyEmailActivity.startActivityForResult(this);
    }

    private void modifyPhone() {
        SModifyPhoneActivity.startActivityForResult(this);
    }

    private void modifyPasswd() {
        SModifyPasswordActivity.startActivityForResult(this);
    }

    private void signOut() {
        SPromptWindow w = new SPromptWindow(this);
        // OK reports ANSWER_BUTTON1 and Cancel ANSWER_BUTTON2. onClosed acts only on ANSWER_BUTTON1.
        w.setupButtons(getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED, getString(R.string.slib_cancel), SPromptWindow.BUTTON_HIGHLIGHT);
        w.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int result) {
                // Cancel or any other answer leaves the account and the result unchanged.
                if (result == SPromptWindow.ANSWER_BUTTON1) {
                    // The result is set before sign-out, so the caller receives
                    // RESULT_CODE_CONFIRMED for this path too.
                    setResult(RESULT_CODE_CONFIRMED);
                    SLoginApi.signOut(SSecurityCenterActivity.this, mUserAcc);
                }
            }
        });
        w.open(SPromptWindow.TYPE_SIMPLE,
                getString(R.string.slib_acc_cancellation), getString(R.string.slib_login_acc_cancellation_note));
    }

    private void cancellation() {
        SCancellationActivity.startActivityForResult(this);
    }

    /**
     * A null activity does nothing. REQUEST_CODE_SECURITY_CENTER lets the caller recognise the
     * result, and the in-from-right animation pairs with the out-to-left one requested in onPause.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SSecurityCenterActivity.class), REQUEST_CODE_SECURITY_CENTER);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
