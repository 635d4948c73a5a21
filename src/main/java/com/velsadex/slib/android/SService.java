/*
 * Reports whether a service whose fully qualified class name equals svrName is in the system's
 * running-service list. A null context, or a null or empty name, gives false.
 */
package com.velsadex.slib.android;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class SService {
    private static final String TAG = "SService";
    private static final boolean DEBUG = false;


    public static boolean isRunning(Context context, String svrName) {
        if (context == null) return false;
        if (svrName == null || svrName.isEmpty()) return false;

        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; on newer Android versions that list holds
        // only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (svrName.equals(service.service.getClassName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }

}
