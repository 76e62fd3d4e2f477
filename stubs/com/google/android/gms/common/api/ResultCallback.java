// Stand-in for Google Play services' sign-in classes (com.google.android.gms.*): Play services
// cannot run under Robolectric and is not served as a plain library.
// Receives a PendingResult's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
