/*
 * Connects a host screen's login area to the saved user account. A click on the area opens the
 * login screen when the stored account id is not positive, and the account-info screen otherwise.
 * onResume redraws the avatar, name and signature, and onActivityResult passes a successful
 * login's result string to a handler. verify and checkAnonymous answer from the stored account at
 * once. Each helper loads a fresh SUserAcc rather than keeping one between calls.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SQqSdkBase;

public class SLogin {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLogin";

    public static void init(final SActivityBase host, final SQqSdkBase qqSdk) {
        init(host, R.drawable.img_login_head, qqSdk);
    }

    /**
     * A null host makes this a no-op. The default avatar is stored on SUserAcc before the click
     * listener is attached.
     */
    public static void init(final SActivityBase host, int defAvatar, final SQqSdkBase qqSdk) {
        if (host == null) return;

        SUserAcc.setDefAvatar(defAvatar);
        host.findViewById(R.id.slib_login_lay_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("login onClick");

                // The SDK object goes onto a static SUserAcc field on every click, before either
                // screen opens.
                SUserAcc.qq = qqSdk;

                SUserAcc userAcc = new SUserAcc();
                // Loaded at click time, so the choice of screen follows the latest sign-in or
                // sign-out.
                userAcc.load();
                if (userAcc.id <= 0) {
                    log("userAcc.id <= 0");
                    SLoginActivity.startActivityForResult(host);
                } else {
                    SAccInfoActivity.startActivityForResult(host);
                }
            }
        });
    }

    public static void onResume(SActivityBase host) {
        if (host == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);

        show(userAcc, (ImageView)host.findViewById(R.id.slib_login_iv_avatar),
                (TextView)host.findViewById(R.id.slib_login_tv_name),
                (TextView)host.findViewById(R.id.slib_login_tv_signature));
    }

    public static void show(SUserAcc userAcc, ImageView iv, TextView tvName, TextView tvSign) {
        if (userAcc == null) return;

        if (iv != null) {
            userAcc.showAvatarImage(iv);
        }

        if (userAcc.id <= 0) {
            if (tvName != null) tvName.setText(tvName.getContext().getString(R.string.slib_login));
            if (tvSign != null) {
                String info = tvSign.getContext().getString(R.string.slib_login_note);
                tvSign.setVisibility(View.VISIBLE);
                tvSign.setText(info);
            }
        } else {
            if (tvName != null) {
                String info = userAcc.getUname();
                if (info.isEmpty()) info = userAcc.email;
                tvName.setText(info);
            }
            if (tvSign != null) {
                String info = userAcc.signature;
                if (info.isEmpty()) {
                    tvSign.setVisibility(View.GONE);
                } else {
                    tvSign.setVisibility(View.VISIBLE);
                    tvSign.setText(info);
                }
            }
        }
    }

    public interface EventHandler {
        void onLoggedIn(String params);
    }

    /**
     * Acts only on the login request with an OK result and non-null data. It resets the params
     * sync timestamp to 0 before the handler runs. Any exception, including one thrown by the
     * handler, is caught and only logged.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, EventHandler handler) {
        if (requestCode == SActivityBase.REQUEST_CODE_LOGIN && resultCode == SActivityBase.RESULT_CODE_OK) {
            if (data != null) {
                try {
                    SConfigsBase.setParamsLastSyncTimestamp(0);

                    String params = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                    if (handler != null) handler.onLoggedIn(params);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    public interface VerifyHandler {
        void onResult(boolean verified, boolean canceled);
    }

    /**
     * A signed-in account is verified at once. Otherwise the login screen opens and the handler
     * hears (false, false), so the caller waits for the user to come back signed in.
     */
    public static void verify(SActivityBase host, VerifyHandler handler) {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isEmpty()) SLoginActivity.startActivityForResult(host);
        if (handler != null) handler.onResult(!userAcc.isEmpty(), false);
    }

    public interface CheckHandler {
        void onResult(int code, String info);
    }

    /**
     * Reports 0 for a signed-in account and 1 ("anonymous") without one.
     */
    public static void checkAnonymous(SActivityBase host, CheckHandler handler) {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (handler != null) handler.onResult(userAcc.isEmpty() ? 1 : 0, userAcc.isEmpty() ? "anonymous" : null);
    }

    /**
     * Discards every message, so log calls have no effect.
     */
    private static void log(String info) {
    }
}
