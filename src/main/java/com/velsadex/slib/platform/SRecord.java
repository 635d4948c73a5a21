/*
 * Holds the fields every stored record shares: row id, owning user id, a flag string and
 * created/updated times in epoch seconds. Subclasses supply encode and decode for their own string
 * form. The static helpers turn epoch-second ints into date strings with SimpleDateFormat, and
 * they load images into an ImageView through Glide. When the image cannot be shown, the helpers
 * fall back to library drawables. The storage-permission flag is static and shared by every
 * caller, and the String-uri showImage reads it on each call, so the app must call
 * setHasStoragePermission whenever that permission changes.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class SRecord {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRecord";

    /**
     * Starts as true, so String-uri images load until setHasStoragePermission(false) is called.
     */
    private static boolean sHasStoragePermission = true;

    public int id;
    public long usrId;
    public String flag;
    public int createdAt;
    public int updatedAt;

    /**
     * A new record gets id 0, the current account id from SUserAcc, the time from
     * SDateTime.getEpochTime as createdAt, and updatedAt 0.
     */
    public SRecord() {
        id = 0;
        usrId = SUserAcc.getId();
        // The default flag is a single space, so a new record never holds null here.
        flag = " ";
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * With a null src nothing is assigned, so the fields keep Java defaults: id 0, usrId 0, flag
     * null and times 0. Unlike the no-arg constructor, it sets no user id or creation time.
     */
    public SRecord(SRecord src) {
        if (src != null) {
            this.id = src.id;
            this.usrId = src.usrId;
            this.flag = src.flag;
            this.createdAt = src.createdAt;
            this.updatedAt = src.updatedAt;
        }
    }

    public abstract String encode();
    public abstract SRecord decode(String param);

    /**
     * The time of day (hours, minutes, seconds, milliseconds) comes from depoch in the default
     * time zone, and only the date part is replaced. Calendar months are zero-based, so month 0 is
     * January. The default lenient Calendar rolls day 32 into the next month. The result is whole
     * seconds, and any exception gives 0.
     */
    public static int getEpoch(int depoch, int year, int month, int day) {
        try {
            // The value is widened to long before multiplying. In int, 1,600,000,000 * 1000 would
            // overflow.
            Date date = new Date(((long)depoch) * 1000);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(year, month, day);
            return (int) (calendar.getTimeInMillis() / 1000);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return 0;
    }

    public static String getTodayString() {
        // Formats the current moment in the default locale, so digits follow that locale.
        return getTimeString(SDateTime.getEpochTime(), "yyyy-MM-dd");
    }

    public static String getDepochString(int depoch) {
        return getDepochString(depoch, false);
    }

    /**
     * The pattern comes from a string resource when a context is given, otherwise a fixed numeric
     * form. " E" appends the short weekday name in the default locale. depoch goes through
     * SDateTime.getDayBeginEpoch before formatting.
     */
    public static String getDepochString(Context context, int depoch, boolean showWeekday) {
        String pattern;
        if (context != null)
            pattern = context.getString(R.string.slib_yyyymmmd_format);
        else
            pattern = "yyyy-MM-dd";
        if (showWeekday)
            pattern += " E";

        return getTimeString(SDateTime.getDayBeginEpoch(depoch), pattern);
    }

    public static String getDepochString(int depoch, boolean showWeekday) {
        String pattern = "yyyy-MM-dd";
        if (showWeekday)
            pattern += " E";

        return getTimeString(SDateTime.getDayBeginEpoch(depoch), pattern);
    }

    /**
     * Uses the same resource-or-fallback choice as the dated variant, but with a year-month
     * pattern.
     */
    public static String getMonthString(Context context, int mdepoch) {
        String pattern;
        if (context != null)
            pattern = context.getString(R.string.slib_yyyymmm_format);
        else
            pattern = "yyyy-MM";

        return getTimeString(SDateTime.getDayBeginEpoch(mdepoch), pattern);
    }

    /**
     * A depoch of zero or less means unset and yields "", not the 1970 epoch. The pattern is
     * parsed in the SimpleDateFormat constructor, outside the try, so an invalid pattern reaches
     * the caller as IllegalArgumentException.
     */
    public static String getTimeString(int depoch, String pattern) {
        if (depoch <= 0)
            return "";

        if (pattern == null || pattern.isEmpty())
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            return sdf.format(new Date(((long)depoch) * 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Same as getTimeString, but Locale.US keeps month and weekday names in English whatever the
     * device locale.
     */
    public static String getEnTimeString(int depoch, String pattern) {
        if (depoch <= 0)
            return "";

        if (pattern == null || pattern.isEmpty())
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        try {
            return sdf.format(new Date(((long)depoch) * 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Does nothing for a null view or resource 0. When dp > 0, CenterCrop runs first, then corners
     * are rounded with the radius dp converted to pixels. Every load cross-fades.
     */
    public static void showImage(final ImageView iv, final int res, int dp) {
        if ((iv == null) || (res == 0))
            return;

        RequestOptions requestOptions = new RequestOptions();
        if (dp > 0)
            requestOptions = requestOptions.transforms(new CenterCrop(),
                            new RoundedCorners(SScreen.dp2Px(dp)));

        Glide.with(iv.getContext()).load(res).apply(requestOptions).
                transition(DrawableTransitionOptions.withCrossFade()).into(iv);
    }

    /**
     * No rounding, and the library's default colours for the fallback backgrounds.
     */
    public static void showImage(final ImageView iv, final String uri) {
        showImage(iv, uri, 0, 0);
    }

    /**
     * Checks in order: the permission flag, then whether SFileManager resolves the uri to an
     * existing file, then it loads. The first two failures set a placeholder icon instead of
     * loading.
     */
    public static void showImage(final ImageView iv, final String uri, int dp, int picLostBgResId) {
        if ((iv == null) || (uri == null) || uri.isEmpty())
            return;

        if (!hasStoragePermission()) {
            // A picLostBgResId of 0 selects the library colour. Any other value is used as the
            // background in both the permission and the missing-file cases.
            if (picLostBgResId == 0)
                iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicPermissionBg));
            else
                iv.setBackgroundResource(picLostBgResId);
            // CENTER shows the placeholder icon at its own size instead of scaling it.
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.img_pic_permission);
            return;
        }

        log("uri: " + uri);
        String filePath = SFileManager.getImageFilePath(iv.getContext(), uri);
        boolean fileExists = false;
        // A null or empty path is handled exactly like a file that does not exist.
        if (filePath != null && !filePath.isEmpty()) {
            log("filePath: " + filePath);
            File file = new File(filePath);
            fileExists = file.exists();
        }
        if (!fileExists) {
            if (picLostBgResId == 0)
                iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicLostBg));
            else
                iv.setBackgroundResource(picLostBgResId);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.img_pic_lost);
        } else {
            RequestOptions requestOptions = new RequestOptions();
            if (dp > 0)
                requestOptions = requestOptions.transforms(new CenterCrop(),
                        new RoundedCorners(SScreen.dp2Px(dp)));
            // The cache signature is the file's last-modified value, so a file rewritten under the
            // same uri gets a new key and is not served stale from Glide's cache.
            ObjectKey signature = new ObjectKey(SFileManager.getFileLastModified(filePath));
            requestOptions = requestOptions.signature(signature);
            try {
                Glide.with(iv.getContext()).load(uri).apply(requestOptions).
                        transition(DrawableTransitionOptions.withCrossFade()).into(iv);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
    }

    /**
     * This Uri variant does no permission or file-existence check. Only a null uri falls back to
     * the missing-image icon.
     */
    public static void showImage(final ImageView iv, final Uri uri, int place_holder_id) {
        showImage(iv, uri, 0, 0, place_holder_id);
    }

    public static void showImage(final ImageView iv, final Uri uri, int dp, int picLostBgResId, int place_holder_id) {
        if (iv == null)
            return;

        if (uri == null) {
            if (picLostBgResId == 0)
                iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicLostBg));
            else
                iv.setBackgroundResource(picLostBgResId);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.img_pic_lost);
        } else {
            RequestOptions requestOptions = new RequestOptions();
            if (dp > 0)
                requestOptions = requestOptions.transforms(new CenterCrop(),
                        new RoundedCorners(SScreen.dp2Px(dp)));
            // A non-zero placeholder is shown while Glide loads. Zero means no placeholder.
            if (place_holder_id != 0)
                requestOptions = requestOptions.placeholder(place_holder_id);
            try {
                Glide.with(iv.getContext()).load(uri).apply(requestOptions).
                        transition(DrawableTransitionOptions.withCrossFade()).into(iv);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
    }

    public static void setHasStoragePermission(boolean flag) {
        sHasStoragePermission = flag;
    }

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    public static String getColorString(int color) {
        return "";
    }

    public static int parseColor(String cStr) {
        return 0;
    }

    private static void log(String cont) {
    }
}
