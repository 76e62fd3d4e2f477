package com.zenvetia.viatalkbt.manager;

import com.zenvetia.viatalkbt.main.Define.Protocol;
import com.zenvetia.viatalkbt.main.Define.Protocol.Category;
import com.zenvetia.viatalkbt.main.Define.Protocol.Language;
import com.zenvetia.viatalkbt.utility.SocketUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The BLE command frames, the language codes and the 43-byte Wi-Fi heads. */
@RunWith(RobolectricTestRunner.class)
public class PacketManagerTest {

    private static final byte FE = (byte) 0xFE;

    /** [0x04, category, sub, lenLE16] + payload + [xor, totalLenLE16, FE x4], value in the sub byte. */
    @Test
    public void bleCommandPacketsAreFramedWithCategoryAndValue() {
        assertArrayEquals(new byte[] {4, 6, 1, 0, 0, 3, 6, 0, FE, FE, FE, FE}, PacketManager.createDiagnosisPacket());
        assertArrayEquals(new byte[] {4, 6, 0, 0, 0, 2, 6, 0, FE, FE, FE, FE}, PacketManager.createDiagnosisDisconnectPacket());
        assertArrayEquals(new byte[] {4, 3, 6, 0, 0, 1, 6, 0, FE, FE, FE, FE}, PacketManager.createLanguagePacket("en-US"));
        assertArrayEquals(new byte[] {4, 7, 1, 0, 0, 2, 6, 0, FE, FE, FE, FE},
                PacketManager.createMediaCommandPacket(Protocol.MediaCommand.Undo));
        assertEquals(null, PacketManager.createLanguagePacket("xx-XX"));
    }

    /** Every code VoiceRecognizeManager.convertCodeToLang names maps to its Define.Protocol.Language value. */
    @Test
    public void recognizerCodesMapToProtocolLanguages() {
        Object[][] table = {
                {"af-ZA", Language.Afrikaans}, {"id-ID", Language.Indonesian}, {"ms-MY", Language.Malay},
                {"ca-ES", Language.Catalan}, {"cs-CZ", Language.Czech}, {"de-DE", Language.German},
                {"en-GB", Language.English}, {"en-IN", Language.English}, {"es-MX", Language.Spanish},
                {"eu-ES", Language.Basque}, {"fil-PH", Language.Filipino}, {"fr-FR", Language.French},
                {"gl-ES", Language.Galician}, {"hr-HR", Language.Croatian}, {"zu-ZA", Language.Zulu},
                {"is-IS", Language.Icelandic}, {"it-IT", Language.Italian}, {"hu-HU", Language.Hungarian},
                {"nl-NL", Language.Dutch}, {"nb-NO", Language.Norwegian}, {"pl-PL", Language.Polish},
                {"pt-BR", Language.Portuguese}, {"ro-RO", Language.Romanian}, {"sk-SK", Language.Slovak},
                {"fi-FI", Language.Finnish}, {"sv-SE", Language.Swedish}, {"vi-VN", Language.Vietnamese},
                {"tr-TR", Language.Turkish}, {"bg-BG", Language.Bulgarian}, {"ru-RU", Language.Russian},
                {"sr-RS", Language.Serbian}, {"uk-UA", Language.Ukrainian}, {"he-IL", Language.Hebrew},
                {"ar-EG", Language.Arabic}, {"ko-KR", Language.Korean}, {"cmn-Hans-CN", Language.Chinese_CN},
                {"sichuan-Hans-CN", Language.Chinese_CN}, {"cmn-Hans-HK", Language.Chinese_HK},
                {"yue-Hant-HK", Language.Chinese_HK}, {"cmn-Hant-TW", Language.Chinese_TW},
                {"ja-JP", Language.Japanese}, {"la", Language.Lao_Alphabet}};
        for (Object[] row : table) {
            assertEquals((String) row[0], row[1], PacketManager.getLanguageEnum((String) row[0]));
        }
    }

    /** Each Wi-Fi packet starts with the head SocketUtility.readNextHeader reads; its size counts the data after it. */
    @Test
    public void wifiPacketHeadsReadBackThroughSocketUtility() throws Exception {
        byte[] guid = "0123456789abcdef0123456789abcdef0123".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket pc = server.accept()) {
            pc.setSoTimeout(5000);
            phone.getOutputStream().write(PacketManager.createStatusNotificationPacket(guid, (byte) 6, new byte[] {1, 2}));
            assertArrayEquals(new byte[] {6, 1, 2}, readBack(pc, Category.StatusNotification, (byte) 0, guid));

            phone.getOutputStream().write(PacketManager.createRequestToSend(guid, 0x0A0B0C0D, 0x01020304L, (byte) 2));
            assertArrayEquals(new byte[] {0x0D, 0x0C, 0x0B, 0x0A, 4, 3, 2, 1, 2}, readBack(pc, Category.RequestToSend, (byte) 0, guid));

            phone.getOutputStream().write(PacketManager.createFileInfoPacket(guid, "a.wav", 0x0100, (byte) 3));
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            info.write("a.wav".getBytes(StandardCharsets.UTF_16LE));
            info.write(new byte[] {0, 1, 0, 0, 3});
            assertArrayEquals(info.toByteArray(), readBack(pc, Category.FileInfo, Protocol.EncodingType.Unicode, guid));

            phone.getOutputStream().write(PacketManager.createTextPacket(guid, (byte) 1, "Hi"));
            byte[] text = readBack(pc, Category.Text, Protocol.EncodingType.UTF_16, guid);
            assertEquals(1, text[0]);
            assertEquals("Hi", new String(text, 1, text.length - 1, StandardCharsets.UTF_16));
        }
    }

    static byte[] readBack(Socket pc, byte category, byte encoding, byte[] guid) throws Exception {
        SocketUtility.ProtocolHeader head = SocketUtility.readNextHeader(pc);
        assertEquals(Protocol.VERSION, head.mVersion);
        assertEquals(category, head.mCategory);
        assertEquals(encoding, head.mEncodeType);
        assertArrayEquals(Arrays.copyOf(guid, 36), head.mGuid);
        return SocketUtility.readData(pc, head.mDataSize);
    }
}
