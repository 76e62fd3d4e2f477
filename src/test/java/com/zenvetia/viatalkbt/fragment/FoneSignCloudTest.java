/*
 * Drives the fone-sign screen against a CloudStandIn server on a loopback port. The tests sign in
 * to either cloud from the setting button, check the account name that is stored and shown, and
 * sign out. A further test uploads a pending PDF whose share link must then reach the PC as BLE
 * chunks. startCloud points the Dropbox and Google Drive clients at the server through system
 * properties before each test, and stopCloud removes the server, the stored cloud settings and the
 * session afterwards. The package-private statics signIn and pickAndSignIn hold the
 * chooser-to-sign-in sequence that both flows share.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.phone2pc.main.SettingActivity;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cloudstandin.CloudStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on the cloud stand-in (127.0.0.1): sign in to Dropbox and to Google Drive from the sign screen's setting button,
 * the account name shown, sign out; a pending PDF uploaded to the Phone2PC folder and its share link sent to the PC over BLE.
 */
@RunWith(RobolectricTestRunner.class)
public class FoneSignCloudTest {

    private CloudStandIn mCloud;
    private AppSession mApp;

    /** Starts the cloud stand-in and points the clients at it (the README's settings). */
    @Before
    public void startCloud() throws Exception {
        // The properties below read the port and base URL back from this server, so they can only
        // be set once it is constructed; the name passed here is the account name the tests expect
        // to see shown.
        mCloud = new CloudStandIn(0, Files.createTempDirectory("cloud").toFile(), "Local Tester");
        System.setProperty("dropbox.api.server", "127.0.0.1");
        System.setProperty("dropbox.content.server", "127.0.0.1");
        System.setProperty("dropbox.http.port", String.valueOf(mCloud.getPort()));
        System.setProperty("google.drive.root.url", mCloud.getBaseUrl() + "/");
        System.setProperty("dropbox.oauth2.token", "local");
    }

    @After
    public void stopCloud() throws Exception {
        // Resetting the cloud settings and the provider index after each test keeps a signed-in
        // state or a provider choice from carrying into the next test.
        mCloud.stop();
        AppSession.clearCloudSettings();
        CloudStorageManager.setServiceProvider(0);
        AppSession.end(mApp);
    }

    @Test
    public void dropboxSignInShowsTheAccountAndSignsOut() throws Exception {
        signInShowsTheAccountAndSignsOut(0);
    }

    @Test
    public void googleDriveSignInShowsTheAccountAndSignsOut() throws Exception {
        signInShowsTheAccountAndSignsOut(1);
    }

    /** cloud: the row in the cloud dialog (0 Dropbox, 1 Google). */
    private void signInShowsTheAccountAndSignsOut(int cloud) throws Exception {
        mApp = AppSession.atMainMenu();
        MainActivity activity = mApp.activity;
        PreferenceInfoManager preferences = PreferenceInfoManager.getInstance(activity);
        signIn(activity, cloud);
        // Sign-in finishes asynchronously, so the test polls until the stored user name is
        // non-empty before comparing it.
        AppSession.until(() -> preferences.getCloudUser().length() > 0);
        assertEquals("Local Tester", preferences.getCloudUser());
        // A separately built SettingActivity must show the same name in its cloud info view, so
        // the name is checked outside the sign screen as well.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView account = settings.findViewById(R.id.tv_cloud_info);
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals("Local Tester", account.getText().toString());

        // the setting button again: the logout question
        activity.findViewById(R.id.btn_setting).performClick();
        ((AlertDialog) AppSession.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the logout confirmed by the positive button finish on the main looper; only then
        // can the manager report signed out and the stored user be empty.
        ShadowLooper.idleMainLooper();
        assertFalse(CloudStorageManager.getInstance().isLoggedIn(activity));
        assertEquals("", preferences.getCloudUser());
    }

    @Test
    public void pendingPdfUploadedToPhone2PcAndItsLinkSentOverBle() throws Exception {
        mApp = AppSession.atMainMenu();
        MainActivity activity = mApp.activity;
        // the PDF that an earlier export left pending
        byte[] pdf = "%PDF-1.4 signed form".getBytes("US-ASCII");
        // The file goes under Global.SKSDDirPDFPath and its path is saved as the pending PDF that
        // the sign screen's start button acts on.
        File file = new File(Global.SKSDDirPDFPath, "form.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pdf);
        PreferenceInfoManager.getInstance(activity).setPDFPath(file.getPath());
        activity.findViewById(R.id.linearLayout_fonesign).performClick();
        ShadowLooper.idleMainLooper();
        // Empties the shared outgoing BLE list under its monitor after the screen has opened, so
        // only chunks caused by the start button are compared below.
        synchronized (Global.mCCList) {
            Global.mCCList.clear();
        }
        activity.findViewById(R.id.btn_start).performClick();
        // "upload the PDF?" yes; not signed in yet: the cloud is picked and signed in first
        ((AlertDialog) AppSession.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 0 of the cloud dialog is Dropbox, so the upload goes through the Dropbox client.
        pickAndSignIn(activity, 0);
        // The server keeps uploads under its folder, so Phone2PC/form.pdf there is where the
        // uploaded bytes must land.
        File uploaded = new File(mCloud.mFolder, "Phone2PC/form.pdf");
        // Builds the expected link packet with the same PacketManager call, for the server's base
        // URL plus /s/Phone2PC/form.pdf, and splits it into 19-byte chunks to compare one by one.
        List<byte[]> link = CommonUtility.splitData(PacketManager.createSharedLinPacket(mCloud.getBaseUrl() + "/s/Phone2PC/form.pdf", (byte) 0), 19);
        // Waits until at least as many chunks as expected are queued; the exact count is asserted
        // afterwards, so an extra chunk still fails.
        AppSession.until(() -> Global.mCCList.size() >= link.size());
        assertArrayEquals(pdf, Files.readAllBytes(uploaded.toPath()));
        synchronized (Global.mCCList) {
            assertEquals(link.size(), Global.mCCList.size());
            for (int i = 0; i < link.size(); i++) {
                assertArrayEquals(link.get(i), Global.mCCList.get(i));
            }
        }
    }

    /** Opens the sign screen, taps its setting button, picks the cloud and runs its sign-in screen. */
    static void signIn(MainActivity activity, int cloud) throws Exception {
        // Idling after the tile click lets the sign screen attach before its setting button is
        // looked up on the activity.
        activity.findViewById(R.id.linearLayout_fonesign).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_setting).performClick();
        pickAndSignIn(activity, cloud);
    }

    /** In the cloud dialog, picks the cloud and runs its sign-in screen. */
    static void pickAndSignIn(MainActivity activity, int cloud) throws Exception {
        // Idles first so the CloudDialog fragment added by the previous click is attached and can
        // be found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CloudDialog");
        ListView list = chooser.getDialog().findViewById(R.id.listview);
        // The row's view is taken from the adapter, and the row index is passed as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(cloud, null, list), cloud, cloud);
        ShadowLooper.idleMainLooper();
        // Robolectric records a started activity without launching it, so CloudStorageActivity is
        // built by hand from the captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity signIn = Robolectric.buildActivity(CloudStorageActivity.class, intent).setup().get();
        // When the sign-in screen asked for a result (null otherwise), its own request intent is
        // fed back as a RESULT_OK result.
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        if (google != null) {
            // the account chooser returns the account it signed in
            shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_OK, google.intent);
        }
    }
}
