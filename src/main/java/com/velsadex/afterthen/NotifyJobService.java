/*
 * Schedules NotifyJobService under one fixed job id through SJobServiceBase.schedule, passing on
 * the caller's EventHandler and returning its success flag.
 */
package com.velsadex.afterthen;

import android.content.Context;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "NotifyJobService";
    private static final int NOTIFY_JOB_ID = 10005;

    public static boolean schedule(Context owner, EventHandler eh) {
        return schedule(owner, NOTIFY_JOB_ID, NotifyJobService.class, eh);
    }

    private static void log(String cont) {
    }
}
