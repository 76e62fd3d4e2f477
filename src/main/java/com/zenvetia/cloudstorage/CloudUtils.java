/*
 * Stateless static helpers for string cleanup, date conversion, local free-space checks and
 * resolving short links.
 */
package com.zenvetia.cloudstorage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the cloud backends.
 */
public class CloudUtils {

    /**
     * True when the text is not null and holds more than blanks.
     */
    public static boolean checkValidString(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static String filterNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Unboxes a Long that may be null, mapping null to 0 instead of throwing.
     */
    public static long filterNull(Long value) {
        return value == null ? 0 : value;
    }

    /**
     * Drops surrounding blanks and trailing slashes: " /Docs/a.pdf/ " gives "/Docs/a.pdf", "/"
     * gives "".
     */
    public static String trimPath(String path) {
        String trimmed = filterNull(path).trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Rewrites a date from one pattern to another. Both sides are read as UTC unless the text
     * carries its own zone.
     */
    public static String changeDateFormat(String date, String fromPattern, String toPattern) throws ParseException {
        // Locale.US keeps month and day names in English whatever the device language, so textual
        // dates parse the same everywhere.
        SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
        SimpleDateFormat to = new SimpleDateFormat(toPattern, Locale.US);
        from.setTimeZone(TimeZone.getTimeZone("UTC"));
        to.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Text that does not match fromPattern throws ParseException to the caller.
        return to.format(from.parse(date));
    }

    /**
     * Free bytes on the storage that holds the file, which need not exist yet: its nearest existing
     * parent folder is measured.
     */
    public static long getAvailableStorageSize(File file) {
        // Example: for x/y/a.jpg where only x exists, the loop climbs from a.jpg to y to x and
        // measures x. If not even the root exists, it returns 0. Making the path absolute first
        // lets a relative path climb all the way up.
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing == null ? 0 : existing.getUsableSpace();
    }

    /**
     * Resolves a short link: the target of its redirect, or the link itself when the server does
     * not redirect.
     */
    public static String expandUrl(String shortUrl) throws IOException {
        URL url = new URL(shortUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed and the request is a HEAD, so only the first hop's
            // Location is read and no body is downloaded.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                // A relative Location is resolved against the short link.
                return new URL(url, location).toString();
            }
            return shortUrl;
        } finally {
            // Disconnecting in finally frees the connection whether or not the request threw.
            connection.disconnect();
        }
    }
}
