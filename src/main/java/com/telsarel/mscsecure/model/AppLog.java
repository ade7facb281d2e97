/*
 * Collects log entries as userGroup and text pairs, and either appends them as JSON lines to
 * applog.txt in a mscsecure folder or queues them in memory to be sent. All state is static and
 * shared. fileLoggingEnabled picks the path, fileHasEntries records that the file holds unsent
 * lines, and bufferHeld stops a queued entry from being sent straight away. flushPending merges
 * the cached file lines and the queue into one JSON array string and hands it to AppLogTask.
 */
package com.telsarel.mscsecure.model;

import android.os.Environment;

import com.telsarel.mscsecure.util.AppLogTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppLog {
    /**
     * logEntry builds the folder path from this value, so it has to be set before file logging
     * writes anything.
     */
    public static String logDirectory;
    public static ArrayList<AppLog> pendingLogs = new ArrayList<AppLog>();
    public static Boolean bufferHeld = false;
    public static Boolean fileLoggingEnabled = false;
    public static Boolean fileHasEntries = false;
    /**
     * Group used by logMessage, sent as its decimal string.
     */
    public static Integer groupId = 0;

    private String userGroup;
    private String text;

    public String getUserGroup() {
        return userGroup;
    }

    /**
     * Once file logging is on and an entry has been written, the setting is locked until
     * flushPending resets fileHasEntries after reading the file.
     */
    public static void setFileLoggingEnabled(Boolean enabled) {
        // Only change the setting while file logging is off, or while it is on
        // but no entries have been written to the file yet
        if (!fileLoggingEnabled || (fileLoggingEnabled && !fileHasEntries)) {
            fileLoggingEnabled = enabled;
        }
    }

    @Override
    public String toString() {
        // JSONObject.quote escapes both values and String.valueOf turns a null into the text null,
        // so each entry is one JSON object on one line.
        return "{\"userGroup\":" + JSONObject.quote(String.valueOf(userGroup)) + ",\"text\":" + JSONObject.quote(String.valueOf(text)) + "}";
    }

    public static void logMessage(String message) {
        AppLog.logEntry(Integer.toString(groupId), message);
    }

    public static void logEntry(String userGroup, String text) {
        AppLog thisLog = new AppLog();
        thisLog.userGroup = userGroup;
        thisLog.text = text;

        if (AppLog.fileLoggingEnabled) {
            // Set before the write is attempted, so it is true even if opening or writing the file
            // fails.
            AppLog.fileHasEntries = true;

            try {
                File folder = new File(AppLog.logDirectory + "/mscsecure");

                if (!folder.exists())
                    folder.mkdirs();

                File file = new File(folder, "applog.txt");

                try {
                    // Opened in append mode, so each entry adds one line after the existing ones.
                    FileWriter writer = new FileWriter(file, true);
                    try {
                        writer.write(thisLog.toString() + "\n");
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Add this entry to the pending log queue
            AppLog.pendingLogs.add(thisLog);

            // Send pending entries right away unless the buffer is held
            if (!AppLog.bufferHeld) {
                AppLog.flushPending();
            }
        }
    }

    public static void flushPending() {
        String logs = "[";

        // Load log entries from cache file
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        String storageState = Environment.getExternalStorageState();
        File extFile = new File(extStorageDirectory + "/mscsecure/applog.txt");

        // The file is read when storage is mounted and the file holds data, or whenever file
        // logging has recorded entries.
        if ((Environment.MEDIA_MOUNTED.equals(storageState) && extFile.exists() && extFile.length() > 0) || (AppLog.fileLoggingEnabled && AppLog.fileHasEntries)) {
            try {
                FileInputStream fis = new FileInputStream(extFile);

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each stored line is already a JSON object, so joining the trimmed lines with
                    // commas builds the array elements.
                    logs += line.trim() + ",";
                }

                reader.close();

                // Delete the cached file
                extFile.delete();

                AppLog.fileHasEntries = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < AppLog.pendingLogs.size(); i++) {
            logs += "{\"userGroup\":" + JSONObject.quote(String.valueOf(AppLog.pendingLogs.get(i).userGroup)) + ",\"text\":" + JSONObject.quote(String.valueOf(AppLog.pendingLogs.get(i).text)) + "},";
        }

        // Sends only when something follows the opening bracket; with no file lines and an empty
        // queue, logs is just [ of length 1, so nothing is sent or cleared.
        if (logs.length() > 5) {
            // Remove trailing comma
            logs = logs.substring(0, logs.length() - 1) + "]";

            // Send log data
            new AppLogTask().execute(logs);

            // Empty the pending queue
            AppLog.pendingLogs.clear();
        }
    }
}
