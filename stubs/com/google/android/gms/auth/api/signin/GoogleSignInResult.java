// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Outcome of a sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public Status getStatus() {
        return mStatus;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
