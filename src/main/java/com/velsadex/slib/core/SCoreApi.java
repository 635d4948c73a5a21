/*
 * Wraps the library's backend calls behind a lazily created singleton. enable must run first with
 * a non-empty root: it creates the SHttpApi client and caches group id, package, version and
 * platform. Every request method returns silently while the client is null. Each request builds a
 * form map, posts it to a path under the root and handles the reply in an SHttpApi.Callback, whose
 * getParseClass names the response type (null for users/rwrw). Results go to SConfigsBase,
 * SUserAcc or SPmtInfo and, where a handler is given, are reported through EventHandler.onComplete
 * with err 0 on success.
 */
package com.velsadex.slib.core;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SCoreApi {
    public static final boolean DEBUG = false;
    private static final String TAG = "SCoreApi";

    private static void log(String s) {}

    private static SCoreApi sInstance;

    /**
     * Creates the instance on first call and returns the same object afterwards, so every caller
     * shares the state set by enable.
     */
    public static SCoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new SCoreApi();
        }
        return sInstance;
    }

    /**
     * err is 0 on success; on failure it and msg are passed through unchanged from the HTTP
     * callback's onError.
     */
    public interface EventHandler {
        void onComplete(int err, String msg);
    }

    private SHttpApi mHttpApi;
    private String mGid;
    private String mPkg;
    private String mVer;
    private String mPlatform;

    /**
     * Only the first call that passes the checks takes effect. Later calls keep the existing
     * client and cached values, even with a different root or activity. A null or empty root, or a
     * null activity, leaves the instance disabled.
     */
    public void enable(String root, SActivityBase activity) {
        if (root == null || root.isEmpty() || activity == null)
            return;

        if (mHttpApi == null) {
            mHttpApi = new SHttpApi(root);
            mGid = SAppInfo.getGroupId(activity);
            mPkg = activity.getApplicationInfo().packageName;
            mVer = SAppInfo.getVer(activity);
            mPlatform = SAppInfo.getPlatform(activity);
        }
    }

    /**
     * Response shape for stat/ckin, selected through getParseClass in queryServerFlags.
     */
    public static class ApiStatCkin extends SHttpApi.Resp {
        public static class _statCkin {
            public String pkg;
            public String sys;
            public int pp; //privacy policy updated timestamp
            public int timestamp;
        }

        public _statCkin body;

        private ApiStatCkin() {}
    }

    /**
     * Needs enable first. The reply's sys string becomes the server flags and pp the server
     * privacy-policy timestamp in SConfigsBase.
     */
    public void queryServerFlags() {
        if (mHttpApi == null)
            return;

        HashMap<String, String> data = new HashMap<>();
        data.put("pkg", mPkg);
        data.put("ver", mVer);
        data.put("lang", SAppInfo.getLang());
        data.put("tkn", "YOUR_STAT_TOKEN");

        log("queryServerFlags");
        mHttpApi.post("stat/ckin", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // Only null is checked: a non-null resp is cast directly, relying on getParseClass
                // having produced an ApiStatCkin.
                if (resp != null) {
                    ApiStatCkin res = (ApiStatCkin)resp;
                    log("QueryStat res.body.timestamp " + res.body.timestamp);
                    log("QueryStat res.body.pkg " + res.body.pkg);
                    log("QueryStat res.body.sys " + res.body.sys);
                    log("QueryStat res.body.pp " + res.body.pp);
                    SConfigsBase.setServerFlags(res.body.sys);
                    SConfigsBase.setServerPrivacyTimestamp(res.body.pp);
                }
            }
            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }
        });
    }

    public void updatePrices() {

    }

    /**
     * Same as the two-argument form with no completion callback.
     */
    public void accountCheckIn(SActivityBase activity) {
        accountCheckIn(activity, null);
    }

    public static class ApiAccountCkin extends SHttpApi.Resp {
        public static class _groupsCkin {
            public String pkg;
            public String params;
            public int timestamp;
            public String ext;
        }

        public _groupsCkin body;

        private ApiAccountCkin() {}
    }

    /**
     * Decrypts ext with the app's qcode and accepts it only if the plaintext starts with extraStr
     * and ends with ts in decimal; the text in between is stored as the user's assets JSON. For
     * example, extraStr "17", ts 42 and plaintext "17{"c":5}42" store {"c":5}. An empty,
     * undecryptable or mismatching ext leaves the stored assets unchanged.
     */
    public static void checkExt(SActivityBase activity, String ext, int ts, String extraStr) {
        if (ext != null && !ext.isEmpty()) {
            log("checkExt ext " + ext);
            String s = SEncryption.decryptBase64(ext, SAppInfo.getQcode(activity));
            if (s != null) {
                log("checkExt s: " + s);
                String check = "" + ts;
                if (s.startsWith(extraStr) && s.endsWith(check)) {
                    String a = s.substring(extraStr.length(), s.length() - check.length());
                    log("checkExt a: " + a);
                    SUserAcc.setUserAccAssetsJson(a);
                }
            }
        }
    }

    /**
     * Does nothing, and never calls callback, unless enable ran and the saved account has a
     * positive id and a non-empty token.
     */
    public void accountCheckIn(SActivityBase activity, EventHandler callback) {
        if (mHttpApi == null || activity == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.id <= 0 || userAcc.token == null || userAcc.token.isEmpty())
            return;

        HashMap<String, String> data = new HashMap<>();
        data.put("id", "" + userAcc.id);
        data.put("token", userAcc.token);
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        // The request time is stored before posting, and onDone reads the stored value back as the
        // expected ext prefix. A later check-in that overwrites it therefore changes what this
        // reply is matched against.
        final int ts = SDateTime.getEpochTime();
        SConfigsBase.setAccountCkinTimestamp(ts);
        data.put("timestamp", "" + ts);

        log("accountCheckIn " + ts);
        mHttpApi.post("groups/ckin", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiAccountCkin res = (ApiAccountCkin)resp;
                    log("accountCheckIn res.body.timestamp " + res.body.timestamp);
                    log("accountCheckIn res.body.pkg " + res.body.pkg);
                    log("accountCheckIn res.body.params " + res.body.params);
                    // The prefix is the stored request time and the suffix is the reply's own
                    // timestamp, so ext must carry both.
                    checkExt(activity, res.body.ext, res.body.timestamp, "" + SConfigsBase.getAccountCkinTimestamp());
                    // Runs after the ext check, so any asset update is already stored when the
                    // activity receives the new params.
                    activity.onAccParamsUpd(res.body.params);
                    if (callback != null) {
                        callback.onComplete(0, null);
                    }
                }
            }
            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                // For this error code the saved account is cleared and saved, so later calls find
                // no account and return early; the callback still receives the error.
                if (err == 100007) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.clear();
                    userAcc.save();
                }
                if (callback != null) {
                    callback.onComplete(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return ApiAccountCkin.class;
            }
        });
    }

    /**
     * Response wrapper whose body is the SPmtInfo parsed from products/fetchpmt.
     */
    public static class PmtPdtInfo extends SHttpApi.Resp {
        public SPmtInfo body;

        private PmtPdtInfo() {}
    }

    /**
     * Unlike accountCheckIn, this works without an account: id and token are sent only when a
     * valid one is saved, while gid, pkg, lang and platform are always sent.
     */
    public void fetchPmt(EventHandler callback) {
        if (mHttpApi == null)
            return;

        HashMap<String, String> data = new HashMap<>();
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.id > 0 && userAcc.token != null && !userAcc.token.isEmpty()) {
            data.put("id", "" + userAcc.id);
            data.put("token", userAcc.token);
        }
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        data.put("lang", SAppInfo.getLang());
        data.put("platform", mPlatform);

        mHttpApi.post("products/fetchpmt", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A reply of any other type, null included, is ignored and the callback is not
                // called. A reply with a null body still reports success without saving anything.
                if (resp instanceof PmtPdtInfo) {
                    PmtPdtInfo res = (PmtPdtInfo)resp;
                    if (res.body != null) {
                        log("fetchPmt: " + res.body.pkg);
                        res.body.save();
                    }
                    if (callback != null) {
                        callback.onComplete(0, null);
                    }
                }
            }
            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (callback != null) {
                    callback.onComplete(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }
        });
    }

    /**
     * Returns early, without calling callback, when enable has not run or the loaded account
     * reports isEmpty. Field a is the app secret, the literal "WTRWAD" and the epoch time t
     * concatenated, then passed to encryptBase64 with the qcode. For example, secret "s" at t 100
     * gives plaintext "sWTRWAD100".
     */
    public void reportWatchedRewardedAd(SActivityBase activity, EventHandler callback) {
        if (mHttpApi == null)
            return;

        HashMap<String, String> data = new HashMap<>();
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isEmpty())
            return;
        data.put("id", "" + userAcc.id);
        data.put("token", userAcc.token);
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        int ts = SDateTime.getEpochTime();
        data.put("t", "" + ts);
        String s = SAppInfo.getAppSecret(activity) + "WTRWAD" + ts;
        data.put("a", SEncryption.encryptBase64(s, SAppInfo.getQcode(activity)));

        mHttpApi.post("users/rwrw", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // The reply is not inspected; reaching onDone alone is reported as success.
                if (callback != null) {
                    callback.onComplete(0, null);
                }
            }
            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (callback != null) {
                    callback.onComplete(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }
}
