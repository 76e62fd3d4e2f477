// Stand-in for Crashlytics (com.crashlytics.android), the crash reporting kit handed to
// Fabric.with, which no registry serves. A plain no-op object: nothing is collected or sent.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
