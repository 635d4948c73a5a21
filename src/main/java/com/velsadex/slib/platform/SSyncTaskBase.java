/*
 * Runs a repeating background sync for one user database. It asks the server how many records
 * changed since the stored last epoch, pulls them in chunks of up to 300 and pushes local changes.
 * It then reports completion and, unless released, starts the next cycle 30 s later. Each step is
 * one WorkerTask pass on a dedicated HandlerThread, chosen by the string mState; server responses
 * move mState forward and repost the task, so the steps run strictly in order. Subclasses supply
 * the database name and record handling, and a handler on the constructing thread polls network
 * state every 5 s.
 */
package com.velsadex.slib.platform;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SNet;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class SSyncTaskBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSyncTaskBase";

    public enum State {
        IDLE,
        PULLING,
        PUSHING,
    }

    /**
     * Progress snapshot returned by getCurInfo; the same mutable instance is returned each time,
     * so callers see later updates without asking again.
     */
    public class Info {
        public State state;
        public int count;
        public int total;

        public Info() {
            state = State.IDLE;
            count = 0;
            total = 0;
        }
    }

    public interface EventHandler {
        void onStateChanged(Info info);
        void onNetChanged(boolean netAvailable);
    }

    /**
     * Pull chunk size: for 750 changed records, requests cover starts 0, 300 and 600 with lengths
     * 300, 300 and 150.
     */
    private static final int SYNC_PACKET_SIZE = 300;
    /**
     * Delay in milliseconds before retrying after missing preconditions or an empty pull, and
     * between finished cycles.
     */
    private static final int SYNC_CHECK_INTERVAL = 30000;
    private static final int MSG_SYNC_STARTED   = 0x01;
    private static final int MSG_SYNC_FINISHED  = 0x02;

    private SActivityBase mHost;
    private SDCBase mDc;
    private Info mCurInfo;
    private EventHandler mEventHandler;
    private SUserAcc mUserAcc;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    private SyncHandler mSyncHandler;
    private SApiBase mApi;
    private String mState = "idle";         // idle, sync, sync_done, pull, pull_done, push, push_done, finish
    /**
     * mStart is the offset of the next record to pull and mLen the count reported by the last sync
     * response.
     */
    private int mStart, mLen;
    private int mSyncEpoch;
    private Handler mNetHandler;
    /**
     * Last reported availability; it starts false, so the first poll that finds a usable link
     * fires onNetChanged(true).
     */
    private boolean mNetAvailable = false;

    /**
     * Must be created on a thread with a Looper, since SyncHandler and mNetHandler both bind to
     * the current thread's looper; the first network check runs 10 ms later.
     */
    public SSyncTaskBase(SActivityBase host, SDCBase dc) {
        super();
        mCurInfo = new Info();
        mHost = host;
        mDc = dc;
        mSyncHandler = new SyncHandler(this);
        mNetHandler = new Handler();
        mNetHandler.postDelayed(mNetUpdaterRunnable, 10);
        mUserAcc = new SUserAcc();
        mUserAcc.load();
    }

    /**
     * Reuses an existing worker thread but always creates a fresh handler, API object and
     * WorkerTask bound to its looper, then queues the first pass immediately.
     */
    public void start() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("SyncTask");
            mWorkerThread.start();
        }
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        // create api
        mApi = new SApiBase(mHost, mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.post(mWorkerTask);
    }

    /**
     * Schedules one more WorkerTask pass. With no handler or task, as before start or after
     * release, it calls start instead, which queues a pass at once and ignores the delay.
     */
    public void check(int delay) {
        if (mWorkerHandler != null && mWorkerTask != null) {
            if (delay <= 0) mWorkerHandler.post(mWorkerTask);
            else mWorkerHandler.postDelayed(mWorkerTask, delay);
        } else
            start();
    }

    /**
     * Stops network polling and removes pending worker passes before ending the thread; quitSafely
     * still lets messages that are already due run before the looper stops.
     */
    public void release() {
        if (mNetHandler != null) {
            mNetHandler.removeCallbacks(mNetUpdaterRunnable);
            mNetHandler = null;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public boolean isNetAvailable() {
        return mNetAvailable;
    }

    public Info getCurInfo() {
        return mCurInfo;
    }

    public void appendAndStart(List<Integer> list) {
        test();
    }

    protected abstract String getDbName();
    protected abstract SRecord[] getRecordArray(int len);
    protected abstract List<SRecord> getPushRecords(int epoch);
    protected abstract void onReceRecords(SRecord[] rsArray);
    protected abstract void updatePushRecords(int epoch);
    protected abstract void onStarted(int id);
    protected abstract void onFinished();

    void test() {
        Handler handler = new Handler();
        handler.postDelayed(mTestRunnable, 1000);
    }

    private final Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurInfo.total <= mCurInfo.count) {
                mCurInfo.total = 1000;
                mCurInfo.count = 0;
                if (mCurInfo.state == State.IDLE)
                    mCurInfo.state = State.PULLING;
                else if (mCurInfo.state == State.PULLING)
                    mCurInfo.state = State.PUSHING;
                else {
                    mCurInfo.state = State.IDLE;
                    mCurInfo.total = 0;
                }
            } else {
                mCurInfo.count += 100;
            }
            if (mEventHandler != null )
                mEventHandler.onStateChanged(mCurInfo);
            if (mCurInfo.state != State.IDLE)
                new Handler().postDelayed(mTestRunnable, 1000);
        }
    };

    /**
     * An out-of-range sync setting falls back to the off setting. Wifi-only needs an unmetered,
     * unrestricted wifi link, and every other setting needs any unrestricted connection. The
     * handler hears only changes, not every poll.
     */
    private final Runnable mNetUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            SNet.State state = SNet.getState(mHost);
            int syncInt = SConfigsBase.getSynchronization();
            if (syncInt < 0 || syncInt >= SSyncActivityBase.SYNC_CONFIG_STRING_RES.length) syncInt = SSyncActivityBase.SYNC_CONF_OFF;
            boolean availableFlag;
            if (syncInt == SSyncActivityBase.SYNC_CONF_WIFI_ONLY) availableFlag = state.wifi && !state.metered && !state.restricted;
            else availableFlag = state.connected && !state.restricted;
            if (availableFlag != mNetAvailable) {
                mNetAvailable = availableFlag;
                if (mEventHandler != null) mEventHandler.onNetChanged(mNetAvailable);
            }
            mNetHandler.postDelayed(mNetUpdaterRunnable, 5000);
        }
    };

    /**
     * Receives messages from the worker thread and runs onStarted and onFinished on the
     * constructing thread; the weak reference keeps queued messages from holding the task object.
     */
    private static class SyncHandler extends Handler {
        private WeakReference<SSyncTaskBase> mRef;

        SyncHandler(SSyncTaskBase host) {
            mRef = new WeakReference<>(host);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRef == null) return;
            SSyncTaskBase host = mRef.get();
            if (host == null) return;
            switch (msg.what) {
                case MSG_SYNC_STARTED :
                    host.onStarted(msg.arg1);
                    break;
                case MSG_SYNC_FINISHED :
                    host.onFinished();
                    // Resetting to idle makes the next pass start a new cycle at the sync step;
                    // after release mWorkerHandler is null, so no further cycle is scheduled.
                    host.mState = "idle";
                    if (host.mWorkerHandler != null)
                        host.check(SYNC_CHECK_INTERVAL);
                    break;
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Each run performs one step for the current mState and returns; asynchronous API responses
     * move mState forward and call check to queue the next step.
     */
    private class WorkerTask implements Runnable {
        private WeakReference<SSyncTaskBase> mRef;

        WorkerTask(SSyncTaskBase host) {
            mRef = new WeakReference<>(host);
        }

        @Override
        public void run() {
            if (mRef == null) return;
            final SSyncTaskBase host = mRef.get();
            // No data controller or no positive user id: wait 30 s and try again without touching
            // mState.
            if (host == null || host.mDc == null || host.mUserAcc.id <= 0) {
                if (host != null)
                    host.check(SYNC_CHECK_INTERVAL);
                return;
            }
            final long usrId = host.mUserAcc.id;
            // Read fresh on every pass, so a push that stores a new epoch changes what later steps
            // send.
            final int last = host.mDc.syncGetLastEpoch(usrId);
            switch (host.mState) {
                case "idle":
                case "sync":
                // Any unknown state is treated as idle and starts the cycle over.
                default: {
                    host.mState = "sync";
                    // Clears the pull window before asking the server, so a new cycle never reuses
                    // the previous count or offset.
                    mStart = 0;
                    mLen = 0;
                    final String dbName = host.getDbName();
                    // Empty name: mark sync done and wait 30 s; the pull and push steps also see
                    // the empty name and pass straight through to finish.
                    if (dbName.isEmpty()) {          // nothing
                        host.mState = "sync_done";
                        host.check(SYNC_CHECK_INTERVAL);
                        break;
                    }
                    log("SyncTask sync " + dbName + " last: " + last);
                    host.mApi.sync(dbName, last, new SApiBase.UserDataSyncRespHandler() {
                        @Override
                        public void respHandler(int epoch, int len) {
                            // The server reports how many records changed since last and the epoch
                            // that becomes the last epoch once all of them are pulled.
                            host.mLen = len;
                            host.mSyncEpoch = epoch;
                            log("SyncTask sync done " + len);
                            host.mState = "sync_done";
                            if (host.mWorkerHandler != null)
                                host.check(0);
                        }
                    });
                    break;
                }
                case "sync_done":
                case "pull": {
                    host.mState = "pull";
                    final String dbName = host.getDbName();
                    // Skips pulling when nothing changed or every reported record has already
                    // arrived.
                    if (dbName.isEmpty() || host.mLen <= 0 || host.mStart >= host.mLen) {
                        log("SyncTask no need to pull " + dbName + " start: " + host.mStart + " len: " + host.mLen);
                        host.mState = "pull_done";
                        host.check(0);
                        break;
                    }
                    // Requests the remaining count capped at SYNC_PACKET_SIZE; with mLen 750 and
                    // mStart 600, max is 150.
                    int max = host.mLen - host.mStart;
                    if (max > SYNC_PACKET_SIZE) max = SYNC_PACKET_SIZE;
                    log("SyncTask pull " + dbName + " last: " + last  + " start: " + host.mStart + " len: " + max);
                    host.mApi.pull(dbName, last, host.mStart, max, new SApiBase.UserDataPullRespHandler() {
                        @Override
                        public SRecord[] getRecordArray(int len) {
                            log("SyncTask pull getRecordArray " + len);
                            // Lets the subclass create a record array of the length the API asks
                            // for.
                            return host.getRecordArray(len);
                        }

                        @Override
                        public void respHandler(SRecord[] rsArray) {
                            log("SyncTask pull done arr: " + (rsArray == null ? 0 : rsArray.length));
                            if (rsArray != null) {
                                host.onReceRecords(rsArray);
                                // Advances by the count actually received. A null or empty response
                                // leaves mStart as it is, so the same chunk is requested again in 30 s.
                                host.mStart += rsArray.length;
                            }
                            if (rsArray == null || rsArray.length == 0) {
                                if (host.mWorkerHandler != null)
                                    host.check(SYNC_CHECK_INTERVAL);
                                return;
                            }
                            // The state stays at pull while records remain, so the next pass
                            // requests the following chunk.
                            if (host.mStart >= host.mLen)
                                host.mState = "pull_done";
                            if (host.mWorkerHandler != null)
                                host.check(0);
                        }
                    });
                    break;
                }
                case "pull_done":
                case "push": {
                    host.mState = "push";
                    // Local records are selected by the last stored epoch, which was read at the
                    // start of this pass.
                    final List<SRecord> list = host.getPushRecords(last);
                    final String dbName = host.getDbName();
                    if (list == null || list.size() <= 0 || dbName.isEmpty()) {
                        log("SyncTask no need to push " + dbName);
                        // Nothing to push: once every changed record was pulled, the sync epoch
                        // becomes the last epoch.
                        if (host.mLen > 0 && host.mStart >= host.mLen)
                            host.mDc.syncSetLastEpoch(usrId, host.mSyncEpoch);
                        host.mState = "push_done";
                        host.check(0);
                        break;
                    }
                    log("SyncTask push " + dbName + " list: " + list.size());
                    host.mApi.push(dbName, list, new SApiBase.UserDataPushRespHandler() {
                        @Override
                        public void respHandler(int epoch) {
                            log("SyncTask push done epoch: " + epoch);
                            host.mState = "push_done";
                            if (host.mWorkerHandler != null)
                                host.check(0);
                            // update last epoch
                            host.mDc.syncSetLastEpoch(usrId, epoch);
                            // The subclass marks the pushed records with the epoch the server
                            // returned, the same value just stored as the last epoch.
                            host.updatePushRecords(epoch);
                        }
                    });
                    break;
                }
                case "push_done":        // finished
                case "finish": {        // finished
                    host.mState = "finish";
                    // Completion goes through SyncHandler, so onFinished and the 30 s reschedule
                    // run on the constructing thread, not on the worker.
                    Message.obtain(host.mSyncHandler, MSG_SYNC_FINISHED, 0, 0).sendToTarget();
                    break;
                }
            }
        }
    }

    /* ==================== method about log ==================== */
    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }
}
