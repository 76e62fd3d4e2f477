/*
 * Starts BriefSetting with full-screen briefing extras and checks the key reports that tapping the
 * black-screen button queues in Global.mKeyboardList. start runs a helper thread that keeps
 * emptying Global.mCCList while the activity sets up, because the layout step waits for that list
 * to drain. Once keys appear, start interrupts and joins the thread. The test then clears the
 * keyboard list so that only the tap's keys are compared.
 */
package com.zenvetia.viatalkbt.main;

import android.content.Intent;

import com.zenvetia.viatalkbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The full-screen briefing's PowerPoint (Windows) black screen. */
@RunWith(RobolectricTestRunner.class)
public class BriefSettingTest {

    /**
     * Started with the extras BriefFragment.showBriefFullScreenDialog puts in. The layout step
     * queues the start keys once Global.mCCList is empty, which BLEService does on a device; here
     * a thread takes the queued packets instead.
     */
    private static BriefSetting start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BriefSetting.class)
                .putExtra("IS_16_TO_9_RATIO", true).putExtra("IS_TIMING", true)
                .putExtra("REMAIN_SECOND", 0).putExtra("TIMING_MINUTE", 600)
                .putExtra("IS_SHOCK_ON", true).putExtra("TOOL_SELECT", 0);
        Thread sender = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Clearing under the list's own monitor keeps this thread from interleaving with
                // other code that synchronizes on the list.
                synchronized (Global.mCCList) {
                    Global.mCCList.clear();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt usually lands during the sleep; returning ends the thread so
                    // the join in finally completes.
                    return;
                }
            }
        });
        sender.start();
        try {
            BriefSetting activity = Robolectric.buildActivity(BriefSetting.class, intent).setup().get();
            // Polls until the start keys appear, the sign that the layout step got past its wait.
            // This loop has no timeout.
            while (Global.mKeyboardList.isEmpty()) {
                Thread.sleep(10);
            }
            return activity;
        } finally {
            // The finally block stops the thread even if setup throws, so it does not keep
            // clearing mCCList into the next test.
            sender.interrupt();
            sender.join();
        }
    }

    @Test
    public void powerPointWindowsBlackScreenQueuesBlackKeys() throws Exception {
        BriefSetting activity = start();
        // Drops the start keys so the list holds only what the tap queues.
        Global.mKeyboardList.clear();
        activity.findViewById(R.id.imageView_black).performClick();

        List<String> keys = new ArrayList<>();
        for (byte[] key : Global.mKeyboardList) {
            keys.add(Arrays.toString(key));
        }
        String black = Arrays.toString(Define.BriefFunction.PowerPointWin.BLACK);
        // Expects three black key reports followed by one three-byte zero report, in exactly that
        // order.
        assertEquals(Arrays.asList(black, black, black, "[0, 0, 0]"), keys);
    }
}
