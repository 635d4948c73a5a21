/*
 * Stores app-wide settings, account fields, server sync markers and UI flags in one private
 * SharedPreferences file named after the application's package. load must run once before any
 * stored-value accessor, because each of them dereferences the static sSp that load sets, and a
 * call before it throws NullPointerException. Each setting lives under a key equal to a BASE_CFG
 * constant's name; getters pass a fixed default for an absent key, and setters write one key
 * through a fresh editor committed with apply. A few methods add logic over the raw keys: tone
 * lookups map an index into two parallel tables, night mode is a view over the colorful mode
 * value, and newBackupCode builds a random numeric code and stores it.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.R;

import java.security.SecureRandom;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public abstract class SConfigsBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SConfigsBase";

    // Notification mode codes stored by setNotifyWays and turned into label resources by
    // getNotifyWayName; NOTIFY_VIB_SOUND is what getNotifyWays returns when nothing was stored.
    public static final int NOTIFY_SILENCE      = 0;
    public static final int NOTIFY_VIB          = 1;
    public static final int NOTIFY_SOUND        = 2;
    public static final int NOTIFY_VIB_SOUND    = 3;

    // Each constant's name is used as the preference key, since an enum's toString returns its
    // name by default. Renaming a constant changes its key and leaves values saved under the old
    // name unread, while reordering constants is harmless because ordinals are never used as keys.
    private enum BASE_CFG {
        INITIATE_TIME, LAST_SHOW_AD_TIME,
        ALREADY_SCORED,
        SCORE_CHECK_COUNT,
        GUIDE_STEP_ID,
        NOTIFICATION_ON,
        NOTIFY_WAYS,
        TONE,
        SHOW_NOTIFICATION_PERMISSION_QUES,
        COLORFUL_MODE,
        PASSWORD_PROTECTION,
        PASSWORD,
        SYNCHRONIZATION,
        FOREGROUND_NOTIFY_ENABLE,
        FONT_SIZE,
        USER_ACC_ID,
        USER_ACC_TOKEN,
        USER_ACC_SI_TYPE,
        USER_ACC_SI_ID,
        USER_ACC_SI_TOKEN,
        USER_ACC_SI_NAME,
        USER_ACC_SI_GENDER,
        USER_ACC_SI_AVATAR,
        USER_ACC_UNAME,
        USER_ACC_EMAIL,
        USER_ACC_PHONE,
        USER_ACC_GENDER,
        USER_ACC_BIRTHDAY,
        USER_ACC_SIGNATURE,
        USER_ACC_AVATAR,
        USER_ACC_SCODE,
        SERVER_FLAGS,
        LAST_QUERY_STAT_TIME,
        PARAMS_LAST_SYNC_TIMESTAMP,
        PARAMS_LAST_SYNC_VERSION,
        DISCOVERY_LAST_TIMESTAMP,
        NOTIFICATION_WINDOW_ON,
        LAST_ASK_AD_PERMISSION_DEPOCH,
        WELCOME_POLICY_DLG_SHOWN,
        PRIVACY_POLICY_TIMESTAMP,
        TOADY_MY_BG_URI,
        TODAY_MY_BG_CLIP,
        IN_TODAY_MODE,
        FAQ_CHECK_TIMESTAMP,
        COPY_PICS,
        LAST_BACKUP_CODE,
        LAST_SHOW_QRCODE_DEPOCH,
        LIGHTING_ON,
        USER_ACC_ASSETS_JSON,
        ACCOUNT_CKIN_TIMESTAMP,
        SERVER_PRIVACY_TIMESTAMP,
        MEMBER_PRICES_JSON,
        PMT_ID, PMT_PKG, PMT_NAME, PMT_LOGO, PMT_BRIEF, PMT_SCORE, PMT_PROMOTION
    };

    // Colorful mode codes; isNightMode treats only the value 1 as night, so any other stored
    // number reads as normal mode.
    public static final int COLORFUL_MODE_NORMAL = 0;
    public static final int COLORFUL_MODE_NIGHT = 1;

    // Synchronization codes, defaulting to SYNCHRONIZATION_OFF; setSynchronization stores any int
    // without checking it against these three.
    public static final int SYNCHRONIZATION_OFF = 0;
    public static final int SYNCHRONIZATION_ON_WIFI_ONLY = 1;
    public static final int SYNCHRONIZATION_ON_WIFI_DATA = 2;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    // Font size codes; getFontSize defaults to FONT_SIZE_NORMAL, and setFontSize stores whatever
    // int it is given.
    public static final int FONT_SIZE_SMALL = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_LARGE = 2;
    public static final int FONT_SIZE_MAX = 3;

    // Password length bounds; setPassword stores any string, so these limits hold only where
    // callers check them.
    public static final int PASSWORD_LEN_MIN = 1;
    public static final int PASSWORD_LEN_MAX = 6;

    // A stored tone value is an index into this table, not an id itself: index 0 yields 2 and
    // index 4 yields -1. TONE_NAME must keep the same length and order, because getToneName
    // bounds-checks against TONE_ID.length and then indexes TONE_NAME.
    private static final int[] TONE_ID = new int[] {2, 0, 1, 3, -1};

    private static final int[] TONE_NAME = new int[] {R.string.slib_tone_klik, R.string.slib_tone_guru, R.string.slib_tone_ding,
            R.string.slib_tone_fresh, R.string.slib_system};

    // Shared preferences handle, null until load runs; every stored-value accessor below reads it
    // without a null check.
    protected static SharedPreferences sSp = null;

    // Only the first call opens the file; later calls with any other context leave the existing
    // handle in place. MODE_PRIVATE keeps the file readable by this app alone.
    public static void load(Context context) {
        if (sSp == null) sSp = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
    }

    // apply updates the in-memory values at once and writes to disk in the background, so a getter
    // called right after sees the new value even before the write finishes. Every setter here
    // follows the same pattern.
    public static void setInitiateTime(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.INITIATE_TIME.toString(), val);
        edit.apply();
    }

    public static int getInitiateTime() {
        return sSp.getInt(BASE_CFG.INITIATE_TIME.toString(), 0);
    }

    public static void setLastShowAdTime(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), val);
        edit.apply();
    }

    public static int getLastShowAdTime() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), 0);
    }
    
    public static void setAlreadyScored(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.ALREADY_SCORED.toString(), val);
        edit.apply();
    }

    // Defaults to false, so a fresh install counts as not yet scored.
    public static boolean isAlreadyScored() {
        return sSp.getBoolean(BASE_CFG.ALREADY_SCORED.toString(), false);
    }

    public static void setScoreCheckCount(int count) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), count);
        edit.apply();
    }

    // Starts at 0 when never written; callers that count upward read it, add, and pass the total
    // back to setScoreCheckCount.
    public static int getScoreCheckCount() {
        return sSp.getInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), 0);
    }
    
    public static void setGuideStepId(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.GUIDE_STEP_ID.toString(), val);
        edit.apply();
    }

    public static int getGuideStepId() {
        return sSp.getInt(BASE_CFG.GUIDE_STEP_ID.toString(), 0);
    }

    public static void setNotificationOn(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.NOTIFICATION_ON.toString(), val);
        edit.apply();
    }

    // Defaults to true, so notifications count as on until a caller stores false.
    public static boolean isNotificationOn() {
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_ON.toString(), true);
    }

    // Maps a mode code to its label resource without touching preferences. Any id outside 0 to 2,
    // including unknown values such as 9, falls through to the vibrate-and-sound label, matching
    // the default of getNotifyWays.
    public static int getNotifyWayName(int id) {
        switch (id) {
            case NOTIFY_SILENCE:
                return R.string.slib_notification_silence;
            case NOTIFY_VIB:
                return R.string.slib_notification_vib;
            case NOTIFY_SOUND:
                return R.string.slib_notification_sound;
            case NOTIFY_VIB_SOUND:
            default:
                return R.string.slib_notification_vib_and_sound;
        }
    }

    // Returns NOTIFY_VIB_SOUND when the key was never written.
    public static int getNotifyWays() {
        return sSp.getInt(BASE_CFG.NOTIFY_WAYS.toString(), NOTIFY_VIB_SOUND);
    }

    public static void setNotifyWays(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.NOTIFY_WAYS.toString(), val);
        edit.apply();
    }

    // Returns the stored index unchecked; pass it to getToneId or getToneName, which clamp it,
    // rather than indexing the tables directly.
    public static int getTone() {
        return sSp.getInt(BASE_CFG.TONE.toString(), 0);
    }

    public static void setTone(int val) {
        // Accepts only indexes 0 to 4 for the current five-entry table; setTone(5) or setTone(-1)
        // throws before anything is written.
        if (val < 0 || val >= TONE_ID.length) throw new IllegalArgumentException("Illegal tone value! (" + val + ")");
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.TONE.toString(), val);
        edit.apply();
    }

    public static int getToneId(int index) {
        // An out-of-range index is silently replaced by 0 rather than rejected, so getToneId(7)
        // returns TONE_ID[0], which is 2, while getToneId(4) returns -1.
        if (index < 0 || index >= TONE_ID.length) index = 0;
        return TONE_ID[index];
    }

    public static int getToneName(int index) {
        // Checks against TONE_ID.length, not TONE_NAME.length, relying on the two tables being
        // parallel; getToneName(7) falls back to the first name resource.
        if (index < 0 || index >= TONE_ID.length) index = 0;
        return TONE_NAME[index];
    }

    // Returns the class's own array rather than a copy, so writing into the result changes what
    // getToneId returns for every caller.
    public static int[] getToneIdArray() {
        return TONE_ID;
    }

    public static void setShowNotificationPermissionQuestion(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), val);
        edit.apply();
    }

    public static boolean needShowNotificationPermissionQuestion() {
        // Defaults to true, so the question is due until a caller stores false.
        return sSp.getBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), true);
    }

    public static boolean isNightMode() {
        // True only when the stored colorful mode equals COLORFUL_MODE_NIGHT; an unset key yields
        // COLORFUL_MODE_NORMAL and therefore false.
        return getColorfulMode() == COLORFUL_MODE_NIGHT;
    }

    public static void setNightMode(boolean val) {
        // Writes through setColorfulMode, so night mode has no key of its own; false stores
        // COLORFUL_MODE_NORMAL and replaces any other mode value.
        setColorfulMode(val ? COLORFUL_MODE_NIGHT : COLORFUL_MODE_NORMAL);
    }

    public static int getColorfulMode() {
        return sSp.getInt(BASE_CFG.COLORFUL_MODE.toString(), COLORFUL_MODE_NORMAL);
    }

    public static void setColorfulMode(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.COLORFUL_MODE.toString(), val);
        edit.apply();
    }

    // Turning protection off with clearAtTurnOff also overwrites the saved password; turning it
    // on, or off with clearAtTurnOff false, leaves the password as it was.
    public static void setPasswordProtection(boolean val, boolean clearAtTurnOff) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), val);
        edit.apply();

        // Runs after the flag is applied and uses its own editor, so the flag and the password are
        // written by two separate apply calls rather than one.
        if (!val && clearAtTurnOff) setPassword("");
    }

    // Defaults to false, so protection stays off until a caller enables it.
    public static boolean needPasswordProtection() {
        return sSp.getBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), false);
    }

    public static void setPassword(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PASSWORD.toString(), val);
        edit.apply();
    }

    public static String getPassword() {
        return sSp.getString(BASE_CFG.PASSWORD.toString(), "");
    }

    public static int getSynchronization() {
        return sSp.getInt(BASE_CFG.SYNCHRONIZATION.toString(), SYNCHRONIZATION_OFF);
    }

    public static void setSynchronization(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.SYNCHRONIZATION.toString(), val);
        edit.apply();
    }

    public static void setLightingOn(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.LIGHTING_ON.toString(), val);
        edit.apply();
    }

    public static void setForegroundNotifyEnabled(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), val);
        edit.apply();
    }

    public static int getFontSize() {
        // Returns FONT_SIZE_NORMAL when the key was never written.
        return sSp.getInt(BASE_CFG.FONT_SIZE.toString(), FONT_SIZE_NORMAL);
    }

    public static void setFontSize(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.FONT_SIZE.toString(), val);
        edit.apply();
    }

    public static boolean isForegroundNotifyEnabled() {
        // Defaults to false, unlike isNotificationOn, so the foreground notification stays off
        // until enabled.
        return sSp.getBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), false);
    }

    public static boolean isLightingOn() {
        return sSp.getBoolean(BASE_CFG.LIGHTING_ON.toString(), false);
    }

    /******************************** User ********************************/

    static long getUserAccId() {
        // The account accessors below are package-private, so only code in com.velsadex.slib.info
        // can read or change them. The id is kept as a long and reads as 0L when absent.
        return sSp.getLong(BASE_CFG.USER_ACC_ID.toString(), 0L);
    }

    static void setUserAccId(long val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putLong(BASE_CFG.USER_ACC_ID.toString(), val);
        edit.apply();
    }

    static String getUserAccToken() {
        // Returns the stored string, or an empty string when the key was never written; the other
        // string account fields behave the same way.
        return sSp.getString(BASE_CFG.USER_ACC_TOKEN.toString(), "");
    }

    static void setUserAccToken(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_TOKEN.toString(), val);
        edit.apply();
    }

    static String getUserAccSiType() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TYPE.toString(), "");
    }

    static void setUserAccSiType(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SI_TYPE.toString(), val);
        edit.apply();
    }

    static String getUserAccSiId() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_ID.toString(), "");
    }

    static void setUserAccSiId(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SI_ID.toString(), val);
        edit.apply();
    }

    static String getUserAccSiToken() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), "");
    }

    static void setUserAccSiToken(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), val);
        edit.apply();
    }

    static String getUserAccSiName() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_NAME.toString(), "");
    }

    static void setUserAccSiName(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SI_NAME.toString(), val);
        edit.apply();
    }

    static int getUserAccSiGender() {
        // Gender is an int code that reads as 0 when absent; this class assigns no meaning to its
        // values.
        return sSp.getInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), 0);
    }

    static void setUserAccSiGender(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), val);
        edit.apply();
    }

    static String getUserAccSiAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), "");
    }

    static void setUserAccSiAvatar(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), val);
        edit.apply();
    }

    static String getUserAccUname() {
        return sSp.getString(BASE_CFG.USER_ACC_UNAME.toString(), "");
    }

    static void setUserAccUname(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_UNAME.toString(), val);
        edit.apply();
    }

    static String getUserAccEmail() {
        return sSp.getString(BASE_CFG.USER_ACC_EMAIL.toString(), "");
    }

    static void setUserAccEmail(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_EMAIL.toString(), val);
        edit.apply();
    }

    static String getUserAccPhone() {
        return sSp.getString(BASE_CFG.USER_ACC_PHONE.toString(), "");
    }

    static void setUserAccPhone(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_PHONE.toString(), val);
        edit.apply();
    }

    static int getUserAccGender() {
        return sSp.getInt(BASE_CFG.USER_ACC_GENDER.toString(), 0);
    }

    static void setUserAccGender(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.USER_ACC_GENDER.toString(), val);
        edit.apply();
    }

    static int getUserAccBirthday() {
        // Kept as a single int; its format is set by the callers that write it, not by this class.
        return sSp.getInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), 0);
    }

    static void setUserAccBirthday(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), val);
        edit.apply();
    }

    static String getUserAccSignature() {
        return sSp.getString(BASE_CFG.USER_ACC_SIGNATURE.toString(), "");
    }

    static void setUserAccSignature(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SIGNATURE.toString(), val);
        edit.apply();
    }

    static String getUserAccAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_AVATAR.toString(), "");
    }

    static void setUserAccAvatar(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_AVATAR.toString(), val);
        edit.apply();
    }

    static String getUserAccScode() {
        return sSp.getString(BASE_CFG.USER_ACC_SCODE.toString(), "");
    }

    static void setUserAccScode(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_SCODE.toString(), val);
        edit.apply();
    }

    static String getUserAccAssetsJson() {
        // Stored as a raw string; nothing here parses or validates the JSON, so a malformed value
        // comes back exactly as written.
        return sSp.getString(BASE_CFG.USER_ACC_ASSETS_JSON.toString(), "");
    }

    static void setUserAccAssetsJson(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.USER_ACC_ASSETS_JSON.toString(), val);
        edit.apply();
    }

    /******************************** Server ********************************/

    public static String getServerFlags() {
        // Server flags are kept as one raw string, and any parsing happens in callers.
        return sSp.getString(BASE_CFG.SERVER_FLAGS.toString(), "");
    }

    public static void setServerFlags(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.SERVER_FLAGS.toString(), val);
        edit.apply();
    }

    public static int getAccountCkinTimestamp() {
        // Timestamps in this class are plain ints that read as 0 when absent; their unit is chosen
        // by the callers that write them.
        return sSp.getInt(BASE_CFG.ACCOUNT_CKIN_TIMESTAMP.toString(), 0);
    }

    public static void setAccountCkinTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.ACCOUNT_CKIN_TIMESTAMP.toString(), val);
        edit.apply();
    }

    public static int getServerPrivacyTimestamp() {
        return sSp.getInt(BASE_CFG.SERVER_PRIVACY_TIMESTAMP.toString(), 0);
    }

    public static void setServerPrivacyTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.SERVER_PRIVACY_TIMESTAMP.toString(), val);
        edit.apply();
    }

    public static String getMemberPricesJson() {
        // Price data is cached as a raw JSON string and returned unchanged.
        return sSp.getString(BASE_CFG.MEMBER_PRICES_JSON.toString(), "");
    }

    public static void setMemberPricesJson(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.MEMBER_PRICES_JSON.toString(), val);
        edit.apply();
    }

    /******************************** Pmt ********************************/

    static int getPmtId() {
        // Package-private like the account fields; the Pmt values default to 0 for ints and to an
        // empty string for strings.
        return sSp.getInt(BASE_CFG.PMT_ID.toString(), 0);
    }

    static void setPmtId(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.PMT_ID.toString(), val);
        edit.apply();
    }

    static String getPmtPkg() {
        return sSp.getString(BASE_CFG.PMT_PKG.toString(), "");
    }

    static void setPmtPkg(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PMT_PKG.toString(), val);
        edit.apply();
    }

    static String getPmtName() {
        return sSp.getString(BASE_CFG.PMT_NAME.toString(), "");
    }

    static void setPmtName(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PMT_NAME.toString(), val);
        edit.apply();
    }

    static String getPmtLogo() {
        return sSp.getString(BASE_CFG.PMT_LOGO.toString(), "");
    }

    static void setPmtLogo(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PMT_LOGO.toString(), val);
        edit.apply();
    }

    static String getPmtBrief() {
        return sSp.getString(BASE_CFG.PMT_BRIEF.toString(), "");
    }

    static void setPmtBrief(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PMT_BRIEF.toString(), val);
        edit.apply();
    }

    static int getPmtScore() {
        return sSp.getInt(BASE_CFG.PMT_SCORE.toString(), 0);
    }

    static void setPmtScore(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.PMT_SCORE.toString(), val);
        edit.apply();
    }

    static String getPmtPromotion() {
        return sSp.getString(BASE_CFG.PMT_PROMOTION.toString(), "");
    }

    static void setPmtPromotion(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PMT_PROMOTION.toString(), val);
        edit.apply();
    }

    /******************************** Stat ********************************/

    public static int getLastQueryStatTime() {
        // Reads as 0 when absent, so the first comparison against the current time sees the
        // largest possible gap.
        return sSp.getInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), 0);
    }

    public static void setLastQueryStatTime(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), val);
        edit.apply();
    }

    /******************************** Params ********************************/

    public static int getParamsLastSyncTimestamp() {
        // Sync timestamp and version are separate keys written by separate apply calls, so
        // updating both takes two setter calls.
        return sSp.getInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), 0);
    }

    public static void setParamsLastSyncTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), val);
        edit.apply();
    }

    public static String getParamsLastSyncVersion() {
        return sSp.getString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), "");
    }

    public static void setParamsLastSyncVersion(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), val);
        edit.apply();
    }

    /******************************** Discovery ********************************/

    public static int getDiscoveryLastTimestamp() {
        // Reads as 0 until setDiscoveryLastTimestamp is first called.
        return sSp.getInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), 0);
    }

    public static void setDiscoveryLastTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), val);
        edit.apply();
    }

    /******************************** NotificationWindow ********************************/
    public static boolean sDefNotificationWindowOn = true;

    public static boolean isNotificationWindowOn() {
        // The default comes from the public mutable field sDefNotificationWindowOn, read on each
        // call, so reassigning that field changes the result only while the key has never been
        // written.
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(), sDefNotificationWindowOn);
    }

    public static void setNotificationWindowOn(boolean on) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(), on);
        edit.apply();
    }

    /******************************** Ad ********************************/

    public static int getLastAskAdPermissionsDepoch() {
        // Stored as an int and read back as 0 when absent.
        return sSp.getInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(), 0);
    }

    public static void setLastAskAdPermissionsDepoch(int depoch) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(), depoch);
        edit.apply();
    }

    public static boolean isWelcomePolicyDlgShown() {
        // Defaults to false, so the dialog counts as not yet shown on a fresh install.
        return sSp.getBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(), false);
    }
    
    public static void setWelcomePolicyDlgShown(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(), val);
        edit.apply();
    }

    /******************************** Policy ********************************/

    public static int getPrivacyPolicyTimestamp() {
        // Reads as 0 when absent; it is kept under its own key, separate from the server privacy
        // timestamp.
        return sSp.getInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), 0);
    }

    public static void setPrivacyPolicyTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), val);
        edit.apply();
    }

    /******************************** Today ********************************/

    public static String getTodayMyBgUri() {
        // The key is the constant name exactly as spelled, TOADY_MY_BG_URI, so changing that
        // spelling would leave saved URIs unread.
        return sSp.getString(BASE_CFG.TOADY_MY_BG_URI.toString(), "");
    }

    public static void setTodayMyBgUri(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.TOADY_MY_BG_URI.toString(), val);
        edit.apply();
    }

    public static String getTodayMyBgClip() {
        // The clip is a string whose format is decided by callers; it is stored independently of
        // the URI, so replacing one does not reset the other.
        return sSp.getString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), "");
    }

    public static void setTodayMyBgClip(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), val);
        edit.apply();
    }

    public static boolean isInTodayMode() {
        // Defaults to true, so the today mode counts as on until a caller stores false.
        return sSp.getBoolean(BASE_CFG.IN_TODAY_MODE.toString(), true);
    }

    public static void setInTodayMode(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.IN_TODAY_MODE.toString(), val);
        edit.apply();
    }

    public static int getFaqCheckTimestamp() {
        return sSp.getInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), 0);
    }

    public static void setFaqCheckTimestamp(int val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), val);
        edit.apply();
    }

    /******************************** Backup ********************************/

    public static boolean needCopyPics() {
        // Defaults to true, so pictures are included until a caller stores false.
        return sSp.getBoolean(BASE_CFG.COPY_PICS.toString(), true);
    }

    public static void setCopyPics(boolean val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putBoolean(BASE_CFG.COPY_PICS.toString(), val);
        edit.apply();
    }

    public static String getLastBackupCode() {
        // Returns the code saved by newBackupCode or setLastBackupCode.
        return sSp.getString(BASE_CFG.LAST_BACKUP_CODE.toString(), "");
    }

    public static void setLastBackupCode(String val) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putString(BASE_CFG.LAST_BACKUP_CODE.toString(), val);
        edit.apply();
    }

    public static String newBackupCode() {
        // Builds a 16-digit string from four random numbers, each between 1000 and 9998, because
        // nextInt(8999) returns 0 to 8998. For example, draws of 234, 0, 8998 and 5 give 1234,
        // 1000, 9998 and 1005, which concatenate to 1234100099981005.
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; ++i) {
            log("i " + i);
            // Adding 1000 keeps every part at exactly four digits, so the concatenated code always
            // has 16 characters with no leading zero.
            int code = 1000 + r.nextInt(8999);
            sb.append(code);
        }
        String code = sb.toString();

        // Saved before it is returned, so getLastBackupCode matches the code just handed out; each
        // call replaces the previous code.
        setLastBackupCode(code);
        return code;
    }
    
    public static int getShowQrCodeDepoch() {
        // Stored as an int under its own key and read back as 0 when absent.
        return sSp.getInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), 0);
    }
    
    public static void setShowQrCodeDepoch(int depoch) {
        SharedPreferences.Editor edit = sSp.edit();
        edit.putInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), depoch);
        edit.apply();
    }

    private static void log(String msg) {
    }
}
