/*
 * Implements the CloudBase storage operations against Dropbox through the Dropbox Android SDK,
 * using one lazily created shared instance. The app key and secret, and the access tokens, are
 * kept in two separate private SharedPreferences files. getApi builds and caches a DropboxAPI
 * session from them, and isLoggedIn drops that cache when the session is not linked, so the next
 * call rebuilds it with freshly read tokens. Each remote operation first passes isLoggedIn, then
 * starts an AsyncTask on the thread pool executor; its doInBackground uses the cached mApi and
 * turns exceptions into integer return codes. onPostExecute then hands the code, a message and a
 * payload to the caller's CloudListener under the caller's transaction id, while transfer progress
 * is forwarded directly during the transfer.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Dropbox extends CloudBase {

    /**
     * The session shared by every task. getApi creates it; isLoggedIn clears it when the session
     * is unlinked, getApi when no usable app key is stored, and logout always. Tasks dereference
     * it directly, which is why each public operation runs isLoggedIn just before starting a task.
     */
    protected DropboxAPI<AndroidAuthSession> mApi = null;

    /**
     * 20,000,000,000 bytes in decimal units. getDriveInfo caps mMaxFileSize at this value even
     * when more quota is free.
     */
    public static final long MAX_FILE_SIZE = 20L * 1000 * 1000 * 1000;       // 20GB

    /**
     * Passed as the file limit to metadata(), so a folder listing asks for at most this many
     * children.
     */
    public static final int MAX_NUMBER_OF_FILES = 10000;        // File limit passed to metadata()

    /**
     * Counts failed chunk uploads across the whole upload, not consecutive ones; see the retry
     * loop in UploadFileTask.
     */
    private static final long MAX_RETRIES = 5;                  // The max. number of retries for a failed chunk upload

    /**
     * The app key and secret sit in a file separate from the access tokens, so clearAuth during
     * logout removes the tokens but keeps the app key.
     */
    private static final String PREFERENCES_NAME_APP_KEY = "com_zenvetia_cloudstorage_Dropbox_AppKey"; // Preferences name for app key
    private static final String PREFERENCES_NAME_ACCESS = "com_zenvetia_cloudstorage_Dropbox";          // Preferences name for access.

    private static final String KEY_APP_KEY = "app_key";                    // Preferences keys
    private static final String KEY_APP_SECRET = "app_secret";              // Preferences keys
    /**
     * setAccessTokenManually and storeAuth write these two keys, and getAccessToken and loadAuth
     * read them, so all four must use the same names.
     */
    private static final String KEY_ACCESS_KEY = "access_key";              // Preferences keys
    private static final String KEY_ACCESS_SECRET = "access_secret";        // Preferences keys

    /**
     * Filled as a side effect of getKey. getApi calls getKey first and then reads these to decide
     * whether a session can be built, and buildSession reads them to make the AppKeyPair.
     */
    private String mKey;
    private String mSecret;

    private static void log(String text) {
        // Concatenating with the empty string turns a null argument into the text "null", so Log.d
        // never receives a null message.
        Log.d(Dropbox.class.getName(), "" + text);
    }

    // Singleton method
    private static Dropbox mInstance = null;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private Dropbox() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance; every later call
     * returns that same object.
     */
    public static synchronized Dropbox getInstance() {

        if (Dropbox.mInstance == null) {
            Dropbox.mInstance = new Dropbox();
        }
        return Dropbox.mInstance;
    }

    @Override
    protected boolean isLoggedIn(Context context) {

        log("isLoggedIn()");

        boolean isLogin = false;

        // getApi has to run first, because it rebuilds mApi from preferences when needed. The
        // short-circuit order keeps getSession from being called on a null API.
        if (getApi(context) != null && mApi.getSession() != null && mApi.getSession().isLinked()) {
            isLogin = true;
        } else {
            // Dropping the cached API makes the next getApi build a fresh session. That session
            // rereads any tokens stored since this one was made, for example by storeAuth or
            // setAccessTokenManually.
            mApi = null;
        }

        return isLogin;
    }

    @Override
    protected boolean setKey(Context context, String... key) {

        log("setKey()");

        boolean result = false;

        // Needs at least two strings that pass checkValidString, key first and secret second.
        // Extra elements are ignored. A shorter or invalid input leaves preferences untouched and
        // returns false.
        if (key != null && key.length >= 2 && CloudUtils.checkValidString(key[0]) && CloudUtils.checkValidString(key[1])) {
            SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(Dropbox.KEY_APP_KEY, key[0]);
            editor.putString(Dropbox.KEY_APP_SECRET, key[1]);
            // commit writes synchronously and returns whether the write succeeded, and that
            // becomes the result. A cached mApi keeps using the previous key, because getApi only
            // builds a new session when mApi is null.
            result = editor.commit();
        }
        return result;
    }

    @Override
    protected String[] getKey(Context context) {

        log("getKey()");

        // Reads the app-key file, which logout never clears.
        SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);

        // getApi and buildSession depend on these field assignments. When nothing is stored, both
        // fields end up null.
        this.mKey = preferences.getString(Dropbox.KEY_APP_KEY, null);
        this.mSecret = preferences.getString(Dropbox.KEY_APP_SECRET, null);

        // An empty array, not null, signals that no usable key pair is stored.
        return CloudUtils.checkValidString(mKey) && CloudUtils.checkValidString(mSecret) ? new String[]{mKey, mSecret} : new String[0];
    }

    @Override
    protected boolean setAccessTokenManually(Context context, String... accessToken) {

        log("setAccessTokenManually()");

        boolean result = false;

        // The values go into the same slots loadAuth reads. A first element of exactly "oauth2:"
        // makes loadAuth treat the second element as an OAuth 2 token; any other first element is
        // used as an OAuth 1 key and secret pair.
        if (accessToken != null && accessToken.length >= 2 && CloudUtils.checkValidString(accessToken[0]) &&
                CloudUtils.checkValidString(accessToken[1])) {
            SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(Dropbox.KEY_ACCESS_KEY, accessToken[0]);
            editor.putString(Dropbox.KEY_ACCESS_SECRET, accessToken[1]);
            // Only sessions built after this see the new tokens. A cached mApi keeps the tokens it
            // was built with until isLoggedIn or logout clears it.
            result = editor.commit();
        }
        return result;
    }

    @Override
    protected String[] getAccessToken(Context context) {

        log("getAccessToken()");

        String key = null;
        String secret = null;

        SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
        key = preferences.getString(Dropbox.KEY_ACCESS_KEY, null);
        secret = preferences.getString(Dropbox.KEY_ACCESS_SECRET, null);

        // Returns the stored pair exactly as saved, including the "oauth2:" marker in the first
        // slot when storeAuth saved an OAuth 2 token.
        return CloudUtils.checkValidString(key) && CloudUtils.checkValidString(secret) ? new String[]{key, secret} : new String[0];
    }

    @Override
    protected boolean login(Context activityContext, Context context, int transactionId, CloudListener cloudListener) {

        log("login()");

        boolean result = false;

        // The activity context is used both to build the API and to start authentication. True
        // only means authentication was started: transactionId and cloudListener are not used
        // here, and no result is delivered through them.
        if (getApi(activityContext) != null) {
            mApi.getSession().startOAuth2Authentication(activityContext);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean logout(Context context, int transactionId, CloudListener cloudListener) {

        log("logout()");

        // Clear our stored keys
        if (clearAuth(context)) {
            // Return the return message via cloud listener
            cloudListener.onReturn(transactionId, 0, "", null);
        } else {
            // Return the return message via cloud listener
            cloudListener.onReturn(transactionId, -1, "Clear auth failed.", null);
        }

        // The session is unlinked whether or not clearing the preferences succeeded.
        if (mApi != null && mApi.getSession() != null) {
            mApi.getSession().unlink();
        }

        mApi = null;

        // Always returns true; whether the stored tokens were cleared is reported only through the
        // listener.
        return true;
    }

    @Override
    protected boolean getDriveInfo(Context context, int transactionId, CloudListener cloudListener) {

        log("getDriveInfo()");

        boolean result = false;

        // isLoggedIn also makes sure mApi is built before the task uses it on a worker thread.
        // When not logged in, no task starts, false is returned and the listener is never called.
        // The other task-based operations below follow the same pattern.
        if (isLoggedIn(context)) {
            GetDriveInfoTask getDriveInfoTask = new GetDriveInfoTask(transactionId, cloudListener);
            getDriveInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean listFiles(Context context, CloudEntry folder, String fileNameExtensions, int transactionId, CloudListener cloudListener) {

        log("listFiles()");

        boolean result = false;

        // folder is not read here; the task reads folder.mPath on the worker thread.
        if (isLoggedIn(context)) {
            ListFilesTask listFilesTask = new ListFilesTask(folder, fileNameExtensions, transactionId, cloudListener);
            listFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean getFile(Context context, CloudEntry folder, String fileName, int transactionId, CloudListener cloudListener) {

        log("getFile()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // Shares GetFileTask with the path overload and passes the folder's path in place of a
            // path string.
            GetFileTask getFileTask = new GetFileTask(folder.mPath, fileName, transactionId, cloudListener);
            getFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean getFile(Context context, String folderPath, String fileName, int transactionId, CloudListener cloudListener) {

        log("getFile()");

        boolean result = false;

        if (isLoggedIn(context)) {
            GetFileTask getFileTask = new GetFileTask(folderPath, fileName, transactionId, cloudListener);
            getFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean getFile(Context context, String fileId, int transactionId, CloudListener cloudListener) {

        log("getFile()");

        // Lookup by id is not implemented: the method returns false and never calls the listener.
        boolean result = false;
        // Not supported
        return result;
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int transactionId, CloudListener cloudListener) {

        log("downloadFile()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // The whole entry is passed because the task needs both its path, for the download,
            // and its recorded size, for the free-space check.
            DownloadFileTask downloadFileTask = new DownloadFileTask(targetFilePath, sourceFile, transactionId, cloudListener);
            downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, String sourceFileId, int transactionId, CloudListener cloudListener) {

        log("downloadFile()");

        // Download by id is not implemented: false is returned and the listener is never called.
        boolean result = false;
        // Not supported
        return result;
    }

    @Override
    protected boolean uploadFile(Context context, CloudEntry targetFolder, String targetFileName, String sourceFilePath, int transactionId, CloudListener cloudListener) {

        log("uploadFile()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // The remote path is the folder path, a slash and the name; for example, "/Docs" and
            // "a.txt" give "/Docs/a.txt".
            UploadFileTask uploadFileTask = new UploadFileTask(targetFolder.mPath + "/" + targetFileName, sourceFilePath, transactionId, cloudListener);
            uploadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean deleteFile(Context context, CloudEntry file, int transactionId, CloudListener cloudListener) {

        log("deleteFile()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // The task keeps the entry but only uses its path for the delete call.
            DeleteFileTask deleteFileTask = new DeleteFileTask(file, transactionId, cloudListener);
            deleteFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean getFolder(Context context, CloudEntry folder, String folderName, int transactionId, CloudListener cloudListener) {

        log("getFolder()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // Only the parent path is handed on; the task lists that folder and matches folderName
            // without regard to case.
            GetFolderTask getFolderTask = new GetFolderTask(folder.mPath, folderName, transactionId, cloudListener);
            getFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean getFolder(Context context, String folderPath, String folderName, int transactionId, CloudListener cloudListener) {

        log("getFolder()");

        boolean result = false;

        if (isLoggedIn(context)) {
            GetFolderTask getFolderTask = new GetFolderTask(folderPath, folderName, transactionId, cloudListener);
            getFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean createFolder(Context context, CloudEntry targetFolder, String folderName, int transactionId, CloudListener cloudListener) {

        log("createFolder()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // Only the parent path is taken here; the task builds the new folder's full path
            // itself.
            CreateFolderTask createFolderTask = new CreateFolderTask(targetFolder.mPath, folderName, transactionId, cloudListener);
            createFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean createFolder(Context context, String targetFolderPath, String folderName, int transactionId, CloudListener cloudListener) {

        log("createFolder()");

        boolean result = false;

        if (isLoggedIn(context)) {
            CreateFolderTask createFolderTask = new CreateFolderTask(targetFolderPath, folderName, transactionId, cloudListener);
            createFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean createSharedLink(Context context, CloudEntry file, int transactionId, CloudListener cloudListener) {

        log("createSharedLink()");

        boolean result = false;

        if (isLoggedIn(context)) {
            // Only the entry's path is given to the task, which asks the service to share that
            // path.
            CreateSharedLinkTask createSharedLinkTask = new CreateSharedLinkTask(file.mPath, transactionId, cloudListener);
            createSharedLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            result = true;
        }

        return result;
    }

    @Override
    protected boolean destroySharedLink(Context context, CloudEntry file, int transactionId, CloudListener cloudListener) {

        log("destroySharedLink()");

        // Not implemented: false is returned and the listener is never called.
        boolean result = false;
        // Not supported
        return result;
    }

    /**
     * Synchronized, so concurrent callers do not build two sessions. The app key is reread on
     * every call: if it is missing, the cached API is dropped; if it has changed but is still
     * valid, the cached API built with the old key stays in use.
     */
    protected synchronized DropboxAPI<AndroidAuthSession> getApi(Context context) {

        getKey(context);
        if (CloudUtils.checkValidString(mKey) && CloudUtils.checkValidString(mSecret)) {
            if (mApi == null) {
                // A session is built, and tokens loaded into it, only when no API is cached.
                AndroidAuthSession session = buildSession(context);
                mApi = new DropboxAPI<AndroidAuthSession>(session);
            }
        } else {
            mApi = null;
        }

        return mApi;
    }

    private AndroidAuthSession buildSession(Context context) {

        // Uses the fields that getKey has just refreshed in getApi, so it must be called after
        // getKey.
        AppKeyPair appKeyPair = new AppKeyPair(mKey, mSecret);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session, context);
        return session;
    }

    private AndroidAuthSession loadAuth(AndroidAuthSession session, Context context) {

        SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
        String key = preferences.getString(Dropbox.KEY_ACCESS_KEY, null);
        String secret = preferences.getString(Dropbox.KEY_ACCESS_SECRET, null);

        // Nothing is loaded when either value is null or empty, which leaves the session without a
        // token.
        if (!(key == null || secret == null || key.length() == 0 || secret.length() == 0)) {
            // "oauth2:" is the marker storeAuth writes into the key slot; when it is present, the
            // secret slot holds the OAuth 2 token itself.
            if (key.equals("oauth2:")) {
                // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
                session.setOAuth2AccessToken(secret);
            } else {
                // Still support using old OAuth 1 tokens.
                session.setAccessTokenPair(new AccessTokenPair(key, secret));
            }
        }
        // Returns the same session object that was passed in, now carrying any stored token.
        return session;
    }

    /*
     * Stores the session's access token in the access preferences.
     */
    protected boolean storeAuth(AndroidAuthSession session, Context context) {

        // Returns the commit result for whichever token type was written, or false when the
        // session holds neither an OAuth 2 token nor an OAuth 1 pair.
        boolean result = false;

        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Putting the marker into the key slot lets loadAuth tell an OAuth 2 token apart from
            // an OAuth 1 pair later.
            editor.putString(Dropbox.KEY_ACCESS_KEY, "oauth2:");
            editor.putString(Dropbox.KEY_ACCESS_SECRET, oauth2AccessToken);
            return editor.commit();
        } else {
            // Store the OAuth 1 access token, if there is one.
            AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
            if (oauth1AccessToken != null) {
                SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(Dropbox.KEY_ACCESS_KEY, oauth1AccessToken.key);
                editor.putString(Dropbox.KEY_ACCESS_SECRET, oauth1AccessToken.secret);
                return editor.commit();
            }
        }

        return result;
    }

    private boolean clearAuth(Context context) {

        boolean result = false;

        SharedPreferences preferences = context.getSharedPreferences(Dropbox.PREFERENCES_NAME_ACCESS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear removes every entry in the access file, not just the two token keys, and commit
        // reports whether the write succeeded.
        result = editor.clear().commit();

        return result;
    }

    private CloudInfo getDriveInfo() throws DropboxException {

        CloudInfo cloudInfo = new CloudInfo();

        // This is a blocking network call, so it runs only from doInBackground, in
        // GetDriveInfoTask and UploadFileTask.
        DropboxAPI.Account account = mApi.accountInfo();

        if (account != null) {
            cloudInfo.mServiceProvider = 1;
            cloudInfo.mDisplayName = CloudUtils.filterNull(account.displayName);
            cloudInfo.mTotalSpace = account.quota;
            // Used space counts both normal and shared quota.
            cloudInfo.mUsedSpace = account.quotaNormal + account.quotaShared;
            // Free space, capped at MAX_FILE_SIZE and never negative. For example, a quota of
            // 2,000,000,000 with 1,500,000,000 used gives 500,000,000. If usage is above the
            // quota, the difference is negative and the result is 0, so UploadFileTask then
            // rejects any file that is not empty.
            cloudInfo.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace - cloudInfo.mUsedSpace));
        } else {
            // A null account gives a null CloudInfo; callers turn this into return code -1 with
            // their own message.
            cloudInfo = null;
        }

        return cloudInfo;
    }

    // Get a folder object by giving the folder path and the folder name
    private CloudEntry getFolder(String parentFolderPath, String folderName) throws DropboxException {

        CloudEntry cloudFile = null;

        // Returns the first subfolder whose name matches without regard to case, so "photos" finds
        // a child named "Photos". It returns null when the parent cannot be listed as a folder or
        // has no such subfolder.
        List<CloudEntry> cloudFileList = getFolderListFromDirectory(parentFolderPath);

        if (cloudFileList != null) {
            for (CloudEntry tempCloudFile : cloudFileList) {
                if (tempCloudFile.mName.toLowerCase().equals(folderName.toLowerCase())) {
                    cloudFile = tempCloudFile;
                    break;
                }
            }
        }

        return cloudFile;
    }

    private DropboxAPI.Entry getEntryFromDirectory(String path) throws DropboxException {

        // true asks for the folder's children; no hash or revision is given, and the children are
        // capped at MAX_NUMBER_OF_FILES.
        DropboxAPI.Entry tempEntry = mApi.metadata(path, MAX_NUMBER_OF_FILES, null, true, null);

        if (tempEntry != null) {
            // A file path, or a folder entry with no contents list, is reported as null, so
            // callers treat it the same as a folder that cannot be listed.
            if (!tempEntry.isDir || tempEntry.contents == null) {
                tempEntry = null;
            }
        }

        return tempEntry;
    }

    private ArrayList<CloudEntry> getFileListFromDirectory(String path, String extension) throws DropboxException {

        // Stays null when path is not a listable folder. Otherwise it holds only the files
        // directly in that folder, never subfolders, optionally filtered by extension.
        ArrayList<CloudEntry> cloudFileList = null;

        DropboxAPI.Entry tempEntry = getEntryFromDirectory(path);

        if (tempEntry != null) {

            cloudFileList = new ArrayList<CloudEntry>();

            for (DropboxAPI.Entry tempChildEntry : tempEntry.contents) {

                if (!tempChildEntry.isDir) {

                    CloudEntry cloudFile = convertToCloudEntry(tempChildEntry);

                    // The extension is the text after the last dot. "report.final.PDF" splits into
                    // report, final, PDF and matches extension "pdf"; "README" gives one part and
                    // is skipped whenever an extension is given. The extension must be given
                    // without a leading dot.
                    String[] pathArray = cloudFile.mName.split("\\.");

                    // When checkValidString rejects the extension, no filtering happens and every
                    // file is kept.
                    if (CloudUtils.checkValidString(extension)) {
                        if (!(pathArray.length > 1 && pathArray[pathArray.length - 1].toLowerCase().equals(extension.toLowerCase()))) {
                            continue;
                        }
                    }

                    cloudFileList.add(cloudFile);
                }
            }
        }

        return cloudFileList;
    }

    private ArrayList<CloudEntry> getFolderListFromDirectory(String path) throws DropboxException {

        ArrayList<CloudEntry> cloudFileList = null;

        DropboxAPI.Entry tempEntry = getEntryFromDirectory(path);

        if (tempEntry != null) {

            cloudFileList = new ArrayList<CloudEntry>();

            for (DropboxAPI.Entry tempChildEntry : tempEntry.contents) {

                // Only subfolders are kept; files are skipped.
                if (!tempChildEntry.isDir) {
                    continue;
                }

                CloudEntry cloudFile = convertToCloudEntry(tempChildEntry);

                if (cloudFile != null) {
                    cloudFileList.add(cloudFile);
                }
            }
        }

        return cloudFileList;
    }

    /**
     * Maps an SDK entry to the shared CloudEntry model. Fields this entry does not supply (id,
     * download URL, created time, thumbnail and alternate link) are set to null. The result is
     * null only for a null entry.
     */
    private CloudEntry convertToCloudEntry(DropboxAPI.Entry entry) {

        CloudEntry cloudFile = null;

        if (entry != null) {

            cloudFile = new CloudEntry();
            cloudFile.mServiceProvider = 1;
            // Folders get the literal type "folder"; files get the mime type the SDK reports.
            cloudFile.mType = entry.isDir ? "folder" : entry.mimeType;
            cloudFile.mPath = CloudUtils.trimPath(entry.path);
            // The name is the last '/'-separated part of the trimmed path; for example, a trimmed
            // path "/Docs/a.txt" gives "a.txt".
            String[] pathArray = cloudFile.mPath.split("/");
            cloudFile.mName = pathArray[pathArray.length - 1];
            cloudFile.mId = null;
            // bytes is boxed to suit filterNull and then clamped, so the size is never negative.
            cloudFile.mFileSize = Math.max(0, CloudUtils.filterNull(Long.valueOf(entry.bytes)));
            cloudFile.mDownloadUrl = null;
            cloudFile.mCreatedTime = null;
            cloudFile.mModifiedTime = null;

            if (CloudUtils.checkValidString(entry.modified)) {
                try {
                    // Rewrites the modified date from the first pattern into the second. On a
                    // parse failure or any other exception, the error is logged and mModifiedTime
                    // stays null instead of the whole conversion failing.
                    cloudFile.mModifiedTime = CloudUtils.changeDateFormat(entry.modified, "EEE, dd MMM yyyy kk:mm:ss ZZZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                } catch (ParseException e) {
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }

            // The entry's hash and revision are kept; the revision is stored in mDescription.
            cloudFile.mHashCode = entry.hash;
            cloudFile.mThumbnailLink = null;
            cloudFile.mDescription = entry.rev;
            cloudFile.mAlternateLink = null;
        }

        return cloudFile;
    }

    private class GetDriveInfoTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        /**
         * Starts as an empty CloudInfo, but it is delivered only when the fetch succeeded.
         */
        private CloudInfo mCloudInfo = new CloudInfo();
        private String mReturnMessage = "";

        private GetDriveInfoTask(int id, CloudListener cloudListener) {

            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                CloudInfo cloudInfo = getDriveInfo();

                if (cloudInfo != null) {
                    mCloudInfo = cloudInfo;
                    returnCode = 0;
                } else {
                    mReturnMessage = "Account info is null.";
                }

            } catch (DropboxServerException e) {
                // DropboxServerException and DropboxUnlinkedException both extend
                // DropboxException, so they must be caught before it for their own codes to apply.
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                log("[" + e.error + "][" + e.reason + "][" + e.server + "][" + e.location + "]");

                // Only 401 is mapped to -3, the same code used for an unlinked session; every
                // other server status keeps -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    returnCode = -3;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // onPostExecute runs on the main thread. The cases cover every code doInBackground can
            // return (0, -1 and -3), so the listener is called exactly once, and only success
            // carries the CloudInfo.
            switch (returnCode) {
                case 0:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudInfo);
                    break;
                case -1:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class ListFilesTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mParentFolder;
        private String mFilenameExtensions;
        private ArrayList<CloudEntry> mCloudEntryList;
        private String mReturnMessage = "";

        private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener) {

            this.mParentFolder = parentFolder;
            this.mFilenameExtensions = filenameExtensions;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // A path that is not a listable folder gives a null list with return code 0, so
                // listeners must accept a null payload on success.
                this.mCloudEntryList = getFileListFromDirectory(this.mParentFolder.mPath, this.mFilenameExtensions);
                returnCode = 0;

            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                log("[" + e.error + "][" + e.reason + "][" + e.server + "][" + e.location + "]");

                // The statuses listed here keep -1, as does any status not listed; 401 becomes -3
                // and 406 becomes -7.
                switch (e.error) {
                    case DropboxServerException._400_BAD_REQUEST:
                    case DropboxServerException._503_SERVICE_UNAVAILABLE:
                    case DropboxServerException._507_INSUFFICIENT_STORAGE:
                    case DropboxServerException._304_NOT_MODIFIED:
                    case DropboxServerException._404_NOT_FOUND:
                    case DropboxServerException._403_FORBIDDEN:
                    case DropboxServerException._405_METHOD_NOT_ALLOWED:
                        returnCode = -1;
                        break;
                    case DropboxServerException._401_UNAUTHORIZED:
                        returnCode = -3;
                        break;
                    case DropboxServerException._406_NOT_ACCEPTABLE:
                        returnCode = -7;
                        break;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            switch (returnCode) {
                case 0:
                    // Success delivers the list, which may be null, as noted above; every other
                    // code, including -7, delivers null through the default branch.
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntryList);
                    break;
                default:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class GetFileTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFileName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileTask(String parentFolderPath, String fileName, int id, CloudListener cloudListener) {

            this.mParentFolderPath = parentFolderPath;
            this.mFileName = fileName;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // null asks for every file, with no extension filter.
                List<CloudEntry> cloudEntryList = getFileListFromDirectory(this.mParentFolderPath, null);

                // Code 0 with a null entry means the folder was listed but held no matching file.
                // Code -1 with "Fail to get entry list." means the folder itself could not be
                // listed.
                if (cloudEntryList != null) {

                    for (CloudEntry cloudEntry : cloudEntryList) {
                        // A null mFileName throws here, and the generic Exception catch reports it
                        // as -1.
                        if (cloudEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                            mCloudEntry = cloudEntry;
                            break;
                        }
                    }

                    // Return code
                    returnCode = 0;
                } else {
                    mReturnMessage = "Fail to get entry list.";
                }

            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401 becomes -3; other server statuses keep -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    returnCode = -3;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // The cases cover 0, -1 and -3, the only codes doInBackground produces.
            switch (returnCode) {
                case 0:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntry);
                    break;
                case -1:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mSourceFile;
        private String mTargetFilePath;
        private String mReturnMessage = "";

        private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener) {

            this.mTargetFilePath = targetFilePath;
            this.mSourceFile = sourceFile;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            // Declared outside the try so the finally block can close it on every path, including
            // the early returns.
            FileOutputStream fileOutputStream = null;

            try {
                File targetFile = new File(mTargetFilePath);

                // Creates an empty target when none exists. If it neither exists nor can be
                // created, the task fails with -1. An IOException from createNewFile is caught
                // below.
                if (targetFile.exists() || targetFile.createNewFile()) {
                    // Do nothing.
                } else {
                    mReturnMessage = "Target file does not exist.";
                    return returnCode;
                }

                // Check if there is enough space on the storage
                if (mSourceFile.mFileSize >= CloudUtils.getAvailableStorageSize(targetFile)) {
                    returnCode = -4;
                    return returnCode;
                } else {

                    // File output stream
                    fileOutputStream = new FileOutputStream(targetFile);

                    // No revision is given, so the current file content is fetched. Progress is
                    // sent straight to the listener from inside this call, not through
                    // publishProgress.
                    mApi.getFile(mSourceFile.mPath, null, fileOutputStream, new ProgressListener() {

                        @Override
                        public void onProgress(long progress, long total) {
                            mCloudListener.onProgress(mId, progress, total);
                        }
                    });

                    // Return code
                    returnCode = 0;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401, giving -3, and 404, giving -5, change the code; the listed statuses,
                // and any status not listed, keep -1.
                switch (e.error) {
                    case DropboxServerException._304_NOT_MODIFIED:
                    case DropboxServerException._400_BAD_REQUEST:
                    case DropboxServerException._503_SERVICE_UNAVAILABLE:
                    case DropboxServerException._507_INSUFFICIENT_STORAGE:
                    case DropboxServerException._403_FORBIDDEN:
                    case DropboxServerException._405_METHOD_NOT_ALLOWED:
                    case DropboxServerException._406_NOT_ACCEPTABLE:
                        break;
                    case DropboxServerException._401_UNAUTHORIZED:
                        // Return code
                        returnCode = -3;
                        break;
                    case DropboxServerException._404_NOT_FOUND:
                        // Return code
                        returnCode = -5;
                        break;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxPartialFileException e) {
                // Caught before DropboxException, which it extends, so it gets its own message;
                // the code stays -1.
                e.printStackTrace();
                mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            } finally {

                // finally also runs for the early returns. A failure while closing replaces the
                // message but keeps the return code, so a finished download can report 0 together
                // with an IOException message.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // Every outcome is reported, always without a payload; on success the data is in the
            // target file.
            this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);

            super.onPostExecute(returnCode);
        }
    }

    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mTargetFilePath;
        private String mSourceFilePath;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private UploadFileTask(String targetFilePath, String sourceFilePath, int id, CloudListener cloudListener) {

            this.mTargetFilePath = targetFilePath;
            this.mSourceFilePath = sourceFilePath;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            FileInputStream fileInputStream = null;

            try {
                File sourceFile = new File(this.mSourceFilePath);

                // A missing source fails with -1 before any network call.
                if (!sourceFile.exists()) {
                    mReturnMessage = "File does not exist.";
                    return returnCode;
                }

                // Check if there is enough space on the cloud
                CloudInfo cloudInfo = getDriveInfo();

                if (cloudInfo != null) {
                    if (sourceFile.length() > cloudInfo.mMaxFileSize) {
                        returnCode = -4;
                        return returnCode;
                    }
                } else {
                    // An unreadable account also ends the task with -1, before the source file is
                    // opened.
                    mReturnMessage = "Fail to get drive info.";
                    return returnCode;
                }

                // File input stream
                fileInputStream = new FileInputStream(sourceFile);

                // The file length is given as the total size of the upload.
                DropboxAPI<AndroidAuthSession>.ChunkedUploader chunkedUploader = mApi.getChunkedUploader(fileInputStream, sourceFile.length());

                // Upload chunks until complete; give up after MAX_RETRIES failures
                for (int i = 0; !chunkedUploader.isComplete() && i < MAX_RETRIES; ) {
                    try {
                        // Any DropboxException or IOException thrown here is caught in this loop
                        // and counts as one failure, and upload is then called again. A call that
                        // returns without throwing does not count. For example, after failures on
                        // two attempts i is 2, and a fifth failure anywhere in the upload ends the
                        // loop. A 401 raised inside this loop is therefore counted as a failure
                        // rather than mapped to -3.
                        chunkedUploader.upload(new ProgressListener() {

                            @Override
                            public void onProgress(long progress, long total) {
                                mCloudListener.onProgress(mId, progress, total);
                            }
                        });
                    } catch (DropboxException e) {
                        e.printStackTrace();
                        i++;
                    } catch (IOException e) {
                        e.printStackTrace();
                        i++;
                    }
                }

                // The loop ended on the failure limit; the task returns -1 without calling finish.
                if (!chunkedUploader.isComplete()) {
                    mReturnMessage = "Upload incomplete.";
                    return returnCode;
                }

                // finish stores the uploaded data at the target path, with null given as the
                // parent revision.
                DropboxAPI.Entry entry = chunkedUploader.finish(mTargetFilePath, null);

                if (entry != null) {
                    // Return code
                    mCloudEntry = convertToCloudEntry(entry);
                    // Code 0 is set only when the returned entry converts to a CloudEntry;
                    // otherwise the message is "Request failed." and the code stays -1.
                    if (mCloudEntry != null) {
                        returnCode = 0;
                    } else {
                        mReturnMessage = "Request failed.";
                    }
                } else {
                    mReturnMessage = "Request failed.";
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // A 401 from the account query or from finish becomes -3; other server statuses
                // keep -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Return code
                    returnCode = -3;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxPartialFileException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            } finally {

                // Also runs after the early returns; when the stream was never opened, it is null
                // and nothing is closed.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // The entry is passed with every code, but it is non-null only when the code is 0.
            this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntry);

            super.onPostExecute(returnCode);
        }
    }

    private class DeleteFileTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mFile;
        private String mReturnMessage = "";

        private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener) {

            this.mFile = file;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // No payload comes back; success is just code 0.
                mApi.delete(this.mFile.mPath);

                // Return code
                returnCode = 0;

            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401 becomes -3; any other server status keeps -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Return code
                    returnCode = -3;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // The cases cover 0, -1 and -3, the only codes doInBackground produces, and every
            // branch delivers a null payload.
            switch (returnCode) {
                case 0:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -1:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class GetFolderTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderTask(String directoryPath, String folderName, int id, CloudListener cloudListener) {

            this.mParentFolderPath = directoryPath;
            this.mFolderName = folderName;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // A missing folder is not an error: getFolder returns null and the task still
                // reports 0 with a null entry. The parent folder being unlistable gives the same
                // result.
                mCloudEntry = getFolder(this.mParentFolderPath, this.mFolderName);

                // Return code
                returnCode = 0;

            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401 becomes -3; other server statuses keep -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Return code
                    returnCode = -3;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            switch (returnCode) {
                case 0:
                    // The entry is delivered only on success, and it may be null as noted above.
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntry);
                    break;
                case -1:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class CreateFolderTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener) {

            this.mParentFolderPath = parentFolderPath;
            this.mFolderName = folderName;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // For parent "/A" and name "B", the full path is "/A/B" and the split gives "",
                // "A", "B"; the leading slash produces the empty first part that the loop skips.
                String createFolderFullPath = this.mParentFolderPath + "/" + this.mFolderName;
                String[] folderPathArray = createFolderFullPath.split("/");
                String searchFolderPath = "";

                // Ignore the first element of the array
                for (int i = 1; i < folderPathArray.length; searchFolderPath += ("/" + folderPathArray[i++])) {
                    // Walks down one level at a time. In the example, it looks for "A" under "",
                    // then for "B" under "/A". The update clause appends the current part before
                    // incrementing i, so searchFolderPath always names the level that should
                    // contain folderPathArray[i].
                    mCloudEntry = getFolder(searchFolderPath, folderPathArray[i]);

                    // The first missing level stops the search, and creation goes ahead. Matching
                    // ignores case, so an existing "b" counts as "B".
                    if (mCloudEntry == null) {
                        mCloudEntry = null;
                        break;
                    } else {
                        // Every level up to and including the last was found, so the target
                        // already exists.
                        if (i == folderPathArray.length - 1) {
                            // The folder already exists
                            returnCode = -6;
                            // Returns -6 with mCloudEntry holding the existing folder, which
                            // onPostExecute passes on to the listener.
                            return returnCode;
                        }
                    }
                }

                // The path is built the same way as createFolderFullPath above.
                DropboxAPI.Entry entry = mApi.createFolder(this.mParentFolderPath + "/" + this.mFolderName);

                mCloudEntry = convertToCloudEntry(entry);

                if (mCloudEntry != null) {
                    // The type is set to "folder" whatever mime type the returned entry carries.
                    mCloudEntry.mType = "folder";
                    // Return code
                    returnCode = 0;
                } else {
                    // A null entry from the service leaves the code at -1 with this message.
                    mReturnMessage = "CloudEntry is null.";
                }

            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401 becomes -3; any other server status keeps -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Return code
                    returnCode = -3;
                }

            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // The cases cover every code doInBackground produces. Both 0 and -6 deliver an entry:
            // the new folder or the existing one.
            switch (returnCode) {
                case 0:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntry);
                    break;
                case -1:
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
                case -6:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, this.mCloudEntry);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }

    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mFilePath;
        private String mSharedLink = null;
        private String mReturnMessage = "";

        private CreateSharedLinkTask(String filePath, int id, CloudListener cloudListener) {

            this.mFilePath = filePath;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The return code
            int returnCode = -1;

            try {
                // The link's expiry and url are logged, and the url is passed through
                // CloudUtils.expandUrl before it is delivered.
                DropboxAPI.DropboxLink dropboxLink = mApi.share(this.mFilePath);
                log("link.expires = " + dropboxLink.expires);
                log("link.url = " + dropboxLink.url);
                mSharedLink = CloudUtils.expandUrl(dropboxLink.url);
                // Return code
                returnCode = 0;

            } catch (DropboxServerException e) {

                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();

                // Only 401 becomes -3; any other server status keeps -1.
                if (e.error == DropboxServerException._401_UNAUTHORIZED){
                    // Return code
                    returnCode = -3;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // Return code
                returnCode = -3;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {

            log("[" + returnCode + "][" + this.mReturnMessage + "]");

            // The cases cover 0, -1 and -3. On success, the payload is the shared link string
            // instead of a CloudEntry.
            switch (returnCode) {
                case 0:
                    log("mSharedLink = " + mSharedLink);
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, mSharedLink);
                    break;
                case -1:
                case -3:
                    this.mCloudListener.onReturn(this.mId, returnCode, this.mReturnMessage, null);
                    break;
            }

            super.onPostExecute(returnCode);
        }
    }
}
