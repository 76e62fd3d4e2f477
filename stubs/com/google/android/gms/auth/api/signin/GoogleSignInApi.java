// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Signs in a local account without a password: the account name is the system property
// "google.signin.account" (default "tester@local.test"). The sign-in intent carries that name; the
// activity that started it gets it back as its result data and reads it through
// getSignInResultFromIntent (no data: the sign-in was cancelled). Like Play services' account
// chooser, it puts the account (type com.google) on the device, so GoogleAccountCredential finds it;
// where the platform refuses that, the account must already be there.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        String name = System.getProperty("google.signin.account", "tester@local.test");
        try {
            AccountManager.get(client.getContext()).addAccountExplicitly(new Account(name, "com.google"), null, null);
        } catch (SecurityException e) {
            // Only the account's authenticator may add it; the account must then exist already.
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(EXTRA_ACCOUNT_NAME, name);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data != null ? data.getStringExtra(EXTRA_ACCOUNT_NAME) : null;
        if (name == null || name.length() == 0) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(name, "local-id-token." + name), new Status(0));
    }

    /** Always not signed in: its only caller, GoogleDriveSignIn.signInSilently, is never called. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
    }

    /**
     * Only reports success here; unlike Play services, nothing is signed out and the added device
     * account stays.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(0));
    }
}
