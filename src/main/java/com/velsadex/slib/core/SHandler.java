package com.velsadex.slib.core;

import android.os.Handler;

/**
 * Handler on the creating thread's looper; the payment dialogs post and cancel their delayed
 * payment clears on it.
 */
public class SHandler extends Handler {
}
