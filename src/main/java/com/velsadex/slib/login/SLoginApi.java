/*
 * Wraps the account server's HTTP endpoints used by the login screens: email login, third-party
 * sign-in, registration, verification codes, password reset, profile read and write, avatar
 * upload, email verification and change, logout, account cancellation and a product command. Each
 * static method fills a form map, mostly led by the group id from SAppInfo and the app's package
 * name, posts it through the activity's httpApi and reports back through an EventHandler. Replies
 * that carry an account are parsed as ApiUserAccInfo, and their SUserAcc body is saved before the
 * handler runs. Several token-bearing calls treat ERR_ACCESS_DENIED as a dead session: they
 * overwrite the stored account with a blank one and finish the activity.
 */
package com.velsadex.slib.login;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;

import java.io.File;
import java.util.HashMap;

/**
 * Static helpers only; every request is asynchronous, so results arrive later through the
 * SHttpApi.Callback given to post, never as return values.
 */
class SLoginApi {
    private static final String TAG = "SLoginApi";
    private static final boolean DEBUG = false;

    /**
     * What onDone receives depends on the call: login and signIn pass the saved account's params
     * string, uploadAvatar passes "" on success or "failed", and the rest pass null.
     */
    public interface EventHandler {
        void onDone(String result);
        void onError(int err, String errMsg);
    }

    /**
     * Email and password login against groups/login. On a parsed reply, the returned account is
     * saved locally first and then its params go to the handler; a null reply ends without calling
     * the handler at all.
     */
    static void login(SActivityBase activity, String email, String passwd, EventHandler handler) {
        log("email " + email);

        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", passwd);
        params.put("pkg", activity.getApplicationInfo().packageName);

        log("groups/login");
        // getParseClass names the Resp subclass the reply is expected as, and the cast in onDone
        // relies on it matching.
        activity.httpApi.post("groups/login", params, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != responseInfo) {
                    ApiUserAccInfo userInfo = (ApiUserAccInfo) responseInfo;
                    log("userInfo.id " + userInfo.body.id);
                    // Saving before notifying means the handler already sees the new account in
                    // local storage.
                    userInfo.body.save();
                    if (null != handler) handler.onDone(userInfo.body.params);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, errMsg);
            }
        });
    }

    /**
     * Third-party sign-in with an account from a provider SDK. siid, sitoken and type are always
     * sent, while name, avatar, gender and email go only when set. siname, siavatar and email must
     * be non-null, because isEmpty is called on them directly.
     */
    static void signIn(SActivityBase activity,
                       final SUserAcc userAcc,
                       final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        // msg collects each sent value followed by a comma, in the order it is added. For example
        // gid "g1", siid "a", sitoken "t", type "wx", package "p" and gender 2, with no name,
        // avatar or email, gives "g1,a,t,wx,p,2,".
        String msg = SAppInfo.getGroupId(activity) + ",";
        params.put("gid", SAppInfo.getGroupId(activity));
        msg += userAcc.siid + ",";
        params.put("siid", userAcc.siid);
        msg += userAcc.sitoken + ",";
        params.put("sitoken", userAcc.sitoken);
        msg += userAcc.type + ",";
        params.put("type", userAcc.type);
        msg += activity.getApplicationInfo().packageName + ",";
        params.put("pkg", activity.getApplicationInfo().packageName);
        if (!userAcc.siname.isEmpty()) {
            msg += userAcc.siname + ",";
            params.put("uname", userAcc.siname);
        }
        if (!userAcc.siavatar.isEmpty()) {
            msg += userAcc.siavatar + ",";
            params.put("avatar", userAcc.siavatar);
        }
        // A gender of 0 or below counts as unset, so it is left out rather than sent as "0".
        if (userAcc.sigender > 0) {
            msg += userAcc.sigender + ",";
            params.put("gender", "" + userAcc.sigender);
        }
        if (!userAcc.email.isEmpty()) {
            msg += userAcc.email + ",";
            params.put("email", userAcc.email);
        }
        final String msgBack = msg;

        log("groups/signin");
        activity.httpApi.post("groups/signin", params, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != responseInfo) {
                    ApiUserAccInfo userInfo = (ApiUserAccInfo) responseInfo;
                    log("userInfo.id " + userInfo.body.id);
                    log("userInfo.avatar " + userInfo.body.avatar);
                    userInfo.body.save();
                    // The handler gets the params of the account just saved, the same contract as
                    // login.
                    if (null != handler) handler.onDone(userInfo.body.params);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, msgBack);
            }
        });
    }

    /**
     * Ends a third-party session. It first logs out of the provider SDK picked by type, and any
     * other type skips that step. It then posts groups/signout with no callback, so nothing waits
     * for or checks the reply, and finally resets the local account and closes the activity.
     */
    static void signOut(SActivityBase activity, final SUserAcc userAcc) {
        switch (userAcc.type) {
            case "qq":
                // The QQ client is a static on SUserAcc that may be null; in that case only the
                // server call and the local reset happen.
                if (null != SUserAcc.qq) {
                    SUserAcc.qq.logout(activity);
                }
                break;
            case "wx":
                SWechat.getInstance(activity).logout();
                break;
            case "gg":
                SGoogle.getInstance(activity).logout();
                break;
        }

        // The map is filled before clear() runs, so it carries the id and tokens the account held
        // when this method was called.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("siid", userAcc.siid);
        params.put("sitoken", userAcc.sitoken);
        params.put("type", userAcc.type);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("groups/signout", params, null);

        userAcc.clear();
        userAcc.save();
        activity.finish();
    }

    /**
     * Asks the server to send a verification code to email; for_login goes as the text "true" or
     * "false". The map has no package name, unlike most calls here. Success carries no body, so
     * the handler gets null.
     */
    static void getVcode(SActivityBase activity,
                         String email, boolean forLogin,
                         final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("for_login", forLogin + "");

        activity.httpApi.post("verifyCodes/get", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, errMsg);
            }
        });
    }

    /**
     * Creates an email account. The user name is derived from the email by
     * SText.getNameFromEmailAddr, and vcode must be one obtained through getVcode. Success saves
     * nothing locally, so the caller still has to log in.
     */
    static void register(SActivityBase activity,
                         final String email, String passwd, String vcode,
                         final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("uname", SText.getNameFromEmailAddr(email));
        params.put("email", email);
        params.put("pwd", passwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("groups/register", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, errMsg);
            }
        });
    }

    /**
     * Shows the text of a string resource in the tip view with a fade, passing 2000 as the display
     * duration.
     */
    static void showError(SActivityBase activity, STipTextView tipView,
                          int stringRes, String errorDetail) {
        tipView.setText(activity.getString(stringRes));
        tipView.show(STipTextView.ANIM_TYPE_FADE, 2000);
    }

    /**
     * Maps an SHttpApi error code to a string resource id by delegating to SHttpApi, so screens
     * can pass the result to showError.
     */
    static int getErrorMsgRes(int err){
        return SHttpApi.getErrorMsgRes(err);
    }

    /**
     * Reply wrapper whose body is the SUserAcc returned by the login, sign-in and profile
     * endpoints.
     */
    private class ApiUserAccInfo extends SHttpApi.Resp {
        SUserAcc body;
    }

    /**
     * Refreshes the local profile from users/getInfo using the current id and token. On a parsed
     * reply it saves the fetched account, reloads the caller's userAcc from storage, then calls
     * the handler with null.
     */
    static void updateUserInfo(final SActivityBase activity, final SUserAcc userAcc, final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("users/getInfo", params, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("updateUserInfo onDone resp ");
                if (null != responseInfo) {
                    ApiUserAccInfo userInfo = (ApiUserAccInfo) responseInfo;
                    // The local token is copied onto the fetched body before saving, so the stored
                    // record keeps the token that authenticated this request, whatever the reply
                    // holds in that field.
                    userInfo.body.token = userAcc.token;
                    userInfo.body.save();
                    // Reloading keeps the caller's in-memory object in step with what was just
                    // saved, since the save went through a different instance.
                    userAcc.load();
                    if (null != handler) handler.onDone(null);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("updateUserInfo onError err " + err + " " + errMsg);
                // An access-denied reply means the token is no longer accepted: a fresh SUserAcc
                // is saved over the stored account and the screen is closed.
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    (new SUserAcc()).save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Pushes the editable profile fields to users/setInfo. Gender and birthday are sent as decimal
     * strings, for example gender 1 becomes "1". No handler is taken, so the caller learns nothing
     * of success.
     */
    static void setUserInfo(final SActivityBase activity, final SUserAcc userAcc) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);

        params.put("uname", userAcc.uname);
        params.put("gender", "" + userAcc.gender);
        params.put("birthday", "" + userAcc.birthday);
        params.put("signature", userAcc.signature);

        activity.httpApi.post("users/setInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                // Here the passed account is cleared and saved rather than a new instance. Either
                // way the stored account is reset before the activity finishes.
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    userAcc.clear();
                    userAcc.save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Uploads the image file at clipPath as the user's avatar, together with id and token. When a
     * reply is accepted, the returned URL becomes userAcc.avatar and is saved.
     */
    static void uploadAvatar(SActivityBase activity, final SUserAcc userAcc,
                             final String clipPath, final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("users/avatar",
                params, clipPath, new SHttpApi.Callback() {
                    @Override
                    public Class<?> getParseClass() {
                        return ApiAvatarInfo.class;
                    }

                    @Override
                    public void onDone(SHttpApi.Resp responseInfo) {
                        log("onDone resp ");
                        // Starts as "failed" and becomes "" only when a reply arrives for this
                        // user, so a null reply and an id mismatch both report "failed" through
                        // onDone rather than onError.
                        String err = "failed";
                        if (null != responseInfo) {
                            ApiAvatarInfo avatarInfo = (ApiAvatarInfo) responseInfo;
                            log("avatarInfo.id " + avatarInfo.body.id);
                            // Guards against a reply for another account. With userAcc.id 42, a
                            // body id of 42 is accepted; 41 leaves the avatar untouched and
                            // reports "failed".
                            if (avatarInfo.body.id == userAcc.id) {
                                err = "";
                                userAcc.avatar = avatarInfo.body.url;
                                userAcc.save();
                            }
                        }
                        // The uploaded file is deleted once a reply arrives, whether or not it was
                        // accepted.
                        clearUpFile(clipPath);
                        if (null != handler) handler.onDone(err);
                    }

                    @Override
                    public void onError(int err, String errMsg) {
                        log("onError err " + err + " " + errMsg);
                        if (err == SHttpApi.ERR_ACCESS_DENIED) {
                            (new SUserAcc()).save();
                            activity.finish();
                        } else {
                            if (null != handler) handler.onError(err, errMsg);
                        }
                    }
                });
    }

    /**
     * Avatar reply: body.id is the owning user and body.url the stored image address.
     */
    private class ApiAvatarInfo extends SHttpApi.Resp {
        _avatarInfo body;

        class _avatarInfo {
            long id;
            String url;
        }
    }

    /**
     * Deletes the file at filepath if it is a regular file. A null path or a directory is left
     * alone, and any exception is only logged, so cleanup never interrupts the upload callback.
     */
    private static void clearUpFile(String filepath) {
        try {
            if (null != filepath) {
                File file = new File(filepath);
                /** File is a real file*/
                if (file.isFile() && file.exists()) {
                    boolean result = file.delete();
                    log("Result: " + result);
                }
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Resets a password by email and verification code. No id or token is sent, so it works
     * without a logged-in account. Success gives the handler null.
     */
    static void setPassword(SActivityBase activity, String email, String passwd, String vcode,
                            final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", passwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("users/passwd", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, errMsg);
            }
        });
    }

    /**
     * Confirms the current account's email with a code, authenticated by id and token. Access
     * denied resets the account and closes the screen; other errors reach the handler.
     */
    static void verifyEmail(SActivityBase activity, final SUserAcc userAcc, String vcode,
                            final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("users/vemail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    (new SUserAcc()).save();
                    activity.finish();
                } else {
                    if (null != handler) handler.onError(err, errMsg);
                }
            }
        });
    }

    /**
     * Changes the account email to email, proven by vcode, with the same access-denied handling as
     * verifyEmail.
     */
    static void modifyEmail(SActivityBase activity, final SUserAcc userAcc,
                            String email, String vcode, final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("email", email);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("users/memail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    (new SUserAcc()).save();
                    activity.finish();
                } else {
                    if (null != handler) handler.onError(err, errMsg);
                }
            }
        });
    }

    /**
     * Same flow as signOut, but it posts groups/logout with only id and token, again with no
     * callback, so the local reset and finish never wait for the server.
     */
    static void logout(SActivityBase activity, final SUserAcc userAcc) {
        switch (userAcc.type) {
            case "qq":
                if (null != SUserAcc.qq) {
                    SUserAcc.qq.logout(activity);
                }
                break;
            case "wx":
                SWechat.getInstance(activity).logout();
                break;
            case "gg":
                SGoogle.getInstance(activity).logout();
                break;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("groups/logout", params, null);

        userAcc.clear();
        userAcc.save();

        activity.finish();
    }

    /**
     * Deletes the account on the server, with a verification code. On success the local account is
     * reset but the activity stays open, leaving navigation to the handler.
     */
    static void cancellation(SActivityBase activity, final SUserAcc userAcc,
                             String vcode, final EventHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("vcode", vcode);

        activity.httpApi.post("users/cancellation", params, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                log("onDone resp ");
                userAcc.clear();
                userAcc.save();
                if (null != handler) handler.onDone(null);
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    (new SUserAcc()).save();
                    activity.finish();
                } else {
                    if (null != handler) handler.onError(err, errMsg);
                }
            }
        });
    }

    /**
     * Sends a product command and checks the reply. The server's result must equal the MD5 of phr,
     * then the app secret, then cmd joined as one string. If phr is "x" and cmd is "c", the
     * expected value is md5("x" + secret + "c"). A mismatch reaches the handler as
     * ERR_RESULT_ERROR with an empty message, and a null reply calls nothing.
     */
    static void productCmd(SActivityBase activity, String email, String vcode, final String cmd,
                           final String phr, final EventHandler handler) {
        // A final copy, so the anonymous callback can read the activity when it fetches the app
        // secret.
        final SActivityBase activityBack = activity;
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("vcode", vcode);
        params.put("cmd", cmd);
        params.put("phr", phr);
        params.put("pkg", activity.getApplicationInfo().packageName);

        activity.httpApi.post("products/cmd", params, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiCmdInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp responseInfo) {
                if (null != responseInfo) {
                    String result = ((ApiCmdInfo) responseInfo).body.result;
                    log("onDone resp " + result);
                    String secret = SAppInfo.getAppSecret(activityBack);
                    // The order phr, secret, cmd must match the order the server uses, or every
                    // reply fails the check.
                    String cal = SEncryption.md5(phr + secret + cmd);
                    if (null != handler) {
                        if (cal.equals(result)) {
                            handler.onDone(null);
                        } else {
                            handler.onError(SHttpApi.ERR_RESULT_ERROR, "");
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (null != handler) handler.onError(err, errMsg);
            }
        });
    }

    /**
     * Command reply: body.result holds the digest compared in productCmd.
     */
    private class ApiCmdInfo extends SHttpApi.Resp {
        _cmdInfo body;

        class _cmdInfo {
            String result;
        }
    }

    private static void log(String cont) {}
}
