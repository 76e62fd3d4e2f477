/*
 * Callbacks through which one recognition session reaches the app, from readiness through speech
 * to a single result or an error.
 */
package com.zenvetia.baiduspeechaar;

/**
 * What VoiceRecognizeManager reports to its user, the same for both engines.
 */
public interface VoiceRecognizeListener {

    void onReadyForSpeech();

    /**
     * Speech has begun. Listeners that show nothing for it need not override it.
     */
    default void onBeginningOfSpeech() {
    }

    /**
     * rmsDb is the input level at the moment of the call.
     */
    void onRmsChanged(float rmsDb);

    void onEndOfSpeech();

    /**
     * Listening has ended and the recognition is running.
     */
    void onRecognize();

    /**
     * The candidates, each followed by ";" ("cand1;cand2;"); the first is the best.
     */
    void onResult(String results);

    void onError(int errorCode, String message);
}
