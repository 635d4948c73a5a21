package com.velsadex.slib.activity;

/**
 * Base of a splash screen; SApplication keeps the ad and pay controllers away from it.
 */
public abstract class SSplashActivity extends SActivityBase {
}
