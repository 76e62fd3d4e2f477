/*
 * Checks voice file transfer to the PC over TCP. The first test puts the phone on a Wi-Fi network
 * whose SSID matches the stored one. It lets SocketServerService learn the PC's address from the
 * PC's announcement, then destroys the service so the PC object can listen on port 1111. Each send
 * feeds a file in through the fragment's picker result, taps transfer and waits for the PC's
 * received list to grow; confirm then closes the done dialog, and a third file that the PC aborts
 * must bring up the failed dialog. The second test calls SocketUtility.transferOneFileWithSegment
 * directly over a loopback socket pair, refusing one segment and sending each answer in two
 * writes.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Define.StatusNotification.Subject;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.SocketUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import pcstandin.PcStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job: voice files sent to the PC (its stand-in on 127.0.0.2), whole, one after another; a transfer the PC aborts says so. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFileToPcTest {

    /**
     * The PC end of the link, which keeps the files it received in arrival order; only the first
     * test builds it, so stop checks for null.
     */
    private PcStandIn mPc;
    private AppSession mApp;

    @After
    public void stop() throws Exception {
        if (mPc != null) {
            mPc.close();
        }
        // The second test never sets mApp, so end receives null there.
        AppSession.end(mApp);
    }

    @Test
    public void voiceFilesArriveWholeAndAnAbortShowsTransferFailed() throws Exception {
        mApp = AppSession.atMainMenu();
        MainActivity activity = mApp.activity;
        // the phone is on the Wi-Fi whose SSID the app stored
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Stores the SSID the shadow Wi-Fi reports, so the stored and current networks match.
        PreferenceInfoManager.getInstance(activity).setWifiSSID(wifi.getSSID());

        // the app's server takes the PC's announcement, then stops so the PC can listen on 1111
        ServiceController<SocketServerService> server = Robolectric.buildService(SocketServerService.class).create();
        File received = Files.createTempDirectory("pc").toFile();
        mPc = new PcStandIn(new InetSocketAddress("127.0.0.1", SocketServerService.SERVER_PORT), InetAddress.getByName("127.0.0.2"), received);
        AppSession.announce(mPc);
        AppSession.until(() -> SocketServerService.getDestinationAddress() != null);
        assertEquals(new InetSocketAddress("127.0.0.2", 1111), SocketServerService.getDestinationAddress());
        // The destination is read before the service is destroyed, and only then does the PC start
        // listening.
        server.destroy();
        mPc.listen();

        activity.findViewById(R.id.linearLayout_voice_to_text).performClick();
        ShadowLooper.idleMainLooper();
        Fragment voice = activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);

        // send waits for a total of count files at the PC: 1 after the first file, 2 after the
        // second.
        byte[] first = send(voice, "first.wav", 5000, 1);
        // mReceived is in arrival order, so index 0 must match the first file byte for byte.
        assertArrayEquals(first, Files.readAllBytes(mPc.mReceived.get(0).toPath()));
        confirm();
        byte[] second = send(voice, "second.wav", 3000, 2);
        assertArrayEquals(second, Files.readAllBytes(mPc.mReceived.get(1).toPath()));
        confirm();
        // The second file keeps its name at the PC.
        assertEquals("second.wav", mPc.mReceived.get(1).getName());

        // With mAbortAt at 3 the PC aborts the third transfer; the count of 2 passed below is
        // already reached, so send returns without waiting.
        mPc.mAbortAt = 3;
        send(voice, "third.wav", 1000, 2);
        // the cancel/retry dialog
        AppSession.until(() -> AppSession.topDialog().findViewById(R.id.btn_right) != null);
        Dialog dialog = AppSession.topDialog();
        assertEquals(activity.getString(R.string.str_transfer_failed),
                ((TextView) dialog.findViewById(R.id.textView_message)).getText().toString());
        // Still two files: the aborted one was not added.
        assertEquals(2, mPc.mReceived.size());
    }

    /**
     * A segment the PC refuses ends the transfer as failed at that segment, the last one too, so a
     * resend starts there; the PC's answers come in two pieces, as TCP may deliver them.
     */
    @Test
    public void aRefusedSegmentFailsTheTransferAtThatSegment() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.wav");
        // 20 bytes, giving the two segments that the loop refuses in turn: 0, then 1, which is the
        // last.
        Files.write(file.toPath(), new byte[20]);
        for (int refused = 0; refused < 2; refused++) {
            // Loopback server on a free port with a backlog of 1; phone is the client end and pc
            // the accepted end, and try-with-resources closes all three on each pass.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                 Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
                 Socket pc = server.accept()) {
                // 5 s read timeouts keep either end from hanging if the other stops.
                phone.setSoTimeout(5000);
                pc.setSoTimeout(5000);
                // A final copy of the loop variable, so the lambda can capture it.
                int refuse = refused;
                Thread answers = new Thread(() -> {
                    try {
                        DataInputStream in = new DataInputStream(pc.getInputStream());
                        // Packet -1 is the file info and gets ReceiveInfoSuccess, segments below
                        // refuse get ReceiveFileSuccess, and segment refuse gets Error; with
                        // refuse 1 the answers are info success, segment 0 success, segment 1
                        // error.
                        for (int packet = -1; packet <= refuse; packet++) {
                            byte[] head = new byte[43];
                            in.readFully(head);
                            // Bytes 39 and 40 of the 43-byte head hold the body length, low byte
                            // first; head[39] 10 and head[40] 0 read and discard a 10-byte body.
                            in.readFully(new byte[(head[39] & 0xFF) | (head[40] & 0xFF) << 8]);
                            byte[] answer = PacketManager.createStatusNotificationPacket(new byte[36],
                                    packet < 0 ? Subject.ReceiveInfoSuccess : packet < refuse ? Subject.ReceiveFileSuccess : Subject.Error,
                                    new byte[] {1, 0});
                            // The first 20 bytes are flushed, then the rest follow 100 ms later,
                            // so the phone must assemble one answer from two reads.
                            pc.getOutputStream().write(answer, 0, 20);
                            pc.getOutputStream().flush();
                            Thread.sleep(100);
                            pc.getOutputStream().write(answer, 20, answer.length - 20);
                        }
                    } catch (Exception e) {
                        // the phone closed the link
                    }
                });
                answers.start();
                SocketUtility.FileTransferSegmentResult result = SocketUtility.transferOneFileWithSegment(null, phone,
                        new byte[36], file, "/two.wav", 2, 0, 10, 0, 36, new Handler(Looper.getMainLooper()));
                // Closed before the join, so an answers thread still blocked in a read leaves
                // through its catch instead of waiting out its 5 s timeout.
                phone.close();
                answers.join();
                assertEquals(Define.FileTransferResult.ERROR, result.mFileTransferResult);
                // The failed segment is the refused index, so a resend starts at that segment.
                assertEquals(refused, result.mFailedSegment);
            }
        }
    }

    /** Waits until the transfer dialog says the transfer is done, and closes it, as the user does before the next pick. */
    private void confirm() throws Exception {
        String done = RuntimeEnvironment.getApplication().getString(R.string.str_confirm);
        AppSession.until(() -> {
            // Between dialogs there may be no top dialog, so that case counts as not done yet.
            TextView button = AppSession.topDialog() == null ? null : AppSession.topDialog().findViewById(R.id.btn_cancel);
            return button != null && done.contentEquals(button.getText());
        });
        AppSession.tap(AppSession.topDialog().findViewById(R.id.btn_cancel));
    }

    /** Picks a file as the file picker returns it and taps "transfer to PC"; waits for `count` files at the PC. */
    private byte[] send(Fragment voice, String name, int size, int count) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with size makes each file's bytes repeatable, and the returned array lets the
        // caller compare them with the PC's copy.
        new Random(size).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        // Delivers a file Uri straight to onActivityResult, as the picker would return it, without
        // showing a picker.
        voice.onActivityResult(VoiceFileFragment.KEY_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppSession.topDialog().findViewById(R.id.button_transfer_to_pc).performClick();
        // Waits for a total, not for growth, so callers pass the number of files expected at the
        // PC by then.
        AppSession.until(() -> mPc.mReceived.size() == count);
        return bytes;
    }
}
