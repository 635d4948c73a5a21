/*
 * Hosts the app's two-tab main screen, one tab for in-process records and one for archived
 * records, and keeps both tabs current while the screen is visible. onStart marks both page lists
 * as stale, schedules the notification job and creates the alarm helper. It then registers a time
 * receiver and, 300 ms later, restarts MainService. The receiver uses mCurDepoch, which onStart
 * also sets, so that it rebuilds lists only when SDateTime.getDepoch(0) changes, and it re-arms
 * the alarm on each tick. onDestroy unregisters the receiver and stops the alarm.
 */
package com.velsadex.afterthen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velsadex.slib.activity.tab.STabActivityBase;
import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.activity.tab.STabPageInfo;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.android.SService;
import com.velsadex.slib.utils.SDateTime;

public class MainActivity extends STabActivityBase {
    /**
     * The page fragments match results arriving in onActivityResult against these two request
     * codes.
     */
    public static final int REQUEST_CODE_EDIT = 20001;
    public static final int REQUEST_CODE_VIEW = 20002;

    private static final String TAG             = "MainActivity";
    private static final boolean DEBUG          = false;

    private BasicReceiver mBasicReceiver;
    private SAlarmService mAlarmService;

    /**
     * Holds the SDateTime.getDepoch(0) value last seen, first taken in onStart. The minute tick
     * compares against it, so the lists are rebuilt once per change and not on every tick.
     */
    private int mCurDepoch = 0;

    /**
     * Posted from onStart. MainService.start stops the service and starts it again, so each start
     * of this activity reinitialises the service.
     */
    private Runnable mRunnableStart = new Runnable() {
        @Override
        public void run() {
            MainService.start(MainActivity.this);
        }
    };

    @Override
    protected STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
        // Framework fields on the base class are set here, before the pages are returned and
        // built. This also defaults the notification window to off and flags that notification
        // permission is needed.
        autoQueryStatInterval = 60 * 2;
        tabStyle = 2;
        isMainActivity = true;
        adActivityClass = SAdActivity.class;
        Configs.sDefNotificationWindowOn = false;
        needNotificationPermission = true;

        // Both pages share the title colour and the top buttons (settings on the left, add on the
        // right); only the tab name differs. The array order must match the positions handled in
        // getSTabPage.
        STabPageInfo[] pages = new STabPageInfo[2];
        pages[0] = new STabPageInfo();
        pages[0].tabNameResId = R.string.in_process;
        pages[0].titleColorResId = R.color.colorTabTitle;
        pages[0].pageTopBtnLeftResId = R.drawable.img_settings;
        pages[0].pageTopBtnResId = R.drawable.img_add_new;
        pages[1] = new STabPageInfo();
        pages[1].tabNameResId = R.string.archived;
        pages[1].titleColorResId = R.color.colorTabTitle;
        pages[1].pageTopBtnLeftResId = R.drawable.img_settings;
        pages[1].pageTopBtnResId = R.drawable.img_add_new;
        faqRedDotButtonIndex = 0;
        return pages;
    }

    @Override
    protected STabFragmentBase getSTabPage(int position) {
        // Positions 0 and 1 match the two entries built in onFrameworkCreate; any other position
        // yields null.
        switch (position) {
            case 0:
                return new PageUnarchived();
            case 1:
                return new PageArchived();
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        DataController.updateWidgets(this);

        mCurDepoch = SDateTime.getDepoch(0);

        DataController dc = DataController.getInstance(this);
        // Both flags are set so that each page rebuilds its list on its next update and picks up
        // changes made while the activity was stopped.
        dc.setListUpdatedFlag(DataController.PAGE_UNARCHIVE);
        dc.setListUpdatedFlag(DataController.PAGE_ARCHIVE);

        // Runs on every start. registerBasicReceiver returns early when a receiver is already
        // held, so repeated starts do not register it twice.
        initServices();
        registerBasicReceiver();

        // Start the main service shortly after the activity has started
        new Handler().postDelayed(mRunnableStart, 300);
    }

    @Override
    protected void onDestroy() {
        unregisterBasicReceiver();
        // The null check covers an activity destroyed before initServices ever ran.
        if (mAlarmService !=  null)
            mAlarmService.stop();
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String paramsJson) {
        log("onAccParamsUpdated " + (paramsJson == null ? "NULL" : paramsJson));
        // Params either uploads the local settings or applies the incoming ones, depending on
        // whether the JSON carries usable data.
        Params.accParamsUpdated(this, paramsJson);
    }

    private void registerBasicReceiver() {
        if (mBasicReceiver != null)
            return;
        mBasicReceiver = new BasicReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        registerReceiver(mBasicReceiver, intentFilter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped, because switching on a null String would
            // throw.
            if (intent == null || intent.getAction() == null)
                return;

            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_TIME_TICK: {
                    // ACTION_TIME_TICK arrives each minute. The lists are invalidated and the
                    // visible page refreshed only when the depoch value has moved on, but the
                    // alarm is re-armed on every tick.
                    int depoch = SDateTime.getDepoch(0);
                    if (depoch != mCurDepoch) {
                        mCurDepoch = depoch;

                        DataController dc = DataController.getInstance(MainActivity.this);
                        dc.setListUpdatedFlag(DataController.PAGE_UNARCHIVE);
                        dc.setListUpdatedFlag(DataController.PAGE_ARCHIVE);

                        updateCurrentPage();
                    }
                    mAlarmService.start();
                    break;
                }
                // A clock or date change always invalidates both lists without comparing depochs.
                // mCurDepoch is left as it was, so the next minute tick still sees any change and
                // refreshes again.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED: {
                    DataController dc = DataController.getInstance(MainActivity.this);
                    dc.setListUpdatedFlag(DataController.PAGE_UNARCHIVE);
                    dc.setListUpdatedFlag(DataController.PAGE_ARCHIVE);

                    updateCurrentPage();
                    break;
                }
                // The alarm helper's own minute broadcast re-arms the alarm and runs the
                // notification check inside the activity's process.
                case SAlarmService.ACTION_MINUTE_TICK:
                    mAlarmService.start();
                    DataController.checkForNotification(MainActivity.this);
                    break;
            }
        }
    }

    private void initServices() {
        // The job is scheduled only when SBuild.isLollipop() is true; otherwise the code only logs
        // an error.
        if (SBuild.isLollipop()) {
            if (!NotifyJobService.schedule(this, new SJobServiceBase.EventHandler() {
                @Override
                public void onStart(Context context) {
                    // When the job fires, the check is skipped if MainService is already running,
                    // since the service runs the same check on its own ticks.
                    if (SService.isRunning(context, "com.velsadex.afterthen.MainService")) {
                        log("Service com.velsadex.afterthen.MainService is running.");
                    } else {
                        DataController.checkForNotification(context);
                    }
                }

                @Override
                public void onStop() {

                }
            }))
                log("系统未能初始化JobScheduler！");
        } else {
            Log.e(TAG, "系统不支持JobScheduler！");
        }
        mAlarmService = new SAlarmService(this);
    }

    private static void log(String cont) {
    }
}
