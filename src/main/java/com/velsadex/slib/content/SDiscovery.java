/*
 * Asks the server how many articles are newer than the last timestamp recorded in SConfigsBase,
 * and reports the count through EventHandler. The count is -1 on a request error. setTimestamp
 * only moves that stored timestamp forward, so a list screen can mark articles as seen. support
 * restricts the feature to one language code.
 */
package com.velsadex.slib.content;

import android.util.Log;

import androidx.annotation.Keep;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

@Keep
public class SDiscovery {
    private static final String TAG = "SDiscovery";
    private static final boolean DEBUG = false;

    @Keep
    public interface EventHandler {
        /**
         * count is the server's number, or -1 when the request failed.
         */
        void onCheckFinished(int count);
    }

    private EventHandler mEventHandler;

    public void check(SActivityBase owner, EventHandler eventHandler) {
        // Stored on the instance, so a later check call replaces the handler the earlier response
        // will use.
        mEventHandler = eventHandler;
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(owner));
        params.put("pkg", owner.getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        // "last" is the newest article timestamp recorded through setTimestamp, so the server
        // counts only articles after it.
        params.put("last", "" + SConfigsBase.getDiscoveryLastTimestamp());

        SHttpApi httpApi = new SHttpApi("https://api.sample-app.example/api/");
        httpApi.post("articles/check", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleCheck.class;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response ends here without calling the handler, so a caller waiting on
                // onCheckFinished gets no call in that case.
                if (resp == null) return;

                final ApiArticleCheck r = (ApiArticleCheck) resp;
                if (mEventHandler != null) mEventHandler.onCheckFinished(r.count);
            }
            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (mEventHandler != null) mEventHandler.onCheckFinished(-1);
            }
        });
    }

    public static void setTimestamp(int ts) {
        // Only a newer value is saved. Older or equal timestamps, including 0 from an empty page,
        // leave the stored value unchanged.
        if (ts > SConfigsBase.getDiscoveryLastTimestamp()) {
            SConfigsBase.setDiscoveryLastTimestamp(ts);
        }
    }

    public boolean support() {
        // True only when SAppInfo.getLang is exactly "zh-cn". The comparison is case-sensitive.
        return SAppInfo.getLang().equals("zh-cn");
    }

    @Keep
    private class ApiArticleCheck extends SHttpApi.Resp {
        int count;
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
