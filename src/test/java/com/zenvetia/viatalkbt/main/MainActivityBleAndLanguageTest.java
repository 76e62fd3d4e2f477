/*
 * Checks three MainActivity duties with BLE reported as present. The callback it exposes through
 * Global queues the disconnect packet. The BLE service connection it binds is released when the
 * activity is destroyed. The language reply loads the recognizer's supported codes. Private fields
 * are read with ReflectionHelpers, so renaming mServiceConnection or mSupportedCountryCode breaks
 * these tests.
 */
package com.zenvetia.viatalkbt.main;

import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The disconnect packet, the BLE service binding and the language-ready message. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBleAndLanguageTest {

    @Before
    public void phoneWithBle() {
        // A new process: CrashPromotionWifiTest's preferences (consent given) outlive it.
        AppSession.newProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Forget-device (the setting screens' runDisconnected) queues the disconnect packet, not the connect one. */
    @Test
    public void runDisconnectedQueuesTheDisconnectPacket() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing after setup drops whatever start-up queued, so only runDisconnected's chunks
        // are compared.
        Global.mCCList.clear();
        Global.mViaTalkAppCallback.runDisconnected();

        List<String> queued = new ArrayList<>();
        // Copies the chunks while holding the list's monitor, so another thread that synchronizes
        // on it cannot change the list mid-loop.
        synchronized (Global.mCCList) {
            for (byte[] chunk : Global.mCCList) {
                queued.add(Arrays.toString(chunk));
            }
        }
        List<String> expected = new ArrayList<>();
        // The expected chunks are the disconnect packet passed through splitData with 19, compared
        // in order, so a connect packet or a different chunking fails the check.
        for (byte[] chunk : CommonUtility.splitData(PacketManager.createDiagnosisDisconnectPacket(), 19)) {
            expected.add(Arrays.toString(chunk));
        }
        assertEquals(expected, queued);
    }

    @Test
    public void destroyUnbindsTheBleService() throws InterruptedException {
        AppSession app = AppSession.pastConsent();
        // mServiceConnection is the connection the activity bound; finding it among the bound
        // connections shows the bind went through.
        ServiceConnection ble = ReflectionHelpers.getField(app.activity, "mServiceConnection");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(ble));

        // Walks the lifecycle down to destroy, where the unbind must happen; close afterwards
        // still ends the session.
        app.controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(ble));
        app.close();
    }

    /** The recognizer's language reply (receiver_system_language_finish) loads the engine's language list. */
    @Test
    public void languageReadyMessageLoadsTheSupportedLanguages() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posted messages, including the language reply, before the field is read.
        ShadowLooper.idleMainLooper();

        Object codes = ReflectionHelpers.getField(Global.mVoiceRecognizeManager, "mSupportedCountryCode");
        // A non-null field shows the list was loaded; its contents are not checked.
        assertNotNull(codes);
    }
}
