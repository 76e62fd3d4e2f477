/*
 * Robolectric test that drives VoiceRecognizeManager on the main looper. Setup takes the shared
 * instance, selects speech engine 1 and records every onResult and onError call as a string in
 * mHeard. Each test starts recording, then advances the main looper clock so the queued events
 * run. The text to be recognised is set through a system property. Teardown releases the manager,
 * clears that property and calls AppSession.newProcess before the next test.
 */
package com.zenvetia.baiduspeechaar;

import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.baidu.speech.EventManager;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Engine 1: the Baidu SDK's named events (here the SDK stand-in's replay) pass through
 * RecogEventAdapter into VoiceRecognizeManager and reach its VoiceRecognizeListener.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduResultMappingTest {

    /**
     * Callbacks are kept in the order they arrive; counting the entries is how the tests check
     * that a single callback fired.
     */
    private final List<String> mHeard = new ArrayList<>();
    private VoiceRecognizeManager mManager;

    @Before
    public void baiduEngine() {
        mManager = VoiceRecognizeManager.getInstance(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 1, 2, 3);
        mManager.setSpeechEngine(1);
        mManager.setListener(new VoiceRecognizeListener() {
            public void onReadyForSpeech() {
            }

            public void onRmsChanged(float rmsDb) {
            }

            public void onEndOfSpeech() {
            }

            public void onRecognize() {
            }

            public void onResult(String results) {
                mHeard.add("result " + results);
            }

            public void onError(int errorCode, String message) {
                mHeard.add("error " + errorCode);
            }
        });
    }

    @After
    public void release() {
        mManager.release();
        System.clearProperty(EventManager.TEXT_PROPERTY);
        AppSession.newProcess();
    }

    @Test
    public void spokenTextReachesOnResultOnce() {
        System.setProperty(EventManager.TEXT_PROPERTY, "hello");
        mManager.startRecord();
        // The utterance's events, partial result included, up to asr.exit.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        // Exactly one entry shows that the partial result did not also come through onResult.
        assertEquals(1, mHeard.size());
        assertEquals("result hello", mHeard.get(0));
    }

    @Test
    public void silenceReachesOnErrorAsNoMatch() {
        // With the text property unset, the replayed events carry no result, and the longer clock
        // advance lets that sequence run to its end.
        mManager.startRecord();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);

        assertEquals(1, mHeard.size());
        assertEquals("error " + SpeechRecognizer.ERROR_NO_MATCH, mHeard.get(0));
    }
}
