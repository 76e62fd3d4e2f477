/*
 * Stateless static helpers grouped by section, plus one cached value, sBuildDate, which
 * getBuildYear writes and getBuildDate reads. The byte helpers build and split BLE payloads and
 * turn characters into HID keyboard codes. The Android helpers query system services and answer
 * false, empty or null when a service or lookup is missing, instead of throwing. Two helpers move
 * work off the caller's thread: toast reposts to the main looper, and checkWifiHasPassword reports
 * back through a Handler message.
 */
package com.zenvetia.viatalkbt.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the app: packet bytes, HID codes, network and Wi-Fi state, files,
 * version and time, speech-service checks, feedback and crash-report mails.
 */
public class CommonUtility {
    private static final String TAG = "CommonUtility";
    /**
     * The Google app's package. It is used for the enabled check and as the prefix of both its
     * input-method id and its recognition service name.
     */
    private static final String GOOGLE_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";
    /**
     * isProcessRunning checks only that this package is present and enabled, not that it is
     * running.
     */
    private static final String GOOGLE_SERVICES_PACKAGE = "com.google.android.gms";

    /** Set by getBuildYear, read by getBuildDate ("yyyyMMdd", empty until known). */
    private static String sBuildDate = "";

    private static void log(String message) {
        Log.d(TAG, message);
    }

    /******************* Package and bytes *******************/

    /**
     * This build is Phone2PC.
     */
    public static int getPackageId() {
        // A fixed constant, so the FONESIGN branches in this class, such as the one in
        // getDongleName, are never taken in this build.
        return Define.PACKAGE.PHONE2PC;
    }

    /**
     * a followed by b; a null part counts as empty.
     */
    public static byte[] concatByteArray(byte[] a, byte[] b) {
        // A null becomes an empty array, so concatByteArray(null, null) gives a zero-length array
        // and never null.
        if (a == null)
            a = new byte[0];
        if (b == null)
            b = new byte[0];
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Cuts data into BLE writes: each chunk is the serial byte 0x01 followed by up to size bytes
     * of data, zero-padded to size + 1 bytes (20 for size 19, as the hand-made stroke chunks).
     * Null or empty data gives an empty list.
     */
    public static ArrayList<byte[]> splitData(byte[] data, int size) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        // A size of zero or less would never advance the loop, so it returns no chunks.
        if (data == null || size <= 0)
            return chunks;
        // Example: 45 bytes with size 19 give three 20-byte chunks holding 19, 19 and 7 data
        // bytes, the last padded with 12 zeros. The padding cannot be told apart from zero bytes
        // in the data.
        for (int start = 0; start < data.length; start += size) {
            byte[] chunk = new byte[size + 1];
            // Every chunk starts with 0x01, not only the first.
            chunk[0] = 0x01;
            System.arraycopy(data, start, chunk, 1, Math.min(size, data.length - start));
            chunks.add(chunk);
        }
        return chunks;
    }

    public static byte[] byteArrayListToByteArray(List<Byte> list) {
        if (list == null)
            return new byte[0];
        byte[] result = new byte[list.size()];
        // Unboxing throws NullPointerException if the list holds a null element.
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    /**
     * "04 01 0A" style, for logs.
     */
    public static String getReadableHexValue(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0)
                sb.append(' ');
            // b & 0xFF turns the signed byte into 0 to 255, so -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * "04010A" style.
     */
    public static String toHexString(byte[] data) {
        // Built from the spaced form, so a null array gives "null" here as well.
        return getReadableHexValue(data).replace(" ", "");
    }

    /**
     * Pieces of at most size characters; null gives no pieces.
     */
    public static String[] splitStringWith128(String text, int size) {
        if (text == null || size <= 0)
            return new String[0];
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // Example: 300 characters with size 128 give pieces of 128, 128 and 44. The end -
            // start > 1 test keeps size 1 from producing an empty piece and looping forever.
            int end = Math.min(start + size, text.length());
            // keeps a surrogate pair in one piece
            if (end < text.length() && end - start > 1 && Character.isHighSurrogate(text.charAt(end - 1)))
                end--;
            pieces.add(text.substring(start, end));
            start = end;
        }
        return pieces.toArray(new String[0]);
    }

    public static String getUUID() {
        // A new random UUID on every call, in the 36-character dashed form.
        return UUID.randomUUID().toString();
    }

    /******************* HID keys *******************/

    // HID usage 0x04 + index (US layout); '\uFFFF' marks a usage with no character.
    private static final String HID_PLAIN = "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\\uFFFF;'`,./";
    private static final String HID_SHIFT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF_+{}|\uFFFF:\"~<>?";

    /**
     * {modifier, HID usage} for an ASCII byte or one of Define.Keyboard's keys: 0x0A, 0x0D and
     * ENTER (0xFC) give Enter, DELETE (0xFF) gives Backspace, ESC (0xFD) gives Escape. Anything
     * else gives {0, 0}.
     */
    public static byte[] convertAsciiToHidCode(byte ascii) {
        // ENTER, 0x0D, DELETE and ESC are first rewritten to control characters that HID_PLAIN
        // contains, so a single table lookup covers them.
        if (ascii == Define.Keyboard.ENTER || ascii == 0x0D)
            ascii = 0x0A;
        else if (ascii == Define.Keyboard.DELETE)
            ascii = 0x08;
        else if (ascii == Define.Keyboard.ESC)
            ascii = 0x1B;
        char c = (char) (ascii & 0xFF);
        int index = HID_PLAIN.indexOf(c);
        // Example: 'a' is at index 0, giving {0, 0x04}; '\n' is at index 36, giving {0, 0x28}.
        if (index >= 0)
            return new byte[]{0, (byte) (0x04 + index)};
        index = HID_SHIFT.indexOf(c);
        // Example: '!' is at index 26 in HID_SHIFT, giving {LSHIFT, 0x1E}, the same key as '1'.
        if (index >= 0)
            return new byte[]{Define.Modifier.KEY_MODIFIER_LSHIFT, (byte) (0x04 + index)};
        // Any byte not in either table, including every byte above 0x7F, gives {0, 0}.
        return new byte[]{0, 0};
    }

    /**
     * The connection test of MainActivity (diagnosis, app-info and device-info packets), for the
     * screens that send it when they open.
     */
    public static void sendTest(MainActivity activity) {
        // Delegates without checking anything first.
        activity.sendTest();
    }

    /**
     * The name shown for a dongle: the app's name for the dongle's advertised name (or none),
     * otherwise the name itself.
     */
    public static String getDongleName(String btName) {
        // Because getPackageId is always PHONE2PC here, a null name or the default dongle name is
        // shown as "Phone2PC".
        if (btName == null || btName.equals(Define.BLE.BLE_DONGLE_NAME))
            return getPackageId() == Define.PACKAGE.FONESIGN ? "FoneSign" : "Phone2PC";
        return btName;
    }

    /******************* UI *******************/

    /**
     * A short toast, shown on the main thread whatever thread calls.
     */
    public static void toast(final Context context, final String message) {
        if (context == null)
            return;
        // On the main thread the toast shows at once. From any other thread it is posted, so the
        // call returns before the toast appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Drops the background callbacks and child views of a view tree that is being thrown away.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        // Clearing the callback breaks the drawable's reference back to its view.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        // AdapterView is not descended into because its removeAllViews throws
        // UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i));
            // Children are unbound before they are removed, depth first.
            group.removeAllViews();
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 3 dp at density 1.5
        // gives 4.5 + 0.5, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float coverDPtoPixel(Context context, int dp) {
        // Unlike dip2px, this returns the unrounded float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static Bitmap getBitmapFromID(Context context, int resId) {
        // Returns null when the resource cannot be decoded as a bitmap, for example an XML
        // drawable.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Decodes a picture file, scaled down by sampleSize (1 = full size); null if unreadable.
     */
    public static Bitmap loadBitmap(String path, int sampleSize) {
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 become 1. Example: 4 decodes at a quarter of the width and height.
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Opens the page in the browser.
     */
    public static void goWebView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the link, the call only logs.
            log("goWebView: no browser for " + url);
        }
    }

    /**
     * Starts the launcher activity cls in a new task and finishes activity.
     */
    public static void reStartApp(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        // CLEAR_TASK together with NEW_TASK empties the task first, so only cls is left on the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /******************* Network and Wi-Fi *******************/

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasNet(Context context) {
        // Gives the same answer as checkInternetConnection.
        return checkInternetConnection(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private static WifiManager getWifiManager(Context context) {
        // Uses the application context, so the Wi-Fi manager holds no reference to an activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True while the phone's Wi-Fi hotspot is on (hidden WifiManager.isWifiApEnabled).
     */
    public static boolean isApEnabled(Context context) {
        // The hidden method is called by reflection. A missing method, a null result or a wrong
        // type is caught and gives false.
        try {
            WifiManager wm = getWifiManager(context);
            return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The hotspot's SSID, or "" if unknown.
     */
    public static String getHotSpotName(Context context) {
        try {
            WifiManager wm = getWifiManager(context);
            WifiConfiguration config = (WifiConfiguration) wm.getClass().getMethod("getWifiApConfiguration").invoke(wm);
            // A null configuration or SSID gives "", the same as a failed reflective call.
            return config != null && config.SSID != null ? config.SSID : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks the SSID up in the Wi-Fi scan results off the calling thread, then sends what to
     * handler: arg1 0 when found (obj = Boolean, true if the network needs a password), arg1 1
     * when not found (obj null).
     */
    public static void checkWifiHasPassword(final Context context, final String ssid,
                                            final Handler handler, final int what) {
        // Scan results are read on a new thread, and the answer arrives as a Message on the
        // handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean needPassword = null;
                try {
                    // Reads the last stored scan without starting a new one, so a network not yet
                    // scanned reports not found.
                    List<ScanResult> results = getWifiManager(context).getScanResults();
                    if (results != null) {
                        for (ScanResult result : results) {
                            if (result.SSID != null && result.SSID.equals(ssid)) {
                                String caps = result.capabilities == null ? "" : result.capabilities;
                                // Any of these tags marks a secured network. Example:
                                // "[WPA2-PSK-CCMP][ESS]" gives true, while an open "[ESS]" gives
                                // false.
                                needPassword = caps.contains("WEP") || caps.contains("PSK")
                                        || caps.contains("EAP") || caps.contains("SAE");
                                // When several access points share the SSID, the first match wins.
                                break;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    log("checkWifiHasPassword: " + e.getMessage());
                }
                // arg1 is 0 when the SSID was found and 1 when it was not found or the read
                // failed. obj carries the Boolean only when found.
                if (handler != null)
                    handler.obtainMessage(what, needPassword != null ? 0 : 1, 0, needPassword).sendToTarget();
            }
        }).start();
    }

    public static boolean isOpenGps(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as on.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /******************* Services and packages *******************/

    /**
     * For each class name, whether that service of this app is running.
     */
    public static boolean[] isServiceRunning(Context context, String[] serviceNames) {
        // Result indices match serviceNames. Every entry stays false when the activity service or
        // its list is unavailable.
        boolean[] running = new boolean[serviceNames.length];
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return running;
        for (ActivityManager.RunningServiceInfo info : services) {
            for (int i = 0; i < serviceNames.length; i++) {
                // Compares class names only, not package names.
                if (info.service.getClassName().equals(serviceNames[i]))
                    running[i] = true;
            }
        }
        return running;
    }

    private static boolean isPackageEnabled(Context context, String packageName) {
        try {
            // A package that is installed but disabled counts as absent.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether Google Play services are present; if not, the app takes the CN (Baidu) path.
     */
    public static boolean isProcessRunning(Context context) {
        // Checks that the package is installed and enabled, not that its process runs.
        return isPackageEnabled(context, GOOGLE_SERVICES_PACKAGE);
    }

    private static List<ResolveInfo> getRecognitionServices(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        // A null answer becomes an empty list, so callers can loop without a null check.
        return services != null ? services : new ArrayList<ResolveInfo>();
    }

    /**
     * Whether any speech recognition service is installed.
     */
    public static boolean isRecognitionAvailable(Context context) {
        return !getRecognitionServices(context).isEmpty();
    }

    /**
     * Whether the Google app, which holds Google's recognition service, is installed and enabled.
     */
    public static boolean isRecognitionGoogleSearchAvailable(Context context) {
        return isPackageEnabled(context, GOOGLE_SEARCH_PACKAGE);
    }

    /**
     * "package/class" of the first Google recognition service, or Google's usual one.
     */
    public static String getGoogleRecognitionServiceName(Context context) {
        for (ResolveInfo info : getRecognitionServices(context)) {
            // The first service whose class name contains com.google.android wins.
            if (info.serviceInfo.name.contains("com.google.android"))
                return info.serviceInfo.packageName + "/" + info.serviceInfo.name;
        }
        // The fallback is built from the Google app's package and is returned even when no such
        // service is installed.
        return GOOGLE_SEARCH_PACKAGE + "/com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
    }

    public static void logRecognitionServices(Context context) {
        for (ResolveInfo info : getRecognitionServices(context))
            log("recognition service: " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
    }

    private static String getDefaultInputMethod(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Lower-cased with Locale.US so the substring tests are case-insensitive and free of
        // locale-specific case rules. An unset setting becomes "", so every test on it is false.
        return id == null ? "" : id.toLowerCase(Locale.US);
    }

    public static boolean isViatalkIME(Context context) {
        // Substring match on the whole id, package and service name together.
        return getDefaultInputMethod(context).contains("viatalk");
    }

    public static boolean isGoogleVoiceIME(Context context) {
        // The "/" after the package requires the input method to belong to the Google app package
        // itself, not just share its prefix.
        return getDefaultInputMethod(context).startsWith(GOOGLE_SEARCH_PACKAGE + "/");
    }

    public static boolean hasInstallFreeWriter(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return false;
        for (InputMethodInfo info : imm.getInputMethodList()) {
            // Any installed input method whose id contains freewriter counts, whether or not it is
            // selected.
            if (info.getId().toLowerCase(Locale.US).contains("freewriter"))
                return true;
        }
        return false;
    }

    public static boolean isUsingFreeWriter(Context context) {
        return getDefaultInputMethod(context).contains("freewriter");
    }

    /******************* Version and time *******************/

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Empty when the package info cannot be read.
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Takes the build date from the installed package file (its time, or else the package's
     * update time), keeps it for getBuildDate and returns its year (0 if unknown).
     */
    public static int getBuildYear(Context context) {
        String codePath = context.getPackageCodePath();
        // lastModified gives 0 for a missing or unreadable file, which triggers the fallback
        // below.
        long time = codePath != null ? new File(codePath).lastModified() : 0;
        if (time == 0) {
            PackageInfo info = getPackageInfo(context);
            time = info != null ? info.lastUpdateTime : 0;
        }
        if (time == 0)
            return 0;
        // The full date is cached here, even though only the year is returned.
        sBuildDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
        // The first four characters of yyyyMMdd are the year, parsed as an int.
        return Integer.parseInt(sBuildDate.substring(0, 4));
    }

    /**
     * The build date that getBuildYear keeps, "yyyyMMdd"; getBuildYear runs first for the
     * application (Global.mViaTalkAppCallback) if it has not run yet. Empty when the date is
     * unknown.
     */
    public static String getBuildDate() {
        // Fills the cache on first use. An unknown date leaves it empty, so a later call tries
        // again.
        if (sBuildDate.isEmpty() && Global.mViaTalkAppCallback != null) {
            getBuildYear(Global.mViaTalkAppCallback);
        }
        return sBuildDate;
    }

    public static String getCurrentTimeString(String pattern) {
        // Formats the current time in the device's default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Region code of a time zone ID, as MainActivity.convertIDToCode: "Asia/Taipei" gives "TW",
     * "America/New_York" gives "US"; unmatched IDs come back unchanged.
     */
    public static String convertIDToCode(String timeZoneID) {
        if (timeZoneID == null)
            return "";
        // Example: "America/New_York" splits into America and New_York, and the America test gives
        // "US".
        String[] region = timeZoneID.split("/");
        // Single-word IDs such as ROC or PRC are checked before the region prefix.
        if (region[0].contains("ROC"))
            return "TW";
        if (region[0].contains("Hongkong"))
            return "HK";
        if (region[0].contains("PRC"))
            return "CN";
        if (region[0].contains("Singapore"))
            return "SG";
        if (region[0].contains("Asia")) {
            // A bare "Asia" with no city gives an empty city, which matches no pair, so the ID
            // comes back unchanged.
            String city = region.length > 1 ? region[1] : "";
            // The first city contained in the name wins; Macao and Macau both map to HK.
            String[][] cities = {{"Taipei", "TW"}, {"Hong_Kong", "HK"}, {"Macao", "HK"}, {"Macau", "HK"},
                    {"Choibalsan", "CN"}, {"Chongqing", "CN"}, {"Harbin", "CN"}, {"Shanghai", "CN"},
                    {"Singapore", "SG"}, {"Kuala_Lumpur", "SG"}};
            for (String[] pair : cities) {
                if (city.contains(pair[0]))
                    return pair[1];
            }
        } else if (region[0].contains("America") || region[0].contains("US") || region[0].contains("Canada")) {
            return "US";
        }
        // Unmatched IDs are returned as given, for example "Europe/Paris".
        return timeZoneID;
    }

    /******************* Files *******************/

    /**
     * A new file name from the current time, e.g. "20240131_154500.wav".
     */
    public static String getFileName(Context context, String extension) {
        // The extension is appended as given, so it must include its own dot. Two calls in the
        // same second give the same name.
        return getCurrentTimeString("yyyyMMdd_HHmmss") + extension;
    }

    /**
     * Empties the folder (its files and subfolders); the folder itself stays.
     */
    public static boolean deleteDirectory(File dir) {
        // A null, missing or unreadable folder gives false and deletes nothing.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return false;
        boolean ok = true;
        for (File file : files) {
            // Subfolders are emptied first because File.delete refuses to remove a folder that is
            // not empty.
            if (file.isDirectory())
                ok &= deleteDirectory(file);
            // &= keeps going after a failure, and the result is false if any delete failed.
            ok &= file.delete();
        }
        return ok;
    }

    public static boolean delFile(String path) {
        // False for a null path, a missing file or a failed delete.
        return path != null && new File(path).delete();
    }

    /**
     * Makes the signature folders (Sign, with PDF, Log and Image) if missing.
     */
    public static void checkSDSKDirExist() {
        String[] dirs = {Global.SKSDDirPath, Global.SKSDDirPDFPath, Global.SKSDDirLogPath, Global.SKSDDirImagePath};
        for (String dir : dirs) {
            File file = new File(dir);
            // mkdirs also creates missing parent folders. A path that already exists as a plain
            // file fails and is only logged.
            if (!file.isDirectory() && !file.mkdirs())
                log("checkSDSKDirExist: cannot make " + dir);
        }
    }

    /**
     * Free space of the external storage in MiB (0 if unknown).
     */
    public static double getSDCardAvailSize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Bytes are converted to MiB: 1048576 bytes give 1.0.
            return stat.getAvailableBytes() / (1024.0 * 1024.0);
        } catch (Exception e) {
            // Any failure, such as storage that is not mounted, reads as 0.
            return 0;
        }
    }

    /**
     * Adds a saved WAV file to the system's media store.
     */
    public static void writeWAVFileInfoToSystemDB(Context context, long size, String path, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        // DATE_ADDED is stored in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            // A failed insert is only logged; the file itself is not touched.
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            log("writeWAVFileInfoToSystemDB: " + e.getMessage());
        }
    }

    /******************* Feedback and crash report *******************/

    private static void sendMail(Activity activity, String subject, String text) {
        // ACTION_SENDTO with a bare mailto: offers only mail apps. No recipient is set.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log("sendMail: no mail app");
        }
    }

    private static String getAppLabel(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * Opens a feedback mail carrying the app and device information.
     */
    public static void sendAppInfo(Activity activity, ContentResolver resolver, boolean btConnected) {
        // The info block follows two blank lines and a separator, below where the user types. The
        // input-method line reads null when that setting is unset.
        String text = "\n\n----\n"
                + "App: " + getAppLabel(activity) + " " + getVersionName(activity) + " (" + getVersionCode(activity) + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Input method: " + Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD) + "\n"
                + "Bluetooth connected: " + btConnected + "\n";
        sendMail(activity, getAppLabel(activity) + " feedback", text);
    }

    /**
     * Writes the crash's stack trace to a file in the signature Log folder (or the app's files
     * folder) and stores its path as the HAS_CRASH preference. True when saved.
     */
    public static boolean handleException(Throwable ex, Activity activity, PreferenceInfoManager preferenceInfoManager) {
        if (ex == null || activity == null || preferenceInfoManager == null)
            return false;
        // The stack trace is captured as text before any file work starts.
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        File dir = new File(Global.SKSDDirLogPath);
        // Falls back to the app's internal files folder when the Log folder cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs())
            dir = activity.getFilesDir();
        // The file name is time-stamped to the second and FileWriter overwrites, so two crashes in
        // the same second share one file.
        File file = new File(dir, "crash_" + getCurrentTimeString("yyyyMMdd_HHmmss") + ".txt");
        // try-with-resources closes the writer even when write throws.
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(trace.toString());
        } catch (IOException e) {
            return false;
        }
        // The preference is set only after a successful write, so it never points at a file that
        // failed to write.
        preferenceInfoManager.setHasCrashPath(file.getAbsolutePath());
        return true;
    }

    /**
     * Collects the report for the crash file at path and opens the crash-report mail.
     */
    public static void logCollect(LogCollector collector, Activity activity,
                                  PreferenceInfoManager preferenceInfoManager, String path) {
        // The text returned by collect goes into the mail body unchanged.
        String report = collector.collect(path);
        sendMail(activity, getAppLabel(activity) + " crash report", report);
    }
}
