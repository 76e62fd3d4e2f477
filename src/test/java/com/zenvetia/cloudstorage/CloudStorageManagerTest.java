/*
 * Checks how CloudStorageManager routes calls by the static service provider. With provider 0,
 * every call returns false and no callback is recorded. After app start, the stored Dropbox key
 * pair is readable. With a signed-in Dropbox session, getFile finds a file by folder name and
 * reports its path from the root. The manager and provider are shared static state, so stopApp
 * logs out, resets provider 0 and clears settings whenever a server was started, and then ends the
 * app session.
 */
package com.zenvetia.cloudstorage;

import android.app.Application;

import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cloudstandin.CloudStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cloud manager: the provider picks the backend (0: none), the app's one-string
 * Dropbox key is split into key and secret, and folder paths are asked for from the root.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final CloudStorageManager mManager = CloudStorageManager.getInstance();
    private final AppSession.CloudReturns mReturns = new AppSession.CloudReturns();
    private AppSession mRun;
    private CloudStandIn mCloud;

    @After
    public void stopApp() throws InterruptedException {
        if (mCloud != null) {
            mManager.logout(mApp, 2, mReturns);
            CloudStorageManager.setServiceProvider(0);
            AppSession.clearCloudSettings();
            mCloud.stop();
        }
        // mRun stays null in tests that never start the app, and it is passed to end as it is.
        AppSession.end(mRun);
    }

    @Test
    public void providerNoneRefusesEveryOperation() {
        CloudStorageManager.setServiceProvider(0);
        assertFalse(mManager.setKey(mApp, "key|secret"));
        assertFalse(mManager.login(mApp, mApp, 1, mReturns));
        assertFalse(mManager.isLoggedIn(mApp));
        assertFalse(mManager.createFolder(mApp, "", "Phone2PC", 5, mReturns));
        assertFalse(mManager.getFile(mApp, "Phone2PC", "a.pdf", 4, mReturns));
        assertFalse(mManager.uploadFile(mApp, new CloudEntry(), "a.pdf", "/tmp/a.pdf", 6, mReturns));
        assertFalse(mManager.logout(mApp, 2, mReturns));
        // last still being null shows that none of the refused calls reached the listener.
        assertEquals(null, mReturns.last);
    }

    @Test
    public void appStartStoresDropboxKeyAndSecretFromOneString() {
        mRun = AppSession.pastConsent();

        assertArrayEquals(new String[]{"placeholder_app_key", "placeholder_app_secret"},
                Dropbox.getInstance().getKey(mApp));
        // App start leaves the provider at 0, so no backend is chosen until one is set.
        assertEquals(0, CloudStorageManager.getServiceProvider());
    }

    @Test
    public void getFileAsksForTheFolderFromTheRoot() throws Exception {
        // The temporary directory is the server's store: a folder Phone2PC holding an empty a.pdf.
        File folder = Files.createTempDirectory("cloud").toFile();
        assertTrue(new File(folder, "Phone2PC").mkdir());
        assertTrue(new File(folder, "Phone2PC/a.pdf").createNewFile());
        mCloud = new CloudStandIn(0, folder, "Tester");
        // Only the API host and port are redirected here, whereas the unauthorized Dropbox test
        // also redirects the content server.
        System.setProperty("dropbox.api.server", "127.0.0.1");
        System.setProperty("dropbox.http.port", String.valueOf(mCloud.getPort()));
        // The sign-in, with the token the test gives the Dropbox session stand-in.
        System.setProperty("dropbox.oauth2.token", "test-token");
        AppSession.signInToDropbox(mReturns);

        // As CreatePDFAndUploadDlg looks up the uploaded PDF in its folder "Phone2PC".
        assertTrue(mManager.getFile(mApp, "Phone2PC", "a.pdf", 4, mReturns));
        // found holds request 4 and result 0. The CloudEntry path reads /Phone2PC/a.pdf from the
        // root, although the folder was passed without a leading slash.
        Object[] found = mReturns.next();
        assertEquals(4, found[0]);
        assertEquals(0, found[1]);
        assertEquals("/Phone2PC/a.pdf", ((CloudEntry) found[2]).mPath);
    }
}
