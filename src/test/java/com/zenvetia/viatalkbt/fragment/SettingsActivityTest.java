/*
 * Goes from the main menu's popup to SettingsActivity and checks the version text in the About
 * dialog. It then picks the Google speech engine and checks that the voice screen's start button
 * uses the platform SpeechRecognizer. The main activity is paused by hand while SettingsActivity
 * is built from the captured intent, and resumed after Settings is destroyed, following the order
 * of a real switch between activities.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.SettingsActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the main menu: the speech engine picked is stored and used; About shows the build date. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession(); // this phone starts on the Baidu engine (1)
        mApp.connectDongle();
    }

    @After
    public void close() throws InterruptedException {
        mApp.close();
    }

    /** Taps the settings list's item with the key. */
    private static void tapItem(ListView items, int key) {
        // Compares each row's Preference key with the string for the resource id and clicks every
        // match; with no match, nothing is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getContext().getString(key).equals(((Preference) items.getItemAtPosition(i)).getKey())) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    @Test
    public void chosenEngineIsStoredAndRecognises() {
        // The setting button's popup menu: Settings starts SettingsActivity.
        AppSession.tap(mApp.activity.findViewById(R.id.main_menu_setting));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // Robolectric records the started intent without launching it, so SettingsActivity is
        // built from that intent next.
        Intent intent = shadowOf(mApp.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(mApp.activity);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ListView items = settings.get().getListView();

        tapItem(items, R.string.help_setting_about_key);
        String about = ((TextView) shadowOf((AlertDialog) AppSession.topDialog()).getView()).getText().toString();
        // The About text must hold Version, a token ending in a dot and eight digits, then a space
        // and an opening parenthesis; (?s) lets .* run across newlines.
        assertTrue(about, about.matches("(?s).*Version \\S+\\.\\d{8} \\(.*"));
        AppSession.topDialog().dismiss();

        // The speech engine item, then Google in its dialog; leaving Settings resumes the app.
        tapItem(items, R.string.common_setting_speech_engine_voice_recognition_key);
        // Choosing the Google row must store engine 0, where the session started on 1.
        AppSession.tap(AppSession.topDialog().findViewById(R.id.linearlayout_google));
        assertEquals(0, PreferenceInfoManager.getInstance(mApp.activity).getSpeechEngine());
        // Settings is closed before the main activity resumes, so only one activity is resumed at
        // a time.
        settings.pause().stop().destroy();
        phone.callActivityOnResume(mApp.activity);

        // Voice input's start button now asks the platform recogniser.
        mApp.openTile(R.id.linearLayout_viaTalk);
        AppSession.tap(Global.mFragmentList.get(0).getView().findViewById(R.id.voice_start_btn));
        // A recognizer intent on the latest SpeechRecognizer shows that the platform engine
        // handled the tap.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }
}
