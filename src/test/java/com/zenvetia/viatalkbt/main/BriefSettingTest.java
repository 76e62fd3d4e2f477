package com.zenvetia.viatalkbt.main;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.zenvetia.viatalkbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 body 3: the full-screen briefing's countdown, its vibrations and the PowerPoint (Windows) black screen. */
@RunWith(RobolectricTestRunner.class)
public class BriefSettingTest {

    /**
     * Started with the extras BriefFragment.showBriefFullScreenDialog puts in. The layout step
     * waits for Global.mCCList to empty, which BLEService does on a device; here a thread takes
     * the queued packets instead.
     */
    private static BriefSetting start(int remainSeconds, int toolSelect) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BriefSetting.class)
                .putExtra("IS_16_TO_9_RATIO", true).putExtra("IS_TIMING", true)
                .putExtra("REMAIN_SECOND", remainSeconds).putExtra("TIMING_MINUTE", 600)
                .putExtra("IS_SHOCK_ON", true).putExtra("TOOL_SELECT", toolSelect);
        Thread sender = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (Global.mCCList) {
                    Global.mCCList.clear();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sender.start();
        try {
            return Robolectric.buildActivity(BriefSetting.class, intent).setup().get();
        } finally {
            sender.interrupt();
            sender.join();
        }
    }

    @Test
    public void countdownShowsMinutesAndSecondsAndVibratesAtTwoMinutes() throws Exception {
        BriefSetting activity = start(121, 0);
        TextView remain = activity.findViewById(R.id.textView_remain_time);
        assertEquals("02:01", remain.getText().toString());

        for (int i = 0; i < 30 && !"02:00".contentEquals(remain.getText()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("02:00", remain.getText().toString());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 2000, 300, 2000}, shadowOf(vibrator).getPattern());
        activity.findViewById(R.id.imageView_playIcon).performClick(); // pause the countdown
    }

    @Test
    public void powerPointWindowsBlackScreenQueuesBlackKeys() throws Exception {
        BriefSetting activity = start(0, 0);
        Global.mKeyboardList.clear();
        activity.findViewById(R.id.imageView_black).performClick();

        List<String> keys = new ArrayList<>();
        for (byte[] key : Global.mKeyboardList) {
            keys.add(Arrays.toString(key));
        }
        String black = Arrays.toString(Define.BriefFunction.PowerPointWin.BLACK);
        assertEquals(Arrays.asList(black, black, black, "[0, 0, 0]"), keys);
    }
}
