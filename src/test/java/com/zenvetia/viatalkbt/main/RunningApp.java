package com.zenvetia.viatalkbt.main;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a phone with BLE and Bluetooth on, whose app is launched as a user launches it
 * and whose privacy consent is accepted. Singletons of an earlier test are dropped first.
 */
public final class RunningApp {

    private static ServiceController<BLEService> sBle;

    /** Launches MainActivity past the consent; binding BLEService gives MainActivity a real one. */
    public static MainActivity start() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sBle = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), sBle.get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = MainActivityStartTest.consentDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Stops the BLE service's send thread and drops what this run left in static state. */
    public static void stop() {
        BLEService.setStartThreadOrStop(false);
        if (sBle != null) {
            sBle.destroy();
            sBle = null;
        }
        reset();
    }

    /** Drops the singletons (they keep the context of the test that made them) and the queues. */
    public static void reset() {
        for (String name : new String[]{"com.zenvetia.viatalkbt.manager.PreferenceInfoManager",
                "com.zenvetia.viatalkbt.manager.BLEManager", "com.zenvetia.baiduspeechaar.VoiceRecognizeManager"}) {
            setStatic(name, "mInstance", null);
        }
        Global.clearDataList();
    }

    public static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(String className, String name, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
