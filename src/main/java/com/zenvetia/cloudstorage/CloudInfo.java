/*
 * Plain data holder with public fields that a backend fills; it computes and checks nothing
 * itself.
 */
package com.zenvetia.cloudstorage;

/**
 * The account of a cloud drive: its name and space, in bytes.
 */
public class CloudInfo {

    public int mServiceProvider;
    public String mDisplayName;
    public long mTotalSpace;
    public long mUsedSpace;
    public long mMaxFileSize;
}
