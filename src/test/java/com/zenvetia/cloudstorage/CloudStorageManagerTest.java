package com.zenvetia.cloudstorage;

import android.app.Application;
import android.content.Intent;

import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cloudstandin.CloudStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, the cloud manager: the provider picks the backend (0: none), the app's one-string
 * Dropbox key is split into key and secret, and folder paths are asked for from the root.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final CloudStorageManager mManager = CloudStorageManager.getInstance();
    /** The last onReturn: {id, code, data}. */
    private Object[] mReturned;
    private AppSession mRun;
    private final CloudListener mListener = new CloudListener() {
        public void onReturn(int id, int code, String message, Object data) {
            mReturned = new Object[]{id, code, data};
        }

        public void onProgress(int id, long progress, long total) {
        }
    };

    @After
    public void stopApp() throws InterruptedException {
        AppSession.end(mRun);
    }

    @Test
    public void providerNoneRefusesEveryOperation() {
        CloudStorageManager.setServiceProvider(0);
        assertFalse(mManager.setKey(mApp, "key|secret"));
        assertFalse(mManager.login(mApp, mApp, 1, mListener));
        assertFalse(mManager.isLoggedIn(mApp));
        assertFalse(mManager.createFolder(mApp, "", "Phone2PC", 5, mListener));
        assertFalse(mManager.getFile(mApp, "Phone2PC", "a.pdf", 4, mListener));
        assertFalse(mManager.uploadFile(mApp, new CloudEntry(), "a.pdf", "/tmp/a.pdf", 6, mListener));
        assertFalse(mManager.logout(mApp, 2, mListener));
        assertEquals(null, mReturned);
    }

    @Test
    public void appStartStoresDropboxKeyAndSecretFromOneString() {
        mRun = AppSession.pastConsent();

        assertArrayEquals(new String[]{"placeholder_app_key", "placeholder_app_secret"},
                Dropbox.getInstance().getKey(mApp));
        assertEquals(0, CloudStorageManager.getServiceProvider());
    }

    @Test
    public void getFileAsksForTheFolderFromTheRoot() throws Exception {
        File folder = Files.createTempDirectory("cloud").toFile();
        assertTrue(new File(folder, "Phone2PC").mkdir());
        assertTrue(new File(folder, "Phone2PC/a.pdf").createNewFile());
        CloudStandIn cloud = new CloudStandIn(0, folder, "Tester");
        System.setProperty("dropbox.api.server", "127.0.0.1");
        System.setProperty("dropbox.http.port", String.valueOf(cloud.getPort()));
        try {
            CloudStorageManager.setServiceProvider(6);
            assertTrue(mManager.setKey(mApp, "key|secret"));
            // The sign-in, with the token the test gives the Dropbox session stand-in.
            System.setProperty("dropbox.oauth2.token", "test-token");
            assertTrue(mManager.login(mApp, mApp, 1, mListener));
            Intent signIn = shadowOf(mApp).getNextStartedActivity();
            Robolectric.buildActivity(CloudStorageActivity.class, signIn).setup();
            assertArrayEquals(new Object[]{1, 0, null}, mReturned);

            // As CreatePDFAndUploadDlg looks up the uploaded PDF in its folder "Phone2PC".
            assertTrue(mManager.getFile(mApp, "Phone2PC", "a.pdf", 4, mListener));
            mReturned = null;
            AppSession.until(() -> mReturned != null, 10000);
            assertEquals(4, mReturned[0]);
            assertEquals(0, mReturned[1]);
            assertEquals("/Phone2PC/a.pdf", ((CloudEntry) mReturned[2]).mPath);
        } finally {
            mManager.logout(mApp, 2, mListener);
            CloudStorageManager.setServiceProvider(0);
            System.clearProperty("dropbox.api.server");
            System.clearProperty("dropbox.http.port");
            System.clearProperty("dropbox.oauth2.token");
            cloud.stop();
        }
    }
}
