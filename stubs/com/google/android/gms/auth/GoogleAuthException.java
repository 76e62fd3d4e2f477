// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Checked exception of GoogleAuthUtil, which google-api-client-android's
// GoogleAccountCredential catches.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
