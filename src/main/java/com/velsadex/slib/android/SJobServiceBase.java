/*
 * Schedules periodic JobScheduler jobs and sends their start and stop callbacks to EventHandler
 * objects kept in a static map keyed by job id. schedule must run first in the same process. It
 * registers the job with the system and stores the handler only when scheduling succeeds.
 * onStartJob and onStopJob then look the handler up by the job's id. Because the map lives only in
 * memory, a job that fires after the process restarts finds no handler and does nothing.
 */
package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

public abstract class SJobServiceBase extends JobService {
    private static final String TAG = "SJobServiceBase";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onStart(Context context);
        void onStop();
    }

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, so the job repeats about every 20 minutes.
     */
    private static final long INTERVAL = 20 * 60 * 1000;

    private static SparseArray<EventHandler> jobList = new SparseArray<>();

    public static boolean schedule(Context context, int id, Class<?> clz, EventHandler eh) {
        if (context == null || eh == null) return false;

        // An id that already has a handler is refused, so a second schedule call with the same id
        // neither reschedules nor replaces the handler until onStopJob removes it.
        if (jobList.get(id) != null) {
            log("Job (" + id + ") 已存在，不再重复创建。");
            return false;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) return false;

        //1: Job Service 所在应用包名，2: Job Service 类
        ComponentName service = new ComponentName(context, clz);
        //3. 创建：配置Job 类型
        JobInfo.Builder builder = new JobInfo.Builder(id, service);
        //间隔触发: 每 RTC 的 20 分钟
        //通过 setPeriodic 发起的任务，并不是只被执行一次，而是根据设定的周期时长循环执行。
        builder.setPeriodic(INTERVAL);
        // 开机启动：是否重启设备后，仍然执行。
        builder.setPersisted(true);
        // 网络链接：任意网络
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // 空闲时段：设备当前不使用
        builder.setRequiresDeviceIdle(false);
        // 充电状态：当前正在充电
        builder.setRequiresCharging(false);
        //4. 注册：传递jobInfo 创建任务。
        if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            log("JOB (" + id + ") 服务初始化完毕....");
            jobList.put(id, eh);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int id = params.getJobId();
        log("onStartJob:" + id);
        EventHandler eh = jobList.get(id);
        if (eh != null) {
            // The handler runs synchronously inside this callback, before the job is reported
            // finished.
            eh.onStart(getBaseContext());
        }
        // Reporting the job finished without a reschedule and returning false tells the system
        // that no work is still running.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        int id = params.getJobId();
        log("onStopJob:" + id);
        EventHandler eh = jobList.get(id);
        if (eh != null) {
            eh.onStop();
        }
        // Removing the handler here lets schedule accept this id again.
        jobList.remove(id);
        return false;
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }
}
