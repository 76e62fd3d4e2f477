/*
 * Runs the presentation timer end to end in an AppSession with a connected dongle. Each test opens
 * the brief tile, taps start, and builds BriefSetting from the Intent the main activity started.
 * The first test follows the countdown from its 30-minute default through a pause and a quit. It
 * then checks that the remainder shows again on the brief screen and that the quit key was written
 * twice to the keyboard characteristic. The other tests check that stopping the presentation
 * screen finishes it, and that the stop does not wait for keys queued while the BLE sending thread
 * is off.
 */
package com.zenvetia.viatalkbt.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.BLEService;
import com.zenvetia.viatalkbt.main.BriefSetting;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The presentation timer: set on BriefFragment, counted down in BriefSetting, handed back. */
@RunWith(RobolectricTestRunner.class)
public class BriefFragmentTest {
    /**
     * The session every step of a test goes through; rebuilt before each test and closed after it.
     */
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
        // Every test needs the dongle connected, and the first one reads back what was written to
        // its keyboard characteristic.
        mApp.connectDongle();
    }

    @After
    public void close() throws InterruptedException {
        mApp.close();
    }

    @Test
    public void countdownRunsInThePresentationAndItsRemainderComesBack() throws Exception {
        View brief = mApp.openTile(R.id.linearLayout_brief).getView();
        TextView remain = brief.findViewById(R.id.textView_remainTime);
        // The time switch turns timing on, which the started Intent then reports as IS_TIMING
        // true.
        AppSession.tap(brief.findViewById(R.id.imageView_timeSwitch));
        assertEquals("30:00", remain.getText().toString()); // the stored default of 30 minutes
        AppSession.tap(brief.findViewById(R.id.button_startBrief));

        Intent intent = shadowOf(mApp.activity).getNextStartedActivity();
        assertEquals(BriefSetting.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(BriefFragment.IS_TIMING, false));
        // Both extras carry 1800, which is 30 × 60 seconds, so the key named for minutes holds
        // seconds here too.
        assertEquals(1800, intent.getIntExtra(BriefFragment.REMAIN_SECOND, 0));
        assertEquals(1800, intent.getIntExtra(BriefFragment.TIMING_MINUTE, 0));

        // Robolectric records started activities without launching them, so BriefSetting is built
        // by hand from the captured Intent.
        ActivityController<BriefSetting> show = Robolectric.buildActivity(BriefSetting.class, intent).setup();
        TextView countdown = show.get().findViewById(R.id.textView_remain_time);
        assertEquals("30:00", countdown.getText().toString());
        // the countdown ticks once a real second
        AppSession.until(() -> !countdown.getText().toString().equals("30:00"), 5000);
        AppSession.tap(show.get().findViewById(R.id.imageView_playIcon)); // pause
        // The short real sleep and the idle let a tick already under way land before the value is
        // read.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        String left = countdown.getText().toString();
        // At least one tick passed before the pause, so the frozen value is below 30:00.
        assertNotEquals("30:00", left);
        // Pause and resume must leave the countdown stopped; the later check compares against the
        // value read here.
        show.pause().resume(); // a notification shade pulled down with the timer paused

        AppSession.tap(show.get().findViewById(R.id.imageView_quit));
        show.pause().stop();
        // Flushes queued BLE writes and looper work, so the brief screen has taken the handed-back
        // remainder before it is read.
        mApp.drainQueues();
        // The exact paused value comes back, so neither the time spent paused nor the quit was
        // counted.
        assertEquals(left, remain.getText().toString());
        // Quitting sends PowerPoint's quit key twice.
        int quits = 0;
        // Counts matches among all writes to the keyboard characteristic, so other keys sent
        // earlier do not affect the count of 2.
        for (byte[] key : mApp.written(Define.BLE.UUID_KB_CHAR)) {
            quits += Arrays.equals(Define.BriefFunction.PowerPointWin.QUIT, key) ? 1 : 0;
        }
        assertEquals(2, quits);
    }

    @Test
    public void leavingThePresentationScreenClosesIt() {
        View brief = mApp.openTile(R.id.linearLayout_brief).getView();
        AppSession.tap(brief.findViewById(R.id.button_startBrief));
        Intent intent = shadowOf(mApp.activity).getNextStartedActivity();
        ActivityController<BriefSetting> show = Robolectric.buildActivity(BriefSetting.class, intent).setup();
        // A stop alone, with no quit tap, must finish the activity.
        show.pause().stop(); // the screen is locked
        assertTrue(show.get().isFinishing());
    }

    @Test
    public void quittingWhileTheDongleTakesNoKeysDoesNotHoldTheScreen() throws Exception {
        View brief = mApp.openTile(R.id.linearLayout_brief).getView();
        AppSession.tap(brief.findViewById(R.id.button_startBrief));
        Intent intent = shadowOf(mApp.activity).getNextStartedActivity();
        ActivityController<BriefSetting> show = Robolectric.buildActivity(BriefSetting.class, intent).setup();
        mApp.drainQueues();

        // The link stops sending; the quit keys stay queued until it is back 3 s later.
        BLEService.setStartThreadOrStop(false);
        // Brings the link back after 3 s by emptying Global.mKeyboardList while holding a lock on
        // the list.
        Thread link = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // If interrupted, the thread ends without clearing the list.
                return;
            }
            synchronized (Global.mKeyboardList) {
                Global.mKeyboardList.clear();
            }
        });
        link.start();
        AppSession.tap(show.get().findViewById(R.id.imageView_quit));
        // Times only the stop call: a stop that waited for the held queue would take about 3000
        // ms, well over the 1000 ms bound.
        long begin = System.currentTimeMillis();
        show.pause().stop();
        long stopped = System.currentTimeMillis() - begin;
        // Joined before the assertion, so the list is cleared before the session closes even when
        // the check fails.
        link.join();
        assertTrue("stop took " + stopped + " ms", stopped < 1000);
    }
}
