/*
 * Tests SignatureActivity as opened by FoneSign's start button through openSigning. One test
 * dispatches a drawn stroke to SignaturesView and waits for the BLE send thread to drain the
 * static Global.mPointList into 20-byte packets collected in Global.mCCList. The other two go
 * through SignSettingActivity's name dialog and check what comes back: the stamp text and bold
 * style on the view, or the show-name preference. The Global lists are shared static state, so
 * mCCList is cleared and copied only under its own lock.
 */
package com.zenvetia.phone2pc.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing on SignatureActivity, and the stamp settings coming back to it. */
@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {

    private AppSession mApp;

    @After
    public void closeLink() throws Exception {
        AppSession.end(mApp);
    }

    /** FoneSign's start button opens the signing screen. */
    private SignatureActivity openSigning() throws Exception {
        mApp = AppSession.onFoneSign();
        Intent intent = AppSession.tap(mApp.activity, R.id.btn_start);
        assertEquals(SignatureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
    }

    @Test
    public void aDrawnSignatureIsDrawnAndSentAsTwentyByteStrokePackets() throws Exception {
        SignatureActivity sign = openSigning();
        SignaturesView view = sign.findViewById(R.id.sig_view);
        synchronized (Global.mCCList) {
            Global.mCCList.clear();
        }
        // One stroke: down, 12 moves, up.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 12; i++) {
            // Each move steps 10 px right and 5 px down, 10 ms apart, ending at 160, 120, where
            // the up event lands.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 40 + 10 * i, 60 + 5 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 120, 0));
        // Idling 200 ms of looper time runs the drawing work posted over the stroke's span.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The native library turned the points into drawn strokes.
        assertNotNull(view.cloneDrawPath());

        // The BLE service's send thread takes the points off Global.mPointList.
        long end = System.currentTimeMillis() + 5000;
        while (!Global.mPointList.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Global.mPointList.isEmpty());
        ArrayList<byte[]> packets;
        synchronized (Global.mCCList) {
            // The list is copied under the lock so that the send thread cannot change it while it
            // is checked.
            packets = new ArrayList<>(Global.mCCList);
        }
        // Start packet (the down point), 9 moves, then 3 moves and the up point.
        assertEquals(3, packets.size());
        for (byte[] packet : packets) {
            assertEquals(20, packet.length);
            // Every packet's first byte must be 0x01; only the first packet's second and third
            // bytes are checked further.
            assertEquals(0x01, packet[0]);
        }
        assertEquals(0x04, packets.get(0)[1]);
        assertEquals(0x0f, packets.get(0)[2]);
    }

    @Test
    public void stampNameAndBoldSetOnSignSettingComeBackToSigning() throws Exception {
        SignatureActivity sign = openSigning();
        Intent intent = AppSession.tap(sign, R.id.btn_sign_setting);
        assertEquals(SignSettingActivity.class.getName(), intent.getComponent().getClassName());
        SignSettingActivity setting = Robolectric.buildActivity(SignSettingActivity.class, intent).setup().get();

        // With no user name yet, the name button asks for one.
        setting.findViewById(R.id.btn_insert_name).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_user_name)).setText("Ann Lee");
        dialog.findViewById(R.id.btn_ok).performClick();
        setting.findViewById(R.id.btn_bold).performClick();
        setting.findViewById(R.id.tv_done).performClick();
        assertTrue(setting.isFinishing());

        // The setting's result is passed back under the intent that started it, as the platform
        // does after finish.
        shadowOf(sign).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        SignaturesView view = sign.findViewById(R.id.sig_view);
        assertTrue(view.getDrawText(), view.getDrawText().contains("Ann Lee"));
        // The stamp text must contain the entered name. The style is masked with BOLD so that a
        // bold-italic typeface also passes.
        assertEquals(Typeface.BOLD, view.getTextPaint().getTypeface().getStyle() & Typeface.BOLD);
    }

    @Test
    public void theNameButtonTurnsTheNameOnAfterTheUserNameDialogWasCancelled() throws Exception {
        SignatureActivity sign = openSigning();
        Intent intent = AppSession.tap(sign, R.id.btn_sign_setting);
        SignSettingActivity setting = Robolectric.buildActivity(SignSettingActivity.class, intent).setup().get();
        // Opening and cancelling the user name dialog leaves no name, so btn_insert_name must
        // still ask for one and then turn name display on.
        setting.findViewById(R.id.btn_user_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

        setting.findViewById(R.id.btn_insert_name).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_user_name)).setText("Ann Lee");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(PreferenceInfoManager.getInstance(setting).getIsShowName());
    }
}
