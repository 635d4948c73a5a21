/*
 * Playback callback with optional start and position hooks and a required finish.
 */
package com.velsadex.slib.widget;

abstract public class SOnEffectPlaying {
    public void started() {}
    
    public void playingAt(int time) {}
    
    public abstract void finished();
}
