/*
 * Schedules one wakeup alarm that broadcasts an intent carrying a configurable action, at the time
 * a TickCallback returns or else at the start of the next whole minute. start() first cancels any
 * pending alarm, fetches the AlarmManager and builds the PendingIntent once, then uses the most
 * precise scheduling call the platform level allows. Each alarm fires once, so start() must be
 * called again for every later tick.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;

public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;
    private static void log(String msg) {}

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";
    private static final int MINUTE_INTERVAL = 60 * 1000;

    public interface TickCallback {
        /**
         * Must return an absolute wall-clock time in milliseconds, because the alarm is set with
         * RTC_WAKEUP.
         */
        long next();
    }

    private Context mContext;
    private TickCallback mTickCallback;
    private PendingIntent mPi;
    private AlarmManager mAlarmManager;
    private String mActionName;

    public SAlarmService(final Context context) {
        this(context, null);
    }

    public SAlarmService(final Context context, final String action) {
        mContext = context;
        // A null or empty action falls back to ACTION_MINUTE_TICK.
        if (action == null || action.isEmpty()) {
            mActionName = ACTION_MINUTE_TICK;
        } else {
            mActionName = action;
        }
    }

    public void setTickCallback(final TickCallback cb) {
        mTickCallback = cb;
    }

    public void start() {
        // On the first call no AlarmManager exists yet, so this cancel does nothing.
        stop();

        // The action is fixed at construction, so the same PendingIntent is reused by every later
        // start() and stop().
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mActionName);
            mPi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        }

        long triggerAtMillis = 0;
        if (mTickCallback != null) {
            triggerAtMillis = mTickCallback.next();
        } else {
            // Start of the next whole minute
            triggerAtMillis = (System.currentTimeMillis() / MINUTE_INTERVAL + 1) * MINUTE_INTERVAL;
        }

        if (SBuild.isMarshmallow()) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, mPi);
        } else {
            if (SBuild.isKitKat()) {
                AlarmManagerCompat.setExact(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, mPi);
            } else {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, mPi);
            }
        }
    }

    public void stop() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPi);
        }
    }
}
