// Stand-in for the push service's instance id: a random id made on this phone and kept in
// SharedPreferences, with a token store; tokens are made locally (no server).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class a_2 {
    // The app's version code, compared with the one stored beside a cached token.
    public static String g;
    // The token store.
    public static Store c;
    private static a_2 instance;

    // The instance id's subtype ("" for the app's own id).
    public final String e = "";
    private final String id;

    private a_2(String id) {
        this.id = id;
    }

    public static synchronized a_2 b(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            try {
                g = Integer.toString(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                g = "0";
            }
            c = new Store(appContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE));
            String id = c.a("id");
            if (id == null) {
                id = UUID.randomUUID().toString();
                c.prefs.edit().putString("id", id).apply();
            }
            instance = new a_2(id);
        }
        return instance;
    }

    // Makes a new token for the sender and scope.
    public String a(String sender, String scope, Bundle extras) {
        return id + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public static class Store {
        private final SharedPreferences prefs;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public synchronized String a(String key) {
            return prefs.getString(key, null);
        }

        public synchronized String a(String subtype, String sender, String scope) {
            return prefs.getString(subtype + "|T|" + sender + "|" + scope, null);
        }

        // Keeps the token with the app version and the time (seconds) it was stored.
        public synchronized void a(String subtype, String sender, String scope, String token, String appVersion) {
            prefs.edit()
                    .putString(subtype + "|T|" + sender + "|" + scope, token)
                    .putString("appVersion", appVersion)
                    .putString("lastToken", Long.toString(System.currentTimeMillis() / 1000))
                    .apply();
        }
    }
}
