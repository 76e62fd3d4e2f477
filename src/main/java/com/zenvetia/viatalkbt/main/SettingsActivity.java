/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to an
 * action. The actions are two-choice dialogs for the beep sound and file location switches, a
 * picker between speech engine 0 and engine 1, an offline speech package download-or-remove flow,
 * and external screens for help, privacy policy, feedback and the record folder. Switch values are
 * read from and written to PreferenceInfoManager, while the chosen engine is also kept in the
 * shared Global state. onCreate must run initPreferences before onResume runs, because onResume
 * rewrites titles and summaries of the preference fields that initPreferences looks up.
 */
package com.zenvetia.viatalkbt.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.service.DownloadService;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Set true at the start of onCreate and false in onDestroy; being public and static, it can be
     * read without holding a reference to the activity.
     */
    public static boolean mAlive = false;

    private final String TAG = "SettingsActivity_dev";
    private PreferenceCategory mViatalkTitlePref;
    /**
     * Looked up once in initPreferences; the click listeners and dialogs later rewrite their
     * titles and summaries, and the voice recognition entry is added to or removed from
     * mViatalkTitlePref depending on the engine.
     */
    private Preference mVoiceRecognitionPref, mVoiceSpeechEnginePref, mVoiceRecognitionBeepSoundPref, mVoiceFileLocationPref, mOpenRecordFileDirectory;
    /**
     * Kept as fields so that opening the same dialog again first dismisses the earlier instance
     * before a new one is built.
     */
    private Dialog mVoiceRecognizeBeepSoundDialog, mVoiceFileLocationDialog, mSpeechEngineDialog;
    /**
     * Replaced with a new Handler on every onCreate; it reacts to a single message code and lets
     * code outside the activity refresh the voice recognition summary.
     */
    public static Handler staticSettingsActivityHandler;
    private PreferenceInfoManager mPreferenceInfoManager;

    /**
     * Request code passed to startActivityForResult when the record folder is opened in a file
     * viewer.
     */
    private final int VIEW_RECORD_FILE = 9527;

    @Override
    protected void onDestroy() {
        // Both flags are reset here, so they read false after the screen is gone.
        mAlive = false;
        Global.mIsGoToSettingActivity = false;
        super.onDestroy();
        log("SettingsActivity onDestroy");
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAlive = true;
        log("SettingsActivity onCreate");
        super.onCreate(savedInstanceState);
        // The resource must be inflated before initPreferences, because every findPreference call
        // there looks up a key in it; without it the lookups return null and the first setSummary
        // call throws.
        addPreferencesFromResource(R.xml.app_settings);
        initPreferences();

        staticSettingsActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A resource id doubles as the message code; any other what value only reaches the
                // default handling.
                if (msg.what == R.id.setting_refresh_item_title) {
                    // Marks the offline package as present without checking the files, so the
                    // sender is expected to post this only after the package is in place.
                    mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_speech_package));
                }
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onStart() {
        log("SettingsActivity onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        log("SettingsActivity onResume");

        // Re-evaluated on every resume while engine 1 is active, so the summary reflects the
        // offline files as they are now, for example after returning from the download or after
        // the files were removed.
        if (Global.mWhichSpeechEngine == 1) {
            mVoiceSpeechEnginePref.setSummary(getString(R.string.Com_baidu));
            mVoiceRecognitionPref.setTitle(getString(R.string.Com_offline_speech));
            if (checkOfflinePackage()) {
                mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_speech_package));
            } else {
                mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_no_installed_speech_package));
            }
        }

        super.onResume();
    }

    private void initPreferences() {

        // The initial value is always overwritten by the IME check below.
        boolean hideVoiceRecognitionPref = false;
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        mViatalkTitlePref = (PreferenceCategory) preferenceScreen.findPreference(getString(R.string.common_setting_key));
        PreferenceCategory helpTitlePref = (PreferenceCategory) preferenceScreen.findPreference(getString(R.string.help_setting_key));

        // The voice recognition entry is hidden when either input-method check reports true.
        if (CommonUtility.isViatalkIME(SettingsActivity.this) || CommonUtility.isGoogleVoiceIME(SettingsActivity.this)) {
            hideVoiceRecognitionPref = true;
        } else {
            hideVoiceRecognitionPref = false;
        }

        mVoiceSpeechEnginePref = preferenceScreen.findPreference(getString(R.string.common_setting_speech_engine_voice_recognition_key));
        mVoiceRecognitionPref = preferenceScreen.findPreference(getString(R.string.common_setting_voice_recognition_key));
        mVoiceRecognitionBeepSoundPref = preferenceScreen.findPreference(getString(R.string.common_setting_beep_sound_key));
        // The summary mirrors the stored switch: true shows the switched-on text, false shows the
        // closed text; the dialog listeners keep it in step afterwards.
        if (mPreferenceInfoManager.getIsOpenOrCloseBeepSound()) {
            mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.str_switch_on));
        } else {
            mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.close));
        }

        mVoiceFileLocationPref = preferenceScreen.findPreference(getString(R.string.common_setting_location_key));
        // The location entry is greyed out when ismIsCNVersion is set, but its summary is still
        // filled in from the stored value.
        if (Global.ismIsCNVersion)
            mVoiceFileLocationPref.setEnabled(false);
        if (mPreferenceInfoManager.getIsOpenOrCloseLocation()) {
            mVoiceFileLocationPref.setSummary(getString(R.string.str_switch_on));
        } else {
            mVoiceFileLocationPref.setSummary(getString(R.string.close));
        }

        mOpenRecordFileDirectory = preferenceScreen.findPreference(getString(R.string.common_setting_open_record_file_directory_key));

        // Engine 1 drops the voice recognition entry from the category; any other engine value
        // puts it back and resets its title and clears its summary to the engine 0 form.
        if (Global.mWhichSpeechEngine == 1) {
            mVoiceSpeechEnginePref.setSummary(getString(R.string.Com_baidu));
            mVoiceRecognitionPref.setTitle(getString(R.string.Com_offline_speech));
            mViatalkTitlePref.removePreference(mVoiceRecognitionPref);
        } else {
            mViatalkTitlePref.addPreference(mVoiceRecognitionPref);
            mVoiceSpeechEnginePref.setSummary(getString(R.string.str_google));
            mVoiceRecognitionPref.setTitle(getString(R.string.common_setting_voice_recognition_title));
            mVoiceRecognitionPref.setSummary("");
        }

        // Runs after the engine branch so that the IME check wins even when the engine 0 branch
        // has just re-added the entry.
        if (hideVoiceRecognitionPref)
            mViatalkTitlePref.removePreference(mVoiceRecognitionPref);

        mVoiceRecognitionBeepSoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                voiceRecognizeBeepSoundDialog();
                return true;
            }
        });

        mVoiceFileLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                voiceFileLocationDialog();
                return true;
            }
        });

        mOpenRecordFileDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // Opens Global.FileHome with a trailing separator. The folder MIME type is tried
                // first, and resolveActivityInfo checks that some activity accepts it so
                // startActivityForResult cannot fail for lack of a handler. Otherwise a
                // GET_CONTENT chooser with a file type is shown instead.
                Uri selectedUri = Uri.parse(Global.FileHome + File.separator);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");

                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, VIEW_RECORD_FILE);
                } else {
                    // if you reach this place, it means there is no any file
                    // explorer app installed on your device
                    Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent2.setDataAndType(selectedUri, "file/*");
                    startActivity(Intent.createChooser(intent2, "Open folder"));
                }

                return true;
            }
        });

        mVoiceSpeechEnginePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpeechEngineDialog();
                return true;
            }
        });

        mVoiceRecognitionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Engine 0 tries to launch a fixed external component that installs voice language
                // packs. Any exception, for instance when that component is absent, falls through
                // to the system settings screen. Android O and later use the dashboard activity,
                // while older releases use the language-and-input activity. A second failure is
                // only printed.
                if (Global.mWhichSpeechEngine == 0) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName("com.google.android.googlequicksearchbox",
                                "com.google.android.voicesearch.greco3.languagepack.InstallActivity"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            // Fall back to the system language and input settings
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.Settings$SystemDashboardActivity"));
                            } else {
                                intent.setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.Settings$LanguageAndInputSettingsActivity"));
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                } else if (CommonUtility.checkInternetConnection(SettingsActivity.this)) {
                    baiduOfflinePackageDownloadDialog();
                } else {
                    Toast.makeText(SettingsActivity.this,
                            getString(R.string.voice_recognize_error_server_offline),
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        Preference helpPref = preferenceScreen.findPreference(getString(R.string.help_setting_help_key));
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Builds a "language_COUNTRY" string and picks the help page by substring. For
                // example "zh_TW" gives the traditional Chinese page, "zh_CN" the simplified one,
                // "ja_JP" the Japanese one, and "en_US" keeps the English default. TW is tested
                // before CN, so a string holding both picks the TW page.
                String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                String helpUrl = "http://ftp.vendor.example/public/Download/manual/Phone2PC/Phone2PC_ENG.htm";
                if (language.contains("TW")) {
                    helpUrl = "http://ftp.vendor.example/public/Download/manual/Phone2PC/Phone2PC_CHT.htm";
                } else if (language.contains("CN")) {
                    helpUrl = "http://ftp.vendor.example/public/Download/manual/Phone2PC/Phone2PC_CHS.htm";
                } else if (language.contains("JP")) {
                    helpUrl = "http://ftp.vendor.example/public/Download/manual/Phone2PC/Phone2PC_JPN.htm";
                }

                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse(helpUrl));
                startActivity(it);
                return true;
            }
        });

        Preference privacyPolicyPref = preferenceScreen.findPreference(getString(R.string.setting_privacy_policy_key));
        // Opens PrivacyPolicyActivity through the named inner listener defined at the end of the
        // class.
        privacyPolicyPref.setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());

        Preference feedbackPref = preferenceScreen.findPreference(getString(R.string.help_setting_feedback_key));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes the content resolver and the current Global.mIsBluetooth flag along with
                // the activity.
                CommonUtility.sendAppInfo(SettingsActivity.this, getContentResolver(), Global.mIsBluetooth);
                return true;
            }
        });

        Preference aboutPref = preferenceScreen.findPreference(getString(R.string.help_setting_about_key));
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Managed dialog: showDialog calls onCreateDialog the first time for this id and
                // reuses the same dialog afterwards, so the about text is built once per activity
                // instance.
                showDialog(Define.Dialog.App_About);
                return true;
            }
        });

    }

    /**
     * The download is configured through static fields on DownloadService rather than Intent
     * extras, so they are assigned before startService. The target is MainActivity.mDirectoryPath
     * plus "/s_1", which is the first of the two files checkOfflinePackage tests.
     */
    private void startDownloadService() {
        String url = "http://bos.nj.bpc.baidu.com/v1/audio/s_1";
        DownloadService.mUrlStr = url;
        DownloadService.mDirectoryPath = MainActivity.mDirectoryPath;
        DownloadService.mPath = "";
        DownloadService.mFileName = "/s_1";
        SettingsActivity.this.startService(new Intent(SettingsActivity.this, DownloadService.class));
    }

    /**
     * Returns false for a null or empty name without querying. Otherwise it asks PackageManager
     * with GET_UNINSTALLED_PACKAGES, so an entry is also found for an application that was
     * uninstalled but whose data was kept. NameNotFoundException maps to false.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        // Only the about dialog is built here; every other id goes to the default implementation.
        switch (id) {
            case Define.Dialog.App_About:
                TextView textView = new TextView(this);

                String mAboutMessage = "";
                String versionName = CommonUtility.getVersionName(this);
                String versionCode = CommonUtility.getVersionCode(this);

                CommonUtility.getBuildYear(this);
                String date = CommonUtility.getBuildDate();
                // The build date is appended to the version name with a dot; for a version name
                // "1.2" and a date string "X" the text shows "1.2.X".
                versionName = versionName + "." + date;

                // The message format takes the extended version name first and the version code
                // second; a package id matching neither branch leaves the text view empty.
                if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                    mAboutMessage = getString(R.string.str_about_message);
                    textView.setText(String.format(mAboutMessage, versionName, versionCode));
                } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                    mAboutMessage = getString(R.string.str_about_signking_message);
                    textView.setText(String.format(mAboutMessage, versionName, versionCode));
                }

                textView.setGravity(Gravity.CENTER);
                // Not cancelable, so the confirm button is the only way to close it.
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_about))
                        .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                                CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1)
                        .setView(textView)
                        .setPositiveButton(R.string.str_confirm, null)
                        .setCancelable(false).create();
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /** VoiceRecognizeBeepSoundDialog */
    private void voiceRecognizeBeepSoundDialog() {
        // Any earlier instance is dismissed first, and exceptions from dismiss are swallowed so
        // they cannot stop the new dialog from opening.
        if (mVoiceRecognizeBeepSoundDialog != null) {
            if (mVoiceRecognizeBeepSoundDialog != null) {
                try {
                    mVoiceRecognizeBeepSoundDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        // The stored value is captured once, and the row listeners compare against this snapshot.
        // A write happens only when the tapped choice differs from what was stored when the dialog
        // opened.
        final boolean isOpenOrCloseBeepSound = mPreferenceInfoManager.getIsOpenOrCloseBeepSound();
        mVoiceRecognizeBeepSoundDialog = new Dialog(this, R.style.LodingDialog);
        mVoiceRecognizeBeepSoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVoiceRecognizeBeepSoundDialog.setContentView(R.layout.setting_beep_sound_dialog);
        mVoiceRecognizeBeepSoundDialog.show();
        mVoiceRecognizeBeepSoundDialog.setCancelable(true);
        LinearLayout aLinearLayoutOutside = (LinearLayout) mVoiceRecognizeBeepSoundDialog
                .findViewById(R.id.linearLayout_outside);
        LinearLayout aLinearlayoutOpen = (LinearLayout) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.linearlayout_open);
        LinearLayout aLinearlayoutClose = (LinearLayout) mVoiceRecognizeBeepSoundDialog
                .findViewById(R.id.linearlayout_close);

        RadioButton aRadioButtonOpen = (RadioButton) mVoiceRecognizeBeepSoundDialog
                .findViewById(R.id.radiobutton_open);
        RadioButton aRadioButtonClose = (RadioButton) mVoiceRecognizeBeepSoundDialog
                .findViewById(R.id.radiobutton_close);

        // The radio buttons only display the state; taps go to the surrounding rows, which carry
        // the listeners.
        aRadioButtonOpen.setClickable(false);
        aRadioButtonClose.setClickable(false);

        if (isOpenOrCloseBeepSound) {
            aRadioButtonOpen.setChecked(true);
            aRadioButtonClose.setChecked(false);
        } else {
            aRadioButtonOpen.setChecked(false);
            aRadioButtonClose.setChecked(true);
        }

        // Tapping the outer area closes the dialog without changing anything.
        aLinearLayoutOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });

        aLinearlayoutOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists and updates the summary only when switching from off to on; choosing
                // the current state just closes.
                if (!isOpenOrCloseBeepSound){
                    mPreferenceInfoManager.setIsOpenOrCloseBeepSound(true);
                    mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.str_switch_on));
                }
                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });

        aLinearlayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the open row: writes false only if the switch was on when the dialog
                // opened.
                if (isOpenOrCloseBeepSound){
                    mPreferenceInfoManager.setIsOpenOrCloseBeepSound(false);
                    mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.close));
                }
                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });

    }

    /** VoiceFileLocationDialog */
    private void voiceFileLocationDialog() {
        // Same dismiss-before-rebuild step as the beep sound dialog, for the location dialog
        // field.
        if (mVoiceFileLocationDialog != null) {
            if (mVoiceFileLocationDialog != null) {
                try {
                    mVoiceFileLocationDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        final boolean isOpenOrCloseLocation = mPreferenceInfoManager.getIsOpenOrCloseLocation();
        mVoiceFileLocationDialog = new Dialog(this, R.style.LodingDialog);
        mVoiceFileLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the beep sound layout, and the content text is replaced below so the same two
        // rows read as the location switch.
        mVoiceFileLocationDialog.setContentView(R.layout.setting_beep_sound_dialog);
        mVoiceFileLocationDialog.show();
        mVoiceFileLocationDialog.setCancelable(true);
        LinearLayout aLinearLayoutOutside = (LinearLayout) mVoiceFileLocationDialog
                .findViewById(R.id.linearLayout_outside);
        LinearLayout aLinearlayoutOpen = (LinearLayout) mVoiceFileLocationDialog
                .findViewById(R.id.linearlayout_open);
        LinearLayout aLinearlayoutClose = (LinearLayout) mVoiceFileLocationDialog
                .findViewById(R.id.linearlayout_close);

        TextView aTextViewdialogContent = (TextView) mVoiceFileLocationDialog
                .findViewById(R.id.textview_dialog_content);
        aTextViewdialogContent.setText(getString(R.string.common_setting_voice_location_title));

        RadioButton aRadioButtonOpen = (RadioButton) mVoiceFileLocationDialog
                .findViewById(R.id.radiobutton_open);
        RadioButton aRadioButtonClose = (RadioButton) mVoiceFileLocationDialog
                .findViewById(R.id.radiobutton_close);
        aRadioButtonOpen.setClickable(false);
        aRadioButtonClose.setClickable(false);

        if (isOpenOrCloseLocation) {
            aRadioButtonOpen.setChecked(true);
            aRadioButtonClose.setChecked(false);
        } else {
            aRadioButtonOpen.setChecked(false);
            aRadioButtonClose.setChecked(true);
        }

        aLinearLayoutOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVoiceFileLocationDialog.dismiss();
            }
        });

        aLinearlayoutOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes true and updates the summary only when the location switch was off at
                // dialog creation.
                if (!isOpenOrCloseLocation){
                    mPreferenceInfoManager.setIsOpenOrCloseLocation(true);
                    mVoiceFileLocationPref.setSummary(getString(R.string.str_switch_on));
                }
                mVoiceFileLocationDialog.dismiss();
            }
        });

        aLinearlayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes false only when the location switch was on at dialog creation.
                if (isOpenOrCloseLocation){
                    mPreferenceInfoManager.setIsOpenOrCloseLocation(false);
                    mVoiceFileLocationPref.setSummary(getString(R.string.close));
                }
                mVoiceFileLocationDialog.dismiss();
            }
        });
    }

    /**
     * SpeechEngine Dialog
     */
    private void SpeechEngineDialog() {

        // Held in a final local so the row listeners below can use it.
        final PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(this);
        if (mSpeechEngineDialog != null) {
            if (mSpeechEngineDialog != null) {
                try {
                    mSpeechEngineDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        mSpeechEngineDialog = new Dialog(this, R.style.LodingDialog);
        mSpeechEngineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpeechEngineDialog.setContentView(R.layout.setting_speech_engine_dialog);
        mSpeechEngineDialog.show();
        mSpeechEngineDialog.setCancelable(true);
        LinearLayout aLinearLayoutOutside = (LinearLayout) mSpeechEngineDialog
                .findViewById(R.id.linearLayout_outside);
        LinearLayout aLinearlayoutGoogle = (LinearLayout) mSpeechEngineDialog
                .findViewById(R.id.linearlayout_google);
        LinearLayout aLinearlayoutBaidu = (LinearLayout) mSpeechEngineDialog
                .findViewById(R.id.linearlayout_baidu);

        RadioButton aRadioButtonGoogle = (RadioButton) mSpeechEngineDialog
                .findViewById(R.id.radiobutton_google);
        RadioButton aRadioButtonBaidu = (RadioButton) mSpeechEngineDialog
                .findViewById(R.id.imageview_baidu);
        aRadioButtonGoogle.setClickable(false);
        aRadioButtonBaidu.setClickable(false);

        // Engine 0 checks the first button; any other value, not only 1, checks the second.
        if (Global.mWhichSpeechEngine == 0) {
            aRadioButtonGoogle.setChecked(true);
            aRadioButtonBaidu.setChecked(false);
        } else {
            aRadioButtonGoogle.setChecked(false);
            aRadioButtonBaidu.setChecked(true);
        }

        aLinearLayoutOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpeechEngineDialog.dismiss();
            }
        });

        aLinearlayoutGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to engine 0 sets the change flag, persists the choice, and restores
                // the recognition entry's title and empty summary. It also converts a stored
                // language code from the engine 1 format to the engine 0 format when one exists,
                // then re-adds the entry to the category. Picking the already-active engine only
                // closes the dialog.
                if (Global.mWhichSpeechEngine != 0) {
                    Global.mIsChangeSpeechEngine = true;
                    Global.mWhichSpeechEngine = 0;
                    preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
                    mVoiceSpeechEnginePref.setSummary(getString(R.string.str_google));
                    mVoiceRecognitionPref.setTitle(getString(R.string.common_setting_voice_recognition_title));
                    mVoiceRecognitionPref.setSummary("");

                    String BaiduLangCode = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                    if (BaiduLangCode != null) {
                        String GoogleLangCode = Global.mVoiceRecognizeManager.coverBaiduLangCodeToGoogleLangCode(BaiduLangCode);
                        Global.mVoiceRecognizeManager.setLangCodeToSharePreference(GoogleLangCode);
                    }

                    mViatalkTitlePref.addPreference(mVoiceRecognitionPref);
                }
                mSpeechEngineDialog.dismiss();
            }
        });

        aLinearlayoutBaidu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to engine 1 sets the change flag, persists the choice and removes the
                // recognition entry; its offline-package summary is refreshed by onResume rather
                // than here.
                if (Global.mWhichSpeechEngine != 1) {
                    Global.mIsChangeSpeechEngine = true;
                    Global.mWhichSpeechEngine = 1;
                    preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
                    log("SettingsActivity aBaidu.setOnClickListener Global.mWhichSpeechEngine: " + Global.mWhichSpeechEngine);
                    mVoiceSpeechEnginePref.setSummary(getString(R.string.Com_baidu));
                    mViatalkTitlePref.removePreference(mVoiceRecognitionPref);
                }
                mSpeechEngineDialog.dismiss();
            }
        });

    }

    private void baiduOfflinePackageDownloadDialog() {
        final AlertDialog dialog;
        AlertDialog.Builder builder;
        View layout;
        TextView textView_title, textView_message;
        MarqueeTextView btn_yes, btn_no;

        // Inflated with no parent because the builder below attaches it as the dialog's content
        // view.
        layout = getLayoutInflater().inflate(R.layout.dialog_simple_quest, null);
        textView_title = (TextView) layout.findViewById(R.id.textView_title);
        textView_message = (TextView) layout.findViewById(R.id.textView_message);
        btn_yes = (MarqueeTextView) layout.findViewById(R.id.btn_yes);
        btn_no = (MarqueeTextView) layout.findViewById(R.id.btn_no);
        btn_yes.setMarqueeEnable(true);
        btn_no.setMarqueeEnable(true);

        // The title resource is chosen by package id, as in the about dialog.
        textView_title.setText(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1);
        textView_message.setText(R.string.Menu_baidu_offline_package_download_message);
        btn_yes.setText(R.string.Com_download_title);
        btn_no.setText(R.string.str_cancel);

        builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setView(layout);
        // Created before the listeners are attached so the final reference can be dismissed from
        // inside them.
        dialog = builder.create();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When both files are present and the manager's flag is still false, the package
                // is treated as being downloaded and only a toast is shown. When the flag is true,
                // a second dialog offers removal. When the files are not both present, the
                // download starts. The first dialog is dismissed in every case.
                if (checkOfflinePackage()) {
                    if (!PreferenceInfoManager.getInstance(SettingsActivity.this).getHasBaiduOfflinePackage()) {
                        Toast.makeText(SettingsActivity.this, getString(R.string.Com_downloading), Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                                        CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1)
                                .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                                        CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1)
                                .setMessage(R.string.Com_uninstall_baidu_offline_package)
                                .setPositiveButton(R.string.Com_uninstall, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes both package files. If either delete returns
                                        // false, the failure toast is shown even if the other file
                                        // was removed, and the summary is left unchanged.
                                        File file_1 = new File(MainActivity.mDirectoryPath + "/s_1");
                                        File file_2 = new File(MainActivity.mDirectoryPath + "/s_2_InputMethod");
                                        boolean result_1 = file_1.delete();
                                        boolean result_2 = file_2.delete();
                                        if (result_1 && result_2) {
                                            mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_no_installed_speech_package));
                                            Toast.makeText(SettingsActivity.this, getString(R.string.Com_uninstall) + getString(R.string.Com_uninstall_finish), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(SettingsActivity.this, getString(R.string.Com_uninstall) + getString(R.string.Com_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNeutralButton(R.string.str_no, null).show();
                    }
                } else {
                    startDownloadService();
                }

                dialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only when both files exist under MainActivity.mDirectoryPath. It drives the summary in
     * onResume and the download-or-remove choice in the download dialog.
     */
    private boolean checkOfflinePackage() {
        log("SettingsActivity mDirectoryPath: " + MainActivity.mDirectoryPath);
        File file_1 = new File(MainActivity.mDirectoryPath + "/s_1");
        File file_2 = new File(MainActivity.mDirectoryPath + "/s_2_InputMethod");
        return file_1.exists() && file_2.exists();
    }

    private void log(String message) {
        // Debug logging is suppressed entirely when ismIsCNVersion is set.
        if (!Global.ismIsCNVersion)
            Log.d(TAG, message);
    }

    /**
     * Starts PrivacyPolicyActivity with FLAG_ACTIVITY_NEW_TASK, as the engine 0 launch above does.
     */
    private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }
    }
}
