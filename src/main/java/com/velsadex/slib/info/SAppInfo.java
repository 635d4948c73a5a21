/*
 * Gathers app and device facts: the app's label, version and package name from the package
 * manager, and a server language code derived from the default locale. It also reads values from
 * the manifest's application meta-data, picks group-dependent site URLs, and gives a short code
 * for the device brand. Lookups that can fail catch their own exceptions and return a fixed
 * fallback, usually an empty string, so callers must treat the fallback as a possible result. The
 * meta-data readers fetch ApplicationInfo with GET_META_DATA, without which metaData would be
 * null.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velsadex.slib.utils.SHttpApi;

import java.util.Locale;

public class SAppInfo {

    private static final String TAG = "SAppInfo";
    private static final boolean DEBUG = false;

    //API
    public static final String API_URI_PREFIX = "https://api.brand-a.example/api/";

    /**
     * Any exception is caught, and the empty string is returned.
     */
    public static String getName(Activity activity) {
        String res = "";
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            res = packageManager.getApplicationLabel(packageManager.getApplicationInfo(activity.getPackageName(), 0)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Only a missing package is caught, in which case the empty string is returned.
     */
    public static String getVer(Activity activity) {
        String verName = "";
        try {
            verName = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static String getPackageName(Activity activity) {
        String packageName = "";
        try {
            packageName = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static String getLang() {
        // Locale.toString gives forms such as "en_US", "ja" or "zh_TW_#Hant". Three keys are tried
        // in turn: the two-letter prefix, the first five characters, then the full string.
        String lang = Locale.getDefault().toString();

        // locale strings may be shorter than "xx_YY" (e.g. "ja")
        final String languageTag = lang.length() > 5 ? lang.substring(0, 5) : lang;
        final String prefixLang = languageTag.length() > 2 ? languageTag.substring(0, 2) : languageTag;
        log("lang " + languageTag);
        // For example, "pt_BR" gives prefix "pt" and returns "pt-pt". "zh_TW_#Hant" gives prefix
        // "zh", which no case here matches, so it falls through to the next switch.
        switch (prefixLang) {
            case "en":
                return "en-us";

            case "ar":
                return "ar";
            case "de":
            case "de_DE":
                return "de-de";
            case "es":
            case "es_ES":
                return "es-es";
            case "fr":
            case "fr_FR":
                return "fr-fr";
            case "in":
            case "in_ID":
                return "in-id";
            case "ja":
            case "ja_JP":
                return "ja-jp";
            case "ko":
            case "ko_KR":
                return "ko-kr";
            case "ms":
            case "ms_MY":
                return "ms-my";
            case "pt":
            case "pt_BR":
            case "pt_PT":
                return "pt-pt";
            case "ru":
                return "ru-ru";
            case "th":
            case "th_TH":
                return "th-th";
            case "tl":
            case "tl_PH":
                return "tl-ph";

            default:
                // Five-character tags handle regions. "fil_PH" is cut to "fil_P" and maps to
                // "tl-ph"; "zh_TW_#Hant" is cut to "zh_TW" and maps to "zh-tw".
                switch (languageTag) {
                    case "fil_P":
                        return "tl-ph";
                    case "zh_CN":
                        return "zh-cn";
                    case "zh_HK":
                    case "zh_TW":
                        return "zh-tw";

                    default:
                        switch (lang) {
                            //format like zh_TW_#Hant
                            case "zh_CN_#Hans":
                                return "zh-cn";
                            case "zh_HK_#Hant":
                            case "zh_TW_#Hant":
                                return "zh-tw";

                            default:
                                // Any other locale, such as "it_IT", falls back to "en-us".
                                return "en-us";
                        }
                }
        }
    }

    public static String getGroupId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            // Bundle.getInt returns 0 when the key is absent, so a manifest without the entry
            // yields "0", not "1". Only an exception, such as null metaData, reaches the "1"
            // fallback.
            int group = appInfo.metaData.getInt("slightfun.GROUP_ID");
            return "" + group;

        } catch (Exception e) {
            log(e.getMessage());
        }
        return "1";
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // getString returns null when the key is absent, so this can return null rather than
            // the empty-string fallback.
            return appInfo.metaData.getString("UMENG_CHANNEL");

        } catch (Exception e) {
            log(e.getMessage());
        }
        return "";
    }

    public static String getWxAppId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("slightfun.WX_APP_ID");

        } catch (Exception e) {
            log(e.getMessage());
        }
        return "";
    }

    public static String getWxAppSecret(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("slightfun.WX_APP_SECRET");

        } catch (Exception e) {
            log(e.getMessage());
        }
        return "";
    }

    public static String getQQAppId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The first seven characters are dropped from the stored value. A value shorter than
            // seven characters throws, which is caught and gives the empty string.
            String appId = appInfo.metaData.getString("slightfun.QQ_APP_ID");
            if (appId != null) {
                return appId.substring(7);
            }

        } catch (Exception e) {
            log(e.getMessage());
        }
        return "";
    }

    public static String getWebUrl(Context context) {
        String url = "http://www.brand-a.example/#/";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            int group = appInfo.metaData.getInt("slightfun.GROUP_ID");
            // Groups 2 and 3 select their own site. Any other group, a missing key or a failed
            // lookup keeps the default.
            switch (group) {
                case 2:
                    url = "http://www.brand-b.example/#/";
                    break;
                case 3:
                    url = "http://www.brand-c.example/#/";
                    break;
            }

        } catch (Exception e) {
            log(e.getMessage());
        }
        return url;
    }

    public static String getResUrl(Context context, String gpId) {
        // A gpId starting with "http" returns an empty string at once; a null gpId goes on to the
        // group lookup.
        if (gpId != null && gpId.indexOf("http") == 0) {
            return "";
        }

        String url = "http://www.brand-a.example/";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            int group = appInfo.metaData.getInt("slightfun.GROUP_ID");
            switch (group) {
                case 2:
                    url = "http://www.brand-b.example/";
                    break;
                case 3:
                    url = "http://www.brand-c.example/";
                    break;
            }

        } catch (Exception e) {
            log(e.getMessage());
        }
        // The base URL chosen by the same group rule as getWebUrl is passed through
        // SHttpApi.serverUrl.
        return SHttpApi.serverUrl(url);
    }

    public static String getSpecialReq(Context context) {
        String res = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String val = appInfo.metaData.getString("slightfun.SPECIAL_REQ");
            // Unlike getChannel, a missing key is turned into an empty string here.
            if (val != null) {
                res = val;
            }

        } catch (Exception e) {
            log(e.getMessage());
        }
        return res;
    }

    public static String getAppSecret(Context context) {
        String res = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String val = appInfo.metaData.getString("slightfun.APP_SECRET");
            // The same null-to-empty rule applies as in getSpecialReq.
            if (val != null) {
                res = val;
            }

        } catch (Exception e) {
            log(e.getMessage());
        }
        return res;
    }

    public static String getBrandId() {
        String res = "unknown";
        String brand = Build.BRAND;
        // The build brand is compared case-insensitively against five manufacturer names, each
        // mapped to a short code. Any other brand, or a null or empty one, gives "unknown".
        if (brand != null && !brand.isEmpty()) {
            if (brand.equalsIgnoreCase("HUAWEI")) {
                res = "hw";
            } else if (brand.equalsIgnoreCase("XIAOMI")) {
                res = "xm";
            } else if (brand.equalsIgnoreCase("VIVO")) {
                res = "vv";
            } else if (brand.equalsIgnoreCase("OPPO")) {
                res = "op";
            } else if (brand.equalsIgnoreCase("ONEPLUS")) {
                res = "1+";
            }
        }
        return res;
    }

    public static String getPlatform(Activity activity) {
        // The activity is ignored, and the result is always "android".
        return "android";
    }

    /**
     * Key of the AES-encrypted membership ext (a purchase check). No key is supplied here: the
     * empty string fails decryption, so no membership is ever accepted.
     */
    public static String getQcode(Activity activity) {
        return "";
    }

    private static void log(String cont) {
        // Messages are printed only when DEBUG is true; with it false, every log call in this
        // class is silent.
        if (DEBUG) Log.d(TAG, cont);
    }
}
