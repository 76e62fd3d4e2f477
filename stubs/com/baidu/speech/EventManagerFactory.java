// Stand-in for the Baidu speech SDK's com.baidu.speech.EventManagerFactory (the SDK is not served
// by any registry). It hands out the replaying EventManager stand-in; only "asr" is known.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        return "asr".equals(name) ? new EventManager() : null;
    }
}
