/*
 * Ties a two-sided image switcher to the stored password-protection setting: side B means
 * protection on and side A means off. Flipping the switcher starts a flow through the host
 * activity. Turning protection on opens the set-password screen, and when no usable account is
 * loaded a prompt asks first; turning it off opens the check-password screen. The host must call
 * setHost before a flip does anything, and must pass its back presses and activity results here;
 * onActivityResult saves the setting on success, and update() moves the switcher to whatever is
 * stored.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

public final class SPwdProtSwitcher extends SImageSwitcher {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPwdProtSwitcher";

    /**
     * Activity that launches the password screens and owns the prompt; while it is null, a flip
     * changes only the switcher's side and not the stored setting.
     */
    private SActivityBase mHost;
    private SPromptWindow mPromptWindow;

    public SPwdProtSwitcher(@NonNull Context context) {
        this(context, null, 0);
    }

    public SPwdProtSwitcher(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPwdProtSwitcher(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A flip to side B passes true, so the side shows the requested state, which is not yet
        // saved.
        setOnSideChangedListener(new OnSideChangedListener() {
            @Override
            public void sideChanged(boolean sideA) {
                togglePasswordProtection(!sideA);
            }
        });
    }

    public void setHost(SActivityBase host) {
        mHost = host;
    }

    /**
     * Returns true while the prompt is showing so the host consumes the back press; otherwise
     * returns false and lets it through.
     */
    public boolean onBackPressed() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            return true;
        }

        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode) {
        log("requestCode => " + requestCode);
        log("requestCode == SActivityBase.REQUEST_CODE_PWD_SET => " + (requestCode == SActivityBase.REQUEST_CODE_PWD_SET));
        log("requestCode == SActivityBase.REQUEST_CODE_PWD_SET_CHECK => " + (requestCode == SActivityBase.REQUEST_CODE_PWD_SET_CHECK));
        // Results for other request codes are left to the host and return false.
        if (requestCode != SActivityBase.REQUEST_CODE_PWD_SET && requestCode != SActivityBase.REQUEST_CODE_PWD_SET_CHECK) return false;

        // Only result code 1 counts as success. The switcher still sits on the side the user
        // flipped to, so side B saves protection on and side A saves it off.
        if (resultCode == 1) {
            log("isOnSideA() " + isOnSideA());
            SConfigsBase.setPasswordProtection(!isOnSideA(), true);
        }

        // Runs on failure too, so a cancelled screen moves the switcher back to the stored state.
        update();

        return resultCode == 1;
    }

    public void update() {
        if (SConfigsBase.needPasswordProtection()) {
            setToSideB();
        } else {
            setToSideA();
        }
    }

    private void togglePasswordProtection(boolean en) {
        if (mHost == null) return;

        if (en) {
            SUserAcc acc = new SUserAcc();
            acc.load();

            // An account is usable only with a positive id and a non-empty email.
            if (acc.id > 0 && !acc.email.isEmpty()) {
                SPasswordActivity.startSetPassword(mHost);
            } else {
                if (mPromptWindow == null) {
                    mPromptWindow = new SPromptWindow(mHost);
                }
                mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, mHost.getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED);
                mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
                    @Override
                    public void onClosed(int option) {
                        // Only the first button goes on to the set-password screen; any other
                        // answer restores the switcher from the stored setting.
                        if (option == SPromptWindow.ANSWER_BUTTON1) {
                            SPasswordActivity.startSetPassword(mHost);
                        } else {
                            update();
                        }
                    }
                });
                mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_password_protection), mHost.getString(R.string.slib_possword_notify));
            }
        } else {
            SPasswordActivity.startSetCheckPassword(mHost);
        }
    }

    private static void log(String cont) {
    }
}
