/*
 * Bootstraps the library when the process starts. onCreate loads configs, registers two lifecycle
 * listeners and initializes the WeChat singleton. On the "Play" channel it also schedules an
 * hourly notification job, and it hands reflectively created ad and pay SDKs to their controllers.
 * The per-activity callbacks and the process-wide observer share SAdController state: process
 * start clears the start-from-insider flag, and any activity resume sets it again. Subclasses pick
 * the SDK and worker classes through the abstract hooks. onCreate calls these hooks, so they must
 * not rely on state a subclass sets up after calling super.onCreate.
 */
package com.velsadex.slib.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SWechat;

import java.util.concurrent.TimeUnit;

public abstract class SApplication extends Application implements Configuration.Provider {
    private static final boolean DEBUG = false;
    private static final String TAG = "SApplication";

    private static void log(String s) {}

    //return null to disable ads
    public abstract Class<? extends SAdSdkBase> adSdkClass();
    /**
     * Null leaves the pay controller with a null SDK. A class without an accessible no-arg
     * constructor has the same result, because onCreate creates it with newInstance.
     */
    public abstract Class<? extends SPaySdkBase> paySdkClass();

    /**
     * Serves as both the unique work name and the request tag, so it must return the same name on
     * every launch for KEEP to find the existing schedule.
     */
    public abstract String notifyWorkName();
    /**
     * WorkManager instantiates this worker on an hourly period, and only when the app channel is
     * "Play".
     */
    public abstract Class<? extends Worker> notifyWorkerClass();

    /**
     * Per-activity callbacks registered in onCreate, which forward resume and start events to the
     * ad and pay controllers.
     */
    public static class SActivityLifecycle implements Application.ActivityLifecycleCallbacks {
        private SActivityLifecycle() {}

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            log("onActivityCreated ");
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            log("onActivityDestroyed ");

        }
        @Override
        public void onActivityPaused(Activity activity) {
            log("onActivityPaused ");
        }
        @Override
        public void onActivityResumed(Activity activity) {
            log("onActivityResumed ");
            // Splash screens and non-SActivityBase activities are skipped, so the controllers only
            // see the library's regular screens.
            if (activity instanceof SActivityBase &&
                    !(activity instanceof com.velsadex.slib.activity.SSplashActivity)) {
                SAdController.getInstance().onResume((SActivityBase) activity);
                SPayController.getInstance().onResume((SActivityBase) activity);
            }
            // Set for every resumed activity, splash included, which undoes the false set by
            // SLifecycleObserver.onStart when the app returns to the foreground.
            SAdController.getInstance().setStartFromInsider(true);
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            log("onActivitySaveInstanceState ");
        }
        @Override
        public void onActivityStarted(Activity activity) {
            log("onActivityStarted ");
            // The SDK is null when adSdkClass returned null or instantiation failed, hence the
            // check.
            SAdSdkBase sdk = SAdController.getInstance().getSdk();
            if (sdk != null) {
                sdk.onAppStart(activity);
            }
        }
        @Override
        public void onActivityStopped(Activity activity) {
            log("onActivityStopped ");
        }
    }

    /**
     * Attached to ProcessLifecycleOwner, so its events describe the app as a whole rather than any
     * single activity.
     */
    public static class SLifecycleObserver implements DefaultLifecycleObserver {
        private SLifecycleObserver() {}

        @Override
        public void onCreate(LifecycleOwner owner) {
            log("Lifecycle onCreate " + owner.getClass());
        }
        @Override
        public void onDestroy(LifecycleOwner owner) {
            log("Lifecycle onDestroy " + owner.getClass());
        }
        @Override
        public void onPause(LifecycleOwner owner) {
            log("Lifecycle onPause " + owner.getClass());
        }
        @Override
        public void onResume(LifecycleOwner owner) {
            log("Lifecycle onResume " + owner.getClass());
        }
        @Override
        public void onStart(LifecycleOwner owner) {
            log("Lifecycle onStart " + owner.getClass());
            // Cleared on app-level start so that, until some activity resumes, the ad controller
            // treats the start as coming from outside the app.
            SAdController.getInstance().setStartFromInsider(false);
            SAdSdkBase sdk = SAdController.getInstance().getSdk();
            if (sdk != null) {
                sdk.onAppMoveToForeground();
            }
        }
        @Override
        public void onStop(LifecycleOwner owner) {
            log("Lifecycle onStop " + owner.getClass());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);
        SConfigsBase.load(this);
        registerActivityLifecycleCallbacks(new SActivityLifecycle());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new SLifecycleObserver());
        SWechat.getInstance(this);
        // A null or non-"Play" channel skips scheduling the notification job entirely.
        String channel = SAppInfo.getChannel(this);
        if (channel != null && channel.equals("Play")) {
            String workName = notifyWorkName();
            log("notifyWorkName is " + workName);
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .setRequiresStorageNotLow(false)
                    .build();
            // The 1-hour value is the repeat interval, and because every constraint is relaxed,
            // runs do not wait for network, battery or storage conditions.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                    notifyWorkerClass(), 1, TimeUnit.HOURS)
                    .addTag(workName)
                    .setConstraints(constraints)
                    .build();
            // KEEP leaves an already enqueued schedule with this name untouched, so running this
            // on every launch does not restart the hourly timer.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(workName,
                    ExistingPeriodicWorkPolicy.KEEP, workRequest);
        }
        SAdSdkBase adSdk = null;
        Class<? extends SAdSdkBase> adSdkClass = adSdkClass();
        if (adSdkClass != null) {
            try {
                // newInstance needs an accessible no-arg constructor; if it fails, adSdk stays
                // null and ads end up disabled.
                adSdk = adSdkClass.newInstance();
                adSdk.onAppCreate(this);
            } catch (IllegalAccessException | InstantiationException e) {
                log("Exception: " + e.getMessage());
            }
        }
        // Called even with null, so the controller always holds the outcome of this launch's
        // setup.
        SAdController.getInstance().setSdk(adSdk);
        SPaySdkBase paySdk = null;
        Class<? extends SPaySdkBase> paySdkClass = paySdkClass();
        if (paySdkClass != null) {
            try {
                paySdk = paySdkClass.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                log("Exception: " + e.getMessage());
            }
        }
        // Unlike the ad SDK, the pay SDK gets no onAppCreate call here; the controller receives
        // the application together with the SDK.
        SPayController.getInstance().setSdk(paySdk, this);
    }


    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }
}
