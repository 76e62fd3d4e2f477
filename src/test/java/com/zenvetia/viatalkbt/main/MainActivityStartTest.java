/*
 * Follows the first start. MainActivity shows a consent AlertDialog with the main layout hidden.
 * Clicking the dialog's positive button stores consent, closes the dialog and shows the tip
 * layout. A new process per test ensures that no earlier consent suppresses the dialog.
 * consentDialog is package-visible so other tests in this package can find the dialog the same
 * way.
 */
package com.zenvetia.viatalkbt.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts, asks for privacy consent, and accepting goes on to the guide. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void phoneWithBle() {
        // A new process: no consent stored from an earlier test in this JVM.
        AppSession.newProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Returns the first shown dialog that is still showing, is an AlertDialog and has a positive
     * button, or null if there is none. The isShowing check matters because ShadowDialog also
     * lists dialogs that were already dismissed.
     */
    static AlertDialog consentDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void acceptingConsentShowsTheGuide() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The application object must implement Global.ViaTalkAppCallback, which the other tests
        // reach through Global.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Global.ViaTalkAppCallback);
        AlertDialog consent = consentDialog();
        assertNotNull(consent);
        // The main layout stays hidden while consent is pending.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_main).getVisibility());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper work posted by the click before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceInfoManager.getInstance(activity).getPrivacyValue());
        assertFalse(consent.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_tip).getVisibility());
        // Accepting consent must not close the app.
        assertFalse(activity.isFinishing());
    }
}
