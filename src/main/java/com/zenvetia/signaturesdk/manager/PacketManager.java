package com.zenvetia.signaturesdk.manager;

import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.Stroke;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * upper command<br>
 * 1 : app info, 2 : device info, 4 : string<br>
 * 6 : diagnosis, 8 : stroke data, 9 : shared link, 10 : pp command
 */
public class PacketManager {

	private static final String TAG = "PacketManager";

	// bytes used in packets
	private final static byte mZero = (byte)0x00;
	private final static byte mOne = (byte)0x01;
	private final static byte mFE = (byte)0xFE;

	/**
	 * create a app info packet (UTF-16LE text with header and tailer)
	 *
	 * @return
	 * A byte array represent packet
	 */
	public static byte[] createAppInfoPacket() {
		StringBuilder appInfo = new StringBuilder();
		appInfo.append("FoneSign")
			.append(" ;")
			.append("1.0.0");
		// The 15 characters encode to 30 bytes in UTF-16LE with no byte-order mark. So the header
		// length is 30 and the whole packet is 6 + 30 + 7 = 43 bytes.
		byte[] strByte = appInfo.toString().getBytes(Charset.forName("UTF-16LE"));
		byte[] packet1 = getTransferHeader((byte) 1, (byte) 0x01, (short) strByte.length);
		byte[] packet2 = getTransferTailer(packet1, strByte);

		byte[] packet = CommonUtility.concatByteArray(
				CommonUtility.concatByteArray(packet1, strByte), packet2);

		log("createAppInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;

	}

	// create device info packet
	public static byte[] createDeviceInfoPacket() {
		StringBuilder deviceInfo = new StringBuilder();
		deviceInfo.append(Build.MODEL)
			.append(";")
			.append(Build.VERSION.RELEASE)
			.append(";Android");

		// Fields are separated by ';' with no space, unlike the app info string.
		byte[] strByte = deviceInfo.toString().getBytes(Charset.forName("UTF-16LE"));
		byte[] packet1 = getTransferHeader((byte) 2, (byte) 0x01, (short) strByte.length);
		byte[] packet2 = getTransferTailer(packet1, strByte);

		byte[] packet = CommonUtility.concatByteArray(
				CommonUtility.concatByteArray(packet1, strByte), packet2);
		log("createDeviceInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));
		return packet;
	}

	// create pp command packet
	public static byte[] createPPCommandPacket(String cmd, RectF PPRect, boolean beep, boolean morse, boolean flashLED) {
		byte[] commandByte = cmd.getBytes(Charset.forName("UTF-16LE"));
		short left = (short) PPRect.left;
		short top = (short) PPRect.top;
		short width = (short) PPRect.width();
		short height = (short) PPRect.height();
		byte[] leftArr = shortToByteArray(left);
		byte[] topArr = shortToByteArray(top);
		byte[] widthArr = shortToByteArray(width);
		byte[] heightArr = shortToByteArray(height);
		// The first byte holds flags: bit 0 flash LED, bit 1 beep, bit 2 morse. Then left, top,
		// width and height follow as little-endian shorts, with fractions dropped by the casts.
		// The UTF-16LE command follows this 9-byte block.
		byte[] ppArr = {0x00, leftArr[0], leftArr[1], topArr[0], topArr[1], widthArr[0], widthArr[1], heightArr[0], heightArr[1]};
		if(beep) ppArr[0] |= 0x02;
		if(morse) ppArr[0] |= 0x04;
		if(flashLED) ppArr[0] |= 0x01;


		byte[] packet1arr = CommonUtility.concatByteArray(ppArr, commandByte);

		byte[] packet2arr = getTransferHeader((byte) 0x0A, (byte) 0x02 , (short)packet1arr.length);

		byte[] Packet3arr = getTransferTailer(packet2arr, packet1arr);

		byte[] packet = CommonUtility.concatByteArray(
				CommonUtility.concatByteArray(packet2arr, packet1arr),
				Packet3arr);
		log("createPPCommandPacket packet = " + CommonUtility.getReadableHexValue(packet));
		return packet;
	}

	// create a shared link packet
	public static byte[] createSharedLinPacket(String msg, byte sub) {

		byte[] strByte = msg.getBytes(Charset.forName("UTF-16LE"));

		byte[] packet1 = getTransferHeader((byte) 9, sub, (short) strByte.length);
		byte[] packet2 = getTransferTailer(packet1, strByte);

		byte[] packet = CommonUtility.concatByteArray(
		CommonUtility.concatByteArray(packet1, strByte), packet2);

		log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
	}


	/******************************
	 *        command List
	 *******************************/
	// convert many {@link Stroke} into stroke data packet
	public static byte[] createStrokesDataPacket(ArrayList<Stroke> strokes, int argbColor) {
        ArrayList<Byte> array = new ArrayList<>();

        // set up 0-1 byte & color
        array.add(mOne);
        // The second byte is fixed at 1 here, where the builder that takes a pen width puts the
        // width.
        array.add(mOne);
        byte[] color = getARGB(argbColor);
        log("color = " + CommonUtility.getReadableHexValue(color));
        // set up 2-5 byte
        for (int colorIndex = 0; colorIndex < color.length; colorIndex++) {
            array.add(color[colorIndex]);
        }
        for(Stroke s : strokes) {
        	// set up stroke data
        	for(Point p : s.mPoints) {
				// Each point is 4 bytes, x then y, without the time field used by the other stroke
				// builders.
				byte[] xArr = shortToByteArray((short) p.x);
				byte[] yArr = shortToByteArray((short) p.y);
				array.add(xArr[0]);
				array.add(xArr[1]);
				array.add(yArr[0]);
				array.add(yArr[1]);
			}
			array.add((byte) 0xFF);
        	array.add((byte) 0xFF);
			array.add((byte) 0xFF);
			array.add((byte) 0xFF);
		}
        // remove last ffff in the stroke data byte array
		array.remove(array.size() - 1);
		array.remove(array.size() - 1);

		// set up last two byte
		array.add(mZero);
		array.add(mZero);

        byte[] strokeDataArr = CommonUtility.byteArrayListToByteArray(array);

		log("stroke total size = " + strokeDataArr.length);

		byte[] packet1 = getTransferHeader((byte) 0x08, (byte) 0x00, (short)strokeDataArr.length);
		byte[] packet2 = getTransferTailer(packet1, strokeDataArr);

		byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(packet1, strokeDataArr), packet2);
		log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
    }
	// create clear command packet
	public static byte[] createClearPacket() {
		byte[] commandByte = shortToByteArray((short) 7);

		// This is a header and tailer with no data. The checksum 0x09 is 02^02^08^01, and the
		// length 7 is the 6-byte header plus the checksum byte.
		byte[] packet = {0x02, 0x02, 0x08, 0x01, 0x00, 0x00, 0x09, commandByte[0], commandByte[1], (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};
		return packet;
	}
    // convert {@link Stroke} into stroke data packet
    public static byte[] createStrokeDataPacket(Stroke stroke, int argbColor, int penWidth) {
        ArrayList<Byte> array = new ArrayList<>();

        // set up 0-1 byte & color
        array.add(mOne);//Start flag
        array.add((byte)penWidth);//Linewidth
        byte[] color = getARGB(argbColor);
        log("color = " + CommonUtility.getReadableHexValue(color));
        // set up 2-5 byte
        for (int colorIndex = 0; colorIndex < color.length; colorIndex++) {
            array.add(color[colorIndex]);
        }
        // set up stroke data
		for(Point p : stroke.mPoints) {
			byte[] xArr = shortToByteArray((short) p.x);
			byte[] yArr = shortToByteArray((short) p.y);
			// Time goes before x and y, and only its low 16 bits are sent.
			byte[] timeArr = shortToByteArray((short) (int) p.time);
			array.add(timeArr[0]);
			array.add(timeArr[1]);
			array.add(xArr[0]);
			array.add(xArr[1]);
			array.add(yArr[0]);
			array.add(yArr[1]);
		}

		// set up last two byte
		array.add(mZero);
		array.add(mZero);
		array.add((byte) 0xFF);
		array.add((byte) 0xFF);
		array.add((byte) 0xFF);
		array.add((byte) 0xFF);

        byte[] strokeDataArr = CommonUtility.byteArrayListToByteArray(array);

		log("stroke total size = " + strokeDataArr.length);

		byte[] packet1 = getTransferHeader((byte) 0x08, (byte) 0x00, (short)strokeDataArr.length);
		byte[] packet2 = getTransferTailer(packet1, strokeDataArr);

		byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(packet1, strokeDataArr), packet2);
		log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
    }

	// convert {@link Stroke} into stroke data packet
	public static byte[] createStrokeDataPacket(Stroke s) {
        ArrayList<Byte> array = new ArrayList<>();

        // set up stroke data
		for(Point p : s.mPoints) {
			byte[] xArr = shortToByteArray((short) p.x);
			byte[] yArr = shortToByteArray((short) p.y);
			byte[] timeArr = shortToByteArray((short) (int) p.time);
			array.add(timeArr[0]);
			array.add(timeArr[1]);
			array.add(xArr[0]);
			array.add(xArr[1]);
			array.add(yArr[0]);
			array.add(yArr[1]);
		}
		// The terminator is added only once the stroke is up, so packets for an unfinished stroke
		// carry points only.
		if (s.isUp) {
			// set up last two byte
			array.add(mZero);
			array.add(mZero);
			array.add((byte) 0xFF);
			array.add((byte) 0xFF);
			array.add((byte) 0xFF);
			array.add((byte) 0xFF);
		}
        byte[] strokeDataArr = CommonUtility.byteArrayListToByteArray(array);

		log("stroke total size = " + strokeDataArr.length);

		byte[] packet1 = getTransferHeader((byte) 0x08, (byte) 0x00, (short)strokeDataArr.length);
		byte[] packet2 = getTransferTailer(packet1, strokeDataArr);

		byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(packet1, strokeDataArr), packet2);
		log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
    }

	// convert points into 20 byte stroke packets
	public static void createStrokeDataPacket(ArrayList<Point> strokePointList, boolean isStartPoint, boolean isPP, int unCompressLimit, ArrayList<byte[]> outStrokePacket) {
        // Each call emits one 20-byte packet, or two when the end marker spills over. The points
        // it encodes are removed from strokePointList, so callers keep calling until the list is
        // empty.
        ArrayList<Byte> array = new ArrayList<>();
		// send 3 types of packet: 1st start point, 2nd compressed points, 3rd remaining points with end marker

		// 1st start point packet : 01 02 02 08 00 00 00 X X Y Y check_sum
		if( isStartPoint ) {
			array.add((byte)0x02); // header
			array.add((byte)0x02); // header
			array.add((byte)0x08); // stroke command
			array.add((byte)0x00); // sub command
			array.add((byte)0x00);
			array.add((byte)0x00);
			Point p = strokePointList.get(0);
			byte[] xArr = shortToByteArray((short) p.x);
			byte[] yArr = shortToByteArray((short) p.y);
			array.add(xArr[0]); // Start point x
			array.add(xArr[1]);
			array.add(yArr[0]); // Start point y
			array.add(yArr[1]);
			byte checkSum = 0;
			for (byte b:array) {
				checkSum ^= b;
			}
			array.add(checkSum); // check sum
			// The serial byte is inserted at the front only after the checksum is taken, so the
			// checksum covers the ten header and point bytes but not the serial.
			array.add(0, mOne); // Serial number

			// The list is consumed in place and shrinks by one, so a start call needs at least one
			// point.
			strokePointList.remove(0);

			// fill sample data to full 20 byte
			while (array.size() < 20) {
				array.add(mZero);
			}

			outStrokePacket.add(CommonUtility.byteArrayListToByteArray(array));

			return;
		}

		// 2nd compressed stroke data packet : 01 S_dx1 S_dy1 S_dx2 S_dy2 ...... S_dx9 S_dy9 S_check_sum
		array.add(mOne); // serial number

		// Nine deltas give exactly 1 + 18 + 1 = 20 bytes, so no padding is needed. The list must
		// hold at least nine points here, and isPP always goes to the remaining-points path below.
		if( unCompressLimit >=9 && !isPP ) {// need 9 point for compress stroke packet
			byte checkSum = 0;
			for (int i=0; i<9; ++i) {
				Point p = strokePointList.get(0);
				checkSum ^= p.dx;
				checkSum ^= p.dy;
				array.add(p.dx); // DeltaX
				array.add(p.dy); // DeltaY
				strokePointList.remove(0);
			}
			array.add(checkSum); // check sum

			outStrokePacket.add(CommonUtility.byteArrayListToByteArray(array));
			return;
		}

		// 3rd remaining stroke data packet : 01 S_dx1 S_dy1 ...... S_dxn S_dyn S_check_sum 00 00 FE FE FE FE
		byte check = 0;
		int i = 0;
		byte[] end = {(byte)0x00, (byte)0x00, mFE, mFE, mFE, mFE};
		// This consumes exactly unCompressLimit points, which the list must hold. With n points
		// the packet is now 2 + 2n bytes, counting the serial and the checksum.
		for (i = 0; i < unCompressLimit; i++) {
			Point p = strokePointList.get(0);
			check ^= p.dx;
			check ^= p.dy;
			array.add(p.dx); // DeltaX

			array.add(p.dy); // DeltaY
			strokePointList.remove(0);
		}
		array.add(check); // check sum

		// Up to six points make at most 14 bytes, which leaves room for all six end bytes in one
		// 20-byte packet.
		if (array.size() <= 14) {//Sa : 01 11 22 33 44 55 66 77 88 99 A2 B1 B2 FE FE FE FE
			for(i=0;i<end.length;++i) {
				array.add(end[i]);
			}

			while (array.size() < 20) {
				array.add(mZero);
			}

			outStrokePacket.add(CommonUtility.byteArrayListToByteArray(array));
		}
		else { //Sb : 01 11 22 33 44 55 66 FE FE FE, 01 AA BB FE FE FE FE
			// end marker is split over two packets
			i = 0;
			while (array.size() < 20) {
				array.add(end[i++]);
			}
			outStrokePacket.add(CommonUtility.byteArrayListToByteArray(array));
			array.clear();
			array.add(mOne);
			while (i < end.length) {
				array.add(end[i++]);
			}
			// fill sample data to full 20 byte
			while (array.size() < 20) {
				array.add(mZero);
			}

			outStrokePacket.add(CommonUtility.byteArrayListToByteArray(array));
		}
    }

	// create pen style packet
	public static byte[] createPenStyleDataPacket(int argbColor, int penWidth) {
        ArrayList<Byte> array = new ArrayList<>();

        // set up 0-1 byte & color
        array.add(mOne);//Start flag
        // The payload is 6 bytes: start flag, the width cut to one byte, then A R G B.
        array.add((byte)penWidth);//Linewidth
        byte[] color = getARGB(argbColor);
        log("color = " + CommonUtility.getReadableHexValue(color));
        // set up 2-5 byte
        for (int colorIndex = 0; colorIndex < color.length; colorIndex++) {
            array.add(color[colorIndex]);
        }

        byte[] strokeDataArr = CommonUtility.byteArrayListToByteArray(array);

		log("PenStyle total size = " + strokeDataArr.length);

		byte[] packet1 = getTransferHeader((byte)0x08, (byte)0x02, (short)strokeDataArr.length);
		byte[] packet2 = getTransferTailer(packet1, strokeDataArr);

		byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(packet1, strokeDataArr), packet2);
		log("createPenStyleDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
    }

	// create drawing area packet
	public static byte[] createDrawingAreaDataPacket(int width, int height) {
        ArrayList<Byte> array = new ArrayList<>();

        //Width, height
		byte[] wArr = shortToByteArray((short) width);
		byte[] hArr = shortToByteArray((short) height);
		array.add(wArr[0]);
		array.add(wArr[1]);
		array.add(hArr[0]);
		array.add(hArr[1]);

        byte[] strokeDataArr = CommonUtility.byteArrayListToByteArray(array);

		log("AreaData total size = " + strokeDataArr.length);

		byte[] packet1 = getTransferHeader((byte)0x08, (byte)0x03, (short)strokeDataArr.length);
		byte[] packet2 = getTransferTailer(packet1, strokeDataArr);

		byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(packet1, strokeDataArr), packet2);
		log("createDrawingAreaDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

		return packet;
    }
	// create a string data packet
	public static byte[] createDataPacket(String msg) {

		byte[] strByte = msg.getBytes(Charset.forName("UTF-16LE"));

		byte[] packet1 = getTransferHeader((byte) 4, (byte) 0x01, (short) strByte.length);
		byte[] packet2 = getTransferTailer(packet1, strByte);

		byte[] packet = CommonUtility.concatByteArray(
                CommonUtility.concatByteArray(packet1, strByte), packet2);

        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
	}

	// create diagnosis command packet
	public static byte[] createDiagnosisPacket(boolean isEnabled) {
		byte[] commandByte = shortToByteArray((short) 7);
		if(isEnabled) {
			// This has the same layout as getTransferHeader plus getTransferTailer with empty
			// data. The sub-command carries the flag, so the checksum is 07 when enabled and 06
			// when disabled.
			byte[] packet = {0x02, 0x02, 0x06, 0x01, 0x00, 0x00, 0x07, commandByte[0], commandByte[1], (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};
			return packet;
		} else {
			byte[] packet = {0x02, 0x02, 0x06, 0x00, 0x00, 0x00, 0x06, commandByte[0], commandByte[1], (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};
			return packet;
		}

	}
	/**
	 * create a header for command (0x02 0x02, Class, SubClass, Length)
	 *
	 * @param mainCommand
	 * One byte of command code
	 * @param subCommand
	 * One byte of subCommand code
	 * @param length
	 * the length of data after the header.
	 * @return
	 * 6 bytes header.
	 */
	public static byte[] getTransferHeader(byte mainCommand, byte subCommand, short length) {
		// The length is little-endian and counts only the data between header and tailer. Only the
		// low 16 bits of a payload length survive the callers' short cast.
		byte[] headerPacket = {(byte)0x02, (byte)0x02, mainCommand, subCommand};
		byte []lengthPacket = shortToByteArray(length);
		return CommonUtility.concatByteArray(headerPacket,lengthPacket);
	}

	/**
	 * create 7 bytes of tail for command.(checksum, Packet Length, 0xFE, 0xFE, 0xFE, 0xFE).
	 *
	 * @param original
	 * The command header
	 * @param data
	 * The data bytes array
	 * @return
	 * the tailer of a packet. 7 bytes.
	 */
	public static byte[] getTransferTailer(byte[] original, byte[] data) {
		// The XOR checksum covers header and data, so their order does not matter. The length
		// counts header, data and this checksum byte, but not the length field or the four FE
		// bytes. For example, 30 data bytes give 6 + 30 + 1 = 37, sent as 25 00.
		byte checkSum = 0x00;
		for (byte datum : data) {
			checkSum ^= datum;
		}
		for (byte anOriginal : original) {
			checkSum ^= anOriginal;
		}
		int length = data.length + original.length +1;
		byte[] lengthArr = shortToByteArray((short)length);
		log("check sum array = " + CommonUtility.getReadableHexValue(data) + CommonUtility.getReadableHexValue(original));
		log("check sum value = " + CommonUtility.toHexString(new byte[]{checkSum}));
		byte[] tailer = {checkSum, lengthArr[0], lengthArr[1], mFE, mFE, mFE, mFE};
		return tailer;
	}

	// short to byte array by little endian
	private static byte[] shortToByteArray(short s) {
		// Low byte first, so 0x1234 becomes {0x34, 0x12} and -1 becomes {0xFF, 0xFF}. Callers that
		// cast int or float to short keep only the low 16 bits.
		byte[] shortBuf = new byte[2];
		for(int i = 0; i < 2; i++) {
			int offset = i * 8;
			shortBuf[i] = (byte) ((s >>> offset) & 0xFF);
		}
		return shortBuf;
	}

	/**
	 * The result is alpha, red, green, blue, most significant first, so 0xFF112233 becomes {FF,
	 * 11, 22, 33}. Masking after each signed shift drops the sign-extended bits.
	 */
	private static byte[] getARGB(int color) {
		byte b1 = (byte) (color & 0xFF);
		color >>= 8;
		byte b2 = (byte) (color & 0xFF);
		color >>= 8;
		byte b3 = (byte) (color & 0xFF);
		color >>= 8;
		byte b4 = (byte) (color & 0xFF);
		return new byte[]{b4, b3, b2, b1};
	}

	private static void log(String msg) {
		Log.d(TAG, msg);
	}
}
