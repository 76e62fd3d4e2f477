/*
 * Builds the path of the next recording's WAV file but does not create the file. It makes sure the
 * app folder exists and stamps the name with the local time to the second. When the user's
 * location setting is on, it also appends the last cached coordinates, taken from the GPS provider
 * or else the network provider.
 */
package com.zenvetia.viatalkbt.audio;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the WAV file a new recording is written to.
 */
public class AudioFileFunc {

    /**
     * A new path in the app's folder (Global.FileHome): record_yyyyMMdd_HHmmss.wav, with the last
     * known latitude and longitude added when the location setting is on and a fix is known.
     */
    public static String getWavFilePath(Context context) {
        File dir = new File(Global.FileHome);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name has one-second resolution, so two calls within the same second give the same
        // name unless the coordinates differ.
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (PreferenceInfoManager.getInstance(context).getIsOpenOrCloseLocation()) {
            Location location = getLastLocation(context);
            if (location != null) {
                // Locale.US keeps a dot as the decimal mark whatever the device locale, and four
                // decimals are kept. Example: 25.03301 and 121.56541 give the suffix
                // _25.0330_121.5654.
                name += String.format(Locale.US, "_%.4f_%.4f", location.getLatitude(), location.getLongitude());
            }
        }
        return dir.getAbsolutePath() + File.separator + name + ".wav";
    }

    private static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            // Only cached fixes are read and no new fix is requested, so the position may be old.
            // The GPS fix is used first, and the network fix only when GPS has none.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no such provider.
            return null;
        }
    }
}
