/*
 * Hosts the interactive sign-in for the selected cloud backend. CloudStorageManager.login calls
 * startLogin, which keeps the listener in a static field and launches this activity with the
 * provider and the transaction id as extras. onCreate hands the sign-in to the backend, and
 * onResume or onActivityResult picks up its outcome. The outcome goes out through finishAndReturn,
 * which reports at most once and closes the activity.
 */
package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Runs a backend's sign-in with itself as the UI context and reports the outcome to the caller's
 * listener as onReturn(id, 0 or -1), then finishes. Google: the sign-in intent's result (request
 * 9001) is stored and checked by GoogleDriveSignIn.LoginTask. Dropbox: when the OAuth flow comes
 * back (onResume), the session's token is stored.
 */
public class CloudStorageActivity extends Activity {

    private static final String EXTRA_SERVICE_PROVIDER = "CloudServiceProvider";
    private static final String EXTRA_ID = "CloudTransactionId";

    /**
     * A listener cannot travel in an intent, so the one of the sign-in in progress is kept here.
     */
    private static CloudListener mCloudListener = null;

    private int mServiceProvider;
    private int mId;
    private boolean mIsLoginStarted = false;
    /**
     * True once the activity has left the front; onResume uses it to tell a Dropbox flow that has
     * come back from the first resume.
     */
    private boolean mIsPaused = false;

    static void startLogin(Context contextForUI, int serviceProvider, int id, CloudListener cloudListener) {
        mCloudListener = cloudListener;
        Intent intent = new Intent(contextForUI, CloudStorageActivity.class);
        intent.putExtra(EXTRA_SERVICE_PROVIDER, serviceProvider);
        intent.putExtra(EXTRA_ID, id);
        // A context that is not an activity has no task to start into, so startActivity needs the
        // new-task flag from it.
        if (!(contextForUI instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        contextForUI.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as 0, which getCloud maps to no backend, so the login then fails at
        // once.
        mServiceProvider = getIntent().getIntExtra(EXTRA_SERVICE_PROVIDER, 0);
        mId = getIntent().getIntExtra(EXTRA_ID, 0);

        CloudBase cloud = CloudStorageManager.getCloud(mServiceProvider);
        // The activity itself is the UI context, so screens the backend starts for a result report
        // back to onActivityResult here.
        if (cloud != null && cloud.login(this, getApplicationContext(), mId, mCloudListener)) {
            mIsLoginStarted = true;
        } else {
            finishAndReturn(mId, -1, "Login failed.", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Dropbox flow runs outside this activity; its outcome is known once the session holds
        // it, or once this activity comes back to the front without it.
        if (mServiceProvider == 6 && mIsLoginStarted && !isFinishing()) {
            Dropbox dropbox = Dropbox.getInstance();
            DropboxAPI<AndroidAuthSession> api = dropbox.getApi(getApplicationContext());
            AndroidAuthSession session = api != null ? api.getSession() : null;
            // Example: right after onCreate the first onResume sees no finished authentication and
            // no pause, so it waits. Once the flow has taken the front and this activity resumes
            // again, mIsPaused is true, and a missing success becomes a failure.
            if (session != null && session.authenticationSuccessful()) {
                session.finishAuthentication();
                if (dropbox.storeAuth(session, getApplicationContext())) {
                    finishAndReturn(mId, 0, "", null);
                } else {
                    finishAndReturn(mId, -1, "Store auth failed.", null);
                }
            } else if (session == null || mIsPaused) {
                finishAndReturn(mId, -1, "Authentication failed.", null);
            }
        }
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left alone; a failed or cancelled sign-in gives a null account
        // and reports -1.
        if (requestCode == GoogleDriveSignIn.REQUEST_ACCOUNT_PICKER) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInAccount account = result != null && result.isSuccess() ? result.getSignInAccount() : null;
            // Short-circuit order: the token is stored only if the name was, and LoginTask runs
            // only if both were stored.
            if (account != null
                    && GoogleDriveSignIn.storeName(getApplicationContext(), account.getEmail())
                    && GoogleDriveSignIn.storeToken(getApplicationContext(), account.getIdToken())) {
                // The activity is not finished here, so it stays open while LoginTask runs.
                new GoogleDriveSignIn.LoginTask(this, getApplicationContext(), mId).execute();
            } else {
                finishAndReturn(mId, -1, "Sign-in failed.", null);
            }
        }
    }

    /**
     * Reports to the listener of the sign-in in progress, once, and closes this activity.
     */
    public void finishAndReturn(int id, int code, String message, Object data) {
        // The static listener is cleared before the call, so a second finishAndReturn, or a late
        // callback, reaches nobody.
        CloudListener cloudListener = mCloudListener;
        mCloudListener = null;
        if (cloudListener != null) {
            cloudListener.onReturn(id, code, message, data);
        }
        finish();
    }
}
