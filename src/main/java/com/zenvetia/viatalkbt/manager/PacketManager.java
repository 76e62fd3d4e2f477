/*
 * Static builders that turn app data (text, language, device and app info, pen strokes, swipes,
 * Wi-Fi credentials and file-transfer headers) into the byte arrays sent to the other side of the
 * link. Most builders make a transfer packet: a 5-byte header from getTransferHeader, the payload,
 * then a 7-byte tailer from getTransferTailer that carries an XOR checksum and the total length.
 * Stroke data and createPresentModePacketV2 instead emit fixed 20-byte frames that start with
 * 0x01. The socket-style builders start with Define.Protocol.VERSION, a category and an encoding
 * byte, then a 36-byte id and a 4-byte size. Multi-byte numbers go out little-endian, except the
 * ARGB color and the UTF-16 text in createTextPacket.
 */
package com.zenvetia.viatalkbt.manager;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Keeps no state apart from constants: each builder returns a new array, except
 * createStrokeDataPacket, which appends to the caller's list and consumes the caller's points.
 */
public class PacketManager {

    private static final String TAG = "PacketManager_josh";

    /**
     * Four copies of this byte close every tailer and both hard-coded clear packets, and they also
     * appear in the tail that ends a short stroke frame.
     */
    private static final byte FILL_BYTE = (byte)0xFE;
    private static final byte ZERO_BYTE = (byte)0x00;
    private static final byte ONE_BYTE = (byte)0x01;

    /**
     * Sends the text as UTF-16LE with no byte-order mark, under sub ID 0x01. For example, "Hi"
     * gives 4 payload bytes, a header length of 04 00, a tailer length of 4+5+1 = 10, and 16 bytes
     * in total.
     */
    public static byte[] createDataPacket(final String text) {
        byte[] txt = text.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.TextData, (byte)0x01, txt.length);
        byte[] tailer = getTransferTailer(header, txt);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, txt), tailer);
        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    // the sub-command carries the connect flag, as in signaturesdk's createDiagnosisPacket(boolean)
    public static byte[] createDiagnosisPacket() {
        // With no payload, the packet is 12 bytes: the 5-byte header, the checksum of the header
        // alone, the length 06 00, and four fill bytes.
        byte[] header = getTransferHeader(Define.Protocol.Category.ConnectTest, ONE_BYTE, 0);
        return CommonUtility.concatByteArray(header, getTransferTailer(header, new byte[0]));
    }

    /**
     * Differs from createDiagnosisPacket only in the sub ID (0x00 instead of 0x01), so its
     * checksum byte differs from that packet's in the lowest bit only.
     */
    public static byte[] createDiagnosisDisconnectPacket(){
        byte[] header = getTransferHeader(Define.Protocol.Category.ConnectTest, ZERO_BYTE, 0);
        return CommonUtility.concatByteArray(header, getTransferTailer(header, new byte[0]));
    }

    public static byte[] createLanguagePacket(final String language) {
        // An unrecognised or null tag maps to -1 and produces null instead of a packet, so callers
        // must check the result. The enum value travels as the sub ID with an empty payload.
        byte lang = (byte)getLanguageEnum(language);
        if(lang == (byte)-1) return null;
        byte[] header = getTransferHeader(Define.Protocol.Category.LanguageCommand, lang, 0);
        return CommonUtility.concatByteArray(header, getTransferTailer(header, new byte[0]));
    }

    public static byte[] createAppInfoPacket(Context context) {
        // The payload is "Phone2PC;" followed by the app's version name, encoded as UTF-16LE with
        // sub ID 1.
        String appInfo = "Phone2PC;" + CommonUtility.getVersionName(context);
        byte txt[] = appInfo.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.ApplicationInfo, (byte) 1, txt.length);
        byte[] tailer = getTransferTailer(header, txt);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, txt), tailer);
        log("createAppInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    public static byte[] createDeviceInfoPacket() {
        // The payload is "<model>;<OS release>;Android", taken from android.os.Build and encoded
        // as UTF-16LE.
        String deviceName =  Build.MODEL;
        deviceName += ";" + Build.VERSION.RELEASE +";"+ "Android";
        byte txt[] = deviceName.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.DeviceInfo, (byte) 1, txt.length);
        byte[] tailer = getTransferTailer(header, txt);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, txt), tailer);
        log("createDeviceInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    public static byte[] createSharedLinPacket(final String lin, byte fileSelection) {
        byte[] txt = lin.getBytes(Charset.forName("UTF-16LE"));
        // fileSelection is sent as the sub ID. The length is narrowed to a short, so only its low
        // 16 bits reach the header.
        byte[] header = getTransferHeader(Define.Protocol.Category.CloudSharedLink, fileSelection, (short)txt.length);
        byte[] tailer = getTransferTailer(header, txt);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, txt), tailer);
        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    public static byte[] createClearPacket() {
        // The length 6 matches an empty-payload transfer packet: 5 header bytes plus 1 checksum
        // byte.
        byte[] contentLengthInBytes = shortToByteArray((short)6);

        // This is the same 12-byte shape as createDiagnosisPacket, but the checksum byte is a
        // literal 0x0A rather than computed. It therefore does not follow changes to
        // Define.Protocol.Category.StrokesData.
        return new byte[] { (byte)0x04, Define.Protocol.Category.StrokesData, ONE_BYTE, ZERO_BYTE, ZERO_BYTE,  (byte)0x0A, contentLengthInBytes[0], contentLengthInBytes[1], FILL_BYTE, FILL_BYTE, FILL_BYTE, FILL_BYTE};

    }

    public static byte[] createMediaCommandPacket(byte command) {
        byte[] header = getTransferHeader(Define.Protocol.Category.MediaCommand, command, 0);
        return CommonUtility.concatByteArray(header, getTransferTailer(header, new byte[0]));
    }

    public static byte[] createPresentModePacket(int fingerNumber, int swipeDirection) {
        // The payload is four bytes: fingerNumber and then swipeDirection, each as a little-endian
        // short. The tailer length is 4+5+1 = 10, and the whole packet is 16 bytes.
        byte[] command = getTransferHeader(Define.Protocol.Category.PresentMode,(byte)0x00,(short)4);
        byte[] values = CommonUtility.concatByteArray(shortToByteArray((short)fingerNumber), shortToByteArray((short)swipeDirection));
        byte[] tail = getTransferTailer(command, values);
        byte[] whole = CommonUtility.concatByteArray(CommonUtility.concatByteArray(command, values), tail);
        log("createPresentModePacket packet = " + CommonUtility.getReadableHexValue(whole));

        return whole;
    }

    public static byte[] createPresentModePacketV2(int fingerNumber, int swipeDirection) {
        // A 20-byte frame. Byte 0 is 0x01, bytes 1 to 16 receive temp, and bytes 17 to 19 keep
        // their 0xFF.
        byte[] command = new byte[] { (byte)0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
        byte[] temp = new byte[16];
        temp[0] =  (byte)0x04;
        temp[1] = Define.Protocol.Category.PresentMode;
        temp[2] = (byte)0x00;
        temp[3] = (byte)0x04;
        temp[4] = (byte)0x00;
        temp[5] = (byte)(fingerNumber &  0xFF);
        temp[6] = (byte)((fingerNumber >> 8) & 0xFF);
        temp[7] = (byte)(swipeDirection &  0xFF);
        temp[8] = (byte)((swipeDirection >> 8) & 0xFF);
        // checksum over header and values
        int checksum = 0;
        // The XOR runs on sign-extended ints, but the cast at index 9 keeps only the low 8 bits.
        // That gives the same value as the byte-wise XOR in getTransferTailer.
        for(int i=0; i<9; i++){
            checksum = checksum ^ temp[i];
        }
        temp[9] = (byte)checksum;
        temp[10] = (byte)0x0A;
        temp[11] = (byte)0x00;
        temp[12] = (byte)0xFE;
        temp[13] = (byte)0xFE;
        temp[14] = (byte)0xFE;
        temp[15] = (byte)0xFE;
        // The 16 copied bytes are byte-for-byte what createPresentModePacket returns for the same
        // arguments, so this frame is that packet with a 0x01 prefix and three 0xFF suffix bytes.
        System.arraycopy(temp,0,command,1,temp.length);
        return command;
    }

    public static byte[] createPresentModeSwitchPacket(int fingerNumber, int swipeDirection) {
        // Same layout and 16-byte size as createPresentModePacket. Only the category byte differs.
        byte[] command = getTransferHeader(Define.Protocol.Category.PresentModeSwitch,(byte)0x00,(short)4);
        byte[] values = CommonUtility.concatByteArray(shortToByteArray((short)fingerNumber), shortToByteArray((short)swipeDirection));
        byte[] tail = getTransferTailer(command, values);
        byte[] whole = CommonUtility.concatByteArray(CommonUtility.concatByteArray(command, values), tail);
        log("createPresentModeSwitchPacket packet = " + CommonUtility.getReadableHexValue(whole));

        return whole;
    }

    /**
     * Five bytes: 0x04, main ID, sub ID, then the payload length as a little-endian short. Lengths
     * above 65535 keep only their low 16 bits; for example, 70000 becomes 70 11.
     */
    public static byte[] getTransferHeader(byte mainID, byte subID, int length) {

        return CommonUtility.concatByteArray(new byte[] { (byte) 0x04, mainID, subID }, shortToByteArray((short) length));
    }

    /**
     * The checksum XORs every payload byte and every header byte; the order does not matter for
     * XOR. The length field counts header + payload + 1 checksum byte, which excludes itself and
     * the fill bytes. The result is always 7 bytes.
     */
    public static byte[] getTransferTailer(byte[] header, byte[] value) {
        byte checkSum = ZERO_BYTE;

        for(byte i : value)
        {
            checkSum = (byte)(checkSum ^ i);
        }

        for(byte i : header)
        {
            checkSum = (byte)(checkSum ^ i);
        }

        // For a 4-byte payload and a 5-byte header, this gives 10, sent as 0A 00.
        byte[] totalLengthInBytes = shortToByteArray((short)(value.length + header.length +1)); //+1 means the checksum consumes one byte

        log("check sum array = " + CommonUtility.getReadableHexValue(value) + CommonUtility.getReadableHexValue(header));
        log("check sum value = " + CommonUtility.toHexString(new byte[]{checkSum}));

        return new byte[] { checkSum , totalLengthInBytes[0],  totalLengthInBytes[1], FILL_BYTE, FILL_BYTE, FILL_BYTE, FILL_BYTE };
    }

    private static byte[] shortToByteArray(short value) {
        // Little-endian: the low byte comes first, so 300 (0x012C) becomes 2C 01. The mask drops
        // the sign extension from >> on negative shorts.
        return new byte[] {(byte)(value & 0xFF), (byte)((value >> 8) & 0xFF)};
    }

    private static byte[] intToByteArray(int value) {
        // Little-endian four bytes: 0x01020304 becomes 04 03 02 01.
        return new byte[] {(byte)(value & 0xFF), (byte)((value >> 8) & 0xFF), (byte)((value >> 16) & 0xFF), (byte)((value >> 24) & 0xFF)};
    }

    // the 43-byte head that SocketUtility.readNextHeader reads: version, category, encoding, 36-byte GUID, data size
    public static byte[] getSocketHeader(byte category, byte encodeType, byte[] guid, int dataSize) {
        // A guid shorter than 36 bytes is zero-padded, because new arrays start at zero. Longer
        // ones are cut to 36 bytes. The total is 3+36+4 = 43 bytes.
        byte[] id = new byte[36];
        System.arraycopy(guid, 0, id, 0, Math.min(guid.length, 36));
        return CommonUtility.concatByteArray(new byte[] {Define.Protocol.VERSION, category, encodeType}, CommonUtility.concatByteArray(id, intToByteArray(dataSize)));
    }

    /**
     * Tests run in a fixed order, and the first substring hit wins; contains is used, not a prefix
     * match. So "en-HK" yields English, because "en-" is tested before "-HK", while "yue-Hant-HK"
     * falls through to Chinese_HK.
     */
    public static int getLanguageEnum(final String lang) {
        if (lang == null) return -1;

        int retVal = -1;
        // The final test looks for "la" with no hyphen. Any tag that reaches it and contains those
        // two lowercase letters maps to Lao_Alphabet.
        if(lang.contains("af-")) retVal = Define.Protocol.Language.Afrikaans;
        else if(lang.contains("id-")) retVal = Define.Protocol.Language.Indonesian;
        else if(lang.contains("ms-")) retVal = Define.Protocol.Language.Malay;
        else if(lang.contains("ca-")) retVal = Define.Protocol.Language.Catalan;
        else if(lang.contains("cs-")) retVal = Define.Protocol.Language.Czech;
        else if(lang.contains("de-")) retVal = Define.Protocol.Language.German;
        else if(lang.contains("en-")) retVal = Define.Protocol.Language.English;
        else if(lang.contains("es-")) retVal = Define.Protocol.Language.Spanish;
        else if(lang.contains("eu-")) retVal = Define.Protocol.Language.Basque;
        else if(lang.contains("fil-")) retVal = Define.Protocol.Language.Filipino;
        else if(lang.contains("fr-")) retVal = Define.Protocol.Language.French;
        else if(lang.contains("gl-")) retVal = Define.Protocol.Language.Galician;
        else if(lang.contains("hr-")) retVal = Define.Protocol.Language.Croatian;
        else if(lang.contains("zu-")) retVal = Define.Protocol.Language.Zulu;
        else if(lang.contains("is-")) retVal = Define.Protocol.Language.Icelandic;
        else if(lang.contains("it-")) retVal = Define.Protocol.Language.Italian;
        else if(lang.contains("hu-")) retVal = Define.Protocol.Language.Hungarian;
        else if(lang.contains("nl-")) retVal = Define.Protocol.Language.Dutch;
        else if(lang.contains("nb-")) retVal = Define.Protocol.Language.Norwegian;
        else if(lang.contains("pl-")) retVal = Define.Protocol.Language.Polish;
        else if(lang.contains("pt-")) retVal = Define.Protocol.Language.Portuguese;
        else if(lang.contains("ro-")) retVal = Define.Protocol.Language.Romanian;
        else if(lang.contains("sk-")) retVal = Define.Protocol.Language.Slovak;
        else if(lang.contains("fi-")) retVal = Define.Protocol.Language.Finnish;
        else if(lang.contains("sv-")) retVal = Define.Protocol.Language.Swedish;
        else if(lang.contains("vi-")) retVal = Define.Protocol.Language.Vietnamese;
        else if(lang.contains("tr-")) retVal = Define.Protocol.Language.Turkish;
        else if(lang.contains("bg-")) retVal = Define.Protocol.Language.Bulgarian;
        else if(lang.contains("ru-")) retVal = Define.Protocol.Language.Russian;
        else if(lang.contains("sr-")) retVal = Define.Protocol.Language.Serbian;
        else if(lang.contains("uk-")) retVal = Define.Protocol.Language.Ukrainian;
        else if(lang.contains("he-")) retVal = Define.Protocol.Language.Hebrew;
        else if(lang.contains("ar-")) retVal = Define.Protocol.Language.Arabic;
        else if(lang.contains("ko-")) retVal = Define.Protocol.Language.Korean;
        else if(lang.contains("cmn-Hans-CN") || lang.contains("sichuan-Hans-CN")) retVal = Define.Protocol.Language.Chinese_CN;
        else if(lang.contains("-HK")) retVal = Define.Protocol.Language.Chinese_HK;
        else if(lang.contains("cmn-Hant-TW")) retVal = Define.Protocol.Language.Chinese_TW;
        else if(lang.contains("ja-")) retVal = Define.Protocol.Language.Japanese;
        else if(lang.contains("la")) retVal = Define.Protocol.Language.Lao_Alphabet;

        return retVal;
    }


  public static byte[] createPPCommandPacket(String text, RectF rect, boolean isBig, boolean isEncrypted, boolean isForced){
        final byte SUB_ID = (byte)0x02;
        byte[] txt = text.getBytes(Charset.forName("UTF-16LE"));

        // Float coordinates are truncated toward zero on their way to short; for example, 12.9
        // becomes 12. Values outside the short range keep only their low 16 bits.
        short left = (short)(rect.left);
        short top =(short)(rect.top);
        short w = (short)(rect.width());
        short h = (short)(rect.height());

        byte[] l = shortToByteArray(left);
        byte[] t = shortToByteArray(top);
        byte[] w_l = shortToByteArray(w);
        byte[] h_l = shortToByteArray(h);

        // The prefix is one flag byte and four little-endian shorts (left, top, width, height).
        // The flag bits are isForced = 1, isBig = 2 and isEncrypted = 4, so isBig with isForced
        // gives 0x03.
        byte[] prefix = new byte[1+ 4*2];
        prefix[0] = (byte)0;
        if(isBig == true)
            prefix[0] |= (byte)2;
        if(isEncrypted == true)
            prefix[0] |= (byte)4;
        if(isForced == true)
            prefix[0] |= (byte)1;

        prefix[1] = l[0] ;
        prefix[2] = l[1];

        prefix[3] = t[0];
        prefix[4] = t[1];

        prefix[5] = w_l[0];
        prefix[6] = w_l[1];

        prefix[7] = h_l[0];
        prefix[8] = h_l[1];

        // The header length covers the 9-byte prefix plus the UTF-16LE text, and both are included
        // in the checksum.
        txt = CommonUtility.concatByteArray(prefix,txt);
        byte[] header = getTransferHeader(Define.Protocol.Category.PPCommand, SUB_ID, (short)txt.length);
        byte[] tailer = getTransferTailer(header, txt);

        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, txt), tailer);
        log("createPPCommandPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    //create the fone sign clear command packet
    public static byte[] createFonesignClearPacket(){
        // The length 7 equals a 6-byte header plus 1 checksum byte.
        byte[] contentLengthInBytes = shortToByteArray((short)0x0007);

        // All 13 bytes are literal: six leading bytes, the literal checksum 0x09, the length 07
        // 00, and four fill bytes. None is computed.
        return new byte[] { (byte)0x04, (byte)0x02, (byte)0x08, ONE_BYTE, ZERO_BYTE, ZERO_BYTE,  (byte)0x09, contentLengthInBytes[0], contentLengthInBytes[1], FILL_BYTE, FILL_BYTE, FILL_BYTE, FILL_BYTE};
    }

    /**
     * Consumes points from the front of the list and appends one or two frames to strokes, each
     * frame normally 20 bytes and starting with 0x01. points must hold at least as many entries as
     * the chosen path reads: 1, 9 or newUnitCount. Otherwise get(0) throws
     * IndexOutOfBoundsException.
     */
    public static void createStrokeDataPacket(ArrayList<Point> points, boolean isNextStroke, boolean forceShortPacket, int newUnitCount, ArrayList<byte[]> strokes){
        ArrayList<Byte> data = new ArrayList<Byte>();

        if(isNextStroke){
            // A stroke start carries the first point's absolute x and y as little-endian shorts,
            // after a five-byte lead of 0x04, the category and three zero bytes.
            byte[] fontSignShortData = new byte[] {(byte)0x04, Define.Protocol.Category.StrokesData, ZERO_BYTE, ZERO_BYTE, ZERO_BYTE};
            for (byte b : fontSignShortData)
            {
                data.add(b);
            }
            Point po = points.get(0);
            byte[] po_x =  shortToByteArray((short) po.x);
            byte[] po_y =  shortToByteArray((short) po.y);
            data.add(po_x[0]);
            data.add(po_x[1]);
            data.add(po_y[0]);
            data.add(po_y[1]);
            byte checksum = 0;
            for (byte b : data)
            {
                checksum = (byte) (checksum ^ b);
            }
            data.add(checksum);
            // The 0x01 is inserted after the checksum is taken, so it is excluded from it. The
            // frame then holds 11 bytes before padding.
            data.add(0, (byte) 0x01);
            points.remove(0);

            // Zero bytes pad the start frame to 20.
            while(data.size() < 20)
                data.add((byte)0x00);

            byte[] st = CommonUtility.byteArrayListToByteArray(data);
            strokes.add(st);
        }
        else{
            data.add((byte)0x01);
            // A full frame: 0x01, nine dx/dy byte pairs, and one checksum, which is exactly 20
            // bytes when no point is null.
            if(newUnitCount >= 9 && !forceShortPacket){
                byte checksum = 0;
                for (int i = 0;  i < 9; i++){
                    Point point = points.get(0);

                    // A null entry adds nothing to the frame or the checksum, but it is still
                    // removed, so it still counts as one of the nine.
                    if(point != null){
                        checksum = (byte)(checksum ^ point.dx);
                        checksum = (byte)(checksum ^ point.dy);
                        data.add(point.dx);
                        data.add(point.dy);
                    }
                    points.remove(0);
                }

                data.add(checksum);
                byte[] st = CommonUtility.byteArrayListToByteArray(data);
                strokes.add(st);
            }
            else{
                // A tail of two zero bytes and four fill bytes is appended after the checksum of a
                // short frame.
                byte[] fontSignShortData = new byte[] {(byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE};
                byte checksum = 0;

                // Each of the newUnitCount points adds its one-byte dx and dy and is removed. The
                // checksum covers only these deltas.
                for(int i = 0; i < newUnitCount; i++){
                    Point po = points.get(0);
                    checksum = (byte)(checksum ^ po.dx);
                    checksum = (byte)(checksum ^ po.dy);
                    data.add(po.dx);
                    data.add(po.dy);
                    points.remove(0);
                }

                data.add(checksum);
                int i = 0;

                // The data holds 2n+2 bytes for n points, so n ≤ 6 leaves room for the whole
                // 6-byte tail within 20 bytes. For example, n = 3 gives 8 + 6 = 14 bytes plus 6
                // zero bytes of padding.
                if(data.size() <= 14){
                    for (; i < fontSignShortData.length; i++)
                    {
                        data.add(fontSignShortData[i]);
                    }

                    while(data.size() < 20)
                        data.add((byte)0x00);

                    byte[] st = CommonUtility.byteArrayListToByteArray(data);
                    strokes.add(st);
                }
                else
                {
                    // fill the first packet up to 20 bytes with the tail
                    while(data.size() < 20){
                        // Worked case n = 7: the data holds 16 bytes, so 00 00 FE FE fill it to
                        // 20. The next frame gets 01 FE FE and zeros. With n = 9 forced short, the
                        // data is already 20 bytes, so the whole tail moves to the second frame.
                        data.add(fontSignShortData[i]);
                        i++;
                    }

                    byte[] st = CommonUtility.byteArrayListToByteArray(data);
                    strokes.add(st);
                    data.clear();
                    //next stroke
                    data.add((byte)0x01);

                    // resume packing
                    for (; i < fontSignShortData.length; i++)
                    {
                        // i continues from where the first frame stopped, so each tail byte is
                        // written exactly once across the two frames.
                        data.add(fontSignShortData[i]);
                    }

                    while(data.size() < 20)
                        data.add((byte)0x00);

                    st = CommonUtility.byteArrayListToByteArray(data);
                    strokes.add(st);
                }
            }
        }
    }


    /**
     * The payload is 6 bytes: 0x01, the pen size, then the color as A, R, G, B. The whole packet
     * is 18 bytes, with the encoding type as the sub ID.
     */
    public static byte[] createPenStyleDataPacket(int color, final int penSize) {
        ArrayList<Byte> data = new ArrayList<Byte>();
        byte[] cl = getARGB(color);//color in ARGB format, number of bytes should be 4;
        log("color = " + CommonUtility.getReadableHexValue(cl));
        data.add((byte)0x01);
        // Only the low 8 bits of penSize are kept; for example, 300 is sent as 0x2C.
        data.add((byte)penSize);
        for(int i = 0; i < 4; i++)
            data.add(cl[i]);

        byte[] datas = CommonUtility.byteArrayListToByteArray(data);
        log("PenStyle total size = " + datas.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.PenStyle, (short)datas.length);
        byte[] tailer = getTransferTailer(header, datas);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, datas), tailer);
        log("createPenStyleDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * The payload is width and height as little-endian shorts (4 bytes), giving a 16-byte packet
     * under the DrawingArea sub ID.
     */
    public static byte[] createDrawingAreaDataPacket(final int width, final int height) {

        ArrayList<Byte> data = new ArrayList<Byte>();
        byte[] w_l = shortToByteArray((short)width);
        byte[] h_l = shortToByteArray((short)height);
        data.add(w_l[0]);
        data.add(w_l[1]);
        data.add(h_l[0]);
        data.add(h_l[1]);

        byte[] datas = CommonUtility.byteArrayListToByteArray(data);
        log("AreaData total size = " + datas.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.DrawingArea, (short)datas.length);
        byte[] tailer = getTransferTailer(header, datas);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, datas), tailer);
        log("createDrawingAreaDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Splits a packed 0xAARRGGBB int into big-endian order: alpha first, blue last. For example,
     * 0xFF112233 becomes FF 11 22 33.
     */
    private static byte[] getARGB(int color)
    {
        final int blue = color & 0xff;
        final int green = (color >> 8) & 0xff;
        final int red = (color >> 16) & 0xff;
        final int alpha = (color >> 24) & 0xff;
        byte[] data = new byte[4];
        data[3]= (byte)blue;
        data[2]= (byte)green;
        data[1]= (byte)red;
        data[0]= (byte)alpha;
        return data;
    }

    /**
     * A one-byte payload under sub ID 0x03, giving a 13-byte packet.
     */
    public static byte[] createAppModePacket(byte appMode){
        byte[] data = new byte[1];
        data[0] = appMode;

        byte[] header = getTransferHeader(Define.Protocol.Category.AppMode, (byte)0x03, (short)data.length);
        byte[] tailer = getTransferTailer(header, data);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data), tailer);
        log("createDrawingAreaDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * The content is four fixed-width fields: the SSID (32 bytes), the password (30), number (2,
     * little-endian) and the device name (32). Text is UTF-8, cut or zero-padded to each width.
     */
    public static byte[] createInitialWifiConnectionPacket(String ssid, String password, int number, String deviceName){
        byte[] data1 = new byte[32];
        byte[] data2 = new byte[30];
        byte[] data3 = new byte[2];
        byte[] data4 = new byte[32];

        byte[] ssid_in_bytes = ssid.getBytes(Charset.forName("UTF-8"));
        // Truncation is by byte count, so a multi-byte UTF-8 character that straddles the limit is
        // split. Shorter values are padded with 0x00.
        for(int i = 0;i < 32;i++){
            if(i < ssid_in_bytes.length){
                data1[i] = ssid_in_bytes[i];
            }
            else{
                data1[i] = 0x00;
            }
        }

        byte[] password_in_bytes = password.getBytes(Charset.forName("UTF-8"));
        for(int i = 0;i < 30;i++){
            if(i < password_in_bytes.length){
                data2[i] = password_in_bytes[i];
            }
            else{
                data2[i] = 0x00;
            }
        }

        // Only the low 16 bits of number are sent; for example, 70000 becomes 70 11.
        data3[0] = (byte)(number & 0xFF);;
        data3[1] = (byte)((number & 0xFF00) >>> 8);;

        byte[] deviceName_in_bytes = deviceName.getBytes(Charset.forName("UTF-8"));
        for(int i = 0;i < 32;i++){
            if(i < deviceName_in_bytes.length){
                data4[i] = deviceName_in_bytes[i];
            }
            else{
                data4[i] = 0x00;
            }
        }

        // The hard-coded 96 equals 32+30+2+32, so field widths and this length must change
        // together. The whole packet is 5+96+7 = 108 bytes.
        byte[] header = getTransferHeader(Define.Protocol.Category.InitialWifiConnect, (byte)0x02, (short)96);
        byte[] content = CommonUtility.concatByteArray(CommonUtility.concatByteArray(data1,data2),CommonUtility.concatByteArray(data3,data4));
        byte[] tailer = getTransferTailer(header, content);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header,content),tailer);

        log("createInitialWifiConnectionPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Uses the socket header layout: version, category and 0x00, then the id zero-padded or cut to
     * 36 bytes, then the info length 3 as 4 little-endian bytes, then the 3 info bytes. The total
     * is 46 bytes.
     */
    public static  byte[] createStatusNotificationPacket(byte[] packet_id, byte ready, byte[] port){
        byte[] status = new byte[36];
        byte[] data = new byte[] {Define.Protocol.VERSION, Define.Protocol.Category.StatusNotification, ZERO_BYTE};

        for(int i = 0;i < 36;i++){
            if(i < packet_id.length){
                status[i] = packet_id[i];
            }
            else{
                status[i] = 0x00;
            }
        }

        // port must hold at least two bytes; only the first two are used.
        byte[] info = new byte[] {ready,port[0],port[1]};
        return CommonUtility.concatByteArray(data,CommonUtility.concatByteArray(status,CommonUtility.concatByteArray(intToByteArray(info.length),info)));
    }

    /**
     * The layout is 3 header bytes + 36-byte id + 4-byte length (always 9) + source IP (4,
     * little-endian) + file size (4) + file type (1), giving 52 bytes.
     */
    public static byte[] createRequestToSend(byte[] packet_id, int src_ip, long file_size, byte file_type){
        byte[] packet = new byte[36];
        byte[] data = new byte[] {Define.Protocol.VERSION, Define.Protocol.Category.RequestToSend, ZERO_BYTE};

        for(int i = 0;i < 36;i++){
            if(i < packet_id.length){
                packet[i] = packet_id[i];
            }
            else{
                packet[i] = 0x00;
            }
        }

        byte[] info = new byte[] {file_type};
        // file_size is cast to int, so only its low 32 bits are sent. The declared length 4+4+1 =
        // 9 matches the three fields that follow.
        byte[] header = CommonUtility.concatByteArray(data,CommonUtility.concatByteArray(packet,CommonUtility.concatByteArray(intToByteArray(4 + 4 + info.length),
                CommonUtility.concatByteArray(intToByteArray(src_ip),CommonUtility.concatByteArray(intToByteArray((int)file_size),info)))));

        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(header));
        return header;
    }

    /**
     * The size field counts the UTF-16LE file name plus 5 bytes for the 4-byte file size and the
     * 1-byte type. For example, "a.txt" gives 10 + 5 = 15, sent as 0F 00 00 00.
     */
    public static byte[] createFileInfoPacket(byte[] packet_id, String file_name, long file_size, byte type){
        byte[] packet = new byte[36];
        byte[] data = new byte[] {Define.Protocol.VERSION, Define.Protocol.Category.FileInfo, Define.Protocol.EncodingType.Unicode};

        for(int i = 0;i < 36;i++){
            if(i < packet_id.length){
                packet[i] = packet_id[i];
            }
            else{
                packet[i] = 0x00;
            }
        }

        byte[] fileSize = new byte[4];

        byte[] filename_in_bytes = file_name.getBytes(Charset.forName("UTF-16LE"));
        // The size is written by hand in the same little-endian order as intToByteArray.
        int total = filename_in_bytes.length + 5; //plus file size and type
        fileSize[0] = (byte)(total & 0xFF);
        fileSize[1] = (byte)((total>> 8) & 0xFF);
        fileSize[2] = (byte)((total >> 16) & 0xFF);
        fileSize[3] = (byte)(total >> 24 & 0xFF);

        byte[] info = new byte[] {type};
        byte[] header = CommonUtility.concatByteArray(data,CommonUtility.concatByteArray(packet,CommonUtility.concatByteArray(fileSize,
                CommonUtility.concatByteArray(filename_in_bytes,CommonUtility.concatByteArray(intToByteArray((int)file_size),info)))));

        log("createFileInfo packet = " + CommonUtility.getReadableHexValue(header));
        return header;
    }

    /**
     * The payload is the transfer-mode byte followed by the content. Its length, including the
     * mode byte, goes in the 4-byte size field after the 36-byte id.
     */
    public static byte[] createTextPacket(byte[] packet_id, byte trans_mode, String content){
        byte[] packet = new byte[36];
        byte[] mode = new byte[] {trans_mode};
        byte[] data = new byte[] {Define.Protocol.VERSION, Define.Protocol.Category.Text, Define.Protocol.EncodingType.UTF_16};

        for(int i = 0;i < 36;i++){
            if(i < packet_id.length){
                packet[i] = packet_id[i];
            }
            else{
                packet[i] = 0x00;
            }
        }

        byte[] fileSize = new byte[4];
        // Java's "UTF-16" charset writes a byte-order mark and big-endian code units, unlike the
        // UTF-16LE used elsewhere. So "hi" becomes 1 + 2 + 4 = 7 payload bytes.
        byte[] content_in_bytes = CommonUtility.concatByteArray(mode,content.getBytes(Charset.forName("UTF-16")));

        fileSize[0] = (byte)(content_in_bytes.length & 0xFF);
        fileSize[1] = (byte)((content_in_bytes.length>> 8) & 0xFF);
        fileSize[2] = (byte)((content_in_bytes.length >> 16) & 0xFF);
        fileSize[3] = (byte)(content_in_bytes.length >> 24 & 0xFF);

        byte[] bytes = CommonUtility.concatByteArray(data,CommonUtility.concatByteArray(packet,
                CommonUtility.concatByteArray(fileSize,content_in_bytes)));

        log("createTextPacket packet = " + CommonUtility.getReadableHexValue(bytes));
        return bytes;
    }

    /**
     * Messages go to Logcat only while Global.ismIsCNVersion is false; otherwise every log call in
     * this class is silent.
     */
    private static void log(String msg)
    {
        if(Global.ismIsCNVersion == false)
            Log.d(TAG, msg);
    }
}
