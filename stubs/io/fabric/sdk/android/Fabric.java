// Stand-in for Fabric (io.fabric.sdk.android), the crash reporting service's start-up library,
// which no registry serves. It reports nothing: with() only accepts the kits and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
