/*
 * Lets the user pick an existing document or create a new one through the system document picker,
 * then reads and writes it on a background thread. openFile or createFile stores the EventHandler
 * and starts the picker. The host activity must pass its result to onActivityResult, which posts a
 * WorkerTask to a "saf" HandlerThread and shows the waiting window. The worker pulls read buffers
 * and write chunks from the shared mEventHandler, then posts a MainTask back to mMainHandler.
 * MainTask closes the window and reports onClosed or onError. onDestroy cancels pending work and
 * stops the thread.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SWaitingWindow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class SStorage {
    private static final String TAG = "SStorage";
    private static final boolean DEBUG = false;

    private SActivityBase mHost;
    /**
     * Stays null when no owner view is passed, and every use checks for null, so the class can run
     * without a spinner.
     */
    private SWaitingWindow mWaitingWindow;
    private EventHandler mEventHandler;
    /**
     * Bound to the looper of the thread that runs the constructor, so results are delivered there;
     * construct on the UI thread.
     */
    private Handler mMainHandler;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Kept only so onDestroy can remove it from the worker queue if it has not started yet.
     */
    private Runnable mWorkerTask;

    public SStorage(SActivityBase host, ViewGroup owner) {
        mHost = host;
        if (owner != null) {
            mWaitingWindow = new SWaitingWindow(owner, SWaitingWindow.ANIM_TYPE_SPINNING);
        }
        mMainHandler = new Handler();
    }

    public SActivityBase getHost() {
        return mHost;
    }

    public void openFile(@Nullable String mime, EventHandler eventHandler) {
        if (mHost == null) return;

        if (mime == null || mime.isEmpty()) mime = "*/*";

        // Only one handler is held at a time, so a second request replaces the first one's
        // handler. The worker and MainTask also read this field.
        mEventHandler = eventHandler;
        final Intent jumpIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        jumpIntent.addCategory(Intent.CATEGORY_OPENABLE);
        jumpIntent.setType(mime);
        mHost.startActivityForResult(jumpIntent, SActivityBase.REQUEST_CODE_OPEN_FILE);
    }

    public void createFile(@Nullable String mime, String filename, EventHandler eventHandler) {
        if (mHost == null) return;

        if (mime == null || mime.isEmpty()) mime = "*/*";

        mEventHandler = eventHandler;
        final Intent jumpIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        jumpIntent.addCategory(Intent.CATEGORY_OPENABLE);
        jumpIntent.setType(mime);
        jumpIntent.putExtra(Intent.EXTRA_TITLE, filename);
        mHost.startActivityForResult(jumpIntent, SActivityBase.REQUEST_CODE_CREATE_FILE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (mHost == null) return;

        // Both picker kinds share the same read-then-write flow below.
        if (requestCode == SActivityBase.REQUEST_CODE_OPEN_FILE || requestCode == SActivityBase.REQUEST_CODE_CREATE_FILE) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                final Uri uri = resultData.getData();
                if (uri != null) {
                    // Called before any I/O, so the handler can prepare its buffers before
                    // getReadBuffer is first called on the worker thread.
                    if (mEventHandler != null) mEventHandler.onOpened(this, uri);

                    // The thread is created once and reused for later results. A new Handler is
                    // made each time on its looper.
                    if (mWorkerThread == null) {
                        mWorkerThread = new HandlerThread("saf");
                        mWorkerThread.start();
                    }
                    mWorkerHandler = new Handler(mWorkerThread.getLooper());
                    mWorkerTask = new WorkerTask(this, uri);
                    mWorkerHandler.post(mWorkerTask);

                    String txt = mHost.getString(R.string.slib_plase_wait);
                    if (mWaitingWindow != null) mWaitingWindow.open(mHost, txt);
                } else {
                    // A successful result without a Uri is reported as an error with a null Uri. A
                    // cancelled picker goes to onOpened with null instead.
                    if (mEventHandler != null) mEventHandler.onError(this, null);
                }
            } else {
                if (mEventHandler != null) mEventHandler.onOpened(this, null);
            }
        }
    }

    public void onPause() {
        closeWaitingWindow();
    }

    public void onDestroy() {
        if (mWorkerHandler != null) {
            // Removes the task only if it is still queued. A task already running finishes, and
            // its WeakReference lets this object be collected.
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            // quitSafely lets messages already due run before the looper stops. The thread is then
            // dropped, so a later result would create a new one.
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    private void closeWaitingWindow() {
        if (mWaitingWindow != null) mWaitingWindow.close();
    }

    /**
     * Holds SStorage weakly, so a queued or running task does not keep the storage object or its
     * host alive.
     */
    private static class WorkerTask implements Runnable {
        private WeakReference<SStorage> mRef;
        private Uri mUri;

        WorkerTask(SStorage self, Uri uri) {
            mRef = new WeakReference<>(self);
            mUri = uri;
        }

        @Override
        public void run() {
            if (mRef == null || mUri == null) return;

            final SStorage self = mRef.get();

            if (self == null) return;

            if (self.mHost == null) return;

            ParcelFileDescriptor pfd = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                // Opened in "rw" mode for both the open and the create flow, so one descriptor
                // backs both streams. If the open fails, both streams stay null and the result
                // stays "failed".
                pfd = self.mHost.getContentResolver().openFileDescriptor(mUri, "rw");
                if (pfd != null) {
                    fis = new FileInputStream(pfd.getFileDescriptor());
                    fos = new FileOutputStream(pfd.getFileDescriptor());
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            String result = "failed";
            String error = null;
            if (fis != null) {
                try {
                    byte[] buffer = null;
                    // The handler controls the loop. Each pass asks for a buffer, and a null
                    // buffer ends reading. Each read chunk goes to onReadBytes with its count,
                    // which can be smaller than the buffer. End of stream also stops the loop.
                    do {
                        if (self.mEventHandler != null) buffer = self.mEventHandler.getReadBuffer();
                        if (buffer != null) {
                            int read = fis.read(buffer);
                            log("Fis read " + read);
                            if (read < 0) {
                                //End of content.
                                break;
                            } else if (self.mEventHandler != null) {
                                self.mEventHandler.onReadBytes(buffer, read);
                            }
                        }
                    } while (buffer != null);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
                try {
                    fis.close();
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
            }

            if (fos != null) {
                try {
                    // curFileLen is the number of bytes written so far and is passed to
                    // getWriteBytes. For example, returning a 10-byte array and then a 5-byte one
                    // gives calls with 0, 10 and 15, and the third call must return null to stop.
                    int curFileLen = 0;
                    byte[] buffer = null;
                    do {
                        if (self.mEventHandler != null) buffer = self.mEventHandler.getWriteBytes(curFileLen);
                        if (buffer != null) {
                            fos.write(buffer);
                            curFileLen += buffer.length;
                        }
                    } while (buffer != null);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
                try {
                    fos.close();
                    pfd.close();
                    // "done" is set only here, when both closes succeed and neither loop nor the
                    // input close recorded an error. Without a write stream the result stays
                    // "failed".
                    result = error == null ? "done" : error;
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            if (self.mMainHandler != null) {
                // The result goes back to the thread that owns mMainHandler, so handler callbacks
                // other than the I/O ones run there.
                self.mMainHandler.post(new MainTask(self, result, mUri));
            }
        }
    }

    private static class MainTask implements Runnable {
        private WeakReference<SStorage> mRef;
        private String mResult;
        private Uri mUri;

        MainTask(SStorage self, String result, Uri uri) {
            mRef = new WeakReference<>(self);
            mResult = result;
            mUri = uri;
        }

        @Override
        public void run() {
            log("RESULT: " + mResult);
            if (mRef == null) return;

            final SStorage self = mRef.get();
            if (self == null) return;

            self.closeWaitingWindow();
            if (self.mEventHandler != null) {
                // Any result other than "done", including "failed", is reported as onError with
                // the picked Uri.
                if (mResult.equals("done")) {
                    self.mEventHandler.onClosed(self);
                } else {
                    self.mEventHandler.onError(self, mUri);
                }
            }
        }
    }

    /**
     * Every callback has a logging default, so subclasses override only what they need. The
     * default getReadBuffer and getWriteBytes return null, which skips reading and writes nothing.
     */
    public abstract static class EventHandler {
        protected void onOpened(SStorage self, Uri uri) {
            log("onOpened " + (uri == null ? "failed." : uri.toString()));
        }
        protected byte[] getReadBuffer() {
            log("getReadBuffer");
            return null;
        }
        protected void onReadBytes(byte[] buffer, int bytes) {
            log("onReadBytes");
        }
        protected byte[] getWriteBytes(int curFileLen) {
            log("getWriteBytes");
            return null;
        }
        protected void onClosed(SStorage self) {
            log("onClosed");
        }
        protected void onError(SStorage self, Uri uri) {
            log("onError");
        }
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
