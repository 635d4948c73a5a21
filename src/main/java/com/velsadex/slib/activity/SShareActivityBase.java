/*
 * Hosts a share screen that has a back button, a share button and an info line, and sizes its main
 * area once the frame has a real measured height. Sizing waits on a layout listener when the frame
 * has no height yet in onCreate, and the subclass hook updateBg runs after it. share() calls
 * hideBeforeShare, passes the body view to SShare.shareViewAsImage, then calls showAfterShare, so
 * subclasses control what the image shows. Callers open it through startActivityForResult, which
 * uses the fixed REQUEST_CODE_SHARE and a slide-in animation.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SScreen;

public abstract class SShareActivityBase extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SShareActivityBase";

    private static final int BOTTOM_HEIGHT_DP = 60;

    /**
     * True only while waiting for the frame's first non-zero height; layout changes keep firing,
     * and clearing this flag stops setupViews from running more than once.
     */
    private boolean mLayoutPending = false;

    private static void log(String cont) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_share);

        findViewById(R.id.slib_sha_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.slib_sha_stb_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        TextView tvInfo = findViewById(R.id.slib_sha_tv_info);
        tvInfo.setText(getInfoString());

        // delay to setup views by measure result
        View lay_frame = findViewById(R.id.slib_sha_lay_frame);
        // The frame usually has height 0 this early in onCreate, so the listener path is the
        // common one; the direct call covers a frame that already has a height.
        if (lay_frame.getHeight() > 0) {
            mLayoutPending = false;
            setupViews(lay_frame);
        } else {
            mLayoutPending = true;
            lay_frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int r, int b,
                                           int old_l, int old_t, int old_r, int old_b) {
                    if (mLayoutPending && (view.getHeight() > 0)) {
                        mLayoutPending = false;
                        setupViews(view);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the entry animation in startActivityForResult: the screen slid in from the
        // right and now slides out to the left.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hook with an empty default; it runs after the main area is sized, so an override sees the
     * final layout.
     */
    protected void updateBg(ImageView iv_bg) {
    }

    private void setupViews(View lay_frame) {
        if (lay_frame == null) {
            return;
        }

        View lay_main = findViewById(R.id.slib_sha_lay_main);

        int frameH = lay_frame.getHeight();
        int mainH = lay_main.getHeight();
        int bottomH = SScreen.dp2Px(BOTTOM_HEIGHT_DP);
        // Example: frame 1800, main 1200, dp2Px(60) giving 180: 1380 < 1800, so main becomes 1620
        // and 180 is left for the bottom; a taller main is never shrunk.
        if ((mainH + bottomH) < frameH) {
            ViewGroup.LayoutParams params = lay_main.getLayoutParams();
            params.height = frameH - bottomH;
            lay_main.setLayoutParams(params);
        }

        ImageView iv_bg = findViewById(R.id.slib_sha_iv_bg);
        updateBg(iv_bg);
    }

    protected void share() {
        // Hide runs before lay_body goes to SShare.shareViewAsImage and show runs as soon as that
        // call returns.
        hideBeforeShare();
        View lay_body = findViewById(R.id.slib_sha_lay_body);
        SShare.shareViewAsImage(this, getString(R.string.share_image_title), lay_body, false);
        showAfterShare();
    }

    protected abstract void hideBeforeShare();

    protected abstract void showAfterShare();

    /**
     * Nothing starts when either argument is null; the caller matches the result against
     * REQUEST_CODE_SHARE.
     */
    protected static void startActivityForResult(SActivityBase activity, Intent intent) {
        if ((activity != null) && (intent != null)) {
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Default text for the info TextView set in onCreate; subclasses override it to show
     * something.
     */
    protected String getInfoString() {
        return "";
    }
}
