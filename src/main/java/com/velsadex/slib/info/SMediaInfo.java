/*
 * Describes one image, video or audio item by its content URI, file path, MIME type, dates and
 * orientation. It travels between Android components as a Parcelable. The raw id is fixed by the
 * constructor and read back through getRawId, while the other fields are public and set by
 * callers.
 */
package com.velsadex.slib.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class SMediaInfo implements Parcelable {
    static final String TAG = "SMediaInfo";
    static final boolean DEBUG = false;

    public enum Type {
        IMAGE, VIDEO, AUDIO
    }

    private long mRawId;
    public Type type;

    public Uri uri;
    public String filePath;
    public String mimeType;
    public long dateModified;
    public int orientation;
    public long dateTaken;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing the order on
     * either side would misalign every later field.
     */
    protected SMediaInfo(Parcel in) {
        mRawId = in.readLong();
        // The type travels as its enum name and is turned back with valueOf, so type must be set
        // before writing.
        type = Type.valueOf(in.readString());
        uri = in.readParcelable(Uri.class.getClassLoader());
        filePath = in.readString();
        mimeType = in.readString();
        dateModified = in.readLong();
        orientation = in.readInt();
        dateTaken = in.readLong();
    }

    public static final Creator<SMediaInfo> CREATOR = new Creator<SMediaInfo>() {
        @Override
        public SMediaInfo createFromParcel(Parcel in) {
            return new SMediaInfo(in);
        }

        @Override
        public SMediaInfo[] newArray(int size) {
            return new SMediaInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mRawId);
        dest.writeString(type.toString());
        dest.writeParcelable(uri, flags);
        dest.writeString(filePath);
        dest.writeString(mimeType);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
        dest.writeLong(dateTaken);
    }

    public SMediaInfo(long rawId) {
        mRawId = rawId;
    }

    public long getRawId() {
        return mRawId;
    }
}
