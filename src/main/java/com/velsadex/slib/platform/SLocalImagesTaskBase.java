/*
 * Copies images into a local directory under random names on a background thread. It remembers
 * each public image name's local name, so later lookups can use the local file. init loads that
 * mapping from SDCBase and creates the handler that delivers results, so it must run before start.
 * parse swaps names that already have a local file for their path and returns the rest. start
 * posts a WorkerTask that copies each listed image, updates the cache and the database, and passes
 * the results to onResult through TaskHandler. The mLocalImgs cache is shared with the worker
 * thread and guarded by this object's monitor.
 */
package com.velsadex.slib.platform;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SLocalImagesTaskBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLocalImagesTaskBase";

    private static final int MSG_COPY_STARTED = 1;
    private static final int MSG_COPY_FINISHED = 2;

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;

    private SActivityBase mHost;
    private SDCBase mDc;

    private List<String> mImgList;
    private HashMap<String, String> mLocalImgs;

    /**
     * Created in init with Handler's no-argument constructor, so it is bound to the calling
     * thread's Looper, and onResult runs on that thread.
     */
    private TaskHandler mTaskHandler;

    public SLocalImagesTaskBase(SActivityBase host, SDCBase dc) {
        mHost = host;
        mDc = dc;
    }

    public void init() {
        log("init");
        mTaskHandler = new TaskHandler(this);
        mLocalImgs = mDc.locImgLoad();
    }

    protected void start(List<String> imgList) {
        // Does nothing when the config says pictures need not be copied; otherwise the list is
        // kept for the worker to read.
        if (!SConfigsBase.needCopyPics()) {
            return;
        }
        mImgList = imgList;
        start();
    }

    /**
     * Edits imgList in place: a name with an existing local file is replaced by that file's path,
     * and names without one are returned for copying. Example: for [a, b] where only a was copied,
     * imgList becomes [path of a, b] and [b] is returned.
     */
    protected List<String> parse(List<String> imgList) {
        List<String> needStart = new ArrayList<>();
        if (!SConfigsBase.needCopyPics()) {
            return needStart;
        }

        if (imgList != null && imgList.size() > 0) {
            for (int i = 0; i < imgList.size(); i++) {
                String pub, loc, path;
                pub = imgList.get(i);
                // The cache loads lazily under the lock because the worker thread reads and fills
                // it too.
                synchronized (this) {
                    if (mLocalImgs == null) {
                        mLocalImgs = mDc.locImgLoad();
                    }
                    loc = mLocalImgs.get(pub);
                }
                log("parse: img " + pub);
                log("parse: loc " + loc);
                path = locImgPath(loc);
                log("parse: path " + path);
                if (loc != null && fileExists(path)) {
                    imgList.set(i, path);
                } else {
                    needStart.add(pub);
                }
            }
        }
        return needStart;
    }

    /**
     * Returns null when copying is off, the name is empty, or no local file exists for it.
     */
    protected String parse(String pub) {
        if (!SConfigsBase.needCopyPics()) {
            return null;
        }
        String loc, path;
        if (pub != null && !pub.isEmpty()) {
            synchronized (this) {
                if (mLocalImgs == null) {
                    mLocalImgs = mDc.locImgLoad();
                }
                loc = mLocalImgs.get(pub);
            }
            log("parse: img " + pub);
            log("parse: loc " + loc);
            path = locImgPath(loc);
            log("parse: path " + path);
            if (loc != null && fileExists(path)) {
                return path;
            }
        }
        return null;
    }

    protected abstract void onResult(List<String> pathList);

    /**
     * Keeps one worker thread and cancels any task still waiting, so a call within 10 ms of the
     * previous one replaces it before it runs.
     */
    private void start() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("scp");
            mWorkerThread.start();
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.postDelayed(mWorkerTask, 10);
    }

    /**
     * Cancels a waiting task and stops the worker thread; a later start creates a new thread.
     */
    public void release() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    /**
     * Updates the in-memory cache under this object's lock, then writes the database outside it,
     * where SDCBase takes its own lock.
     */
    private void locImgUpdate(String pub, String loc) {
        synchronized (this) {
            if (mLocalImgs == null) {
                mLocalImgs = mDc.locImgLoad();
            }
            mLocalImgs.put(pub, loc);
        }
        mDc.locImgUpdate(pub, loc);
    }

    private String locImgPath(String loc) {
        return SFileManager.getLocalDirImagePath(mHost, loc);
    }

    private boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private static class WorkerTask implements Runnable {
        /**
         * The weak reference lets a queued task avoid keeping its owner alive; when the owner is
         * gone, run returns without work.
         */
        private WeakReference<SLocalImagesTaskBase> mRef;

        WorkerTask(SLocalImagesTaskBase host) {
            mRef = new WeakReference<>(host);
        }

        @Override
        public void run() {
            if (mRef == null) {
                return;
            }
            SLocalImagesTaskBase host = mRef.get();
            if (host == null) {
                return;
            }

            if (DEBUG) log("WorkerTask Handling start");
            Message.obtain(host.mTaskHandler, MSG_COPY_STARTED, 0, 0).sendToTarget();
            List<String> resList = new ArrayList<>();
            if (host.mImgList != null) {
                // Each result is the existing local name, a newly copied name, or the original
                // entry when no copy was made. The list keeps the same length and order as
                // mImgList.
                for (String img : host.mImgList) {
                    String loc = job(host, img);
                    resList.add(loc);
                }
            }
            // onResult receives the list built by this run.
            Message.obtain(host.mTaskHandler, MSG_COPY_FINISHED, resList).sendToTarget();
            if (DEBUG) log("WorkerTask Handling end");
        }

        private String job(SLocalImagesTaskBase host, String img) {
            String loc, path, newLoc;
            synchronized (host) {
                if (host.mLocalImgs == null) {
                    host.mLocalImgs = host.mDc.locImgLoad();
                }
                loc = host.mLocalImgs.get(img);
            }

            // A cached name is reused only if its file still exists; otherwise the image is copied
            // again under a new name.
            if (loc != null && host.fileExists(host.locImgPath(loc))) {
                return loc;
            }

            path = SFileManager.getImageFilePath(host.mHost, img);
            newLoc = fileCopy(host, path);
            if (newLoc != null) {
                host.locImgUpdate(img, newLoc);
                return newLoc;
            }

            return img;
        }

        /**
         * Returns the new loc name, not the full path, or null if the source is missing or the
         * copy fails. Random 12-character names are drawn until one has no file.
         */
        private String fileCopy(SLocalImagesTaskBase host, String srcPath) {
            if (!host.fileExists(srcPath)) {
                return null;
            }
            if (DEBUG) log("fileCopy: " + srcPath);

            String newPath;
            String loc;

            do {
                loc = SText.getRandomString(12);
                newPath = host.locImgPath(loc);
            } while (host.fileExists(newPath));

            if (DEBUG) log("Copy File: " + newPath);
            int nRes = SFileManager.copyImage(newPath, srcPath);
            if (nRes == SFileManager.RES_OK) {
                return loc;
            } else {
                if (DEBUG) log("Copy Failed: " + nRes);
            }
            return null;
        }
    }

    /**
     * Forwards only the finished message to onResult; the started message is ignored.
     */
    private static class TaskHandler extends Handler {
        private WeakReference<SLocalImagesTaskBase> mRef;

        TaskHandler(SLocalImagesTaskBase host) {
            mRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRef == null) {
                return;
            }
            SLocalImagesTaskBase host = mRef.get();
            if (host == null) {
                return;
            }
            switch (msg.what) {
                case MSG_COPY_STARTED:
                    break;
                case MSG_COPY_FINISHED:
                    if (DEBUG) log("=== MSG_COPY_FINISHED");
                    @SuppressWarnings("unchecked")
                    List<String> resList = (List<String>) msg.obj;
                    host.onResult(resList);
                    break;
                default:
                    break;
            }
        }
    }

    private static void log(String content) {
    }
}
