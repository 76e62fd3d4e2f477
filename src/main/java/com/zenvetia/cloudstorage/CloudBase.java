/*
 * Abstract contract that each cloud backend implements; CloudStorageManager.getCloud looks a
 * backend up by provider number. Callers hand in a transaction id and a listener. The boolean only
 * says whether the request was accepted, and the outcome with its code comes through onReturn
 * under that same id. A file or folder can be named by a CloudEntry from an earlier call, by a
 * path from the root, or by an id.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;

/**
 * The operations every cloud backend offers; CloudStorageManager calls them on the backend of the
 * selected provider. An operation returns whether it was started (false when not logged in or not
 * supported) and reports through CloudListener.onReturn(transactionId, code, message, data).
 */
public abstract class CloudBase {

    public CloudBase() {
    }

    protected abstract boolean isLoggedIn(Context context);

    /**
     * Keys arrive as separate parts; CloudStorageManager.setKey splits a single "key|secret" value
     * before calling this.
     */
    protected abstract boolean setKey(Context context, String... key);

    protected abstract String[] getKey(Context context);

    protected abstract boolean setAccessTokenManually(Context context, String... accessToken);

    protected abstract String[] getAccessToken(Context context);

    /**
     * activityContext hosts any sign-in UI (CloudStorageActivity passes itself), and context is
     * its application context.
     */
    protected abstract boolean login(Context activityContext, Context context, int transactionId, CloudListener cloudListener);

    protected abstract boolean logout(Context context, int transactionId, CloudListener cloudListener);

    protected abstract boolean getDriveInfo(Context context, int transactionId, CloudListener cloudListener);

    protected abstract boolean listFiles(Context context, CloudEntry folder, String fileNameExtensions, int transactionId, CloudListener cloudListener);

    protected abstract boolean getFile(Context context, CloudEntry folder, String fileName, int transactionId, CloudListener cloudListener);

    /**
     * folderPath arrives from the root with a leading slash when it comes through
     * CloudStorageManager.getFile.
     */
    protected abstract boolean getFile(Context context, String folderPath, String fileName, int transactionId, CloudListener cloudListener);

    protected abstract boolean getFile(Context context, String fileId, int transactionId, CloudListener cloudListener);

    /**
     * The two downloadFile overloads differ only in naming the source file by entry or by id.
     */
    protected abstract boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int transactionId, CloudListener cloudListener);

    protected abstract boolean downloadFile(Context context, String targetFilePath, String sourceFileId, int transactionId, CloudListener cloudListener);

    protected abstract boolean uploadFile(Context context, CloudEntry targetFolder, String targetFileName, String sourceFilePath, int transactionId, CloudListener cloudListener);

    protected abstract boolean deleteFile(Context context, CloudEntry file, int transactionId, CloudListener cloudListener);

    protected abstract boolean getFolder(Context context, CloudEntry folder, String folderName, int transactionId, CloudListener cloudListener);

    protected abstract boolean getFolder(Context context, String folderPath, String folderName, int transactionId, CloudListener cloudListener);

    protected abstract boolean createFolder(Context context, CloudEntry targetFolder, String folderName, int transactionId, CloudListener cloudListener);

    protected abstract boolean createFolder(Context context, String targetFolderPath, String folderName, int transactionId, CloudListener cloudListener);

    protected abstract boolean createSharedLink(Context context, CloudEntry file, int transactionId, CloudListener cloudListener);

    protected abstract boolean destroySharedLink(Context context, CloudEntry file, int transactionId, CloudListener cloudListener);
}
