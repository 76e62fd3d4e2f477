package com.zenvetia.viatalkbt.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.service.SocketServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: with the dongle connected each tile opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
    }

    @After
    public void close() throws InterruptedException {
        mApp.close();
    }

    @Test
    public void eachTileOpensItsScreen() {
        // PHONE2PC greys out the dongle's tiles until it is connected.
        assertFalse(mApp.activity.findViewById(R.id.linearLayout_mouse).isEnabled());
        mApp.connectDongle();
        int[] tiles = {R.id.linearLayout_viaTalk, R.id.linearLayout_mouse, R.id.linearLayout_fonesign,
                R.id.linearLayout_brief, R.id.linearLayout_voice_to_text};
        Class<?>[] screens = {TextInputFragment.class, MouseFragment.class, FoneSignFragment.class,
                BriefFragment.class, VoiceFileFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            Fragment screen = mApp.openTile(tiles[i]);
            assertEquals(screens[i], screen.getClass());
            assertTrue(screen.isResumed() && screen.getView().isShown());
            mApp.activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }

        // File transfer: the first tap shows the Wi-Fi tips; with Wi-Fi up and a PC announced
        // (the socket server records its address) the screen opens.
        ConnectivityManager cm = (ConnectivityManager) mApp.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        SocketServerService.setDestinationAddress(new InetSocketAddress("127.0.0.2", 1111));
        mApp.openTile(R.id.linearLayout_file_transfer);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof WifiTipsDlg);
        ViewPager pages = tips.findViewById(R.id.tip_wifi_main_frame);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View start = pages.getChildAt(i).findViewById(R.id.button_start_using);
            if (start.isShown()) {
                AppSession.tap(start);
            }
        }
        assertFalse(tips.isShowing());
        assertEquals(FileFragment.class, mApp.openTile(R.id.linearLayout_file_transfer).getClass());
    }
}
