/*
 * Displays a web page inside the app. The launcher passes a title, a URL and optional share text
 * as intent extras, and parseIntentExtra loads the URL into the WebView with JavaScript enabled.
 * SWebChromeClient draws a progress bar as a fraction of the WebView's width, and SWebViewClient
 * keeps followed links inside the same WebView. The action button shares through SShare and is
 * shown only when there is share content. The two static startActivity overloads build the same
 * intent from an activity or a dialog and play a slide-in-from-right transition, matched by the
 * slide-out on pause.
 */
package com.velsadex.slib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;

public class SBrowserActivity extends SActivityBase {
    private static final String TAG = "SBrowserActivity";
    static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    /**
     * These extra keys are shared by the startActivity overloads and parseIntentExtra.
     */
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONT = "EXTRA_SHARE_CONT";

    private WebView mWebView;
    private String mShareTitle, mShareCont;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base onCreate already sees this layout id.
        passwordProtectLayResId = R.id.slib_browser_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_browser);

        mWebView = findViewById(R.id.slib_browser_wv_cont);
        mWebView.setWebViewClient(new SWebViewClient());
        mWebView.setWebChromeClient(new SWebChromeClient());

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        findViewById(R.id.slib_browser_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SBrowserActivity.this.finish();
            }
        });

        findViewById(R.id.slib_browser_sib_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SBrowserActivity.this.share();
            }
        });

        // Runs after the WebView and its clients are set up, so the first load already reports
        // progress to SWebChromeClient.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();

        View vg = findViewById(R.id.slib_browser_sib_action);
        // A missing or empty share text hides the button but keeps its space, since INVISIBLE,
        // unlike GONE, still takes part in layout.
        if (mShareCont == null || mShareCont.isEmpty()) {
            vg.setVisibility(View.INVISIBLE);
        } else {
            vg.setVisibility(View.VISIBLE);
        }

        // Resumes what onPause paused, in reverse order.
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        String title = bundle.getString(EXTRA_TITLE, "");
        String url = bundle.getString(EXTRA_URL, "");
        mShareTitle = bundle.getString(EXTRA_SHARE_TITLE, "");
        // Bundle.getString falls back to the URL when the key is absent or maps to null, so
        // calling startActivity with a null shareCont shares the URL. An empty string is kept as
        // is and hides the share button.
        mShareCont = bundle.getString(EXTRA_SHARE_CONT, url);

        TextView tv = findViewById(R.id.slib_browser_tv_title);
        tv.setText(title);
        log("url " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pauseTimers();
        mWebView.onPause();
        overridePendingTransition(R.anim.anim_activity_stay_put,
                R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onDestroy() {
        // The WebView is cleared and destroyed before super.onDestroy and must not be used
        // afterwards.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();
        super.onDestroy();
    }

    private void share() {
        new SShare(this).share(mShareTitle, mShareCont);
    }

    private class SWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView wv, int newProgress) {
            log("onProgressChanged " + newProgress);
            if (newProgress >= 100) {
                findViewById(R.id.slib_browser_v_progress).setVisibility(View.GONE);
            } else {
                // The bar width is the loaded share of the WebView width. At 40 percent of a
                // 1080-pixel WebView it is 1080 * 40 / 100 = 432 pixels. Multiplying first keeps
                // integer division from rounding the fraction down to zero.
                int vWidth = findViewById(R.id.slib_browser_wv_cont).getWidth();
                View vgProgress = findViewById(R.id.slib_browser_v_progress);
                ViewGroup.LayoutParams lpProgress = vgProgress.getLayoutParams();
                lpProgress.width = vWidth * newProgress / 100;
                vgProgress.setLayoutParams(lpProgress);
                vgProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedIcon(WebView wv, Bitmap icon) {
        }

        @Override
        public void onReceivedTitle(WebView wv, String title) {
        }
    }

    private class SWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // Each followed link is loaded into this WebView and true is returned, so the system
            // does not hand the URL to another app.
            wv.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView wv, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView wv, String url) {

        }
    }

    public static void startActivity(SActivityBase owner,
                                     String title, String url, String shareTitle, String shareCont) {
        // Nothing is launched without an owner and a non-empty URL.
        if (owner == null) return;
        if (url == null || url.isEmpty()) return;
        Intent intent = new Intent(owner, SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        owner.startActivity(intent);
        owner.overridePendingTransition(R.anim.anim_activity_in_from_right,
                R.anim.anim_activity_stay_put);
    }

    public static void startActivity(SDialogBase owner,
                                     String title, String url, String shareTitle, String shareCont) {
        if (owner == null) return;
        if (url == null || url.isEmpty()) return;
        Intent intent = new Intent(owner.getContext(), SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        owner.startActivity(intent);
        // The dialog may have no activity, in which case the transition is skipped.
        Activity activity = owner.getActivity();
        if (activity != null) activity.overridePendingTransition(
                R.anim.anim_activity_in_from_right,
                R.anim.anim_activity_stay_put);
    }
}
