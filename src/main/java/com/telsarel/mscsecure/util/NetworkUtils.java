/*
 * Works out what kind of connection the phone has, stores it in AppState, and joins Wi-Fi networks
 * such as a camera's access point. updateNetworkState is the only writer of primaryStore,
 * secondaryStore and networkChanged. isLocal, isRemote and hasNetworkChanged report what its last
 * call left there, while isConnectedToWifi and isNetworkConnected ask the system each time. The
 * Wi-Fi calls share originalPriorities: saveOriginalPriority fills it, connectWifi raises one
 * network above the rest, and connectToSavedNetwork puts the old priorities back and empties the
 * map.
 */
package com.telsarel.mscsecure.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.telsarel.mscsecure.AppState;

import java.util.HashMap;
import java.util.List;

/**
 * The phone's network as the app sees it. AppState.primaryStore holds the current network and
 * AppState.secondaryStore the one before the last switch.
 */
public final class NetworkUtils
{
    /**
     * Every updateNetworkState call rewrites this, so it speaks only for the latest call; being
     * static, all callers share it.
     */
    private static boolean networkChanged = false;
    // networkId -> priority, as they were before the phone was sent to a camera's access point
    private static HashMap<Integer, Integer> originalPriorities = new HashMap<Integer, Integer>();

    /**
     * Reads the network into AppState.primaryStore: NONE with no network, CAMERA on a device's
     * "Msc-" access point, LOCAL on any other Wi-Fi, REMOTE otherwise (mobile data). On a switch
     * the store before it moves to AppState.secondaryStore. Returns true when this call saw a
     * switch.
     */
    public static boolean updateNetworkState(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        ConnectionInfo state = new ConnectionInfo();

        if (info == null || !info.isConnected())
        {
            state.mode = ConnectionMode.NONE;
        }
        else if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            state.name = getCurrentSsid(context);
            // The SSID prefix alone decides CAMERA: "Msc-1234" gives CAMERA and "Home" gives
            // LOCAL. An unknown SSID comes back as "" and so counts as LOCAL.
            state.mode = state.name.startsWith("Msc-") ? ConnectionMode.CAMERA : ConnectionMode.LOCAL;
            state.networkType = "WiFi";
            state.type = info.getType();
        }
        else
        {
            state.mode = ConnectionMode.REMOTE;
            state.networkType = "Cell";
            // getTypeName is the system's label, such as "MOBILE"; a null label becomes "" so the
            // equals call below always has a string.
            state.name = info.getTypeName() != null ? info.getTypeName() : "";
            state.type = info.getType();
        }
        state.connectionMode = state.mode;
        state.text = state.mode.name();

        ConnectionInfo current = AppState.primaryStore;
        // Any difference in mode, type or name counts as a switch. "Msc-1234" to "Home" changes
        // the mode from CAMERA to LOCAL; moving between two cameras' access points changes only
        // the name, and that still counts.
        networkChanged = current.mode != state.mode || current.type != state.type || !current.name.equals(state.name);
        if (networkChanged)
        {
            // Only a switch overwrites secondaryStore, so repeated calls on the same network keep
            // the store from before the last switch. primaryStore, by contrast, is replaced on
            // every call.
            AppState.secondaryStore = current;
        }
        AppState.primaryStore = state;
        return networkChanged;
    }

    public static boolean isLocal()
    {
        // Reads the stored state, so the answer is only as fresh as the last updateNetworkState
        // call.
        return AppState.primaryStore.mode == ConnectionMode.LOCAL;
    }

    public static boolean isRemote()
    {
        return AppState.primaryStore.mode == ConnectionMode.REMOTE;
    }

    // Whether the last updateNetworkState saw a switch.
    public static boolean hasNetworkChanged()
    {
        return networkChanged;
    }

    public static boolean isConnectedToWifi(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Asks the system directly, so it can disagree with isLocal until updateNetworkState runs
        // again.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The SSID without quotes, "" when there is none.
    public static String getCurrentSsid(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null || wifiInfo.getSSID().equals(WifiManager.UNKNOWN_SSID))
        {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        // The length check stops a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0) and throwing. "\"Home\"" becomes Home, and an SSID
        // reported without quotes passes through unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    // Whether the phone drops Wi-Fi networks it judges poor (an access point with no internet).
    public static boolean isWifiWatchdogEnabled(Context context)
    {
        return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1;
    }

    /**
     * Rejoins the configured network with this SSID, first putting back the priorities saved by
     * saveOriginalPriority. False when no such network is configured.
     */
    public static boolean connectToSavedNetwork(Context context, String ssid)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // Priorities are restored only when saveOriginalPriority has filled the map; the map is
        // then emptied, so a second call restores nothing.
        if (configs != null && !originalPriorities.isEmpty())
        {
            for (WifiConfiguration config : configs)
            {
                // Networks added after the priorities were saved have no entry and keep their
                // current priority.
                Integer priority = originalPriorities.get(config.networkId);
                if (priority != null)
                {
                    config.priority = priority;
                    wifiManager.updateNetwork(config);
                }
            }
            originalPriorities.clear();
            wifiManager.saveConfiguration();
        }

        WifiConfiguration wanted = new WifiConfiguration();
        // Configured SSIDs are held in quotes, so the plain name is wrapped the same way
        // connectWifi wraps it before the lookup.
        wanted.SSID = "\"" + ssid + "\"";
        WifiConfiguration saved = WifiConfigs.findMatchingNetwork(wifiManager, wanted);
        if (saved == null)
        {
            return false;
        }
        // Passing true disables the other configured networks, steering the phone to this one. The
        // result is enableNetwork's; reconnect's result is ignored.
        boolean result = wifiManager.enableNetwork(saved.networkId, true);
        wifiManager.reconnect();
        return result;
    }

    /**
     * Sends this process's traffic over Wi-Fi (an access point without internet is otherwise
     * passed over for mobile data).
     */
    public static boolean bindToWifi(Context context)
    {
        // bindProcessToNetwork exists only from API 23, so below that nothing is bound and true is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first Wi-Fi network in the system's list; false when there is none.
        for (Network network : manager.getAllNetworks())
        {
            NetworkInfo info = manager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return manager.bindProcessToNetwork(network);
            }
        }
        return false;
    }

    // Keeps the configured networks' priorities so connectToSavedNetwork can put them back.
    public static void saveOriginalPriority(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // Clears the map first, so calling this again replaces the saved values with whatever
        // priorities are current then, including any that connectWifi raised.
        originalPriorities.clear();
        if (configs != null)
        {
            for (WifiConfiguration config : configs)
            {
                originalPriorities.put(config.networkId, config.priority);
            }
        }
    }

    /**
     * Joins the network, adding it if it is not configured, with a priority above every other.
     * security is "WPA", "WEP" or anything else for an open network. False when it could not be
     * added or enabled.
     */
    public static boolean connectWifi(Context context, String ssid, String password, String security)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        // The comparison is case-sensitive, so "wpa" sets up an open network.
        if (security.equals("WPA"))
        {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        else if (security.equals("WEP"))
        {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }
        else
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // One above the highest configured priority: with priorities 2 and 5 configured, this
        // network gets 6 and is preferred over both.
        config.priority = WifiConfigs.getMaxPriority(wifiManager) + 1;

        int networkId;
        WifiConfiguration existing = WifiConfigs.findMatchingNetwork(wifiManager, config);
        // Reusing the existing networkId makes updateNetwork overwrite that entry instead of
        // adding a second one with the same SSID.
        if (existing != null)
        {
            config.networkId = existing.networkId;
            networkId = wifiManager.updateNetwork(config);
        }
        else
        {
            networkId = wifiManager.addNetwork(config);
        }
        // addNetwork and updateNetwork both return -1 on failure.
        if (networkId == -1)
        {
            return false;
        }
        wifiManager.saveConfiguration();
        boolean result = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return result;
    }

    // A network that needs a password.
    public static boolean connectWifiSecured(Context context, String ssid, String password, String security)
    {
        return connectWifi(context, ssid, password, security);
    }
}
