/*
 * Holds loaded media as one flat list and as per-folder lists, and returns the whole list or one
 * folder's list.
 */
package com.velsadex.slib.media;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.io.File;
import java.util.List;

public class SMediaLibrary {
    private static final String TAG = "SMediaLibrary";
    private static final boolean DEBUG = false;

    public List<SMediaInfo> mediaInfoList;
    public List<SMediaFolderInfo> mediaFolderList;

    public List<SMediaInfo> getMediaInfoList(String folderPath) {
        if (folderPath == null || folderPath.isEmpty())
            return mediaInfoList;

        // Paths match by exact equals after this, e.g. "/a/b" becomes "/a/b/"; no matching folder
        // returns null, not an empty list.
        if (!folderPath.endsWith(File.separator))
            folderPath += File.separator;

        for (SMediaFolderInfo mediaFolderInfo : mediaFolderList) {
            if (mediaFolderInfo.path.equals(folderPath))
                return mediaFolderInfo.mediaList;
        }
        return null;
    }
}
