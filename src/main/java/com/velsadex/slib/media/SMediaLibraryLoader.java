/*
 * Loads images, videos or both from the external MediaStore on a background thread and packs them
 * into an SMediaLibrary with a flat list and a folder grouping. Load-type bits choose which tables
 * are queried. Each table is read newest first by its own date column, and image rows are appended
 * before video rows. One content observer watches both tables so that a media change triggers a
 * new load through the loader framework. It is registered when loading starts and removed on reset
 * or abandon.
 */
package com.velsadex.slib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibraryLoader extends AsyncTaskLoader<SMediaLibrary> {
    private static final String TAG = "SMediaLibraryLoader";
    private static final boolean DEBUG = false;

    /**
     * Bit flags: images is 1, videos is 2, and both is 3.
     */
    public static final int LOAD_IMAGES_ONLY = 1;
    public static final int LOAD_VIDEOS_ONLY = 1 << 1;
    public static final int LOAD_IMAGES_AND_VIDEOS = LOAD_IMAGES_ONLY | LOAD_VIDEOS_ONLY;

    private static final int LOAD_MASK = LOAD_IMAGES_AND_VIDEOS;
    private static final int LOAD_IMAGES = LOAD_IMAGES_ONLY;
    private static final int LOAD_VIDEOS = LOAD_VIDEOS_ONLY;
    private int mLoadType = LOAD_IMAGES_AND_VIDEOS;

    private SMediaLibrary mMediaLibrary;
    private boolean mObserverRegistered = false;
    /**
     * A single observer instance is registered for both URIs, so one unregister call removes both
     * registrations.
     */
    private final Loader<SMediaLibrary>.ForceLoadContentObserver mForceLoadContentObserver = new Loader.ForceLoadContentObserver();

    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID, // 0
            MediaStore.Images.Media.DATA, // 1
            MediaStore.Images.Media.DATE_ADDED, // 2
            MediaStore.Images.Media.DATE_MODIFIED, // 3
            MediaStore.Images.Media.MIME_TYPE, // 4
            MediaStore.Images.ImageColumns.ORIENTATION, // 5
    };

    /**
     * Videos use DATE_TAKEN in place of a date-added column, and the constant expression gives
     * every video row an orientation of 0 under the name "orientation", which queryVideos passes
     * as its orientation column.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID, // 0
            MediaStore.Video.Media.DATA, // 1
            MediaStore.Video.VideoColumns.DATE_TAKEN, // 2
            MediaStore.Video.Media.DATE_MODIFIED, // 3
            MediaStore.Video.Media.MIME_TYPE, // 4
            "0 AS orientation", // 5
    };

    public SMediaLibraryLoader(Context context, int loadType) {
        super(context);
        mLoadType = loadType;
    }

    @Override
    public void deliverResult(SMediaLibrary mediaLibrary) {
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(mediaLibrary);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mMediaLibrary != null) {
            deliverResult(mMediaLibrary);
        }

        // takeContentChanged also clears the change flag the observer set while the loader was
        // stopped, so a change made in that time causes one fresh load.
        if (takeContentChanged() || mMediaLibrary == null) {
            forceLoad();
        }

        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // The order of steps is cancel any running load, drop the library, then stop watching
        // MediaStore.
        onStopLoading();
        mMediaLibrary = null;
        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterContentObserver();
    }

    @Override
    public SMediaLibrary loadInBackground() {
        // A type with neither known bit falls back to both, e.g. 4 & 3 = 0 loads both, while 5 & 3
        // = 1 loads images only.
        if ((mLoadType & LOAD_MASK) == 0)
            mLoadType = LOAD_IMAGES_AND_VIDEOS;

        List<SMediaInfo> mediaInfoList = new ArrayList<>();
        // Images are added before videos, so the combined list is newest first within each type,
        // not across both.
        if ((mLoadType & LOAD_IMAGES) == LOAD_IMAGES) {
            mediaInfoList.addAll(queryImages());
        }
        if ((mLoadType & LOAD_VIDEOS) == LOAD_VIDEOS) {
            mediaInfoList.addAll(queryVideos());
        }

        SMediaLibrary mediaLibrary = new SMediaLibrary();
        mediaLibrary.mediaInfoList = mediaInfoList;
        mediaLibrary.mediaFolderList = makeFolderList(mediaInfoList);
        return mediaLibrary;
    }

    private List<SMediaInfo> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION,
                SMediaInfo.Type.IMAGE);
    }

    private List<SMediaInfo> queryVideos() {
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.MIME_TYPE,
                "orientation",
                SMediaInfo.Type.VIDEO);
    }

    /**
     * Columns are passed by name so one cursor loop serves both tables and the two projections can
     * differ.
     */
    private List<SMediaInfo> query(Uri contentUri, String[] projection, String sortColName,
                                                  String idColName, String dataColName, String dateAddedColName, String dateModifiedColName,
                                                  String mimeTypeColName, String orientationColName, SMediaInfo.Type type) {
        List<SMediaInfo> list = new ArrayList<SMediaInfo>();

        ContentResolver resolver = getContext().getContentResolver();
        // A null selection returns every row, sorted descending on the given date column.
        Cursor cursor = resolver.query(contentUri, projection, null, null, sortColName + " DESC");

        // A null cursor yields an empty list rather than an error, so loadInBackground still
        // builds a library.
        if (cursor == null)
            return list;

        try {
            // getColumnIndexOrThrow throws when a column is absent; the finally block still closes
            // the cursor in that case.
            int columnId = cursor.getColumnIndexOrThrow(idColName);
            int columnData = cursor.getColumnIndexOrThrow(dataColName);
            int columnDateAdded = cursor.getColumnIndexOrThrow(dateAddedColName);
            int columnDateModified = cursor.getColumnIndexOrThrow(dateModifiedColName);
            int columnMimeType = cursor.getColumnIndex(mimeTypeColName);
            int columnOrientation = cursor.getColumnIndexOrThrow(orientationColName);

            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(columnId);
                SMediaInfo mediaInfo = new SMediaInfo(rowId);
                mediaInfo.filePath = cursor.getString(columnData);
                mediaInfo.type = type;
                // The item URI is the table URI plus the row id, e.g. row 42 gives the content URI
                // followed by "/42".
                mediaInfo.uri = Uri.withAppendedPath(contentUri, Long.toString(rowId));
                mediaInfo.mimeType = cursor.getString(columnMimeType);
                mediaInfo.dateModified = cursor.getLong(columnDateModified);
                // Filled from the column passed as dateAddedColName, which is DATE_ADDED for
                // images and DATE_TAKEN for videos.
                mediaInfo.dateTaken = cursor.getLong(columnDateAdded);
                mediaInfo.orientation = cursor.getInt(columnOrientation);
                list.add(mediaInfo);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Each item is matched against the existing folders in order, and the first folder for which
     * SMediaFolderInfo.in accepts the item's path receives it. An item with no match starts a new
     * folder, so folders appear in the order their first item appears.
     */
    private List<SMediaFolderInfo> makeFolderList(List<SMediaInfo> mediaInfoList) {
        List<SMediaFolderInfo> mediaFolderInfoList = new ArrayList<>();
        if (mediaInfoList == null)
            return mediaFolderInfoList;

        for (SMediaInfo mediaInfo : mediaInfoList) {
            SMediaFolderInfo mediaFolderInfo = null;
            for (SMediaFolderInfo item : mediaFolderInfoList) {
                if (SMediaFolderInfo.in(mediaInfo.filePath, item.path)) {
                    mediaFolderInfo = item;
                    break;
                }
            }
            if (mediaFolderInfo == null) {
                mediaFolderInfo = SMediaFolderInfo.fromMediaInfo(mediaInfo);
                mediaFolderInfoList.add(mediaFolderInfo);
            } else {
                mediaFolderInfo.mediaList.add(mediaInfo);
            }
        }
        return mediaFolderInfoList;
    }

    private void registerContentObserver() {
        // The flag prevents a second registration when onStartLoading runs again.
        if (!mObserverRegistered) {
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            // The flag is cleared first, so a later start registers again.
            mObserverRegistered = false;
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.unregisterContentObserver(mForceLoadContentObserver);
        }
    }
}
