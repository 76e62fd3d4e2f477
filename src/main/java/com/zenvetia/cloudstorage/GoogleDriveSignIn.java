/*
 * Connects a CloudBase provider to Google Drive. A GoogleApiClient handles interactive sign-in,
 * silent sign-in and sign-out. The account name and token kept in private SharedPreferences feed a
 * lazily built static credential and Drive client. Each Drive operation first calls isLoggedIn,
 * which builds or drops that client, then starts an AsyncTask on the thread-pool executor and
 * returns at once. The task makes the blocking Drive calls in doInBackground and reports through
 * CloudListener.onReturn in onPostExecute. The static client, credential and Drive fields are
 * shared by the singleton and all its tasks, and path lookups walk folders from the root one name
 * at a time, ignoring case.
 */
package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveSignIn extends CloudBase {
    /**
     * Request code passed to startActivityForResult in login, so the hosting Activity can
     * recognise the sign-in result when it comes back.
     */
    protected final static int REQUEST_ACCOUNT_PICKER = 9001;

    /**
     * Name of the private preferences file that holds the account name and token; clearAuth wipes
     * this whole file on logout.
     */
    private final static String PREFERENCES_NAME = "com_zenvetia_cloudstorage_GoogleDriveSignIn";
    private final static String KEY_ACCESS_TOKEN = "access_token";
    private final static String KEY_ACCESS_NAME = "access_name";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * MIME type Drive gives folders. The listing helpers separate files from folders by comparing
     * against it, and convertToCloudEntry turns it into the type string "folder".
     */
    private static final String GOOGLE_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Drive alias for the user's top-level folder. It is the starting point for every path walk
     * and the parent used when none is given.
     */
    private static final String GOOGLE_ROOT_ID = "root";

    /**
     * Upper bound applied to the per-file limit computed in getDriveInfo(), so the reported
     * maximum never exceeds it however much quota is free.
     */
    public static final long MAX_FILE_SIZE = 5000000000000L; // 5TB

    /**
     * Full Drive scope for the OAuth2 credential behind the Drive client; it is separate from the
     * narrower scopes requested in the sign-in options built by getApiClient.
     */
    private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive");

    /**
     * Cached credential, built on first use from the stored account name. It is set to null
     * whenever login state is lost, so the next getGoogleAccountCredential call rebuilds it.
     */
    private static GoogleAccountCredential mGoogleAccountCredential = null;
    /**
     * Drive client shared by all tasks. Task bodies call it directly and rely on isLoggedIn having
     * built it before they were started.
     */
    private static Drive mDrive;
    /**
     * Only one sign-in client exists at a time: getApiClient disconnects and replaces it, and the
     * connection callbacks read it back from this field.
     */
    private static GoogleApiClient mGoogleApiClient = null;

    /**
     * Single instance returned by getInstance; the constructor is private, so callers cannot
     * create others.
     */
    private static GoogleDriveSignIn mInstance = null;

    private static void log(String log) {
        Log.d(GoogleDriveSignIn.class.getName(), "" + log);
    }

    private GoogleDriveSignIn() {
        super();
    }

    /**
     * Creates the instance on first call. It is synchronized so that two threads calling at the
     * same moment cannot each create their own.
     */
    public static synchronized GoogleDriveSignIn getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleDriveSignIn();
        }
        return mInstance;
    }

    /**
     * Logged in means a non-empty account name is stored and a Drive client can be obtained. On
     * failure both cached objects are dropped. A later call, after a new name is stored, then
     * builds fresh ones instead of reusing a client bound to the old account.
     */
    @Override
    protected boolean isLoggedIn(Context context) {
        log("isLoggedIn()");

        boolean isLoggedIn = false;
        if (CloudUtils.checkValidString(loadName(context))
            && getDrive(context) != null) {
            isLoggedIn = true;
        } else {
            mGoogleAccountCredential = null;
            mDrive = null;
        }

        return isLoggedIn;
    }

    /**
     * This provider works with account sign-in rather than keys, so it always returns false and
     * stores nothing.
     */
    @Override
    protected boolean setKey(Context context, String... key) {
        log("setKey()");

        // Not support
        return false;
    }

    /**
     * Keys are not used here, so the result is always an empty array rather than null.
     */
    @Override
    protected String[] getKey(Context context) {
        log("getKey()");

        // Not support
        return new String[]{};
    }

    /**
     * Accepts either {accountName, token} or {accountName}. With two non-empty strings both are
     * stored, and the token is written only if the name write succeeded. If the second string is
     * empty, e.g. {"name", ""}, the name-only branch runs and only the name is stored.
     */
    @Override
    protected boolean setAccessTokenManually(Context context, String... accessToken) {
        log("setAccessTokenManually()");

        if (accessToken != null) {
            if (accessToken.length >= 2
                && CloudUtils.checkValidString(accessToken[0])
                && CloudUtils.checkValidString(accessToken[1])) {
                // accountName, token
                if (storeName(context, accessToken[0])
                    && storeToken(context, accessToken[1])) {
                    return true;
                }
            } else if (accessToken.length >= 1
                && CloudUtils.checkValidString(accessToken[0])) {
                // accountName
                return storeName(context, accessToken[0]);
            }
        }

        return false;
    }

    /**
     * Mirrors setAccessTokenManually: two elements when both name and token are stored, one
     * element when only the name is, and an empty array when no name is stored, even if a token
     * exists.
     */
    @Override
    protected String[] getAccessToken(Context context) {
        log("getAccessToken()");

        String accountName = loadName(context);
        String accessToken = loadToken(context);
        String[] token;

        if (CloudUtils.checkValidString(accountName)
            && CloudUtils.checkValidString(accessToken)) {
            token = new String[2];
            token[0] = accountName;
            token[1] = accessToken;
        } else if (CloudUtils.checkValidString(accountName)) {
            token = new String[1];
            token[0] = accountName;
        } else {
            token = new String[0];
        }

        return token;
    }

    /**
     * Sign-in is interactive. Once the client connects, the Google sign-in screen is launched from
     * contextForUI, which must be an Activity because it is cast to one. The method returns true
     * at once; id and cloudListener are not used here, so the outcome reaches the app only as that
     * Activity's result for REQUEST_ACCOUNT_PICKER.
     */
    @Override
    protected boolean login(final Context contextForUI, final Context contextForAuth, final int id, final CloudListener cloudListener) {
        log("login(): [" + contextForAuth + "]");

        getApiClient(contextForAuth, null, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // mGoogleApiClient is read when the callback runs, and at that point it is the
                // client getApiClient just built and connected.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                ((Activity) contextForUI).startActivityForResult(signInIntent, REQUEST_ACCOUNT_PICKER);
            }

            @Override
            public void onConnectionSuspended(int i) {
                log("login() onConnectionSuspended i = " + i);
            }
        });

        return true;
    }

    /**
     * Disconnects the client only if it is connected, but clears the field in every case, so a
     * client that is still connecting is dropped without being disconnected.
     */
    protected static void disConnectApi() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        mGoogleApiClient = null;
    }

    /**
     * Builds a fresh sign-in client, starts connecting it, and lets callback run once it is
     * connected. A null or empty accountName leaves the account unset; otherwise that account is
     * preset. Both option sets request an ID token for the server client id from resources, the
     * same three scopes, and the email.
     */
    private void getApiClient(final Context context, final String accountName, GoogleApiClient.ConnectionCallbacks callback) {
        log("getApiClient()");

        GoogleSignInOptions gso;

        // Any earlier client is torn down first, because mGoogleApiClient is a single static slot
        // that the callbacks read back.
        disConnectApi();

        if (accountName == null || accountName.length() <= 0) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")
                    , new Scope("https://www.google.com/m8/feeds/")
                    , new Scope("http://picasaweb.google.com/data/"))
                .requestEmail()
                .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")
                    , new Scope("https://www.google.com/m8/feeds/")
                    , new Scope("http://picasaweb.google.com/data/"))
                .setAccountName(accountName)
                .requestEmail()
                .build();
        }

        mGoogleApiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks(callback)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();

        // connect() returns before the connection is made; the work continues in
        // callback.onConnected.
        mGoogleApiClient.connect();
    }

    /**
     * Tries sign-in without showing UI. An empty account name is passed so that no account is
     * forced. On either path the client is disconnected before the result is handed to
     * handleSignInResult, which only writes to preferences.
     */
    private void signInSilently(final Context context) {
        log("signInSilently()");

        getApiClient(context, "", new GoogleApiClient.ConnectionCallbacks() {
            @SuppressWarnings({"MissingPermission", "ConstantConditions"})
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                if (opr != null) {
                    log("opr.isDone() = " + opr.isDone());
                    // isDone means a cached result is ready now. Otherwise the result arrives
                    // later through the callback, where the same two steps run.
                    if (opr.isDone()) {
                        // There's immediate result available.
                        GoogleSignInResult result = opr.get();
                        disConnectApi();
                        handleSignInResult(result, context);
                    } else {
                        // There's no immediate result ready, waits for the async callback.
                        opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                            @Override
                            public void onResult(@NonNull GoogleSignInResult result) {
                                disConnectApi();
                                handleSignInResult(result, context);
                            }
                        });
                    }
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                log("signInSilently() onConnectionSuspended i = " + i);
            }
        });
    }

    /**
     * Stores the account email as the account name and the ID token as the token. This happens
     * only when the result succeeded and both strings are non-empty. A null or failed result
     * stores nothing and reports nothing.
     */
    private void handleSignInResult(GoogleSignInResult result, Context context) {
        log("handleSignInResult()");

        if (result != null) {
            log("Result: [" + result.isSuccess() + "][" + result.getStatus().getStatusCode() + "]");

            if (result.isSuccess()) {
                // Signed in successfully, store the account name and token.
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    String accountName = acct.getEmail();
                    String token = acct.getIdToken();

                    log("Name: [" + acct.getDisplayName() + "][" + accountName + "]");

                    if (CloudUtils.checkValidString(accountName)
                        && CloudUtils.checkValidString(token)) {
                        storeName(context, accountName);
                        storeToken(context, token);
                    }
                }
            }
        }
    }

    /**
     * Connects a sign-in client and asks Google to sign out, then, without waiting for that call,
     * clears local preferences and reports to cloudListener. The listener gets 0 if the
     * preferences file was cleared and -1 otherwise. The sign-out callback only disconnects the
     * client, and the method itself always returns true.
     */
    @Override
    protected boolean logout(final Context context, final int id, final CloudListener cloudListener) {
        log("logout()");

        getApiClient(context, "", new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                log("GoogleApiClient: [" + mGoogleApiClient.isConnected() + "][" + mGoogleApiClient.isConnecting() + "]");

                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Status status) {
                            log("onResult: status = " + status);

                            disConnectApi();
                        }
                    });

                // Runs right after signOut is queued rather than after it completes, so local
                // state is cleared and reported whatever the sign-out result turns out to be.
                if (clearAuth(context)) {
                    cloudListener.onReturn(id, 0, "", null);
                } else {
                    cloudListener.onReturn(id, -1, "Clear auth failed.", null);
                }

                // Dropping the cached credential and Drive client, together with the cleared
                // account name, makes isLoggedIn fail until a new name is stored.
                mGoogleAccountCredential = null;
                mDrive = null;
            }

            @Override
            public void onConnectionSuspended(int i) {
                // A suspended connection is reported as a failed logout, and no local state is
                // cleared.
                log("logout() i = " + i);

                cloudListener.onReturn(id, -1, "Clear auth failed.", null);
            }
        });

        return true;
    }

    /**
     * Like each operation below, this returns whether the background task was started, not whether
     * it succeeded; false means no usable login. The outcome reaches cloudListener under the same
     * id. Tasks run on the shared thread pool, so several can be in flight at once and finish in
     * any order.
     */
    @Override
    protected boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
        log("getDriveInfo()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetDriveInfoTask(id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * extensionFilter is compared with the last dot-separated part of each name; an empty filter
     * lists every non-folder child.
     */
    @Override
    protected boolean listFiles(Context context, CloudEntry parentFolder, String extensionFilter, int id, CloudListener cloudListener) {
        log("listFiles()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new ListFilesTask(parentFolder, extensionFilter, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Looks for fileName among the files directly inside parentFolder; the match rules are in
     * GetFileByEntryTask.
     */
    @Override
    protected boolean getFile(Context context, CloudEntry parentFolder, String fileName, int id, CloudListener cloudListener) {
        log("getFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetFileByEntryTask(parentFolder, fileName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * directoryPath is resolved from the root by getIdFromPath before the name is searched.
     */
    @Override
    protected boolean getFile(Context context, String directoryPath, String fileName, int id, CloudListener cloudListener) {
        log("getFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetFileByPathTask(directoryPath, fileName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Here id is the Drive file id, and uniqueId is the value echoed back to the listener.
     */
    @Override
    protected boolean getFile(Context context, String id, int uniqueId, CloudListener cloudListener) {
        log("getFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetFileByIdTask(id, uniqueId, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * The size stored in sourceFile drives the free-space check and the progress total.
     */
    @Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener) {
        log("downloadFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new DownloadFileByEntryTask(targetFilePath, sourceFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Metadata is fetched by sourceFileId, and the size Drive reports is used for the space check
     * and progress.
     */
    @Override
    protected boolean downloadFile(Context context, String targetFilePath, String sourceFileId, int id, CloudListener cloudListener) {
        log("downloadFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new DownloadFileByIdTask(targetFilePath, sourceFileId, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * A null targetFolder uploads into the root.
     */
    @Override
    protected boolean uploadFile(Context context, CloudEntry targetFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener) {
        log("uploadFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new UploadFileTask(targetFolder, targetFileName, sourceFilePath, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Maps the file's extension to a MIME type through Android's MimeTypeMap; "photo.jpg" gives
     * "jpg" and then "image/jpeg". A name with no known extension yields null, and the upload then
     * sends that null as the file's type.
     */
    private String getMimeType(File file) {

        String type = null;
        Uri url = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.getPath());

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Moves the entry to the trash rather than deleting it outright; see DeleteFileTask.
     */
    @Override
    protected boolean deleteFile(Context context, CloudEntry file, int id, CloudListener cloudListener) {
        log("deleteFile()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new DeleteFileTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Searches the folders directly inside parentFolder by name, ignoring case.
     */
    @Override
    protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
        log("getFolder()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetFolderByIdTask(parentFolder, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * parentPath is walked from the root in the same way as for getFile by path.
     */
    @Override
    protected boolean getFolder(Context context, String parentPath, String folderName, int id, CloudListener cloudListener) {
        log("getFolder()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new GetFolderByPathTask(parentPath, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Inserts a new folder under parentFolder without checking whether one with that name already
     * exists.
     */
    @Override
    protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
        log("createFolder()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new CreateFolderByIdTask(parentFolder, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Creates each missing folder along parentPath plus folderName. If the final folder already
     * exists, it is reported as -6 along with that folder.
     */
    @Override
    protected boolean createFolder(Context context, String parentPath, String folderName, int id, CloudListener cloudListener) {
        log("createFolder()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new CreateFolderByPathTask(parentPath, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Makes the file readable by anyone and returns its content link.
     */
    @Override
    protected boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener cloudListener) {
        log("createSharedLink()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new CreateSharedLinkTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Removes the permission added by createSharedLink.
     */
    @Override
    protected boolean destroySharedLink(Context context, CloudEntry file, int id, CloudListener cloudListener) {
        log("destroySharedLink()");

        boolean isSuccess = false;

        if (isLoggedIn(context)) {
            new DestroySharedLinkTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Writes synchronously with commit(), so the return value says whether the value reached
     * storage. A null context or a null or empty token stores nothing and returns false.
     */
    public static boolean storeToken(Context context, String token) {
        boolean isSuccessful = false;

        if (context != null && token != null && token.length() > 0) {
            SharedPreferences savedSession = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSession.edit();
            editor.putString(KEY_ACCESS_TOKEN, token);
            isSuccessful = editor.commit();
        }

        return isSuccessful;
    }

    /**
     * Returns null when context is null or no token has been stored.
     */
    protected static String loadToken(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null) : null;
    }

    /**
     * Same rules as storeToken: commit() makes the result reliable, and a null context or an empty
     * name stores nothing.
     */
    public static boolean storeName(Context context, String name) {
        boolean isSuccessful = false;

        if (context != null && name != null && name.length() > 0) {
            SharedPreferences savedSession = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSession.edit();
            editor.putString(KEY_ACCESS_NAME, name);
            isSuccessful = editor.commit();
        }

        return isSuccessful;
    }

    /**
     * Returns null when context is null or no name has been stored; isLoggedIn treats that as
     * logged out.
     */
    protected static String loadName(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_ACCESS_NAME, null) : null;
    }

    /**
     * Rebuilds the credential from the stored account name and checks that a Drive client can be
     * obtained. It returns 0 on success and -1 otherwise, including when any step throws. The
     * stored token is first removed from Google Play services' token cache so it is not reused.
     * The work blocks, so it must run off the main thread, as in LoginTask.
     */
    public static int getGoogleAuth(Context context) {
        int errorCode = -1;

        try {
            // Forcing a rebuild makes getGoogleAccountCredential read the account name as it is
            // stored now.
            mGoogleAccountCredential = null;

            String token = loadToken(context);
            if (token != null) {
                GoogleAuthUtil.clearToken(context, token);
            }

            // getDrive keeps any existing mDrive, so a client using the new credential is only
            // built when the caller has nulled mDrive first.
            if (getGoogleAccountCredential(context) != null
                && getDrive(context) != null) {
                errorCode = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("Exception: " + e.getMessage());
        }

        return errorCode;
    }

    /**
     * Removes every key in the preferences file, both account name and token, in a single commit.
     */
    private boolean clearAuth(Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedSession.edit();
        return editor.clear().commit();
    }

    /**
     * Created once and then reused. The account name is read from preferences only at creation, so
     * a changed name takes effect only after this field is nulled.
     */
    private static synchronized GoogleAccountCredential getGoogleAccountCredential(Context context) {
        if (mGoogleAccountCredential == null) {
            mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
            mGoogleAccountCredential = mGoogleAccountCredential.setSelectedAccountName(loadName(context));
        }
        return mGoogleAccountCredential;
    }

    /**
     * Builds the client on first use over the Android HTTP transport with Gson parsing, authorised
     * by the cached credential.
     */
    private static synchronized Drive getDrive(Context context) {
        if (mDrive == null
            && getGoogleAccountCredential(context) != null) {
            // The root URL is the real service unless the run names another (system property
            // "google.drive.root.url", e.g. a local replacement server).
            mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mGoogleAccountCredential)
                    .setRootUrl(System.getProperty("google.drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
        }
        return mDrive;
    }

    /**
     * Fetches the account's About record in a blocking call and copies the quota fields. The
     * per-file limit is free space clamped to the range 0 to MAX_FILE_SIZE. With 15,000,000,000
     * total and 4,000,000,000 used it is 11,000,000,000. If used exceeds total the difference is
     * negative, and the limit becomes 0.
     */
    private CloudInfo getDriveInfo() throws IOException {
        CloudInfo cloudInfo = new CloudInfo();

        About about = mDrive.about().get().execute();

        if (about != null) {
            cloudInfo.mServiceProvider = 7;
            cloudInfo.mDisplayName = CloudUtils.filterNull(about.getName());
            cloudInfo.mTotalSpace = about.getQuotaBytesTotal();
            cloudInfo.mUsedSpace = about.getQuotaBytesUsedAggregate();
            cloudInfo.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace - cloudInfo.mUsedSpace));
        } else {
            cloudInfo = null;
        }

        return cloudInfo;
    }

    /**
     * Returns the first child folder whose name equals folderName ignoring case. It returns null
     * when no folder matches or the parent has no children.
     */
    private CloudEntry getFolder(String parentFolderId, String folderName) throws IOException {
        CloudEntry folder = null;

        List<CloudEntry> folders = getFolderListFromId(parentFolderId);
        if (folders != null) {
            for (CloudEntry f : folders) {
                if (f.mName.toLowerCase().equals(folderName.toLowerCase())) {
                    folder = f;
                    break;
                }
            }
        }

        return folder;
    }

    // Path parts that are not found are skipped; the id is only returned when the last part matches.
    @SuppressWarnings("ConstantConditions")
    private String getIdFromPath(String directoryPath) throws IOException {
        // The path is split on "/" and element 0 is never matched, so paths are expected to start
        // with "/". For "/Docs/Work" the parts are "", Docs and Work: Docs is looked up under
        // root, then Work under Docs. An empty path means the root itself, and each level costs a
        // full listing of the current folder.
        String entryId = GOOGLE_ROOT_ID;

        if (directoryPath.length() != 0) {
            String[] path = directoryPath.split("/");

            for (int i = 1; i < path.length; i++) {
                ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(entryId);
                if (cloudEntryList != null) {
                    for (CloudEntry f : cloudEntryList) {
                        if (f.mName != null
                                && f.mName.length() > 0
                                && f.mName.toLowerCase().equals(path[i].toLowerCase())) {
                            entryId = f.mId;
                            if (i == path.length - 1) {
                                return entryId;
                            }
                            break;
                        }
                    }
                }
            }

            // Reached only when the last part was not matched, so a non-empty path never resolves
            // to the root id.
            entryId = null;
        }

        return entryId;
    }

    /**
     * Blocking metadata fetch by id. An unknown id surfaces as an IOException, whose message the
     * tasks scan for 404.
     */
    private com.google.api.services.drive.model.File getEntryFromId(String fileId) throws IOException {
        return mDrive.files().get(fileId).execute();
    }

    /**
     * Lists every non-trashed direct child of parentId, following page tokens until Drive returns
     * none, so large folders are read in full. An empty folder gives null rather than an empty
     * list, and callers treat that the same as a failed listing.
     */
    private ArrayList<com.google.api.services.drive.model.File> getEntryListFromParentId(String parentId) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<>();

        // Search query for Drive's files.list. parentId is placed between single quotes exactly as
        // given.
        String q = "'" + parentId + "' in parents AND trashed = false";

        Drive.Files.List request = mDrive.files().list();
        request.setQ(q);

        do {
            FileList fileList = request.execute();

            result.addAll(fileList.getItems());
            request.setPageToken(fileList.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        if (result.size() <= 0) {
            result = null;
        }

        return result;
    }

    /**
     * Keeps non-folder children whose last dot-separated name part equals extensionFilter,
     * ignoring case. "report.final.PDF" splits into report, final and PDF, so the filter "pdf"
     * keeps it. A name with no dot, such as "README", has one part and is dropped whenever a
     * filter is set. With an empty filter every file is kept.
     */
    private ArrayList<CloudEntry> getFileListFromId(String parentId, String extensionFilter) throws IOException {
        ArrayList<CloudEntry> fileList = null;

        ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(parentId);
        if (entryList != null) {
            fileList = new ArrayList<>();

            for (com.google.api.services.drive.model.File f : entryList) {
                if (!f.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    CloudEntry cloudEntry = convertToCloudEntry(f);
                    // split takes a regular expression, hence the escaped dot.
                    String[] nameArray = cloudEntry.mName.split("\\.");
                    if (!CloudUtils.checkValidString(extensionFilter)
                        || (nameArray.length > 1
                        && nameArray[nameArray.length - 1].toLowerCase().equals(extensionFilter.toLowerCase()))) {
                        fileList.add(cloudEntry);
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * Same listing, but only folder children are kept. The result is null when the parent has no
     * children at all, and an empty list when it has only files.
     */
    private ArrayList<CloudEntry> getFolderListFromId(String id) throws IOException {
        ArrayList<CloudEntry> folderList = null;

        ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(id);
        if (entryList != null) {
            folderList = new ArrayList<>();

            for (com.google.api.services.drive.model.File f : entryList) {
                if (f.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    folderList.add(convertToCloudEntry(f));
                }
            }
        }

        return folderList;
    }

    /**
     * Maps Drive metadata to a CloudEntry. It returns null for a null file or one whose MIME type
     * is the literal "folder" in any case. The folder MIME type becomes "folder", and size is
     * clamped to at least 0. The path is left null, since entries here are addressed by mId.
     */
    private CloudEntry convertToCloudEntry(com.google.api.services.drive.model.File file) {
        if (file != null && (file.getMimeType() == null || file.getMimeType().compareToIgnoreCase("folder") != 0)) {

            CloudEntry entry = new CloudEntry();

            entry.mServiceProvider = 7;
            entry.mType = file.getMimeType().equals(GoogleDriveSignIn.GOOGLE_TYPE_FOLDER) ? "folder" : file.getMimeType();
            entry.mPath = null;
            entry.mName = file.getTitle();
            entry.mId = file.getId();
            entry.mFileSize = Math.max(0, CloudUtils.filterNull(file.getFileSize()));
            entry.mDownloadUrl = file.getWebContentLink();
            entry.mCreatedTime = null;
            // Dates are rendered as RFC 3339 text and passed through changeDateFormat. A parse or
            // other failure leaves that time null and is only logged, so one bad date never fails
            // the whole conversion.
            if (file.getCreatedDate() != null
                && CloudUtils.checkValidString(file.getCreatedDate().toStringRfc3339())) {
                try {
                    entry.mCreatedTime = CloudUtils.changeDateFormat(file.getCreatedDate().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                } catch (ParseException e) {
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }
            entry.mModifiedTime = null;
            if (file.getModifiedDate() != null
                && CloudUtils.checkValidString(file.getModifiedDate().toStringRfc3339())) {
                try {
                    entry.mModifiedTime = CloudUtils.changeDateFormat(file.getModifiedDate().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                } catch (ParseException e) {
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }
            entry.mHashCode = file.getMd5Checksum();
            entry.mThumbnailLink = file.getThumbnailLink();
            entry.mDescription = file.getDescription();
            entry.mAlternateLink = file.getAlternateLink();

            return entry;
        }

        return null;
    }

    /**
     * Re-authorises in the background and hands the result to the CloudStorageActivity passed as
     * contextForUI. The class is static, so it holds no outer instance and reaches the shared
     * static Drive field directly.
     */
    protected static class LoginTask extends AsyncTask<Void, Long, Integer> {
        private String mReturnMessage = "";
        private Context mContextForUI;
        private Context mContextForAuth;
        private int mId;

        protected LoginTask(Context contextForUI, Context contextForAuth, int id) {
            mContextForUI = contextForUI;
            mContextForAuth = contextForAuth;
            mId = id;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Clearing mDrive first is required, because getDrive keeps an existing client;
            // without this the new credential built in getGoogleAuth would not be used.
            mDrive = null;
            return getGoogleAuth(mContextForAuth);
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            // The code from getGoogleAuth, 0 or -1, becomes the result code passed to
            // finishAndReturn.
            if (result != -10000) {
                ((CloudStorageActivity) mContextForUI).finishAndReturn(mId, result, "", null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Reports 0 with the CloudInfo, or -1 with a message; a null About record is treated as a
     * failure.
     */
    private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean> {
        private CloudInfo mCloudInfo = new CloudInfo();
        private String mReturnMessage = "";
        private int mId;
        private CloudListener mCloudListener;

        private GetDriveInfoTask(int id, CloudListener cloudListener) {
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccessful;

            try {
                mCloudInfo = getDriveInfo();
                if (mCloudInfo != null) {
                    isSuccessful = true;
                } else {
                    isSuccessful = false;
                    mReturnMessage = "About is null.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                isSuccessful = false;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                isSuccessful = false;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudInfo);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * A parent with an empty id lists the root. The code is 0 even when the list is null because
     * the folder is empty. An IOException whose message contains 404 maps to -5, and any other
     * failure to -1.
     */
    private class ListFilesTask extends AsyncTask<Void, Long, Integer> {
        private ArrayList<CloudEntry> mCloudEntryList;
        private String mReturnMessage = "";
        private CloudEntry mParentFolder;
        private String mFilenameExtensions;
        private int mId;
        private CloudListener mCloudListener;

        private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener) {
            mParentFolder = parentFolder;
            mFilenameExtensions = filenameExtensions;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                if (CloudUtils.checkValidString(mParentFolder.mId)) {
                    mCloudEntryList = getFileListFromId(mParentFolder.mId, mFilenameExtensions);
                } else {
                    mCloudEntryList = getFileListFromId(GOOGLE_ROOT_ID, mFilenameExtensions);
                }

                errorCode = 0;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                // The 404 check reads the exception text, so it depends on the HTTP status
                // appearing in the message.
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntryList);

            super.onPostExecute(result);
        }
    }

    /**
     * Returns 0 with the first file in parentFolder whose name matches fileName ignoring case, or
     * 0 with null when none matches. An empty folder comes back as -1, because its listing is
     * null.
     */
    private class GetFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private CloudEntry mParentFolder;
        private String mFileName;
        private int mId;
        private CloudListener mCloudListener;

        private GetFileByEntryTask(CloudEntry parentFolder, String fileName, int id, CloudListener cloudListener) {
            mParentFolder = parentFolder;
            mFileName = fileName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                ArrayList<CloudEntry> cloudEntryList = getFileListFromId(mParentFolder.mId, null);
                if (cloudEntryList != null) {
                    for (CloudEntry f : cloudEntryList) {
                        if (f.mName != null
                            && f.mName.length() > 0
                            && f.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                            mCloudEntry = f;
                            break;
                        }
                    }

                    errorCode = 0;
                } else {
                    errorCode = -1;
                    mReturnMessage = "Fail to get entry list.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Same search as GetFileByEntryTask, run after the path is resolved; a path that does not
     * resolve gives -1 before any listing is made.
     */
    private class GetFileByPathTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mParentFolderPath;
        private String mFileName;
        private int mId;
        private CloudListener mCloudListener;

        private GetFileByPathTask(String parentFolderPath, String fileName, int id, CloudListener cloudListener) {
            mParentFolderPath = parentFolderPath;
            mFileName = fileName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                String id = getIdFromPath(mParentFolderPath);
                if (id != null) {
                    ArrayList<CloudEntry> cloudEntryList = getFileListFromId(id, null);
                    if (cloudEntryList != null) {
                        for (CloudEntry f : cloudEntryList) {
                            if (f.mName != null
                                && f.mName.length() > 0
                                && f.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                                mCloudEntry = f;
                                break;
                            }
                        }

                        errorCode = 0;
                    } else {
                        errorCode = -1;
                        mReturnMessage = "Fail to get entry list.";
                    }
                } else {
                    errorCode = -1;
                    mReturnMessage = "Invalid path.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Folders are rejected with -1, so only non-folder entries are returned. An IOException
     * mentioning 404 becomes -5.
     */
    private class GetFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mFileId;
        private int mId;
        private CloudListener mCloudListener;

        private GetFileByIdTask(String fileId, int id, CloudListener cloudListener) {
            mFileId = fileId;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                com.google.api.services.drive.model.File file = getEntryFromId(mFileId);
                if (file != null && !file.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    mCloudEntry = convertToCloudEntry(file);
                    if (mCloudEntry != null) {
                        errorCode = 0;
                    } else {
                        errorCode = -1;
                    }
                } else {
                    errorCode = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Streams a file's bytes to mTargetFilePath. Fresh metadata is fetched first, and a trashed
     * file gives -5. Otherwise the target is created if absent and opened, which overwrites it.
     * The size from the caller's entry must be strictly below free space, so a 100-byte file with
     * exactly 100 bytes free gives -4.
     */
    private class DownloadFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mTargetFilePath;
        private CloudEntry mSourceFile;
        private int mId;
        private CloudListener mCloudListener;

        private DownloadFileByEntryTask(String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener) {
            mTargetFilePath = targetFilePath;
            mSourceFile = sourceFile;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode = -1;
            FileOutputStream targetOutputStream = null;
            InputStream downloadInputStream = null;

            try {
                com.google.api.services.drive.model.File sourceFile = getEntryFromId(mSourceFile.mId);
                // getExplicitlyTrashed returns a Boolean that may be null, hence the null check
                // before it is unboxed.
                if (sourceFile == null || (sourceFile.getExplicitlyTrashed() != null && sourceFile.getExplicitlyTrashed())) {
                    errorCode = -5;
                    mReturnMessage = "Source file does not exist.";
                } else {
                    mCloudEntry = convertToCloudEntry(sourceFile);

                    File targetFile = new File(mTargetFilePath);
                    if (targetFile.exists() || targetFile.createNewFile()) {
                        if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
                            targetOutputStream = new FileOutputStream(targetFile);

                            // The request comes from the Drive client's request factory, so it
                            // carries the same credential as the metadata calls.
                            HttpResponse resp = mDrive.getRequestFactory()
                                    .buildGetRequest(new GenericUrl(sourceFile.getDownloadUrl()))
                                    .execute();

                            downloadInputStream = resp.getContent();

                            if (downloadInputStream != null) {
                                long actual = 0L;
                                long expect = mSourceFile.mFileSize;

                                byte[] buffer = new byte[1024];
                                int length;

                                // Copies 1 KiB at a time and reports the running total after each
                                // chunk. onProgress is called on the worker thread, not the UI
                                // thread.
                                while ((length = downloadInputStream.read(buffer)) != -1) {
                                    targetOutputStream.write(buffer, 0, length);

                                    actual += length;

                                    mCloudListener.onProgress(mId, actual, expect);
                                }

                                targetOutputStream.flush();

                                // Only a stream read to its end sets 0; a null content stream
                                // leaves -1 with an empty message.
                                errorCode = 0;
                            }
                        } else {
                            // Not enough storage size.
                            errorCode = -4;
                        }
                    } else {
                        errorCode = -1;
                        mReturnMessage = "Target file does not exist.";
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
                errorCode = -1;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            } finally {
                // Both streams are closed on every path. A failure while closing replaces the
                // message but keeps the error code already chosen.
                try {
                    if (targetOutputStream != null) {
                        targetOutputStream.close();
                    }
                    if (downloadInputStream != null) {
                        downloadInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as DownloadFileByEntryTask, except that the size for the space check and progress
     * comes from Drive's metadata, clamped to at least 0.
     */
    private class DownloadFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mTargetFilePath;
        private String mCloudEntryId;
        private int mId;
        private CloudListener mCloudListener;

        private DownloadFileByIdTask(String targetFilePath, String cloudEntryId, int id, CloudListener cloudListener) {
            mTargetFilePath = targetFilePath;
            mCloudEntryId = cloudEntryId;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode = -1;
            FileOutputStream targetOutputStream = null;
            InputStream downloadInputStream = null;

            try {
                com.google.api.services.drive.model.File sourceFile = getEntryFromId(mCloudEntryId);
                if (sourceFile == null || (sourceFile.getExplicitlyTrashed() != null && sourceFile.getExplicitlyTrashed())) {
                    errorCode = -5;
                    mReturnMessage = "Source file does not exist.";
                } else {
                    mCloudEntry = convertToCloudEntry(sourceFile);

                    File targetFile = new File(mTargetFilePath);
                    if (targetFile.exists() || targetFile.createNewFile()) {
                        long sourceFileSize = Math.max(0, CloudUtils.filterNull(sourceFile.getFileSize()));
                        if (sourceFileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
                            targetOutputStream = new FileOutputStream(targetFile);

                            HttpResponse resp = mDrive.getRequestFactory()
                                    .buildGetRequest(new GenericUrl(sourceFile.getDownloadUrl()))
                                    .execute();

                            downloadInputStream = resp.getContent();

                            if (downloadInputStream != null) {
                                long actual = 0L;
                                long expect = sourceFileSize;

                                byte[] buffer = new byte[1024];
                                int length;

                                while ((length = downloadInputStream.read(buffer)) != -1) {
                                    targetOutputStream.write(buffer, 0, length);

                                    actual += length;

                                    mCloudListener.onProgress(mId, actual, expect);
                                }

                                targetOutputStream.flush();

                                errorCode = 0;
                            }
                        } else {
                            // Not enough storage size.
                            errorCode = -4;
                        }
                    } else {
                        errorCode = -1;
                        mReturnMessage = "Target file does not exist.";
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
                errorCode = -1;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            } finally {
                try {
                    if (targetOutputStream != null) {
                        targetOutputStream.close();
                    }
                    if (downloadInputStream != null) {
                        downloadInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Checks that the local file exists and is no larger than the per-file limit from
     * getDriveInfo. It then inserts the file as a new Drive file under the target folder, or under
     * the root. Exceeding the limit gives -4, and any exception gives -1 without the 404 mapping.
     */
    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
        private String mReturnMessage = "";
        private CloudEntry mCloudEntry = null;
        private CloudEntry mTargetParentFolder;
        String mTargetFileName;
        private String mSourceFilePath;
        private int mId;
        private CloudListener mCloudListener;

        private UploadFileTask(CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener) {
            mTargetParentFolder = targetParentFolder;
            mTargetFileName = targetFileName;
            mSourceFilePath = sourceFilePath;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                final File sourceFile = new File(mSourceFilePath);

                if (sourceFile.exists()) {

                    // Quota is read again for every upload, so the limit reflects current free
                    // space at the cost of one extra request.
                    CloudInfo cloudInfo = getDriveInfo();
                    if (cloudInfo != null) {
                        if (sourceFile.length() <= cloudInfo.mMaxFileSize) {

                            String mimeType = getMimeType(sourceFile);
                            String parentId;
                            if (mTargetParentFolder == null) {
                                parentId = GOOGLE_ROOT_ID;
                            } else {
                                parentId = mTargetParentFolder.mId;
                            }

                            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                            body.setTitle(mTargetFileName);
                            body.setMimeType(mimeType);

                            // Set the parent folder.
                            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));

                            // file's content.
                            FileContent mediaContent = new FileContent(mimeType, sourceFile);

                            // The metadata body sets the title, the MIME type and a single parent.
                            // Drive allows several files with the same title, so an existing file
                            // is never replaced.
                            Drive.Files.Insert request = mDrive.files().insert(body, mediaContent);

                            MediaHttpUploader uploader = request.getMediaHttpUploader();

                            // Progress is reported only while the upload is in progress: a
                            // 1,000,000-byte file at progress 0.25 reports 250,000 of 1,000,000.
                            // With direct upload disabled the file goes up as a resumable upload
                            // in chunks of 262,144 bytes (4 × 64 KiB).
                            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                                @Override
                                public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                                    switch (mediaHttpUploader.getUploadState()) {
                                        case MEDIA_IN_PROGRESS:
                                            mCloudListener.onProgress(mId, (long) (sourceFile.length() * mediaHttpUploader.getProgress()), sourceFile.length());
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }).setChunkSize(4 * 64 * 1024).setDirectUploadEnabled(false);

                            // execute() blocks until every chunk has been sent, then returns the
                            // created file's metadata.
                            com.google.api.services.drive.model.File result = request.execute();
                            if (result != null) {
                                mCloudEntry = convertToCloudEntry(result);
                                if (mCloudEntry != null) {
                                    errorCode = 0;
                                } else {
                                    errorCode = -1;
                                    mReturnMessage = "Result is null.";
                                }
                            } else {
                                errorCode = -1;
                                mReturnMessage = "Result is null.";
                            }
                        } else {
                            // File is larger than the allowed size.
                            errorCode = -4;
                        }
                    } else {
                        errorCode = -1;
                        mReturnMessage = "Fail to get drive info.";
                    }
                } else {
                    errorCode = -1;
                    mReturnMessage = "File does not exist.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                errorCode = -1;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Moves the entry to Drive's trash. Listings skip trashed entries and downloads treat an
     * explicitly trashed source as missing, so the entry disappears from this provider. Any
     * failure gives -1, with no special case for 404.
     */
    private class DeleteFileTask extends AsyncTask<Void, Long, Boolean> {
        private String mReturnMessage = "";
        private CloudEntry mFile;
        private int mId;
        private CloudListener mCloudListener;

        private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener) {
            mFile = file;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccessful;

            try {
                mDrive.files().trash(mFile.mId).execute();
                isSuccessful = true;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                isSuccessful = false;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                isSuccessful = false;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, null);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Succeeds with a null entry when no child folder matches, so callers must check the entry and
     * not only the code. An empty parent fails, because its listing is null.
     */
    private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private CloudEntry mParentFolder;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;

        private GetFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
            mParentFolder = parentFolder;
            mFolderName = folderName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccessful;

            try {
                ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(mParentFolder.mId);
                if (cloudEntryList != null) {
                    for (CloudEntry f : cloudEntryList) {
                        if (f.mName != null
                            && f.mName.length() > 0
                            && f.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
                            mCloudEntry = f;
                            break;
                        }
                    }

                    isSuccessful = true;
                } else {
                    isSuccessful = false;
                    mReturnMessage = "Fail to get entry list.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                isSuccessful = false;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                isSuccessful = false;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Resolves the path first, then searches it as GetFolderByIdTask does; an unresolved path or
     * an empty folder gives -1.
     */
    private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mParentFolderPath;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;

        private GetFolderByPathTask(String directoryPath, String folderName, int id, CloudListener cloudListener) {
            mParentFolderPath = directoryPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccessful;

            try {
                String id = getIdFromPath(mParentFolderPath);
                if (id != null) {
                    ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(id);
                    if (cloudEntryList != null) {
                        for (CloudEntry f : cloudEntryList) {
                            if (f.mName != null
                                && f.mName.length() > 0
                                && f.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
                                mCloudEntry = f;
                                break;
                            }
                        }

                        isSuccessful = true;
                    } else {
                        isSuccessful = false;
                        mReturnMessage = "Fail to get entry list.";
                    }
                } else {
                    isSuccessful = false;
                    mReturnMessage = "Invalid path.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                isSuccessful = false;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                isSuccessful = false;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Inserts a content-less entry with the folder MIME type under the parent's id. A null
     * returned file still counts as success, with a null entry.
     */
    private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private CloudEntry mParentFolder;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;

        private CreateFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
            mParentFolder = parentFolder;
            mFolderName = folderName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccessful;

            try {
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(mFolderName);
                body.setMimeType("application/vnd.google-apps.folder");

                // Set the parent folder.
                body.setParents(Arrays.asList(new ParentReference().setId(mParentFolder.mId)));

                com.google.api.services.drive.model.File file = mDrive.files().insert(body).execute();
                if (file != null) {
                    mCloudEntry = convertToCloudEntry(file);

                    if (mCloudEntry != null) {
                        mCloudEntry.mType = "folder";
                    }

                    isSuccessful = true;
                } else {
                    isSuccessful = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                isSuccessful = false;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                isSuccessful = false;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Walks parentPath + "/" + folderName from the root, reusing each folder that exists and
     * creating each that does not. For parent "/A" and name "B" the parts are "", A and B: A is
     * found or created under root, then B under A. An existing B gives -6 with that folder.
     */
    private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private String mParentFolderPath;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;

        private CreateFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener) {
            mParentFolderPath = parentFolderPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode = 0;

            try {
                // An empty parentPath still works: "" + "/" + "B" splits into "" and B.
                String path = mParentFolderPath + "/" + mFolderName;
                String[] folderList = path.split("/");
                String parentId = GOOGLE_ROOT_ID;

                // Index 0 is the text before the first slash and is skipped, as in getIdFromPath.
                for (int i = 1; i < folderList.length; i++) {
                    // getFolder ignores case, so an existing folder "a" is reused for the part
                    // "A".
                    mCloudEntry = getFolder(parentId, folderList[i]);
                    if (mCloudEntry != null) {
                        if (i == folderList.length - 1) {
                            // Folder already exists.
                            errorCode = -6;
                            break;
                        }
                    } else {
                        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                        body.setTitle(folderList[i]);
                        body.setMimeType("application/vnd.google-apps.folder");

                        // Set the parent folder.
                        body.setParents(Arrays.asList(new ParentReference().setId(parentId)));

                        mCloudEntry = convertToCloudEntry(mDrive.files().insert(body).execute());

                        if (mCloudEntry != null) {
                            mCloudEntry.mType = "folder";
                        }
                    }

                    // A created entry that cannot be converted stops the walk with -1, leaving any
                    // folders already created in place.
                    if (mCloudEntry == null) {
                        errorCode = -1;
                        break;
                    }

                    // Each found or created folder becomes the parent of the next part.
                    parentId = mCloudEntry.mId;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                errorCode = -1;
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            // Both 0 and -6 pass the entry, so callers get the folder either way.
            switch (result) {
                case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;

                case -6:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;

                default:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Confirms the file exists, grants read access to anyone, and returns the webContentLink taken
     * from metadata fetched before the permission change. Failures in the permission step give -1
     * even if their message contains 404; only the lookup maps 404 to -5.
     */
    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private String mSharedLink = null;
        private String mReturnMessage = "";
        private CloudEntry mFile;
        private int mId;
        private CloudListener mCloudListener;

        private CreateSharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
            mFile = file;
            mId = id;
            mCloudListener = cloudListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                log("mFile.mId = " + mFile.mId);
                com.google.api.services.drive.model.File file = getEntryFromId(mFile.mId);
                if (file != null) {
                    try {
                        Permission permission = insertPermission(mFile.mId);
                        if (permission != null) {
                            log("Permission getValue() = " + permission.getValue());
                            log("Permission getType() = " + permission.getType());
                            log("Permission getRole() = " + permission.getRole());
                            log("Permission getId() = " + permission.getId());

                            mSharedLink = file.getWebContentLink();
                            errorCode = 0;
                        } else {
                            errorCode = -1;
                            mReturnMessage = "Return permission is null.";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                        errorCode = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                        errorCode = -1;
                    }
                } else {
                    mReturnMessage = "File not found.";
                    errorCode = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            // This task produces only 0, -1 or -5, so every result reaches the listener; 0 carries
            // the link string as its payload.
            switch (result) {
                case 0:
                    log("mSharedLink = " + mSharedLink);
                    mCloudListener.onReturn(mId, result, mReturnMessage, mSharedLink);

                    break;

                case -1:
                case -5:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;

                default:
                    break;
            }

            super.onPostExecute(result);
        }

        /**
         * Builds a permission of type "anyone" with role "reader", so anyone with the link can
         * read the file, and inserts it in a blocking call.
         */
        private Permission insertPermission(String fileID) throws IOException {
            log("insertPermission");

            Permission newPermission = new Permission();
            newPermission.setValue("default");
            newPermission.setType("anyone");
            newPermission.setRole("reader");

            return mDrive.permissions().insert(fileID, newPermission).execute();
        }
    }

    /**
     * Looks the file up, then deletes the permission whose id is "anyone". Success passes a null
     * payload; a lookup whose error mentions 404 gives -5, and other failures give -1.
     */
    private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private String mReturnMessage = "";
        private CloudEntry mFile;
        private int mId;
        private CloudListener mCloudListener;

        private DestroySharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
            mFile = file;
            mId = id;
            mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errorCode;

            try {
                log("mFile.mId = " + mFile.mId);

                com.google.api.services.drive.model.File file = getEntryFromId(mFile.mId);
                if (file != null) {
                    try {
                        deletePermission(mFile.mId);
                        errorCode = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                        errorCode = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                        errorCode = -1;
                    }
                } else {
                    mReturnMessage = "File not found.";
                    errorCode = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    errorCode = -5;
                } else {
                    errorCode = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                errorCode = -1;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            switch (result) {
                case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);

                    break;

                case -1:
                case -5:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;

                default:
                    break;
            }

            super.onPostExecute(result);
        }

        /**
         * Blocking call; an error from Drive surfaces as an IOException, which the task turns into
         * -1.
         */
        private void deletePermission(String fileID) throws IOException {
            log("deletePermission");

            mDrive.permissions().delete(fileID, "anyone").execute();
        }
    }
}
