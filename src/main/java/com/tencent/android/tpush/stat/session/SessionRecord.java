/*
 * Holds one stored session entry and converts it to and from JSON under the keys ui, mc, mid and
 * ts. Parsing never throws: null, empty or malformed input gives a record with the defaults, mid
 * "0" and timestamp 0.
 */
package com.tencent.android.tpush.stat.session;

import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.android.tpush.stat.common.StatUtils;

class SessionRecord {
    String userId = null;
    String macAddress = null;
    String mid = "0";
    long timestamp = 0;

    SessionRecord() {
    }

    boolean hasValidId() {
        return SessionManager.isValidId(mid);
    }

    static SessionRecord fromJson(String jsonSource) {
        SessionRecord record = new SessionRecord();
        if (jsonSource != null && jsonSource.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonSource);
                // isNull is true for a missing key as well as a JSON null, so absent keys keep
                // their defaults.
                if (!json.isNull("ui")) {
                    record.userId = json.getString("ui");
                }
                if (!json.isNull("mc")) {
                    record.macAddress = json.getString("mc");
                }
                if (!json.isNull("mid")) {
                    record.mid = json.getString("mid");
                }
                if (!json.isNull("ts")) {
                    record.timestamp = json.getLong("ts");
                    return record;
                }
                return record;
            } catch (JSONException e) {
                return record;
            }
        }
        return record;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            StatUtils.putJson(json, "ui", userId);
            StatUtils.putJson(json, "mc", macAddress);
            StatUtils.putJson(json, "mid", mid);
            // ts is written directly, so it appears even when it is 0.
            json.put("ts", this.timestamp);
        } catch (JSONException e) {
        }
        return json;
    }
}
