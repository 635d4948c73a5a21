/*
 * Background service that keeps the notification check going: it re-arms SAlarmService on each
 * time broadcast and start command, and it runs DataController.checkForNotification on a dedicated
 * thread or in its receiver. When the notification window setting is on, onCreate promotes the
 * service to foreground with DataController's notification, and start() uses
 * startForegroundService under the same condition on Oreo. A stop-foreground broadcast turns the
 * setting off and leaves foreground mode without stopping the service. onDestroy undoes what
 * onCreate set up: receiver, alarm, foreground state, sounds and handler thread.
 */
package com.velsadex.afterthen;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;

public class MainService extends Service {

    private static final String TAG             = "MainService";
    private static final boolean DEBUG          = false;

    /**
     * A broadcast action plus its extra; the receiver acts on them only when the extra equals this
     * app's package name.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVCIE               = "ACTION_STOP_FOREGROUND_SERVCIE";
    public static final String EXTRA_FOREGROUND_PKG_NAME                    = "EXTRA_FOREGROUND_PKG_NAME";

    private BasicReceiver mBasicReceiver;

    /**
     * Bound to the background HandlerThread's looper; each start command posts one message to it.
     */
    private ServiceHandler mServiceHandler;

    private SAlarmService mAlarmService;

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();
        // Configs must be loaded before isNotificationWindowOn is read and before the tone ids are
        // handed to SNotifySounds.
        Configs.load(getBaseContext());
        // This matches the condition start() uses. A service launched through
        // startForegroundService must call startForeground promptly, or Android stops the app with
        // an error.
        if (Configs.isNotificationWindowOn()) {
            DataController dc = DataController.getInstance(getBaseContext());
            Notification n = dc.getServiceNotification(getBaseContext());
            startForeground(SNotification.SERVICE_NOTIFICATION_ID, n);
            // Marks the foreground notification as active; onDestroy and the stop-foreground
            // broadcast clear it again.
            Configs.setForegroundNotifyEnabled(true);
        }
        registerBasicReceiver();
        SNotifySounds.load(this, Configs.getToneIdArray());
        mAlarmService = new SAlarmService(this);

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("MainService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");
        if (mAlarmService != null) {
            mAlarmService.start();
        }
        // The check is handed to the background thread so it does not block the main thread;
        // startId travels in arg1.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a recreation with a null intent takes the same path.
        return START_STICKY;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread, once per start command.
            DataController.checkForNotification(getBaseContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");
        unregisterBasicReceiver();
        mAlarmService.stop();
        // The service leaves foreground mode here only on Oreo, but the foreground flag in Configs
        // is cleared in every case.
        if (SBuild.isOreo())
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        Configs.setForegroundNotifyEnabled(false);
        SNotifySounds.release();
        // Quitting the looper discards any queued checks that have not yet run, so no check
        // outlives the service.
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            String action = intent.getAction();
            // Every handled action ends by re-arming the alarm helper, so the minute tick keeps
            // recurring while the service lives.
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                    log("ACTION_TIME_TICK");
                    mAlarmService.start();
                    break;
                // On a clock or date change, the service refreshes the notification check, the
                // service notification and the widgets together.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");
                    DataController.checkForNotification(getBaseContext());
                    DataController.updateServiceNotification(getBaseContext());
                    DataController.updateWidgets(getBaseContext());
                    mAlarmService.start();
                    break;
                case SAlarmService.ACTION_MINUTE_TICK:
                    log("SAlarmService.ACTION_MINUTE_TICK");
                    DataController.checkForNotification(getBaseContext());
                    mAlarmService.start();
                    break;
                case ACTION_STOP_FOREGROUND_SERVCIE:
                    log("ACTION_STOP_FOREGROUND_SERVCIE");
                    String pkg = intent.getStringExtra(EXTRA_FOREGROUND_PKG_NAME);
                    log("BasicReceiver getPackageName " + context.getPackageName() + " pkg " + pkg);
                    // A null extra or another package's name leaves foreground mode untouched. On
                    // a match, the setting is switched off, a settings-update broadcast is sent,
                    // the notification is removed and the flag is cleared, while the service keeps
                    // running.
                    if (pkg != null && pkg.equals(context.getPackageName())) {
                        Configs.setNotificationWindowOn(false);
                        context.sendBroadcast(new Intent(SettingsActivity.ACTION_UPDATE_SETTINGS));
                        stopForeground(true);
                        Configs.setForegroundNotifyEnabled(false);
                    }
                    mAlarmService.start();
                    break;
            }
        }
    }

    /**
     * Registers one receiver for the four time actions plus the stop-foreground action. onCreate
     * is the only caller, and because unregisterBasicReceiver clears the reference, a later
     * onCreate builds a fresh receiver.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        intentFilter.addAction(ACTION_STOP_FOREGROUND_SERVCIE);
        registerReceiver(mBasicReceiver, intentFilter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    public static void start(Context context) {
        try {
            // Stopping first makes the following start run onCreate again, so Configs is reloaded
            // and foreground mode is decided afresh on each call. The foreground path is taken
            // only on Oreo with the window on, matching onCreate. Any exception from stopping or
            // starting is caught and passed to log.
            context.stopService(new Intent(context, MainService.class));
            if (SBuild.isOreo() && Configs.isNotificationWindowOn()) {
                ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
            } else {
                context.startService(new Intent(context, MainService.class));
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String cont) {
    }
}
