package com.zenvetia.viatalkbt.utility;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.ConfirmUrlDlg;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.manager.PacketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Packets reach the dongle as the BLE writes that Global.mCCList queues for BLEService (splitData),
 * and text reaches the PC as HID key pairs in Global.mKeyboardList (convertAsciiToHidCode).
 */
@RunWith(RobolectricTestRunner.class)
public class PacketSplitAndHidTest {

    private AppSession mApp;

    @After
    public void stopService() throws InterruptedException {
        AppSession.end(mApp);
    }

    @Test
    public void connectionTestQueuesEachPacketAsTwentyByteWritesInOrder() {
        mApp = AppSession.pastConsent();
        MainActivity activity = mApp.activity;
        activity.onMenuItemClick(new RoboMenuItem(R.id.menu_connect_test));

        // Each write: the serial byte 0x01, then the next 19 bytes of the packet, zero-padded.
        List<byte[]> expected = new ArrayList<>();
        for (byte[] packet : new byte[][]{PacketManager.createDiagnosisPacket(),
                PacketManager.createAppInfoPacket(activity), PacketManager.createDeviceInfoPacket()}) {
            for (int start = 0; start < packet.length; start += 19) {
                byte[] write = new byte[20];
                write[0] = 0x01;
                System.arraycopy(Arrays.copyOfRange(packet, start, start + 19), 0, write, 1, 19);
                expected.add(write);
            }
        }
        synchronized (Global.mCCList) {
            assertEquals(expected.size(), Global.mCCList.size());
            for (int i = 0; i < expected.size(); i++) {
                assertArrayEquals("write " + i, expected.get(i), Global.mCCList.get(i));
            }
        }
    }

    @Test
    public void packetFillingWholeWritesGetsNoEmptyExtraWrite() {
        assertEquals(2, CommonUtility.splitData(new byte[38], 19).size());
    }

    @Test
    public void missingPacketQueuesNothing() {
        // e.g. createLanguagePacket for a language the dongle does not know
        assertTrue(CommonUtility.splitData(null, 19).isEmpty());
        assertTrue(CommonUtility.splitData(new byte[0], 19).isEmpty());
    }

    @Test
    public void guideWindowsButtonTypesDownloadAddressOnThePcThenEnter() {
        mApp = AppSession.pastConsent();
        MainActivity activity = mApp.activity;
        ViewPager guide = activity.findViewById(R.id.tip_main_frame);
        guide.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < guide.getChildCount(); i++) {
            View windows = guide.getChildAt(i).findViewById(R.id.btn_windows);
            if (windows.getVisibility() == View.VISIBLE) {
                windows.performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof ConfirmUrlDlg);
        assertEquals(" http://mobile.vendor.example/download/Phone2PCW/\n", typedOnPc(Global.mKeyboardList));
    }

    /** What a US-layout PC types for key-down/key-up report pairs {modifier, usage, 0}, {0, 0, 0}. */
    private static String typedOnPc(List<byte[]> reports) {
        StringBuilder typed = new StringBuilder();
        assertEquals(0, reports.size() % 2);
        for (int i = 0; i < reports.size(); i += 2) {
            byte[] down = reports.get(i);
            assertArrayEquals("key-up " + i / 2, new byte[3], reports.get(i + 1));
            assertEquals(3, down.length);
            boolean shift = down[0] == 0x02;
            assertTrue(shift || down[0] == 0);
            int usage = down[1];
            if (usage >= 0x04 && usage <= 0x1D) {
                char c = (char) ('a' + usage - 0x04);
                typed.append(shift ? Character.toUpperCase(c) : c);
            } else if (usage >= 0x1E && usage <= 0x27) {
                typed.append((shift ? "!@#$%^&*()" : "1234567890").charAt(usage - 0x1E));
            } else {
                int at = Arrays.asList(0x28, 0x2C, 0x2D, 0x33, 0x37, 0x38).indexOf(usage);
                assertTrue("usage " + usage, at >= 0);
                typed.append((shift ? "\n _:>?" : "\n -;./").charAt(at));
            }
        }
        return typed.toString();
    }
}
