// Stand-in for the Baidu speech SDK's com.baidu.speech.EventManager (the SDK is not served by any
// registry). The recognition engine is not rebuilt: this replays the SDK's event sequence, with its
// JSON parameters, on the main looper as the SDK calls back. The recognized text is what the run
// sets in the system property "baidu.speech.text"; asr.start takes it and clears the property, so
// one setting is one utterance. With no text set, the session ends with asr.finish error 7
// (no match), as the SDK does after listening to silence.
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManager {

    public static final String TEXT_PROPERTY = "baidu.speech.text";

    private final List<EventListener> mListeners = new ArrayList<EventListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mSession = new Object();   // token of the replayed session's events

    EventManager() {
    }

    public void registerListener(EventListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        mListeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr.kws.load".equals(name)) {
            post("asr.loaded", null, 0, null);
        } else if ("asr.kws.unload".equals(name)) {
            post("asr.unloaded", null, 0, null);
        } else if ("asr.start".equals(name)) {
            mHandler.removeCallbacksAndMessages(mSession);
            String text = System.getProperty(TEXT_PROPERTY);
            System.clearProperty(TEXT_PROPERTY);
            replay(text);
        } else if ("asr.cancel".equals(name)) {
            mHandler.removeCallbacksAndMessages(mSession);
            post("asr.exit", "{}", 0, null);
        }
        // asr.stop only ends the recording early; the replayed session ends on its own.
    }

    private void replay(String text) {
        try {
            post("asr.ready", "{}", 100, mSession);
            if (text == null || text.length() == 0) {
                post("asr.finish", new JSONObject().put("error", 7).put("sub_error", 7001)
                        .put("desc", "No recognition result match.").toString(), 3000, mSession);
                post("asr.exit", "{}", 3050, mSession);
                return;
            }
            post("asr.begin", "{}", 300, mSession);
            post("asr.volume", new JSONObject().put("volume-percent", 40).put("volume", 400).toString(), 400, mSession);
            post("asr.partial", result(text, "partial_result"), 600, mSession);
            post("asr.end", "{}", 900, mSession);
            post("asr.partial", result(text, "final_result"), 1000, mSession);
            post("asr.finish", new JSONObject().put("error", 0).put("sub_error", 0)
                    .put("desc", "Speech Recognize success.").toString(), 1050, mSession);
            post("asr.exit", "{}", 1100, mSession);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String result(String text, String type) throws JSONException {
        return new JSONObject().put("results_recognition", new JSONArray().put(text))
                .put("best_result", text).put("result_type", type).put("error", 0).toString();
    }

    private void post(final String name, final String params, long delayMillis, Object token) {
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            }
        }, token, SystemClock.uptimeMillis() + delayMillis);
    }
}
