/*
 * Entry activity under the wxapi package whose behavior comes wholly from SWxEntryActivityBase;
 * its log helper discards its text.
 */
package com.velsadex.afterthen.wxapi;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXEntryActivity extends SWxEntryActivityBase {
    private static final String TAG = "WXEntryActivity";
    private static final boolean DEBUG = false;

    private static void log(String cont) {
    }
}
