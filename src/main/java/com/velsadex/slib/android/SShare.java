/*
 * Opens the system share chooser for plain text or for an image. The image paths first need
 * write-external-storage permission through SPermissions.hasPermission, then write the bitmap into
 * the media store and share its content URI. shareViewAsImage renders a view to a bitmap. With a
 * watermark, it picks a drawable by app language and goes through shareImageWithWaterMark, which
 * needs an instance built with a host activity.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;
import com.velsadex.slib.info.SAppInfo;

public class SShare {
    private static final String TAG = "SShare";
    private static final boolean DEBUG = false;

    private Context mContext;
    /**
     * Set only by the two-argument constructor; without it, shareImageWithWaterMark returns false.
     */
    private SActivityBase mHost;

    public SShare(Context context) {
        this.mContext = context;
    }

    public SShare(Context context, SActivityBase host) {
        this.mContext = context;
        this.mHost = host;
    }

    public void share(String title, String cont) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, cont);
        intent.setType("text/plain");//纯文本
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Returns false when the permission is missing, in which case hasPermission may have started a
     * request. It also returns false when the media store insert gives no URI.
     */
    public static boolean shareImage(SActivityBase activity, String title, Bitmap bm) {
        if (activity == null) {
            return false;
        }
        if (SPermissions.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The returned string is the saved image's URI; null means the image was not stored
            // and nothing is shared.
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bm, null, null);
            if (uri != null) {
                Uri bmpUri = Uri.parse(uri);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                intent.setType("image/*");
                activity.startActivity(Intent.createChooser(intent, title));
                return true;
            }
        }

        return false;
    }
    public static boolean shareImage(SActivityBase activity, String title, int imgResId) {
        if (activity == null) {
            return false;
        }
        try {
            // Exceptions thrown while decoding or sharing are caught and logged, and the method
            // returns false.
            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), imgResId);
            return shareImage(activity, title, bm);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return false;
    }

    public boolean shareImageWithWaterMark(String title, Bitmap bm, int watermarkResId) {
        if (mHost == null || mContext == null) {
            return false;
        }
        if (!SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        // The watermark is drawn on a mutable ARGB_8888 copy, so the caller's bitmap, which may be
        // immutable, stays unchanged.
        Bitmap copyBmp = bm.copy(Bitmap.Config.ARGB_8888, true);
        SEffects.printWaterMark(copyBmp, BitmapFactory.decodeResource(mContext.getResources(), watermarkResId, null));

        return shareImage(mHost, title, copyBmp);
    }

    public static boolean shareViewAsImage(SActivityBase host, String title, View view, boolean hasWaterMark) {
        if (host == null) {
            return false;
        }
        if (SPermissions.hasPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // With a watermark the bitmap is 100 pixels taller than the view, so a 720x1200 view
            // gives a 720x1300 bitmap.
            Bitmap bmp = SCanvas.convertViewToBitmap(view, view.getWidth(), view.getHeight() + (hasWaterMark ? 100 : 0));

            SShare share = new SShare(host, host);
            if (hasWaterMark) {
                int logoResId;
                // Each language tag maps to a watermark drawable; both Portuguese tags share one,
                // and any other tag falls back to the default.
                switch (SAppInfo.getLang()) {
                    case "zh-cn":
                        logoResId = R.drawable.img_watermark_cn;
                        break;
                    case "zh-tw":
                        logoResId = R.drawable.img_watermark_tw;
                        break;
                    case "id-id":
                        logoResId = R.drawable.img_watermark_in;
                        break;
                    case "ru-ru":
                        logoResId = R.drawable.img_watermark_py;
                        break;
                    case "pt-pt":
                    case "pt-br":
                        logoResId = R.drawable.img_watermark_por;
                        break;
                    case "ja-jp":
                        logoResId = R.drawable.img_watermark_jp;
                        break;
                    default:
                        logoResId = R.drawable.img_watermark_en;
                        break;
                }
                return share.shareImageWithWaterMark(title, bmp, logoResId);
            } else {
                return shareImage(host, title, bmp);
            }
        }
        return false;
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }
}
