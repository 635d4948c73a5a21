/*
 * Reads and writes three settings in the shared preferences sSp from the base class, each keyed by
 * its enum constant's name. The setters use apply, so the write is saved in the background.
 */
package com.velsadex.afterthen;

import android.content.SharedPreferences;

import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    private enum CFG {
        SORT_METHOD,
        LAST_NOTIFY_DEPOCH,
        GUIDE_ON,
    }

    private static void log(String cont) {
    }

    static int getSortMethod() {
        // Returns 0 until a sort method has been stored.
        return sSp.getInt(CFG.SORT_METHOD.toString(), 0);
    }

    static void setSortMethod(int sort) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.SORT_METHOD.toString(), sort);
        editor.apply();
    }

    static int getLastNotifyDepoch() {
        // Returns 0 when nothing has been stored yet.
        return sSp.getInt(CFG.LAST_NOTIFY_DEPOCH.toString(), 0);
    }

    static void setLastNotifyDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_DEPOCH.toString(), depoch);
        editor.apply();
    }

    static boolean isGuideOn() {
        // Defaults to true, so the guide shows until it is turned off.
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), on);
        editor.apply();
    }
}
