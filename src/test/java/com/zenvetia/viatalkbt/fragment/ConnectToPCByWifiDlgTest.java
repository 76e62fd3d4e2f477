/*
 * Checks that the connect-to-PC dialog can be opened and then dismissed through
 * SocketServerService's static calls while VoiceFileFragment's handler is still null, with the
 * dialog ending up hidden and no exception thrown.
 */
package com.zenvetia.viatalkbt.fragment;

import android.content.pm.PackageManager;

import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.service.SocketServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The PC connect dialog opened from the main menu closes before the voice-file screen ever opened. */
@RunWith(RobolectricTestRunner.class)
public class ConnectToPCByWifiDlgTest {

    @Test
    public void closingWithoutTheVoiceFileScreenDoesNotCrash() {
        // Marks BLE as present in the package manager before the activity is built, so
        // MainActivity's setup runs as on a BLE-capable phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceFileFragment.mVoiceFileHandler = null; // the voice-file screen has not opened

        SocketServerService.showConnectToPcDialog(activity); // as MainMenuFragment's file tile does
        SocketServerService.dismissConnectToPCWifiDialog();
        // Runs any work the dismissal posted to the main looper, so an exception from it fails the
        // test here and isShowing reflects the final state.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
