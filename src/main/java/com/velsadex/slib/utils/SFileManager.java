/*
 * File and image helpers: copying pictures into the app's external "Pictures" folder or a given
 * path, saving Bitmaps, reading size and EXIF rotation, loading bitmaps scaled to fit a box, and
 * turning media content URIs into file paths. Methods returning int report one of the RES_ codes,
 * and the others return null, "" or 0 when they fail.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;

import com.velsadex.slib.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SFileManager {

    private static final String TAG = "SFileManager";
    private static final boolean DEBUG = false;

    /**
     * RES_OK is the only non-negative code; the negative codes name the failing step.
     */
    public static final int RES_OK = 0;
    public static final int RES_IO_ERROR = -1;
    public static final int RES_ACCESS_DENIED = -2;
    public static final int RES_FILE_NOT_FOUND = -3;
    public static final int RES_FILE_ALREADY_EXISTS = -4;
    public static final int RES_FILE_OPERATION_FAILED = -5;
    public static final int RES_WRONG_FILE_PATH = -6;
    public static final int RES_MKDIR_FAILED = -7;

    private static final String PICTURES_DIR = "Pictures";

    /**
     * Copies srcFilePath into the external Pictures folder under "Img" plus the current
     * milliseconds, with no extension, and returns the new absolute path or null on any failure.
     */
    public static String copyPic(Context context, String srcFilePath) {
        if (srcFilePath == null || srcFilePath.isEmpty()) return null;

        File orgFile = new File(srcFilePath);
        if (!orgFile.exists()) return null;

        File dstDir = context.getExternalFilesDir(PICTURES_DIR);
        if (dstDir == null) return null;
        if (!dstDir.exists() && !dstDir.mkdirs()) return null;

        File dstFile;
        int cnt = 0;
        try {
            while (true) {
                String dstFileName = "Img" + System.currentTimeMillis();
                dstFile = new File(dstDir, dstFileName);
                if (!dstFile.exists()) {
                    copyFile(orgFile, dstFile);
                    break;
                }
                // A taken name is retried with a new timestamp; after 1002 taken names in a row
                // the copy is abandoned with null.
                if (cnt++ > 1000) return null;
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }

        String retPath = dstFile.getAbsolutePath();
        log("Path " + retPath);
        return retPath;
    }

    /**
     * Copies over any existing target, creating its parent folders first; a target path with no
     * separator makes substring(0, -1) throw, which ends as RES_IO_ERROR.
     */
    public static int copyImage(String tgtFilePath, String srcFilePath) {
        if (tgtFilePath == null || tgtFilePath.isEmpty()
                || srcFilePath == null || srcFilePath.isEmpty()) {
            return RES_WRONG_FILE_PATH;
        }

        File orgFile = new File(srcFilePath);
        if (!orgFile.exists()) return RES_WRONG_FILE_PATH;

        try {
            int delimiterIndex = tgtFilePath.lastIndexOf(File.separatorChar);
            String path;
            path = tgtFilePath.substring(0, delimiterIndex);
            File targetDir = new File(path);
            if (!targetDir.exists() && !targetDir.mkdirs()) return RES_ACCESS_DENIED;
            File targetFile = new File(tgtFilePath);

            copyFile(orgFile, targetFile);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return RES_IO_ERROR;
        }

        return RES_OK;
    }

    /**
     * Streams 2 KB chunks until read returns -1; an existing dst is truncated, and
     * try-with-resources closes both streams even when a read or write fails.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            int r;
            byte[] buffer = new byte[2048];
            while ((r = in.read(buffer)) >= 0) {
                out.write(buffer, 0, r);
            }
        }
    }

    /**
     * An existing file is deleted first only when overwrite is set, otherwise
     * RES_FILE_ALREADY_EXISTS is returned; for a new file the parent folder is created.
     */
    public static int saveImageFile(String filePath, Bitmap bmp, int quality, boolean overwrite) {
        File f = new File(filePath);
        if (f.exists()) {
            if (overwrite) {
                try {
                    if (!f.delete()) return RES_FILE_OPERATION_FAILED;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return RES_ACCESS_DENIED;
                }
            } else {
                return RES_FILE_ALREADY_EXISTS;
            }
        } else {
            // dirPath keeps the trailing separator; a bare name such as "a.png" has none, so
            // dirPath is empty.
            String dirPath = filePath.substring(0, filePath.lastIndexOf(File.separatorChar) + 1);
            if (dirPath.isEmpty()) return RES_WRONG_FILE_PATH;
            File dir = new File(dirPath);
            if (!dir.exists() && !dir.mkdirs()) return RES_MKDIR_FAILED;
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            try {
                // A quality of 0 or below selects JPEG at 100; any positive value selects PNG with
                // that quality.
                if (quality <= 0) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } else {
                    bmp.compress(Bitmap.CompressFormat.PNG, quality, fos);
                }
                fos.flush();
            } finally {
                // The stream is closed in finally even if compress or flush throws.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            return RES_IO_ERROR;
        }

        return RES_OK;
    }

    /**
     * Writes a PNG into the app's internal files folder; MODE_PRIVATE replaces any file of that
     * name.
     */
    public static int saveImageFile(Context context, String filename, Bitmap bmp, int quality) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, quality, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            return RES_IO_ERROR;
        }

        return RES_OK;
    }

    /**
     * Resolves a URI or path, decodes only the bounds so no pixels are loaded, and returns height
     * / width as displayed: for 90 or 270 degrees the sides swap, so a 4000 x 3000 image rotated
     * 90 gives 4000 / 3000, about 1.33.
     */
    public static float getBitmapAspectRatio(Context context, String filePath) {
        if (filePath == null || filePath.isEmpty()) return 0;
        String targetPath;
        targetPath = getImageFilePath(context, filePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(targetPath, options);
        float width = options.outWidth;
        float height = options.outHeight;

        int orientation = getImageOrientation(targetPath);
        // getImageOrientation returns only 0, 90, 180 or 270, so this branch covers 0 and 180.
        if (orientation <= 0 || orientation == 180) {
            return width == 0 ? 0 : height / width;
        } else {
            return height == 0 ? 0 : width / height;
        }
    }

    /**
     * Maps the EXIF rotation tag to degrees; an unreadable file, a missing tag or any other
     * orientation value such as a flip gives 0.
     */
    public static int getImageOrientation(String filePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        break;
                }
            }
        }

        return 0;
    }

    /**
     * Decodes in two passes: bounds first, then pixels with a sample size from the integer
     * overshoot ratio, after which getFitBitmap scales down whatever still exceeds the box. For
     * 4000 x 3000 into 1000 x 1000 the ratios are 4 and 3, the sample size is 4, and the decoded
     * 1000 x 750 is returned as is.
     */
    public static Bitmap loadBitmapFromFile(String targetPath, int wMax, int hMax) {
        if (wMax <= 0 || hMax <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(targetPath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int inSampleSize;
        if (width > wMax || height > hMax) {
            int widthRatio = width / wMax;
            int heightRatio = height / hMax;

            // When neither ratio exceeds 1, e.g. 1500 wide into 1000, sampling would not shrink
            // the image, so the full size is decoded and left to getFitBitmap.
            if (widthRatio > 1 || heightRatio > 1) {
                inSampleSize = Math.max(widthRatio, heightRatio);
            } else {
                inSampleSize = 1;
            }
        } else {
            inSampleSize = 1;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inMutable = true;

        Bitmap importingBitmap = BitmapFactory.decodeFile(targetPath, options);
        if (importingBitmap == null) return null;

        return getFitBitmap(importingBitmap, wMax, hMax);
    }

    /**
     * Never enlarges: the larger overshoot ratio is applied to both sides to keep the aspect, so
     * 1500 x 600 into 1000 x 1000 gives ratio 1.5 and 1000 x 400, each side at least 1 pixel.
     * Without scaling the same Bitmap is returned, otherwise a new one.
     */
    public static Bitmap getFitBitmap(Bitmap b, float wMax, float hMax) {
        float w = b.getWidth();
        float h = b.getHeight();
        float ratio;
        if (w > wMax || h > hMax) {
            ratio = Math.max(w / wMax, h / hMax);
        } else {
            ratio = 1;
        }

        if (ratio == 1) return b;
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w / ratio)),
                Math.max(1, Math.round(h / ratio)), true);
    }

    /**
     * Both path builders give a path inside the external Pictures folder, or null when the
     * context, the name or that folder is missing.
     */
    public static String getPrivateImagePath(Context context, String filename) {
        if (context == null || filename == null || filename.isEmpty()) return null;

        File picturesDir = context.getExternalFilesDir(PICTURES_DIR);
        if (picturesDir == null) return null;
        String path = new File(picturesDir, filename).getPath();

        log("getPrivateImagePath path: " + path);

        return path;
    }

    public static String getLocalDirImagePath(Context context, String filename) {
        if (context == null || filename == null || filename.isEmpty()) return null;

        File picturesDir = context.getExternalFilesDir(PICTURES_DIR);
        if (picturesDir == null) return null;
        return picturesDir.getPath() + File.separatorChar + filename;
    }

    /**
     * Strips the folder and the last extension: "/a/b/photo.jpg" gives "photo", "/a/.hidden" keeps
     * ".hidden", and "/a.b/c" gives "c" because the dot lies before the name.
     */
    public static String getFileName(String str) {
        if (str == null || str.isEmpty()) return str;

        int start = str.lastIndexOf(File.separatorChar) + 1;
        int end = str.lastIndexOf(".");
        if (end < 0 || end <= start) return str.substring(start);
        return str.substring(start, end);
    }

    /**
     * File.lastModified returns 0 for a missing file; a null path throws in the File constructor
     * and also ends in 0.
     */
    public static long getFileLastModified(String filePath) {
        try {
            File file = new File(filePath);
            return file.lastModified();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * A value starting with "/" is taken as a path; anything else is read as a media URI whose
     * last segment is the image _ID, e.g. ".../images/media/42" gives id "42", and the DATA column
     * of that row is returned, or "" when no row matches.
     */
    public static String getImageFilePath(Context context, String uriOrPath) {
        String path = "";

        if (uriOrPath == null || uriOrPath.isEmpty()) return path;

        if (uriOrPath.indexOf("/") == 0) return uriOrPath; //is path

        if (context == null) return "";

        Uri image = Uri.parse(uriOrPath);
        String[] uriSplit = uriOrPath.split("/");

        if (image != null && uriSplit.length > 0) {
            Cursor cursor = null;
            String id = uriSplit[uriSplit.length - 1];
            // The try has only a finally, so query exceptions reach the caller, but the cursor is
            // closed either way.
            try {
                String[] columns = {MediaStore.Images.Media.DATA};
                String whereClause = MediaStore.Images.Media._ID + "=?";
                String[] selArg = new String[]{id};
                cursor = context.getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                columns, whereClause, selArg, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        log("filePath: " + path);
        return path;
    }

    private static void log(String cont) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
