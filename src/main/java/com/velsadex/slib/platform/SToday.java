/*
 * Holds one day's card content: background and clip image paths, a motto, colors and font size,
 * plus like counts and timestamps. New cards take their default motto and colors from resources,
 * with colors stored as "#RRGGBB" strings that getColor turns back into ARGB ints when the show
 * methods paint views. Cards round-trip through JSON with Gson, and the show methods choose what
 * to display from the global today-mode flag in SConfigsBase.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;

public class SToday {
    private static final boolean DEBUG = false;
    private static final String TAG = "SToday";

    /**
     * Fallback resources for missing images and motto; all are 0 until setDefResId is called, so
     * cards built before that get an empty motto.
     */
    private static int sDefBgResId = 0;
    private static int sDefClipResId = 0;
    private static int sDefMottoResId = 0;

    public int id;
    public int depoch;
    public String uriBg;
    public String uriClip;
    public String motto;
    public String bgColor;
    public String fontColor;
    public int fontSizeDp;
    public String maskColor;
    public int likeNum;
    public boolean liked;
    public int createdAt;
    public int updatedAt;

    public static void setDefResId(int defBgResId, int defClipResId, int defMottoResId) {
        sDefBgResId = defBgResId;
        sDefClipResId = defClipResId;
        sDefMottoResId = defMottoResId;
    }

    public SToday(Context context) {
        super();
        id = 0;
        depoch = 0;
        uriBg = "";
        uriClip = "";
        if (context != null) {
            if (sDefMottoResId != 0) motto = context.getString(sDefMottoResId);
            // Masking with 0xFFFFFF drops the alpha before formatting, so an ARGB value of
            // 0xFF336699 is stored as "#336699".
            bgColor = String.format("#%06X", ContextCompat.getColor(context, R.color.colorTodayBg) & 0xFFFFFF);
            fontColor = String.format("#%06X", ContextCompat.getColor(context, R.color.colorTodayFont) & 0xFFFFFF);
            maskColor = String.format("#%06X", ContextCompat.getColor(context, R.color.colorTodayMask) & 0xFFFFFF);
        }
        if (motto == null) motto = "";
        fontSizeDp = 14;
        likeNum = 0;
        liked = false;
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * A null source leaves every field at its Java default, so the strings are null rather than
     * the empty strings the other constructor sets.
     */
    public SToday(SToday today) {
        super();
        if (today != null) {
            id = today.id;
            depoch = today.depoch;
            uriBg = today.uriBg;
            uriClip = today.uriClip;
            motto = today.motto;
            bgColor = today.bgColor;
            fontColor = today.fontColor;
            fontSizeDp = today.fontSizeDp;
            maskColor = today.maskColor;
            likeNum = today.likeNum;
            liked = today.liked;
            createdAt = today.createdAt;
            updatedAt = today.updatedAt;
        }
    }

    /**
     * Ignores this instance's fields and returns a new object built from the JSON text; encode
     * writes text in the same field layout.
     */
    public SToday decode(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, SToday.class);
    }

    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getDateString() {
        // Rounds depoch down to the start of its day before formatting, so any time within a day
        // gives the same date string.
        return SRecord.getTimeString(SDateTime.getDayBeginEpoch(depoch), "yyyy-MM-dd");
    }

    /**
     * An empty or null path shows the default background resource; load errors are caught and
     * passed to log.
     */
    public void showBg(final ImageView iv) {
        if (iv == null) return;
        if (uriBg != null && !uriBg.isEmpty()) {
            try {
                // The file's last-modified time goes into Glide's cache key, so a new image saved
                // at the same path is loaded instead of the cached copy.
                Glide.with(iv.getContext())
                        .load(uriBg)
                        .apply(new RequestOptions().centerCrop()
                                .signature(new ObjectKey(SFileManager.getFileLastModified(uriBg))))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        } else iv.setImageResource(sDefBgResId);
    }

    /**
     * Works like showBg, but for the clip image and its default resource.
     */
    public void showClip(final ImageView iv) {
        if (iv == null) return;
        if (uriClip != null && !uriClip.isEmpty()) {
            try {
                Glide.with(iv.getContext())
                        .load(uriClip)
                        .apply(new RequestOptions().centerCrop()
                                .signature(new ObjectKey(SFileManager.getFileLastModified(uriClip))))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        } else iv.setImageResource(sDefClipResId);
    }

    /**
     * Font color and size are applied in either mode; outside today mode the motto text is cleared
     * and the mask background removed.
     */
    public void showMotto(final TextView tv) {
        if (tv == null) return;
        tv.setTextColor(getColor(fontColor));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        if (inTodayMode()) {
            tv.setBackgroundColor(getColor(maskColor));
            tv.setText(motto);
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setText("");
        }
    }

    public void showToolBar(final View v) {
        if (v != null) {
            if (inTodayMode()) v.setBackgroundColor(getColor(maskColor));
            else v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void showLikeInfo(final ImageView iv, final TextView tv) {
        if (iv != null) {
            // Outside today mode, resource 0 is set instead of a like icon.
            iv.setImageResource((!inTodayMode() ? 0 : (liked ? R.drawable.img_today_like_h : R.drawable.img_today_like_d)));
            iv.setVisibility(View.GONE);
        }
        if (tv != null) {
            tv.setTextColor(getColor(fontColor));
            // Counts below 100 show no text: 99 gives "" and 100 gives "100".
            tv.setText(!inTodayMode() || likeNum < 100 ? "" : ("" + likeNum));
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * The flag lives in SConfigsBase, so it is shared by every card rather than stored per
     * instance.
     */
    public void setInTodayMode(boolean en) {
        SConfigsBase.setInTodayMode(en);
    }

    public boolean inTodayMode() {
        return SConfigsBase.isInTodayMode();
    }

    /**
     * True only when both configured paths are non-empty and both files exist on disk.
     */
    public boolean myBgAvailable() {
        String uri = SConfigsBase.getTodayMyBgUri();
        String clip = SConfigsBase.getTodayMyBgClip();
        if (uri == null || uri.isEmpty() || clip == null || clip.isEmpty()) return false;
        File bgFile = new File(uri);
        File clipFile = new File(clip);
        return bgFile.exists() && clipFile.exists();
    }

    /**
     * Accepts "#RRGGBB", ignoring anything after the sixth digit, or "(r,g,b,a)" with a float
     * alpha. Anything else, or a parenthesized form without exactly four parts, gives 0, fully
     * transparent black. Example: "(255,0,0,1.0)" yields 0xFFFF0000.
     */
    public static int getColor(String s) {
        int color = 0;
        if (s == null) return color;
        int a, r, g, b;
        a = r = g = b = 0;
        try {
            if (s.startsWith("#") && s.length() >= 7) {
                // "#" form is always opaque, even if parsing fails
                a = 0xFF;
                r = (Integer.parseInt(s.substring(1, 3), 16) & 0xFF);
                g = (Integer.parseInt(s.substring(3, 5), 16) & 0xFF);
                b = (Integer.parseInt(s.substring(5, 7), 16) & 0xFF);
            } else if (s.startsWith("(") && s.endsWith(")")) {
                s = s.substring(1, s.length() - 1);
                String[] colors = s.split(",");
                if (colors.length == 4) {
                    // Alpha scales by 256 and rounds, then subtracts 1, not going below 0. Examples:
                    // 1.0 gives 255, 0.5 gives 127, 0.0 gives 0.
                    a = Math.max(0, Float.valueOf(Float.parseFloat(colors[3]) * 256 + 0.5f).intValue() - 1) & 0xFF;
                    r = (Integer.parseInt(colors[0]) & 0xFF);
                    g = (Integer.parseInt(colors[1]) & 0xFF);
                    b = (Integer.parseInt(colors[2]) & 0xFF);
                }
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        // Shifting 0xFF into the top byte makes opaque colors negative ints, which is the usual
        // ARGB form for Android color values.
        color = (a << 24) + (r << 16) + (g << 8) + b;
        return color;
    }

    public static String getSuffix() {
        return "s";
    }

    /* ==================== method about log ==================== */
    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }
}
