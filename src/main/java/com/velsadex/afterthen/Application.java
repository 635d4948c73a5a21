/*
 * Supplies the SApplication base with app-specific choices: a fixed work name, the worker class
 * for notification checks, and the pay and ad SDK classes. When the worker runs, it hands the
 * application context to DataController.checkForNotification and reports success.
 */
package com.velsadex.afterthen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.core.SApplication;

public class Application extends SApplication {
    @Override
    public final String notifyWorkName() {
        return "notifyWork10005";
    }

    @Override
    public final Class notifyWorkerClass() {
        return NotifyWorker.class;
    }

    @Override
    public final Class paySdkClass() {
        return SPaySdk.class;
    }

    @Override
    public final Class adSdkClass() {
        return SAdSdk.class;
    }

    public static final class NotifyWorker extends Worker {

        public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public final ListenableWorker.Result doWork() {
            DataController.checkForNotification(getApplicationContext());
            // Success is returned whatever the check found, so this worker never asks for a retry
            // or reports failure.
            return ListenableWorker.Result.success();
        }
    }
}
