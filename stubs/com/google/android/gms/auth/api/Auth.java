// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Entry point of the sign-in API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
