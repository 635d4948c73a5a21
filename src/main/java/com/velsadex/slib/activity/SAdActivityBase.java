/*
 * Shows a full-screen ad page with a slogan image chosen by language, and runs a one-second
 * countdown. begin posts mRunnable on mHandler. Each tick lowers mCountdownTime and mDisableTime,
 * and when the countdown reaches zero it calls showAd. Taps on the ad container are ignored until
 * mDisableTime reaches zero. Subclasses override showAd and call close, which either finishes or
 * goes through SPasswordActivity, whose result onActivityResult passes back. Pausing cancels the
 * ticks and resets both counters, so the countdown restarts from the beginning.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

public abstract class SAdActivityBase extends SActivityBase {
    private static final String TAG = "SAdActivityBase";
    private static final boolean DEBUG = true;
    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    public static final String EXTRA_PATTERN_ID = "EXTRA_PATTERN_ID";

    /**
     * Both counts are in one-second ticks. With 6 and 1, the first tick, about one second after
     * begin, drops mDisableTime to 0 and mCountdownTime to 5, and the sixth tick, about six
     * seconds in, calls showAd.
     */
    private static final int DEF_COUNTDOWN_TIME = 6;
    private static final int DEF_DISABLE_TIME = 1;
    private int mCountdownTime = DEF_COUNTDOWN_TIME;
    private int mDisableTime = DEF_DISABLE_TIME;
    private Handler mHandler;
    /**
     * close sets this so that a second call does nothing, and showAd clears it so the ad can be
     * closed again.
     */
    private boolean mClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are set before super.onCreate, so they are already in place when
        // the base onCreate runs.
        fullscreen = true;
        disableBackKey = true;
        permissionUnforced = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_ad);
        findViewById(R.id.slib_aad_lay_ad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first tick are ignored, so an early tap cannot trigger showAd.
                if (mDisableTime > 0) return;
                SAdActivityBase.this.showAd();
            }
        });

        ImageView iv = findViewById(R.id.slib_aad_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // The tag from SAppInfo.getLang must match exactly. Both Portuguese variants share one
        // image, and any unmatched tag, such as "en-us", gets the default slogan.
        switch (lang) {
            case "de-de": iv.setImageResource(R.drawable.img_ad_slogan_de); break;
            case "fr-fr": iv.setImageResource(R.drawable.img_ad_slogan_fr); break;
            case "es-es": iv.setImageResource(R.drawable.img_ad_slogan_es); break;
            case "ru-ru": iv.setImageResource(R.drawable.img_ad_slogan_ru); break;
            case "in-id": iv.setImageResource(R.drawable.img_ad_slogan_id); break;
            case "ja-jp": iv.setImageResource(R.drawable.img_ad_slogan_jp); break;
            case "ko-kr": iv.setImageResource(R.drawable.img_ad_slogan_ko); break;
            case "ms-my": iv.setImageResource(R.drawable.img_ad_slogan_ms); break;
            case "zh-cn": iv.setImageResource(R.drawable.img_ad_slogan_cn); break;
            case "zh-tw": iv.setImageResource(R.drawable.img_ad_slogan_tw); break;
            case "pt-br":
            case "pt-pt": iv.setImageResource(R.drawable.img_ad_slogan_pt); break;
            case "ar": iv.setImageResource(R.drawable.img_ad_slogan_ar); break;
            case "th-th": iv.setImageResource(R.drawable.img_ad_slogan_th); break;
            case "tl-ph": iv.setImageResource(R.drawable.img_ad_slogan_tl); break;
            default: iv.setImageResource(R.drawable.img_ad_slogan); break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When isOnResumeFinished is set, the rest is skipped and no countdown is started.
        if (isOnResumeFinished) return;
        SScreen.hideNavigationBar(this);
        begin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        // Only a running countdown is cancelled and reset. Afterwards begin creates a new Handler
        // and the ad waits the full six ticks again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = DEF_COUNTDOWN_TIME;
            mDisableTime = DEF_DISABLE_TIME;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the password check's result is handled. Its result code becomes this activity's
        // result, and the activity finishes.
        if (requestCode == REQUEST_CODE_PWD_CHECK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        begin();
    }

    private void begin() {
        if (mHandler == null) mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 1 * 1000);
    }

    protected void showAd() {
        mClosed = false;
    }

    protected void close() {
        if (mClosed) return;
        mClosed = true;
        // The password screen is shown only when protection is on and a non-empty password is
        // stored; otherwise the activity finishes at once.
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this);
        } else {
            finish();
        }
    }

    private Runnable mRunnable = new Runnable() {
        public void run() {
            mCountdownTime--;
            if (mDisableTime > 0) mDisableTime --;
            // At zero no further post is made, so the ticks stop; otherwise the next tick is
            // scheduled one second ahead.
            if (mCountdownTime <= 0) {
                showAd();
            } else {
                mHandler.postDelayed(SAdActivityBase.this.mRunnable, 1 * 1000);
            }
        }
    };
}
