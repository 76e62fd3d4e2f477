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
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.main.StandInRun;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;

import cloudstandin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job: sign in to Dropbox and to Google Drive (their stand-in on 127.0.0.1) from the sign screen's setting button; the account name is shown; sign out. */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {

    static final String[] SETTINGS = {"dropbox.api.server", "dropbox.content.server", "dropbox.http.port", "google.drive.root.url", "dropbox.oauth2.token"};

    private CloudStandIn mCloud;

    /** Starts the cloud stand-in and points the clients at it (the README's settings). */
    @Before
    public void startCloud() throws Exception {
        mCloud = new CloudStandIn(0, Files.createTempDirectory("cloud").toFile(), "Local Tester");
        String[] values = {"127.0.0.1", "127.0.0.1", String.valueOf(mCloud.getPort()), mCloud.getBaseUrl() + "/", "local"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
    }

    @After
    public void stopCloud() {
        mCloud.stop();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        CloudStorageManager.setServiceProvider(0);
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
        MainActivity activity = StandInRun.startToMainMenu();
        PreferenceInfoManager preferences = PreferenceInfoManager.getInstance(activity);
        signIn(activity, cloud);
        StandInRun.until(() -> preferences.getCloudUser().length() > 0);
        assertEquals("Local Tester", preferences.getCloudUser());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView account = settings.findViewById(R.id.tv_cloud_info);
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals("Local Tester", account.getText().toString());

        // the setting button again: the logout question
        activity.findViewById(R.id.btn_setting).performClick();
        ((AlertDialog) StandInRun.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(CloudStorageManager.getInstance().isLoggedIn(activity));
        assertEquals("", preferences.getCloudUser());
    }

    /** Opens the sign screen, taps its setting button, picks the cloud and runs its sign-in screen. */
    static void signIn(MainActivity activity, int cloud) throws Exception {
        activity.findViewById(R.id.linearLayout_fonesign).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_setting).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CloudDialog");
        ListView list = chooser.getDialog().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(cloud, null, list), cloud, cloud);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity signIn = Robolectric.buildActivity(CloudStorageActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        if (google != null) {
            // the account chooser returns the account it signed in
            shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_OK, google.intent);
        }
    }
}
