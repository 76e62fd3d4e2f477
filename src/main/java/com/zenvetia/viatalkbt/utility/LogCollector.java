/*
 * Builds a plain-text crash report in one pass. collect writes a header of package, version and
 * device details, then the saved crash file if there is one, then recent logcat output. Both
 * helpers append to the same StringBuilder, so sections appear in call order. Neither helper
 * throws: a failed read becomes text inside the report.
 */
package com.zenvetia.viatalkbt.utility;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Collects the crash report for the crash-report mail: app and device info, the saved crash
 * file and this process's recent logcat.
 */
public class LogCollector {
    /**
     * Passed to logcat's -t option, so only this many of the most recent lines are dumped.
     */
    private static final int MAX_LOG_LINES = 300;

    private final Context mContext;

    public LogCollector(Context context) {
        mContext = context;
    }

    /**
     * Builds the report for the crash file at crashPath (may be missing) and returns its text.
     */
    public String collect(String crashPath) {
        StringBuilder report = new StringBuilder();
        report.append("App: ").append(mContext.getPackageName()).append(' ')
                .append(CommonUtility.getVersionName(mContext)).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append(")\n\n");

        // A null path, a missing file and a directory all skip the Crash section. The header and
        // the Log section are always written.
        File crashFile = crashPath == null ? null : new File(crashPath);
        if (crashFile != null && crashFile.isFile()) {
            report.append("Crash:\n");
            appendLines(report, crashFile);
            report.append('\n');
        }

        report.append("Log:\n");
        appendLogcat(report);
        return report.toString();
    }

    private static void appendLines(StringBuilder out, File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null)
                out.append(line).append('\n');
        } catch (IOException e) {
            // On a failed read, lines already appended stay and the exception message follows
            // them.
            out.append(e.getMessage()).append('\n');
        }
    }

    private static void appendLogcat(StringBuilder out) {
        try {
            // -d dumps the buffer and exits, so readLine reaches end of stream instead of waiting
            // on a live log.
            Process process = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-t", String.valueOf(MAX_LOG_LINES)});
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null)
                    out.append(line).append('\n');
            }
        } catch (IOException e) {
            // Lines read before the failure stay in front of this marker.
            out.append("(logcat unavailable)\n");
        }
    }
}
