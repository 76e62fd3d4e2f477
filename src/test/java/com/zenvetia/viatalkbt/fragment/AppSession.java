/*
 * Builds a whole app session for Robolectric tests and holds the helpers those tests share. The
 * constructors reset the app's static singletons, set the phone up through a
 * Consumer<Application>, and create BLEService, registering its binder so MainActivity's
 * bindService reaches it. They then start MainActivity and accept each AlertDialog it shows.
 * connectDongle wraps the callback of the GATT that connect() opened so written() can list every
 * characteristic write, and drainQueues waits for the service's send thread. close and end stop
 * that thread and reset the singletons again, so the next test starts like a new process; the
 * static tap, until and topDialog helpers play a user's taps and waits.
 */
package com.zenvetia.viatalkbt.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.BLEService;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SocketUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import pcstandin.PcStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user starts it (Bluetooth on, permissions granted, consent accepted, guide
 * passed, main menu shown), and the dongle behind it: connect() on the bound BLEService reaches a
 * GATT whose writes are recorded here. pastConsent, atMainMenu and onFoneSign start it other ways.
 */
public final class AppSession {
    /**
     * The address connectDongle passes both to connect() and to the shadow GATT's
     * notifyConnection.
     */
    static final String DONGLE = "00:11:22:33:44:55";
    /** The system properties that point the cloud clients at the cloud stand-in (the README's). */
    private static final String[] CLOUD_SETTINGS = {"dropbox.api.server", "dropbox.content.server",
            "dropbox.http.port", "google.drive.root.url", "dropbox.oauth2.token"};

    /** MainActivity's controller, for tests that take it through its lifecycle; activity is its get(). */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Created before MainActivity so its binder is registered for bindService in time; destroyed
     * in close().
     */
    private final ServiceController<BLEService> mService;
    /** {characteristic UUID, value} of every write that reached the dongle, in order. */
    private final List<Object[]> mWrites = new ArrayList<>();

    /** Puts the app's process-wide singletons back to what a new process holds. */
    public static void newProcess() {
        // The fields are set by reflection by name, so renaming one of them in the app breaks this
        // reset at run time, not at compile time.
        ReflectionHelpers.setStaticField(PreferenceInfoManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BLEManager.class, "mInstance", null);
        // mIsAuthPass is static, so an authentication passed in one test would otherwise still
        // count in the next.
        ReflectionHelpers.setStaticField(BLEManager.class, "mIsAuthPass", false);
        ReflectionHelpers.setStaticField(VoiceRecognizeManager.class, "mInstance", null);
        Global.initGlobal();
        Global.mMainMenuFragment = null;
        Global.mDBManger = null;
        // Cleared in place rather than replaced, so any holder of the list sees it empty.
        Global.mPointList.clear();
        SocketServerService.setDestinationAddress(null);
        ReflectionHelpers.setStaticField(SocketUtility.class, "mFileTransferDlg", null);
        ReflectionHelpers.setStaticField(CommonUtility.class, "sBuildDate", "");
    }

    /**
     * The default session: Bluetooth enabled, the GPS provider on and every listed runtime
     * permission granted before the activity starts; after the shared constructor accepts the
     * shown dialogs, passGuide leaves it at the main menu.
     */
    AppSession() {
        this(app -> {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        });
        passGuide();
    }

    /** The app started on a phone with BLE, set up further by phone, and its shown dialogs accepted. */
    private AppSession(Consumer<Application> phone) {
        // The reset comes first so that both the phone consumer and MainActivity see fresh
        // singletons; onFoneSign's consumer, for one, fills PreferenceInfoManager before the
        // activity is built.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Every session has BLE as a system feature; phone then adds only what differs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        phone.accept(app);
        // The service is created but never bound by the controller; onBind(null) supplies the
        // binder that the shadow application hands to whoever binds BLEService, so the activity's
        // binding reaches this very instance.
        mService = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), mService.get().onBind(null));

        // setup() runs create, start, resume and visible; the dialogs shown during it are
        // collected next.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Iterates over a copy, because tapping a positive button can show or dismiss dialogs and
        // so change ShadowDialog's list during the loop.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
            }
        }
    }

    /** Bluetooth on, the consent accepted; the guide and the permission request are still open. */
    public static AppSession pastConsent() {
        // Only Bluetooth is enabled: no permission is granted and the guide is not passed, so the
        // session stops right after the consent is accepted.
        return new AppSession(app -> shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true));
    }

    /**
     * A first start on a phone with the Play store and Play services (Bluetooth off, nothing
     * granted) to the main menu, with the dongle connected and authenticated.
     */
    public static AppSession atMainMenu() {
        // Installing these two packages as enabled apps is the only phone setup; Bluetooth stays
        // off and nothing is granted, so the dialogs the constructor accepts are the ones that
        // first start shows.
        AppSession session = new AppSession(app -> {
            for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        });
        // The guide is passed after the constructor's dialog pass; the connection state is then
        // forced and Global.mService pointed at the session's service, which must report itself
        // connected.
        session.passGuide();
        authenticate(session.activity);
        Global.mService = session.mService.get();
        assertTrue(Global.mService.isBLEConnected());
        return session;
    }

    /**
     * A returning user (consent given, guides seen) starts the app with the dongle connected and
     * authenticated, and taps the main menu's FoneSign tile.
     */
    public static AppSession onFoneSign() {
        AppSession session = new AppSession(app -> {
            // Preferences are written inside the phone consumer, before MainActivity is built, so
            // the activity starts with privacy accepted and the tip guide and FoneSign help marked
            // as seen.
            PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(app);
            prefs.setPrivacyValue(true);
            prefs.setIsTipFirst(false);
            prefs.setFonesignHasTipGuide(true);
            prefs.setHasSignHelp(true);
            // Marks the dongle connected and authenticated before the activity exists.
            authenticate(app);
        });
        // Lets the activity's posted startup work finish before the tile is clicked; the click
        // goes straight to performClick, without tap's shown and enabled checks, and the second
        // idle runs what it posts.
        ShadowLooper.idleMainLooper();
        session.activity.findViewById(R.id.linearLayout_fonesign).performClick();
        ShadowLooper.idleMainLooper();
        return session;
    }

    /** The dongle's link up and its authentication passed: the test's own call, by reflection. */
    private static void authenticate(Context context) {
        // Sets the connection state field on the instance getInstance(context) returns, and the
        // static auth flag, with no GATT traffic at all.
        ReflectionHelpers.setField(BLEManager.getInstance(context), "mBLEConnectState", BluetoothProfile.STATE_CONNECTED);
        ReflectionHelpers.setStaticField(BLEManager.class, "mIsAuthPass", true);
    }

    /** Pages through the first-run guide to its last page and taps Start. */
    private void passGuide() {
        tapStartOnLastPage(activity.findViewById(R.id.tip_main_frame), R.id.tip_main_button);
    }

    /** Pages a guide to its last page and taps the start button (buttonId) shown there. */
    static void tapStartOnLastPage(ViewPager pager, int buttonId) {
        // smoothScroll false moves to the last page at once, so its start button is in place
        // before the search.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        // Every child page the pager holds must contain buttonId; only a button that isShown is
        // tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(buttonId);
            if (start.isShown()) {
                tap(start);
            }
        }
    }

    /** A user's tap: only a shown, enabled view takes it. */
    static void tap(View view) {
        // The failure messages name the view, so a hidden or disabled target fails the test
        // instead of being clicked anyway, as performClick alone would allow.
        assertTrue(view + " shown", view.isShown());
        assertTrue(view + " enabled", view.isEnabled());
        view.performClick();
        // Idles after each click so any work the click posts runs before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view of the activity and returns the intent of the screen it starts. */
    public static Intent tap(Activity activity, int viewId) {
        // Unlike tap(View), this clicks without the shown and enabled checks;
        // getNextStartedActivity returns null when the click starts nothing, and each call
        // consumes the intent it returns.
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (background tasks and servers run meanwhile). */
    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 30000);
    }

    /** Runs the main looper until the condition holds, failing "timed out" after timeoutMillis. */
    public static void until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Uses a wall-clock deadline because the awaited work may run on real threads; for
        // example, with timeoutMillis 10000 the condition is retried about every 20 ms plus idle
        // time, at most about 500 times, before "timed out" fails.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle after the condition holds, so main-looper work posted by whatever made it
        // true has run before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /** The PC stand-in announces itself until the app's server, once it listens, takes it. */
    static void announce(PcStandIn pc) throws Exception {
        // announce() throws IOException until something accepts it; the loop retries every 20 ms
        // for up to 30 s and returns at the first announcement that goes through.
        until(() -> {
            try {
                pc.announce();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Clears every cloud setting: the clients point at the real services again. */
    public static void clearCloudSettings() {
        // clearProperty removes each key in CLOUD_SETTINGS, so settings one test sets do not reach
        // later tests.
        for (String setting : CLOUD_SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /** A cloud listener that keeps the last onReturn as {id, code, data}. */
    public static final class CloudReturns implements CloudListener {
        /**
         * volatile because onReturn may run on a background thread while next() polls the field on
         * the test thread.
         */
        public volatile Object[] last;

        @Override
        public void onReturn(int id, int code, String message, Object data) {
            // The message is dropped; only id, code and data are kept, so assertions compare
            // arrays of three.
            last = new Object[]{id, code, data};
        }

        @Override
        public void onProgress(int id, long progress, long total) {
        }

        /** Waits (10 s at most) for the next onReturn of a background task. */
        public Object[] next() throws Exception {
            // Cleared first, so a result from an earlier call cannot satisfy the wait; onReturn
            // must then arrive within 10000 ms.
            last = null;
            until(() -> last != null, 10000);
            return last;
        }
    }

    /**
     * Signs in to Dropbox (provider 6, key "key|secret") through CloudStorageActivity, with the
     * cloud settings the caller has set; the sign-in, id 1, returns {1, 0, null} to returns.
     */
    public static void signInToDropbox(CloudReturns returns) {
        Application app = RuntimeEnvironment.getApplication();
        CloudStorageManager manager = CloudStorageManager.getInstance();
        CloudStorageManager.setServiceProvider(6);
        // setKey and login must both return true; login must also start an activity, whose intent
        // is taken on the next line.
        assertTrue(manager.setKey(app, "key|secret"));
        assertTrue(manager.login(app, app, 1, returns));
        // Builds CloudStorageActivity from the intent login started and runs it through setup();
        // the result is checked right after, with no wait, so it must arrive during setup.
        Robolectric.buildActivity(CloudStorageActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertArrayEquals(new Object[]{1, 0, null}, returns.last);
    }

    /** The newest dialog on screen. */
    public static Dialog topDialog() {
        // The last showing dialog in ShadowDialog's list wins; null when none is showing.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    /** Taps a main menu tile and returns the screen it put over the menu. */
    Fragment openTile(int tileId) {
        tap(activity.findViewById(tileId));
        // The newest screen is taken as the last fragment in the manager's list, so the tile must
        // add one.
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }

    /**
     * The dongle connects, its service is discovered and the app writes its challenge. The answer
     * needs the dongle's key, which the project does not hold, so this call passes authentication.
     */
    void connectDongle() {
        // connect() must create the GATT first; the shadow of that GATT, read from BLEManager's
        // mBLEGatt, then gets the dongle's service and a wrapped callback before the connection is
        // reported.
        Global.mService.connect(DONGLE);
        BluetoothGatt gatt = ReflectionHelpers.getField(BLEManager.getInstance(activity), "mBLEGatt");
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The primary service carries the four characteristics the app uses, each readable and
        // writable, so discovery finds all of them.
        BluetoothGattService dongle = new BluetoothGattService(Define.BLE.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{Define.BLE.UUID_KB_CHAR, Define.BLE.UUID_MS_CHAR,
                Define.BLE.UUID_CC_CHAR, Define.BLE.UUID_AU_CHAR}) {
            dongle.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        }
        shadowGatt.addDiscoverableService(dongle);
        // The app's own callback is kept and every event is forwarded to it, so the app handles
        // the events as before while writes are recorded on the way.
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                synchronized (mWrites) {
                    // The value is cloned so a later setValue on the same characteristic cannot
                    // change a recorded entry; the lock is needed because this callback and
                    // written() may run on different threads.
                    mWrites.add(new Object[]{c.getUuid(), c.getValue().clone()});
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }
        });
        // Reported only after the callback is swapped, so the very first events already pass
        // through the recorder.
        shadowGatt.notifyConnection(DONGLE);
        ReflectionHelpers.setStaticField(BLEManager.class, "mIsAuthPass", true);
        ShadowLooper.idleMainLooper();
    }

    /** The values written to one characteristic of the dongle so far. */
    List<byte[]> written(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        synchronized (mWrites) {
            for (Object[] write : mWrites) {
                // Matches by UUID equality; the returned arrays are the recorded clones, oldest
                // first.
                if (write[0].equals(characteristic)) {
                    values.add((byte[]) write[1]);
                }
            }
        }
        return values;
    }

    /** Waits until BLEService's send thread has written every queued CC and keyboard packet. */
    void drainQueues() throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 s, then asserts both lists empty; the
        // last idle runs UI work the sends posted.
        for (int i = 0; i < 200 && !(Global.mCCList.isEmpty() && Global.mKeyboardList.isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertTrue("queues drained", Global.mCCList.isEmpty() && Global.mKeyboardList.isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** Ends the service's send thread, as its onDestroy does, and leaves no state to later tests. */
    public void close() throws InterruptedException {
        // destroy() runs the service's onDestroy; the join then waits up to 2000 ms for each
        // thread whose class name ends in SendDataThread, so it no longer touches Global's queues
        // once newProcess resets state.
        mService.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("SendDataThread")) {
                thread.join(2000);
            }
        }
        newProcess();
    }

    /** Closes the test's session, if it started one; else drops what the test left in the singletons. */
    public static void end(AppSession session) throws InterruptedException {
        // Lets an @After method call end on its field even when building the session failed and
        // left it null.
        if (session != null) {
            session.close();
        } else {
            newProcess();
        }
    }
}
