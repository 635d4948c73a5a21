/*
 * Builds the settings screen, where taps open sharing, a sort-mode dialog, the store page, the FAQ
 * or the terms of use. A password-protection switcher and a notification-window switcher write
 * their choices to Configs. Each change to the sort mode or the notification window schedules one
 * delayed upload of Params through a Handler and mRunnableUploadParams, cancelling any upload
 * still pending. While the screen is resumed, a receiver for ACTION_UPDATE_SETTINGS calls
 * update(), which rereads Configs into the views; onResume also calls update() directly, and
 * onPause removes the receiver.
 */
package com.velsadex.afterthen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

import java.lang.ref.WeakReference;

public class SettingsActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SettingsActivity";

    /**
     * Broadcast action that makes BasicReceiver refresh the views, but only between onResume and
     * onPause, while the receiver is registered.
     */
    public static final String ACTION_UPDATE_SETTINGS = "com.velsadex.afterthen.action.ACTION_UPDATE_SETTINGS";

    private BasicReceiver mBasicReceiver;

    private Handler mHandler;
    /**
     * Runs once, after the delay set in uploadParams. Clearing mHandler first marks that no upload
     * is pending, so onDestroy and the next uploadParams call find nothing to cancel.
     */
    private Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(SettingsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // The login set up here is also driven by SLogin.onResume in onResume and
        // SLogin.onActivityResult in onActivityResult.
        SLogin.init(this, SQqSdk.getInstance(this));

        SRedDotTextView rdtv = findViewById(R.id.rdtv_set_faq);
        rdtv.setText(getString(R.string.slib_faq), 15, R.color.colorMajorText);
        rdm.register(SRedDotManager.RED_DOT_CODE_FAQ, R.id.rdtv_set_faq);

        findViewById(R.id.sib_set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.lay_set_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataController.share(SettingsActivity.this);
            }
        });

        findViewById(R.id.lay_set_sort_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSortTypeDialog();
            }
        });

        findViewById(R.id.lay_set_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                score();
            }
        });

        findViewById(R.id.lay_set_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFaq.startActivity(SettingsActivity.this);
            }
        });

        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfUseActivity();
            }
        });

        SPwdProtSwitcher pps = findViewById(R.id.pps_set_password_protection);
        pps.setHost(this);

        SImageSwitcher sis = findViewById(R.id.sis_set_notification_window);
        // Side A means off and side B means on, so the stored value is the inverse of isSideA.
        // This matches update(), which shows side B when the window is on. The service is then
        // restarted so the new setting takes effect.
        sis.setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean isSideA) {
                Configs.setNotificationWindowOn(!isSideA);
                uploadParams();
                MainService.start(SettingsActivity.this);
            }
        });

        TextView tvVer = findViewById(R.id.tv_set_ver);
        tvVer.setText(SAppInfo.getVer(this));
    }

    @Override
    protected void onResume() {
        // The receiver is added on every resume and removed in onPause, so broadcasts sent while
        // the screen is hidden are not handled.
        registerBasicReceiver();
        super.onResume();

        SLogin.onResume(this);

        // Refreshing on resume picks up changes made elsewhere, such as in the password-protection
        // flow, while this screen was in the background.
        update();
    }

    @Override
    protected void onPause() {
        unregisterBasicReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver can already be gone from onPause; unregisterBasicReceiver does nothing when
        // the field is null.
        unregisterBasicReceiver();
        // Cancelling here means a change made less than a second before the activity is destroyed
        // is not uploaded from this screen.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // After a login, the returned params take the same path as onAccParamsUpdated, through
        // Params.accParamsUpdated.
        SLogin.onActivityResult(requestCode, resultCode, data, new SLogin.EventHandler() {
            @Override
            public void onLoggedIn(String params) {
                Params.accParamsUpdated(SettingsActivity.this, params);
            }
        });

        SPwdProtSwitcher pps = findViewById(R.id.pps_set_password_protection);
        // A true result means the switcher handled this result, so the notification and the
        // widgets are redrawn. StandardWidgetProvider, for one, shows a locked layout while
        // password protection is needed.
        if (pps.onActivityResult(requestCode, resultCode)) {
            DataController.updateServiceNotification(this);
            DataController.updateWidgets(this);
        }
    }

    @Override
    protected void onAccParamsUpdated(String params) {
        log("onAccParamsUpdated " + ((params == null) ? "NULL" : params));
        Params.accParamsUpdated(this, params);
    }

    private void update() {
        TextView tvSortMode = findViewById(R.id.tv_set_sort_mode_cont);
        tvSortMode.setText(SortType.getName(this, Configs.getSortMethod()));

        SImageSwitcher sis = findViewById(R.id.sis_set_notification_window);
        if (Configs.isNotificationWindowOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }

        SPwdProtSwitcher pps = findViewById(R.id.pps_set_password_protection);
        pps.update();
    }

    /**
     * Debounces uploads: each call drops any pending run and schedules a new one 1000 ms later.
     * For example, two changes 300 ms apart lead to a single upload about 1000 ms after the second
     * change. new Handler() binds to the calling thread's looper, which is the main thread for
     * these callers.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void openSortTypeDialog() {
        SortTypeDialog.showDialog(this, Configs.getSortMethod(), new SortTypeDialog.EventHandler() {
            @Override
            public void onSelChanged(int index) {
                // The new index is saved, the list is flagged so it is built again in the new
                // order, and update() changes the sort label shown on this screen.
                Configs.setSortMethod(index);
                uploadParams();
                DataController.getInstance(SettingsActivity.this).setListUpdatedFlag();
                update();
            }
        });
    }

    /**
     * The scored flag is set as soon as the market page is opened, whether or not a rating is then
     * given.
     */
    private void score() {
        SNet.visitMarketDetail(this);
        Configs.setAlreadyScored(true);
    }

    private void openTermsOfUseActivity() {
        Intent intent = new Intent(this, STermsOfUseActivity.class);
        startActivity(intent);
    }

    private void registerBasicReceiver() {
        // unregisterBasicReceiver sets the field to null, so each resume in practice creates a
        // fresh receiver.
        if (mBasicReceiver == null) {
            mBasicReceiver = new BasicReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_SETTINGS);
        this.registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            this.unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private static void log(String content) {
        if (DEBUG) {
            Log.i(TAG, content);
        }
    }

    /**
     * Receives ACTION_UPDATE_SETTINGS and calls update() on its host activity; intents with no
     * action are ignored.
     */
    private class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<SettingsActivity> mHostRef;

        public BasicReceiver(SettingsActivity host) {
            mHostRef = new WeakReference<>(host);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            SettingsActivity host = mHostRef.get();
            if (intent.getAction().equals(ACTION_UPDATE_SETTINGS)) {
                host.update();
            }
        }
    }
}
