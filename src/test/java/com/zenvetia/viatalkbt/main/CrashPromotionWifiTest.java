/*
 * Tests three MainActivity behaviours on a phone that reports BLE support, each starting from a
 * new process and at the consent dialog. A crash sent through the default uncaught handler is
 * counted in preferences, finishes the activity and queues a restart; starting from that restart
 * shows the crash report and resets the count. A launch with a reminder count of 4 opens the
 * promotion ad: its remind button raises the count to 5, and skip sets it to -1 so a later start
 * opens nothing. A Wi-Fi disconnect broadcast refreshes the main menu, which disables the via-talk
 * tile.
 */
package com.zenvetia.viatalkbt.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's crash restart, promotion ad and Wi-Fi change. */
@RunWith(RobolectricTestRunner.class)
public class CrashPromotionWifiTest {

    /**
     * The app's preference store, read after each path to see what it saved.
     */
    private PreferenceInfoManager mPrefs;

    @Before
    public void phoneWithBle() {
        AppSession.newProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mPrefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        // The manager's preferences outlive a test; each test starts at the consent dialog.
        mPrefs.setPrivacyValue(false);
    }

    private static MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void uncaughtExceptionRestartsAppAndNextStartOffersCrashReport() {
        // The activity installs its own default handler, so the previous one is restored in
        // finally to keep later tests' crashes away from it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MainActivity first = start(null);
            // Calls the installed handler directly instead of throwing, so the test thread keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new RuntimeException("test crash"));

            assertEquals(1, mPrefs.getHasCrashTimes());
            assertTrue(first.isFinishing());
            // The restart Intent is only recorded; the test starts it itself below.
            Intent restart = shadowOf(first).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

            // Consent given, so the next start gets past the consent dialog to the report.
            mPrefs.setPrivacyValue(true);
            // Bluetooth on, so onResume gets as far as the report; the BLE service is left unbound.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // The BLE service cannot bind, so the restarted activity shows the report without a
            // live service.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class));
            MainActivity next = start(restart);
            String report = String.format(next.getString(R.string.Com_crash_dialog_content),
                    next.getString(R.string.app_name));
            boolean shown = false;
            // The consent dialog from the first start is in the shown list too, so only a
            // still-showing AlertDialog whose text is the formatted report counts.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown |= dialog instanceof AlertDialog && dialog.isShowing()
                        && report.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
            assertTrue(shown);
            // Showing the report sets the crash count back from 1 to 0.
            assertEquals(0, mPrefs.getHasCrashTimes());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void fifthLaunchShowsPromotionAdAndSkipStopsItForGood() {
        mPrefs.setIsFirstRun(true);
        // A first-run flag and a count of 4 make this launch open the ad; the test name calls it
        // the fifth.
        mPrefs.setReminderCount(4);
        MainActivity main = start(null);
        Intent adIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PromotionAdActivity.class.getName(), adIntent.getComponent().getClassName());

        // Unpaid: the remote page path loads the ad URL (Robolectric's WebView loads nothing).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PromotionAdActivity ad = Robolectric.buildActivity(PromotionAdActivity.class, adIntent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = ad.findViewById(R.id.ad_webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://mobile.example/index.asp?OSType=Android&"));
        assertTrue(url, url.contains("&Product=viatalk&"));
        // SWV must be the version name followed by a dot and eight digits.
        assertTrue(url, url.matches(".*[?&]SWV=" + Pattern.quote(CommonUtility.getVersionName(ad)) + "\\.\\d{8}&.*"));
        assertEquals(View.GONE, ad.findViewById(R.id.ad_close_button_linerlayout).getVisibility());

        ad.findViewById(R.id.ad_remind_button).performClick();
        assertTrue(ad.isFinishing());
        // Remind finishes the ad and moves the count from 4 to 5.
        assertEquals(5, mPrefs.getReminderCount());

        PromotionAdActivity again = Robolectric.buildActivity(PromotionAdActivity.class, adIntent).setup().get();
        again.findViewById(R.id.ad_skip_button).performClick();
        assertTrue(again.isFinishing());
        // Skip sets the count to -1, and a start with that count opens no activity.
        assertEquals(-1, mPrefs.getReminderCount());
        assertNull(shadowOf(start(null)).getNextStartedActivity());
    }

    @Test
    public void wifiChangeRefreshesMainMenuConnectionState() {
        MainActivity main = start(null);
        View viaTalkTile = main.findViewById(R.id.linearLayout_viaTalk);
        // The tile is enabled by hand first, so finding it disabled later can only come from the
        // refresh.
        viaTalkTile.setEnabled(true);

        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A Wi-Fi NetworkInfo that is disconnected, of subtype 0 and marked available.
        change.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(change);
        // Idles the main looper so the receiver has run before the tile is checked.
        ShadowLooper.idleMainLooper();

        // No dongle is connected, so the refreshed menu disables the tile again.
        assertFalse(viaTalkTile.isEnabled());
    }
}
