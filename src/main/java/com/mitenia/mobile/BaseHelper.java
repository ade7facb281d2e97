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
    protected static final JsonConverter jsonConverter =
            new JsonConverter(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create());

    /**
     * Writes String.format(format, args) to the log.
     */
    protected static void saveToLog(String format, Object... args) {
        Log.i("BaseHelper", String.format(format, args));
    }

    protected static final class JsonConverter {
        private final Gson gson;

        JsonConverter(Gson gson) {
            this.gson = gson;
        }

        /**
         * Object to JSON text.
         */
        public String a(Object src, Class<?> type) {
            return gson.toJson(src, type);
        }

        /**
         * JSON text to an object; null for null or empty text.
         */
        public <T> T a(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }
    }
}
