/*
 * Keeps one process-wide session id in a static field, loaded lazily from SessionStore, and saves
 * new records pairing an id with user id, MAC address and current time.
 */
package com.tencent.android.tpush.stat.session;

import android.content.Context;

import com.tencent.android.tpush.stat.common.StatUtils;

public class SessionManager {
    private static String cachedId = null;

    public static String getSessionId(Context context) {
        // Checked again under the class lock so concurrent callers load only once; an invalid id
        // such as the default "0" is still cached, so later calls read the store again.
        if (!isValidId(cachedId)) {
            synchronized (SessionManager.class) {
                if (!isValidId(cachedId)) {
                    cachedId = SessionStore.getInstance(context).loadRecord().mid;
                }
            }
        }
        return cachedId;
    }

    public static void saveSession(Context context, String sessionId) {
        SessionRecord record = new SessionRecord();
        record.userId = StatUtils.getUserId(context);
        record.macAddress = StatUtils.getMacAddress(context);
        record.mid = sessionId;
        record.timestamp = System.currentTimeMillis();
        SessionStore.getInstance(context).saveRecord(record);
    }

    // A valid id is exactly 40 characters long once trimmed.
    public static boolean isValidId(String id) {
        return id != null && id.trim().length() == 40;
    }
}
