/*
 * Reads the active network's transport, signal level and capabilities into a State snapshot, and
 * opens browser and app-store views from an activity. getState takes the NetworkCapabilities path
 * when SBuild.isMarshmallow() is true and the NetworkInfo path otherwise, and the scale of rssi
 * differs by path and transport. Each call queries the system services anew.
 */
package com.velsadex.slib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;

public class SNet {

    private static final String TAG = "SNet";
    private static final boolean DEBUG = false;

    /**
     * rssi holds a signal level, not dBm, and its range depends on how getState filled it; the
     * defaults describe no network.
     */
    public static final class State {

        public static final int RSSI_LEVEL_COUNT = 5;

        public boolean connected;
        public boolean wifi;
        public int rssi;
        public boolean internet;
        public boolean metered;
        public boolean restricted;

        public State() {
            connected = false;
            wifi = false;
            rssi = 0;
            internet = false;
            metered = false;
            restricted = false;
        }

        /**
         * Maps dBm to 0..RSSI_LEVEL_COUNT: -50 or above gives 5, -110 or below gives 0, otherwise
         * (rssi + 110) / 12 with integer division, so -80 gives 30 / 12 = 2 and -51 gives 4.
         * Values of 0 or above are returned unchanged as a level.
         */
        public static int getRssiLevel(int rssi) {
            int level;
            if (rssi >= 0) {//Exceptional rssi must be positive.
                level = rssi;
            } else {
                if (rssi >= -50) {
                    level = RSSI_LEVEL_COUNT;
                } else if (rssi <= -110) {
                    level = 0;
                } else {
                    level = (rssi - -110) / 12;
                }
            }
            return level;
        }
    }

    public static void openBrowser(SActivityBase context, String url) {
        // Null or empty input returns silently; a failed launch, such as no app for the scheme, is
        // only logged.
        if (context == null || url == null || url.isEmpty()) return;

        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public static void visitMarketDetail(SActivityBase act) {
        if (act == null) return;

        try {
            // Only ActivityNotFoundException is caught, and it shows a toast; NEW_TASK starts the
            // store in its own task.
            Uri uri = Uri.parse("market://details?id=" + act.getApplication().getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            log("Exception: " + e.getMessage());
            Toast.makeText(act, act.getString(R.string.slib_count_not_open_app_store), Toast.LENGTH_SHORT).show();
        }
    }

    public static State getState(Context ctx) {
        State s = new State();
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return s;

        if (SBuild.isMarshmallow()) {
            Network n = cm.getActiveNetwork();
            NetworkCapabilities ncs = cm.getNetworkCapabilities(n);
            if (ncs != null) {
                s.wifi = ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                // Only Wi-Fi, cellular or Ethernet count as connected; any other transport leaves
                // connected false while internet, metered and restricted are still read.
                s.connected = s.wifi || ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || ncs.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                if (s.wifi) {
                    WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
                    int rssi = ncs.getSignalStrength();
                    if (wm != null) {
                        // Three scales: under SBuild.isR() the WifiManager's own maximum level
                        // applies, otherwise 0 to RSSI_LEVEL_COUNT - 1, and with no WifiManager
                        // getRssiLevel gives 0 to RSSI_LEVEL_COUNT.
                        if (SBuild.isR()) {
                            s.rssi = wm.calculateSignalLevel(rssi);
                        } else {
                            s.rssi = WifiManager.calculateSignalLevel(rssi, State.RSSI_LEVEL_COUNT);//0~(RSSI_LEVEL_COUNT - 1)
                        }
                    } else {
                        s.rssi = State.getRssiLevel(rssi);//0~RSSI_LEVEL_COUNT
                    }
                } else {
                    // Non-Wi-Fi networks, Ethernet included, take the cellular signal level, which
                    // stays 0 when the manager or its signal strength is unavailable.
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        SignalStrength ss = tm.getSignalStrength();
                        if (ss != null) s.rssi = ss.getLevel();//0~4
                    }
                }
                s.internet = ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                s.metered = !ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                s.restricted = !ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            }
        } else {
            // This path sets only connected and wifi from the network; internet is assumed true
            // and rssi is a fixed 10, outside every other scale, whenever an active network
            // exists.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                s.connected = activeNetwork.isConnected();
                s.wifi = s.connected && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
                s.internet = true;
                s.rssi = 10;
            }
        }

        return s;
    }

    private static void log(String cont) {if (DEBUG) SLog.d(TAG, cont);}
}
