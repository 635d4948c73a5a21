/*
 * Declares an activity whose entire behavior comes from SWxEntryActivityBase.
 */
package com.velsadex.afterthen.wxapi;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXPayEntryActivity extends SWxEntryActivityBase { }
