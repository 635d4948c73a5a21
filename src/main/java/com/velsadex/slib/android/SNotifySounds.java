/*
 * Keeps one static SoundPool holding a chosen subset of four bundled notification sounds,
 * addressed by the SOUND_ID constants. load builds the pool once and records each sample's id by
 * sound index; play and stop act on that pool. release frees the pool so a later load can build it
 * again. Calling play before load, or after release, does nothing.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    public static final int SOUND_ID_ADORABLE = 0;
    public static final int SOUND_ID_CRASH = 1;
    public static final int SOUND_ID_ICE = 2;
    public static final int SOUND_ID_FRESH = 3;
    public static final int SOUND_ID_MAX = 4;

    /**
     * The order must match the SOUND_ID constants, because those values index both this array and
     * sArrSoundId.
     */
    private static final int[] NOTIFY_SOUNDS = {R.raw.adorable, R.raw.crash, R.raw.ice, R.raw.fresh};

    private static SoundPool sSoundPool;
    /**
     * Slot i holds the pool's sample id for sound i, or 0 when that sound was not loaded, which
     * play treats as unavailable.
     */
    private static int[] sArrSoundId = new int[NOTIFY_SOUNDS.length];
    private static int sPlayingStreamId;

    public static void load(Context context) {
        load(context, null);
    }

    /**
     * listSoundId picks which SOUND_ID values to load, and null or empty loads all four. For
     * example, {1, 3} makes a pool of two streams and leaves sArrSoundId as {0, crash id, 0, fresh
     * id}. A call made while a pool exists is ignored, so loading a new selection needs release
     * first.
     */
    public static void load(Context context, int[] listSoundId) {
        if (sSoundPool == null) {
            List<Integer> list = new ArrayList<Integer>();
            if (listSoundId == null || listSoundId.length == 0) {
                for (int i = 0; i < NOTIFY_SOUNDS.length; i++) {
                    list.add(i);
                }
            } else {
                for (int value : listSoundId) {
                    list.add(value);
                }
            }
            if (SBuild.isLollipop()) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                sSoundPool = new SoundPool.Builder()
                        .setMaxStreams(list.size())
                        .setAudioAttributes(attributes)
                        .build();
            } else {
                sSoundPool = new SoundPool(list.size(), AudioManager.STREAM_NOTIFICATION, 0);
            }
            int count = 0;
            // count always equals i here, so each slot lines up with its sound index.
            for (int i = 0; i < NOTIFY_SOUNDS.length; i++) {
                if (list.contains(i)) {
                    sArrSoundId[count++] = sSoundPool.load(context, NOTIFY_SOUNDS[i], 1);
                } else {
                    sArrSoundId[count++] = 0;
                }
            }
            sSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                }
            });
        }
    }

    public static void release() {
        if (sSoundPool != null) {
            sSoundPool.release();
            sSoundPool = null;
        }
    }

    public static void play(int id) {
        if (id >= 0 && id < NOTIFY_SOUNDS.length &&
                sArrSoundId[id] > 0 && sSoundPool != null) {
            // Plays the sound once at normal rate, left volume 0.1 and right volume 1, and
            // remembers the stream so stop can end it.
            sPlayingStreamId = sSoundPool.play(sArrSoundId[id], 0.1f, 1f, 0, 0, 1);
        }
    }

    public static void stop() {
        // Only the most recent stream started by play is stopped.
        if (sSoundPool != null && sPlayingStreamId > 0) {
            sSoundPool.stop(sPlayingStreamId);
        }
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }
}
