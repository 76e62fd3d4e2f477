// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Token source of the app and of google-api-client-android's GoogleAccountCredential
// (getToken, invalidateToken). The token is a plain local token made from the account name; no
// server is asked.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new GoogleAuthException("No account selected.");
        }
        return "local-token." + accountName;
    }

    /**
     * Does nothing here; Play services drops the token from its local cache.
     */
    public static void invalidateToken(Context context, String token) {
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
