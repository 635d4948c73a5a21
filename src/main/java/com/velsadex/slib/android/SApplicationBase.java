/*
 * Application base that enables multidex and then starts Flurry analytics with logging on. The API
 * key comes from the manifest's application meta-data under FLURRY_APIKEY.
 */
package com.velsadex.slib.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;

public class SApplicationBase extends Application {
    private static final String TAG = "SApplication";
    private static final boolean DEBUG = false;
    private static void log(final String msg) {}

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed at the start of onCreate, before any other setup in this method.
        MultiDex.install(this);

        final String flurryId = getFlurryId(this);
        log("Flurry ID: " + flurryId);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, flurryId);
    }

    /**
     * Returns the key only when it is longer than one character. Missing meta-data, a missing or
     * too-short key, or a failed package lookup all return an empty string.
     */
    private static String getFlurryId(final Application app) {
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            String apiKey = metaData != null ? metaData.getString("FLURRY_APIKEY") : null;
            if (apiKey != null && apiKey.length() > 1) {
                return apiKey;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return "";
    }
}
