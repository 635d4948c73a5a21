/*
 * Holds the synced settings, namely the sort method, the guide flag and the last notify depoch,
 * which are exchanged as JSON through Gson with the account server. accParamsUpdated is the entry
 * point. Missing, empty or unparsable incoming settings lead to an upload of the local values.
 * Otherwise save applies the incoming values to Configs, but only when their timestamp is newer
 * than the last sync. upload stamps the current epoch time and records it as the last sync before
 * posting.
 */
package com.velsadex.afterthen;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

class Params {
    /**
     * A value above 0 marks received data; isEmpty relies on it.
     */
    int timestamp;
    String version;

    int sortMethod;
    boolean isGuideOn;

    int lastNotifyDepoch;

    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    Params() {}

    Params(String json) {
        // Any parse or copy failure is caught and leaves every field at its default, so isEmpty
        // reports true and accParamsUpdated uploads instead.
        try {
            Params params = new Gson().fromJson(json, Params.class);
            copy(params);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    void copy(Params src) {
        timestamp  = src.timestamp;
        version         = src.version;

        sortMethod      = src.sortMethod;
        isGuideOn       = src.isGuideOn;

        lastNotifyDepoch= src.lastNotifyDepoch;
    }

    boolean isEmpty() {
        return (timestamp <= 0);
    }

    static void setVersion(SActivityBase owner) {
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(owner));
    }

    static void upload(Context context) {
        if (context == null)
            return;

        SUserAcc userInfo = new SUserAcc();
        userInfo.load();

        // Uploading needs a positive account id and a non-empty token; otherwise nothing is sent.
        if ((userInfo.id <= 0) || (userInfo.token == null) || userInfo.token.isEmpty())
            return;

        Gson gson = new Gson();
        HashMap<String, String> argsMap = new HashMap<>();
        argsMap.put("id", "" + userInfo.id);
        argsMap.put("token", userInfo.token);
        argsMap.put("gid", "1");
        argsMap.put("pkg", context.getApplicationInfo().packageName);

        Params params = new Params();
        params.load();
        params.timestamp = SDateTime.getEpochTime();
        // Example: when the upload is stamped 1000, 1000 is stored as the last sync, and a later
        // incoming Params with timestamp 1000 fails the check in save and is dropped.
        Configs.setParamsLastSyncTimestamp(params.timestamp);
        argsMap.put("params", gson.toJson(params));

        // The daily check also uploads from WorkManager's thread, which has no looper for the reply.
        new SHttpApi("https://api.vendor.example/api/").post("groups/setparams", argsMap, null, Looper.getMainLooper(), new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                // An access-denied error overwrites the stored account with a freshly constructed
                // SUserAcc.
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    void load() {
        sortMethod = Configs.getSortMethod();
        isGuideOn = Configs.isGuideOn();

        lastNotifyDepoch = Configs.getLastNotifyDepoch();
    }

    void save() {
        int latestTimestamp = Configs.getParamsLastSyncTimestamp();
        // Only a strictly newer timestamp is applied, so the same payload applied twice writes
        // only once. Version and timestamp are written last, after the settings.
        if (timestamp <= latestTimestamp)
            return;

        Configs.setSortMethod(sortMethod);
        Configs.setGuideOn(isGuideOn);

        Configs.setLastNotifyDepoch(lastNotifyDepoch);

        Configs.setParamsLastSyncVersion(version);
        Configs.setParamsLastSyncTimestamp(timestamp);
    }

    static void accParamsUpdated(SActivityBase owner, String paramsJson) {
        // A null or empty payload takes the same path as an empty parsed Params: the current app
        // version is recorded and the local settings are uploaded.
        if ((paramsJson == null) || paramsJson.isEmpty()) {
            setVersion(owner);
            upload(owner);
        } else {
            Params params = new Params(paramsJson);
            if (params.isEmpty()) {
                setVersion(owner);
                upload(owner);
            } else {
                params.save();
            }
        }
    }

    private static void log(String cont) {
    }
}
