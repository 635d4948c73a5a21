/*
 * Groups media items by folder. A folder record is started from one media item: it takes that
 * item's parent path, with the trailing separator kept, and its dates, and it holds the list of
 * items. getName trims the trailing separator and returns the last path segment. The static in
 * test decides whether a file lies directly in a folder.
 */
package com.velsadex.slib.info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMediaFolderInfo {
    private static final String TAG = "SMediaFolderInfo";
    private static final boolean DEBUG = false;

    public String path;
    public long dateModified;
    public long dateTaken;
    public List<SMediaInfo> mediaList;

    public String getName() {
        String path = this.path;
        // Example: "/sd/DCIM/" becomes "/sd/DCIM", so the last segment returned is "DCIM".
        if (this.path.endsWith(File.separator)) path = path.substring(0, path.length() - File.separator.length());
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    public static SMediaFolderInfo fromMediaInfo(SMediaInfo mi) {
        SMediaFolderInfo fi = new SMediaFolderInfo();
        // The path keeps the trailing separator, e.g. "/sd/DCIM/a.jpg" gives "/sd/DCIM/". With no
        // separator, lastIndexOf gives -1 and the path becomes empty.
        fi.path = mi.filePath.substring(0, mi.filePath.lastIndexOf(File.separator) + 1);
        fi.dateModified = mi.dateModified;
        fi.dateTaken = mi.dateTaken;
        fi.mediaList = new ArrayList<>();
        fi.mediaList.add(mi);
        return fi;
    }

    public static boolean in(String filePath, String folderPath) {
        // A path ending in a separator names a folder, not a file, so it never matches.
        if (filePath.endsWith(File.separator)) return false;
        // An empty folder path accepts any file path.
        if (folderPath.isEmpty()) return true;

        if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
        if (filePath.startsWith(folderPath)) {
            String sub = filePath.substring(folderPath.length());
            // Only direct children match. For example, "/a/b/c.jpg" is not in "/a", because the
            // remainder "b/c.jpg" still holds a separator.
            if (sub.contains(File.separator)) return false;
            return true;
        }
        return false;
    }
}
