// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// The signed-in local account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String email, String idToken) {
        mEmail = email;
        mIdToken = idToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

    /**
     * Email before '@' here; Play services returns the profile name.
     */
    public String getDisplayName() {
        return mEmail.split("@")[0];
    }
}
