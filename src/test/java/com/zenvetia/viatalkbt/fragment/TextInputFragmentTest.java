/*
 * Checks the send-mode toggle on TextInputFragment, reading the mode back from the
 * KEY_KEYBOARD_MODE default preference. The first switch to sentence mode shows an
 * AlertChangeModeDlg once and reveals the keyboard page's Send button; later toggles flip the
 * value silently. Leaving sentence mode with unsent text asks first, and only a yes clears the
 * text.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The send-mode toggle on the text input screen: instant (0) and sentence (1). */
@RunWith(RobolectricTestRunner.class)
public class TextInputFragmentTest {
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

    /**
     * Returns -1 when the key was never written, so a missing write fails the equality checks.
     */
    private int storedMode() {
        return PreferenceManager.getDefaultSharedPreferences(mApp.activity).getInt("KEY_KEYBOARD_MODE", -1);
    }

    @Test
    public void toggleSwitchesSendModeAndExplainsItOnce() {
        TextInputFragment screen = (TextInputFragment) mApp.openTile(R.id.linearLayout_viaTalk);
        AppSession.tap(screen.getView().findViewById(R.id.btn_mode_keyboard));
        KeyboardFragment keyboard = (KeyboardFragment) Global.mFragmentList.get(1);

        AppSession.tap(screen.getView().findViewById(R.id.img_mode));
        assertEquals(1, storedMode());
        AlertChangeModeDlg explained = (AlertChangeModeDlg) mApp.activity.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        assertNotNull(explained);
        explained.dismiss();
        // Sentence mode: the keyboard page shows its edit box and Send button.
        assertTrue(keyboard.getView().findViewById(R.id.send_btn).isShown());

        AppSession.tap(screen.getView().findViewById(R.id.img_mode));
        assertEquals(0, storedMode());
        AppSession.tap(screen.getView().findViewById(R.id.img_mode));
        assertEquals(1, storedMode());
        // After the mode goes 1, 0 and 1 again, nothing is under that tag, which shows the
        // explanation appeared only on the first switch.
        assertNull("explained only the first time",
                mApp.activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void backToInstantWithUnsentTextAsksFirst() {
        TextInputFragment screen = (TextInputFragment) mApp.openTile(R.id.linearLayout_viaTalk);
        AppSession.tap(screen.getView().findViewById(R.id.btn_mode_keyboard));
        AppSession.tap(screen.getView().findViewById(R.id.img_mode));
        EditText box = Global.mFragmentList.get(1).getView().findViewById(R.id.edt_out);
        box.setText("unsent");

        AppSession.tap(screen.getView().findViewById(R.id.img_mode));
        // The question appears while the stored mode is still 1; only its positive button switches
        // to 0 and empties the box.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(1, storedMode());
        AppSession.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, storedMode());
        assertEquals("", box.getText().toString());
    }
}
