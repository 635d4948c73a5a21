/*
 * Plain holder that pairs a raw name and a display name with an image resource id; the no-argument
 * constructor gives empty strings and 0.
 */
package com.velsadex.afterthen;

public class RecordType {
    private final static String TAG = "RecordType";
    private final static boolean DEBUG = false;

    public String rawName;
    public String name;
    public int imageId;

    public RecordType() {
        this.rawName = "";
        this.name = "";
        this.imageId = 0;
    }

    public RecordType(String rawName, String name, int imageId) {
        this.rawName = rawName;
        this.name = name;
        this.imageId = imageId;
    }

    private static void log(String cont) {
    }
}
