/*
 * Gives subclasses one shared Gson instance and a formatted log helper through static protected
 * members.
 */
package com.mitenia.mobile;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared JSON conversion and logging for the helper classes of this package.
 */
public class BaseHelper {

    /**
     * Only fields marked with Expose are read and written.
     */
    protected static final Gson gson =
            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Writes String.format(format, args) to the log.
     */
    protected static void saveToLog(String format, Object... args) {
        // Every message is logged at info level under the tag BaseHelper; a format that does not
        // fit its args throws from String.format.
        Log.i("BaseHelper", String.format(format, args));
    }
}
