/*
 * Holds the WeChat app id and secret read from SAppInfo and, when login is enabled, one registered
 * IWXAPI. signIn marks the stored account as a pending WeChat login and sends an auth request. The
 * answer arrives in SWxEntryActivityBase, which reads the API, id and secret through the
 * package-private getters. checkStatus later reports a completed login once siid has been filled
 * in.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SWechat {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWechat";

    private static SWechat sWechat = null;
    private IWXAPI mWxApi;
    private String mAppId;
    private String mAppSecret;
    private EventHandler mEventHandler;

    public static SWechat getInstance(final Context context) {
        if (sWechat == null) {
            sWechat = new SWechat(context);
        }
        return sWechat;
    }

    private SWechat(final Context context) {
        mAppId = SAppInfo.getWxAppId(context);
        mAppSecret = SAppInfo.getWxAppSecret(context);
        // The API object exists only in this case, so every method that uses mWxApi must repeat
        // the same check.
        if (available() && !comingSoon()) {
            mWxApi = WXAPIFactory.createWXAPI(context, mAppId, true);
            mWxApi.registerApp(mAppId);
        }
    }

    public boolean available() {
        return !mAppId.isEmpty() && !mAppSecret.isEmpty();
    }
    public boolean comingSoon() {
        // The literal id "soon" disables login even when available() is true.
        return mAppId.equals("soon");
    }

    public void signIn(SUserAcc userAcc) {
        // The WeChat API is only created when available and not coming soon
        if (!available() || comingSoon()) return;
        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mEventHandler != null) mEventHandler.onError("not_install", null);
            return;
        }
        // siid is emptied so checkStatus reports no login until the entry activity saves the
        // unionid.
        userAcc.type = "wx";
        userAcc.siid = "";
        userAcc.save();
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";
        mWxApi.sendReq(req);
    }

    public void logout() {
        // 暂无处理
    }

    public void checkStatus(SUserAcc userAcc) {
        if (userAcc == null) return;

        if (userAcc.type.equals("wx")) {
            // A WeChat account stored while login is now disabled is dropped by clearing its type.
            if (!available() || comingSoon()) {
                userAcc.type = "";
                userAcc.save();
            } else if (userAcc.siid != null && !userAcc.siid.isEmpty()) {
                log("微信已登录: " + userAcc.siid + ", " + userAcc.uname);
                if (mEventHandler != null) mEventHandler.onLoggedIn();
            }
        }
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Used by SWxEntryActivityBase; returns null when the constructor skipped creating the API.
     */
    IWXAPI getWxApi() {
        return mWxApi;
    }
    String getAppId() { return mAppId; }
    String getAppSecret() { return mAppSecret; }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    public interface EventHandler {
        void onLoggedIn();
        void onError(String code, String errMsg);
    }
}
