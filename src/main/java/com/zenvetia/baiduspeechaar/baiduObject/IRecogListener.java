/*
 * One method per Baidu recognizer event; RecogEventAdapter picks the method by event name and
 * parses the event's JSON parameters first.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

/**
 * The Baidu recognizer's events, as RecogEventAdapter hands them on.
 */
public interface IRecogListener {

    void onAsrReady();

    void onAsrBegin();

    void onAsrEnd();

    void onAsrPartialResult(String[] results, RecogResult recogResult);

    void onAsrFinalResult(String[] results, RecogResult recogResult);

    void onAsrFinish(RecogResult recogResult);

    /**
     * descResp is the untouched JSON of the asr.finish event, kept for details that the parsed
     * fields lack.
     */
    void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String descResp, RecogResult recogResult);

    void onAsrOnlineNluResult(String nluResult);

    void onOfflineLoaded();

    void onOfflineUnLoaded();

    void onAsrLongFinish();

    void onAsrVolume(int volumePercent, int volume);

    void onAsrAudio(byte[] data, int offset, int length);

    void onAsrExit();
}
