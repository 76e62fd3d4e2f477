/*
 * Tests the speak screen of the via-talk tile, with the recognised text taken from a system
 * property that the speech EventManager reads. speakIn opens the tile and selects a language by
 * its displayed name. Tapping start and advancing the paused main looper then lets the engine
 * deliver its result to the output box. The first test compares the new control-characteristic
 * writes with the en-GB language packet followed by the data packet, each split into 19-byte
 * pieces. The other tests check that a stop after speech began keeps the text, and that Mandarin
 * keeps its characters but not its punctuation.
 */
package com.zenvetia.viatalkbt.fragment;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.baidu.speech.EventManager;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Speak and send: in instant mode a recognised utterance reaches the dongle as a language then a data packet. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
        mApp.connectDongle();
    }

    @After
    public void close() throws InterruptedException {
        // Cleared after every test, so an utterance set here cannot reach a later test.
        System.clearProperty(EventManager.TEXT_PROPERTY);
        mApp.close();
    }

    @Test
    public void spokenTextReachesTheDongleAfterItsLanguage() throws InterruptedException {
        View speak = speakIn(R.string.voice_recognize_en_gb);
        // Draining first counts the packets sent while opening the screen into before, so only the
        // utterance's packets come after it.
        mApp.drainQueues();
        int before = mApp.written(Define.BLE.UUID_CC_CHAR).size();

        // The Baidu engine (this phone's default) hears one utterance.
        System.setProperty(EventManager.TEXT_PROPERTY, "hello, world");
        AppSession.tap(speak.findViewById(R.id.voice_start_btn));
        // Advances the main looper by 1100 ms of virtual time, so the engine's delayed callbacks
        // run without a real wait.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        mApp.drainQueues();

        List<byte[]> sent = mApp.written(Define.BLE.UUID_CC_CHAR);
        // The expected pieces are built with the same splitter and size as the app's writes, so
        // they can be compared piece by piece and in order.
        List<byte[]> expected = CommonUtility.splitData(PacketManager.createLanguagePacket("en-GB"), 19);
        // The comma in "hello, world" is gone from the data packet, as the output box check below
        // also shows.
        expected.addAll(CommonUtility.splitData(PacketManager.createDataPacket("hello world"), 19));
        // Only the writes after index before are compared, so earlier traffic does not change the
        // count.
        assertEquals(expected.size(), sent.size() - before);
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(expected.get(i), sent.get(before + i));
        }
        assertEquals("hello world", ((EditText) speak.findViewById(R.id.edit_out)).getText().toString());
    }

    @Test
    public void stoppingAfterSpeechBeganKeepsTheResult() throws InterruptedException {
        mApp.openTile(R.id.linearLayout_viaTalk);
        // After the tile opens, the speak screen is the first entry of Global.mFragmentList.
        View speak = Global.mFragmentList.get(0).getView();
        System.setProperty(EventManager.TEXT_PROPERTY, "hello");
        AppSession.tap(speak.findViewById(R.id.voice_start_btn));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // speech has begun
        // Stop is tapped at 700 ms, after speech began but before the 1100 ms the other tests wait
        // for a result.
        AppSession.tap(speak.findViewById(R.id.voice_enable_btn)); // stop
        // A further 500 ms lets the stopped engine hand over its final text.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("hello", ((EditText) speak.findViewById(R.id.edit_out)).getText().toString());
    }

    @Test
    public void mandarinKeepsItsCharactersAndLosesOnlyThePunctuation() throws InterruptedException {
        View speak = speakIn(R.string.voice_recognize_cmn_hans_cn);
        System.setProperty(EventManager.TEXT_PROPERTY, "你好，世界");
        AppSession.tap(speak.findViewById(R.id.voice_start_btn));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The full-width comma is dropped and no space is put between the characters.
        assertEquals("你好世界", ((EditText) speak.findViewById(R.id.edit_out)).getText().toString());
    }

    /** Opens the speak screen and picks the language of that name in its spinner. */
    private View speakIn(int languageName) {
        mApp.openTile(R.id.linearLayout_viaTalk);
        View speak = Global.mFragmentList.get(0).getView();
        Spinner langs = speak.findViewById(R.id.voice_langs_spinner);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) langs.getAdapter()).getPosition(mApp.activity.getString(languageName));
        langs.setSelection(position);
        // Idles so the spinner's selection takes effect before the test taps start.
        ShadowLooper.idleMainLooper();
        return speak;
    }
}
