/*
 * A lazily created single store over one private preferences file. loadRecord hands the saved
 * text, or null when nothing is saved, to SessionRecord.fromJson. saveRecord writes the record's
 * toString back under the same key.
 */
package com.tencent.android.tpush.stat.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one SessionRecord as its JSON text in the app's shared preferences.
 */
class SessionStore {
    private static final String PREFS_NAME = "tpush.stat.session";
    private static final String KEY_RECORD = "record";

    private static SessionStore instance = null;

    private SharedPreferences preferences;

    private SessionStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls build only one instance; only the first caller's
     * context is ever used.
     */
    static synchronized SessionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStore(context);
        }
        return instance;
    }

    /**
     * With nothing stored, the record has its defaults.
     */
    SessionRecord loadRecord() {
        return SessionRecord.fromJson(preferences.getString(KEY_RECORD, null));
    }

    void saveRecord(SessionRecord record) {
        // commit writes to disk before returning, on the calling thread.
        preferences.edit().putString(KEY_RECORD, record.toString()).commit();
    }
}
