/*
 * Receives WeChat callbacks in an activity. onCreate and onNewIntent hand the launching intent to
 * the shared IWXAPI, which calls back onReq or onResp, and the activity finishes after each. For
 * an auth response it requests an access token over HTTP with the auth code, the app id and the
 * secret. WxMsgHandler parses that reply, requests the user profile with the returned token and
 * openid, and saves the profile as a WeChat SUserAcc. The flag sent with each request selects the
 * case in handleMessage, and the handler falls back to itself once the activity is gone.
 */
package com.velsadex.slib.opensdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SWxEntryActivityBase extends SActivityBase implements IWXAPIEventHandler {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWxEntryActivityBase";

    private WxMsgHandler mHandler;
    private SWechat mWechat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the same SWechat instance that sent the request, so the app id and secret match
        // the request being answered.
        mWechat = SWechat.getInstance(this);
        mHandler = new WxMsgHandler(this);

        // getWxApi returns null when SWechat did not create the API; the catch keeps onCreate from
        // throwing in that case or on a malformed intent.
        try {
            Intent intent = getIntent();
            mWechat.getWxApi().handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch before it is handled.
        setIntent(intent);
        mWechat.getWxApi().handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        log("onReq: " + req.getType());

        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                log("COMMAND_GETMESSAGE_FROM_WX");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                log("COMMAND_SHOWMESSAGE_FROM_WX");
                break;
            default:
                break;
        }
        // Requests from WeChat are only logged, and the activity closes right away.
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(final BaseResp resp) {
        log("onResp: " + resp.errCode);

        // Each branch casts to the response class that matches the command type; only the auth
        // branch acts, and the others just log.
        if(resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE){
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp)resp;
            String text = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
                                        subscribeMsgResp.openId,
                                        subscribeMsgResp.templateID,
                                        subscribeMsgResp.scene,
                                        subscribeMsgResp.action,
                                        subscribeMsgResp.reserved);
            log("COMMAND_SUBSCRIBE_MESSAGE: " + text);
        }else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s",
                    launchMiniProResp.openId,
                    launchMiniProResp.extMsg,
                    launchMiniProResp.errStr);
            log("COMMAND_LAUNCH_WX_MINIPROGRAM: " + text);
        }else if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp item = (WXOpenBusinessView.Resp) resp;
            String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s",
                    item.openId,
                    item.extMsg,
                    item.errStr,
                    item.businessType);
            log("COMMAND_OPEN_BUSINESS_VIEW: " + text);
        }else if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            WXOpenBusinessWebview.Resp response = (WXOpenBusinessWebview.Resp) resp;
            String text = String.format("businessType=%d\nresultInfo=%s\nret=%d",
                    response.businessType,
                    response.resultInfo,
                    response.errCode);
            log("COMMAND_OPEN_BUSINESS_WEBVIEW: " + text);
        }else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
            // The one-time code is exchanged for an access token; flag 1 routes the reply to case
            // 1 of WxMsgHandler.
            String code = sendAuthResp.code;
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                                        mWechat.getAppId(), mWechat.getAppSecret(), code);
            SWxNetworkUtil.sendWxAPI(mHandler, url, 1);
        }

        // The activity finishes without waiting for the network reply, so the handler must cope
        // with it being gone.
        finish();
    }

    private WxMsgHandler getHandler() {
        return mHandler;
    }

    /**
     * Holds the activity through a WeakReference so pending network replies do not keep a finished
     * activity alive.
     */
    private static class WxMsgHandler extends Handler {
        private final WeakReference<SWxEntryActivityBase> wxEntryActivityWeakReference;

        public WxMsgHandler(SWxEntryActivityBase wxEntryActivity) {
            wxEntryActivityWeakReference = new WeakReference<>(wxEntryActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference itself is always set in the constructor; the activity it points to may
            // be null, which is handled below.
            if (wxEntryActivityWeakReference == null) return;

            // msg.what is the flag matched against the cases below, and the reply body is read
            // from the "result" key of the message data.
            int flag = msg.what;
            Bundle bundle = msg.getData();
            log("handleMessage: " + flag);
            SWxEntryActivityBase activity = wxEntryActivityWeakReference.get();
            // When the activity has been collected, this handler itself carries the next request,
            // so the profile step still runs.
            WxMsgHandler handler = activity != null ? activity.getHandler() : this;

            // 1: token fetched, 3: token refreshed, 4: user info fetched
            switch (flag){
                case 1:
                    try {
                        // Any missing key throws JSONException, which is only logged, so the chain
                        // stops without telling anyone.
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String access_token = jsonObject.getString("access_token");
                        // The response must carry a refresh token
                        jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");
                        log("GET_TOKEN: " + " openId(" + openId + ")" + " accessToken(***)"
                                + " refreshToken(***)" + " scope(" + scope + ")");

                        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                                access_token, openId);
                        // Flag 4 sends the profile reply to the case that saves the account.
                        SWxNetworkUtil.sendWxAPI(handler, url, 4);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    }
                    break;
                // Parses the same fields as case 1 and also continues to the profile request.
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String access_token = jsonObject.getString("access_token");
                        // The response must carry a refresh token
                        jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");
                        log("REFRESH_TOKEN: " + " openId(" + openId + ")" + " accessToken(***)"
                                + " refreshToken(***)" + " scope(" + scope + ")");

                        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                                access_token, openId);
                        SWxNetworkUtil.sendWxAPI(handler, url, 4);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    }
                    break;
                case 4:
                    try {
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        String headimgurl = jsonObject.getString("headimgurl");
                        String nickname = jsonObject.getString("nickname");
                        int sex = jsonObject.getInt("sex");
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String country = jsonObject.getString("country");
                        // A profile without unionid fails here and nothing is saved.
                        String unionid = jsonObject.getString("unionid");
                        log("GET_INFO: " + " nickname("+nickname+")" + " unionid("+unionid+")"
                                + " sex("+sex+")" + " country("+country+")" + " province("+province+")"
                                + " city("+city+")" + " headimgurl("+headimgurl+")");

                        // siid gets the unionid, and a non-empty siid is what SWechat.checkStatus
                        // needs to report a completed login; no email is set for WeChat accounts.
                        SUserAcc userAcc = new SUserAcc();
                        userAcc.type = "wx";
                        userAcc.siid = unionid;
                        userAcc.sitoken = "unknown";
                        userAcc.siname = nickname;
                        // A sex of 0 or below leaves sigender at whatever the new record starts
                        // with, while 1 is stored as 1.
                        if (sex > 0) userAcc.sigender = sex;
                        userAcc.siavatar = headimgurl;
                        userAcc.save();
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                    break;
            }
        }
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
