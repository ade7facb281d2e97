// Stand-in for the second push service's statistics helpers: the registered account, the Wi-Fi
// MAC address and a JSON put that skips null values.
package com.tencent.android.tpush.stat.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StatUtils {

    // The account registered with XGPushManager.registerPush, or null.
    public static String getUserId(Context context) {
        return context.getSharedPreferences("tpush.registration", Context.MODE_PRIVATE).getString("account", null);
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return info != null ? info.getMacAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void putJson(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }
}
