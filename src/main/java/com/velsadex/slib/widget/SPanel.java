/*
 * A RelativeLayout that can be shown, hidden in a given direction and report its effect playback,
 * by forwarding each SSidePanelInterface call to an SSidePanelInterface.Helper built around this
 * view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SPanel extends RelativeLayout implements SSidePanelInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPanel";

    /**
     * Set right after the RelativeLayout constructor returns and before init, so every forwarded
     * call finds it ready.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SPanel(Context context) {
        this(context, null, 0);
    }

    public SPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection dir) {
        helper.hide(dir);
    }

    @Override
    public void show() {
        helper.show();
    }
}
