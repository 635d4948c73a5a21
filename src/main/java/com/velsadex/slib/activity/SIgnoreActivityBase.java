package com.velsadex.slib.activity;

/**
 * Base of screens that skip the ad, password, guide, welcome and scoring steps of
 * SActivityBase.onResume.
 */
public abstract class SIgnoreActivityBase extends SActivityBase {
}
