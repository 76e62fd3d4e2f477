/*
 * Holds the app's shared constants in nested holder classes: request codes, timing and scale
 * limits, dialog, fragment and message ids, preference keys, keyboard and slide-show byte
 * sequences, wire-protocol bytes, BLE UUIDs and file-transfer status codes. Nothing here runs code
 * or keeps state beyond these static values, and other classes read the fields directly. For
 * example, Global starts its current-fragment id at Fragment.MainFragment, and Global's
 * sendDisconnected uses BLE.BLE_BUFFER_SIZE and the PACKAGE ids. A few holders use plain non-final
 * static fields, so any caller can reassign those values at run time.
 */
package com.zenvetia.viatalkbt.main;

/**
 * All members are static fields or nested types, so callers reach them as Define.Name or
 * Define.Holder.Name without creating an instance.
 */
public class Define
{
    /**
     * The explicit (short) casts make these four codes typed short; values from 0x1000 to 0x1004
     * fit well inside the short maximum of 0x7FFF.
     */
    public static final short ProfileCode = (short) 0x1001;
    public static final short CameraCode = (short) 0x1000;
    public static final short SignSettingCode = (short) 0x1003;
    public static final short SettingCode = (short) 0x1004;

    public static final float SENSOR_DISTANCE = 10.0f;

    /**
     * The two search limits differ tenfold, 5000 against 500.
     */
    public static final int MAX_OF_SEARCH_TIME = 5000;
    public static final int MAX_OF_SEARCH_TIME2 = 500;

    /**
     * The scale bounds form the range [1, 4], and STANDARD_SCALE equals MIN_SCALE, so the default
     * scale is also the smallest one allowed.
     */
    public static final float MAX_SCALE = 4.0f;
    public static final float MIN_SCALE = 1.f;
    public static final float STANDARD_SCALE = 1.f;

    public static final float MIN_DISTANCE = 10f;
    public static final String CURRENT_TIME = "CURRENT_TIME";

    public static final int MAX_OF_MACRO_COUNT = 20;
    public static final int MAX_OF_PHOTO_COUNT = 10;

    /**
     * There are three touch states as int ids. NONE is 0, so an int field that is never assigned
     * starts out in that state.
     */
    public static final class MULTI_TOUCH
    {
        public static final int NONE = 0;
        public static final int DRAG = 1;
        public static final int ZOOM = 2;
    }

    /**
     * Dialog is a non-static inner class, but Java still allows its static final int fields
     * because they are compile-time constants, so they read as Define.Dialog.X. The ids run from 0
     * to 15 with no 12, and each one is distinct.
     */
    public class Dialog
    {
        public static final int App_About = 0;
        public static final int App_Exit = 1;
        public static final int PP_Market_Product_Count = 2;
        public static final int PP_Market_Customer_Name_Empty = 3;
        public static final int PP_Market_Customer_Phone_Format_Error = 4;
        public static final int PP_Market_Business_Number_Format_Error = 5;
        public static final int PP_Market_Business_Title_Empty = 6;
        public static final int PP_Market_Family_Store_Number_Empty = 7;
        public static final int PP_Market_Is_Need_Business = 8;
        public static final int PP_Market_Send_Order_fail = 9;

        public static final int PP_Scan_BLE = 10;

        public static final int No_Ble = 11;
        public static final int Pick_Ime = 13;
        public static final int Warning_Recording = 14;
        public static final int Warning_Text_Not_empty = 15;

    }

    /**
     * These are target-application ids 0 to 5. Like Dialog, the class is non-static, and its
     * members still work as constants.
     */
    public class BriefTools
    {
        public static final int POWERPOINT_WIN = 0;
        public static final int POWERPOINT_MAC = 1;
        public static final int GOOGLE_PRESENTATION_WIN = 2;
        public static final int GOOGLE_PRESENTATION_MAC = 3;
        public static final int PDF_ADOBE_READER = 4;
        public static final int KEYNOTE = 5;
    }

    /**
     * Each command is a three-byte array. QUIT, NEXT and PREV hold identical bytes in all five
     * holders, while START differs per holder, and only PowerPointWin, PowerPointMac and Keynote
     * define BLACK. Because final fixes only the array reference, the elements of these public
     * arrays can still be written.
     */
    public static class BriefFunction
    {
        public static class PowerPointWin
        {
            public static final byte[] START = {0, (byte) 0x3E, 0};
            public static final byte[] QUIT = {0, (byte) 0x29, 0};
            public static final byte[] BLACK = {0, (byte) 0x05, 0};
            public static final byte[] NEXT = {0, (byte) 0x4F, 0};
            public static final byte[] PREV = {0, (byte) 0x50, 0};
        }

        public static class PowerPointMac
        {
            public static final byte[] START = {8, (byte) 0x28, 0};
            public static final byte[] QUIT = {0, (byte) 0x29, 0};
            public static final byte[] BLACK = {0, (byte) 0x05, 0};
            public static final byte[] NEXT = {0, (byte) 0x4F, 0};
            public static final byte[] PREV = {0, (byte) 0x50, 0};
        }

        public static class GooglePresentation
        {
            public static final byte[] START = {1, (byte) 0x3E, 0};
            public static final byte[] QUIT = {0, (byte) 0x29, 0};
            public static final byte[] NEXT = {0, (byte) 0x4F, 0};
            public static final byte[] PREV = {0, (byte) 0x50, 0};
        }

        public static class AdobeReader
        {
            public static final byte[] START = {1, (byte) 0x0F, 0};
            public static final byte[] QUIT = {0, (byte) 0x29, 0};
            public static final byte[] NEXT = {0, (byte) 0x4F, 0};
            public static final byte[] PREV = {0, (byte) 0x50, 0};
        }

        public static class Keynote
        {
            /**
             * Keynote's BLACK differs from the two PowerPoint BLACK arrays only in its first byte,
             * 2 instead of 0.
             */
            public static final byte[] START = {12, (byte) 0x13, 0};
            public static final byte[] QUIT = {0, (byte) 0x29, 0};
            public static final byte[] NEXT = {0, (byte) 0x4F, 0};
            public static final byte[] PREV = {0, (byte) 0x50, 0};
            public static final byte[] BLACK = {2, (byte) 0x05, 0};
        }
    }

    public enum AudioRecordStatus
    {
        STOP,
        START,
        PAUSE
    }

    /**
     * The fragment ids run from 0 to 6. Global.getCurrentFragment indexes mFragmentList only for
     * ids below 2, so TextInputFragment (0) and KeyboardFragment (1) are the only ids it can
     * return a fragment for. Global's starting id, MainFragment (6), makes it return null.
     */
    public static class Fragment
    {
        public static final int TextInputFragment = 0;
        public static final int KeyboardFragment = 1;
        public static final int MouseFragment = 2;
        public static final int BriefFragment = 3;
        public static final int SignFragment = 4;
        public static final int VoiceFileFragment = 5;
        public static final int MainFragment = 6;
    }

    /**
     * These keys are non-final static Strings whose values equal their field names; for example,
     * TIP_SHOW holds "TIP_SHOW". Reassigning one changes the key used at every later read.
     */
    public static class SaveInstancePref
    {
        public static String SHOW_POPUP_MENU = "SHOW_POPUP_MENU";
        public static String DIRECTORY_PATH = "DIRECTORY_PATH";
        public static String PHONE_SUPPORT_LANGUAGE = "PHONE_SUPPORT_LANGUAGE";
        public static String DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE";
        public static String WHICH_SPEECH_ENGINE = "WHICH_SPEECH_ENGINE";
        public static String TIP_SHOW_INDEX = "TIP_SHOW_INDEX";
        public static String TIP_SHOW = "TIP_SHOW";
        public static String CURRENT_FRAGMENT_ID = "CURRENT_FRAGMENT_ID";
        public static String TEXT_TO_BE_SEND = "TEXT_TO_BE_SEND";
    }

    /**
     * The message codes are consecutive ints from 1 to 6, so 0 never matches any of them.
     */
    public static class Message
    {
        public static final int MSG_SHOW_PICK_IME = 0x01;
        public static final int MSG_TIME_SET = 0x02;
        public static final int MSG_UPDATE_LIST = 0x03;
        public static final int MSG_UPDATE_CONNECTION = 0x04;
        public static final int MSG_AUTH_RESULT = 0x05;
        public static final int MSG_SET_PEN_COLOR = 0x06;
    }

    /**
     * The mode bytes are distinct values 0 to 4. Exit is 0, and BlackScreen is 4 even though it is
     * declared first.
     */
    public static class AppMode
    {
        public static final byte BlackScreen = 0x04;
        public static final byte Exit = 0x00;
        public static final byte FoneSign = 0x01;
        public static final byte VoiceInput = 0x02;
        public static final byte SlidesControl = 0x03;
    }

    public static class Protocol
    {
        public static final byte VERSION = (byte) 4;

        /**
         * There are 39 consecutive codes from 0x0000 (Afrikaans) to 0x0026 (Finnish) with no gaps,
         * so a value is one of these codes exactly when it lies in that range.
         */
        public static class Language
        {
            public static final int Afrikaans = 0x0000;
            public static final int Indonesian = 0x0001;
            public static final int Malay = 0x0002;
            public static final int Catalan = 0x0003;
            public static final int Czech = 0x0004;
            public static final int German = 0x0005;
            public static final int English = 0x0006;
            public static final int Spanish = 0x0007;
            public static final int Basque = 0x0008;
            public static final int Filipino = 0x0009;
            public static final int French = 0x000A;
            public static final int Galician = 0x000B;
            public static final int Croatian = 0x000C;
            public static final int Zulu = 0x000D;
            public static final int Icelandic = 0x000E;
            public static final int Italian = 0x000F;
            public static final int Hungarian = 0x0010;
            public static final int Dutch = 0x0011;
            public static final int Norwegian = 0x0012;
            public static final int Polish = 0x0013;
            public static final int Portuguese = 0x0014;
            public static final int Romanian = 0x0015;
            public static final int Slovak = 0x0016;
            public static final int Vietnamese = 0x0017;
            public static final int Turkish = 0x0018;
            public static final int Bulgarian = 0x0019;
            public static final int Russian = 0x001A;
            public static final int Serbian = 0x001B;
            public static final int Ukrainian = 0x001C;
            public static final int Hebrew = 0x001D;
            public static final int Arabic = 0x001E;
            public static final int Korean = 0x001F;
            public static final int Chinese_CN = 0x0020;
            public static final int Chinese_TW = 0x0021;
            public static final int Chinese_HK = 0x0022;
            public static final int Japanese = 0x0023;

            public static final int Lao_Alphabet = 0x0024;
            public static final int Swedish = 0x0025;
            public static final int Finnish = 0x0026;
        }

        /**
         * All category bytes are distinct. 0x0B to 0x0E and 0x12 to 0x18 are not assigned.
         * RequestToSend (0x1C) is declared out of numeric order, between FileTransfer (0x1E) and
         * Text (0x1F).
         */
        public static class Category
        {
            public static final byte ApplicationInfo = 0x01;
            public static final byte DeviceInfo = 0x02;
            public static final byte LanguageCommand = 0x03;
            public static final byte TextData = 0x04;
            public static final byte Debug = 0x05;
            public static final byte ConnectTest = 0x06;
            public static final byte MediaCommand = 0x07;
            public static final byte PresentMode = 0x08;
            public static final byte PresentModeSwitch = 0x09;

            public static final byte AppMode = 0x0A;

            public static final byte StrokesData = 0x0F;

            public static final byte CloudSharedLink = 0x10;
            public static final byte PPCommand = 0x11;

            public static final byte InitialWifiConnect = 0x19;
            public static final byte PCInfo = 0x1A;
            public static final byte StatusNotification = 0x1B;
            public static final byte FileInfo = 0x1D;
            public static final byte FileTransfer = 0x1E;
            public static final byte RequestToSend = 0x1C;
            public static final byte Text = 0x1F;
        }

        public static class EncodingType
        {
            public static final byte Unicode = (byte) 0x01;
            public static final byte UTF_8 = (byte) 0x02;
            public static final byte UTF_16 = (byte) 0x03;
        }

        /**
         * Each flag is a single bit, so they combine with OR without overlap.
         * UNDERLINE|BOLD|ITALIC gives 0x07, BOLD|ITALIC gives 0x06, and a flag can be tested with
         * (value & flag) != 0.
         */
        public interface UBI
        {
            public static final byte UNDERLINE = (byte) 0x01;
            public static final byte BOLD = (byte) 0x02;
            public static final byte ITALIC = (byte) 0x04;
        }

        /**
         * Interface fields are implicitly public static final, so these four bytes, 0 to 3, are
         * constants even without modifiers.
         */
        public interface DataEncodingType
        {
            byte NormalStrokes = 0x00;
            byte Clean = 0x01;
            byte PenStyle = 0x02;
            byte DrawingArea = 0x03;
        }

        public static class MediaCommand
        {
            public static final byte Undo = (byte) 0x01;
            public static final byte PlaySlideShow = (byte) 0x02;
            public static final byte ExitSlideShow = (byte) 0x03;
        }

        /**
         * This numbering differs from EncodingType, where UTF_8 is 0x02 and UTF_16 is 0x03, so a
         * value from one set can't be used in place of the other.
         */
        public interface PPCommand_EncodingType
        {
            //UTF-8
            public static final byte SendStrokes_UTF8 = (byte) 0x01;
            //UTF-16
            public static final byte SendStrokes_UTF16 = (byte) 0x02;
        }

        public interface DriveType
        {
            public static final byte None = (byte) 0x00;
            public static final byte GoogleDrive = (byte) 0x01;
            public static final byte Dropbox = (byte) 0x00;
            public static final byte VDisk = (byte) 0x02;
        }
    }

    public static class Eula
    {
        //TWN
        public static final String ASSET_EULA_CHT = "EULA_CHT";
        //CN
        public static final String ASSET_EULA_CHS = "EULA_CHS";
        //USA
        public static final String ASSET_EULA_ENG = "EULA_ENG";
        //JPN
        public static final String ASSET_EULA_JAP = "EULA_JAP";
    }

    /**
     * Each cloud name string equals its field name.
     */
    public interface CloudName
    {
        public static final String Google = "Google";
        public static final String Dropbox = "Dropbox";
        public static final String VDisk = "VDisk";
    }

    /**
     * The cloud operations are numbered 0 to 6 in declaration order.
     */
    public interface CloudFunction
    {
        public static final int login = 0;
        public static final int logout = 1;
        public static final int getDriveInfo = 2;
        public static final int getSharedLink = 3;
        public static final int getFile = 4;
        public static final int createFolder = 5;
        public static final int uploadFile = 6;
    }

    public interface ImageColor
    {
        public static final int Color = 0;
        public static final int Gray = 1;
        public static final int BlackWhite = 2;
    }

    /**
     * These ids are non-final. Global.Package starts at UNKNOWN, and Global's sendDisconnected
     * compares CommonUtility.getPackageId() against PHONE2PC and FONESIGN to choose which packet
     * to build.
     */
    public static class PACKAGE
    {
        public static int UNKNOWN = 0;
        public static int PHONE2PC = 1;
        public static int FONESIGN = 2;
    }

    /**
     * Eight single-bit flags cover one byte, so any mix of them ORs into a single byte; for
     * example, LCTRL|LSHIFT = 0x03. RGUI's 0x80 cast to byte is -128, so test these flags by bits
     * rather than by sign or order.
     */
    public static class Modifier
    {
        public static final byte KEY_MODIFIER_LCTRL = (byte) 0x1;
        public static final byte KEY_MODIFIER_LSHIFT = (byte) 0x2;
        public static final byte KEY_MODIFIER_LALT = (byte) 0x4;
        public static final byte KEY_MODIFIER_LGUI = (byte) 0x8;
        public static final byte KEY_MODIFIER_RCTRL = (byte) 0x10;
        public static final byte KEY_MODIFIER_RSHIFT = (byte) 0x20;
        public static final byte KEY_MODIFIER_RALT = (byte) 0x40;
        public static final byte KEY_MODIFIER_RGUI = (byte) 0x80;
    }

    /**
     * The special key bytes are cast from values above 0x7F, so they are negative as Java bytes:
     * DELETE is -1, PLAY -2, ESC -3, ENTER -4 and UNKNOWN -127.
     */
    public static class Keyboard
    {
        public static final byte DELETE = (byte) 0xFF;
        public static final byte PLAY = (byte) 0xFE;
        public static final byte ESC = (byte) 0xFD;
        public static final byte ENTER = (byte) 0xFC;
        public static final byte UNKNOWN = (byte) 0x81;

        /**
         * The two input modes are 0 and 1.
         */
        public static class Mode
        {
            public static final int INSTANT = 0x00;
            public static final int SENTENCE = 0x01;
        }
    }

    public static class Mouse
    {
        public static final byte MOUSE_LEFT_BUTTON = (byte) 0x01;
        public static final byte MOUSE_RIGHT_BUTTON = (byte) 0x02;
        public static final byte MOUSE_MIDDLE_BUTTON = (byte) 0x04;
    }

    /**
     * All five UUIDs use the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb. Their
     * short ids are a000 for the service and a001 to a004 for the four characteristics.
     */
    public static class BLE
    {
        /**
         * Global.ViaTalkAppCallback.sendDisconnected passes this value, together with the packet,
         * to CommonUtility.splitData before adding the pieces to mCCList.
         */
        public static final int BLE_BUFFER_SIZE = 19;

        public static final java.util.UUID UUID_SERVICE = java.util.UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");

        public static final java.util.UUID UUID_KB_CHAR = java.util.UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");

        public static final java.util.UUID UUID_MS_CHAR = java.util.UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");

        public static final java.util.UUID UUID_CC_CHAR = java.util.UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");

        public static final java.util.UUID UUID_AU_CHAR = java.util.UUID.fromString("0000a004-0000-1000-8000-00805f9b34fb");

        public static final String BLE_DONGLE_NAME = "ViaTalk BT";

        public static class Mode
        {
            public static final int MODE_KEYBOARD = 0;
            public static final int MODE_MOUSE = 1;
            public static final int MODE_CC = 2;
            public static final int MODE_AU = 3;
        }
    }

    /**
     * There are eleven int codes with distinct, non-sequential values, so none can be derived from
     * an index or from another code; compare them only for equality.
     */
    public static class FileHandleMSG
    {
        public static final int MSG_SEND_REQUEST_TO_SEND = 0x01e0;
        public static final int MSG_SEND_ACCEPT = 0x023f;
        public static final int MSG_SEND_REFUSE = 0x001f;
        public static final int MSG_SEND_RECEIVE_INFO_SUCCESS = 0x009a;
        public static final int MSG_SEND_RECEIVE_FILE_SUCCESS = 0x0018;
        public static final int MSG_SEND_ERROR_ILLEGAL_FILE_NAME = 0x0273;
        public static final int MSG_SEND_ERROR_FILE_TOO_LARGE = 0x0074;
        public static final int MSG_SEND_ERROR_PATH_TOO_LONG = 0x001a;
        public static final int MSG_SEND_ERROR_UNENOUGH_MEMORY = 0x0178;
        public static final int MSG_SEND_FILE_INFO = 0x0344;
        public static final int MSG_SEND_FILE_DATA = 0x03d3;
    }

    public static class StatusNotification
    {
        /**
         * The subject bytes are 1, 2, 4 to 8, and 0x0A, all distinct.
         */
        public static class Subject
        {
            public static final byte TestConnect = (byte) 0x01;
            public static final byte TestConnectSuccess = (byte) 0x02;
            public static final byte Accept = (byte) 0x04;
            public static final byte Refuse = (byte) 0x05;
            public static final byte ReceiveInfoSuccess = (byte) 0x06;
            public static final byte ReceiveFileSuccess = (byte) 0x07;
            public static final byte Error = (byte) 0x08;

            public static final byte Abort = (byte) 0xA;
        }

        /**
         * The error codes run consecutively from 1 to 12, so 0 is not an error code here.
         */
        public static class Error
        {
            public static final int TransferError = 1;
            public static final int UnEnoughStorage = 2;
            public static final int FileTooLarge = 3;
            public static final int PathTooLong = 4;
            public static final int IllegalFileName = 5;
            public static final int FileTypeError = 6;
            public static final int PermissionError = 7;
            public static final int UnknowError = 8;
            public static final int Busy = 9;
            public static final int Busy_CheckMode = 10;
            public static final int Busy_Converting = 11;
            public static final int Busy_Editing = 12;
        }
    }

    /**
     * Only two file-use values exist, 1 and 2.
     */
    public static class FileUse
    {
        public static final byte GENERAL = 1;
        public static final byte RECOGNIZE = 2;
    }

    /**
     * There are seven transfer outcomes, with SUCCESS declared first.
     */
    public enum FileTransferResult
    {
        SUCCESS,
        TIME_OUT,
        ERROR,
        ILLEGAL_RESPONSE,
        PC_DATASIZE_ERROR,
        VOICE_FILE_ERROR,
        FILE_TYPE_ERROR
    }

    /**
     * This value is a non-final static, so it can be changed at run time; it starts at 30.
     */
    public static int SOCKET_TIME_OUT_SECONDS = 30;
}
