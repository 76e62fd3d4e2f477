package com.zenvetia.viatalkbt.main;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the stand-in jobs: starts the app to its main menu behind a connected, authenticated dongle. */
public class StandInRun {

    /** Starts MainActivity, accepts the consent, taps the guide's Start; BLEService binds and its dongle is connected and authenticated. */
    public static MainActivity startToMainMenu() throws Exception {
        forget();
        // a phone with BLE, the Play store and Play services
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        BLEService ble = Robolectric.setupService(BLEService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class), ble.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityStartTest.consentDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager guide = activity.findViewById(R.id.tip_main_frame);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        for (int i = 0; i < guide.getChildCount(); i++) {
            View start = guide.getChildAt(i).findViewById(R.id.tip_main_button);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // the dongle: GATT connected, and the authentication passed (the test's own call)
        BLEManager manager = BLEManager.getInstance(activity);
        set(manager, "mBLEConnectState", BluetoothProfile.STATE_CONNECTED);
        set(manager, "mIsAuthPass", true);
        Global.mService = ble;
        assertTrue(Global.mService.isBLEConnected());
        return activity;
    }

    /** Drops the app's singletons that outlive a test (preferences, dongle state), so each test starts as a first start. */
    public static void forget() throws Exception {
        setStatic(PreferenceInfoManager.class, "mInstance", null);
        setStatic(BLEManager.class, "mInstance", null);
        setStatic(BLEManager.class, "mIsAuthPass", false);
        Global.mService = null;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds (background tasks and servers run meanwhile). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The newest dialog on screen. */
    public static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }
}
