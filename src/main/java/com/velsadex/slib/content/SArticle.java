/*
 * Data record for one article as returned by the server. It can render its cover into an ImageView
 * and format its update time relative to the current time. The class and its constant carry @Keep
 * so that code shrinking does not remove or rename them.
 */
package com.velsadex.slib.content;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;

@Keep
public class SArticle {
    private static final String TAG = "SArticle";
    private static final boolean DEBUG = false;

    @Keep
    public static final int COVER_CORNER_RADIUS = 3;

    public int id;
    public int grp_id;
    public String name;
    public String lang;
    public int author_id;
    public String cover;
    public String url;
    public String wx_url;
    public int created_at;
    public int updated_at;

    /**
     * Strings start empty rather than null, so callers such as showCover see the empty case and
     * not a null.
     */
    public SArticle() {
        id = 0;
        grp_id = 0;
        name = "";
        lang = "";
        author_id = 0;
        cover = "";
        url = "";
        wx_url = "";
        created_at = 0;
        updated_at = 0;
    }

    /**
     * Copies each field. The String fields share the same instances, which is harmless since
     * Strings are immutable.
     */
    public SArticle(SArticle art) {
        id = art.id;
        grp_id = art.grp_id;
        name = art.name;
        lang = art.lang;
        author_id = art.author_id;
        cover = art.cover;
        url = art.url;
        wx_url = art.wx_url;
        created_at = art.created_at;
        updated_at = art.updated_at;
    }

    /**
     * Does nothing when context or view is null. Any exception while starting the load is only
     * logged.
     */
    public void showCover(final Context context, final ImageView iv) {
        if (context == null || iv == null) return;

        try {
            if (cover == null || cover.isEmpty()) {
                // With no cover name, the bundled default image is shown directly.
                iv.setImageResource(R.drawable.img_content_slightfun);
            } else {
                // The full address is the prefix from SAppInfo.getResUrl followed by the cover
                // name. The load centre-crops the image, then rounds its corners by
                // COVER_CORNER_RADIUS dp converted to pixels. The same default image is shown as a
                // placeholder while loading, with a cross-fade when the image arrives.
                String img_url = SAppInfo.getResUrl(context, cover) + cover;
                log("cover img: " + img_url);
                Glide.with(context).load(img_url).apply(
                        new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(SScreen.dp2Px(COVER_CORNER_RADIUS)))
                                .placeholder(R.drawable.img_content_slightfun))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public String getTimestamp(Context context) {
        // A zero or negative updated_at gives an empty string instead of a 1970 date.
        if (updated_at <= 0) return "";

        try {
            int articleDepoch = SDateTime.getDepoch(updated_at);
            int currentDepoch = SDateTime.getDepoch(0);
            String format;
            // Compares SDateTime.getDepoch of the article time against getDepoch(0). Equal values
            // give time only. If the article value plus one matches, the "yesterday" label is
            // prefixed. For example, 99 against 100 gives "yesterday HH:mm", and 98 against 100
            // gives "MM-dd HH:mm".
            if (articleDepoch == currentDepoch) {
                format = "HH:mm";
            } else if (++articleDepoch == currentDepoch) {
                format = context.getString(R.string.slib_yesterday) + " HH:mm";
            } else {
                format = "MM-dd HH:mm";
            }
            SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
            sdf.applyPattern(format);
            // updated_at is in seconds. It is widened to long before multiplying by 1000 so the
            // millisecond value does not overflow int.
            return sdf.format(((long)updated_at) * 1000);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }
}
