/*
 * Opens a bundled FAQ page in the in-app browser, picking a translated HTML asset from the app
 * language and saving the current epoch time as the FAQ check timestamp.
 */
package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SFaq {
    private static final boolean DEBUG = false;
    private static final String TAG = "SFaq";

    private static void log(String content) {
    }

    public static void startActivity(SActivityBase host) {
        if (host == null) {
            return;
        }
        String url;
        String append = "";
        // Each supported language code maps to a file suffix, and any other code falls back to
        // faq.html. Example: zh-tw loads web/faq_tw.html, while ar loads web/faq_ar.html.
        switch (SAppInfo.getLang()) {
            case "zh-cn":
                append = "_cn"; break;
            case "zh-tw":
                append = "_tw"; break;
            case "ja-jp":
                append = "_ja"; break;
            case "ko-kr":
                append = "_ko"; break;
            case "fr-fr":
                append = "_fr"; break;
            case "de-de":
                append = "_de"; break;
            case "es-es":
                append = "_es"; break;
            case "ru-ru":
                append = "_ru"; break;
            case "ar":
                append = "_ar"; break;
            case "pt-pt":
                append = "_pt"; break;
            case "id-id":
                append = "_id"; break;
            case "ms-my":
                append = "_ms"; break;
            case "th-th":
                append = "_th"; break;
            case "tl-ph":
                append = "_tl"; break;
            default:
                break;
        }
        url = "file:///android_asset/web/faq" + append + ".html";

        // Saved each time the page is opened, before the browser activity is started.
        SConfigsBase.setFaqCheckTimestamp(SDateTime.getEpochTime());
        SBrowserActivity.startActivity(host, host.getString(R.string.slib_faq), url, "", "");
    }
}
