/*
 * Binds a two-sided image switcher to the copy-pictures setting in SConfigsBase, with side B
 * meaning copying is on. When the user flips the side, a prompt asks for confirmation. On the
 * first button it stores the setting and notifies the EventHandler; after enabling, it also asks
 * whether to start copying now. When an enable or disable prompt closes, update() moves the switch
 * back in line with the stored setting. setup must be called first; until then flips open no
 * prompt.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public final class SCopyPicsSwitcher extends SImageSwitcher {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCopyPicsSwitcher";

    private SActivityBase mHost;
    /**
     * Created lazily by whichever prompt runs first and reused by all three; each prompt resets
     * the buttons and the close listener before opening.
     */
    private SPromptWindow mPromptWindow;

    private EventHandler mEventHandler;

    public SCopyPicsSwitcher(Context context) {
        this(context, null);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setOnSideChangedListener(new OnSideChangedListener() {
            @Override
            public void sideChanged(boolean sideA) {
                // Leaving side A (sideA false) asks to enable copying, which matches update
                // showing side B when needCopyPics is true.
                toggleCopyPics(!sideA);
            }
        });
    }

    public void setup(SActivityBase host, EventHandler eventHandler) {
        mHost = host;
        mEventHandler = eventHandler;
    }

    public boolean onBackPressed() {
        // True while a prompt is showing, so the caller can treat the back press as handled; this
        // method does not close the window.
        return mPromptWindow != null && mPromptWindow.isShowing();
    }

    private void toggleCopyPics(boolean need) {
        // Without a host there are no strings or window to prompt with, so the flip is not
        // confirmed and the setting is left as it was.
        if (mHost == null)
            return;

        if (need) askEnableCopyPics();
        else askDisableCopyPics();
    }

    private void askEnableCopyPics() {
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, mHost.getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED);
        mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int action) {
                // ANSWER_BUTTON1 is the first button, labelled with slib_ok by setupButtons above.
                if (action == SPromptWindow.ANSWER_BUTTON1) {
                    SConfigsBase.setCopyPics(true);
                    if (mEventHandler != null)
                        mEventHandler.onSwitchChanged(true);
                    // Opens the follow-up prompt from inside this close callback, in the same
                    // window; this replaces the listener that is currently running.
                    askStartCopyPics();
                }
                // Runs for every close action, so a cancel or other dismissal puts the switch back
                // on the side that matches the stored setting.
                update();
            }
        });
        mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_copy_pic), mHost.getString(R.string.slib_copy_pic_hint));
    }

    private void askDisableCopyPics() {
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, mHost.getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED);
        mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int action) {
                if (action == SPromptWindow.ANSWER_BUTTON1) {
                    SConfigsBase.setCopyPics(false);
                    if (mEventHandler != null)
                        mEventHandler.onSwitchChanged(false);
                }
                update();
            }
        });
        mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_copy_pic_close), mHost.getString(R.string.slib_copy_pic_close_hint));
    }

    private void askStartCopyPics() {
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, mHost.getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED);
        mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int action) {
                // This prompt does not call update, because it does not change the setting.
                if (action == SPromptWindow.ANSWER_BUTTON1) {
                    if (mEventHandler != null)
                        mEventHandler.onDoCopyPicsRequired();
                }
            }
        });
        mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_ask_start_copy_pic), null);
    }

    public void update() {
        if (SConfigsBase.needCopyPics())
            setToSideB();
        else
            setToSideA();
    }

    private static void log(String cont) {
    }

    /**
     * onSwitchChanged fires after the new setting is stored; onDoCopyPicsRequired fires only when
     * the start-copying prompt is confirmed.
     */
    public interface EventHandler {
        void onSwitchChanged(boolean needCopy);
        void onDoCopyPicsRequired();
    }
}
