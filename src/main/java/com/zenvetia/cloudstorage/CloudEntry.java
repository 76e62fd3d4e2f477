/*
 * Plain data holder with public fields that backends fill and that callers pass back to name a
 * file or folder in later operations such as uploadFile, deleteFile or createSharedLink.
 */
package com.zenvetia.cloudstorage;

/**
 * A file or folder on a cloud drive. mType is "folder" for a folder, else the MIME type.
 */
public class CloudEntry {

    public int mServiceProvider;
    public String mType;
    public String mPath;
    public String mName;
    public String mId;
    public String mDownloadUrl;
    public String mCreatedTime;
    public String mModifiedTime;
    public String mHashCode;
    public String mThumbnailLink;
    public String mDescription;
    public String mAlternateLink;
    public long mFileSize;
}
