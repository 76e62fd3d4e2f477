package com.zenvetia.viatalkbt.utility;

import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.manager.PacketManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Issue 6 body 2: the file-transfer heads that transferOneFileWithSegment writes read back on the PC side. */
@RunWith(RobolectricTestRunner.class)
public class SocketUtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void segmentedTransferSendsFileInfoAndSegmentHeads() throws Exception {
        byte[] content = "RIFF-voice".getBytes(StandardCharsets.US_ASCII);
        File file = folder.newFile("v.wav");
        Files.write(file.toPath(), content);
        byte[] guid = Arrays.copyOf("guid-1".getBytes(StandardCharsets.US_ASCII), 36);

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket pc = server.accept()) {
            pc.setSoTimeout(5000);
            // The PC side: reads each head with the app's own reader and accepts it.
            CompletableFuture<byte[][]> seen = CompletableFuture.supplyAsync(() -> {
                try {
                    SocketUtility.ProtocolHeader info = SocketUtility.readNextHeader(pc);
                    byte[] infoData = SocketUtility.readData(pc, info.mDataSize);
                    pc.getOutputStream().write(PacketManager.createStatusNotificationPacket(guid, (byte) 6, new byte[] {0, 0}));
                    SocketUtility.ProtocolHeader segment = SocketUtility.readNextHeader(pc);
                    byte[] segmentData = SocketUtility.readData(pc, segment.mDataSize);
                    pc.getOutputStream().write(PacketManager.createStatusNotificationPacket(guid, (byte) 7, new byte[] {0, 0}));
                    return new byte[][] {{info.mVersion, info.mCategory, segment.mVersion, segment.mCategory},
                            infoData, segmentData, segment.mGuid};
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            SocketUtility.FileTransferSegmentResult result = SocketUtility.transferOneFileWithSegment(
                    null, phone, guid, file, "v.wav", 1, 0, content.length, 0, 5, null);
            byte[][] pcSaw = seen.get(10, TimeUnit.SECONDS);

            assertEquals(Define.FileTransferResult.SUCCESS, result.mFileTransferResult);
            assertArrayEquals(new byte[] {4, Define.Protocol.Category.FileInfo, 4, Define.Protocol.Category.FileTransfer}, pcSaw[0]);
            // file info: name (UTF-16LE), size LE32, segment count
            assertEquals("v.wav", new String(pcSaw[1], 0, pcSaw[1].length - 5, StandardCharsets.UTF_16LE));
            assertArrayEquals(new byte[] {(byte) content.length, 0, 0, 0, 1}, Arrays.copyOfRange(pcSaw[1], pcSaw[1].length - 5, pcSaw[1].length));
            // segment: packet type (2 = voice, VoiceFileFragment.mIsVoice), file type, segment number, data
            assertArrayEquals(new byte[] {2, 5, 0}, Arrays.copyOf(pcSaw[2], 3));
            assertArrayEquals(content, Arrays.copyOfRange(pcSaw[2], 3, pcSaw[2].length));
            assertArrayEquals(guid, pcSaw[3]);
        }
    }
}
