/*
 * Groups shared constants into nested interfaces: request codes, limits on counts, time and scale,
 * and byte values for a versioned device protocol (categories, alignments, languages, encodings,
 * keys, modifiers), plus Bluetooth LE service and characteristic UUIDs, message ids, touch states,
 * image colour modes and cloud function ids. Interface fields are implicitly public static final,
 * so callers read them as Define.X or Define.Protocol.Category.Y without any instance. Byte
 * constants above 0x7F need a (byte) cast and are stored as negative values.
 */
package com.zenvetia.signaturesdk.main;

import java.util.UUID;

public interface Define {	
	/**
	 * Request codes are short values from 0x1000 to 0x1004, with the Bluetooth request set apart
	 * at 0x2001 so it never equals any of them.
	 */
	public final short CameraCode = 0x1000;
	public final short ProfileCode = 0x1001;
	public final short IPCode = 0x1002;
	public final short SignSettingCode = 0x1003;
	public final short SettingCode = 0x1004;
	public final short BTRequest = 0x2001;
	
	/**
	 * Used as a key string whose value equals its own name.
	 */
	final String CURRENT_TIME = "CURRENT_TIME";

	final int MAX_OF_MACRO_COUNT = 20;
	final int MAX_OF_PHOTO_COUNT = 10;
	final int MAX_OF_SEARCH_TIME = 5000;
	final float MIN_DISTANCE = 10f;
	/**
	 * MIN_SCALE and MAX_SCALE bound a scale range of 1 to 4, and STANDARD_SCALE sits at the lower
	 * bound.
	 */
	final float MIN_SCALE = 1f;
	final float STANDARD_SCALE = 1f;
	final float MAX_SCALE = 4f;
	final float SENSOR_DISTANCE = 10;

	interface Protocol {
		/**
		 * Protocol version byte, value 2.
		 */
		public final byte VERSION = 0x02;
		
		interface Category {
			/**
			 * Category ids run consecutively from 0x01 to 0x0A, with StrokesData at 0x08.
			 */
			public final byte ApplicationInfo = 0x01;
			public final byte DeviceInfo = 0x02;
			public final byte LanguageCommand = 0x03;
			public final byte TextData = 0x04;
			public final byte Debug = 0x05;
			public final byte ConnectTest = 0x06;
			public final byte MediaCommand = 0x07;
			public final byte StrokesData = 0x08;
			public final byte CloudSharedLink = 0x09;
			public final byte PPCommand = 0x0A;
		}
		
		interface Alignment {
			/**
			 * Four corner codes numbered 0x01 to 0x04.
			 */
			public final byte LeftBottom = 0x01;
			public final byte RightBottom = 0x02;
			public final byte LeftTop = 0x03;
			public final byte RightTop = 0x04;
		}
		
		interface Language {
		    /**
		     * Language ids 1 to 38 are consecutive, and Afrikaans takes 0.
		     */
		    final int Indonesian = 1;
		    final int Malay = 2;
		    final int Catalan = 3;
		    final int Czech = 4;
		    final int German = 5;
		    final int English = 6;
		    final int Spanish = 7;
		    final int Basque = 8;
		    final int Filipino = 9;
		    final int French = 10;
		    final int Galician = 11;
		    final int Croatian = 12;
		    final int Zulu = 13;
		    final int Icelandic = 14;
		    final int Italian = 15;
		    final int Hungarian = 16;
		    final int Dutch = 17;
		    final int Norwegian = 18;
		    final int Polish = 19;
		    final int Portuguese = 20;
		    final int Romanian = 21;
		    final int Slovak = 22;
		    final int Vietnamese = 23;
		    final int Turkish = 24;
		    final int Bulgarian = 25;
		    final int Russian = 26;
		    final int Serbian = 27;
		    final int Ukrainian = 28;
		    final int Hebrew = 29;
		    final int Arabic = 30;
		    final int Korean = 31;
		    final int Chinese_CN = 32;
		    final int Chinese_TW = 33;
		    final int Chinese_HK = 34;
		    final int Japanese = 35;
		    final int Lao_Alphabet = 36;
		    final int Swedish = 37;
		    final int Finnish = 38;
		    final int Afrikaans = 0;
		}
		
		interface DataEncodingType {
			/**
			 * These codes start at 0, unlike PPCommand_EncodingType whose codes start at 1.
			 */
			public final byte NormalStrokes = 0;
			public final byte Clean = 1;
			public final byte PenStyle = 2;
			public final byte DrawingArea = 3;
		}
		
		interface PPCommand_EncodingType {
			public final byte SendStrokes_UTF8 = 1;
			public final byte SendStrokes_UTF16 = 2;
		}

		interface EncodingType {
			/**
			 * None is 0, so the three text encodings take 1 to 3.
			 */
			public final byte None = 0;
			public final byte Unicode = 1;
			public final byte UTF_8 = 2;
			public final byte UTF_16 = 3;
		}
		
		interface ConnectStatus {
			public final byte Disconnect = 0;
			public final byte Connect = 1;
		}
		
		interface UBI {
			/**
			 * Each style is a single bit (1, 2, 4), so styles combine with bitwise OR, e.g. BOLD |
			 * ITALIC = 0x06.
			 */
			public final byte UNDERLINE = 0x01;
			public final byte BOLD = 0x02;
			public final byte ITALIC = 0x04;
		}
		
		interface DriveType {
			public final byte None = 0;
			public final byte Dropbox = 0;
			public final byte GoogleDrive = 1;
			public final byte VDisk = 2;
		}
		
		interface MediaCommand {
			public final byte Undo = 0x01;
			public final byte PlaySlideShow = 0x02;
			public final byte ExitSlideShow = 0x03;
		}
	}

	interface Keyboard {
		/**
		 * Key codes above 0x7F need the (byte) cast; 0xFF is stored as -1 and 0xFC as -4.
		 */
		final byte UNKNOWN = (byte) 0x81;
		final byte DELETE = (byte) 0xFF;
		final byte PLAY = (byte) 0xFE;
		final byte ESC = (byte) 0xFD;
		final byte ENTER = (byte) 0xFC;
		
		interface Mode {
			int INSTANT = 0;
			int SENTENCE = 1;
		}
	}
	
	interface Modifier {
		/**
		 * Each modifier is one bit, left keys in the low nibble and right keys in the high nibble,
		 * so LCTRL | RSHIFT = 0x21; RGUI (0x80) is -128 as a byte.
		 */
		final byte KEY_MODIFIER_LCTRL = 0x01;
		final byte KEY_MODIFIER_LSHIFT = 0x02;
		final byte KEY_MODIFIER_LALT = 0x04;
		final byte KEY_MODIFIER_LGUI = 0x08;
		final byte KEY_MODIFIER_RCTRL = 0x10;
		final byte KEY_MODIFIER_RSHIFT = 0x20;
		final byte KEY_MODIFIER_RALT = 0x40;
		final byte KEY_MODIFIER_RGUI = (byte) 0x80;
	}

	interface BLE {
		final String BLE_DONGLE_NAME = "ViaTalk BT";
		
		interface Mode {
			/**
			 * Mode ids 0 to 3 are listed in the same order as the four characteristic UUIDs below
			 * (keyboard, mouse, CC, AU).
			 */
			final int MODE_KEYBOARD = 0;
			final int MODE_MOUSE = 1;
			final int MODE_CC = 2;
			final int MODE_AU = 3;
		}

		// define protocol
		final int BLE_BUFFER_SIZE = 19;
		
		/**
		 * UUID.fromString parses each value once at class initialization; all five UUIDs share one
		 * base and differ only in the field after the leading zeros.
		 */
		final UUID UUID_SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
		final UUID UUID_KB_CHAR = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
		final UUID UUID_MS_CHAR = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");			
		final UUID UUID_CC_CHAR = UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
		final UUID UUID_AU_CHAR = UUID.fromString("0000a004-0000-1000-8000-00805f9b34fb");
	}

	interface Message {
		/**
		 * Message ids run from 1 to 8, so 0 is not among them.
		 */
		final int MSG_SHOW_PICK_IME = 1;
		final int MSG_TIME_SET = 2;
		final int MSG_UPDATE_LIST = 3;
		final int MSG_UPDATE_CONNECTION = 4;
		final int MSG_AUTH_RESULT = 5;
		final int MSG_SET_PEN_COLOR = 6;
		final int MSG_SET_PEN_WIDTH = 7;
		final int MSG_GET_SHARED_LINK = 8;
	}

	/**
	 * A final class rather than an interface, so its fields spell out public static final; as a
	 * member of an interface the class itself is implicitly public and static.
	 */
	final class MULTI_TOUCH {
		public static final int NONE = 0;
		public static final int DRAG = 1;
		public static final int ZOOM = 2;
	}
	
	interface ImageColor {
		/**
		 * Colour modes are numbered 0 to 2.
		 */
		int Color = 0;
		int Gray = 1;
		int BlackWhite = 2;
	}
	
	interface CloudName {
		/**
		 * Each cloud name is a plain string equal to the constant's own name.
		 */
		public final String VDisk = "VDisk";
		public final String Google = "Google";
		public final String Dropbox = "Dropbox";
	}
	
	interface VDisk {
		/**
		 * REDIRECT_URL and APP_KEY hold their own names as strings, usable as keys rather than
		 * values.
		 */
		public final String REDIRECT_URL = "REDIRECT_URL";
		public final String APP_KEY = "APP_KEY";
		/**
		 * SCOPE is a single comma-separated list with no spaces.
		 */
		public final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
	}
	
	interface CloudFunction {
		/**
		 * Cloud function ids 0 to 6 are consecutive.
		 */
		public final int login = 0;
		public final int logout = 1;
		public final int getDriveInfo = 2;
		public final int getSharedLink = 3;
		public final int getFile = 4;
		public final int createFolder = 5;
		public final int uploadFile = 6;
	}
}
