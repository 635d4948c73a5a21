/*
 * Serves as a shared base for the app's activities and runs a fixed chain of gates on each resume:
 * an ad screen, runtime permissions, a password check, notification permission, then a guide page.
 * The chain stops at the first gate that opens another screen. Intents started through this base
 * carry a random per-process token, so a resume after in-app navigation skips the ad and password
 * gates. Static registries hold guide pages, colour-mode items and resizable-font items, which
 * every instance applies on resume. Time-gated check-in requests update the server flags, the
 * privacy-policy prompt and the account parameters.
 */
package com.velsadex.slib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.dialog.SMsgDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.strategy.SAdStrategy;
import com.velsadex.slib.strategy.SAskScoringStrategy;
import com.velsadex.slib.strategy.SShowQrCodeStrategy;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SGuideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Configuration fields such as fullscreen, keepScreenOn, autoQueryStatInterval and isMainActivity
 * are read inside onCreate and setContentView, so a subclass must set them in field initializers
 * or before calling super.onCreate.
 */
public abstract class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    static final boolean DEBUG = true;
    public static final int REQUEST_CODE_NOT_CARE                           = 0;
    public static final int REQUEST_CODE_LOGIN                              = 10000;
    public static final int REQUEST_CODE_AD                                 = 10001;
    public static final int REQUEST_CODE_AD_S1                              = 10002;
    public static final int REQUEST_CODE_AD_S2                              = 10003;
    public static final int REQUEST_CODE_REGISTER                           = 10004;
    public static final int REQUEST_CODE_FIND_PASSWORD                      = 10005;
    public static final int REQUEST_CODE_RESET_LOCAL_PASSWORD               = 10006;
    public static final int REQUEST_CODE_SYNC_LOCAL_RECORDS                 = 9996;
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN                     = 9997;
    public static final int REQUEST_CODE_PERMISSION                         = 9998;
    public static final int REQUEST_CODE_PERMISSION_UNFORCED                = 9999;
    public static final int REQUEST_CODE_PWD_CHECK                          = 10010;
    /**
     * The START__/END__ pairs mark inclusive ranges, here 10010 to 10013, so a caller can test
     * whether a request code belongs to the password flow.
     */
    protected static final int REQUEST_CODE_PWD_START__                     = REQUEST_CODE_PWD_CHECK;
    public static final int REQUEST_CODE_PWD_SET_CHECK                      = 10011;
    public static final int REQUEST_CODE_PWD_SET                            = 10012;
    public static final int REQUEST_CODE_PWD_REPEAT                         = 10013;
    protected static final int REQUEST_CODE_PWD_END__                       = REQUEST_CODE_PWD_REPEAT;
    public static final int REQUEST_CODE_INPUT                              = 10020;
    /**
     * Input request codes take the block 10020 to 10029, leaving room for several inputs on one
     * screen.
     */
    protected static final int REQUEST_CODE_INPUT_START__                   = REQUEST_CODE_INPUT;
    protected static final int REQUEST_CODE_INPUT_END__                     = 10029;
    public static final int REQUEST_CODE_GALLERY                            = 10030;
    protected static final int REQUEST_CODE_GALLERY_START__                 = REQUEST_CODE_GALLERY;
    protected static final int REQUEST_CODE_GALLERY_END__                   = 10039;
    public static final int REQUEST_CODE_BOOKSHELF_SHOW                     = 10201;
    /**
     * Shares the value 10201 with REQUEST_CODE_BOOKSHELF_SHOW, so onActivityResult cannot tell the
     * two apart by request code alone.
     */
    public static final int REQUEST_CODE_GUIDE_CHECK                        = REQUEST_CODE_BOOKSHELF_SHOW;
    public static final int REQUEST_CODE_WIDGET                             = 10401;
    public static final int REQUEST_CODE_CREATE_FILE                        = 9902;
    public static final int REQUEST_CODE_OPEN_FILE                          = 9901;
    public static final int REQUEST_CODE_SECURITY_CENTER                    = 10090;
    public static final int REQUEST_CODE_MODIFY_EMAIL                       = 10092;
    public static final int REQUEST_CODE_MODIFY_PHONE                       = 10093;
    public static final int REQUEST_CODE_MODIFY_PASSWORD                    = 10091;
    public static final int REQUEST_CODE_CANCELLATION                       = 10094;
    public static final int REQUEST_CODE_SET_GENDER                         = 10101;
    public static final int REQUEST_CODE_SHARE                              = 10501;
    public static final int REQUEST_CODE_SYS_CAMERA                         = 10301;
    /**
     * Subclass-defined request codes start at 20000, above every code declared here.
     */
    protected static final int REQUEST_CODE_USERDEF_START__                 = 20000;

    public static final int RESULT_CODE_OK                                  = 1;
    public static final int RESULT_CODE_CANCEL                              = 2;
    public static final int RESULT_CODE_CLOSE                               = 3;
    public static final int RESULT_CODE_ADDED                               = 4;
    public static final int RESULT_CODE_UPDATED                             = 5;
    public static final int RESULT_CODE_DELETED                             = 6;
    public static final int RESULT_CODE_CONFIRMED                           = 9;
    public static final int RESULT_CODE_MALE                                = 10;
    public static final int RESULT_CODE_FEMALE                              = 11;
    /**
     * onActivityResult passes this result up the stack: each base activity that receives it sets
     * the same result and finishes.
     */
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL                 = 30000;
    /**
     * Subclass result codes start at 100, above the base codes 1 to 11 and below the
     * password-cancel code 30000.
     */
    protected static final int RESULT_CODE_USERDEF_START__                  = 100;

    /**
     * Keyed by activity class and static, so a registered guide lasts for the whole process and is
     * seen by every instance of that class.
     */
    static private HashMap<Class, SGuideView.GuideInfo> sGuideMap = new HashMap<>();
    static private SColorfulModeInterface.Helper sColorfulModeHelper = new SColorfulModeInterface.Helper();
    static private SResizableFontManager sResizableFontManager = new SResizableFontManager();
    /**
     * Generated once per process. An intent carrying a token from an earlier process does not
     * match and is not treated as an in-app start.
     */
    static private final String sStartFromToken = UUID.randomUUID().toString();

    protected boolean isMainActivity = false;
    protected boolean fullscreen = false;
    protected boolean keepScreenOn = false;
    protected boolean disableBackKey = false;
    protected boolean allowSysFontScale = false;
    protected boolean allowLaunchAdActivity = false;
    protected boolean needCheckStoragePermission = false;
    protected Class<?> adActivityClass = null;
    protected int adActivityPatternId = 0;
    protected List<String> permissionList;
    protected boolean permissionUnforced = false;
    protected boolean isOnResumeFinished = false;
    protected boolean needNotificationPermission = false;
    public SHttpApi httpApi;
    protected SparseIntArray colorfulThemeList = new SparseIntArray();
    /**
     * Compared with differences of SDateTime.getEpochTime values in tryQueryStat. A value of 0
     * checks in on every create and resume.
     */
    protected int autoQueryStatInterval = -1; //<0 for non-auto
    /**
     * Shown in onPause and hidden again in onResume, so screen snapshots taken while the app is in
     * the background show the cover.
     */
    protected int passwordProtectLayResId = 0; //cover layout shown on pause while password protection is on
    boolean isPasswordActivity = false;
    public static final String EXTRA_RESUME_ACTIVITY_FROM = "EXTRA_RESUME_ACTIVITY_FROM";
    public static final String EXTRA_START_ACTIVITY_WAY = "EXTRA_START_ACTIVITY_WAY";
    public static final String START_BY_NOTIFICATION_CLICK = "START_BY_NOTIFICATION_CLICK";
    public static final String EXTRA_START_ACTIVITY_FROM = "EXTRA_START_ACTIVITY_FROM";
    /**
     * Built with this during field initialisation and driven from the end of onResume.
     */
    protected SRedDotManager rdm = new SRedDotManager(this);

    private static void log(String cont) {
        if (DEBUG) {
            Log.i(TAG, cont);
        }
    }

    /**
     * Holds the colour mode this instance was built with, so onResume can detect a mode changed
     * elsewhere and recreate.
     */
    private int mColorfulMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen metrics and stored configs are loaded first because everything below, including
        // tryQueryStat, reads SConfigsBase.
        SScreen.load(this);
        SConfigsBase.load(this);
        SHttpApi.init();
        httpApi = new SHttpApi("https://api.service.example/api/");
        // SCoreApi (payment and rewarded-ad reports) stays a no-op until enabled on this base.
        SCoreApi.getInstance().enable("https://api.service.example/api/", this);
        // tryQueryStat runs again in onResume. The stored last-query time keeps the two calls from
        // posting twice within one interval.
        tryQueryStat();
        mColorfulMode = SConfigsBase.getColorfulMode();
        // Replaces any earlier list, so a subclass must add its permissions after super.onCreate
        // for the resume-time check to see them.
        permissionList = new ArrayList<>();
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (keepScreenOn) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Records the first launch time once; a stored value of zero or less means none has been
        // saved yet.
        if (SConfigsBase.getInitiateTime() <= 0) {
            SConfigsBase.setInitiateTime(SDateTime.getEpochTime());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Chooses the theme mapped to the current colour mode. SparseIntArray.get returns 0 for an
        // unmapped mode, which leaves the theme unchanged. This must come before
        // super.setContentView because the theme applies when the layout is inflated.
        if (colorfulThemeList != null && colorfulThemeList.size() > 0) {
            int colorfulMode = SConfigsBase.getColorfulMode();
            int theme = colorfulThemeList.get(colorfulMode);
            if (theme != 0) {
                setTheme(theme);
            }
        }
        log("setContentView");
        super.setContentView(layoutResID);
        // When an existing main activity is brought to the front by a new launch, this fresh
        // instance finishes itself after inflating its layout.
        if (isMainActivity) {
            int intentFlags = getIntent().getFlags();
            if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        }
        // With an opaque white primary-dark colour, on Marshmallow and later the status-bar icons
        // are switched to dark so they stay visible.
        int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        if (SBuild.isMarshmallow()
                && (color == 0xffffffff)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onStart() {
        log("BASE onStart");
        super.onStart();
    }

    private boolean mStartFromInsider = false;
    private boolean mPauseFromInsider = false;

    private boolean mHasStoragePermission = true;
    @Override
    protected void onResume() {
        log("BASE onResume");
        tryQueryStat();
        int colorfulMode = SConfigsBase.getColorfulMode();
        // setColorfulMode only posts a recreate, so the rest of this resume still runs on the old
        // instance.
        if (mColorfulMode != colorfulMode) {
            setColorfulMode(colorfulMode);
        }
        super.onResume();
        // Hides the privacy cover that onPause showed.
        if (passwordProtectLayResId != 0) {
            View layPwdProtect = findViewById(passwordProtectLayResId);
            if (layPwdProtect != null) {
                layPwdProtect.setVisibility(View.INVISIBLE);
            }
        }
        // These flags are reset on every resume. parseIntentExtra then sets mStartFromInsider
        // again from the launch intent's token.
        mStartFromInsider = false;
        mPauseFromInsider = false;
        isOnResumeFinished = false;
        parseIntentExtra();
        // Gate screens and exempt screens skip the ad, password and guide gates, so a gate never
        // opens another gate on top of itself.
        boolean isSpecial = this instanceof SPasswordActivity
                || this instanceof SFindLocalPwdActivity
                || this instanceof SAdActivityBase
                || this instanceof SIgnoreActivityBase;
        if (!isSpecial && !mStartFromInsider && adActivityClass != null) {
            log("1. check ad");
            // The assignment records whether the ad screen was opened, and the resume stops there.
            // When the user returns, the intent carries the insider token, so the ad check is
            // skipped.
            if (isOnResumeFinished = adCheck()) return;
        }
        log("-1. finished");
        log("2. check permissions");
        // The permission check runs for special screens too. A true result means a request is
        // pending, so the rest waits for the next resume.
        if (isOnResumeFinished = SPermissions.check(this, permissionList, permissionUnforced)) return;
        log("-2. finished");
        // The password gate needs protection switched on and a stored password; an empty password
        // skips it even when protection is on.
        if (!isSpecial && !mStartFromInsider
                && SConfigsBase.needPasswordProtection()
                && !SConfigsBase.getPassword().isEmpty()) {
            log("3. SPasswordActivity");
            SPasswordActivity.startCheckPassword(this);
            isOnResumeFinished = true;
            return;
        }
        log("-3. finished");
        if (needNotificationPermission) {
            log("4. needNotificationPermission");
            if (isOnResumeFinished = SNotification.check(this)) return;
        }
        log("-4. finished");
        // Guide, welcome, scoring and QR-code prompts apply only to ordinary screens. Opening a
        // guide ends the resume before the prompts run.
        if (!isSpecial) {
            SGuideView.GuideInfo guideToBeShown = getGuideToBeShown();
            if (guideToBeShown != null) {
                SGuideView.open(this, guideToBeShown);
                isOnResumeFinished = true;
                return;
            } else { //No guide page is shown, so the following runs
                // Passing 0 means that once the welcome dialog has stored a positive timestamp,
                // the policy-changed branch cannot fire from here; only a server reply can trigger
                // it.
                welcomeCheck(0);
                SAskScoringStrategy.check(this);
                SShowQrCodeStrategy.check(this);
            }

        }
        // Stays at its default of true when the check is not requested, so hasStoragePermission
        // reports true for such screens.
        if (needCheckStoragePermission) {
            mHasStoragePermission = SPermissions.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Colour, font and red-dot updates run only when no gate above has opened another screen.
        updateColorfulMode();
        updateResizableFonts();
        rdm.onResume();
    }

    private void tryQueryStat() {
        log("QueryStat autoQueryStatInterval " + autoQueryStatInterval);
        if (autoQueryStatInterval >= 0) {
            int epoch = SDateTime.getEpochTime();
            int last = SConfigsBase.getLastQueryStatTime();
            log("QueryStat epoch " + epoch);
            log("QueryStat last " + last);
            // Example: with an interval of 3600 and a stored last time of 1000, check-in fires
            // once the epoch reaches 4600.
            if (epoch >= last + autoQueryStatInterval) {
                queryServerFlags();
                accountCheckIn();
                // The time is stored when the requests are posted, not when they succeed, so a
                // failed check-in waits a full interval before retrying.
                SConfigsBase.setLastQueryStatTime(epoch);
            }
        }
    }

    @Override
    protected void onPause() {
        log("BASE onPause");
        // The cover appears only for pauses this activity did not cause itself through
        // startActivity or finish, that is, when the user leaves the app.
        if (!mPauseFromInsider
                && (passwordProtectLayResId != 0)
                && SConfigsBase.needPasswordProtection()) {
            View layPwdProtect = findViewById(passwordProtectLayResId);
            if (layPwdProtect != null) {
                layPwdProtect.setVisibility(View.VISIBLE);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        log("BASE onDestroy " + getClass());
        super.onDestroy();
    }

    private void parseIntentExtra() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String fromToken = extra.getString(EXTRA_START_ACTIVITY_FROM, "");
            // Only an exact token match counts as an in-app start; a missing extra yields an empty
            // string and does not match.
            if (fromToken.equals(sStartFromToken)) {
                mStartFromInsider = true;
            }
            log("fromToken " + fromToken);
        }
        // The token is removed so that a later resume without a fresh in-app navigation runs every
        // gate again.
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        log("mStartFromInsider " + mStartFromInsider);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the password screen unwinds the whole chain of base activities: each one
        // forwards this result and finishes.
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            log("RESULT_CODE_SPX_PASSWORD_CANCEL");
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity stays open.
            if (disableBackKey) {
                return true;
            }
            if (isMainActivity) {
                // The main activity sends its task to the background instead of being destroyed by
                // back.
                return moveTaskToBack(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources getResources() {
        if (allowSysFontScale) {
            return super.getResources();
        } else {
            // Unless allowSysFontScale is set, resources come with the default font scale,
            // ignoring the system font-size setting.
            return SScreen.getDefFontResources(this, super.getResources());
        }
    }

    /**
     * A resource id of 0 skips that bar, so callers can set up only the status bar or only the
     * navigation bar.
     */
    public static void setupSystemBars(SActivityBase activity,
                                       int fakeStatusBarResId, int fakeNavigationBarResId) {
        if (activity == null) return;
        if (fakeStatusBarResId != 0) {
            SScreen.supportFixForCutout(activity, fakeStatusBarResId);
        }
        if (fakeNavigationBarResId != 0) {
            SScreen.setupFakeNavigationBar(activity, fakeNavigationBarResId);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            // Marks this pause as self-caused, so onPause does not show the privacy cover. A null
            // intent is ignored without starting anything.
            mPauseFromInsider = true;
            log("startActivity");
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);//mark as started from inside this app
            super.startActivity(intent);
            // The token is also put on this activity's own intent, so the next onResume, after
            // returning, counts as an in-app start and skips the ad and password gates.
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent != null) {
            mPauseFromInsider = true;
            log("startActivityForResult " + requestCode);
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);
            super.startActivityForResult(intent, requestCode);
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);
            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent != null) {
            mPauseFromInsider = true;
            log("startActivityForResult");
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);
            super.startActivityForResult(intent, requestCode, options);
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, sStartFromToken);
        }
    }

    @Override
    public void finish() {
        log("BASE finish " + getClass());
        // Finishing counts as a self-caused pause, so no cover flashes while the screen closes.
        mPauseFromInsider = true;
        super.finish();
    }

    protected final boolean startFromInsider() {
        return mStartFromInsider;
    }

    private boolean adCheck() {
        log("adCheck");
        // When the ad strategy does not pass, the ad screen opens with the configured pattern id
        // under REQUEST_CODE_AD. Returning true stops the resume chain.
        if (!SAdStrategy.pass()) {
            Intent intent = new Intent(this, adActivityClass);
            intent.putExtra(SAdActivityBase.EXTRA_PATTERN_ID, adActivityPatternId);
            startActivityForResult(intent, REQUEST_CODE_AD);
            return true;
        } else {
            log("adCheck pass through");
        }
        return false;
    }

    private void welcomeCheck(int ppTimestamp) {
        String req = SAppInfo.getSpecialReq(this);
        log("Special_Req is " + req);
        // Skipped on the terms screen itself, because the dialog's negative button opens that
        // screen.
        if ((!(this instanceof STermsOfUseActivity))) {
            // Applies only when the app's special requirement equals this exact value; any other
            // value shows nothing.
            if (req.equals("CHNGVN")) {
                int textId = 0;
                // On first show, the current time is stored as the accepted policy timestamp and
                // the welcome text is chosen.
                if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                    SConfigsBase.setWelcomePolicyDlgShown(true);
                    SConfigsBase.setPrivacyPolicyTimestamp(SDateTime.getEpochTime());
                    textId = R.string.slib_chn_gvn_req_welcome_msg;
                } else if (ppTimestamp > SConfigsBase.getPrivacyPolicyTimestamp()) {
                    SConfigsBase.setPrivacyPolicyTimestamp(ppTimestamp);
                    textId = R.string.slib_chn_gvn_req_pp_changed_msg;
                }
                if (textId != 0) {
                    final String msg = getString(textId);
                    final String neg = getString(R.string.slib_go_check);
                    final String pos = getString(R.string.slib_agree);
                    SMsgDlg.showDialog(this, R.drawable.img_smile_faces, msg, neg, pos, new SMsgDlg.EventHandler() {
                        @Override
                        public void onClick(boolean negBtn) {
                            // The negative button opens the terms screen; the positive button does
                            // nothing further here.
                            if (negBtn) {
                                Intent i = new Intent(SActivityBase.this, STermsOfUseActivity.class);
                                startActivity(i);
                            }
                        }
                    });
                }
            }
        }
    }

    public boolean hasStoragePermission() {
        return mHasStoragePermission;
    }

    public void clearAdCounts() {
        // Stores the current time as the last ad time.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    public void clearGuideMap() {
        sGuideMap.clear();
    }

    public void putIntoGuideMap(Class clas, SGuideView.GuideInfo guideInfo) {
        // One guide per activity class; registering again for the same class replaces the previous
        // guide.
        sGuideMap.put(clas, guideInfo);
    }

    public SGuideView.GuideInfo getGuideToBeShown() {
        if (sGuideMap != null) {
            SGuideView.GuideInfo guideInfo = sGuideMap.get(getClass());
            if (guideInfo != null) {
                int guideId = SConfigsBase.getGuideStepId();
                // A guide is returned only when the stored guide step equals its id, so each class
                // shows its guide only at its step in the sequence.
                if (guideId == guideInfo.id) {
                    return guideInfo;
                }
            }
        }
        return null;
    }

    public void addColorfulItem(int resId, int style,
                                SColorfulModeInterface.ColorfulType type, int clrId, int infoId) {
        // Items go into a static helper shared by every activity, so they stay registered after
        // this activity is gone.
        sColorfulModeHelper.addColorfulItem(resId, style, type, clrId, infoId);
    }

    public void removeColorfulItem(int resId, int style,
                                SColorfulModeInterface.ColorfulType type, int infoId) {
        sColorfulModeHelper.removeColorfulItem(resId, style, type, infoId);
    }

    public void updateColorfulMode() {
        int colorfulMode = SConfigsBase.getColorfulMode();
        sColorfulModeHelper.updateColorfulMode(this, colorfulMode);
    }


    public void addResizableFontItem(int resId, int sizeSmall, int sizeNormal, int sizeLarge) {
        sResizableFontManager.addItem(resId, sizeSmall, sizeNormal, sizeLarge);
    }

    public void updateResizableFonts() {
        int fontSize = SConfigsBase.getFontSize();
        // Applies the stored font size to every item registered through addResizableFontItem.
        sResizableFontManager.update(this, fontSize);
    }

    private Runnable runnableRecreate = new Runnable() {
        @Override
        public void run() {
            log("recreate");
            recreate();
        }
    };

    /**
     * The new mode is stored before recreating, so the recreated activity reads it and
     * mColorfulMode matches on the next resume.
     */
    public void setColorfulMode(int newMode) {
        mColorfulMode = newMode;
        SConfigsBase.setColorfulMode(newMode);
        // The recreate is posted on the current thread's looper rather than called directly, so
        // the current callback, such as onResume, finishes first.
        new Handler().post(runnableRecreate);
    }

    /**
     * Shape of the stat check-in reply that SHttpApi parses: sys is stored as the server flags and
     * pp is the policy timestamp passed to welcomeCheck.
     */
    private class ApiStatCkin extends SHttpApi.Resp {
        class _statCkin {
            int timestamp;
            String pkg;
            String sys;
            int pp;
        }
        _statCkin body;
    }

    protected void queryServerFlags() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", getApplicationInfo().packageName);
        params.put("ver", SAppInfo.getVer(this));
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", "YOUR_STAT_TOKEN");
        httpApi.post("stat/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiStatCkin res = (ApiStatCkin) resp;
                    log("QueryStat res.body.timestamp " + res.body.timestamp);
                    log("QueryStat res.body.pkg " + res.body.pkg);
                    log("QueryStat res.body.sys " + res.body.sys);
                    log("QueryStat res.body.pp " + res.body.pp);
                    SConfigsBase.setServerFlags(res.body.sys);
                    // The server's policy timestamp can trigger the policy-changed dialog when it
                    // is newer than the stored one.
                    welcomeCheck(res.body.pp);
                }
            }

            @Override
            public void onError(int err, String errStr) {
                log("onError err " + err + " " + errStr);
            }
        });
    }

    /**
     * Shape of the account check-in reply; its params string is passed to onAccParamsUpdated.
     */
    private class ApiAccountCkin extends SHttpApi.Resp {
        class _groupsCkin {
            int timestamp;
            String pkg;
            String params;
        }
        _groupsCkin body;
    }

    /**
     * Hook for subclasses; the default ignores the parameters.
     */
    protected void onAccParamsUpdated(String params) {

    }

    /**
     * Public entry to onAccParamsUpdated for core.SCoreApi's check-in, which is in another package.
     */
    public void onAccParamsUpd(String params) {
        onAccParamsUpdated(params);
    }

    /**
     * Only activities that set an ad screen load ads.
     */
    public boolean needLoadAds() {
        return adActivityClass != null;
    }

    /**
     * True when the latest resume ended early by opening another screen (ad, permission, guide).
     * The lifecycle callbacks (SAdController.onResume) run inside super.onResume, before this
     * resume's own checks, so they see the resume before: a return from such a screen shows no ad.
     */
    public boolean resumeFinished() {
        return isOnResumeFinished;
    }

    /**
     * Runs only for a stored account with a positive id and a non-empty token; otherwise nothing
     * is posted.
     */
    protected void accountCheckIn() {
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (acc.id > 0 && acc.token != null && !acc.token.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", "" + acc.id);
            params.put("token", acc.token);
            params.put("gid", SAppInfo.getGroupId(this));
            params.put("pkg", getApplicationInfo().packageName);
            httpApi.post("groups/ckin", params, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return ApiAccountCkin.class;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                    if (resp != null) {
                        ApiAccountCkin res = (ApiAccountCkin) resp;
                        log("accountCheckIn res.body.timestamp " + res.body.timestamp);
                        log("accountCheckIn res.body.pkg " + res.body.pkg);
                        log("accountCheckIn res.body.params " + res.body.params);
                        // The params string is handed to the subclass hook without any parsing
                        // here.
                        onAccParamsUpdated(res.body.params);
                    }
                }

                @Override
                public void onError(int err, String errStr) {
                    log("onError err " + err + " " + errStr);
                    // An access-denied reply replaces the stored account with an empty one, so the
                    // next check-in finds no id and posts nothing.
                    if (err == SHttpApi.ERR_ACCESS_DENIED) {
                        // overwrite the stored account with an empty one
                        new SUserAcc().save();
                    }
                }
            });
        }
    }
}
