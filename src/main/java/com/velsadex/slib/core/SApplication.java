package com.velsadex.slib.core;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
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

import g1.a0_2;
import g1.b_2;
import g1.c;
import g1.d_2;
import g1.e_2;
import g1.p_2;
import g1.q_2;
import g1.x_2;
import g1.y_2;

import h1.k_2;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import r0.a_2;

/**
 * Base application; subclasses choose the ad SDK, pay SDK and notification worker, and onCreate
 * wires them into the shared controllers.
 */
public abstract class SApplication extends Application implements b_2 {
    private static final boolean DEBUG = false;
    private static final String TAG = "SApplication";

    private static void log(String s) {}

    //return null to disable ads
    public abstract Class<? extends SAdSdkBase> adSdkClass();
    public abstract Class<? extends SPaySdkBase> paySdkClass();

    /**
     * Used as both tag and enqueue name of the worker, so it must return the same value on every
     * launch.
     */
    public abstract String notifyWorkName();
    public abstract Class<? extends Worker> notifyWorkerClass();

    public static class SActivityLifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Private: only SApplication registers an instance, once per process.
         */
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
            // The splash activity is left out so the ad and pay controllers only see activities
            // after it.
            if (activity instanceof SActivityBase &&
                    !(activity instanceof com.velsadex.slib.activity.SSplashActivity)) {
                SAdController.getInstance().onResume((SActivityBase) activity);
                SPayController.getInstance().onResume((SActivityBase) activity);
            }
            // Set after every activity resume; the process observer resets it to false each time
            // the app comes back to the foreground.
            SAdController.getInstance().setStartFromInsider(true);
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            log("onActivitySaveInstanceState ");
        }
        @Override
        public void onActivityStarted(Activity activity) {
            log("onActivityStarted ");
            // Runs on every activity start, not only the first one of the process.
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
            // Cleared before the SDK hears about the foreground, so the flag is false while that
            // callback runs.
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

        // Install MultiDex support
        Log.i("MultiDex", "Installing application");
        // When this flag is set, no patching happens and startup continues directly.
        if (a_2.b) {
            Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.");
        } else {
            try {
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = getApplicationInfo();
                } catch (RuntimeException e) {
                    Log.w("MultiDex",
                            "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                            e);
                    applicationInfo = null;
                }
                if (applicationInfo == null) {
                    Log.i("MultiDex",
                            "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
                } else {
                    a_2.b(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir));
                    Log.i("MultiDex", "install done");
                }
            } catch (Exception e) {
                Log.e("MultiDex", "MultiDex installation failure", e);
                // Rethrown so the process fails at startup instead of running with classes that
                // may not load.
                throw new RuntimeException("MultiDex installation failed (" + e.getMessage() + ").");
            }
        }
        // Configs are loaded before the SDKs below are created.
        SConfigsBase.load(this);
        registerActivityLifecycleCallbacks(new SActivityLifecycle());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new SLifecycleObserver());
        SWechat.getInstance().init(this);
        String channel = SAppInfo.getChannel(this);
        // A null channel, or any channel other than "Play", schedules no notification work.
        if (channel != null && channel.equals("Play")) {
            String workName = notifyWorkName();
            log("notifyWorkName is " + workName);
            d_2 constraintsBuilder = new d_2();
            constraintsBuilder.b = q_2.NOT_REQUIRED;
            constraintsBuilder.c = false;
            constraintsBuilder.a = false;
            constraintsBuilder.d = false;
            e_2 constraints = new e_2(constraintsBuilder);
            a0_2 builder = new x_2(notifyWorkerClass(), TimeUnit.HOURS);
            builder.c.add(workName);
            builder.b.j = constraints;
            y_2 workRequest = (y_2) builder.a();
            k_2 workManager = k_2.Z(this);
            h1.e_2 eq = new h1.e_2(workManager, workName, 1, Collections.singletonList(workRequest));
            eq.P();
        }
        SAdSdkBase adSdk = null;
        Class<? extends SAdSdkBase> adSdkClass = adSdkClass();
        if (adSdkClass != null) {
            try {
                // Needs an accessible no-arg constructor; exceptions other than these two,
                // including any from onAppCreate, propagate out of onCreate.
                adSdk = adSdkClass.newInstance();
                adSdk.onAppCreate(this);
            } catch (IllegalAccessException | InstantiationException e) {
                log("Exception: " + e.getMessage());
            }
        }
        // Called even when adSdk is null.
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
        // Set even when null. Unlike the ad SDK, this one gets no onAppCreate call.
        SPayController.getInstance().setSdk(paySdk, this);
    }


    @Override
    public c getWorkManagerConfiguration() {
        p_2 builder = new p_2();
        builder.a = 4;
        return new c(builder);
    }
}
