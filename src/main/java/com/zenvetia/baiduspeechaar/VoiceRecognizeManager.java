/*
 * Wraps two speech recognizers, the platform SpeechRecognizer bound to a Google recognition
 * service and the Baidu EventManager "asr" engine, behind one process-wide singleton;
 * mWhichSpeechRecognizeEngine picks between them (0 or 1, default 1). startRecord starts a session
 * for mCurrentLangCode and arms a 7500 ms watchdog. Results and errors arrive through the
 * RecognitionListener or IRecogListener callbacks, are cleaned up and forwarded to a
 * VoiceRecognizeListener, and while mContinuousSpeech is set a new session follows each result or
 * restartable error. Supported language codes come back asynchronously through an ordered
 * broadcast handled by LanguageDetailsChecker, which posts CALLER_ID to the caller's handler;
 * codes and localized display names are converted in both directions through string resources.
 */
package com.zenvetia.baiduspeechaar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.zenvetia.baiduspeechaar.baiduObject.IRecogListener;
import com.zenvetia.baiduspeechaar.baiduObject.RecogEventAdapter;
import com.zenvetia.baiduspeechaar.baiduObject.RecogResult;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecognizeManager implements RecognitionListener,IRecogListener{
    private static final String TAG = "baiduspeechaarLog_kai";
    private static final boolean bEnableBorisDebug = false;

    /**
     * Codes sent to the Baidu engine and used as keys in the Baidu branch of convertCodeToLang;
     * YUEYU is sent only in place of cmn-Hans-HK.
     */
    private static final String PUDONGHUA = "cmn-Hans-CN";
    private static final String YUEYU = "yue-Hans-CN";  // Cantonese
    private static final String SICHUAN = "sichuan-Hans-CN";   // Sichuan, China
    private static final String ENGLISH = "en-GB";  // 英语
    private AudioManager mAudioManager;
    private EventManager mEventManager; // 百度api
    /**
     * Singleton slot; release sets it back to null, so the next getInstance builds a new manager
     * and with it a new Baidu event manager.
     */
    private static VoiceRecognizeManager mInstance = null;
    private Context mContext;
    private Intent mSpeechRecognizerIntent;// google语音识别引擎
    private SpeechRecognizer mSpeechRecognizer; // google语音识别引擎
    private Handler mHandler;
    private boolean mIsOfflineEngineLoaded; // 百度识别引擎
    private String mBaiduOfflinePackageStorePath;
    private VoiceRecognizeListener mVoiceRecognizeListener;
    private EventListener mEventListener;
    /**
     * Every engine switch in this class reads this value; with any value other than 0 or 1,
     * startRecord only sets flags, and the result callbacks deliver an empty string.
     */
    private int mWhichSpeechRecognizeEngine = 1; // 选择语音识别引擎 0:google 1:百度
    /**
     * Working copy of the phone list; convertCodeToLang(List) removes codes that have no display
     * name, so its indices line up with the name list built from it, which getLanguageCode relies
     * on.
     */
    private List<String> mSupportedCountryCode;
    private List<String> mSupportedLanguages; // Google引擎支持的语言
    private long speechEndTime = -1;
    /**
     * True from startRecord until a result, an error, a stop or the watchdog clears it; onResults
     * drops a Google result that arrives while it is false, and release force-stops only while it
     * is true.
     */
    private Boolean mIsListening = false;
    /**
     * Decides whether a finished result or restartable error starts another session; startRecord
     * sets it true, stopRecord and forceStopRecord set it false, and the watchdog leaves it true.
     */
    private boolean mContinuousSpeech = true;
    /**
     * Cleared by every startRecord and set when speech begins; the watchdog reads it 7500 ms after
     * the start.
     */
    private boolean mIsRecogServiceAlive = false;
    /**
     * Lets stopRecord choose between cancel, when nothing has been said yet, and stop, which keeps
     * the captured speech so a result still comes back.
     */
    private boolean mIsBeginSpeech = false;
    /**
     * Cleared before each language-details request and set once LanguageDetailsChecker has stored
     * the list.
     */
    private boolean mIsOnReceiveDone = false;
    /**
     * When true, startRecord hands the Baidu engine five raw sound resources for start, end,
     * success, error and cancel; when false, no sound parameters are sent.
     */
    private boolean mIsVoiceOpenOrCloseBeepSound = true;
    /**
     * Static, so it outlives release: once setPhoneSupportLanguageArrayList has supplied a list,
     * later constructions skip the language-details query.
     */
    private static boolean mIsOnSaveInstanceState = false;
    /**
     * Static raw list of language codes, filled by LanguageDetailsChecker, by the fixed CN list,
     * or by setPhoneSupportLanguageArrayList; getSupportedLanguages and getSupportedBaiduLanguages
     * copy it before converting, so this list is not trimmed.
     */
    private static List<String> mPhoneSupportedCountryCode;
    /**
     * Default language reported through EXTRA_LANGUAGE_PREFERENCE; stays null until the broadcast
     * reply arrives.
     */
    private String mDefaultLangOnSetting = null;
    /**
     * Code sent with every startRecord; setLang changes it, and the Baidu result cleanup compares
     * it to en-GB.
     */
    private String mCurrentLangCode = "en-US";
    /**
     * Display names for mSupportedCountryCode at matching indices when Baidu is selected;
     * getLanguageCode searches it.
     */
    private List<String> mSupportedBaiduLanguages; // Baidu引擎支持的语言
    /**
     * Both static and overwritten by every getInstance call, so the language-ready message goes to
     * the handler and id given by the most recent caller.
     */
    private static Handler mCallerHandler;
    private static int CALLER_ID;

    public static final int CHANGE_SPINNER_CONTENT_ID = R.id.change_spinner_content;
    /**
     * Set to true by stopRecord only when it stops a session that was listening.
     */
    public static boolean mIsStopRecord = false;
    /**
     * Runs the language query only if no list was supplied earlier, then registers a
     * RecogEventAdapter on a new Baidu "asr" event manager; the adapter routes Baidu events into
     * the IRecogListener methods of this class.
     */
    private VoiceRecognizeManager(Context context) {
        mContext = context;
        if (!mIsOnSaveInstanceState) {
            getPhoneSupportLanguage();
        }
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // 初始化百度SDK的事件管理器，并注册识别回调
        mEventManager = EventManagerFactory.create(mContext, "asr");
        // The adapter is kept in mEventListener so stopRecognition and release can unregister the
        // same instance.
        mEventManager.registerListener(mEventListener = new RecogEventAdapter(this));
    }

    /**
     * Returns the shared instance; whatStart and whatEnd are sent to the handler
     * around the creation of a new instance.
     */
    public static VoiceRecognizeManager getInstance(Context context, Handler handler, int callerId, int whatStart, int whatEnd) {
        // These are assigned on every call, even when the instance already exists, and before
        // construction, because the constructor's getPhoneSupportLanguage posts to mCallerHandler
        // and would fail if it were still null.
        mCallerHandler = handler;
        CALLER_ID = callerId;

        // whatStart and whatEnd are sent only around the first construction; later calls return
        // the existing instance, and the context they pass is ignored.
        if (mInstance == null) {
            mCallerHandler.sendEmptyMessage(whatStart);
            mInstance = new VoiceRecognizeManager(context);
            mCallerHandler.sendEmptyMessage(whatEnd);
        }

        return mInstance;
    }

    /**
     * Marks the list as supplied, so later constructions skip the broadcast query; the list is
     * stored by reference, so later changes the caller makes to it are seen here.
     */
    public static void setPhoneSupportLanguageArrayList(ArrayList<String> supportedBaiduLanguageOnSetting) {
        mIsOnSaveInstanceState = true;
        mPhoneSupportedCountryCode = supportedBaiduLanguageOnSetting;
    }

    /**
     * Returns the static list, or null while no source has filled it yet.
     */
    public static List<String> getPhoneSupportLanguageArrayList() {
        if (mPhoneSupportedCountryCode != null) return mPhoneSupportedCountryCode;

        return null;
    }

    /**
     * 获得手机支持的语言列表
     */
    public void getPhoneSupportLanguage() {
        Log.d(TAG, "VoiceRecognizeManager getPhoneSupportLanguage()");
        // Set only when the time zone maps to CN and the com.android.vending package is absent;
        // then a fixed list is used and no broadcast is sent to the recognition service.
        boolean bDebugRemoveReceiver = false;
        mIsOnReceiveDone = false;
        // Example: a device on Asia/Shanghai without com.android.vending gets the four fixed codes
        // at once, and CALLER_ID is posted before this method returns.
        if (convertIDToCode().equals("CN")
                && !checkApkExist(mContext, "com.android.vending")) {
            bDebugRemoveReceiver = true;
        }


        if (bDebugRemoveReceiver) {

            mPhoneSupportedCountryCode = new ArrayList<String>();
            mPhoneSupportedCountryCode.add(PUDONGHUA);
            mPhoneSupportedCountryCode.add("cmn-Hans-HK");
            mPhoneSupportedCountryCode.add(ENGLISH);
            mPhoneSupportedCountryCode.add(SICHUAN); // 四川

            // Posted right away, because this path sends no broadcast and so gets no reply.
            mCallerHandler.sendEmptyMessage(CALLER_ID);
        } else {
            Log.d("20171003kaiLogaa", "LanguageDetailsChecker");
            // This bare action intent is broadcast only when no details intent is found.
            Intent baiduIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            Intent voiceDetailsIntent = RecognizerIntent
                    .getVoiceDetailsIntent(mContext);
            // getVoiceDetailsIntent returns null when no recognizer declares a language-details
            // receiver.
            if (voiceDetailsIntent == null) {
                // On API 26 and above the intent gets an explicit package, so only receivers in
                // that package are reached.
                if ( Build.VERSION.SDK_INT >= 26 ) {
                    baiduIntent.setPackage("com.google.android.googlequicksearchbox");
                    Log.d("20180329kaiLog", "a Build.VERSION.SDK_INT >= 26");
                }
                // Ordered broadcast with LanguageDetailsChecker as the final result receiver: it
                // runs after all other receivers and reads the result extras they filled in.
                mContext.sendOrderedBroadcast(
                        baiduIntent,
                        null,
                        new LanguageDetailsChecker(),
                        null,
                        Activity.RESULT_OK,
                        null,
                        null);
            } else {
                if ( Build.VERSION.SDK_INT >= 26 ) {
                    voiceDetailsIntent.setPackage("com.google.android.googlequicksearchbox");
                    Log.d("20180329kaiLog", "b Build.VERSION.SDK_INT >= 26");
                }
                mContext.sendOrderedBroadcast(
                        voiceDetailsIntent,
                        null,
                        new LanguageDetailsChecker(),
                        null,
                        Activity.RESULT_OK,
                        null,
                        null);
                // 当获得信息后,调用了LanguageDetailsChecker实现了BroadcastReceiver
            }

            if (bDebugRemoveReceiver) { // 临时處理
                mPhoneSupportedCountryCode = new ArrayList<String>();
                mPhoneSupportedCountryCode.add("cmn-Hans-CN");
                mPhoneSupportedCountryCode.add("cmn-Hans-HK");
                mPhoneSupportedCountryCode.add("en-GB");
                mPhoneSupportedCountryCode.add(SICHUAN); // 四川

                Message msg = new Message();
                msg.what = CALLER_ID;
                msg.obj = true;
                mCallerHandler.sendEmptyMessage(CALLER_ID);
            }
        }
    }

    /**
     * Returns false for a null or empty name; otherwise reports whether the package manager knows
     * the package, with GET_UNINSTALLED_PACKAGES also counting packages that were uninstalled but
     * kept their data.
     */
    private boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setBaiduOfflinePackageStorePath(String envDir) {
        mBaiduOfflinePackageStorePath = envDir;
    }

    public void setVoiceOpenOrCloseBeepSound(boolean isVoiceOpenOrCloseBeepSound) {
        mIsVoiceOpenOrCloseBeepSound = isVoiceOpenOrCloseBeepSound;
    }

    /**
     * Takes 0 for Google or 1 for Baidu; set it before startRecord and before loading language
     * lists, because convertCodeToLang, convertLocaleToVoiceLang and getLanguageCode all branch on
     * it.
     */
    public void setSpeechEngine(int engineCount) {
        mWhichSpeechRecognizeEngine = engineCount;
    }

    @Override
    public void onBeginningOfSpeech() {
        log("onBeginningOfSpeech time = " + System.currentTimeMillis());
        mIsRecogServiceAlive = true;
        if (mVoiceRecognizeListener != null) {
            mIsBeginSpeech = true;
            mVoiceRecognizeListener.onBeginningOfSpeech();
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        mIsBeginSpeech = false;
        log("onEndOfSpeech");
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onRecognize();

        if (mSpeechRecognizer != null)
            mSpeechRecognizer.stopListening();
    }

    @Override
    public void onError(int error) {
        log("onError error code = " + error);
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);

        synchronized (mIsListening) {
            mIsListening = false;
        }

        String errorDetail = null;
        // Audio, permission, busy and server errors are not restartable; client, network,
        // network-timeout, no-match and speech-timeout errors restart in continuous mode; an
        // unknown code gets a null detail but still counts as restartable.
        boolean isRestartRecord = true;

        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_audio);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_insufficient_permissions);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_network);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_network_timeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_recognized_busy);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                isRestartRecord = false;
                // The server message depends on connectivity, checked at the moment of the error.
                errorDetail = (checkInternetConnection(mContext)) ? mContext
                        .getString(R.string.voice_recognize_error_server_online)
                        : mContext
                        .getString(R.string.voice_recognize_error_server_offline);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_speech_timeout);
                break;
            default:
                break;
        }

        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onError(error, errorDetail);

        // A restart goes through stopRecognition, which destroys the Google recognizer and drops
        // the Baidu event manager, so startRecord builds fresh ones. Example: ERROR_NO_MATCH in
        // continuous mode reports the error and starts a new session, while ERROR_AUDIO ends in
        // forceStopRecord.
        if (isRestartRecord && mContinuousSpeech) {
            stopRecognition();
            startRecord();
        } else
            forceStopRecord();
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        log("onEvent");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        log("onPartialResults");

        ArrayList<String> data = partialResults
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        log("onPartialResults data = " + data);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onReadyForSpeech();
    }

    @Override
    public void onResults(Bundle results) {
        log("onResults start");
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);

        // Checking and clearing the flag in one block drops a second result for the same session.
        synchronized (mIsListening) {
            if (!mIsListening) {
                return;
            }
            mIsListening = false;
        }

        String result = "";
        // Every candidate is appended with a trailing semicolon, e.g. ["hello", "hallo"] becomes
        // "hello;hallo;"; a missing list gives an empty string.
        ArrayList<String> bestResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (bestResult != null) {
            Iterator<String> iterator = bestResult.iterator();
            while (iterator.hasNext()) {
                result += iterator.next() + ";";
            }
        }

        // Google text passes through unchanged. For Baidu, English only loses its commas, while
        // other languages lose every run of non-word characters and underscores, Unicode-aware
        // through (?U), which also strips the semicolons: "你好，世界;" becomes "你好世界".
        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                if (mCurrentLangCode.equals(ENGLISH))
                    result = result.replace(",", "");
                else {
                    result = result.replaceAll("(?U)[\\W_]+", "");
                }
                break;
            default:
                result = "";
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onResult(result);
        }

        // new Handler() binds to the calling thread's looper, so this callback must arrive on a
        // looper thread. mContinuousSpeech is read when the runnable fires, so a stopRecord within
        // those 50 ms turns the restart into forceStopRecord.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContinuousSpeech)
                    startRecord();
                else
                    forceStopRecord();
            }
        }, 50); // 持续调用百度引擎语音识别
        Log.d(TAG, "VoiceRecognizeManager onResults() end");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onRmsChanged(rmsdB);
    }

    public void setListener(VoiceRecognizeListener listener) {
        log("VoiceRecognizeManager setListener");
        mVoiceRecognizeListener = listener;
    }

    /**
     * Starts one session on the selected engine, then marks listening and re-arms the watchdog; it
     * does not stop a session that is already running.
     */
    public void startRecord() {
        log("startRecord mCurrentLangCode = " + mCurrentLangCode);

        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                // A new intent is built on each start from mCurrentLangCode, which is also passed
                // as the only additional language.
                mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mCurrentLangCode);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext
                        .getPackageName());
                mSpeechRecognizerIntent.putExtra(
                        "android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",
                        new String[]{mCurrentLangCode});

                /*
                 * In order to have partial results returned, the boolean extra
                 * RecognizerIntent.EXTRA_PARTIAL_RESULTS must be set in the
                 * recognizer intent.
                 */
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                log("startRecord mSpeechRecognizer = " + mSpeechRecognizer);
                // The recognizer is reused across sessions until stopRecognition or release
                // destroys it; it is bound to the component that getGoogleRecognitionServiceName
                // picks.
                if (mSpeechRecognizer == null) {
                    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext,
                            ComponentName.unflattenFromString(getGoogleRecognitionServiceName(mContext)));
                }
                log("startRecord mSpeechRecognizer 2 = " + mSpeechRecognizer);
                // The listener is set on every start because the recognizer may have just been
                // recreated.
                mSpeechRecognizer.setRecognitionListener(this);
                mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                // stopRecognition nulls the event manager, so a start after an error restart or
                // forceStopRecord rebuilds it here and registers a new adapter.
                if (mEventManager == null) {
                    mEventManager = EventManagerFactory.create(mContext, "asr");
                    mEventManager.registerListener(mEventListener = new RecogEventAdapter(this));
                }

                Map<String, Object> params = new HashMap<String, Object>();
                Map<String, Object> kwsparams = new HashMap<String, Object>();
                if (mIsVoiceOpenOrCloseBeepSound) {
                    params.put("sound_start", R.raw.bdspeech_recognition_start);
                    params.put("sound_end", R.raw.bdspeech_speech_end);
                    params.put("sound_success", R.raw.bdspeech_recognition_success);
                    params.put("sound_error", R.raw.bdspeech_recognition_error);
                    params.put("sound_cancel", R.raw.bdspeech_recognition_cancel);
                }

                // 1.开始说话
                // 2.说话结束
                // 3.识别成功
                // 4.说话异常
                // 5.用户取消

                params.put("infile", "");
                // Audio sample rate of 16000 Hz for the Baidu session.
                params.put("sample", 16000);
                // Baidu gets YUEYU for the cmn-Hans-HK entry; every other code, such as
                // sichuan-Hans-CN, is sent unchanged.
                if (mCurrentLangCode.equals("cmn-Hans-HK")) {
                    params.put("language", YUEYU);
                } else {
                    params.put("language", mCurrentLangCode);
                }
                params.put("nlu", "");// 这里如果改为enable可以试下自然语言能理解的。。
                params.put("vad", "input");
                // The map is turned into a JSON string because EventManager.send takes its
                // parameters in that form.
                String json = new JSONObject(params).toString();

                // 百度官方提供的offline离线引擎
                kwsparams.put("decoder", 2);// 离线
                kwsparams.put("grammar", "assets:///test.bsg");// 离线
                kwsparams.remove("pid");
                // Adds the slot-data object from fetchSlotDataParam to the offline grammar
                // parameters.
                kwsparams.putAll(fetchSlotDataParam());
                String kwsjson = new JSONObject(kwsparams).toString();

                // The offline grammar load is sent before asr.start on every Baidu session.
                mEventManager.send("asr.kws.load", kwsjson, null, 0, 0);
                mEventManager.send("asr.start", json, null, 0, 0);
                break;
            default:
                break;
        }

        // Flags are set after the engine call: each start turns continuous mode back on and clears
        // the alive and begin flags that the watchdog and stopRecord read.
        synchronized (mIsListening) {
            mContinuousSpeech = true;
            mIsListening = true;
            mIsRecogServiceAlive = false;
            mIsBeginSpeech = false;
        }

        // The watchdog fires 7500 ms after each start unless a result, error or stop removes it;
        // it is armed only if setHandler has supplied a handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
            mHandler.postDelayed(mRestartWhenDiedRunnable, 7500);
        }
    }

    /**
     * Builds {"slot-data": {"name": [...], "appname": [...]}} from fixed values; on a
     * JSONException the map comes back empty.
     */
    public Map<String, Object> fetchSlotDataParam() {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = null;
            json = new JSONObject();
            json.put("name", new JSONArray().put("张三").put("李四").put("王五")).put("appname",
                    new JSONArray().put("微信").put("百度地图").put("短信").put("计算器"));

            map.put("slot-data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * Mutes or unmutes the whole music stream, which affects all audio on that stream and not only
     * recognizer beeps.
     */
    public void adjustGoogleBeepSound(boolean mute) {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    /**
     * Tears down both engines whichever one is selected: the Google recognizer is stopped,
     * cancelled, destroyed and dropped, and the Baidu session is cancelled and its listener
     * unregistered. Flags and the watchdog are left to the caller.
     */
    public void stopRecognition() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
            mSpeechRecognizerIntent = null;
        }
        if (mEventManager != null) {
            mEventManager.send("asr.cancel", "{}", null, 0, 0);

            if (mIsOfflineEngineLoaded) {
                mEventManager.send("asr.kws.unload", null, null, 0, 0);
                mIsOfflineEngineLoaded = false;
            }

            // Unregistered before the manager is dropped, so the old adapter stops delivering
            // events to this object.
            mEventManager.unregisterListener(mEventListener);
            mEventManager = null;
        }
    }

    /**
     * Ends a session at the caller's request and turns continuous mode off, so a later result or
     * error ends in forceStopRecord and not in a restart.
     */
    public void stopRecord() {
        log("stopRecord");
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);

        synchronized (mIsListening) {
            if (mIsListening) {
                mIsStopRecord = true;
                switch (mWhichSpeechRecognizeEngine) {
                    case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                        if (mSpeechRecognizer != null) {
                            // Before speech began there is nothing to recognise, so the session is
                            // cancelled; after it began, stopping keeps the captured audio and a
                            // result still arrives.
                            if (!mIsBeginSpeech) {
                                mSpeechRecognizer.cancel();
                            } else {
                                mSpeechRecognizer.stopListening();
                            }
                        }
                        break;
                    case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                        if (!mIsBeginSpeech) {
                            if (mEventManager != null) {
                                mEventManager.send("asr.cancel", "{}", null, 0, 0);
                            }
                        } else if (mEventManager != null) {
                            mEventManager.send("asr.stop", "{}", null, 0, 0); // 发送停止录音事件，提前结束录音等待识别结果

                        }
                        break;
                    default:
                        break;
                }
            }
            mIsListening = false;
            mSpeechRecognizerIntent = null;
            mContinuousSpeech = false;
        }

        // The listener receives onEndOfSpeech even when no session was active.
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onEndOfSpeech();
    }

    // don't cancel
    public void stopListening() {
        // Asks the current engine to end capture and produce a result, leaving mIsListening,
        // continuous mode and the watchdog as they are.
        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                if (mSpeechRecognizer != null)
                    mSpeechRecognizer.stopListening();
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                if (mEventManager != null)
                    mEventManager.send("asr.stop", "{}", null, 0, 0); // 发送停止录音事件，提前结束录音等待识别结果

                break;
            default:
                break;
        }
    }

    /**
     * Cancels the watchdog, destroys both engines, notifies the listener, and clears listening and
     * continuous mode; errors that cannot restart and delayed restarts that find continuous mode
     * off both end here.
     */
    public void forceStopRecord() {
        log("forceStopRecord");
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        stopRecognition();
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onEndOfSpeech();
        synchronized (mIsListening) {
            mIsListening = false;
            mSpeechRecognizerIntent = null;
            mContinuousSpeech = false;
        }
    }

    /**
     * Shuts the manager down and clears the singleton slot, so the next getInstance creates a new
     * manager.
     */
    public void release() {
        synchronized (mIsListening) {
            // forceStopRecord already destroys both engines; the blocks below cover the case where
            // nothing was listening.
            if (mIsListening) {
                forceStopRecord();
            }
        }
        if (mWhichSpeechRecognizeEngine == GOOGLE_SPEECH_RECOGNIZE_ENGINE) {
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.stopListening();
                mSpeechRecognizer.cancel();
                mSpeechRecognizer.destroy();
            }
        }

        // The cached lists are cleared in place, so a caller still holding a list returned by
        // getSupportedLanguages sees it emptied too.
        if (mSupportedCountryCode != null) {
            mSupportedCountryCode.clear();
        }

        if (mSupportedLanguages != null) {
            mSupportedLanguages.clear();
        }

        mSpeechRecognizer = null;
        mSpeechRecognizerIntent = null;
        mInstance = null;

        // The Baidu manager is torn down here only when Baidu is the selected engine.
        if (mWhichSpeechRecognizeEngine == BAIDU_SPEECH_RECOGNIZE_ENGINE) {
            if (mEventManager != null) {
                mEventManager.send("asr.cancel", "{}", null, 0, 0);

                if (mIsOfflineEngineLoaded) {
                    mEventManager.send("asr.kws.unload", null, null, 0, 0);
                    mIsOfflineEngineLoaded = false;
                }

                mEventManager.unregisterListener(mEventListener);
                mEventManager = null;
            }
        }

    }

    /**
     * Watchdog armed by startRecord. If mIsRecogServiceAlive is still false 7500 ms after a start,
     * listening is ended but mContinuousSpeech stays true, and the listener is told to show
     * recognizing. It does not start a new session itself. Only the start of speech
     * (onBeginningOfSpeech, or Baidu's onAsrBegin) sets the alive flag.
     */
    private Runnable mRestartWhenDiedRunnable = new Runnable() {

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // Acts only when no start of speech has been seen since the last startRecord.
            if (!mIsRecogServiceAlive) {
                log("VoiceRecognizeManager mRestartWhenDiedRunnable  if (!mIsRecogServiceAlive)");
                log("********************service is dead, reborn!");
                if (mHandler != null)
                    mHandler.removeCallbacks(mRestartWhenDiedRunnable);

                synchronized (mIsListening) {
                    if (mIsListening) {
                        // Only the Google recognizer is stopped here; a Baidu session receives no
                        // command.
                        if (mSpeechRecognizer != null)
                            mSpeechRecognizer.stopListening();
                    }
                    mIsListening = false;
                    mSpeechRecognizerIntent = null;
                    // Continuous mode stays on, so a later result or restartable error from the
                    // engine can still start a new session.
                    mContinuousSpeech = true;
                }
                if (mVoiceRecognizeListener != null)
                    mVoiceRecognizeListener.onRecognize();
            }

        }
    };

    /**
     * Handler used to post the watchdog; without one, startRecord arms no watchdog.
     */
    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * Takes a display name from a supported list, turns it into a code with getLanguageCode and
     * saves that code through PreferenceInfoManager; the matching get...Languages call must have
     * run first to fill mSupportedCountryCode.
     */
    public void setLang(String lang) {
        log("lang = " + lang);
        mCurrentLangCode = getLanguageCode(lang);
        log("mCurrentLangCode = " + mCurrentLangCode);
        PreferenceInfoManager.getInstance(mContext).setVoiceLangCode(
                mCurrentLangCode);
    }

    /*
     * 依系统语音下拉清单划面把语音资讯传回来作转换，让语音引擎能辨识。
     */
    public String convertLocaleToVoiceLang(String input) {
        // Turns a system locale string into a display name: underscores become hyphens, a few
        // Chinese and British codes are remapped per engine, and the result is looked up; if the
        // lookup fails, the input is searched for two-letter fragments and the first hit picks a
        // fallback code.
        log("convertLocateToVoiceLang");
        /*
         * convert locale to language
         */
        String langCode = input.replace("_", "-");
        if (mWhichSpeechRecognizeEngine == GOOGLE_SPEECH_RECOGNIZE_ENGINE) {
            if (input.equals("zh-CN"))
                langCode = "cmn-Hans-CN";
            else if (input.equals("zh-TW"))
                langCode = "cmn-Hant-TW";
            else if (input.equals("en-GB"))
                langCode = "en-GB";
        } else if (mWhichSpeechRecognizeEngine == BAIDU_SPEECH_RECOGNIZE_ENGINE) {
            if (input.equals("zh-CN"))
                langCode = PUDONGHUA;
            else if (input.equals("zh-TW"))
                langCode = PUDONGHUA;
            else if (input.equals("en-GB"))
                langCode = ENGLISH;
            else if (input.equals(SICHUAN))
                langCode = SICHUAN;
        }
        log("langCode = " + langCode);

        // convert to language
        String result = convertCodeToLang(langCode);
        log("result = " + result);
        // The fragment test is a substring check on the whole lowercased input, in a fixed order.
        // Example under Google: "in_ID" becomes "in-ID", which has no name; "in_id" then matches
        // none of fr, it, de, ja, ko, es, is or ru, but matches id, giving id-ID.
        if (result == null) {
            if (input.toLowerCase().contains("fr"))
                langCode = "fr-FR";
            else if (input.toLowerCase().contains("it"))
                langCode = "it-IT";
            else if (input.toLowerCase().contains("de"))
                langCode = "de-DE";
            else if (input.toLowerCase().contains("ja"))
                langCode = "ja-JP";
            else if (input.toLowerCase().contains("ko"))
                langCode = "ko-KR";
            else if (input.toLowerCase().contains("es"))
                langCode = "es-ES";
            else if (input.toLowerCase().contains("is"))
                langCode = "is-IS";
            else if (input.toLowerCase().contains("ru"))
                langCode = "ru-RU";
            else if (input.toLowerCase().contains("id"))
                langCode = "id-ID";
            else if (input.toLowerCase().contains("nl"))
                langCode = "nl-NL";
            else if (input.toLowerCase().contains("pt"))
                langCode = "pt-PT";
            else if (input.toLowerCase().contains("no"))
                langCode = "nb-NO";
            else if (input.toLowerCase().contains("af"))
                langCode = "af-ZA";
            else if (input.toLowerCase().contains("ro"))
                langCode = "ro-RO";
            else if (input.toLowerCase().contains("ar"))
                langCode = "ar-IL";
            else if (input.toLowerCase().contains("zh"))
                langCode = "cmn-Hant-TW";
            // Under Baidu only the four Baidu codes have names, so a fallback such as de-DE for
            // "de_DE" still gives null.
            result = convertCodeToLang(langCode);
        }
        // Null means the current engine has no display name for the input.
        return result;
    }

    /**
     * Display name for the saved code under the current engine; null if no code is saved or the
     * code has no name for this engine.
     */
    public String getLangFromSharePreference() {
        return convertCodeToLang(PreferenceInfoManager.getInstance(mContext)
                .getVoiceLangCode());
    }

    public String getLangCodeFromSharePreference() {
        return PreferenceInfoManager.getInstance(mContext).getVoiceLangCode();
    }

    public void setLangCodeToSharePreference(String lang) {
        PreferenceInfoManager.getInstance(mContext).setVoiceLangCode(lang);
    }

    public List<String> getSupportedLanguages() {
        // the list is filled asynchronously and may not exist yet
        if (mPhoneSupportedCountryCode == null) {
            return null;
        }
        // Copies the static list into mSupportedCountryCode and converts it; codes without a
        // display name are removed from the copy only, so the static list keeps them.
        synchronized (mPhoneSupportedCountryCode) {
            // The list is checked again inside the lock, and an empty list also gives null.
            if (mPhoneSupportedCountryCode == null
                    || mPhoneSupportedCountryCode.size() == 0) {
                return null;
            }

            if (mSupportedCountryCode != null) mSupportedCountryCode.clear();
            else mSupportedCountryCode = new ArrayList<String>();

            synchronized (mSupportedCountryCode) {
                for (int k = 0; k < mPhoneSupportedCountryCode.size(); k++) {
                    mSupportedCountryCode.add(mPhoneSupportedCountryCode.get(k));
                }
                mSupportedLanguages = convertCodeToLang(mSupportedCountryCode);
            }
        }

        // The cached field itself is returned, so release empties the caller's list as well.
        return mSupportedLanguages;
    }

    public void clearSupportLanguage() {
        // Both lists are cleared in place; each must already have been built by
        // getSupportedBaiduLanguages and getSupportedLanguages.
        mSupportedBaiduLanguages.clear();
        mSupportedLanguages.clear();
    }

    public List<String> getSupportedBaiduLanguages() {
        // Same copy and convert as getSupportedLanguages but without locks; the names go to
        // mSupportedBaiduLanguages. Because mSupportedCountryCode is shared, whichever of the two
        // ran last decides which codes getLanguageCode indexes.
        if (mPhoneSupportedCountryCode == null || mPhoneSupportedCountryCode.size() == 0)
            return null;

        if (mSupportedCountryCode != null && !mSupportedCountryCode.isEmpty()) {
            mSupportedCountryCode.clear();
        } else {
            mSupportedCountryCode = new ArrayList<String>();
        }

        for (int k = 0; k < mPhoneSupportedCountryCode.size(); k++) {
            mSupportedCountryCode.add(mPhoneSupportedCountryCode.get(k));
        }
        mSupportedBaiduLanguages = convertCodeToLang(mSupportedCountryCode);

        return mSupportedBaiduLanguages;
    }

    // Remove the one we don't have
    private List<String> convertCodeToLang(List<String> langlist) {
        // Two passes: names are collected first and codes with no name removed afterwards, because
        // removing during the for-each loop would throw ConcurrentModificationException. Example
        // under Baidu: [cmn-Hans-CN, de-DE, en-GB] returns two names and leaves [cmn-Hans-CN,
        // en-GB].
        List<String> nullList = new ArrayList<String>();// the list we don't need
        // to use
        List<String> returnList = new ArrayList<String>();
        // the list contains the languages we need

        synchronized (langlist) {
            for (String lang : langlist) {
                String temp = convertCodeToLang(lang);
                if (temp != null) {
                    returnList.add(temp);
                } else {
                    nullList.add(lang);
                }
            }
            // Remove the unused
            for (String lang : nullList) {
                langlist.remove(lang);
            }

            return returnList;
        }
    }

    public String convertCodeToLang(String code) {
        // Maps a code to a localized name from string resources for the current engine. A null
        // code, a code missing from that engine's table, or an unknown engine value gives null.
        String returnString = null;
        if (code == null) {
            return returnString;
        }
        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                if (code.equals("af-ZA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_af_za);
                else if (code.equals("id-ID"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_id_id);
                else if (code.equals("ms-MY"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ms_my);
                else if (code.equals("ca-ES"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ca_es);
                else if (code.equals("cs-CZ"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cs_cz);
                else if (code.equals("de-DE"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_de_de);
                else if (code.equals("en-AU"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_au);
                else if (code.equals("en-CA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_ca);
                else if (code.equals("en-IN"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_in);
                else if (code.equals("en-NZ"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_nz);
                else if (code.equals("en-ZA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_za);
                else if (code.equals(ENGLISH))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_gb);
                else if (code.equals("en-US"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_us);
                else if (code.equals("es-AR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_ar);
                else if (code.equals("es-BO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_bo);
                else if (code.equals("es-CL"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_cl);
                else if (code.equals("es-CO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_co);
                else if (code.equals("es-CR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_cr);
                else if (code.equals("es-EC"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_ec);
                else if (code.equals("es-US"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_us);
                else if (code.equals("es-SV"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_sv);
                else if (code.equals("es-ES"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_es);
                else if (code.equals("es-GT"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_gt);
                else if (code.equals("es-HN"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_hn);
                else if (code.equals("es-MX"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_mx);
                else if (code.equals("es-NI"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_ni);
                else if (code.equals("es-PA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_pa);
                else if (code.equals("es-PY"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_py);
                else if (code.equals("es-PE"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_pe);
                else if (code.equals("es-PR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_pr);
                else if (code.equals("es-DO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_do);
                else if (code.equals("es-UY"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_uy);
                else if (code.equals("es-VE"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_es_ve);
                else if (code.equals("eu-ES"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_eu_es);
                else if (code.equals("fil-PH"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_fil_ph);
                else if (code.equals("fr-FR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_fr_fr);
                else if (code.equals("gl-ES"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_gl_es);
                else if (code.equals("hr-HR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_hr_hr);
                else if (code.equals("zu-ZA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_zu_za);
                else if (code.equals("is-IS"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_is_is);
                else if (code.equals("it-IT"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_it_it);
                else if (code.equals("hu-HU"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_hu_hu);
                else if (code.equals("nl-NL"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_nl_nl);
                else if (code.equals("nb-NO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_nb_no);
                else if (code.equals("pl-PL"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_pl_pl);
                else if (code.equals("pt-BR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_pt_br);
                else if (code.equals("pt-PT"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_pt_pt);
                else if (code.equals("ro-RO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ro_ro);
                else if (code.equals("sk-SK"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_sk_sk);
                else if (code.equals("fi-FI"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_fi_fi);
                else if (code.equals("sv-SE"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_sv_se);
                else if (code.equals("vi-VN"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_vi_vn);
                else if (code.equals("tr-TR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_tr_tr);
                else if (code.equals("bg-BG"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_bg_bg);
                else if (code.equals("ru-RU"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ru_ru);
                else if (code.equals("sr-RS"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_sr_rs);
                else if (code.equals("uk-UA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_uk_ua);
                else if (code.equals("he-IL"))// iw
                    returnString = mContext
                            .getString(R.string.voice_recognize_he_il);
                else if (code.equals("ar-IL"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_il);
                else if (code.equals("ar-JO"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_jo);
                else if (code.equals("ar-AE"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_ae);
                else if (code.equals("ar-BH"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_bh);
                else if (code.equals("ar-SA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_sa);
                else if (code.equals("ar-KW"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_kw);
                else if (code.equals("ar-OM"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_om);
                else if (code.equals("ar-PS"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_ps);
                else if (code.equals("ar-QA"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_qa);
                else if (code.equals("ar-LB"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_lb);
                else if (code.equals("ar-EG"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ar_eg);
                else if (code.equals("ko-KR"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ko_kr);
                else if (code.equals("cmn-Hans-CN"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cmn_hans_cn);
                else if (code.equals("cmn-Hans-HK"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cmn_hans_hk);
                else if (code.equals("cmn-Hant-TW"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cmn_hans_tw);
                else if (code.equals("yue-Hant-HK"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_yue_hant_hk);
                else if(code.equals("ja-JP"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_ja_jp);
                else if (code.equals("la"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_la);
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                // The Baidu table knows only cmn-Hans-CN, cmn-Hans-HK, en-GB and sichuan-Hans-CN;
                // the first three share resource names with the Google table, so they show the
                // same names under both engines.
                if (code.equals(PUDONGHUA))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cmn_hans_cn);
                else if (code.equals("cmn-Hans-HK"))
                    returnString = mContext
                            .getString(R.string.voice_recognize_cmn_hans_hk);
                else if (code.equals(ENGLISH))
                    returnString = mContext
                            .getString(R.string.voice_recognize_en_gb);
                else if (code.equals(SICHUAN))
                    returnString = mContext
                            .getString(R.string.voice_recognize_yue_hant_sichuan);
                break;
            default:
                break;
        }
        return returnString;

    }

    private String getLanguageCode(String Language) {
        // Turns a display name back into a code by position, relying on mSupportedCountryCode and
        // the name list sharing indices. Example: Baidu list [cmn-Hans-CN, cmn-Hans-HK, en-GB,
        // sichuan-Hans-CN] and the en-GB name give index 2, so en-GB.
        int mlanguageindex = 0;
        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                if (mSupportedLanguages != null) {
                    for (int i = 0; i < mSupportedLanguages.size(); i++) {
                        // The loop keeps the last matching index; when nothing matches the index
                        // stays 0, so the first code is returned.
                        if (mSupportedLanguages.get(i).equals(Language))
                            mlanguageindex = i;
                    }
                }
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                if (mSupportedBaiduLanguages != null) {
                    // indexOf gives -1 for an unknown name, but the Baidu block below replaces the
                    // index anyway.
                    mlanguageindex = mSupportedBaiduLanguages.indexOf(Language);
                }
                break;
            default:
                break;
        }
        int index = 0;
        // Each name is compared with the four Baidu resource strings, and an unmatched name leaves
        // index 0, so the first code in the list is returned.
        if (mWhichSpeechRecognizeEngine == BAIDU_SPEECH_RECOGNIZE_ENGINE) {
            for (int j = 0; j < mSupportedCountryCode.size(); j++) {
                String chineseTW = mContext.getString(R.string.voice_recognize_cmn_hans_hk);
                String chineseCHN = mContext.getString(R.string.voice_recognize_cmn_hans_cn);
                String englishBR = mContext.getString(R.string.voice_recognize_en_gb);
                String yueSC = mContext.getString(R.string.voice_recognize_yue_hant_sichuan);
                if (Language.equals(chineseTW)) {
                    if (mSupportedCountryCode.get(j).equals("cmn-Hans-HK"))
                        index = j;
                } else if (Language.equals(chineseCHN)) {
                    if (mSupportedCountryCode.get(j).equals(PUDONGHUA))
                        index = j;
                } else if (Language.equals(englishBR)) { // 英语
                    if (mSupportedCountryCode.get(j).equals(ENGLISH))
                        index = j;
                } else if (Language.equals(yueSC)) { // 四川
                    if (mSupportedCountryCode.get(j).equals(SICHUAN))
                        index = j;
                }
            }
            mlanguageindex = index;
        }
        // mSupportedCountryCode must already be built and non-empty, otherwise this lookup throws.
        return mSupportedCountryCode.get(mlanguageindex);
    }

    public String getCurrentLanguageCode() {
        return mCurrentLangCode;
    }

    /**
     * check moblie setting
     *
     * @return get default language setting code
     */
    public String getDefaultLanguageCode() {
        return mDefaultLangOnSetting;
    }

    public boolean isListening() {
        synchronized (mIsListening) {
            return mIsListening;
        }
    }

    /**
     * Receives the languages supported by the recognition service
     * and the default language preference.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) returns an empty bundle instead of null when no earlier
            // receiver set extras.
            Bundle results = getResultExtras(true);
            if (results
                    .containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                // The static list is replaced only when the reply carries the supported-languages
                // key.
                mPhoneSupportedCountryCode = results
                        .getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }
            if (mPhoneSupportedCountryCode == null) {
                Log.d("20180328kaiLog", "LanguageDetailsChecker mPhoneSupportedCountryCode==null");
            }
            if (mPhoneSupportedCountryCode != null &&
                    mPhoneSupportedCountryCode.size() == 0) {
                Log.d("20180328kaiLog", "LanguageDetailsChecker mPhoneSupportedCountryCode size() == 0");
            }
            // A missing or empty reply falls back to three codes: cmn-Hans-CN, cmn-Hans-HK and
            // en-GB.
            if (mPhoneSupportedCountryCode == null || mPhoneSupportedCountryCode.isEmpty()) {
                mPhoneSupportedCountryCode = new ArrayList<String>();
                mPhoneSupportedCountryCode.add(PUDONGHUA);
                mPhoneSupportedCountryCode.add("cmn-Hans-HK");
                mPhoneSupportedCountryCode.add(ENGLISH);
            }

            // The Sichuan code is added once, and only for Baidu; the Google table has no name for
            // it, so it would be dropped there anyway.
            if (mWhichSpeechRecognizeEngine == BAIDU_SPEECH_RECOGNIZE_ENGINE) {
                if (!mPhoneSupportedCountryCode.contains(SICHUAN))
                    mPhoneSupportedCountryCode.add(SICHUAN);
            }

            mDefaultLangOnSetting = results
                    .getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);

            Log.d(TAG, "VoiceRecognizeManager EXTRA_LANGUAGE_PREFERENCE: " + mDefaultLangOnSetting);
            mIsOnReceiveDone = true;
            Log.d("20171005kaiLoga", "LanguageDetailsChecker BroadcastReceiver");
            // Posts CALLER_ID to the handler from the most recent getInstance call, marking the
            // list as ready.
            mCallerHandler.sendEmptyMessage(CALLER_ID);
            log("EXTRA_LANGUAGE_PREFERENCE = " + mDefaultLangOnSetting);
        }

    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * True only when there is an active network that is both available and connected.
     */
    public boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isAvailable()
                && activeNetwork.isConnected();
    }

    /**
     * Picks the first installed RecognitionService whose class name contains com.google.android
     * and returns it as package/class for ComponentName.unflattenFromString; if none matches, a
     * fixed default component string is returned.
     */
    public String getGoogleRecognitionServiceName(Context context) {
        String defaultServiceName = "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        for (ResolveInfo info : services) {
            log("info.serviceInfo.packageName: " + info.serviceInfo.packageName
                    + " info.serviceInfo.name: " + info.serviceInfo.name);
            if (info.serviceInfo.name.contains("com.google.android")) {
                return info.serviceInfo.packageName + "/" + info.serviceInfo.name;
            }
        }
        return defaultServiceName;
    }

    /**
     * Repeats the language-details broadcast without the CN shortcut; the reply again reaches
     * LanguageDetailsChecker, which replaces the static list and posts CALLER_ID.
     */
    public void reFreshSupportedLanguages() {
        mIsOnReceiveDone = false;
        Intent baiduIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        Intent voiceDetailsIntent = RecognizerIntent
                .getVoiceDetailsIntent(mContext);
        if (voiceDetailsIntent == null) {
            if ( Build.VERSION.SDK_INT >= 26 ) {
                baiduIntent.setPackage("com.google.android.googlequicksearchbox");
                Log.d("20180329kaiLog", "c Build.VERSION.SDK_INT >= 26");
            }
            mContext.sendOrderedBroadcast(
                    baiduIntent,
                    null,
                    new LanguageDetailsChecker(),
                    null,
                    Activity.RESULT_OK,
                    null,
                    null);
        } else {
            if ( Build.VERSION.SDK_INT >= 26 ) {
                voiceDetailsIntent.setPackage("com.google.android.googlequicksearchbox");
                Log.d("20180329kaiLog", "d Build.VERSION.SDK_INT >= 26");
            }
            mContext.sendOrderedBroadcast(
                    voiceDetailsIntent,
                    null,
                    new LanguageDetailsChecker(),
                    null,
                    Activity.RESULT_OK,
                    null,
                    null);
            // 当获得信息后,调用了LanguageDetailsChecker实现了BroadcastReceiver
        }

        boolean bDebugRemoveReceiver = false;
        if (bDebugRemoveReceiver) {
            Message msg = new Message();
            msg.what = CALLER_ID;
            msg.obj = true;
            mCallerHandler.sendEmptyMessage(CALLER_ID);

            mPhoneSupportedCountryCode = new ArrayList<String>();
            mPhoneSupportedCountryCode.add(PUDONGHUA);
            mPhoneSupportedCountryCode.add("cmn-Hans-HK");
            mPhoneSupportedCountryCode.add(ENGLISH);
            mPhoneSupportedCountryCode.add(SICHUAN); // 四川

            mCallerHandler.sendEmptyMessage(CALLER_ID);
        }
    }

    /**
     * Derives a region code from the default time zone ID split at "/": the zone names ROC,
     * Hongkong, PRC and Singapore are matched on the first part, Asia zones on the second, and
     * America, US or Canada zones all give US. Example: Asia/Shanghai gives CN, Asia/Macau gives
     * HK, America/Toronto gives US, and Europe/Paris returns the whole ID.
     */
    public String convertIDToCode()
    {

        String TimeZoneLibStr = TimeZone.getDefault().getID();
        String TimeZoneLibStrList[] = TimeZoneLibStr.split("/");

        if(TimeZoneLibStrList[0].contains("ROC"))
        {
            return "TW";
        }
        else if(TimeZoneLibStrList[0].contains("Hongkong"))
        {
            return "HK";
        }
        else if(TimeZoneLibStrList[0].contains("PRC"))
        {
            return "CN";
        }
        else if(TimeZoneLibStrList[0].contains("Singapore"))
        {
            return "SG";
        }
        else if(TimeZoneLibStrList[0].contains("Asia"))
        {
            // An Asia zone not listed here, such as Asia/Tokyo, also falls through and returns the
            // full ID.
            if(TimeZoneLibStrList[1].contains("Taipei"))
            {
                return "TW";
            }
            else if(TimeZoneLibStrList[1].contains("Hong_Kong"))
            {
                return "HK";
            }
            else if(TimeZoneLibStrList[1].contains("Macao"))
            {
                return "HK";
            }
            else if(TimeZoneLibStrList[1].contains("Macau"))
            {
                return "HK";
            }
            else if(TimeZoneLibStrList[1].contains("Choibalsan"))
            {
                return "CN";
            }
            else if(TimeZoneLibStrList[1].contains("Chongqing"))
            {
                return "CN";
            }
            else if(TimeZoneLibStrList[1].contains("Harbin"))
            {
                return "CN";
            }
            else if(TimeZoneLibStrList[1].contains("Shanghai"))
            {
                return "CN";
            }
            else if(TimeZoneLibStrList[1].contains("Singapore"))
            {
                return "SG";
            }
            else if(TimeZoneLibStrList[1].contains("Kuala_Lumpur"))
            {
                return "SG";
            }
        }
        else if(TimeZoneLibStrList[0].contains("America") || TimeZoneLibStrList[0].contains("US") || TimeZoneLibStrList[0].contains("Canada"))
        {
            return "US";
        }
        return TimeZoneLibStr;
    }

    // 判断语言更改为百度支持的语言
    public String coverGoogleLangCodeToBaiduLangCode(String Code)
    {
        // Maps Google codes to Baidu codes only for Hong Kong (cmn-Hans-HK, yue-Hant-HK to
        // cmn-Hans-HK) and for Taiwan and Sichuan (to cmn-Hans-CN); every other code, null
        // included, returns an empty string.
        if(Code == null)
        {
            return "";
        }
        // 相同的中文繁体
        else if(Code.equals("cmn-Hans-HK") || Code.equals("yue-Hant-HK"))
        {
            return "cmn-Hans-HK";
        }
        // 相同的中文简体
        else if(Code.equals("cmn-Hant-TW") || Code.equals(SICHUAN))
        {
            return "cmn-Hans-CN";
        }
        else
        {
            return "";
        }
    }

    // 判断语言更改为Google支持的语言
    public String coverBaiduLangCodeToGoogleLangCode(String Code)
    {
        // Code must not be null. In a TW time zone cmn-Hans-CN becomes cmn-Hant-TW; cmn-Hans-HK
        // becomes yue-Hant-HK and Sichuan becomes cmn-Hans-CN; anything else is returned
        // unchanged.
        if(convertIDToCode().equals("TW") && Code.equals("cmn-Hans-CN"))
        {
            return "cmn-Hant-TW";
        }
        else if(Code.equals("cmn-Hans-HK"))
        {
            return "yue-Hant-HK";
        }
        else if(Code.equals(SICHUAN))
        {
            return "cmn-Hans-CN"; // 四川
        }
        else
        {
            return Code;
        }

    }

    /**
     * Engine ids stored in mWhichSpeechRecognizeEngine; 1 is the default.
     */
    private static final int BAIDU_SPEECH_RECOGNIZE_ENGINE = 1;
    private static final int GOOGLE_SPEECH_RECOGNIZE_ENGINE = 0;


    @Override
    public void onAsrReady() {
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onReadyForSpeech();
    }

    @Override
    public void onAsrBegin() {
        mIsRecogServiceAlive = true;
        mIsBeginSpeech = true;
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onBeginningOfSpeech();
    }

    @Override
    public void onAsrEnd() {
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onRecognize();
    }

    @Override
    public void onAsrPartialResult(String[] results, RecogResult recogResult) {
    }

    @Override
    public void onAsrFinalResult(String[] results, RecogResult recogResult) {
        log("onResults start");
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);

        synchronized (mIsListening) {
            mIsListening = false;
        }

        String result = "";
        // Each candidate gets a trailing semicolon, which the non-English cleanup below strips
        // again.
        if (results != null) {
            for (String no : results) {
                result += no + ";";
            }
        }

        switch (mWhichSpeechRecognizeEngine) {
            case GOOGLE_SPEECH_RECOGNIZE_ENGINE:
                break;
            case BAIDU_SPEECH_RECOGNIZE_ENGINE:
                if (mCurrentLangCode.equals(ENGLISH))
                    result = result.replace(",", "");
                else {
                    result = result.replaceAll("(?U)[\\W_]+", "");
                }
                break;
            default:
                result = "";
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onResult(result);
        }

        // The restart decision is made 50 ms later, reading mContinuousSpeech at that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContinuousSpeech)
                    startRecord();
                else
                    forceStopRecord();
            }
        }, 50); // 持续调用百度引擎语音识别
        Log.d(TAG, "VoiceRecognizeManager onResults() end");
    }

    @Override
    public void onAsrFinish(RecogResult recogResult) {
    }

    @Override
    public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String descResp, RecogResult recogResult) {
        log("onError error code = " + errorCode);
        if (mHandler != null)
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);

        synchronized (mIsListening) {
            mIsListening = false;
        }

        String errorDetail = null;
        boolean isRestartRecord = true;

        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_audio);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_insufficient_permissions);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_network);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_network_timeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_recognized_busy);
                isRestartRecord = false;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                isRestartRecord = false;
                errorDetail = (checkInternetConnection(mContext)) ? mContext
                        .getString(R.string.voice_recognize_error_server_online)
                        : mContext
                        .getString(R.string.voice_recognize_error_server_offline);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorDetail = mContext
                        .getString(R.string.voice_recognize_error_speech_timeout);
                break;
            default:
                break;
        }

        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onError(errorCode, errorDetail);

        // A restart tears down and rebuilds the Baidu event manager through stopRecognition and
        // startRecord.
        if (isRestartRecord && mContinuousSpeech) {
            stopRecognition();
            startRecord();
        } else
            forceStopRecord();
    }

    @Override
    public void onAsrOnlineNluResult(String nluResult) {
    }

    @Override
    public void onOfflineLoaded() {
    }

    @Override
    public void onOfflineUnLoaded() {
    }

    @Override
    public void onAsrLongFinish() {
    }

    @Override
    public void onAsrVolume(int volumePercent, int volume) {
        Log.d("20180430kaiLog", "volumePercent: " + volumePercent + " volume: " + volume);
        if (mVoiceRecognizeListener != null)
            mVoiceRecognizeListener.onRmsChanged(volumePercent);
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {
    }

    @Override
    public void onAsrExit() {
    }
}
