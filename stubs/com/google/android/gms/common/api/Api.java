// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
