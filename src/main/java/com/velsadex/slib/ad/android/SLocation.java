/*
 * Runs one round of location lookup per start call and turns the fix into an address. start checks
 * that a provider is on and that the permission for the chosen accuracy is held, arms a timeout on
 * a Handler bound to the calling thread, and requests updates from the best enabled provider. The
 * first accepted fix cancels the timeout, stops updates and queues a geocoder lookup on a worker
 * HandlerThread, whose result comes back through LocHandler as STATE_LOC_UPDATED. The timeout, a
 * failed lookup or the caller ends the round through stop.
 */
package com.velsadex.slib.ad.android;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * @note 每次调用 start(…) 都会启动一轮新的定位过程
 */
public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = false;

    /**
     * Largest accuracy radius, in meters, that a fix may have while mFineLocOnly is true.
     */
    private static final float MIN_ACCURACY = 100.f;
    public static final int STATE_IDLE_NO_UPD = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOC_UPDATED = 2;
    public static final int STATE_LOC_DISABLED = 3;
    /**
     * Stored in mLastErrCode by the timeout runnable, which also runs when geocoding finds
     * nothing, so it marks either failure.
     */
    private static final int ERR_TIME_OUT = 1;

    /**
     * Used until a start call passes a positive timeout; after that mTmoMax keeps the last
     * positive value for later rounds too.
     */
    private static final int LOCATING_DEFAULT_TIME_OUT = 45000;

    private static final int LOCATING_MIN_DISTANT = 0; //m
    private static final int LOCATING_MIN_INTERVAL = 3000; //ms
    private static final int MSG_LOC_UPDATED = 1;

    public interface EventHandler {
        void onStateChanged(int state, int errCode);
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;
    private LocationManager mLm;
    private Location mLocation;
    private Address mAddress;
    private float mAccuracy;
    private LocHandler mLocHandler;
    private int mState;
    /**
     * Selects the permission checked in start, stop and the listener, and whether the accuracy
     * filter applies.
     */
    private boolean mFineLocOnly = true;

    private int mLastErrCode = 0;
    /**
     * Created anew by each start with new Handler(), so start must run on a thread with a Looper;
     * the timeout and the failure repost run there.
     */
    private Handler mHandler;
    private int mTmoMax = LOCATING_DEFAULT_TIME_OUT;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;
    private Runnable mWorkerTask;

    /**
     * LocHandler is created here, so address results are handled on the looper of the thread that
     * builds this object.
     */
    public SLocation(SActivityBase host) {
        mHost = host;
        mState = STATE_IDLE_NO_UPD;
        mLocHandler = new LocHandler(this);
    }


    public void start(final EventHandler handler, int timeoutMax) {
        start(handler, timeoutMax, true);
    }

    public void start(final EventHandler handler, int timeoutMax, boolean fineLocOnly) {
        log("start locating");
        mEventHandler = handler;
        // A zero or negative value keeps the previous timeout, which is 45000 ms on the first
        // round.
        if (timeoutMax > 0)
            mTmoMax = timeoutMax;

        mLastErrCode = 0;

        mFineLocOnly = fineLocOnly;

        boolean providerEnabled = gpsIsOpen(mHost);
        log("GPS ON " + providerEnabled);
        // With neither provider on, STATE_LOC_DISABLED is reported and no timeout or listener is
        // set up.
        if (!providerEnabled) {
            mState = STATE_LOC_DISABLED;
            if (mEventHandler != null) {
                mEventHandler.onStateChanged(mState, 0);
            }
            return;
        }

        String permission = fineLocOnly? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        // If the permission is missing, the method returns without changing mState or calling the
        // handler.
        if (SPermissions.hasPermission(mHost, permission)) {
            mState = STATE_LOCATING;
            if (mEventHandler != null) {
                mEventHandler.onStateChanged(mState, 0);
            }

            // Removes the previous round's pending timeout before the Handler is replaced;
            // otherwise it could still fire stop during the new round.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnableTimeout);
            }
            mHandler = new Handler();
            mHandler.postDelayed(mRunnableTimeout, mTmoMax);

            mLm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            if (fineLocOnly) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);      //设置为最大精度
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);      //设置为最小精度
            }
            criteria.setAltitudeRequired(false);        //不要求海拔信息
            criteria.setBearingRequired(false);         //不要求方位信息
            criteria.setCostAllowed(true);              //是否允许付费
            criteria.setPowerRequirement(Criteria.POWER_LOW);   //对电量的要求
            // Only enabled providers are considered. If none is found, no
            // updates are requested and only the timeout ends the round.
            String provider = mLm.getBestProvider(criteria, true);
            if (provider != null) {
                try {
                    //noinspection MissingPermission
                    mLm.requestLocationUpdates(provider, LOCATING_MIN_INTERVAL, LOCATING_MIN_DISTANT, mLocationListener);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Marks the round as timed out and stops it; WorkerTask posts this same runnable when no
     * address comes back.
     */
    private Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            log("mRunnableTimeout " + (mHandler == null));
            mLastErrCode = ERR_TIME_OUT;
            stop();
        }
    };

    /**
     * Geocoding blocks, so it runs on the worker thread. It asks for up to 3 addresses and keeps
     * the first. The result reaches the state only through MSG_LOC_UPDATED on LocHandler. An empty
     * list or an exception ends the round through the timeout runnable.
     */
    private class WorkerTask implements Runnable {
        private WeakReference<SLocation> mRef;
        private double mLat;
        private double mLng;

        WorkerTask(SLocation ref, double lat, double lng) {
            mRef = new WeakReference<>(ref);
            mLat = lat;
            mLng = lng;
        }

        @Override
        public void run() {
            // WorkerTask is an inner class, so the Geocoder and mAddress use the enclosing object
            // directly, while ref serves the handlers.
            SLocation ref = mRef.get();

            Geocoder geoCoder = new Geocoder(mHost);
            List<Address> list;
            boolean found = false;
            try {
                list = geoCoder.getFromLocation(mLat, mLng, 3);
                if (list != null) {
                    if (list.size() > 0) {
                        // mAddress is assigned before the message is sent, so LocHandler reads the
                        // new address when it runs.
                        mAddress = list.get(0);
                        log("address " + mAddress);

                        Message.obtain(ref.mLocHandler, MSG_LOC_UPDATED, 0, 0).sendToTarget();
                        found = true;
                    }
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            // found stays false for a null or empty list and for an exception; posting to mHandler
            // makes stop run on the thread that started the round, not on the worker.
            if (!found && ref != null && ref.mHandler != null) {
                ref.mHandler.post(ref.mRunnableTimeout);
            }
        }
    }

    /**
     * The worker thread is reused while it lives and started again after stop clears it; each call
     * wraps it in a fresh Handler and queues one lookup for the current fix.
     */
    private void updateAddress() {
        if (mLocation != null) {
            if (mWorkerThread == null) {
                mWorkerThread = new HandlerThread("QueryAddressTask");
                mWorkerThread.start();
            }
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
            mWorkerTask = new WorkerTask(this, mLocation.getLatitude(), mLocation.getLongitude());
            mWorkerHandler.post(mWorkerTask);
        }
    }

    /**
     * The timeout is cancelled and the queued lookup dropped before the worker thread quits; then
     * updates are removed, and STATE_IDLE_NO_UPD is reported even if no round was running.
     */
    public void stop() {
        log("stop locating");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableTimeout);
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }

        String permission = mFineLocOnly? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        // Updates are removed only while the permission for the round's mode is held and a
        // LocationManager exists from an earlier start.
        if (mHost != null && SPermissions.hasPermission(mHost, permission)) {
            //noinspection MissingPermission
            if (mLm != null)
                mLm.removeUpdates(mLocationListener);
        }

        mState = STATE_IDLE_NO_UPD;
        if (mEventHandler != null) {
            // mLastErrCode is not reset here, so after a timeout it stays 1 until the next start
            // and getLocInfo picks slib_loc_locate_fail.
            mEventHandler.onStateChanged(mState, mLastErrCode);
        }
    }

    public int getState() {
        return mState;
    }

    //return :
    // - the formatted string ('{C}' for country, '{P}' for province, '{T}' for city, '{F}' for feature)
    // - otherwise the state message
    public String getLocInfo(String format) {
        if (mHost == null) {
            return "";
        }

        String location;

        switch (mState) {
            case STATE_LOC_UPDATED:
                if (format == null || format.isEmpty()) {
                    return "";
                }

                // Each name may be null from Address, so it is first replaced by an empty string;
                // for example, format "{T}, {C}" with city "X" and no country gives "X, ", and
                // unknown braces stay as written.
                String country = getCountryName();
                if (country == null)
                    country = "";
                String result = format.replace("{C}", country);
                String province = getProvinceName();
                if (province == null)
                    province = "";
                result = result.replace("{P}", province);
                String city = getCityName();
                if (city == null)
                    city = "";
                result = result.replace("{T}", city);
                String feature = getFeatureName();
                if (feature == null)
                    feature = "";
                result = result.replace("{F}", feature);
                location = result;
                break;
            case STATE_LOCATING:
                location = mHost.getString(R.string.slib_loc_locating);
                break;
            case STATE_LOC_DISABLED:
                location = mHost.getString(R.string.slib_loc_disabled);
                break;
            default:
                // In the idle state, mLastErrCode 0 selects slib_loc_open_service and any other
                // code selects slib_loc_locate_fail.
                location = mLastErrCode == 0? mHost.getString(R.string.slib_loc_open_service) : mHost.getString(R.string.slib_loc_locate_fail);
                break;
        }
        return location;
    }

    /**
     * These return an empty string before any address is found, but may pass on null fields from
     * the Address.
     */
    public String getCountryName() {
        return mAddress != null? mAddress.getCountryName() : "";
    }

    public String getProvinceName() {
        return mAddress != null? mAddress.getAdminArea() : "";
    }

    public String getCityName() {
        return mAddress != null? mAddress.getLocality() : "";
    }

    public String getFeatureName() {
        return mAddress != null? mAddress.getFeatureName() : "";
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged " + location);
            log("getAccuracy " + location.getAccuracy());

            if (location == null)
                return;

            // For example, in fine mode a fix of 150 m is skipped and the listener keeps waiting
            // for a better fix or the timeout, while 80 m is accepted; coarse mode accepts any
            // fix.
            if (!mFineLocOnly || location.getAccuracy() <= MIN_ACCURACY) {
                // From here the round has no timeout; it ends with the address message or with the
                // runnable that WorkerTask reposts on failure.
                mHandler.removeCallbacks(mRunnableTimeout);

                mLocation = location;

                String permission = mFineLocOnly? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
                if (SPermissions.hasPermission(mHost, permission) && mLm != null) {
                    //noinspection MissingPermission
                    mLm.removeUpdates(mLocationListener);
                }

                updateAddress();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log("onStatusChanged " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderDisabled");
        }
    };

    /**
     * Static, with a weak reference, so queued messages don't keep the SLocation alive; it runs on
     * the thread that constructed SLocation.
     */
    private static class LocHandler extends Handler {
        private WeakReference<SLocation> mRef;

        LocHandler(SLocation ref) {
            super();
            mRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRef == null)
                return;
            SLocation ref = mRef.get();
            if (ref == null)
                return;

            switch (msg.what) {
                case MSG_LOC_UPDATED:
                    // mLocation was set in onLocationChanged before the lookup was queued, so its
                    // accuracy is read here and kept for getAccuracy.
                    ref.mAccuracy = ref.mLocation.getAccuracy();
                    ref.mState = STATE_LOC_UPDATED;
                    if (ref.mEventHandler != null)
                        ref.mEventHandler.onStateChanged(ref.mState, 0);
                    break;
            }
        }
    }

    /**
     * True when either the GPS or the network provider is enabled; the application context is used
     * for the system service lookup.
     */
    public static boolean gpsIsOpen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkIsOpen =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        log("gps " + gpsIsOpen);
        log("network " + networkIsOpen);
        return gpsIsOpen || networkIsOpen;
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
