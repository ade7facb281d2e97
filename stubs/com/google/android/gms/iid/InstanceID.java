// Stand-in for the push service's instance id: a random id made on this phone and kept in
// SharedPreferences, with a token store; tokens are made locally (no server).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    // The app's version code, compared with the one stored beside a cached token.
    public static String appVersion;
    // The token store.
    public static Store store;
    private static InstanceID instance;

    // The instance id's subtype ("" for the app's own id).
    public final String subtype = "";
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            try {
                appVersion = Integer.toString(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                appVersion = "0";
            }
            store = new Store(appContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE));
            String id = store.get("id");
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.prefs.edit().putString("id", id).apply();
            }
            instance = new InstanceID(id);
        }
        return instance;
    }

    // Makes a new token for the sender (authorizedEntity) and scope.
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        return id + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public static class Store {
        private final SharedPreferences prefs;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public synchronized String get(String key) {
            return prefs.getString(key, null);
        }

        public synchronized String getToken(String subtype, String authorizedEntity, String scope) {
            return prefs.getString(subtype + "|T|" + authorizedEntity + "|" + scope, null);
        }

        // Keeps the token with the app version and the time (seconds) it was stored.
        public synchronized void setToken(String subtype, String authorizedEntity, String scope, String token, String appVersion) {
            prefs.edit()
                    .putString(subtype + "|T|" + authorizedEntity + "|" + scope, token)
                    .putString("appVersion", appVersion)
                    .putString("lastToken", Long.toString(System.currentTimeMillis() / 1000))
                    .apply();
        }
    }
}
