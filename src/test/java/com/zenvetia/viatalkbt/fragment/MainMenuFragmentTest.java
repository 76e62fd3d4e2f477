/*
 * Drives the main menu. Tiles stay disabled until the dongle connects and grey out again when the
 * GATT link drops with an error status; with the dongle up, each tile opens its fragment and back
 * returns to the menu. File transfer is followed end to end: Wi-Fi tips, the connect dialog, the
 * Wi-Fi credentials packet written to the dongle, then a PcStandIn announcing itself and
 * connecting. After that, the same tile opens FileFragment directly. mServer holds the socket
 * service created only by that test and is destroyed before the session closes.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import pcstandin.PcStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: with the dongle connected each tile opens its screen; File transfer first links the PC over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {
    private AppSession mApp;
    /**
     * Null unless a test creates the service; close checks it before destroying.
     */
    private ServiceController<SocketServerService> mServer;

    @Before
    public void start() {
        mApp = new AppSession();
    }

    @After
    public void close() throws InterruptedException {
        if (mServer != null) {
            mServer.destroy();
        }
        mApp.close();
    }

    @Test
    public void aLinkLostWithAnErrorStatusGreysTheTilesOutAgain() {
        mApp.connectDongle();
        assertTrue(mApp.activity.findViewById(R.id.linearLayout_mouse).isEnabled());
        // The dongle goes out of range: the link ends with status 19 (remote end closed it).
        BluetoothGatt gatt = ReflectionHelpers.getField(BLEManager.getInstance(mApp.activity), "mBLEGatt");
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertFalse(mApp.activity.findViewById(R.id.linearLayout_mouse).isEnabled());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        // PHONE2PC greys out the dongle's tiles until it is connected.
        assertFalse(mApp.activity.findViewById(R.id.linearLayout_mouse).isEnabled());
        mApp.connectDongle();
        // Parallel arrays: tiles[i] must open an instance of screens[i].
        int[] tiles = {R.id.linearLayout_viaTalk, R.id.linearLayout_mouse, R.id.linearLayout_fonesign,
                R.id.linearLayout_brief, R.id.linearLayout_voice_to_text};
        Class<?>[] screens = {TextInputFragment.class, MouseFragment.class, FoneSignFragment.class,
                BriefFragment.class, VoiceFileFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            Fragment screen = mApp.openTile(tiles[i]);
            assertEquals(screens[i], screen.getClass());
            // isResumed together with isShown confirms that the fragment is actually on screen,
            // not merely added.
            assertTrue(screen.isResumed() && screen.getView().isShown());
            // Back returns to the menu so the next tile can be tapped.
            mApp.activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }

        // File transfer: the first tap shows the Wi-Fi tips; with Wi-Fi up and no PC known yet their
        // Start opens the connect dialog, whose spinner is gone once the password check answers.
        ConnectivityManager cm = (ConnectivityManager) mApp.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected with SSID Office; the SSID later appears in the packet sent
        // to the dongle.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf((WifiManager) mApp.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The socket service is created here, before the tile is tapped, so it exists while the
        // connect dialog runs.
        mServer = Robolectric.buildService(SocketServerService.class).create();
        mApp.openTile(R.id.linearLayout_file_transfer);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof WifiTipsDlg);
        // Pages through the tips and taps Start on the last page, after which the tips dialog must
        // be closed.
        AppSession.tapStartOnLastPage(tips.findViewById(R.id.tip_wifi_main_frame), R.id.button_start_using);
        assertFalse(tips.isShowing());
        // until the password check has answered and its spinner is gone
        AppSession.until(() -> AppSession.topDialog() instanceof ConnectToPCByWifiDlg);
        Dialog connect = AppSession.topDialog();
        // If a progress dialog were still on top, topDialog would return it and this assertion
        // would fail.
        assertTrue("no spinner left over the connect dialog", connect instanceof ConnectToPCByWifiDlg);

        // Password and Start: the Wi-Fi packet goes to the dongle, and the PC it reaches connects.
        ((EditText) connect.findViewById(R.id.editText_wifi_password)).setText("secret");
        AppSession.tap(connect.findViewById(R.id.button_startConnect));
        mApp.drainQueues();
        List<byte[]> sent = mApp.written(Define.BLE.UUID_CC_CHAR);
        // The expected chunks for SSID Office, the IP string and port in the call, and password
        // secret must be the last ones written, so the comparison starts at sent.size() minus
        // packet.size().
        List<byte[]> packet = CommonUtility.splitData(PacketManager.createInitialWifiConnectionPacket(
                "Office", "0.0.0.0", 1111, "secret"), 19);
        for (int i = 0; i < packet.size(); i++) {
            assertArrayEquals(packet.get(i), sent.get(sent.size() - packet.size() + i));
        }
        // The PC connects to SocketServerService.SERVER_PORT on loopback from its own local
        // address and serves files from a temporary folder.
        PcStandIn pc = new PcStandIn(new InetSocketAddress("127.0.0.1", SocketServerService.SERVER_PORT),
                InetAddress.getByName("127.0.0.2"), Files.createTempDirectory("pc").toFile());
        AppSession.announce(pc);
        // button_back appears only once the PC has connected, so the test waits for it before
        // tapping.
        AppSession.until(() -> connect.findViewById(R.id.button_back).isShown());
        AppSession.tap(connect.findViewById(R.id.button_back));
        // With a PC now known, the same tile opens FileFragment instead of the tips.
        assertEquals(FileFragment.class, mApp.openTile(R.id.linearLayout_file_transfer).getClass());
    }
}
