/*
 * Checks VoiceRecognizeManager under Robolectric in two ways. Release must detach the single
 * listener it registered on the Baidu EventManager, so a stopRecord afterwards completes without
 * an exception. Engine 0 must map the tag en-GB to the app's British English string.
 */
package com.zenvetia.baiduspeechaar;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.baidu.speech.EventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Baidu engine's teardown and the en-GB code. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizeManagerTest {

    /**
     * Builds the manager from the application context, a main-looper Handler and the ints 1, 2, 3;
     * both tests call release on what they get.
     */
    private static VoiceRecognizeManager manager() {
        return VoiceRecognizeManager.getInstance(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 1, 2, 3);
    }

    @Test
    public void baiduReleaseUnregistersTheAdapterAndALaterStopDoesNotCrash() {
        VoiceRecognizeManager manager = manager();
        EventManager baidu = ReflectionHelpers.getField(manager, "mEventManager");
        // The listener list is read by reflection and kept in a variable, so the emptiness check
        // after release looks at the very list the engine holds.
        List<?> listeners = ReflectionHelpers.getField(baidu, "mListeners");
        assertEquals(1, listeners.size());

        manager.release();
        assertTrue(listeners.isEmpty());
        manager.stopRecord();
    }

    @Test
    public void googleEngineKeepsEnGbAsBritishEnglish() {
        VoiceRecognizeManager manager = manager();
        manager.setSpeechEngine(0);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.voice_recognize_en_gb), manager.convertLocaleToVoiceLang("en-GB"));
        manager.release();
    }
}
