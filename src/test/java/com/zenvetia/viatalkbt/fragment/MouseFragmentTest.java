/*
 * Feeds synthetic touches to the mouse screen's pad and left button, then checks the exact
 * sequence of 4-byte reports written to the mouse characteristic. touch builds each MotionEvent at
 * the current uptime, dispatches it, and recycles it.
 */
package com.zenvetia.viatalkbt.fragment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The mouse pad: touches become 4-byte reports {button, dx, dy, wheel} written to the dongle. */
@RunWith(RobolectricTestRunner.class)
public class MouseFragmentTest {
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

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void movesTapsAndDragsBecomeMouseReports() {
        View root = mApp.openTile(R.id.linearLayout_mouse).getView();
        View pad = root.findViewById(R.id.imageView_touchpad);
        View left = root.findViewById(R.id.imageView_left);

        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 95);
        touch(pad, MotionEvent.ACTION_MOVE, 400, 95); // a jump is clamped to 127
        touch(pad, MotionEvent.ACTION_UP, 400, 95);
        ShadowLooper.idleMainLooper();
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50); // a tap, confirmed once no second tap follows
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // 400 ms pass with no second tap, so the single tap is sent as a press then a release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(left, MotionEvent.ACTION_DOWN, 1, 1); // drag with the left button held
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 10, 30);
        touch(pad, MotionEvent.ACTION_UP, 10, 30);
        touch(left, MotionEvent.ACTION_UP, 1, 1);

        List<byte[]> reports = mApp.written(Define.BLE.UUID_MS_CHAR);
        // Trace: 100,100 to 110,95 gives dx 10, dy -5; 110 to 400 gives dx 290, clamped to 127, dy
        // 0. The tap gives {1,0,0,0} then {0,0,0,0}. Holding left gives {1,0,0,0}; the pad move
        // from y 10 to 30 gives dy 20 with the button bit kept; releasing left gives all zeros.
        // Pad down and up events on their own add no report.
        byte[][] expected = {{0, 10, -5, 0}, {0, 127, 0, 0}, {1, 0, 0, 0}, {0, 0, 0, 0},
                {1, 0, 0, 0}, {1, 0, 20, 0}, {0, 0, 0, 0}};
        assertEquals(expected.length, reports.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("report " + i, expected[i], reports.get(i));
        }
    }
}
