package com.zenvetia.phone2pc.main;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.BLEService;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a returning user (consent given, guide seen) starts the app with the dongle linked
 * and authenticated, and taps the main menu's FoneSign tile.
 */
public class FoneSignScreen {

    /** Returns the main activity showing FoneSignFragment. */
    public static MainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        freshProcess();
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(app);
        prefs.setPrivacyValue(true);
        prefs.setIsTipFirst(false);
        prefs.setFonesignHasTipGuide(true);
        prefs.setHasSignHelp(true);
        // The phone's BLE service, bound by MainActivity, with the link up and the dongle's
        // authentication passed.
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        BLEManager manager = BLEManager.getInstance(app);
        set(manager, "mBLEConnectState", BluetoothProfile.STATE_CONNECTED);
        set(manager, "mIsAuthPass", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.linearLayout_fonesign).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Ends the link: the service's send thread stops and the dongle is no longer authenticated. */
    public static void close() throws Exception {
        BLEService.setStartThreadOrStop(false);
        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        set(manager, "mIsAuthPass", false);
        set(manager, "mBLEConnectState", BluetoothProfile.STATE_DISCONNECTED);
        freshProcess();
    }

    /** As in a new process: no preferences or database held, no points or packets queued. */
    private static void freshProcess() throws Exception {
        Field prefs = PreferenceInfoManager.class.getDeclaredField("mInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Global.mDBManger = null;
        Global.mPointList.clear();
        Global.mCCList.clear();
    }

    /** Taps a view of the activity and returns the intent of the screen it starts. */
    public static Intent tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
