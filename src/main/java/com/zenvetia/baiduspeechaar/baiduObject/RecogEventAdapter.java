/*
 * Turns the Baidu EventManager's callbacks into typed IRecogListener calls by matching the event
 * name string. The JSON of asr.partial and asr.finish events is parsed through RecogResult, and
 * volume events are parsed inline. The other events are passed on without their parameters. Every
 * call goes straight to the one listener given at construction, on whatever thread the engine
 * delivers the event.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the Baidu EventManager: turns its named events and their JSON parameters into
 * IRecogListener calls. Unknown events are ignored.
 */
public class RecogEventAdapter implements EventListener {

    /**
     * Never null-checked, so it must be non-null before the first event arrives.
     */
    private IRecogListener mListener;

    public RecogEventAdapter(IRecogListener listener) {
        mListener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if ("asr.loaded".equals(name)) {
            mListener.onOfflineLoaded();
        } else if ("asr.unloaded".equals(name)) {
            mListener.onOfflineUnLoaded();
        } else if ("asr.ready".equals(name)) {
            mListener.onAsrReady();
        } else if ("asr.begin".equals(name)) {
            mListener.onAsrBegin();
        } else if ("asr.end".equals(name)) {
            mListener.onAsrEnd();
        } else if ("asr.partial".equals(name)) {
            // One asr.partial event carries exactly one of a final result, a partial result or an
            // NLU result, told apart by result_type; an event that matches none of them is
            // dropped.
            RecogResult recogResult = RecogResult.parseJson(params);
            if (recogResult.isFinalResult()) {
                mListener.onAsrFinalResult(recogResult.getResultsRecognition(), recogResult);
            } else if (recogResult.isPartialResult()) {
                mListener.onAsrPartialResult(recogResult.getResultsRecognition(), recogResult);
            } else if (recogResult.isNluResult() && data != null) {
                mListener.onAsrOnlineNluResult(new String(data, offset, length));
            }
        } else if ("asr.finish".equals(name)) {
            RecogResult recogResult = RecogResult.parseJson(params);
            // A finish without an "error" field counts as success, while missing or non-JSON
            // params count as error -1.
            if (recogResult.hasError()) {
                mListener.onAsrFinishError(recogResult.getError(), recogResult.getSubError(),
                        recogResult.getDesc(), params, recogResult);
            } else {
                mListener.onAsrFinish(recogResult);
            }
        } else if ("asr.long-speech.finish".equals(name)) {
            mListener.onAsrLongFinish();
        } else if ("asr.exit".equals(name)) {
            mListener.onAsrExit();
        } else if ("asr.volume".equals(name) && params != null) {
            try {
                JSONObject json = new JSONObject(params);
                mListener.onAsrVolume(json.getInt("volume-percent"), json.getInt("volume"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("asr.audio".equals(name)) {
            mListener.onAsrAudio(data, offset, length);
        }
    }
}
