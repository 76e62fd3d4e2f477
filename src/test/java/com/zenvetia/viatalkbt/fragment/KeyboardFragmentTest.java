/*
 * Checks instant-mode typing on the keyboard page. Text committed through KeyboardView's input
 * connection must appear as UTF-16LE bytes somewhere in the chunks written to the command
 * characteristic. Enter and Delete must each produce a press report and a release report on the
 * keyboard characteristic. Each test gets a fresh AppSession with the dongle connected, and close
 * releases it.
 */
package com.zenvetia.viatalkbt.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Instant-mode typing: text goes to the dongle as a data packet, Enter and Delete as HID keys. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardFragmentTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
        mApp.connectDongle();
    }

    @After
    public void close() throws InterruptedException {
        mApp.close();
    }

    @Test
    public void typedTextAndKeysReachTheDongle() throws InterruptedException {
        TextInputFragment screen = (TextInputFragment) mApp.openTile(R.id.linearLayout_viaTalk);
        AppSession.tap(screen.getView().findViewById(R.id.btn_mode_keyboard));
        // Once the keyboard mode button is tapped, the keyboard page sits at index 1 of
        // Global.mFragmentList.
        KeyboardFragment keyboard = (KeyboardFragment) Global.mFragmentList.get(1);
        // Flushes the BLE write queues so that everything opening the screen queued is recorded
        // before typing starts.
        mApp.drainQueues();

        // The soft keyboard talks to KeyboardView through its input connection.
        InputConnection ime = keyboard.getView().findViewById(R.id.keyboard_view)
                .onCreateInputConnection(new EditorInfo());
        ime.commitText("hi", 1);
        // Each key is sent as a down event then an up event; the up event gives the all-zero
        // release report, which is why two keys yield four reports.
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL}) {
            ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        mApp.drainQueues();

        List<byte[]> keys = mApp.written(Define.BLE.UUID_KB_CHAR);
        assertEquals(4, keys.size());
        assertArrayEquals(new byte[]{0, 0x28, 0}, keys.get(0)); // Enter
        assertArrayEquals(new byte[]{0, 0, 0}, keys.get(1));
        assertArrayEquals(new byte[]{0, 0x2A, 0}, keys.get(2)); // Backspace
        assertArrayEquals(new byte[]{0, 0, 0}, keys.get(3));

        byte[] text = "hi".getBytes(StandardCharsets.UTF_16LE);
        boolean sent = false;
        for (byte[] chunk : mApp.written(Define.BLE.UUID_CC_CHAR)) {
            // The text can sit at any offset after the packet header and chunking, so every window
            // of each chunk is compared with it.
            for (int i = 0; i + text.length <= chunk.length; i++) {
                sent |= Arrays.equals(text, Arrays.copyOfRange(chunk, i, i + text.length));
            }
        }
        assertTrue("data packet with the text", sent);
        // Instant mode shows the last text sent; keys go only to the dongle.
        assertEquals("hi", ((EditText) keyboard.getView().findViewById(R.id.edt_out)).getText().toString());
    }
}
