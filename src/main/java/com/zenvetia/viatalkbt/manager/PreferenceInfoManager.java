/*
 * Keeps the app's saved settings and one-time flags in the default SharedPreferences file, reached
 * through a single shared instance. Callers get that instance with getInstance(context): the first
 * call binds the default preferences for that context, and every later call reuses them. Most
 * setters open an editor, put one value under a constant key and apply it. Most getters return a
 * fixed default when the key was never written, and some also return their own fallback when no
 * preferences object is bound. writePreferece and readPreference expose the same file for string
 * values under any key the caller chooses.
 */
package com.zenvetia.viatalkbt.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

/**
 * This is a convenient class to implement the 'share preference'
 */
public class PreferenceInfoManager {

    /**
     * The string values below, not the constant names, are the keys saved in the preferences file.
     * Changing a value makes earlier saved settings unreachable, so the matching getter falls back
     * to its default. Two constants given the same value would share one stored entry.
     */
    private static final String KEY_EULA = "KEY_EULA"; 
    private static final String KEY_SYSTEM_LANG_CODE = "KEY_SYSTEM_LANG_CODE";
    private static final String KEY_VOICE_LANG_CODE = "KEY_VOICE_LANG_CODE";
    private static final String KEY_PREV_CLOUD_TYPE = "KEY_PREV_CLOUD_TYPE";
    private static final String KEY_CLOUD_TYPE = "KEY_CLOUD_TYPE";
    private static final String KEY_CLOUD_USER = "KEY_CLOUD_USER";
    private static final String KEY_IS_SHOW_DATE = "KEY_IS_SHOW_DATE";
    private static final String KEY_DATE_NAME_ORDER = "KEY_DATE_NAME_ORDER";
    private static final String KEY_IS_SHOW_NAME = "KEY_IS_SHOW_NAME";


    private static final String KEY_VOICE_FILE_LANG_CODE = "KEY_VOICE_FILE_LANG_CODE";
    private static final String KEY_FONESIGN_HAS_TIP_GUIDE = "KEY_FONESIGN_HAS_TIP_GUIDE";
    private static final String KEY_PEN_COLOR = "KEY_PEN_COLOR";
    private static final String KEY_PEN_WIDTH = "KEY_PEN_WIDTH";
    private static final String KEY_IMAGE_COLOR = "KEY_IMAGE_COLOR";
    private static final String KEY_FIRST_BRIEF = "KEY_FIRST_BRIEF";
    private static final String KEY_TIP = "KEY_TIP";
    private static final String KEY_KEYBOARD_MODE = "KEY_KEYBOARD_MODE";
    private static final String KEY_FIRST_SIGN_SETTING = "KEY_FIRST_SIGN_SETTING";
    private static final String KEY_FIRST_WIFI_FUNCTION = "KEY_FIRST_WIFI_FUNCTION";
    /**
     * Despite its name, this key holds a path string (see getHasCrashPath), not a boolean.
     */
    private static final String HAS_CRASH = "HAS_CRASH";

    // Keys for the four edges of the sign name/date rect.
    private static final String KEY_RECT_LEFT   = "KEY_RECT_LEFT";
    private static final String KEY_RECT_TOP   = "KEY_RECT_TOP";
    private static final String KEY_RECT_RIGHT   = "KEY_RECT_RIGHT";
    private static final String KEY_RECT_BOTTOM  = "KEY_RECT_BOTTOM";

    private static final String KEY_HAS_ITALICS = "KEY_HAS_ITALICS";
    private static final String KEY_HAS_BOLD = "KEY_HAS_BOLD";
    private static final String KEY_HAS_UNDERLINE = "KEY_HAS_UNDERLINE";
    private static final String KEY_HAS_SIGN_HELP = "KEY_HAS_SIGN_HELP";
    private static final String IS_FIRST_TIME_TO_TALK = "IS_FIRST_TIME_TO_TALK";
    private static final String IS_TO_SHOW_VIBRATION_TIP = "IS_TO_SHOW_VIBRATION_TIP";

    private static final String KEY_LAST_DEVICE = "KEY_LAST_DEVICE";
    private static final String KEY_LAST_TIMER = "KEY_LAST_TIMER";
    private static final String KEY_REMINDER_COUNT = "KEY_REMINDER_COUNT";
    private static final String KEY_HAS_IMAGE_LIGHT = "KEY_HAS_IMAGE_LIGHT";
    private static final String KEY_HAS_IMAGE_CLIP = "KEY_HAS_IMAGE_CLIP";
    private static final String KEY_FIRST_USING_KEYBOARD = "KEY_FIRST_USING_KEYBOARD";
    private static final String IS_FIRST_SET_TIMING           = "IS_FIRST_SET_TIMING";
    private static final String KEY_FIRST_CHANGE_MODE           = "KEY_FIRST_CHANGE_MODE";
    private static final String KEY_PDF_PATH           = "KEY_PDF_PATH";
    /**
     * The constant name differs from the stored key "KEY_PRIVACY_POLICY". The stored string is
     * what getPrivacyValue and setPrivacyValue read and write, so it must stay unchanged to keep
     * earlier answers.
     */
    private static final String KEY_IS_PRIVACY_VALUE_ACCEPTED  = "KEY_PRIVACY_POLICY";

    private static final String SPEECH_ENGINE = "SPEECH_ENGINE";
    private static final String KEY_IS_FIRST_RUN = "KEY_IS_FIRST_RUN";

    private static final String KEY_IS_SHOWN_PROMOTION_AD = "KEY_IS_SHOWN_PROMOTION_AD";

    private static final String HAS_BAIDU_OFFLINE_PACKAGE = "HAS_BAIDU_OFFLINE_PACKAGE";
    private static final String HAS_CRASH_TIMES = "HAS_CRASH_TIMES";
    private static final String IS_CN_LOCAL = "IS_CN_LOCAL";
    private static final String HAS_SHOW_SPEECH_ENGINE_TIPS = "HAS_SHOW_SPEECH_ENGINE_TIPS";
    private static final String HAS_SHOW_VOICE_FILE_TIPS = "HAS_SHOW_VOICE_FILE_TIPS";
    private static final String IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE = "IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE";
    private static final String IS_OPEN_OR_CLOSE_BEEP_SOUND = "IS_OPEN_OR_CLOSE_BEEP_SOUND";
    private static final String IS_OPEN_OR_CLOSE_LOCATION = "IS_OPEN_OR_CLOSE_LOCATION";
    private static final String WIFI_SSID = "WIFI_SSID";
    private static final String WIFI_CODE = "WIFI_CODE";
    private static final String VOICE_FILE_GUID = "VOICE_FILE_GUID";
    private static final String IS_NEED_RESEND_VOICE_FILE = "IS_NEED_RESEND_VOICE_FILE";
    private static final String RESEND_VOICE_FILE_START_SEGMENT = "RESEND_VOICE_FILE_START_SEGMENT";
    private static final String RESEND_VOICE_FILE_PATH = "RESEND_VOICE_FILE_PATH";
    private static final String IS_RESEND_FILE_SET_WIFI_ONRESUME = "IS_RESEND_FILE_SET_WIFI_ONRESUME";
    /**
     * Despite the IS_ prefix, this key holds a long, written with putLong and read with getLong.
     * Reading it with getBoolean or getInt would throw ClassCastException.
     */
    private static final String IS_RESEND_FILE_LAST_PERCENT = "IS_RESEND_FILE_LAST_PERCENT";


    /**
     * The single shared instance, created lazily by getInstance and kept in a static field for the
     * life of the process.
     */
    private static PreferenceInfoManager mInstance = null;
    /**
     * The backing store, assigned once in init and read by every accessor below.
     */
    private SharedPreferences mPreferences = null;
    private PreferenceInfoManager(Context context) {
        init(context);
    }
    /**
     * Builds the instance on the first call only. The context passed to any later call is not
     * used, because the preferences were already bound from the first caller's context.
     */
    public static PreferenceInfoManager getInstance(Context context){
        if(mInstance == null){
            mInstance = new PreferenceInfoManager(context);
        }
        return mInstance;
    }

    /**
     * Binds only when nothing is bound yet. Android's default preferences file is one file per app
     * package, so every caller shares the same stored values.
     */
    private void init(Context context){
        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context); // use default
        }
    }

    /**
     * @return
     *  String, the stored crash path.
     */
    public String getHasCrashPath() {
        // An empty string, not null, means no crash path has been recorded.
        return mPreferences.getString(HAS_CRASH, "");
    }

    public void setHasCrashPath(String path) {
        // apply updates the in-memory copy at once, so a following getHasCrashPath sees the new
        // path, and writes to disk in the background.
        mPreferences.edit().putString(HAS_CRASH, path).apply();
    }

    /**
     * @return
     *  int, the stored crash count.
     */
    public int getHasCrashTimes() {
        // Returns 0 until a count is stored. Callers that count crashes must read, add one and
        // write back, since there is no increment helper.
        return mPreferences.getInt(HAS_CRASH_TIMES, 0);
    }

    public void setHasCrashTimes(int number) {
        mPreferences.edit().putInt(HAS_CRASH_TIMES, number).apply();
    }

    public boolean isFirstUsingKeyboard() {
        // Defaults to true, so a fresh install counts as first use until
        // setIsFirstUsingKeyboard(false) is stored.
        return mPreferences.getBoolean(KEY_FIRST_USING_KEYBOARD, true);
    }

    public void setIsFirstUsingKeyboard(boolean value) {
        mPreferences.edit().putBoolean(KEY_FIRST_USING_KEYBOARD, value).apply();

    }

    public void setKeyboardMode(int value) {
        mPreferences.edit().putInt(KEY_KEYBOARD_MODE, value).apply();

    }

    public int getKeyboardMode() {
        // Returns mode 0 when no mode has been saved.
        return mPreferences.getInt(KEY_KEYBOARD_MODE, 0);
    }

    public boolean getEulaValue() {
        // Defaults to true when the key is missing, so a fresh install reads as true before
        // setEulaValue is ever called.
        return mPreferences.getBoolean(KEY_EULA, true);
    }

    public void setEulaValue(boolean value) {
        mPreferences.edit().putBoolean(KEY_EULA, value).apply();
    }

    public boolean getIsTipFirst() {
        // Defaults to true until setIsTipFirst(false) is stored.
        return mPreferences.getBoolean(KEY_TIP, true);
    }

    public void setIsTipFirst(boolean value) {
        mPreferences.edit().putBoolean(KEY_TIP, value).apply();
    }

    public String getLastDevice() {
        // Returns null, not an empty string, when no device has been saved, so callers must check
        // for null.
        return mPreferences.getString(KEY_LAST_DEVICE, null);

    }

    public void setLastDevice(String value) {
        mPreferences.edit().putString(KEY_LAST_DEVICE, value).apply();

    }

    public void setHasImageLight(boolean value) {
        // When no preferences object is bound, the write is skipped without any error.
        if(mPreferences != null)
            mPreferences.edit().putBoolean(KEY_HAS_IMAGE_LIGHT, value).apply();
    }

    public boolean getHasImageLight() {
        if(mPreferences != null){
            // Defaults to true when the key is missing, but the method returns false when
            // mPreferences is null, so the two "nothing known" cases give different answers.
            return mPreferences.getBoolean(KEY_HAS_IMAGE_LIGHT, true);
        }
        return false;

    }

    public void setHasImageClip(boolean value) {
        if(mPreferences != null)
            mPreferences.edit().putBoolean(KEY_HAS_IMAGE_CLIP, value).apply();

    }

    public boolean getHasImageClip() {
        if(mPreferences != null){
            // Uses the same split as getHasImageLight: true for a missing key, false when unbound.
            return mPreferences.getBoolean(KEY_HAS_IMAGE_CLIP, true);
        }
        return false;

    }

    public void setImageColor(int value) {
        if(mPreferences != null)
            mPreferences.edit().putInt(KEY_IMAGE_COLOR, value).apply();

    }

    public int getImageColor() {
        if(mPreferences != null){
            // Both a missing key and an unbound store give 0, so callers cannot tell an unset
            // color from a stored 0.
            return mPreferences.getInt(KEY_IMAGE_COLOR, 0);
        }
        return 0;

    }

    public int getReminderCount(){
        return mPreferences.getInt(KEY_REMINDER_COUNT, 0);
    }

    public void setReminderCount(int number){
        // Unlike the other setters, this uses commit, which writes to disk on the calling thread
        // and returns whether it succeeded. That result is not used here.
        mPreferences.edit().putInt(KEY_REMINDER_COUNT, number).commit();
    }

    public String getSystemLangCode(){
        // Returns null until a code is saved, so callers must check for null before use.
        return mPreferences.getString(KEY_SYSTEM_LANG_CODE, null);
    }

    public void setSystemLangCode(String code){
        mPreferences.edit().putString(KEY_SYSTEM_LANG_CODE,code).apply();
    }

    public String getVoiceLangCode(){
        return mPreferences.getString(KEY_VOICE_LANG_CODE, null);
    }

    public void setVoiceLangCode(String code){
        mPreferences.edit().putString(KEY_VOICE_LANG_CODE,code).apply();
    }

    public boolean getIsFirstChangeMode() {
        return mPreferences.getBoolean(KEY_FIRST_CHANGE_MODE, true);
    }

    public void setIsFirstChangeMode(boolean value) {
        mPreferences.edit().putBoolean(KEY_FIRST_CHANGE_MODE, value).apply();
    }
    /**
     * Stores any string under a key chosen by the caller, in the same file as the typed settings.
     * Passing one of this class's key strings would replace that setting with a string value.
     */
    public void writePreferece(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String readPreference(String key) {
        // Returns null for a missing key. getString throws ClassCastException if the key holds a
        // non-string value, such as one of the boolean flags above.
        return mPreferences.getString(key, null);
    }

    public boolean getIsShownPromotionAd() {
        return mPreferences.getBoolean(KEY_IS_SHOWN_PROMOTION_AD, false); // defaultly , if there is no setting this, means that never shown the ad.
    }
    public void setIsShownPromotionAd(boolean isShown) {
       mPreferences.edit().putBoolean(KEY_IS_SHOWN_PROMOTION_AD, isShown).apply();
    }

    public boolean getIsFirstRun() {
        // Defaults to false, so before setIsFirstRun(true) is stored this reports "not first run".
        // The other first-time flags in this class default to true.
        return mPreferences.getBoolean(KEY_IS_FIRST_RUN, false);
    }
    public void setIsFirstRun(boolean isFirstRun) {
        mPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, isFirstRun).apply();
    }

    public int getSpeechEngine() {
        // Returns engine 0 when nothing has been chosen.
        return mPreferences.getInt(SPEECH_ENGINE, 0);
    }

    public void setSpeechEngine(int value) {
        mPreferences.edit().putInt(SPEECH_ENGINE, value).apply();
    }

    public boolean getHasBaiduOfflinePackage() {
        // Defaults to false until setHasBaiduOfflinePackage(true) is stored.
        return mPreferences.getBoolean(HAS_BAIDU_OFFLINE_PACKAGE, false);
    }

    public void setHasBaiduOfflinePackage(boolean value) {
        mPreferences.edit().putBoolean(HAS_BAIDU_OFFLINE_PACKAGE, value).apply();
    }
    public boolean getHasShowSpeechEngineTips() { return mPreferences.getBoolean(HAS_SHOW_SPEECH_ENGINE_TIPS, false); }

    public void setHasShowSpeechEngineTips(boolean value) {
        mPreferences.edit().putBoolean(HAS_SHOW_SPEECH_ENGINE_TIPS, value).apply();
    }



    public boolean getIsFirstUseBaiduOfflinePackage() {
        // Defaults to true, like most first-time flags here.
        return mPreferences.getBoolean(IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE, true);
    }

    public void setIsFirstUseBaiduOfflinePackage(boolean value) {
        mPreferences.edit().putBoolean(IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE, value).apply();
    }

    public boolean getIsCNlocal() {
        // Defaults to true when the key is missing.
        return mPreferences.getBoolean(IS_CN_LOCAL, true);
    }

    public void setIsCNlocal(boolean value) {
        mPreferences.edit().putBoolean(IS_CN_LOCAL, value).apply();
    }

    public boolean getIsFirstSetTiming() {
        return mPreferences.getBoolean(IS_FIRST_SET_TIMING, true);
    }

    public void setIsFirstSetTiming(boolean value) {
        mPreferences.edit().putBoolean(IS_FIRST_SET_TIMING, value).apply();
    }

    public int getLastTimer() {
        // Returns 30 when no timer has been saved. Any stored int, including 0 or a negative
        // value, is returned unchanged.
        return mPreferences.getInt(KEY_LAST_TIMER, 30);
    }

    public void setLastTimer(int time) {
        mPreferences.edit().putInt(KEY_LAST_TIMER, time).apply();
    }

    public boolean getIsShowVibrationTip() {
        // Defaults to true, so the tip counts as still to show until false is stored.
        return mPreferences.getBoolean(IS_TO_SHOW_VIBRATION_TIP, true);
    }

    public void setIsShowVibrationTip(boolean value) {
        mPreferences.edit().putBoolean(IS_TO_SHOW_VIBRATION_TIP, value).apply();
    }

    public boolean getIsFirstBrief() {
        return mPreferences.getBoolean(KEY_FIRST_BRIEF, true);
    }

    public void setIsFirstBrief(boolean value) {
        mPreferences.edit().putBoolean(KEY_FIRST_BRIEF, value).apply();
    }

    public boolean getIsFirstTimeTalk() {
        return mPreferences.getBoolean(IS_FIRST_TIME_TO_TALK, true);
    }

    public void setIsFirstTimeTalk(boolean value) {
        mPreferences.edit().putBoolean(IS_FIRST_TIME_TO_TALK, value).apply();
    }

    public int getPenColor(){
        if(mPreferences != null){
            // Returns the fixed default color when the key is missing and 0 when no preferences
            // are bound. A caller cannot tell a stored 0 from the unbound case.
            return mPreferences.getInt(KEY_PEN_COLOR, 0xFF181818);
        }
        return 0;
    }

    public void setPenColor(int value){
        if(mPreferences != null)
            mPreferences.edit().putInt(KEY_PEN_COLOR, value).apply();
    }

    public int getPenWidth(){
        if(mPreferences != null){
            // The default width is 5 when unset. It drops to 0 when unbound, so callers that draw
            // with this value may receive a zero width.
            return mPreferences.getInt(KEY_PEN_WIDTH, 5);
        }
        return 0;
    }

    public void setPenWidth(int width){
        if(mPreferences != null){
            mPreferences.edit().putInt(KEY_PEN_WIDTH, width).apply();
        }
    }

    public void setPDFPath(String value){
        if(mPreferences != null){
            mPreferences.edit().putString(KEY_PDF_PATH, value).apply();
        }
    }

    public String getPDFPath() {
        if(mPreferences != null){
            // Both an unset key and an unbound store give an empty string, never null.
            return mPreferences.getString(KEY_PDF_PATH, "");
        }
        return "";
    }
    public void setHasSignHelp(boolean value){
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_HAS_SIGN_HELP, value).apply();
        }
    }

    public boolean getHasSignHelp() {
        if(mPreferences != null){
            // Defaults to false in both the unset and unbound cases.
            return mPreferences.getBoolean(KEY_HAS_SIGN_HELP, false);
        }
        return false;
    }
    public boolean getFonesignHasTipGuide() {
        if(mPreferences != null){
            return mPreferences.getBoolean(KEY_FONESIGN_HAS_TIP_GUIDE, false);
        }
        return false;
    }
    public void setFonesignHasTipGuide(boolean value){
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_FONESIGN_HAS_TIP_GUIDE, value).apply();
        }
    }

    public void setCloudType(String value){
        if(mPreferences != null){
            mPreferences.edit().putString(KEY_CLOUD_TYPE, value).apply();
        }
    }
    public String getCloudType() {
        if(mPreferences != null){
            // An empty string means no cloud type has been chosen.
            return mPreferences.getString(KEY_CLOUD_TYPE, "");
        }
        return "";
    }
    public void setPrevCloudType(String value){
        if(mPreferences != null){
            mPreferences.edit().putString(KEY_PREV_CLOUD_TYPE, value).apply();
        }
    }
    public String getCloudUser() {
        if(mPreferences != null){
            return mPreferences.getString(KEY_CLOUD_USER, "");
        }
        return "";
    }
    public void setCloudUser(String value){
        if(mPreferences != null){
            mPreferences.edit().putString(KEY_CLOUD_USER, value).apply();
        }
    }

    public void setDateNameOrder(boolean value){
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_DATE_NAME_ORDER, value).apply();
        }
    }
    public boolean getDateNameOrder() {
        if(mPreferences != null){
            // Unlike most guarded getters, this returns true both for a missing key and when
            // unbound.
            return mPreferences.getBoolean(KEY_DATE_NAME_ORDER, true);
        }
        return true;
    }

    public String getPrevCloudType() {
            if(mPreferences != null){
                // Reads the value kept by setPrevCloudType, which is stored separately from the
                // current type under KEY_CLOUD_TYPE.
                return mPreferences.getString(KEY_PREV_CLOUD_TYPE, "");
            }
            return "";
    }

    public boolean getHasItalics(){
        // Returns false both when unbound and when the key is unset, so only an explicit
        // setHasItalics(true) turns it on.
        return mPreferences == null ? false : mPreferences.getBoolean(KEY_HAS_ITALICS, false);
    }

    public void setHasItalics(boolean isItalics){
        if (mPreferences != null)
            mPreferences.edit().putBoolean(KEY_HAS_ITALICS, isItalics).apply();
    }

    public boolean getHasBold(){
        return mPreferences == null ? false : mPreferences.getBoolean(KEY_HAS_BOLD, false);
    }

    public void setHasBold(boolean isBold){
        if (mPreferences != null)
            mPreferences.edit().putBoolean(KEY_HAS_BOLD, isBold).apply();
    }

    public boolean getHasUnderline(){
        return mPreferences == null ? false : mPreferences.getBoolean(KEY_HAS_UNDERLINE, false);
    }

    public void setHasUnderline(boolean isUnderline){
        if (mPreferences != null)
            mPreferences.edit().putBoolean(KEY_HAS_UNDERLINE, isUnderline).apply();
    }

    public boolean getIsFirstSignSetting() {
        if (mPreferences != null)
            return mPreferences.getBoolean(KEY_FIRST_SIGN_SETTING, true);
        return false;
    }

    public void setIsFirstSignSetting(boolean value) {
        if (mPreferences != null)
            mPreferences.edit().putBoolean(KEY_FIRST_SIGN_SETTING, value).apply();
    }

    //region Sign Name Date Location (Rect)
        /**
         * Set the signature location for later to recovery.
         *
         */
        public void setSignNameDateLocation(int left, int top, int right, int bottom) {
            // Each edge goes through its own editor and apply call, so these are four separate
            // edits of the same file. getSignNameDateLocation reads all four back.
            if (mPreferences != null) {
                mPreferences.edit().putInt(KEY_RECT_LEFT, left).apply();
                mPreferences.edit().putInt(KEY_RECT_TOP, top).apply();
                mPreferences.edit().putInt(KEY_RECT_RIGHT, right).apply();
                mPreferences.edit().putInt(KEY_RECT_BOTTOM, bottom).apply();
            }
        }

        /**
         * Get the signature location for later to recovery.
         *
         */
        public Rect getSignNameDateLocation() {
            // Starts as null, which is returned unchanged when no preferences are bound.
            Rect rect = null;
            if (mPreferences != null) {
                // Any edge that was never stored reads as 0.
                int left     = mPreferences.getInt(KEY_RECT_LEFT, 0);
                int top      = mPreferences.getInt(KEY_RECT_TOP, 0);
                int right    = mPreferences.getInt(KEY_RECT_RIGHT, 0);
                int bottom   = mPreferences.getInt(KEY_RECT_BOTTOM, 0);

                // Only the width is tested. With nothing stored, all four edges are 0, so 0 - 0 ==
                // 0 and null is returned. After setSignNameDateLocation(10, 20, 110, 60), the
                // width is 100 and Rect(10, 20, 110, 60) is built. A zero height such as (0, 10,
                // 50, 10), or a negative width, still yields a Rect.
                if(right - left == 0) { // Then return null, not a perfect value.
                    rect = null;
                }
                else {
                    // The Rect is built from the stored edges exactly as saved, with no sorting or
                    // clamping.
                    rect = new Rect(left, top, right, bottom);
                }
            }

            return rect;
        }
    // endregion.


    public void setIsShowDate(boolean value){
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_IS_SHOW_DATE, value).apply();
        }
    }

    public boolean getIsShowDate() {
        if(mPreferences != null){
            // Defaults to true when the key is missing but returns false when unbound.
            return mPreferences.getBoolean(KEY_IS_SHOW_DATE, true);
        }
        return false;
    }

    public void setIsShowName(boolean value){
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_IS_SHOW_NAME, value).apply();
        }
    }

    public boolean getIsShowName() {
        if(mPreferences != null){
            // Defaults to false in both the unset and unbound cases.
            return mPreferences.getBoolean(KEY_IS_SHOW_NAME, false);
        }
        return false;
    }


    // Region Speech to Text voice file related
    public String getVoiceFileLanguageCode() {
        // Returns an empty string when the key is unset or no preferences are bound.
        return mPreferences != null ? mPreferences.getString(KEY_VOICE_FILE_LANG_CODE, "") : "";
    }

    /**
     * Saves the language code of the voice file.
     */
    public void setVoiceFileLanguageCode(String code) {
        if(mPreferences != null)
            mPreferences.edit().putString(KEY_VOICE_FILE_LANG_CODE, code).apply();
    }

    // endregion

    public boolean getIsFirstWifiFunction() {
        if(mPreferences != null) {
            // Returns true for a missing key and false when unbound, the same split used by the
            // other guarded first-time flags.
            return mPreferences.getBoolean(KEY_FIRST_WIFI_FUNCTION, true);
        }
        return false;
    }

    public void setFirstWifiFunction(boolean value) {
        if(mPreferences != null){
            mPreferences.edit().putBoolean(KEY_FIRST_WIFI_FUNCTION, value).apply();
        }
    }

    public boolean getIsOpenOrCloseBeepSound() {
        // This getter and the accessors after it call mPreferences directly, with no null check.
        // Defaults to false.
        return mPreferences.getBoolean(IS_OPEN_OR_CLOSE_BEEP_SOUND, false);
    }

    public void setIsOpenOrCloseBeepSound(boolean value) {
        mPreferences.edit().putBoolean(IS_OPEN_OR_CLOSE_BEEP_SOUND, value).apply();
    }

    public boolean getIsOpenOrCloseLocation() {
        // Defaults to true, unlike the beep flag above.
        return mPreferences.getBoolean(IS_OPEN_OR_CLOSE_LOCATION, true);
    }

    public void setIsOpenOrCloseLocation(boolean value) {
        mPreferences.edit().putBoolean(IS_OPEN_OR_CLOSE_LOCATION, value).apply();
    }

    public String getWifiSSID() {
        // Returns an empty string when no network name has been saved.
        return mPreferences.getString(WIFI_SSID, "" );
    }

    public void setWifiSSID(String ssid) {
        mPreferences.edit().putString(WIFI_SSID, ssid).apply();
    }

    public String getWifiCode() {
        return mPreferences.getString(WIFI_CODE, "");
    }

    public void setWifiCode(String code) {
        mPreferences.edit().putString(WIFI_CODE, code).apply();
    }

    public String getVoiceFileGuid() {
        // An empty string means no identifier has been stored for the voice file.
        return mPreferences.getString(VOICE_FILE_GUID, "");
    }

    public void setVoiceFileGuid(String guid) {
        mPreferences.edit().putString(VOICE_FILE_GUID, guid).apply();
    }


    public boolean getIsNeedResendVoiceFile() {
        // Defaults to false. This flag, the start segment, the path and the last percent below are
        // stored under separate keys, so each must be set on its own to describe a resend.
        return mPreferences.getBoolean(IS_NEED_RESEND_VOICE_FILE, false);
    }

    public void setIsNeedResendVoiceFile(boolean need) {
        mPreferences.edit().putBoolean(IS_NEED_RESEND_VOICE_FILE, need).apply();
    }

    public int getResendVoiceFileStartSegment() {
        // Returns segment 0 when nothing is stored, which is the same as starting from the first
        // segment.
        return mPreferences.getInt(RESEND_VOICE_FILE_START_SEGMENT, 0);
    }

    public void setResendVoiceFileStartSegment(int start) {
        mPreferences.edit().putInt(RESEND_VOICE_FILE_START_SEGMENT, start).apply();
    }

    public String getResendVoiceFilePath() {
        // An empty string means no resend path has been saved.
        return mPreferences.getString(RESEND_VOICE_FILE_PATH, "");
    }

    public void setResendVoiceFilePath(String path) {
        mPreferences.edit().putString(RESEND_VOICE_FILE_PATH, path).apply();
    }

    public boolean getHasShowVoiceFileTips() {
        return mPreferences.getBoolean(HAS_SHOW_VOICE_FILE_TIPS, false);
    }

    public void setHasShowVoiceFileTips(boolean value) {
        mPreferences.edit().putBoolean(HAS_SHOW_VOICE_FILE_TIPS, value).apply();
    }

    public boolean getIsResendFileSetWifiOnResume() {
        // Defaults to false until setIsResendFileSetWifiOnResume(true) is stored.
        return mPreferences.getBoolean(IS_RESEND_FILE_SET_WIFI_ONRESUME, false);
    }

    public void setIsResendFileSetWifiOnResume(boolean isKeyOn) {
        mPreferences.edit().putBoolean(IS_RESEND_FILE_SET_WIFI_ONRESUME, isKeyOn).apply();
    }

    public long getResendFileLastPercent() {
        // Returns 0L when nothing is stored. This key must only be written through
        // setResendFileLastPercent, because it keeps the long type.
        return mPreferences.getLong(IS_RESEND_FILE_LAST_PERCENT, 0);
    }

    public void setResendFileLastPercent(long percent) {
        mPreferences.edit().putLong(IS_RESEND_FILE_LAST_PERCENT, percent).apply();
    }

    public boolean getPrivacyValue() {
        // Defaults to false, so privacy acceptance reads as not given until setPrivacyValue(true)
        // is stored.
        return mPreferences.getBoolean(KEY_IS_PRIVACY_VALUE_ACCEPTED , false);
    }

    public void setPrivacyValue(boolean isTrue) {
        mPreferences.edit().putBoolean(KEY_IS_PRIVACY_VALUE_ACCEPTED, isTrue).apply();
    }
}
