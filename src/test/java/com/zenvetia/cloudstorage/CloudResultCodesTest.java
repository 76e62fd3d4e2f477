/*
 * Drives CloudStorageManager against local HTTP servers to see how logout and cloud failures reach
 * the AppSession.CloudReturns listener. Each recorded callback is an array of request code, result
 * code and payload. The Google tests first sign in through signInToGoogle, which points the Drive
 * root URL at a CloudStandIn server. The Dropbox test points the Dropbox hosts and port at a
 * server that answers every request with 401. stopServers logs out whatever provider is still set,
 * resets provider 0 and the cloud settings, and then stops both servers, so each test starts
 * clean.
 */
package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloudstandin.CloudStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud backends' results: Google's sign-out keeps its client until the sign-out
 * callback disconnects it, and result codes -5 (Google, file not on the server) and -3 (Dropbox,
 * unauthorized) reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudResultCodesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final CloudStorageManager mManager = CloudStorageManager.getInstance();
    private CloudStandIn mCloud;
    private HttpServer mUnauthorized;
    /**
     * Tests read its callbacks either one expected call at a time through next() or as the latest
     * one through last.
     */
    private final AppSession.CloudReturns mReturns = new AppSession.CloudReturns();

    @After
    public void stopServers() {
        // Logout is tried only while a provider is set, since provider 0 refuses every operation.
        // Idling the main looper lets its callback run before the settings are cleared.
        if (CloudStorageManager.getServiceProvider() != 0) {
            mManager.logout(mApp, 99, mReturns);
            ShadowLooper.idleMainLooper();
        }
        CloudStorageManager.setServiceProvider(0);
        AppSession.clearCloudSettings();
        if (mCloud != null) {
            mCloud.stop();
        }
        if (mUnauthorized != null) {
            mUnauthorized.stop(0);
        }
    }

    @Test
    public void googleLogoutDisconnectsItsClientInTheSignOutCallback() throws Exception {
        signInToGoogle();

        assertTrue(mManager.logout(mApp, 2, mReturns));
        // The client is fetched after logout has returned true but before the looper idles, so it
        // is the client that the pending sign-out callback must disconnect.
        GoogleApiClient client = ReflectionHelpers.getStaticField(GoogleDriveSignIn.class, "mGoogleApiClient");
        ShadowLooper.idleMainLooper();
        // After idling, the callback reports request code 2 with result 0 and no payload.
        assertArrayEquals(new Object[]{2, 0, null}, mReturns.last);
        assertFalse(client.isConnected() || client.isConnecting());
    }

    @Test
    public void googleSharedLinkOfAFileNotOnTheServerReportsMinus5() throws Exception {
        signInToGoogle();
        CloudEntry missing = new CloudEntry();
        missing.mId = "676f6e652e706466"; // the stand-in's id of "gone.pdf", which it does not hold

        // The manager call and the direct GoogleDriveSignIn call must each report -5 for an id the
        // server does not hold, under their own request codes, 7 and then 8.
        mManager.createSharedLink(mApp, missing, 7, mReturns);
        assertArrayEquals(new Object[]{7, -5, null}, mReturns.next());
        GoogleDriveSignIn.getInstance().destroySharedLink(mApp, missing, 8, mReturns);
        assertArrayEquals(new Object[]{8, -5, null}, mReturns.next());
    }

    @Test
    public void dropboxFolderAndSharedLinkUnauthorizedReportMinus3() throws Exception {
        // a Dropbox server that refuses the token
        mUnauthorized = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 401 answer. The JSON body's length is sent as the content
        // length before the body is written.
        mUnauthorized.createContext("/", ex -> {
            byte[] body = "{\"error\": \"Invalid access token\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mUnauthorized.start();
        // These system properties send both Dropbox hosts to the local server on its chosen port.
        // The server refuses this token like any other.
        System.setProperty("dropbox.api.server", "127.0.0.1");
        System.setProperty("dropbox.content.server", "127.0.0.1");
        System.setProperty("dropbox.http.port", String.valueOf(mUnauthorized.getAddress().getPort()));
        System.setProperty("dropbox.oauth2.token", "revoked-token");
        AppSession.signInToDropbox(mReturns);

        // as CreatePDFAndUploadDlg makes its folder, then the link of the uploaded PDF
        mManager.createFolder(mApp, "", "Phone2PC", 5, mReturns);
        assertArrayEquals(new Object[]{5, -3, null}, mReturns.next());
        CloudEntry pdf = new CloudEntry();
        pdf.mPath = "/Phone2PC/a.pdf";
        mManager.createSharedLink(mApp, pdf, 6, mReturns);
        assertArrayEquals(new Object[]{6, -3, null}, mReturns.next());
    }

    /** Signs in to Google Drive on the cloud stand-in through CloudStorageActivity and the account chooser. */
    private void signInToGoogle() throws Exception {
        // The server is built on a fresh, empty temporary directory, and its base URL becomes the
        // Drive root the client uses.
        mCloud = new CloudStandIn(0, Files.createTempDirectory("cloud").toFile(), "Local Tester");
        System.setProperty("google.drive.root.url", mCloud.getBaseUrl() + "/");
        // Provider 3 routes calls to the Google Drive backend that the sign-in below goes through.
        CloudStorageManager.setServiceProvider(3);
        mManager.login(mApp, mApp, 1, mReturns);
        // login starts CloudStorageActivity from the application. That intent is built into a real
        // activity, which after idling starts the account chooser for a result.
        Activity signIn = Robolectric.buildActivity(CloudStorageActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult chooser = shadowOf(signIn).getNextStartedActivityForResult();
        // Returning the chooser's own intent with RESULT_OK completes the sign-in, and the
        // listener must then get request 1 with result 0.
        shadowOf(signIn).receiveResult(chooser.intent, Activity.RESULT_OK, chooser.intent);
        assertArrayEquals(new Object[]{1, 0, null}, mReturns.next());
    }
}
