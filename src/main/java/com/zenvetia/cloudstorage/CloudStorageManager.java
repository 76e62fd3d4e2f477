/*
 * Forwards each call to the backend of the static service provider. The backend is looked up anew
 * on every call, so a change of provider takes effect at once. The instance holds no state of its
 * own; the provider and the singleton are both static, so every getInstance caller shares one
 * selection. When no backend matches, an operation returns false without touching the listener;
 * otherwise it returns the backend's own answer.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;

/**
 * The app's single entry to cloud storage. The static service provider selects the backend: 6
 * Dropbox, 3 Google Drive; with 0 (none) or any other value every operation returns false. An
 * operation returns whether it was started and reports through the CloudListener.
 */
public class CloudStorageManager {

    private static CloudStorageManager mInstance = null;
    /**
     * Starts at 0, so nothing works until setServiceProvider picks a backend.
     */
    private static int mServiceProvider = 0;

    private CloudStorageManager() {
    }

    /**
     * Creates the one instance lazily; synchronized so that two threads cannot each make their
     * own.
     */
    public static synchronized CloudStorageManager getInstance() {
        if (mInstance == null) {
            mInstance = new CloudStorageManager();
        }
        return mInstance;
    }

    public static void setServiceProvider(int serviceProvider) {
        mServiceProvider = serviceProvider;
    }

    public static int getServiceProvider() {
        return mServiceProvider;
    }

    /**
     * The backend of a provider, or null when there is none.
     */
    static CloudBase getCloud(int serviceProvider) {
        switch (serviceProvider) {
            case 6:
                return Dropbox.getInstance();
            case 3:
                return GoogleDriveSignIn.getInstance();
            default:
                return null;
        }
    }

    public boolean isLoggedIn(Context context) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.isLoggedIn(context);
    }

    /**
     * A single value holds the app key and its secret as "key|secret"; it is split into the two
     * parts the backend stores. Several values are passed on as they are.
     */
    public boolean setKey(Context context, String... key) {
        CloudBase cloud = getCloud(mServiceProvider);
        if (cloud == null || key == null) {
            return false;
        }
        // Example: "abc|def" becomes {"abc", "def"}, and a value with no pipe stays a one-element
        // array. split drops trailing empty parts, so "abc|" gives {"abc"}. The pipe is escaped
        // because split takes a regular expression.
        if (key.length == 1 && key[0] != null) {
            key = key[0].split("\\|");
        }
        return cloud.setKey(context, key);
    }

    /**
     * Starts the sign-in through CloudStorageActivity, which gives the backend itself as the UI
     * context; the result comes back as onReturn(id, 0 or -1).
     */
    public boolean login(Context contextForUI, Context context, int id, CloudListener cloudListener) {
        if (getCloud(mServiceProvider) == null) {
            return false;
        }
        // Returns true as soon as the activity is launched; the sign-in outcome arrives later
        // through the listener.
        CloudStorageActivity.startLogin(contextForUI, mServiceProvider, id, cloudListener);
        return true;
    }

    public boolean logout(Context context, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.logout(context, id, cloudListener);
    }

    public boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.getDriveInfo(context, id, cloudListener);
    }

    public boolean createFolder(Context context, String targetFolderPath, String folderName, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.createFolder(context, targetFolderPath, folderName, id, cloudListener);
    }

    /**
     * Both backends read folder paths from the root, so "Phone2PC" is asked for as "/Phone2PC".
     */
    public boolean getFile(Context context, String folderPath, String fileName, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        // Null and empty paths pass through unchanged.
        if (folderPath != null && folderPath.length() > 0 && !folderPath.startsWith("/")) {
            folderPath = "/" + folderPath;
        }
        return cloud != null && cloud.getFile(context, folderPath, fileName, id, cloudListener);
    }

    public boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.createSharedLink(context, file, id, cloudListener);
    }

    public boolean uploadFile(Context context, CloudEntry targetFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener) {
        CloudBase cloud = getCloud(mServiceProvider);
        return cloud != null && cloud.uploadFile(context, targetFolder, targetFileName, sourceFilePath, id, cloudListener);
    }
}
