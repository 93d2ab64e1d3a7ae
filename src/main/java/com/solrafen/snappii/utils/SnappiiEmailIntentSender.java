/*
 * Sends ACRA crash reports by email through an ACTION_SEND intent. send first writes every report
 * field into an HTML file in the cache directory, then zips it together with the screenshot when
 * one exists. It deletes the unzipped files and starts the intent with the zip attached. The
 * recipient is the error-logs address from the app Config when it is set, otherwise the ACRA
 * mailTo setting.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SnappiiEmailIntentSender implements ReportSender {
    private static final String TAG = SnappiiEmailIntentSender.class.getName();

    /**
     * Read from the application singleton when the sender is constructed, so the application
     * instance must exist before this sender is created.
     */
    private FileManager fileManager = SnappiiApplication.getInstance().getFileManager();

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        String packageName = context.getPackageName();

        // Null when writing failed; in that case only the screenshot, if present, goes into the
        // zip.
        File log = saveLogsToFile(errorContent);

        List<String> filesForZip = new ArrayList<>();

        if (log != null && log.exists()) {
            filesForZip.add(log.getPath());
        }

        File screenShot = new File(ViewUtils.getScreenShotPath());
        if (screenShot.exists())
            filesForZip.add(screenShot.getPath());

        File zipFile = new File(fileManager.getCacheDir(), "logs.zip");

        Compress compress = new Compress(filesForZip.toArray(new String[filesForZip.size()]), zipFile.getPath());
        compress.zip();

        // Both the log and the screenshot are deleted once zipped; a failed delete only skips the
        // debug line.
        for (String fileName : filesForZip) {
            boolean isDeleted = new File(fileName).delete();
            if (isDeleted)
                Log.d(TAG, "File deleted: "+fileName);
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Needed because the context given to a report sender need not be an Activity, and
        // starting an activity from a non-Activity context requires a new task.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bug report. App: " + Utils.getApplicationName(context, packageName));
        // The body ends with an empty bug description label for the user to fill in.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Device: " + Build.MODEL + "\nBug description: ");

        String email = ACRA.getConfig().mailTo();

        Config config = SnappiiApplication.getConfig();
        // A non-blank address in the app config overrides ACRA's mailTo.
        if (config != null) {
            String errorLogsEmail = config.getErrorLogsEmail();
            if (StringUtils.isNotBlank(errorLogsEmail)) {
                email = errorLogsEmail;
            }
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});

        // The zip is attached as a file Uri pointing into the cache directory.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));

        context.startActivity(emailIntent);
    }

    /**
     * Writes each report field into logs.html as an h2 heading with the field name and a paragraph
     * with its value, replacing any earlier file. Returns the file, or null if any write fails.
     */
    private File saveLogsToFile(CrashReportData report) {
        File path = SnappiiApplication.getInstance().getFileManager().getCacheDir();
        File logFile = new File(path, "logs.html");
        if (logFile.exists()) {
            boolean deleted = logFile.delete();
            Log.d(TAG, "Log file deleted: " + deleted);
        }

        BufferedWriter logWriter = null;
        try {
            logWriter = new BufferedWriter(new FileWriter(logFile));

            logWriter.append("<!doctype html>")
                    .append( "<html>")
                    .append("<head>")
                    .append("    <meta charset=\"UTF-8\">")
                    .append("    <style>")
                    .append("        .groupTitle {")
                    .append("            font-weight: bold;")
                    .append("            font-size : 16px;")
                    .append("        }")
                    .append("        .groupBody {")
                    .append("            font-size: 12px;")
                    .append("        }")
                    .append("    </style>")
                    .append("</head>")
                    .append("<body>")
                    .append("<h1>Bug report:</h1>");

            for (Map.Entry<ReportField, String> entry : report.entrySet()) {
                logWriter.append("<h2 class='groupTitle'>");
                logWriter.append(entry.getKey().name());
                logWriter.append("</h2>");

                logWriter.append("<p class='groupBody'>");
                // Escaping runs before newlines become <br/>, so the inserted tags are not escaped
                // themselves.
                logWriter.append(StringEscapeUtils.escapeHtml4(entry.getValue()).replaceAll("\n", "<br/>"));
                logWriter.append("</p>");

                logWriter.flush();
            }

            logWriter.append("</body>").append("</html>");
            logWriter.flush();

        } catch (Exception exc) {
            // A failed write yields null, so send leaves the partial log out of the zip.
            logFile = null;
            Log.e(TAG, "On get system log", exc);
        } finally {
            // The writer is closed whether or not writing succeeded.
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException exc) {
                    Log.e(TAG, "Can't close log writer", exc);
                }
            }
        }

        return logFile;
    }
}
