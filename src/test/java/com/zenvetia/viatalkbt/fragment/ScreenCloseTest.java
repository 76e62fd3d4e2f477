/*
 * For the mouse and voice-file screens in turn, opens the tile, goes back, and checks that
 * Global.mCurrentFragmentID is 6 again. It then pauses and resumes MainActivity and checks that a
 * language-details broadcast was sent.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Instrumentation;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mouse and voice-file screens hand the current id back to the menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCloseTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
        mApp.connectDongle();
    }

    @After
    public void close() throws InterruptedException {
        mApp.close();
    }

    @Test
    public void mouseAndVoiceFileScreensLeaveTheMenuIdAndResumeRefreshesLanguages() {
        for (int tile : new int[]{R.id.linearLayout_mouse, R.id.linearLayout_voice_to_text}) {
            mApp.openTile(tile);
            mApp.activity.onBackPressed();
            ShadowLooper.idleMainLooper();
            // Back from either screen must leave the id at 6, the menu's value in this test.
            assertEquals(6, Global.mCurrentFragmentID);

            // Clears the broadcasts recorded so far, so only those sent by this pause and resume
            // count; it runs for each tile, so each screen is checked on its own.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            // The instrumentation pauses and resumes the existing activity instead of rebuilding
            // it.
            instrumentation.callActivityOnPause(mApp.activity);
            instrumentation.callActivityOnResume(mApp.activity);
            ShadowLooper.idleMainLooper();
            boolean refreshed = false;
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                refreshed |= RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS.equals(sent.getAction());
            }
            assertTrue("languages refreshed after " + tile, refreshed);
        }
    }
}
